/*
 * Shows a list of hot topics fetched as a JSON array over HTTPS, and tapping a row opens
 * SecondSearch with that topic's title as the search keyword. onCreate shows a cancelable progress
 * dialog and starts a worker thread, DataThreadHandler. That thread calls getData, stores the rows
 * in data and builds adapter, then posts message 1 to reflashormoreDataHandler. The handler
 * attaches the adapter on the UI thread and closes the dialog. When the fetch fails, an error
 * bundle goes to the inherited httpHandler instead, and the list gets whatever rows were parsed.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondHotTopic extends HttpActivity {
	private ZennotecNormalAdapter adapter;
	/**
	 * Rows are written by the worker thread, each map holding topicname, url, rank_num and
	 * rank_imageico. onDestroy clears the list and sets the field to null.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private ListView listView;
	private JSONObject one_timeline;

	private ProgressDialog progressDialog = null;
	private View mLastView;
	private int mLastPosition = -1;
	private static String TAG = "NETEASE_SecondHotTopic";
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private String logininfo;
	private String type = "oneHour";
	private String orgn_id;
	private String orgn_text;
	private String orgn_name;
	private String replytype;

	/**
	 * Item ids run consecutively from Menu.FIRST. onMenuItemSelected switches on these same
	 * constants, so the ids must stay distinct.
	 */
	private final static int MENU_Write = Menu.FIRST;
	private final static int MENU_Reflash = Menu.FIRST + 1;
	private final static int MENU_Gotop = Menu.FIRST + 2;
	private final static int MENU_Search = Menu.FIRST + 3;
	private final static int MENU_Logout = Menu.FIRST + 4;
	private final static int MENU_Exit = Menu.FIRST + 5;
	/**
	 * These ids are passed to showDialog and matched again in onCreateDialog; an unmatched id
	 * yields a null dialog.
	 */
	private final static int DIALOG_LOGOUT = 1;
	private final static int DIALOG_EXIT = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Write, 0, getResources().getText(R.string.MENU_Write))
				.setIcon(R.drawable.menu_write);
		menu.add(0, MENU_Reflash, 1,
				getResources().getText(R.string.MENU_Reflash)).setIcon(
				R.drawable.menu_reflash);
		menu.add(0, MENU_Gotop, 2, getResources().getText(R.string.MENU_Gotop))
				.setIcon(R.drawable.menu_gotop);
		menu.add(0, MENU_Search, 3,
				getResources().getText(R.string.MENU_Search)).setIcon(
				R.drawable.menu_search);
		menu.add(0, MENU_Logout, 4,
				getResources().getText(R.string.MENU_Logout)).setIcon(
				R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit))
				.setIcon(R.drawable.menu_exit);
		return true;
	}

	/* 处理菜单按钮的点击事件 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		// The post screen gets an empty bundle, while the search item below forwards logininfo
		// under "Logininfo".
		case MENU_Write:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(SecondHotTopic.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Reflash:
			break;
		case MENU_Gotop:
			listView.setSelection(1);
			break;
		case MENU_Search:
			intent = new Intent();
			bundle = new Bundle();
			intent.setClass(SecondHotTopic.this, SecondSearch.class);
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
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
		listView = (ListView) findViewById(R.id.hottopictimeline);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key to the superclass, so the default
		// handling runs too.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// data stays null if the activity is destroyed before the worker thread assigns it, hence
		// the check.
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
		setContentView(R.layout.secondhottopic);

		findViewsById();

		// Precondition: the launching intent must carry extras, or getExtras() returns null and
		// this line throws. logininfo is sent with the fetch and forwarded to the search screen.
		logininfo = this.getIntent().getExtras().getString("Logininfo");
		progressDialog = ProgressDialog.show(SecondHotTopic.this, "", "正在获取数据...",
				true, true);
		progressDialog.setCancelable(true);
		// The network call runs off the UI thread. data and adapter are written there and read on
		// the UI thread only after message 1 arrives.
		Thread thread = new Thread(new DataThreadHandler());// 启动线程来获取服务器的消息
		thread.start();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position, and the item is one of the maps from getData.
				// Appending "" turns a missing title into the text "null" rather than throwing.
				Map map = (Map) arg0.getAdapter().getItem(arg2);
				String topicname = map.get("topicname") + "";
				Intent taskintent = new Intent(SecondHotTopic.this,
						SecondSearch.class);
				// 设置此操作的数据
				Bundle bundle = new Bundle();
				bundle.putString("keyword", topicname);
				taskintent.putExtras(bundle);
				startActivity(taskintent); // 启动Activity
			}
		});
		registerForContextMenu(listView);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning true marks every long press as handled.
				return true;
			}
		});

		setListener();

	}

	private void setListener() {

	}

	/**
	 * Downloads the body, parses all of it as one JSON array and builds one row per element, with
	 * an empty rank and a fixed icon. Any exception (network, parse, or a missing "title" or "url"
	 * key) dismisses the dialog, sends an error to httpHandler and returns the rows built so far.
	 * Example: with three elements where the third lacks "title", getString throws at i = 2 and
	 * two rows are returned.
	 */
	private ArrayList<HashMap<String, Object>> getData() {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			String url ="https://bbs.163.com/special/001543L4/hot_topics.txt";
			String rst = HttpUtils.getResponseFromGetUrl(url, logininfo, null);


			JSONArray jsonArray = new JSONArray(rst);
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("topicname", "" + jobj.getString("title"));
				map.put("url", jobj.getString("url"));
				map.put("rank_num", "");
				map.put("rank_imageico", R.drawable.topicico);

				list.add(map);
			}
		} catch (Exception ex) {
			Log.e("HotTopic", ex.toString());
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The error text travels in the message data under "errorinfo"; what is left at 0.
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			// 发送消息到httpHandler
			httpHandler.sendMessage(message);

		}

		return list;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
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

	/**
	 * Created during activity construction, so it is bound to the UI thread's looper and may touch
	 * views. Only what == 1 is handled.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listView.setAdapter(adapter);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;

			}

		}
	};

	class DataThreadHandler implements Runnable {
		public void run() {
			// The adapter is built from a non-null list, which is possibly empty after a failure.
			// Keys map to view ids by position: rank_imageico, topicname and rank_num.
			data = getData();
			adapter = new ZennotecNormalAdapter(SecondHotTopic.this, data,
					R.layout.secondhottopictimeline, // ListItem的布局

					new String[] { "rank_imageico", "topicname", "rank_num" },
					// 动态数组中的数据源的键对应到ListItem的组件

					new int[] { R.id.rank_imageico, R.id.topicname,
							R.id.rank_num },

					listView, appdata.getImageCache(), appdata.getImageLoader());

			// reflashset() runs before set_textsize is read for the adapter's text size.
			reflashset();

			adapter.setTextsize(new Float(set_textsize));

			// The message is sent last so the handler always sees the finished adapter.
			Message msg = new Message();
			msg.what = 1;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}

}
