/*
 * Shows the replies to one post in a list, using the post id, author name, text and reply flag
 * passed in as intent extras. The list has a tappable header for writing a new comment and a
 * footer button that loads more replies. onCreate wires the views and an adapter over the shared
 * data list, then starts a background thread that fetches the first page with getData and posts it
 * to reflashormoreDataHandler, which appends the rows on the UI thread; the footer runs
 * getMoreData in an AsyncTask and hands its rows over the same way. Both fetches send the login
 * cookie and move max_id to the id of the last reply parsed, so the next request continues after
 * it. Tapping a row opens its button area for replying or viewing the author, and any scroll
 * closes it again through timehandler.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.tools.ZennotecDBAdapter;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexReplyList extends HttpActivity {

	// 对话框
	private static final int DIALOG_LOGOUT = 1;

	private static final int DIALOG_EXIT = 2;

	// 菜单选项
	private static final int MENU_Write = Menu.FIRST;

	private static final int MENU_Reflash = Menu.FIRST + 1;

	private static final int MENU_Gotop = Menu.FIRST + 2;

	private static final int MENU_Search = Menu.FIRST + 3;

	private static final int MENU_Logout = Menu.FIRST + 4;

	private static final int MENU_Exit = Menu.FIRST + 5;

	private static final int MENU_Writemessage = Menu.FIRST + 6;

	private static String TAG = "NETEASE_ReplyList";

	// 视图相关
	private ListView listView;

	// string
	private String orgn_id;

	private String orgn_name;

	private String orgn_text;

	private String replytype;

	// footer view
	private Button textFooter;

	private TextView textHeader;

	private TextView Text_Myindexame;

	private TextView replyme_head;

	// boolean
	private boolean firsttime = true;

	private ProgressDialog progressDialog = null;

	/**
	 * Sent as the num parameter of every request, so each fetch asks for up to 10 replies.
	 */
	private int count = 10;

	/**
	 * Set together with max_id in both fetch loops, but no request URL built here includes it.
	 */
	private String since_id = "";

	/**
	 * Paging cursor: it starts empty, and after a fetch it holds the id of the last reply parsed.
	 * When it is non-empty it is appended as max_id to the next request. The background fetch
	 * threads write it, and the next fetch reads it.
	 */
	private String max_id = "";

	private int doubleclickitem = -1;

	private LinearLayout loadingLayout;

	private LinearLayout reflashLayout;

	private boolean orgn_rootreply = false;

	/**
	 * This field and mLastPosition track the single expanded row; a position of -1 means no row is
	 * open.
	 */
	private View mLastView; // 父视图 listview的单个item视图

	private int mLastPosition = -1; // 父视图 listview的最后一个元素位置

	private String USERID = "";

	private String USERNAME = "";

	/**
	 * Backing list shared with the adapter. Rows are appended only in reflashormoreDataHandler,
	 * and onDestroy sets it to null so that messages arriving late skip the append.
	 */
	private ArrayList<HashMap<String, Object>> data;

	private ZennotecDBAdapter adapter;

	private Cursor cursor;

	/**
	 * Login cookie read from shared preferences. It is sent as the Cookie header of each request
	 * and forwarded to other screens.
	 */
	private String logininfo;

	/**
	 * Full JSON of the reply tapped last, read by button4_listener. It stays null until a row is
	 * tapped.
	 */
	private JSONObject one_timeline;

	/**
	 * 收起当前展开的按钮区域的handler
	 */
	Handler timehandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 1 closes the open row and resets the position, so the next tap on any row opens
			// it instead of toggling it closed.
			case 1:
				setGone(mLastView);
				mLastPosition = -1;
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	private ImageButton button1; // 回复

	private ImageButton button4; // 查看用户信息

	/***
	 * 回复监听事件
	 */
	private View.OnClickListener button1_listener = new View.OnClickListener() {
		// Replies to the reply tapped last. onItemClick has replaced orgn_name with that reply's
		// screen name, while orgn_id still names the original post.
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexReplyList.this, PostMessage.class);
			replytype = "0";

			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("Logininfo", logininfo);
			bundle.putString("replytype",replytype);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			bundle.putBoolean("replyatit", true);

			intent.putExtras(bundle);
			IndexReplyList.this.startActivity(intent);
		}
	};

	private View.OnClickListener button4_listener = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				setGone(mLastView);
				mLastPosition = -1;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				intent.setClass(IndexReplyList.this, IndexUserInfo.class);

				bundle.putString("Logininfo", logininfo);

				// If the reply JSON lacks a user object or these keys, a JSONException is thrown
				// and a toast is shown instead of opening the screen.
				bundle.putString("userid", one_timeline.getJSONObject("user")
						.getString("id"));
				bundle.putString("username", one_timeline.getJSONObject("user")
						.getString("name"));

				intent.putExtras(bundle);
				IndexReplyList.this.startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(IndexReplyList.this, "获取用户信息异常",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * footer view的监听器
	 */
	private View.OnClickListener buttonFooterListener = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			// The footer is disabled while the request runs, so a second tap cannot start a
			// parallel fetch; message cases 3 and 4 enable it again.
			textFooter.setText("正在获取数据...");
			textFooter.setEnabled(false);

			// 异步任务的实现, 类型参数: 参数　过程值　返回值
			AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... params) {
					// Runs on a worker thread, so the result reaches the UI by message: what 3
					// carries the new rows, and what 4 reports a null or empty page. On a network
					// failure getMoreData reports the error itself through httpHandler and returns
					// an empty or partial list; an empty one also ends as what 4.
					Message msg = new Message();
					ArrayList<HashMap<String, Object>> morelist = getMoreData();
					if (null != morelist && !morelist.isEmpty()) {
						msg.obj = morelist;
						getIDFromMap();
						msg.what = 3;
					} else {
						msg.what = 4;
					}
					reflashormoreDataHandler.sendMessage(msg);
					return null;

				}

			};
			task.execute("");
		}
	};

	/**
	 * 头部“我也要评论”的监听事件
	 */
	private View.OnClickListener button_reflashListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The header opens the composer for the original post itself. Unlike the row reply, it
			// passes orgn_text and sends neither the cookie nor replyatit. orgn_name may already
			// hold the screen name of a row tapped earlier.
			setGone(mLastView);
			mLastPosition = -1;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexReplyList.this, PostMessage.class);
			replytype = "0";

			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("replytype",replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);

			intent.putExtras(bundle);
			IndexReplyList.this.startActivity(intent);

		}
	};

	/**
	 * Only getIDFromMap reads it. While it holds no max_id or since_id entry, the ids set by the
	 * fetch loops stay unchanged.
	 */
	private HashMap<String, Object> mymap = new HashMap<String, Object>();

	/**
	 * 处理刷新数据显示以及footer上点击查看更多数据后的数据显示
	 */
	Handler reflashormoreDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 刷新后的界面刷新
			case 1:
				adapter.notifyDataSetChanged();
				// Position 1 is the first reply, because position 0 is the header view.
				listView.setSelection(1);
				textHeader.setText("我也要评论");
				textHeader.setEnabled(true);
				reflashLayout.setEnabled(true);
				break;

			case 2:

				textHeader.setText("有新微博，请点击刷新");
				listView.setSelection(0);
				break;

			case 3:

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// the list the adapter shows changes on the UI thread only, while the screen is there
				if (data != null) {
					// The cast holds because only the footer task sends what 3, always with a
					// non-empty row list.
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				}
				adapter.notifyDataSetChanged();

				textHeader.setEnabled(true);
				textFooter.setText("查看更多");
				textFooter.setEnabled(true);
				reflashLayout.setEnabled(true);

				break;

			// 没有更多数据了
			case 4:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				textHeader.setEnabled(true);
				textFooter.setText("查看更多");
				textFooter.setEnabled(true);
				Toast.makeText(IndexReplyList.this, "没有新的回复了",
						Toast.LENGTH_SHORT).show();
				break;

				// 微博刷新完后的初始显示
			case 5:
				// First page: the rows are appended, and only now is the adapter attached, so the
				// header and footer appear together with the data. A null list, sent when the
				// server returned no replies, leaves the list empty.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ArrayList<HashMap<String, Object>> firstlist = (ArrayList<HashMap<String, Object>>) msg.obj;
				if (firstlist != null && data != null) {
					data.addAll(firstlist);
				}
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setVerticalScrollBarEnabled(true);

			default:
				break;
			}

		}
	};

	/**
	 * 创建menu选项
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The third argument to add sets the display order: 0, 1, 3, 4, 5.
		menu.add(0, MENU_Write, 0, getResources().getText(R.string.MENU_Write))
				.setIcon(R.drawable.menu_write);

		menu.add(
				0,
				MENU_Writemessage,
				1,
				getResources().getText(R.string.MENU_Writemessage)).setIcon(
				R.drawable.menu_writemessage);
		menu.add(0, MENU_Search, 3, getResources().getText(R.string.MENU_Search))
				.setIcon(R.drawable.menu_search);
		menu.add(0, MENU_Logout, 4, getResources().getText(R.string.MENU_Logout))
				.setIcon(R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit))
				.setIcon(R.drawable.menu_exit);
		return true;
	}

	/**
	 * menu选项的触发事件
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Always returns true, so the item counts as handled after the parent has seen it.
		super.onMenuItemSelected(featureId, item);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		switch (item.getItemId()) {

		case MENU_Write:

			// Starts the composer with an empty bundle, so neither the reply extras nor the cookie
			// are passed.
			intent.setClass(IndexReplyList.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case MENU_Writemessage:

			intent.setClass(IndexReplyList.this, SecondPostPrivateMessage.class);

			bundle.putString("Logininfo", logininfo);

			intent.putExtras(bundle);
			startActivity(intent);

			break;

		case MENU_Gotop:
			// Selection 1 skips the header and shows the first reply.
			listView.setSelection(1);
			break;

		case MENU_Search:

			intent.setClass(IndexReplyList.this, SecondSearch.class);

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

		default:
			break;
		}
		return true;

	}

	/**
	 * 将xml中的视图与变量关联
	 */

	private void findViewsById() {
		listView = (ListView) findViewById(R.id.timeline);
		Text_Myindexame = (TextView) findViewById(R.id.myindex_name);
		replyme_head = (TextView) findViewById(R.id.replyme_head);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// After this, background fetches that finish late find data null; cases 3 and 5 then skip
		// the append.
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
		// This instance is removed from the app-wide activity list if it is there, before the
		// screen is built.
		if (appdata.getActivelist().contains(this)) {
			appdata.getActivelist().remove(this);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indexreplylist);

		// 将视图与变量关联
		findViewsById();

		// 得到上一个Activity传递过来的值
		Bundle bundle = this.getIntent().getExtras();

		// getExtras returns null when the intent carries no extras, so this screen must be started
		// with a bundle.
		orgn_id = bundle.getString("orgn_id");
		orgn_name = bundle.getString("orgn_name");
		orgn_text = bundle.getString("orgn_text");
		replytype = bundle.getString("replytype");
		orgn_rootreply = bundle.getBoolean("rootreply");

		SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		// Each value defaults to an empty string, so with no saved login the requests carry an
		// empty Cookie header.
		USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");

		Text_Myindexame.setText(USERNAME);
		replyme_head.setText("回复列表");
		

		// 设置footer view
		textFooter = new Button(this);
		textFooter.setBackgroundResource(R.drawable.moreshowselector);
		textFooter.setText("查看更多");

		// 设置头部view
		textHeader = new TextView(this);
		textHeader.setText("我也要评论");
		textHeader.setGravity(Gravity.CENTER);
		textHeader.setTextColor(getResources().getColor(R.color.color_title));

		// 将textfooter加载loadinglayout面板中，并将loadinglayout放到ListView中
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(textFooter, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingLayout.setGravity(Gravity.CENTER);

		reflashLayout = new LinearLayout(this);
		reflashLayout.setBackgroundResource(R.drawable.reflashbkselector);
		reflashLayout.addView(textHeader, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		reflashLayout.setGravity(Gravity.CENTER);

		// 将加载器放到ListView中
		listView.addFooterView(loadingLayout, null, false);

		// 将加载器放到ListView中
		listView.addHeaderView(reflashLayout, null, false);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification whose id is the chat drawable resource id, so opening this
		// screen clears it.
		notificationManager.cancel(R.drawable.chat);

		// 显示dialog

		progressDialog = ProgressDialog.show(IndexReplyList.this, "",
				"正在获取数据...", true, true);
		// The user can cancel the dialog; otherwise handler cases 3, 4 and 5, or a failed fetch,
		// dismiss it.
		progressDialog.setCancelable(true);

		// 装载数据
		data = new ArrayList<HashMap<String, Object>>();

		// 绑定数据

		adapter = new ZennotecDBAdapter(this,
				data,
				R.layout.replylisttimeline,
				new String[] { "user.screen_name", "text", "short_source",
						"short_img" },
				new int[] { R.id.name, R.id.text, R.id.created_at,
						R.id.USER_profile_image_url }, listView,
				appdata.getImagesdata(), appdata.getDbAdapter(),
				appdata.getImageDBLoader());

		// 开启线程加载数据
		Thread t = new Thread(new DataThreadHandler());
		t.start();

		registerForContextMenu(listView);

		/**
		 * ListView中某一项被选中后的逻辑
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions count the header as 0, and parent.getAdapter() returns the list's
				// wrapping adapter, so getItem(position) yields the map for the tapped row.
				Map<String, Object> item = (Map<String, Object>) parent
						.getAdapter().getItem(position);

				orgn_name = "" + item.get("user.screen_name");
				one_timeline = (JSONObject) item.get("one_timeline"); // 获取该条回复的完整数据

				// Example: with no row open, tapping row 3 opens it and sets mLastPosition to 3.
				// Tapping row 5 then opens 5 and closes 3. Tapping row 5 again closes it and
				// resets mLastPosition to -1.
				if (position != mLastPosition) {
					setVisible(view);
					if (mLastPosition > -1) {
						setGone(mLastView);
					}
					mLastPosition = position;
					mLastView = view;
				} else {
					setGone(mLastView);
					mLastPosition = -1;
				}

			}
		});

		/**
		 * 监听ListView的滚动，如果滚动时ButtonArea显示时，则设为不显示
		 */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Every scroll state change posts what 1 to timehandler, so an open row closes as
				// soon as scrolling starts. The scroll bar shows while the list moves and is
				// hidden again when it goes idle.
				listView.setVerticalScrollBarEnabled(true);

				Message message = new Message();
				message.what = 1;
				timehandler.sendMessage(message);

				if (scrollState == SCROLL_STATE_IDLE) {
					listView.setVerticalScrollBarEnabled(false);
				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});

		setListener();
		finshOthers();

	}

	/**
	 * 开启集体操作界面并设置按钮监听器
	 */

	private void setVisible(View view) {
		if (view != null) {
			try {
				LinearLayout layout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) layout
						.findViewById(R.id.buttongroup);
				LinearLayout contentgrouplayout = (LinearLayout) layout
						.findViewById(R.id.contentarea);
				// An ARGB value with alpha ff, so the highlight is opaque; setGone clears it with
				// alpha 00, which is fully transparent.
				contentgrouplayout.setBackgroundColor(0xffe0f1fb);

				button1 = (ImageButton) buttongrouplayout
						.findViewById(R.id.button1);

				button4 = (ImageButton) buttongrouplayout
						.findViewById(R.id.button4);

				// The buttons are made non-focusable so the row still receives item clicks.
				button1.setFocusable(false);
				button4.setFocusable(false);

				// Listeners are bound again each time, because button1 and button4 now point at
				// the buttons of the row just opened.
				setListener2();

				buttongrouplayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// A row that is not a LinearLayout, or that lacks these ids, throws here, and the
				// exception text is shown as a toast.
				Toast.makeText(this, "setVisible:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 关闭集体操作界面
	 */

	private void setGone(View view) {
		if (view != null) {
			try {
				LinearLayout layout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) layout
						.findViewById(R.id.buttongroup);
				LinearLayout contentgrouplayout = (LinearLayout) layout
						.findViewById(R.id.contentarea);
				contentgrouplayout.setBackgroundColor(0x00ffffff);

				buttongrouplayout.setVisibility(View.GONE);
			} catch (Exception e) {
				Toast.makeText(this, "setGone:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 给footer，headerview，注册监听事件
	 */
	private void setListener() {
		reflashLayout.setOnClickListener(button_reflashListener);
		textFooter.setOnClickListener(buttonFooterListener);
	}

	/**
	 * 给buttonarea的按钮添加监听事件
	 */
	private void setListener2() {
		button1.setOnClickListener(button1_listener);
		button4.setOnClickListener(button4_listener);
	}

	/**
	 * 从传过来的map当中取出用于timeline查询的since_id和max_id
	 */

	private void getIDFromMap() {
		try {
			// Overrides the ids only when mymap holds these keys; otherwise the values set by the
			// last fetch stand.
			if (mymap.get("max_id") != null) {
				max_id = mymap.get("max_id").toString();

			}

			if (mymap.get("since_id") != null) {
				since_id = mymap.get("since_id").toString();

			}
			Log.i("mymap", "mymap's size is " + mymap.size());
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/***
	 * 获得回复列表的数据信息
	 * 
	 * @return ArrayList<HashMap<String, Object>>，没有回复时为null
	 */

	private ArrayList<HashMap<String, Object>> getData() {
		// The refresh flag is false during the fetch and set to true again on both the success
		// path and the failure path.
		appdata.setDataRefresh(false);
		ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();

		try {

			// Example: with orgn_id 123, count 10 and an empty max_id the URL ends in
			// ?id=123&num=10. After a page whose last reply has id 96, the next URL adds
			// &max_id=96.
			String path = "https://t.weibo-site.example/api/iphone/replylist.php?id="
					+ orgn_id + "&num=" + count;
			if (max_id != null && !"".equals(max_id)) {
				path += "&max_id=" + max_id;

			}

			HttpGet httpRequest = new HttpGet(path);

			httpRequest.addHeader("Cookie", logininfo);

			// 用来创建HttpGet请求的过程中，可以包含参数
			HttpParams httpParameters = new BasicHttpParams();

			// 设置连接超时和 Socket 超时
			int timeoutConnection = 30000;
			// The connect and read timeouts are both 30000 ms; getMoreData sets neither.
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpclient.execute(httpRequest);

			StringBuffer sb = new StringBuffer();

			// A non-200 status leaves sb empty, so new JSONArray("") throws a JSONException. The
			// catch below then reports the error and an empty list is returned, not null.
			if (response.getStatusLine().getStatusCode() == 200) {

				InputStreamReader is = new InputStreamReader(response
						.getEntity().getContent());
				BufferedReader in = new BufferedReader(is);
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
				}
				in.close();

			}

			JSONArray replies = new JSONArray(sb.toString());

			// null means the server sent an empty array, while an empty list means the fetch
			// failed.
			if (replies.length() <= 0) {
				return null;
			}

			JSONObject jobj;
			String html_profile_image_url;
			for (int i = 0; replies != null && i < replies.length(); i++) {
				jobj = replies.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();

				// org.json's get and getJSONObject throw when a key is missing. A reply without
				// these fields aborts the loop, and the rows already added are still returned.
				map.put("username", "" + jobj.getJSONObject("user").get("name"));
				map.put("userid", "" + jobj.getJSONObject("user").get("id"));
				map.put("replyid", "" + jobj.get("id"));
				map.put("one_timeline", jobj);

				// 内容
				String text = (String) jobj.get("text");
				map.put("text", text);

				// 时间
				String created_at = STimeUtils.getCreated_at(""
						+ jobj.get("created_at"));
				map.put("short_source", created_at);

				// 用户名
				map.put("user.screen_name",
						"" + jobj.getJSONObject("user").get("screen_name"));

				// 小图头像
				html_profile_image_url = StringUtils.PROFILE_IMG_URLSUFFIX
						+ jobj.getJSONObject("user").get("profile_image_url");

				// Avatar choice: cached bytes when the cache, keyed by getRealImgUrl of the
				// prefixed URL, has them; otherwise the URL string for the adapter to load; and
				// the default drawable id when the field is an empty string.
				if (null != jobj.getJSONObject("user").get(
						"profile_image_url")
						&& !"".equals(""
								+ jobj.getJSONObject("user").get(
										"profile_image_url"))) {
					byte[] imagedata = appdata.getImagesdata().get(
							StringUtils
									.getRealImgUrl(html_profile_image_url));
					if (null == imagedata) {
						map.put("short_img", html_profile_image_url);

					} else {
						map.put("short_img", imagedata);

					}
				} else {
					map.put("short_img", R.drawable.defaultimage);
				}

				// Both ids are overwritten on each pass, so after the loop they hold the id of the
				// last reply in the array.
				since_id = "" + jobj.get("id");
				max_id = "" + jobj.get("id");

				datalist.add(map);

			}
		}

		catch (Exception e) {
			// Failure path: the dialog is dismissed, the refresh flag is restored, and errorinfo
			// is posted to httpHandler. Execution then continues to the return with whatever rows
			// were built.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			appdata.setDataRefresh(true);

			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("errorinfo", "连接服务器失败");

			m.setData(b);

			httpHandler.sendMessage(m);
		}

		appdata.setDataRefresh(true);
		// Called here and again in run; with mymap empty, neither call changes the ids.
		getIDFromMap();
		return datalist;

	}

	/**
	 * Same request and parsing as getData, but it leaves the refresh flag alone and uses a client
	 * with no timeouts set here. It is called from the footer's AsyncTask.
	 */
	private ArrayList<HashMap<String, Object>> getMoreData() {

		ArrayList<HashMap<String, Object>> datalist_more = new ArrayList<HashMap<String, Object>>();

		try {

			String path = "https://t.weibo-site.example/api/iphone/replylist.php?id="
					+ orgn_id + "&num=" + count;
			if (max_id != null && !"".equals(max_id)) {
				path += "&max_id=" + max_id;

			}
			HttpGet httpRequest = new HttpGet(path);

			httpRequest.addHeader("Cookie", logininfo);

			HttpClient httpclient = new DefaultHttpClient();

			// 取得HttpResponse
			HttpResponse response = httpclient.execute(httpRequest);

			StringBuffer sb = new StringBuffer();
			// 若状态码为200 ok
			if (response.getStatusLine().getStatusCode() == 200) {

				// 取出返回字符串

				InputStreamReader is = new InputStreamReader(response
						.getEntity().getContent());
				BufferedReader in = new BufferedReader(is);
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
				}
				in.close();

			}

			JSONArray replies = new JSONArray(sb.toString());

			// Returns null for an empty array; the footer task treats null and an empty list
			// alike, as what 4.
			if (replies.length() <= 0) {
				return null;
			}

			JSONObject jobj;
			String html_profile_image_url;
			for (int i = 0; replies != null && i < replies.length(); i++) {
				jobj = replies.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("username", "" + jobj.getJSONObject("user").get("name"));
				map.put("userid", "" + jobj.getJSONObject("user").get("id"));
				map.put("replyid", "" + jobj.get("id"));

				// 内容
				String text = (String) jobj.get("text");
				map.put("text", text);

				map.put("one_timeline", jobj);

				// 时间
				String created_at = STimeUtils.getCreated_at(""
						+ jobj.get("created_at"));
				map.put("short_source", created_at);

				// 用户名
				map.put("user.screen_name",
						"" + jobj.getJSONObject("user").get("screen_name"));

				// 小图头像
				html_profile_image_url = StringUtils.PROFILE_IMG_URLSUFFIX
						+ jobj.getJSONObject("user").get("profile_image_url");

				if (null != jobj.getJSONObject("user").get(
						"profile_image_url")
						&& !"".equals(""
								+ jobj.getJSONObject("user").get(
										"profile_image_url"))) {
					byte[] imagedata = appdata.getImagesdata().get(
							StringUtils
									.getRealImgUrl(html_profile_image_url));
					if (null == imagedata) {
						map.put("short_img", html_profile_image_url);

					} else {
						map.put("short_img", imagedata);

					}
				} else {
					map.put("short_img", R.drawable.defaultimage);
				}

				// After the loop, max_id is the last reply's id, which the next footer tap sends.
				since_id = "" + jobj.get("id");
				max_id = "" + jobj.get("id");

				datalist_more.add(map);

			}
		}

		catch (Exception e) {
			// Reports the failure through httpHandler; the footer task then still posts what 4 for
			// an empty result.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("errorinfo", "连接服务器失败");

			m.setData(b);

			httpHandler.sendMessage(m);
		}

		getIDFromMap();
		return datalist_more;

	}

	/**
	 * 创建对话框
	 * 
	 * @param id
	 *            对话框标签
	 * @return 创建好的对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dg;

		// Unknown ids produce a null dialog.
		switch (id) {

		case DIALOG_LOGOUT:
			dg = buildLogoutDialog(this);
			break;

		case DIALOG_EXIT:
			dg = buildExitDialog(this);
			break;

		default:
			dg = null;
			break;

		}
		return dg;
	}

	/**
	 * 开启线程拉取数据
	 * 
	 */

	class DataThreadHandler implements Runnable {

		public void run() {

			// Order: fetch the page, adjust the ids, call reflashset, apply set_textsize to the
			// adapter, and only then post what 5 with the list, which is null when the server
			// returned no replies.
			ArrayList<HashMap<String, Object>> firstlist = getData();
			getIDFromMap();
			reflashset();
			adapter.setTextsize(new Float(set_textsize));
			Message msg = new Message();
			msg.what = 5;
			msg.obj = firstlist;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}
}
