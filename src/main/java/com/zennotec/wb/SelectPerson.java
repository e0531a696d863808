/*
 * Shows a paged list of users fetched from a follow-list endpoint and turns a tap on a user into a
 * new post addressed to that user. onCreate reads the login cookie and user id from shared
 * preferences. A worker thread then runs getData, builds the list adapter and sends message 1 to
 * reflashormoreDataHandler, which attaches the adapter on the UI thread and closes the progress
 * dialog. The previous and next rows repeat that path on an AsyncTask after moving the static
 * cursor to a value from the last response. The isprivate flag, set from the launching intent,
 * picks both the endpoint and the screen a tap opens.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择关注的人列表，点击后发私信或@该用户
 */
public class SelectPerson extends HttpActivity {
	private ZennotecNormalAdapter adapter;

	private static String TAG = "NETEASE_SelectPerson";
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
	private static final int MENU_Write = Menu.FIRST;
	private static final int MENU_Reflash = Menu.FIRST + 1;
	private static final int MENU_Gotop = Menu.FIRST + 2;
	private static final int MENU_Search = Menu.FIRST + 3;
	private static final int MENU_Logout = Menu.FIRST + 4;
	private static final int MENU_Exit = Menu.FIRST + 5;
	/**
	 * Paging cursors copied from the last response. They are static, so they outlive the activity
	 * and are shared by every instance, which is why onCreate resets them before the first fetch.
	 */
	private static int nextcursor = 0;
	private static int prevcursor = 0;
	private ListView personlistView;
	private ArrayList<HashMap<String, Object>> data;
	private TextView Text_Myindexame;
	private LinearLayout text_next, text_prev;
	private ImageButton button_next, button_prev;
	/**
	 * Cursor sent with the next request; zero means the first page, and the prev row refuses to
	 * move while it is zero or below.
	 */
	private static int cursor = 0;
	private String logininfo;
	private String screen_name;
	private ProgressDialog progressDialog = null;
	private String USERNAME = "";
	private String userid = "";
	/**
	 * True only when the launching intent carries isprivate set to yes. It switches getData to the
	 * followers endpoint and makes a tap open a private message instead of a mention post.
	 */
	private boolean isprivate = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only Logout and Exit are added here; each opens a dialog built in onCreateDialog.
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
		personlistView = (ListView) this.findViewById(R.id.selectpersontimeline);
		button_prev = (ImageButton) this.findViewById(R.id.button_prev);
		button_next = (ImageButton) this.findViewById(R.id.button_next);
		Text_Myindexame = (TextView) this.findViewById(R.id.myindex_name);
		text_next = (LinearLayout) this.findViewById(R.id.text_next);
		text_prev = (LinearLayout) this.findViewById(R.id.text_prev);
	}

	/**
	 * The click listeners go on the surrounding text rows, not on the image buttons found above.
	 */
	private void setListener() {
		text_prev.setOnClickListener(button_prev_Listener);
		text_next.setOnClickListener(button_next_Listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because data stays null if the activity is destroyed before the first fetch
		// assigns it.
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
		/* 自定义布局 */setContentView(R.layout.selectperson);
		cursor = nextcursor = prevcursor = 0; // each list opens on its first page
		SharedPreferences sharedata = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		logininfo = sharedata.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		screen_name = sharedata.getString(
				StringUtils.SHARE_LOGIN_SCREEN_NAME, "");
		// getData places this id in the request URL, so an empty preference yields a request with
		// an empty id.
		this.userid = sharedata.getString(StringUtils.SHARE_LOGIN_USERID, "");

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String rst = bundle.getString("isprivate");
			if ("yes".equals(rst)) {
				this.isprivate = true;
			}
		}

		USERNAME = sharedata.getString(
				StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		// The header label is the stored index user name followed by a fixed suffix.
		USERNAME += "的被关注";

		findViewsById();

		this.Text_Myindexame.setText(USERNAME);

		personlistView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each row item is one of the maps built by getData; concatenating with an
						// empty string turns a missing name into the text null rather than
						// throwing.
						Map item = (Map) parent.getAdapter().getItem(position);
						String search_name = "" + item.get("search_name");
						if (SelectPerson.this.isprivate) {
							Intent i = new Intent();
							Bundle mBundle = new Bundle();

							i.setClass(SelectPerson.this,
									SecondPostPrivateMessage.class);
							mBundle.putString("receiver", search_name);
							i.putExtras(mBundle);
							SelectPerson.this.startActivity(i);
							SelectPerson.this.finish();
						} else {
							Intent i = new Intent();
							Bundle mBundle = new Bundle();
							i.setClass(SelectPerson.this, PostMessage.class);
							// With CLEAR_TOP, any activities above a PostMessage already in the
							// task are closed; replytype 2 with the chosen name in orgn_name is
							// its input, and finish() drops this picker in both branches.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mBundle.putString("replytype", "2");
							mBundle.putString("orgn_text", "");
							mBundle.putString("orgn_name", search_name);
							mBundle.putString("orgn_id", "");
							i.putExtras(mBundle);
							SelectPerson.this.startActivity(i);
							SelectPerson.this.finish();
						}
					}
				});

		this.registerForContextMenu(personlistView);

		this.setListener();

		String tips = "正在获取数据...";
		// The dialog is cancelable, so the handler checks isShowing before dismissing it.
		progressDialog = ProgressDialog.show(this, "", tips, true, true);
		progressDialog.setCancelable(true);

		// Network work runs off the UI thread; the thread only hands the built adapter back
		// through reflashormoreDataHandler.
		Thread thread = new Thread(new DataThreadHandler());
		thread.start();
	}

	private ArrayList<HashMap<String, Object>> getData() {
		ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
		// The cursor is whatever the static field holds when the fetch starts, e.g. 0 on first
		// open, or 30 after a next tap on a response whose next_cursor was 30.
		String url = "https://microblog.example/api/iphone/followlist.php?id="
				+ userid + "&cursor=" + cursor;

		if (this.isprivate) {
			url = "https://microblog.example/api/iphone/followerslist.php?id="
					+ userid + "&cursor=" + cursor;
		}

		String rst = "";
		try {
			rst = HttpUtils.getResponseFromGetUrl(url, logininfo, null);
			JSONObject jobj = new JSONObject(rst);
			// Both cursors are stored before the users array is read, so the paging rows use them
			// even if a later user fails to parse.
			SelectPerson.nextcursor = jobj.getInt("next_cursor");
			SelectPerson.prevcursor = jobj.getInt("previous_cursor");

			JSONArray jsonArray = jobj.getJSONArray("users");
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				JSONObject one = jsonArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("search_name", one.getString("name"));

				map.put("search_text", "");
				boolean isfollowing = false;
				// A missing or null following flag counts as not following, so the row shows no
				// icon.
				if (!one.isNull("following")) {
					isfollowing = one.getBoolean("following");
				}
				String search_date = "";
				if (isfollowing) {
					map.put("search_imageico", R.drawable.following);
				} else {
					map.put("search_imageico", "");
				}
				map.put("search_date", search_date);

				String profileimgurl = StringUtils.PROFILE_IMG_URLSUFFIX
						+ one.getString("profile_image_url");
				// The image source falls back in order: the default drawable when the URL is
				// empty, then bytes held in the image data map, then the image cache, and finally
				// the URL string itself for the adapter to load.
				if (one.get("profile_image_url") == null
						|| "".equals("" + one.get("profile_image_url"))) {
					map.put("search_image_url", R.drawable.defaultimage);
				} else {
					byte[] imagedata = this.appdata.getImagesdata()
							.get(StringUtils.getRealImgUrl(profileimgurl));
					if (imagedata != null) {
						map.put("search_image_url", imagedata);
					} else {
						byte[] cachedimage = this.appdata.getImageCache()
								.get(StringUtils.getRealImgUrl(profileimgurl));
						if (cachedimage != null) {
							map.put("search_image_url", cachedimage);
						} else {
							map.put("search_image_url", profileimgurl);
						}
					}
				}
				// The full user JSON is kept under all, a key the adapter's column list does not
				// bind.
				map.put("all", one.toString());
				mList.add(map);
			}
		} catch (Exception e) {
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
			// Runs on the worker thread: the adapter is created here but attached to the list view
			// only on the UI thread, via message 1.
			data = getData();
			adapter = new ZennotecNormalAdapter(SelectPerson.this, data,
					R.layout.selectpersontimeline, new String[] {
							"search_name", "search_text", "search_imageico",
							"search_date", "search_image_url" },
					new int[] { R.id.search_name, R.id.search_text,
							R.id.search_imageico, R.id.search_date,
							R.id.search_image_url }, personlistView, appdata
							.getImageCache(), appdata.getImageLoader());
			reflashset();
			adapter.setTextsize(new Float(set_textsize));
			Message msg = new Message();
			msg.what = 1;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}

	private View.OnClickListener button_prev_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			// At the first page no request is made; an error text goes to httpHandler instead.
			if (cursor <= 0) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("errorinfo", "列表已到第一页");
				message.setData(bundle);
				httpHandler.sendMessage(message);
			} else {
				cursor = SelectPerson.prevcursor;
				// The tip turns the cursor into a one-based page number, e.g. cursor 60 gives 60 /
				// 30 + 1 = page 3.
				String tips = "正在获取第" + (cursor / 30 + 1) + "页数据...";
				progressDialog = ProgressDialog.show(SelectPerson.this, "",
						tips, true);
				// Same fetch, build and message sequence as DataThreadHandler, run through an
				// AsyncTask; doInBackground returns null because the result travels by message.
				new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						data = getData();
						adapter = new ZennotecNormalAdapter(SelectPerson.this,
								data, R.layout.selectpersontimeline,
								new String[] { "search_name", "search_text",
										"search_imageico", "search_date",
										"search_image_url" }, new int[] {
										R.id.search_name, R.id.search_text,
										R.id.search_imageico, R.id.search_date,
										R.id.search_image_url }, personlistView,
								appdata.getImageCache(), appdata
										.getImageLoader());
						reflashset();
						adapter.setTextsize(new Float(set_textsize));
						Message msg = new Message();
						msg.what = 1;
						reflashormoreDataHandler.sendMessage(msg);
						return null;
					}
				}.execute("");
			}
		}
	};
	private View.OnClickListener button_next_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			// A next_cursor of zero or less in the last response marks the final page, so no
			// request is made.
			if (SelectPerson.nextcursor <= 0) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("errorinfo", "列表已到最后一页");
				message.setData(bundle);
				httpHandler.sendMessage(message);
			} else {
				// getData then overwrites both static cursors with the values from the new
				// response.
				cursor = SelectPerson.nextcursor;
				String tips = "正在获取第" + (cursor / 30 + 1) + "页数据...";
				progressDialog = ProgressDialog.show(SelectPerson.this, "",
						tips, true);
				new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						data = getData();
						adapter = new ZennotecNormalAdapter(SelectPerson.this,
								data, R.layout.selectpersontimeline,
								new String[] { "search_name", "search_text",
										"search_imageico", "search_date",
										"search_image_url" }, new int[] {
										R.id.search_name, R.id.search_text,
										R.id.search_imageico, R.id.search_date,
										R.id.search_image_url }, personlistView,
								appdata.getImageCache(), appdata
										.getImageLoader());
						reflashset();
						adapter.setTextsize(new Float(set_textsize));
						Message msg = new Message();
						msg.what = 1;
						reflashormoreDataHandler.sendMessage(msg);
						return null;
					}
				}.execute("");
			}
		}
	};
	/**
	 * Created on the main thread, so handleMessage runs there; message 1 is the only code handled,
	 * and it is sent after every fetch, whether it succeeded or failed.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				personlistView.setAdapter(adapter);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				break;
			}
		}
	};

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
}
