/*
 * Shows the logged-in user's private messages in a list that switches between received messages
 * (messagetype 0) and sent messages (messagetype 1). On create, a plain thread fetches the first
 * page of received messages and builds the adapter, then posts what=4 to reflashormoreDataHandler,
 * which attaches the adapter on the UI thread. The mode buttons refetch in an AsyncTask and post
 * what=5 to replace the rows, and the footer button fetches the next page from since_id and posts
 * what=3 to append it. Tapping a row reveals that row's reply, view-user and delete buttons, and
 * only one row is open at a time. Every request sends the saved login cookie as its Cookie header.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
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

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class IndexShortMessage extends HttpActivity {
	/**
	 * Log tag; only onDestroy writes under it.
	 */
	private static String TAG = "NETEASE_IndexShortMessage";
	private ListView listView;
	private Button textFooter;
	private LinearLayout loadingLayout;
	/**
	 * Display name read from shared preferences in onCreate and shown in the header text view.
	 */
	private String USERNAME = "";
	/**
	 * Decides which next-page fetcher the footer button calls; the received and sent buttons set
	 * it to 0 and 1.
	 */
	private int messagetype = 0;// 0接收信息 1发送信息
	/**
	 * Filled from the last tapped row in onItemClick and read by the three row-button listeners;
	 * username below is filled from the same "receiver" key.
	 */
	private String receiver = "";
	private String userid = "";
	private String username = "";
	private String messageid = "";
	/**
	 * Position of the row whose button group is open, or -1 when none is open.
	 */
	private int mLastPosition = -1;
	/**
	 * The row view last opened; it is not cleared when its group is closed, so later setGone calls
	 * hide that same view again.
	 */
	private View mLastView;
	private TextView Text_Myindexame;
	// 数据
	private ArrayList<HashMap<String, Object>> data;
	// 适配器
	private ZennotecNormalAdapter adapter;
	private ProgressDialog progressDialog = null;
	/**
	 * Login cookie from shared preferences, or an empty string when none was saved.
	 */
	private String logininfo;
	/**
	 * Id of the last message parsed by any of the four fetchers, because each parsed item
	 * overwrites it. If a page ends with id 21, the next-page request becomes
	 * "...count=10&since_id=21". Both modes share this field, and a first-page fetch resets it.
	 */
	private String since_id = "0";
	private ImageButton button_receiver;
	private ImageButton button_sender;
	private ImageButton button_postprivatemessage;
	/**
	 * Item ids matched in onMenuItemSelected; the display order is passed separately in
	 * onCreateOptionsMenu.
	 */
	private final static int MENU_Write = 1;
	private final static int MENU_Search = 4;
	private final static int MENU_Gotop = 3;
	private final static int MENU_Logout = 5;
	private final static int MENU_Exit = 6;
	private final static int MENU_Reflash = 2;
	private final static int MENU_Writemessage = 7;

	/**
	 * Ids passed to showDialog and mapped to builders in onCreateDialog.
	 */
	private final static int DIALOG_LOGOUT = 1;
	private final static int DIALOG_EXIT = 2;
	/**
	 * Reply, view-user and delete buttons of the row that is currently open; setVisible looks them
	 * up again each time a row opens.
	 */
	private ImageButton button1;
	private ImageButton button2;
	private ImageButton button3;
	private ImageButton button_transferme;
	private ImageButton button_myindex;
	private ImageButton button_moretimeline;
	private ImageButton button_privateme;
	private ImageButton button_userinfo;
	private ImageButton button_post;
	
	/**
	 * Runs on the UI thread. A message with what=1 closes any open button group and resets the
	 * open position. The scroll listener sends this message.
	 */
	Handler timehandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setGone(mLastView);
				mLastPosition = -1;
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The third argument of menu.add is the order, so the items show as write, write message,
	 * search, logout, exit.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Write, 0, getResources().getText(R.string.MENU_Write))
				.setIcon(R.drawable.menu_write);
		menu.add(0, MENU_Writemessage, 1,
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

	// 菜单点击处理
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			intent.setClass(this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Gotop:
			listView.setSelection(1);
			break;
		case MENU_Logout:
			showDialog(DIALOG_LOGOUT);
			break;
		case MENU_Exit:
			showDialog(DIALOG_EXIT);
			break;
		case MENU_Writemessage:
			intent.setClass(this, SecondPostPrivateMessage.class);
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Search:
			intent.setClass(this, SecondSearch.class);
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(IndexShortMessage.this);
			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(IndexShortMessage.this);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Must run after setContentView. The starting images mark the received tab as selected, which
	 * matches messagetype 0.
	 */
	private void findViewsById() {
		listView = (ListView) findViewById(R.id.showmessagetimeline);
		button_receiver = (ImageButton) findViewById(R.id.button_receiver);
		button_sender = (ImageButton) findViewById(R.id.button_sender);
		button_postprivatemessage = (ImageButton) findViewById(R.id.button_postprivatemessage);
		Text_Myindexame = (TextView) findViewById(R.id.myindex_name);

		button_receiver.setImageResource(R.drawable.recvmessagedown);
		button_sender.setImageResource(R.drawable.sendmessage);
	}

	/**
	 * Clears the list and nulls it. Handler cases 3 and 5 check data for null, so a fetch that
	 * finishes after destroy does not write into it.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (data != null) {
			Log.i(TAG, "data.size=" + data.size());
			data.clear();
			data = null;
			Log.i(TAG, "data is clear()");
		}
		Log.i(TAG, "onDestroy");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indexshowmessage);
		findViewsById();
		// 获得保存的用户信息
		SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		// The screen always opens in received mode.
		messagetype = 0;

		textFooter = new Button(this);
		textFooter.setBackgroundResource(R.drawable.moreshowselector);
		textFooter.setText("查看更多");
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(textFooter, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingLayout.setFocusable(false);
		loadingLayout.setGravity(Gravity.CENTER);
		// Because the footer is added as not selectable, tapping it does not fire onItemClick; its
		// own button handles the click.
		listView.addFooterView(loadingLayout, null, false);
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		Text_Myindexame.setText(USERNAME);
		// Cancelling this dialog runs cancelListener, which leaves the screen.
		progressDialog = ProgressDialog.show(this, "", "正在获取数据...", true, true,
				cancelListener);
		progressDialog.setCancelable(true);
		// 单击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 监听点击任何一个项目
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row map comes from the adapter, and its fields are copied into the
						// fields read by the row buttons, even on a tap that closes the row.
						Map<String, Object> item = (Map<String, Object>) parent
								.getAdapter().getItem(position);
						receiver = item.get("receiver") + "";
						userid = item.get("userid") + "";
						username = item.get("receiver") + "";
						messageid = item.get("messageid") + "";

						// Tapping a new row opens it and closes the previous one, and tapping the
						// open row closes it. For example, tap 2 opens row 2; tap 5 opens row 5
						// and closes row 2; tap 5 again closes row 5 and sets the position to -1.
						if (position != mLastPosition) {
							// 显示当前部分
							setVisible(view);
							// 隐藏已显示部分
							if (mLastPosition > -1) {
								setGone(mLastView);
							}
							// 记录当前显示部分
							mLastPosition = position;
							mLastView = view;
						} else {
							// 隐藏已显示部分
							setGone(mLastView);
							mLastPosition = -1;
						}

					}

				});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					// Left empty; only scroll state changes are handled.
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}

					// Every state change closes the open button group through timehandler. The
					// scrollbar is enabled first and disabled only when idle, so it shows during
					// scrolling and ends up hidden.
					public void onScrollStateChanged(AbsListView view, int scrollState) {// 滚动不动时，为0
						listView.setVerticalScrollBarEnabled(true);
						Message message = new Message();
						message.what = 1;
						timehandler.sendMessage(message);
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							listView.setVerticalScrollBarEnabled(false);
						}
					}
				});
		// 消除提示图表
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the notification posted under the id R.drawable.mailx.
		nm.cancel(R.drawable.mailx);
		// 绑定事件
		setListener();
		// The list stays hidden until handler case 4 shows it with data.
		listView.setVisibility(View.GONE);
		// 线程获取数据延迟界面
		Thread t = new Thread(new DataThreadHandler());
		t.start();
		finshOthers();
	}
	
	/**
	 * A null view is ignored. The row must be a LinearLayout that contains a buttongroup;
	 * otherwise the exception shows as a toast instead of crashing.
	 */
	private void setVisible(View view) {
		if(view!=null){
			try{
				LinearLayout layout=(LinearLayout)view;
				LinearLayout buttongrouplayout=(LinearLayout)layout.findViewById(R.id.buttongroup);
				
				button1=(ImageButton)layout.findViewById(R.id.button1);
				button2=(ImageButton)layout.findViewById(R.id.button2);
				button3=(ImageButton)layout.findViewById(R.id.button3);
				
				// Focusable children inside a list row stop the row itself from receiving item
				// clicks, so the buttons are made non-focusable.
				button1.setFocusable(false);
				button2.setFocusable(false);
				button3.setFocusable(false);
				
				setListener2();
				buttongrouplayout.setVisibility(View.VISIBLE);
			}catch(Exception e){
				Toast.makeText(this, "setVisible:"+e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Called with a null view before any row has been opened, which does nothing.
	 */
	private void setGone(View view) {
		if(view!=null){
			try{
				LinearLayout layout=(LinearLayout)view;
				LinearLayout buttongrouplayout=(LinearLayout)layout.findViewById(R.id.buttongroup);
				buttongrouplayout.setVisibility(View.GONE);
			}catch(Exception e){
				Toast.makeText(this, "setGone:"+e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Requires setVisible to have looked up button1 to button3 first.
	 */
	private void setListener2(){
		button1.setOnClickListener(button1_listener);
		button2.setOnClickListener(button2_listener);
		button3.setOnClickListener(button3_listener);
	}
	
	/**
	 * Runs after the footer button is created in onCreate, because textFooter must exist here.
	 */
	private void setListener() {
		// 绑定事件
		button_receiver.setOnClickListener(button_receiverListener);
		button_sender.setOnClickListener(button_senderListener);
		button_postprivatemessage
				.setOnClickListener(button_postprivatemessage_Listener);
		textFooter.setOnClickListener(buttonFooterListener);
	}

	/**
	 * Fetches the first page of sent messages; in sent messages the other party is the "recipient"
	 * object. It runs on a background thread. On any failure it returns the rows parsed before the
	 * error, which may be none.
	 */
	private ArrayList<HashMap<String, Object>> getSData() {
		ArrayList<HashMap<String, Object>> getdata = new ArrayList<HashMap<String, Object>>();
		Log.i("GetSData", "start" + new Date());
		try {
			// 发送请求
			HttpGet httpRequest = new HttpGet(
					"https://t.newsportal.example/api/iphone/semessage.php?since_id=0&count=10");
			httpRequest.addHeader("Cookie", logininfo);
			HttpResponse response = new DefaultHttpClient().execute(httpRequest);
			Log.i("GetSData", "httpResponse" + new Date());
			StringBuffer buffer = new StringBuffer();
			// On a non-200 status the buffer stays empty. Parsing an empty string throws a
			// JSONException, so that path ends in the catch block like a network error.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStreamReader inputreader = new InputStreamReader(response
						.getEntity().getContent());
				BufferedReader bufferedreader = new BufferedReader(inputreader);
				String line = "";
				while ((line = bufferedreader.readLine()) != null) {
					buffer.append(line);
				}
				Log.i("GetSData", "SC_OK" + new Date());
				bufferedreader.close();
			}

			// 转换jsonArray
			JSONArray jsonarray = new JSONArray(buffer.toString());
			for (int index = 0; jsonarray != null
					&& index < jsonarray.length(); index++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject jobj = jsonarray.getJSONObject(index);
				// The name gets a colon appended; a name "abc" becomes "abc:".
				map.put("short_sender", jobj.getJSONObject("recipient")
						.get("name")
						+ ":");
				map.put("receiver", jobj.getJSONObject("recipient").get("name")
						+ "");
				map.put("messageid", jobj.get("id") + "");
				map.put("userid", jobj.getJSONObject("recipient").get("id") + "");

				String short_info = ((String) jobj.get("text"));
				map.put("short_info", short_info);
				String short_source = STimeUtils.getCreated_at(jobj.get(
						"created_at") + "");
				map.put("short_source", short_source);
				map.put("user.screen_name", jobj.getJSONObject("recipient")
						.get("screen_name")
						+ "");
				// The URL is StringUtils.PROFILE_IMG_URLSUFFIX with the profile_image_url value
				// appended.
				String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX
						+ jobj.getJSONObject("recipient").get(
								"profile_image_url");
				// An empty image value uses the bundled default drawable. Otherwise cached bytes
				// are used if appdata's image map holds the getRealImgUrl key, and failing that
				// the URL string. As a result short_img can be an Integer, a byte array or a
				// String.
				if (jobj.getJSONObject("recipient").get("profile_image_url") == null
						|| "".equals(jobj.getJSONObject("recipient").get(
								"profile_image_url") + "")) {
					map.put("short_img", R.drawable.defaultimage);
				} else {
					// 判断缓存列表中是否存在
					byte[] image = appdata.getImagesdata().get(
							StringUtils.getRealImgUrl(imageurl));
					if (image == null) {
						map.put("short_img", imageurl);
					} else {
						map.put("short_img", image);
					}

				}
				// Overwritten on every item, so after the loop it holds the last item's id.
				since_id = jobj.get("id") + "";
				getdata.add(map);
			}
			Log.i("GetSData", "FOR" + new Date());
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Message message = new Message();
			Bundle bundle = new Bundle();// 绑定数据
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		return getdata;
	}

	/**
	 * Same parsing as getSData, but the request continues from the current since_id, which is
	 * appended only when non-empty.
	 */
	private ArrayList<HashMap<String, Object>> getSMoreData() {
		ArrayList<HashMap<String, Object>> getdata = new ArrayList<HashMap<String, Object>>();
		try {
			// 发送请求
			String url = "https://t.newsportal.example/api/iphone/semessage.php?count=10";
			if (since_id != null && !"".equals(since_id)) {
				url = url + "&since_id=" + since_id;
			}
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.addHeader("Cookie", logininfo);
			HttpResponse response = new DefaultHttpClient().execute(httpRequest);

			StringBuffer buffer = new StringBuffer();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStreamReader inputreader = new InputStreamReader(response
						.getEntity().getContent());
				BufferedReader bufferedreader = new BufferedReader(inputreader);
				String line = "";
				while ((line = bufferedreader.readLine()) != null)
					buffer.append(line);
				bufferedreader.close();
			}

			// 转换jsonArray
			JSONArray jsonarray = new JSONArray(buffer.toString());
			for (int index = 0; jsonarray != null
					&& index < jsonarray.length(); index++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject jobj = jsonarray.getJSONObject(index);
				map.put("short_sender", jobj.getJSONObject("recipient")
						.get("name")
						+ ":");
				map.put("receiver", jobj.getJSONObject("recipient").get("name")
						+ "");
				map.put("messageid", jobj.get("id") + "");
				map.put("userid", jobj.getJSONObject("recipient").get("id") + "");

				String short_info = ((String) jobj.get("text"));
				map.put("short_info", short_info);
				String short_source = STimeUtils.getCreated_at(jobj.get(
						"created_at") + "");
				map.put("short_source", short_source);
				map.put("user.screen_name", jobj.getJSONObject("recipient")
						.get("screen_name")
						+ "");
				String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX
						+ jobj.getJSONObject("recipient").get(
								"profile_image_url");
				if (jobj.getJSONObject("recipient").get("profile_image_url") == null
						|| "".equals(jobj.getJSONObject("recipient").get(
								"profile_image_url") + "")) {
					map.put("short_img", R.drawable.defaultimage);
				} else {
					// 判断缓存列表中是否存在
					byte[] image = appdata.getImagesdata().get(
							StringUtils.getRealImgUrl(imageurl));
					if (image == null) {
						map.put("short_img", imageurl);
					} else {
						map.put("short_img", image);
					}

				}
				since_id = jobj.get("id") + "";
				getdata.add(map);
			}
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Message message = new Message();
			Bundle bundle = new Bundle();// 绑定数据
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		return getdata;
	}

	/**
	 * Fetches the first page of received messages, where the other party is the "sender" object.
	 * The data-refresh flag in appdata is false during the fetch and true after it. Only this
	 * fetcher sets 30-second connection and read timeouts; the other fetchers use the default
	 * client settings.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		appdata.setDataRefresh(false);
		ArrayList<HashMap<String, Object>> getdata = new ArrayList<HashMap<String, Object>>();
		try {
			// 发送请求
			HttpGet httpRequest = new HttpGet(
					"https://t.newsportal.example/api/iphone/remessage.php?since_id=0&count=10");
			httpRequest.addHeader("Cookie", logininfo);

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpResponse response = new DefaultHttpClient(httpParameters).execute(httpRequest);
			StringBuffer buffer = new StringBuffer();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStreamReader inputreader = new InputStreamReader(response
						.getEntity().getContent());
				BufferedReader bufferedreader = new BufferedReader(inputreader);
				String line = "";
				while ((line = bufferedreader.readLine()) != null)
					buffer.append(line);
				bufferedreader.close();
			}
			// 转换jsonArray
			JSONArray jsonarray = new JSONArray(buffer.toString());
			for (int index = 0; jsonarray != null
					&& index < jsonarray.length(); index++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject jobj = jsonarray.getJSONObject(index);
				map.put("short_sender", jobj.getJSONObject("sender")
						.get("name")
						+ ":");
				map.put("receiver", jobj.getJSONObject("sender").get("name")
						+ "");
				map.put("userid", jobj.getJSONObject("sender").get("id") + "");
				map.put("messageid", jobj.get("id") + "");

				String short_info = ((String) jobj.get("text"));
				map.put("short_info", short_info);
				String short_source = STimeUtils.getCreated_at(jobj.get(
						"created_at") + "");
				map.put("short_source", short_source);
				map.put("user.screen_name", jobj.getJSONObject("sender").get(
						"screen_name")
						+ "");
				String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX
						+ jobj.getJSONObject("sender").get("profile_image_url");
				if (jobj.getJSONObject("sender").get("profile_image_url") == null
						|| "".equals(jobj.getJSONObject("sender").get(
								"profile_image_url") + "")) {
					map.put("short_img", R.drawable.defaultimage);
				} else {
					// 判断缓存列表中是否存在
					byte[] image = appdata.getImagesdata().get(
							StringUtils.getRealImgUrl(imageurl));
					if (image == null) {
						map.put("short_img", imageurl);
					} else {
						map.put("short_img", image);
					}

				}
				// Keeps the last received id so that getMoreData continues from it.
				since_id = jobj.get("id") + "";
				getdata.add(map);
			}
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			appdata.setDataRefresh(true);
			Message message = new Message();
			Bundle bundle = new Bundle();// 绑定数据
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		appdata.setDataRefresh(true);
		return getdata;
	}

	/**
	 * Fetches the next page of received messages from since_id, using the same parsing as getData.
	 */
	private ArrayList<HashMap<String, Object>> getMoreData() {
		ArrayList<HashMap<String, Object>> getdata = new ArrayList<HashMap<String, Object>>();
		try {
			// 发送请求
			String url = "https://t.newsportal.example/api/iphone/remessage.php?count=10";
			if (since_id != null && !"".equals(since_id)) {
				url = url + "&since_id=" + since_id;
			}
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.addHeader("Cookie", logininfo);
			HttpResponse response = new DefaultHttpClient().execute(httpRequest);
			StringBuffer buffer = new StringBuffer();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStreamReader inputreader = new InputStreamReader(response
						.getEntity().getContent());
				BufferedReader bufferedreader = new BufferedReader(inputreader);
				String line = "";
				while ((line = bufferedreader.readLine()) != null)
					buffer.append(line);
				bufferedreader.close();
			}
			// 转换jsonArray
			JSONArray jsonarray = new JSONArray(buffer.toString());
			for (int index = 0; jsonarray != null
					&& index < jsonarray.length(); index++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject jobj = jsonarray.getJSONObject(index);
				map.put("short_sender", jobj.getJSONObject("sender")
						.get("name")
						+ ":");
				map.put("receiver", jobj.getJSONObject("sender").get("name")
						+ "");
				map.put("userid", jobj.getJSONObject("sender").get("id") + "");
				map.put("messageid", jobj.get("id") + "");

				String short_info = ((String) jobj.get("text"));
				map.put("short_info", short_info);
				String short_source = STimeUtils.getCreated_at(jobj.get(
						"created_at") + "");
				map.put("short_source", short_source);
				map.put("user.screen_name", jobj.getJSONObject("sender").get(
						"screen_name")
						+ "");
				String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX
						+ jobj.getJSONObject("sender").get("profile_image_url");
				if (jobj.getJSONObject("sender").get("profile_image_url") == null
						|| "".equals(jobj.getJSONObject("sender").get(
								"profile_image_url") + "")) {
					map.put("short_img", R.drawable.defaultimage);
				} else {
					// 判断缓存列表中是否存在
					byte[] image = appdata.getImagesdata().get(
							StringUtils.getRealImgUrl(imageurl));
					if (image == null) {
						map.put("short_img", imageurl);
					} else {
						map.put("short_img", image);
					}

				}
				since_id = jobj.get("id") + "";
				getdata.add(map);
			}
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Message message = new Message();
			Bundle bundle = new Bundle();// 绑定数据
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		return getdata;
	}

	/**
	 * Created as a field of the activity, so it handles messages on the UI thread. Background
	 * fetches post here to touch the list and the adapter.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Refresh
				adapter.notifyDataSetChanged();
				listView.setSelection(0);
				break;
			case 2:
				listView.setSelection(0);
				break;
			// Appends a page from the footer fetch. The fetchers always return a list, so
			// morestatusdata is never null here.
			case 3:
				// 重新设置为true
				listView.setEnabled(true);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// the list the adapter shows changes on the UI thread only, while the screen is there
				ArrayList<HashMap<String, Object>> morestatusdata = (ArrayList<HashMap<String, Object>>) msg.obj;
				if (data != null && !morestatusdata.isEmpty()) {
					data.addAll(morestatusdata);
				}
				adapter.notifyDataSetChanged();
				// Restores the footer text and enables the footer, undoing what
				// buttonFooterListener changed.
				textFooter.setText("查看更多");
				textFooter.setEnabled(true);
				break;
			// 刷新Refresh
			case 4:
				listView.setVisibility(View.VISIBLE);
				listView.setAdapter(adapter);
				listView.setVerticalScrollBarEnabled(false);
				adapter.notifyDataSetChanged();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// Mode switch: the rows are replaced in place, so data stays the same list object it
			// was when the adapter was built.
			case 5:
				// 重新设置为true
				listView.setVisibility(View.VISIBLE);
				listView.setEnabled(true);
				// the list the adapter shows changes on the UI thread only, while the screen is there
				if (data != null) {
					data.clear();
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				}
				adapter.notifyDataSetChanged();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 6:
				listView.setVisibility(View.VISIBLE);
				// Refresh
				adapter.notifyDataSetChanged();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				break;
			}
		};
	};

	/**
	 * Runs getData off the UI thread, then builds the adapter that maps short_info,
	 * user.screen_name, short_source and short_img to the matching row views. reflashset runs
	 * before set_textsize is applied, and what=4 then hands the adapter to the UI thread.
	 */
	class DataThreadHandler implements Runnable {
		public void run() {
			data = getData();
			adapter = new ZennotecNormalAdapter(IndexShortMessage.this, data,
					R.layout.shortmessage, new String[] { "short_info",
							"user.screen_name", "short_source", "short_img" },
					new int[] { R.id.short_info, R.id.short_sender,
							R.id.short_source, R.id.short_img},
					listView, appdata.getImageCache(), appdata.getImageLoader());
			reflashset();
			adapter.setTextsize(new Float(set_textsize));
			Message message = new Message();
			message.what = 4;
			reflashormoreDataHandler.sendMessage(message);
		}
	}

	/**
	 * Opens the compose screen with the receiver copied from the last tapped row.
	 */
	private View.OnClickListener button1_listener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexShortMessage.this,
					SecondPostPrivateMessage.class);
			bundle.putString("receiver", receiver);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	/**
	 * Opens the user screen only when the tapped row gave a non-empty user id.
	 */
	private View.OnClickListener button2_listener = new View.OnClickListener() {

		public void onClick(View v) {
			// 查看用户
			if (userid != null && !"".equals(userid)) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(IndexShortMessage.this, IndexUserInfo.class);
				bundle.putString("userid", userid);
				bundle.putString("username", username);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}
	};
	/**
	 * Deletes the message with the last tapped messageid on a new thread, and treats HTTP 200 as
	 * success. The toast is shown through runOnUiThread because this thread has no looper.
	 */
	private View.OnClickListener button3_listener = new View.OnClickListener() {

		public void onClick(View v) {
			// 删除: the request runs off the UI thread, the toast comes back to it
			new Thread() {
				public void run() {
					try {
						String url = "https://api.t.163.com/direct_messages/destroy/"
								+ messageid + ".json";
						// 发送请求
						HttpPost httpRequest = new HttpPost(url);
						httpRequest.addHeader("Cookie", logininfo);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient.execute(httpRequest);
						// Final so the UI runnable can read it.
						final boolean deleted = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
						runOnUiThread(new Runnable() {
							public void run() {
								if (deleted) {
									Toast.makeText(IndexShortMessage.this, "删除成功",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(IndexShortMessage.this, "删除失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					} catch (ClientProtocolException e) {
						// Protocol and I/O errors are reported through httpHandler with different
						// error texts.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Message message = new Message();
						Bundle bundle = new Bundle();// 绑定数据
						bundle.putString("errorinfo", "连接服务器失败");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					} catch (IOException e) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Message message = new Message();
						Bundle bundle = new Bundle();// 绑定数据
						bundle.putString("errorinfo", "I/O异常");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					}
				}
			}.start();
		}
	};
	/**
	 * Disables the list and the footer so repeated taps cannot start another fetch; handler case 3
	 * re-enables both. messagetype picks the received or sent next-page fetcher.
	 */
	private View.OnClickListener buttonFooterListener = new View.OnClickListener() {

		public void onClick(View v) {
			// 设置listView不可用
			listView.setEnabled(false);
			// 将按钮设置为加载数据
			textFooter.setText("正在获取数据...");
			textFooter.setEnabled(false);
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					// 耗时的代码
					ArrayList<HashMap<String, Object>> morestatusdata = new ArrayList<HashMap<String, Object>>();
					if (messagetype == 0) {
						morestatusdata = getMoreData();
					} else {
						morestatusdata = getSMoreData();
					}

					Message message = new Message();
					message.what = 3;
					message.obj = morestatusdata;
					reflashormoreDataHandler.sendMessage(message);
					return null;
				}
			}.execute("");
		}
	};
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing Index instance and drops the screens above
	 * it, and then this screen finishes.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			// 取消进度条的同时返回上一个界面
			// 显示主界面
			Intent intent = new Intent();
			intent.setClass(IndexShortMessage.this, Index.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};
	/**
	 * Switches to received mode: closes the open row, swaps the tab images, shows progress, and
	 * replaces the rows with a fresh getData page through handler case 5.
	 */
	private View.OnClickListener button_receiverListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 接收短消息
			messagetype = 0;
			// 隐藏当前按钮组
			setGone(mLastView);
			mLastPosition = -1;
			// 改变图片
			button_receiver.setImageResource(R.drawable.recvmessagedown);
			button_sender.setImageResource(R.drawable.sendmessage);
			// 数据置顶
			listView.setSelection(0);
			listView.setEnabled(false);
			progressDialog = ProgressDialog.show(IndexShortMessage.this, "",
					"正在获取数据...", true, true, cancelListener);
			progressDialog.setCancelable(true);
			// 清空数据
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					Log.i("Recever", "1");
					Log.i("Recever", "2");
					ArrayList<HashMap<String, Object>> newdata = getData();
					Log.i("Recever", "3");
					Message message = new Message();
					message.what = 5;
					message.obj = newdata;
					reflashormoreDataHandler.sendMessage(message);
					Log.i("Recever", "4");
					return null;
				}
			}.execute("");
		}
	};
	/**
	 * Switches to sent mode in the same way as the received button, but fetches with getSData.
	 */
	private View.OnClickListener button_senderListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 显示已发短消息
			messagetype = 1;
			// 隐藏当前按钮组
			setGone(mLastView);
			mLastPosition = -1;
			// 改变图片
			button_sender.setImageResource(R.drawable.sendmessagedown);
			button_receiver.setImageResource(R.drawable.recvmessage);
			// 数据置顶
			listView.setSelection(0);
			listView.setEnabled(false);
			progressDialog = ProgressDialog.show(IndexShortMessage.this, "",
					"正在获取数据...", true, true, cancelListener);
			progressDialog.setCancelable(true);
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					// 耗时的代码
					Log.i("Sender", "1");
					Log.i("Sender", "2");
					ArrayList<HashMap<String, Object>> newdata = getSData();
					Log.i("Sender", "3");
					Message message = new Message();
					message.what = 5;
					message.obj = newdata;
					reflashormoreDataHandler.sendMessage(message);
					Log.i("Sender", "4");
					return null;
				}
			}.execute("");

		}
	};
	/**
	 * Opens the compose screen with the login cookie and no preset receiver.
	 */
	private View.OnClickListener button_postprivatemessage_Listener = new View.OnClickListener() {

		public void onClick(View v) {
			// 私信发送
			Intent intent = new Intent();
			intent.setClass(IndexShortMessage.this,
					SecondPostPrivateMessage.class);
			Bundle bundle = new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

}
