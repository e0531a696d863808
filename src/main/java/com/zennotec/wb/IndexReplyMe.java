/*
 * Shows the signed-in user's mentions timeline as a list and handles the actions taken on its
 * rows. onCreate builds the list with a tap-to-refresh header and a load-more footer, then a
 * worker thread does the first fetch. Every fetch runs off the UI thread and hands its rows to
 * reflashormoreDataHandler, which is the only place rows are added to the data list the adapter
 * shows. A long click stores the chosen row in the orgn_* fields and opens an inline button group;
 * those buttons and the context menu read the fields to reply, forward, favorite or open the
 * author's profile. The max_id and since_id cursors are read from mymap after each fetch and
 * passed into the next one.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.tools.ZennotecDBAdapter;
import com.zennotec.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses MENU_ ids, appdata, httpHandler, set_textsize, reflashset, the dialog builders and the
 * getData and getMoreData overloads that take the mention url, none of which are declared in this
 * class, so IndexHttpActivity or its parents must provide them.
 */
public class IndexReplyMe extends IndexHttpActivity {
	private static String TAG = "NETEASE_IndexReplyMe";
	private ListView listView;
	private ImageButton button_myindex;
	private ImageButton button_post;
	private ImageButton button_userinfo;
	private ImageButton button_nearby;
	private ImageButton button_moretimeline;
	private ImageButton button_transferme;
	private ImageButton button_shortmessage;
	/**
	 * True for the first load and false once the user taps the header to refresh; it is handed to
	 * getData on every fetch.
	 */
	private boolean firsttime = true;
	private TextView textHeader;
	private Button textFooter;
	private LinearLayout loadingLayout;
	private LinearLayout reflashLayout;
	/**
	 * Each map is one row, with keys such as text, user.screen_name, id, one_timeline,
	 * retweet_count and comments_count. onDestroy clears and nulls this list, which is why the
	 * handler checks it for null before adding.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private Cursor cursor;
	/**
	 * Passed to load-more fetches, while max_id goes to refresh fetches; getIDFromMap overwrites
	 * both after a fetch, and both stay empty until then.
	 */
	private String since_id = "";
	private TextView Text_Myindexame;
	private TextView replyme_head;
	private ZennotecDBAdapter adapter;
	private ProgressDialog progressDialog = null;
	/**
	 * Count handed to every fetch call.
	 */
	private int count = 10;
	private String max_id = "";
	private int doubleclickitem = -1;
	/**
	 * Counts from the last long-clicked row, kept as strings for the button labels; button1
	 * compares commentscount with "0" to choose between writing a reply and opening the reply
	 * list.
	 */
	private String retweetcount = "0";
	private String commentscount = "0";
	/**
	 * Set to "0" for reply, "1" for forward or "2" for favorite just before that action runs, then
	 * passed on to PostMessage or IndexReplyList.
	 */
	private String replytype;
	private String logininfo;
	private JSONObject one_timeline;

	/**
	 * True when the chosen row has a rootreplyusername_text entry; set by both long clicks and
	 * plain clicks, while the other orgn_* fields below come only from the last long click.
	 */
	private boolean orgn_rootreply = false;

	private String orgn_text;
	private String orgn_name;
	private String orgn_id;
	private String orgn_imgurl;
	private String orgn_timeline;
	private String orgn_indexid;

	private int clickindex = 0;
	/**
	 * Row view whose button group is open and its list position; -1 means no group is open.
	 */
	private View mLastView;
	private int mLastPosition = -1;
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;

	/**
	 * Read from the login SharedPreferences in onCreate; empty when nothing is stored.
	 */
	private String USERID = "";
	private String USERNAME = "";


	/**
	 * Gotop selects position 1 because the refresh header occupies position 0. Write opens
	 * PostMessage with an empty bundle, Search passes the cookie as Logininfo, and Logout and Exit
	 * show dialogs built by onCreateDialog. Always returns true.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			intent.setClass(IndexReplyMe.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Gotop:
			listView.setSelection(1);
			break;

		case MENU_Search:
			intent.setClass(IndexReplyMe.this, SecondSearch.class);
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Logout:
			this.showDialog(DIALOG_LOGOUT);
			break;
		case MENU_Exit:
			this.showDialog(DIALOG_EXIT);
			break;
		}
		return true;
	}

	/**
	 * Must run after setContentView, because findViewById only finds views in the layout that is
	 * already set.
	 */
	private void findViewsById() {
		listView = (ListView) findViewById(R.id.timeline);
		button_myindex = (ImageButton) findViewById(R.id.button_myindex);
		button_nearby = (ImageButton) findViewById(R.id.button_nearby);
		button_post = (ImageButton) findViewById(R.id.button_post);
		button_userinfo = (ImageButton) findViewById(R.id.button_userinfo);
		button_moretimeline = (ImageButton) findViewById(R.id.button_moretimeline);
		button_shortmessage = (ImageButton) findViewById(R.id.button_shortmessage);
		Text_Myindexame = (TextView) findViewById(R.id.myindex_name);
		replyme_head = (TextView) findViewById(R.id.replyme_head);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back shows the exit confirmation instead of finishing; returning true consumes the key,
		// so the default finish never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.showDialog(DIALOG_EXIT);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once data is null, handler messages that arrive late skip adding rows.
		if (data != null) {
			Log.i(TAG, "data.size=" + data.size());
			data.clear();
			data = null;
			Log.i(TAG, "data is clear()");
		}
		Log.i(TAG, "onDestroy");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indexreplayme);
		findViewsById();

		// The cookie string in logininfo is passed into every fetch and every activity started
		// from here, and the favorite and retweet requests send it as their Cookie header.
		SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		Text_Myindexame.setText(USERNAME);
		replyme_head.setText("@我的");

		// 初始化拉动列表
		textFooter = new Button(this);
		textFooter.setBackgroundResource(R.drawable.moreshowselector);
		textFooter.setText("查看更多");
		textHeader = new TextView(this);
		textHeader.setText("刷新");
		textHeader.setGravity(Gravity.CENTER);
		textHeader.setTextColor(getResources().getColor(R.color.color_title));
		loadingLayout = new LinearLayout(this);//loadingLayout中装下textFooter
		loadingLayout.addView(textFooter, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		loadingLayout.setGravity(Gravity.CENTER);
		reflashLayout = new LinearLayout(this);//reflashLayout中装下textHeader
		reflashLayout
				.setBackgroundResource(R.drawable.reflashbkselector);
		reflashLayout.addView(textHeader, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		reflashLayout.setGravity(Gravity.CENTER);
		// Both are added with isSelectable false, so they don't act as list items. They go in
		// before setAdapter, which runs in handler case 4, as older ListView versions require.
		// Because the header sits at position 0, real rows start at position 1.
		listView.addFooterView(loadingLayout, null, false);
		listView.addHeaderView(reflashLayout, null, false);

		// Removes any notification posted under the id R.drawable.chat when this screen opens.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(R.drawable.chat);

		// A cancelable progress dialog, dismissed by handler case 4 or 3, or when a request fails.
		progressDialog = ProgressDialog.show(IndexReplyMe.this, "",
				"正在获取数据...", true, true);
		progressDialog.setCancelable(true);

		data = new ArrayList<HashMap<String, Object>>();
		// Each key binds to the view id at the same index, e.g. "text" to R.id.text. The adapter
		// also gets the list and appdata's image caches and database helpers, but it is attached
		// to the list only in handler case 4.
		adapter = new ZennotecDBAdapter(IndexReplyMe.this, data,
				R.layout.indextimeline, new String[] { "user.screen_name",
						"text", "isimage", "created_at",
						"USER_profile_image_url", "rootreplyusername_text" },
				new int[] { R.id.name, R.id.text, R.id.isimage,
						R.id.created_at, R.id.USER_profile_image_url,
						R.id.rootreplyusername_text }, listView, appdata
						.getImagesdata(), appdata.getDbAdapter(), appdata
						.getImageDBLoader());

		// The first fetch runs on a plain thread, and its rows come back as message what=4.
		Thread thread = new Thread(new DataThreadHandler());
		thread.start();
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Long-clicking row 3 with nothing open shows its group and sets mLastPosition to 3.
			// Long-clicking row 3 again hides it and resets to -1. Long-clicking row 5 instead
			// opens row 5 and closes row 3. Returning true consumes the long click.
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map item = (Map) parent.getAdapter().getItem(position);
				// Concatenating with "" turns a missing key into the text "null" rather than a
				// null reference.
				orgn_text = "" + item.get("text");
				orgn_name = "" + item.get("user.screen_name");
				orgn_id = "" + item.get("id");
				orgn_rootreply = false;
				if (item.get("rootreplyusername_text") != null) {
					orgn_rootreply = true;
				}

				retweetcount = "" + item.get("retweet_count");
				commentscount = "" + item.get("comments_count");
				Log.i("Reply", retweetcount);
				Log.i("Reply", commentscount);
				clickindex = position;
				// Keeps the JSONObject itself for button4, while orgn_timeline below keeps its
				// string form for button5.
				one_timeline = (JSONObject) item.get("one_timeline");
				orgn_imgurl = "" + item.get("picurl");
				orgn_timeline = "" + item.get("one_timeline");
				orgn_indexid = "" + position;
				if (position != mLastPosition) {
					setVisible(view, retweetcount, commentscount);
					if (mLastPosition > -1)
						setGone(mLastView);
					mLastPosition = position;
					mLastView = view;
				} else {
					setGone(mLastView);
					mLastPosition = -1;
				}

				return true;
			}
		});
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// timeline_index is the list position, which counts the header, so the first post is
			// sent as "1".
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Map item = (Map) parent.getAdapter().getItem(position);
				String USER_profile_image_url = ""
						+ item.get("USER_profile_image_url");
				String name = "" + item.get("user.screen_name");
				String text = "" + item.get("text");
				String created_at = "" + item.get("created_at");
				String imgurl = "" + item.get("picurl");
				String one_timeline = "" + item.get("one_timeline");
				Intent intent = new Intent();
				intent.setClass(IndexReplyMe.this, MessageDetails.class);
				Bundle bundle = new Bundle();
				bundle.putString("Logininfo", logininfo);
				bundle.putString("USER_profile_image_url",
						USER_profile_image_url);
				bundle.putString("name", name);
				bundle.putString("text", text);
				bundle.putString("created_at", created_at);
				bundle.putString("imgurl", imgurl);
				bundle.putString("one_timeline", one_timeline);
				bundle.putString("retweetcount", "" + item.get("retweet_count"));
				bundle.putString("commentscount", ""
						+ item.get("comments_count"));
				bundle.putString("timeline_index", "" + position);
				orgn_rootreply = false;
				if (item.get("rootreplyusername_text") != null) {
					orgn_rootreply = true;
				}
				bundle.putBoolean("orgn_rootreply", orgn_rootreply);

				intent.putExtras(bundle);
				startActivity(intent);

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Any change of scroll state asks timehandler to close the open button group. The
			// scroll bar is turned on at each change and off again when the list is idle, so it
			// only shows while the list moves.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.setVerticalScrollBarEnabled(true);
				Message message = new Message();
				message.what = 1;
				timehandler.sendMessage(message);
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
	 * 用来隐藏按钮功能单位的handler
	 */
	Handler timehandler = new Handler() {
		// What 1 hides the open group and clears mLastPosition; other codes only reach super.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setGone(mLastView);
				mLastPosition = -1;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The row must be a LinearLayout holding buttongroup and contentarea; otherwise the exception
	 * is shown in a toast. The row turns light blue, and button1 and button2 get the comment and
	 * retweet counts in parentheses, e.g. "(12)". The shared button fields are repointed at this
	 * row's buttons before setListener2 binds them, and button5 is hidden.
	 */
	private void setVisible(View view, String retweetcount, String commentscount) {
		if (view != null) {
			try {
				LinearLayout order_layout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) order_layout
						.findViewById(R.id.buttongroup);

				LinearLayout contentarea = (LinearLayout) order_layout
						.findViewById(R.id.contentarea);
				contentarea.setBackgroundColor(0xFFE0F1FB);

				button1 = (Button) buttongrouplayout.findViewById(R.id.button1);
				button2 = (Button) buttongrouplayout.findViewById(R.id.button2);
				button3 = (Button) buttongrouplayout.findViewById(R.id.button3);

				button4 = (Button) buttongrouplayout.findViewById(R.id.button4);
				button5 = (Button) buttongrouplayout.findViewById(R.id.button5);
				button5.setVisibility(View.GONE);
				button2.setText(getString(R.string.text_xtrans) + "("
						+ retweetcount + ")");
				button1.setText(getString(R.string.text_xreply) + "("
						+ commentscount + ")");
				// Buttons are made non-focusable so the row itself still receives the list's
				// clicks and long clicks.
				button1.setFocusable(false);
				button2.setFocusable(false);
				button3.setFocusable(false);
				button4.setFocusable(false);
				button5.setFocusable(false);
				setListener2();
				buttongrouplayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Toast.makeText(IndexReplyMe.this, "setVisible:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Undoes setVisible with a transparent background and a hidden group; a null view, as before
	 * any long click, is ignored.
	 */
	private void setGone(View view) {
		if (view != null) {
			try {
				LinearLayout order_layout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) order_layout
						.findViewById(R.id.buttongroup);

				LinearLayout contentarea = (LinearLayout) order_layout
						.findViewById(R.id.contentarea);
				contentarea.setBackgroundColor(0x00FFFFFF);

				buttongrouplayout.setVisibility(View.GONE);
			} catch (Exception e) {
				Toast.makeText(IndexReplyMe.this, "setGone:" + e.toString(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Called once at the end of onCreate, after every view it touches exists.
	 */
	private void setListener() {
		button_post.setOnClickListener(button_postListener);
		button_myindex.setOnClickListener(button_myindex_Listener);
		button_nearby.setOnClickListener(button_nearby_Listener);
		button_userinfo.setOnClickListener(button_userinfo_Listener);
		button_moretimeline.setOnClickListener(button_moretimeline_Listener);
		button_shortmessage.setOnClickListener(button_ShortMessage_Listener);
		reflashLayout.setOnClickListener(button_reflashListener);
		textFooter.setOnClickListener(buttonFooterListener);
	}

	/**
	 * Point at the buttons of whichever row setVisible opened last; null until the first long
	 * click.
	 */
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;

	/**
	 * Binds listeners to the first four buttons of the current row.
	 */
	private void setListener2() {
		button1.setOnClickListener(button1_listener);
		button2.setOnClickListener(button2_listener);
		button3.setOnClickListener(button3_listener);
		button4.setOnClickListener(button4_listener);

	}

	private View.OnClickListener button1_listener = new View.OnClickListener() {
		// Every inline button first closes the group. With commentscount "0" this opens
		// PostMessage as a reply; any other value, including "null" for a missing count, opens
		// IndexReplyList with the row's id, text and name.
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			if (commentscount.equals("0")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(IndexReplyMe.this, PostMessage.class);
				replytype = "0";

				bundle.putBoolean("rootreply", orgn_rootreply);
				bundle.putString("replytype", replytype);

				bundle.putString("orgn_text", orgn_text);
				bundle.putString("orgn_name", orgn_name);
				bundle.putString("orgn_id", orgn_id);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(IndexReplyMe.this, IndexReplyList.class);
				bundle.putBoolean("rootreply", orgn_rootreply);
				bundle.putString("replytype", replytype);

				bundle.putString("orgn_text", orgn_text);
				bundle.putString("orgn_name", orgn_name);
				bundle.putString("orgn_id", orgn_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}
	};

	private View.OnClickListener button2_listener = new View.OnClickListener() {
		// Opens PostMessage as a forward, with replytype "1" and the row's id, name and text.
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexReplyMe.this, PostMessage.class);
			replytype = "1";

			bundle.putString("replytype", replytype);
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("orgn_id", orgn_id);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_text", orgn_text);
			intent.putExtras(bundle);
			startActivity(intent);

		}
	};

	private View.OnClickListener button3_listener = new View.OnClickListener() {
		// Sends a favorites POST on an AsyncTask, using the row id and the cookie. The status code
		// goes to reflashormoreDataHandler as what=6, so the toast appears on the UI thread. A
		// protocol or I/O failure dismisses the progress dialog and sends an errorinfo message to
		// httpHandler instead.
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					Message msg = new Message();
					msg.what = 6;
					try {
						HttpPost httpRequest = new HttpPost(
								"https://api.t.163.com/favorites/create/" + orgn_id
										+ ".json");
						httpRequest.addHeader("Cookie", logininfo);
						// 建立一个新的 DefaultHttpClient 对象
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						msg.arg1 = httpResponse.getStatusLine().getStatusCode();
						reflashormoreDataHandler.sendMessage(msg);
					} catch (ClientProtocolException e) {
						if (progressDialog != null)
							progressDialog.dismiss();
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("errorinfo", "连接服务器失败");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					} catch (IOException e) {
						if (progressDialog != null)
							progressDialog.dismiss();
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("errorinfo", "连接服务器失败");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					}
					return null;
				}
			}.execute("");

		}
	};

	private View.OnClickListener button4_listener = new View.OnClickListener() {
		// Opens IndexUserInfo with the id and name from one_timeline's user object; a JSON read
		// failure shows a toast instead.
		public void onClick(View v) {
			try {
				setGone(mLastView);
				mLastPosition = -1;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(IndexReplyMe.this, IndexUserInfo.class);
				bundle.putString("Logininfo", logininfo);
				bundle.putString("userid", one_timeline.getJSONObject("user")
						.getString("id"));
				bundle.putString("username", one_timeline
						.getJSONObject("user").getString("name"));
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(IndexReplyMe.this, "获取用户信息异常", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener button5_listener = new View.OnClickListener() {
		// Opens MessageDetails from the strings saved at the last long click: image url, timeline
		// JSON text and list position.
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			Intent intent = new Intent();
			intent.setClass(IndexReplyMe.this, MessageDetails.class);
			Bundle bundle = new Bundle();
			bundle.putString("Logininfo", logininfo);
			bundle.putString("imgurl", orgn_imgurl);
			bundle.putString("one_timeline", orgn_timeline);
			bundle.putString("timeline_index", orgn_indexid);
			intent.putExtras(bundle); // 记得put进去,不然没传过去哦
			startActivity(intent); // 开始 Intent
		}
	};

	private View.OnClickListener buttonFooterListener = new View.OnClickListener() {
		// The footer is disabled and relabeled while loading, so it can't fire twice. The cursors
		// are only updated when rows came back, so an empty page keeps since_id for the next try.
		// The rows are posted as what=3 to be appended.
		public void onClick(View v) {
			textFooter.setText("正在获取数据...");
			textFooter.setEnabled(false);
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {

					ArrayList<HashMap<String, Object>> list = getMoreData();
					if (!list.isEmpty()) {
						getIDFromMap();
					}
					Message msg = new Message();
					msg.what = 3;
					msg.obj = list;
					reflashormoreDataHandler.sendMessage(msg);
					return null;
				}
			}.execute("");
		}
	};

	private View.OnClickListener button_reflashListener = new View.OnClickListener() {
		// The header is disabled and relabeled during the fetch, and firsttime switches off for
		// this and all later fetches. The rows are posted as what=1 and placed in front of the
		// current ones.
		public void onClick(View v) {
			reflashLayout.setEnabled(false);
			firsttime = false;
			textHeader.setText("正在刷新,请稍候...");
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					ArrayList<HashMap<String, Object>> list = getData();
					getIDFromMap();
					Message msg = new Message();
					msg.what = 1;
					msg.obj = list;
					reflashormoreDataHandler.sendMessage(msg);
					return null;
				}
			}.execute("");
		}
	};

	// 短信私信
	public View.OnClickListener button_ShortMessage_Listener = new View.OnClickListener() {
		// Opens IndexShortMessage without extras.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(IndexReplyMe.this, IndexShortMessage.class);
			startActivity(intent);

		}
	};

	/**
	 * 创建上下文菜单响应事件
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Ids 0 to 4 are the menu item ids; onContextItemSelected handles 0 reply, 1 forward and 2
		// favorite.
		menu.setHeaderTitle("请选择");
		menu.add(0, 0, 0, "回复");
		menu.add(0, 1, 0, "转发");
		menu.add(0, 2, 0, "收藏");
		menu.add(0, 3, 0, "删除");
		menu.add(0, 4, 0, "取消");
	}

	/**
	 * ListView上下文菜单响应事件
	 */
	public boolean onContextItemSelected(MenuItem item) {

		// Acts on the row stored by the last long click. Reply sends rootreply with replytype "0",
		// forward sends replytype "1", and favorite sends the same POST as button3, but in this
		// method, and toasts the result directly. Every case ends in super.onContextItemSelected.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case 0: {
			replytype = "0";
			intent.setClass(this, PostMessage.class);
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("Logininfo", logininfo);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
		case 1: {
			replytype = "1";
			intent.setClass(this, PostMessage.class);
			bundle.putString("Logininfo", logininfo);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		}
		case 2:
			replytype = "2";
			try {
				HttpPost httpRequest = new HttpPost(
						"https://api.t.163.com/favorites/create/" + orgn_id
								+ ".json");
				httpRequest.addHeader("Cookie", logininfo);
				// 建立一个新的 DefaultHttpClient 对象
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Toast.makeText(IndexReplyMe.this, "收藏微博成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(IndexReplyMe.this, "收藏微博失败",
							Toast.LENGTH_SHORT).show();
				}

			} catch (ClientProtocolException e) {
				if (progressDialog != null)
					progressDialog.dismiss();
				Message message = new Message();
				Bundle bundle2 = new Bundle();
				bundle2.putString("errorinfo", "连接服务器失败");
				message.setData(bundle2);
				httpHandler.sendMessage(message);
			} catch (IOException e) {
				if (progressDialog != null)
					progressDialog.dismiss();
				Message message = new Message();
				Bundle bundle2 = new Bundle();
				bundle2.putString("errorinfo", "连接服务器失败");
				message.setData(bundle2);
				httpHandler.sendMessage(message);
			}
			break;

		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Passed into every fetch, then read by getIDFromMap for its max_id and since_id entries.
	 */
	private HashMap<String, Object> mymap = new HashMap<String, Object>();

	/**
	 * A missing key leaves that cursor unchanged, and any exception is only printed.
	 */
	private void getIDFromMap() {
		try {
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

	private ArrayList<HashMap<String, Object>> getMoreData() {
		// Passes since_id, the current rows, a cell_id of -1 and a timeout of 30000 to the
		// getMoreData overload.
		String myurl = "https://t.microblog.example/api/iphone/mention.php?";
		int timeout = 30000;
		int cell_id = -1; // 有cell_id的时候注意修改myurl
		return getMoreData(count, myurl, since_id, cell_id, data, logininfo,
				USERID, mymap, progressDialog, timeout);
	}

	private ArrayList<HashMap<String, Object>> getData() {
		// Passes max_id and firsttime to the getData overload, with the same url, count and
		// timeout as load-more.
		String myurl = "https://t.microblog.example/api/iphone/mention.php?";
		int timeout = 30000;
		int cell_id = -1; // 有cell_id的时候注意修改myurl
		return getData(count, myurl, max_id, logininfo, USERID, firsttime,
				cell_id, mymap, progressDialog, timeout);
	}

	Handler reflashormoreDataHandler = new Handler() {
		// Runs on the UI thread. Codes: 1 puts new rows in front, 2 shows a hint on the header, 3
		// appends, 4 finishes the first load, 5 retweets, 6 reports a favorite result.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// the list the adapter shows changes on the UI thread only, while the screen is there
				ArrayList<HashMap<String, Object>> ordata = new ArrayList<HashMap<String, Object>>();
				// Example: data [A, B] with a refresh returning [X] becomes [X, A, B], so newer
				// rows sit above older ones.
				if (data != null && !data.isEmpty()) {
					ordata.addAll(data);
				}
				if (data != null) {
					data.clear();
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					data.addAll(ordata);
				}
				adapter.notifyDataSetChanged();
				// Returns to the first post below the header.
				listView.setSelection(1);
				textHeader.setText("刷新");
				reflashLayout.setEnabled(true);
				break;
			case 2:
				// Selecting position 0 scrolls the header with its hint into view.
				textHeader.setText("有新微博，请点击刷新");
				listView.setSelection(0);
				break;
			case 3:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Load-more rows go at the end, and the footer is re-enabled for the next page.
				if (data != null) {
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				}
				adapter.notifyDataSetChanged();
				textFooter.setText("查看更多");
				textFooter.setEnabled(true);
				break;
			case 4:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (data != null) {
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				}
				// The adapter is attached only now, after the header and footer were added;
				// selecting 1 shows the first post.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setSelection(1);
				listView.setVerticalScrollBarEnabled(false);
				break;
			case 5:
				try {
					// Retweets the stored row with a source parameter and the cookie, then toasts
					// the result; failures go to httpHandler like the other requests.
					HttpPost httpRequest = new HttpPost(
							"https://t.microblog.example/api/iphone/retweet.php?id="
									+ orgn_id + "&source=Android客户端");
					httpRequest.addHeader("Cookie", logininfo);
					// 建立一个新的 DefaultHttpClient 对象
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						Toast.makeText(IndexReplyMe.this, "转发微博成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast
								.makeText(IndexReplyMe.this, "转发微博失败",
										Toast.LENGTH_SHORT).show();
					}
				} catch (ClientProtocolException e) {
					if (progressDialog != null)
						progressDialog.dismiss();
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("errorinfo", "连接服务器失败");
					message.setData(bundle);
					httpHandler.sendMessage(message);
				} catch (IOException e) {
					if (progressDialog != null)
						progressDialog.dismiss();
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("errorinfo", "连接服务器失败");
					message.setData(bundle);
					httpHandler.sendMessage(message);
				}
				break;
			case 6:
				// the request ran in button3's task; msg.arg1 is its status code
				if (msg.arg1 == HttpStatus.SC_OK) {
					Toast.makeText(IndexReplyMe.this, "收藏微博成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast
							.makeText(IndexReplyMe.this, "收藏微博失败",
									Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * 获取数据线程
	 */
	class DataThreadHandler implements Runnable {
		public void run() {
			// Order: fetch, update the cursors from mymap, call reflashset, apply set_textsize to
			// the adapter, then post what=4. The adapter gets its text size before it is attached
			// to the list.
			ArrayList<HashMap<String, Object>> list = getData();
			getIDFromMap();
			reflashset();
			adapter.setTextsize(new Float(set_textsize));
			Message msg = new Message();
			msg.what = 4;
			msg.obj = list;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Maps the two dialog ids to their builders; any other id yields null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(IndexReplyMe.this);
			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(IndexReplyMe.this);
			break;
		}
		return dialog;
	}
}
