/*
 * Lists hot topics fetched from the server and opens the post composer with the tapped topic.
 * onCreate reads the login cookie, shows a progress dialog and starts a worker thread. That thread
 * runs getData, builds the list adapter and sends message 1 to reflashormoreDataHandler. The
 * handler attaches the adapter on the UI thread and closes the dialog. A tap passes the topic name
 * to PostMessage as reply type 3 and finishes this screen.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择热门话题列表，点击后以该话题发微博
 */
public class SelectTopic extends HttpActivity {
	private ZennotecNormalAdapter adapter;

	private static String TAG = "NETEASE_SelectTopic";
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
	private static final int MENU_Write = Menu.FIRST;
	private static final int MENU_Reflash = Menu.FIRST + 1;
	private static final int MENU_Gotop = Menu.FIRST + 2;
	private static final int MENU_Search = Menu.FIRST + 3;
	private static final int MENU_Logout = Menu.FIRST + 4;
	private static final int MENU_Exit = Menu.FIRST + 5;
	private ListView listView;
	private JSONObject one_timeline;
	private ArrayList<HashMap<String, Object>> data;
	private String logininfo;
	private ProgressDialog progressDialog = null;
	private String orgn_text;
	private String orgn_name;
	private String orgn_id;
	private String replytype;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private View mLastView;
	private int mLastPosition = -1;
	private String type = "oneHour";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only Logout and Exit are added; both open dialogs from onCreateDialog.
		menu.add(0, MENU_Logout, 4,
				getResources().getText(R.string.MENU_Logout)).setIcon(
				R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit))
				.setIcon(R.drawable.menu_exit);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent i = new Intent();
		Bundle mBundle = new Bundle();
		switch (item.getItemId()) { // 得到当前选中的MENU菜单的ID
		case MENU_Write:
			// 写微博
			i.setClass(this, PostMessage.class);
			i.putExtras(mBundle);
			this.startActivity(i);
			break;
		case MENU_Reflash:
			break;
		case MENU_Gotop:
			break;
		case MENU_Search:
			i.setClass(this, SecondSearch.class);
			mBundle.putString("Logininfo", logininfo);
			i.putExtras(mBundle);
			this.startActivity(i);
			break;
		case MENU_Logout:
			showDialog(DIALOG_LOGOUT);
			break;
		case MENU_Exit:
			showDialog(DIALOG_EXIT);
			break;
		}
		return true;
	}

	private void findViewsById() {
		listView = (ListView) this.findViewById(R.id.hottopictimeline);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers destruction before the worker thread has assigned data.
		if (data != null) {
			Log.i(TAG, "data.size=" + data.size());
			data.clear();
			data = null;
			Log.i(TAG, "data is clear()");
		}
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* 自定义布局 */setContentView(R.layout.secondhottopic);
		findViewsById();

		SharedPreferences sharedata = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		logininfo = sharedata.getString(StringUtils.SHARE_LOGIN_COOKIE, "");

		String tips = "正在获取数据...";
		progressDialog = ProgressDialog.show(this, "", tips, true, true);
		progressDialog.setCancelable(true);
		// The click listeners below are attached after the thread starts, but the list has no
		// adapter, and so no rows to tap, until message 1 is handled.
		Thread thread = new Thread(new DataThreadHandler());
		thread.start();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map item = (Map) parent.getAdapter().getItem(position);
				// The name comes from the map built in getData, so a tap on one of the two fixed
				// rows posts that fixed topic.
				String title = "" + item.get("topicname");
				Intent i = new Intent();
				Bundle mBundle = new Bundle();
				i.setClass(SelectTopic.this, PostMessage.class);
				// CLEAR_TOP closes any activities above a PostMessage already in the task;
				// replytype 3 with the topic in orgn_name is its input.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String replytype = "3";
				mBundle.putString("replytype", replytype);
				mBundle.putString("orgn_text", "");
				mBundle.putString("orgn_name", title);
				mBundle.putString("orgn_id", "");
				i.putExtras(mBundle);
				SelectTopic.this.startActivity(i);
				SelectTopic.this.finish();
			}
		});
		this.registerForContextMenu(listView);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returning true marks every long press as handled and does nothing else with it.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}
		});
		this.setListener();
	}

	private void setListener() {
	}

	private ArrayList<HashMap<String, Object>> getData() {
		ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
		try {
			String url = "https://microblog.example/api/iphone/hottopic.php";
			String rst = HttpUtils.getResponseFromGetUrl(url, logininfo, null);
			// The response must be a JSON array of objects each carrying title and url; anything
			// else throws into the catch below.
			JSONArray jsonArray = new JSONArray(rst);
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("topicname", "" + jobj.getString("title"));
				map.put("url", jobj.getString("url"));
				map.put("rank_num", "");
				map.put("rank_imageico", R.drawable.topicico);
				mList.add(map);
			}

			// Two fixed topic rows are appended after the fetched ones; they sit inside the try,
			// so a failed fetch or parse leaves them out.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("topicname", "#微博客户端");
			map.put("url",
					"http://microblog.example/search?act=search&q=微博客户端");
			map.put("rank_num", "");
			map.put("rank_imageico", R.drawable.topicico);
			mList.add(map);
			
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("topicname", "#青岛微博客户端");
			map1.put("url",
					"http://microblog.example/search?act=search&q=青岛微博客户端");
			map1.put("rank_num", "");
			map1.put("rank_imageico", R.drawable.topicico);
			mList.add(map1);
		} catch (Exception e) {
			// On failure the dialog closes and an error text goes to httpHandler; the partial list
			// is returned and still displayed by the worker thread.
			if (progressDialog != null)
				progressDialog.dismiss();
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		return mList;
	}

	class DataThreadHandler implements Runnable {
		public void run() {
			data = getData();
			// Binds only the icon, topic name and empty rank text; the url stored in each map is
			// not shown.
			adapter = new ZennotecNormalAdapter(SelectTopic.this, data,
					R.layout.secondhottopictimeline, new String[] {
							"rank_imageico", "topicname", "rank_num" },
					new int[] { R.id.rank_imageico, R.id.topicname,
							R.id.rank_num }, listView, appdata.getImageCache(),
					appdata.getImageLoader());
			reflashset();
			adapter.setTextsize(new Float(set_textsize));
			Message msg = new Message();
			msg.what = 1;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}

	/**
	 * Created on the main thread, so setAdapter runs on the UI thread; message 1 arrives after
	 * every fetch, whether it succeeded or failed.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listView.setAdapter(adapter);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for ids other than the two dialog constants.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(this);
			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(this);
			break;
		}
		return dialog;
	}
}
