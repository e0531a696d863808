/*
 * Shows the signed-in user's home timeline in a ListView, with a tappable refresh row as header
 * and a "more" button as footer, over the row list `data` that it shares with the application
 * object `appdata`. onCreate reads login values from shared preferences, builds the header and
 * footer, wires the list listeners and the adapter, starts a worker thread for the first load and
 * starts DataRefreshService with the same handler, reflashormoreDataHandler. Long-pressing a row
 * opens an action button group and copies that row's fields into the orgn_* fields; the button
 * listeners then use those fields to reply, forward, open the author or toggle the favorite over
 * HTTP. Refresh puts new rows at the front of `data` and "more" adds rows at the end, in both
 * cases inside onPostExecute on the UI thread. Background outcomes come back as numbered messages
 * that the handler turns into UI updates.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.tools.ZennotecDBAdapter;
import com.zennotec.utils.DataRefreshService;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.NeteaseJson;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members used here but not declared, such as appdata, max_id, httpHandler, mNotificationManager,
 * reflashdata, set_textsize, the MENU_ constants and the getData/getMoreData overloads, are
 * inherited from IndexHttpActivity.
 */
public class Index extends IndexHttpActivity {

	// use sensor
	private SensorManager sensorMgr = null;
	private float x = 0;
	private float y = 0;
	private float z = 0;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
	private static String TAG = "NETEASE_Index";
	/**
	 * Set when the refresh row is clicked and used only to log elapsed milliseconds; the footer's
	 * AsyncTask declares its own field with the same name.
	 */
	private long starttime = 0;
	private TextView Text_Myindexame;
	private ListView listView;
	private ImageButton button_moretimeline, button_myindex, button_nearby,
			button_post, button_shortmessage, button_transferme,
			button_userinfo;
	private Button textFooter;
	private LinearLayout loadingLayout;
	private LinearLayout reflashLayout;
	private ProgressBar progressBar;
	private TextView textHeader;
	/**
	 * Rows to put at the front on refresh: first the buffer from appdata.getReflashdata(), or a
	 * fresh getData() result when that buffer is empty.
	 */
	private ArrayList<HashMap<String, Object>> newlist = null;
	private int reflashsize = 0;
	/**
	 * Favorite state of the row that was last long-pressed; button3 flips it before the request is
	 * sent and flips it back if the request fails.
	 */
	private boolean selectedFavority = false;
	/**
	 * True when the long-pressed row was retweeted by the current user; setVisible and setretweet
	 * choose icons from it.
	 */
	private boolean isretweet = false;
	/**
	 * Both counts are kept as strings, so the "zero" tests compare against the text "0".
	 */
	private String retweetcount = "0";
	private String commentscount = "0";
	private Button button1, button2, button3, button4, button5;
	private View currentbuttongrouplayout = null;
	/**
	 * `data` is the list the adapter shows and is also stored on appdata; `ordata` is a copy of
	 * the rows present before a refresh, whose created_at values are recomputed afterwards.
	 */
	private ArrayList<HashMap<String, Object>> data, ordata = null;
	private ProgressDialog progressDialog = null;
	private ZennotecDBAdapter adapter;
	/**
	 * Page sizes: count is passed to getData and to the service, morecount to getMoreData.
	 */
	private int count = 31, morecount = 10;
	private int doubleclickitem = -1;
	private JSONObject one_timeline;
	private boolean orgn_rootreply = false;
	/**
	 * ListView position of the long-pressed row; the header occupies position 0, so the matching
	 * data index is clickindex - 1.
	 */
	private int clickindex = 0;
	/**
	 * Which row has its button group open: mLastPosition -1 means none, while mLastView can still
	 * point at the last opened row view.
	 */
	private int mLastPosition = -1;
	private View mLastView = null;
	private String USERID = "", USERNAME = "";
	/**
	 * Passed to getData as the first-load flag; the first click on the refresh row clears it.
	 */
	private boolean firsttime = true;
	/**
	 * cursor_id of the last (oldest) loaded row; getMoreData pages on from it.
	 */
	private String since_id;
	// save Current MessageId
	private String orgn_id, orgn_name, orgn_text, orgn_userid, orgn_imgurl,
			orgn_timeline, orgn_indexid;
	/**
	 * Set to "0" on the reply paths and "1" on the forward paths before it is passed to
	 * PostMessage.
	 */
	private String replytype;
	private ImageView favoritesimg, retweetimg, dofavoritesimg;
	/**
	 * Login cookie read from shared preferences; sent as the Cookie header and handed to other
	 * screens.
	 */
	private String logininfo;
	/**
	 * Passed to the getData and getMoreData overloads; getIDFromMap reads its "max_id" and
	 * "since_id" entries.
	 */
	private HashMap<String, Object> mymap = new HashMap<String, Object>();
	/**
	 * Cursor over stored timelines, used by getLocalData.
	 */
	private Cursor cursor;

	/**
	 * Menu actions either start another screen or reuse the actions already present in the list.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			intent.setClass(Index.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Reflash:
			// Refresh goes through the header's click listener, so the menu and a tap on the
			// header follow the same path.
			reflashLayout.performClick();
			break;
		case MENU_Gotop:
			// Position 1 is the first timeline row, because position 0 is the refresh header.
			listView.setSelection(1);
			break;
		case MENU_Search:
			intent.setClass(Index.this, SecondSearch.class);
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Logout:
			showDialog(DIALOG_LOGOUT);
			break;
		case MENU_Exit:
			showDialog(DIALOG_EXIT);
		}
		return true;
	}

	/**
	 * Must run after setContentView, since it looks the views up in the inflated index layout.
	 */
	private void findViewsById() {
		listView = (ListView) findViewById(R.id.timeline);
		button_myindex = (ImageButton) findViewById(R.id.button_myindex);
		button_transferme = (ImageButton) findViewById(R.id.button_transferme);
		button_nearby = (ImageButton) findViewById(R.id.button_nearby);
		button_post = (ImageButton) findViewById(R.id.button_post);
		button_userinfo = (ImageButton) findViewById(R.id.button_userinfo);
		button_moretimeline = (ImageButton) findViewById(R.id.button_moretimeline);
		button_shortmessage = (ImageButton) findViewById(R.id.button_shortmessage);
		Text_Myindexame = (TextView) findViewById(R.id.myindex_name);
	}

	/**
	 * When another screen has flagged a return through appdata.isBack(), reloads the shared rows
	 * and paging ids and redraws; otherwise it only redraws the existing adapter.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.v("Index", "appdata.isBack() is " + appdata.isBack());
		// The flag is cleared after use, so the reload happens only on the first start after it is
		// set.
		if (appdata.isBack()) {
			data = appdata.getData();
			getIDFromMap();
			adapter.notifyDataSetChanged();
			appdata.setBack(false);
		} else {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	// onCreate function
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// The window feature is requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index);
		findViewsById();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			reflashsize = bundle.getInt("reflashdatasize", 0);
		}

		// Missing preferences fall back to empty strings, so USERID, USERNAME and logininfo are
		// never null.
		SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		Text_Myindexame.setText(USERNAME);

		/* Footer View LinearLayout */
		textFooter = new Button(this);
		textFooter.setBackgroundResource(R.drawable.moreshowselector);
		textFooter.setText("查看更多");
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(textFooter, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		loadingLayout.setFocusable(false);
		loadingLayout.setGravity(Gravity.CENTER);
		// Header and footer are added as non-selectable views before the adapter is attached in
		// message 5, which older ListView versions require. Because the header sits at position 0,
		// every list position maps to data index position - 1.
		listView.addFooterView(loadingLayout, null, false);
		/* Header View LinearLayout */
		reflashLayout = new LinearLayout(this);
		reflashLayout.setBackgroundResource(R.drawable.reflashbkselector);
		/* create loadbartext LinearLayout */
		LinearLayout searchLayout = new LinearLayout(this);
		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmall);
		progressBar.setPadding(0, 0, 15, 0);
		// progressBar set hide
		progressBar.setVisibility(ProgressBar.GONE);
		searchLayout.addView(progressBar, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		textHeader = new TextView(this);
		textHeader.setGravity(Gravity.CENTER_VERTICAL);
		textHeader.setText("刷新");
		textHeader.setTextColor(getResources().getColor(R.color.color_title));
		searchLayout.addView(textHeader, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		searchLayout.setGravity(Gravity.CENTER);
		reflashLayout.addView(searchLayout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		reflashLayout.setGravity(Gravity.CENTER);
		// Add to top of listView
		listView.addHeaderView(reflashLayout, null, false);
		// This cancelable dialog stays up until the first load finishes; message 5, messages 3 and
		// 4 and the footer task dismiss it.
		progressDialog = ProgressDialog.show(Index.this, "", "正在获取数据...",
				true);
		progressDialog.setCancelable(true);

		// Long-press records the row in the orgn_* fields and toggles its action button group.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The parent's adapter wraps the header and footer, so `position` counts the
				// header row.
				final Map<String, Object> item = (Map<String, Object>) parent
						.getAdapter().getItem(position);
				// get current message id and name
				orgn_text = "" + item.get("text");
				orgn_name = "" + item.get("user.screen_name");
				orgn_id = "" + item.get("id");
				orgn_userid = "" + item.get("user.id");
				orgn_rootreply = false;
				if (item.get("rootreplyusername_text") != null) {
					orgn_rootreply = true;
				}
				clickindex = position;
				one_timeline = (JSONObject) item.get("one_timeline");

				try {
					// The favorite state comes from the JSON first. If that gives false or has no
					// value, the row's "favorited" cell decides: setFavority writes either "" or a
					// drawable id there, so any non-null, non-empty value counts as favorited.
					if (!one_timeline.isNull("favorited")) {
						selectedFavority = one_timeline.getBoolean("favorited");
					}

					// Example: the JSON says favorited false, but an earlier toggle stored
					// R.drawable.favorited in the row, so sf is that id as text and
					// selectedFavority becomes true.
					String sf = "" + data.get(clickindex - 1).get("favorited");
					if (selectedFavority == false) {
						if (data.get(clickindex - 1).get("favorited") != null
								&& !"".equals(sf)) {
							selectedFavority = true;
						} else {
							selectedFavority = false;
						}
					}

					// The "retweet" cell holds a drawable id as an Integer; turning both sides
					// into decimal text lets the row's marker be compared with the "retweeted by
					// me" icon id.
					if (("" + data.get(position - 1).get("retweet"))
							.equals(String.valueOf(R.drawable.status_retweeted_me_icon))) {
						isretweet = true;
					} else {
						isretweet = false;
					}

					// The JSON flag can also set isretweet; getBoolean throws when the key is
					// missing, which leads to the defaults below.
					isretweet = isretweet
							|| one_timeline.getBoolean("is_retweet_by_user");
					retweetcount = "" + item.get("retweet_count");
					commentscount = "" + item.get("comments_count");
				} catch (JSONException e1) {
					selectedFavority = false;
					isretweet = false;
					retweetcount = "0";
				}

				Log.v("Index", "" + isretweet);
				Log.v("Index", "" + retweetcount);

				orgn_imgurl = "" + item.get("picurl");
				orgn_timeline = "" + item.get("one_timeline");
				orgn_indexid = "" + (position - 1);
				// Clearing "isnew" marks the row as seen; the adapter binds this key to the
				// contentarea view.
				data.get(position - 1).put("isnew", "");
				// Pressing a different row opens its group and closes the previous one; pressing
				// the same row again closes it. Example: press row 3, so mLastPosition is 3; press
				// row 3 again, and the group closes and mLastPosition is -1.
				if (position != mLastPosition) {
					setVisible(view, retweetcount, commentscount);
					if (mLastPosition > -1) {
						setGone(mLastView);
					}
					mLastPosition = position;
					mLastView = view;
				} else {
					setGone(mLastView);
					mLastPosition = -1;
				}
				// Returning true marks the long press as handled.
				return true;
			}
		});

		registerForContextMenu(listView);

		// A tap opens MessageDetails with the row's fields as strings and closes any open button
		// group.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> item = (Map<String, Object>) parent
						.getAdapter().getItem(position);
				String USER_profile_image_url = ("" + item
						.get("USER_profile_image_url"));
				String name = "" + item.get("user.screen_name");
				String text = "" + item.get("text");
				String created_at = "" + item.get("created_at");
				String imgurl = "" + item.get("picurl");
				String one_timeline = "" + item.get("one_timeline");
				data.get(position - 1).put("isnew", "");
				retweetcount = "" + item.get("retweet_count");
				commentscount = "" + item.get("comments_count");

				Intent intent = new Intent();
				intent.setClass(Index.this, MessageDetails.class);
				Bundle bundle = new Bundle();
				bundle.putString("Logininfo", logininfo);
				bundle.putString("USER_profile_image_url",
						USER_profile_image_url);
				bundle.putString("name", name);
				bundle.putString("text", text);
				bundle.putString("created_at", created_at);
				bundle.putString("imgurl", imgurl);
				bundle.putString("one_timeline", one_timeline);
				// The index sent is the data index, already adjusted for the header.
				bundle.putString("timeline_index", "" + (position - 1));
				bundle.putString("retweetcount", retweetcount);
				bundle.putString("commentscount", commentscount);

				orgn_rootreply = false;
				if (item.get("rootreplyusername_text") != null) {
					orgn_rootreply = true;
				}
				bundle.putBoolean("orgn_rootreply", orgn_rootreply);
				Log.i("timeline_index", "" + position);
				bundle.putBoolean("index", true);
				intent.putExtras(bundle);
				startActivity(intent);
				setGone(mLastView);
				mLastPosition = -1;
			}
		});

		// listview Scroll
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			// Any change of scroll state closes the open button group; the scroll bar shows while
			// moving and is hidden again when the list becomes idle.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.setVerticalScrollBarEnabled(true);
				setGone(mLastView);
				mLastPosition = -1;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					listView.setVerticalScrollBarEnabled(false);
				}
			}
		});

		// The shared list may be null or empty at this point; DataThreadHandler fills it. The
		// adapter built next pairs each key with the view id at the same array index, so both
		// arrays must keep the same order and length.
		data = appdata.getData();

		// ListView
		adapter = new ZennotecDBAdapter(this, data, R.layout.homeindextimeline,
				new String[] { "isnew", "user.screen_name", "text", "isgeo",
						"isimage", "created_at", "USER_profile_image_url",
						"favorited", "dofavorites", "retweet",
						"USER_me_profile_image_url", "rootreplyusername_text",
						"venue_layout", "venue", "venue_address" },
				new int[] { R.id.contentarea, R.id.name, R.id.text, R.id.isgeo,
						R.id.isimage, R.id.created_at,
						R.id.USER_profile_image_url, R.id.favoritesimg,
						R.id.dofavoritesimg, R.id.retweetimg,
						R.id.USER_me_profile_image_url,
						R.id.rootreplyusername_text, R.id.venue_layout,
						R.id.venue, R.id.venue_address }, 
						listView,
				appdata.getImagesdata(), appdata.getDbAdapter(),appdata.getImageDBLoader());
		setListener();
		SensorInit();

		/* Load timeline data in a thread through handler */
		new Thread(new DataThreadHandler()).start();

		// The data thread started just above reports back through message 5; the service is given
		// this same handler through its static field before it is started, with the page size,
		// cookie and user id as extras.
		DataRefreshService.handler = reflashormoreDataHandler;
		/* start DataRefreshService */
		Intent intent = new Intent(Index.this, DataRefreshService.class);
		bundle = new Bundle();
		bundle.putInt("count", count);
		bundle.putString("logininfo", logininfo);
		bundle.putString("USERID", USERID);
		intent.putExtras(bundle);
		startService(intent);

		finshOthers();
	}

	/**
	 * Copies the paging ids that the getData/getMoreData overloads leave in mymap; a missing key
	 * keeps the current value, and any exception is only logged.
	 */
	private void getIDFromMap() {
		try {
			// max_id is also stored on appdata, so other screens see the newest cursor.
			if (mymap.get("max_id") != null) {
				max_id = mymap.get("max_id").toString();
				appdata.setMax_id(max_id);
			}
			if (mymap.get("since_id") != null) {
				since_id = mymap.get("since_id").toString();
			}
			Log.i("mymap", "mymap's size is " + mymap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates only the row's "retweet" cell; the caller must call notifyDataSetChanged. The view
	 * is only null-checked, and the row is chosen through clickindex - 1.
	 */
	private void setretweet(View view) {
		if (view != null) {
			Log.v("setretweet", "-----------" + isretweet);
			// Priority: retweeted by me, then the empty marker when the count is "0", otherwise
			// the plain retweeted icon.
			if (isretweet) {
				Map<String, Object> map = data.get(clickindex - 1);
				map.put("retweet", R.drawable.status_retweeted_me_icon);
			} else {
				if ("0".equals(retweetcount)) {
					Map<String, Object> map = data.get(clickindex - 1);
					map.put("retweet", "");
				} else {
					Map<String, Object> map = data.get(clickindex - 1);
					map.put("retweet", R.drawable.status_retweeted_icon);
				}
			}
		}
	}

	/* 是否收藏 */
	private void setFavority(View view) {
		// Applies selectedFavority to button3's drawable, to the row's icon view and to the row's
		// "favorited" cell, so the view and the data agree after the next redraw.
		if (view != null) {
			LinearLayout layout = (LinearLayout) view;
			LinearLayout contentarealayout = (LinearLayout) layout
					.findViewById(R.id.contentarea);
			// Clearing hides the favoritesimg view and stores "", while setting shows
			// dofavoritesimg and stores the favorited drawable id; onItemLongClick reads that cell
			// back.
			if (!selectedFavority) {
				SetButtonDrawable(button3, R.drawable.button3selector);
				dofavoritesimg = (ImageView) contentarealayout
						.findViewById(R.id.favoritesimg);
				dofavoritesimg.setBackgroundDrawable(null);
				dofavoritesimg.setVisibility(View.GONE);
				data.get(clickindex - 1).put("favorited", "");
			} else {
				SetButtonDrawable(button3, R.drawable.button3noselector);
				dofavoritesimg = (ImageView) contentarealayout
						.findViewById(R.id.dofavoritesimg);
				dofavoritesimg.setBackgroundResource(R.drawable.dofavorite);
				dofavoritesimg.setVisibility(View.VISIBLE);
				Map<String, Object> map = data.get(clickindex - 1);
				map.put("favorited", R.drawable.favorited);
			}
		}
	}

	/**
	 * Opens the action group on one row view. The button fields are looked up again on every call,
	 * so they always belong to the row that is currently open.
	 */
	private void setVisible(View view, String retweetcount, String commentscount) {
		if (view != null) {
			try {
				LinearLayout layout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) layout
						.findViewById(R.id.buttongroup);
				LinearLayout contentarealayout = (LinearLayout) layout
						.findViewById(R.id.contentarea);
				// Opaque light highlight; setGone restores a fully transparent background.
				contentarealayout.setBackgroundColor(0xffe0f1fb);
				button1 = (Button) buttongrouplayout.findViewById(R.id.button1);
				button2 = (Button) buttongrouplayout.findViewById(R.id.button2);
				button3 = (Button) buttongrouplayout.findViewById(R.id.button3);
				// Labels carry the counts in parentheses. Example: retweetcount "3" gives the
				// forward label followed by "(3)".
				button2.setText(getString(R.string.text_xtrans) + "("
						+ retweetcount + ")");
				button1.setText(getString(R.string.text_xreply) + "("
						+ commentscount + ")");
				if (selectedFavority == true) {
					SetButtonDrawable(button3, R.drawable.button3noselector);
				} else {
					SetButtonDrawable(button3, R.drawable.button3selector);
				}
				if (isretweet) {
					SetButtonDrawable(button2, R.drawable.button2noselector);
				} else {
					SetButtonDrawable(button2, R.drawable.button2selector);
				}
				button4 = (Button) buttongrouplayout.findViewById(R.id.button4);
				button5 = (Button) buttongrouplayout.findViewById(R.id.button5);
				button5.setVisibility(View.GONE);
				// The buttons are made non-focusable so the row keeps receiving its own item
				// clicks.
				button1.setFocusable(false);
				button2.setFocusable(false);
				button3.setFocusable(false);
				button4.setFocusable(false);
				button5.setFocusable(false);
				// Listeners are bound again because the buttons may belong to a different row view
				// than on the last call.
				setListener2();
				buttongrouplayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Toast.makeText(this, "setVisible:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Closes the action group on a row view and clears its highlight; a null view is ignored, and
	 * exceptions only show a toast.
	 */
	private void setGone(View view) {
		if (view != null) {
			try {
				LinearLayout layout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) layout
						.findViewById(R.id.buttongroup);
				LinearLayout contentarealayout = (LinearLayout) layout
						.findViewById(R.id.contentarea);
				contentarealayout.setBackgroundColor(0x00ffffff);
				buttongrouplayout.setVisibility(View.GONE);
			} catch (Exception e) {
				Toast.makeText(this, "setGone:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Binds the bottom bar buttons to inherited listeners, and the header and footer to the
	 * refresh and "more" handlers.
	 */
	private void setListener() {
		button_post.setOnClickListener(button_postListener);
		button_transferme.setOnClickListener(button_transferme_Listener);
		button_nearby.setOnClickListener(button_nearby_Listener);
		button_userinfo.setOnClickListener(button_userinfo_Listener);
		button_moretimeline.setOnClickListener(button_moretimeline_Listener);
		button_shortmessage.setOnClickListener(button_ShortMessage_Listener);
		reflashLayout.setOnClickListener(button_reflashListener);
		textFooter.setOnClickListener(buttonFooterListener);
	}

	/**
	 * Binds the row action buttons; setVisible calls it after looking the buttons up.
	 */
	private void setListener2() {
		button1.setOnClickListener(button1_listener);
		button2.setOnClickListener(button2_listener);
		button3.setOnClickListener(button3_listener);
		button4.setOnClickListener(button4_listener);
	}

	/**
	 * Reply: with no comments it opens PostMessage as a reply (replytype "0"); otherwise it opens
	 * the reply list for the stored post.
	 */
	private View.OnClickListener button1_listener = new View.OnClickListener() {
		public void onClick(View view) {
			setGone(mLastView);
			mLastPosition = -1;
			// commentscount is the text stored at the last long-press or tap.
			if (commentscount.equals("0")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(Index.this, PostMessage.class);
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
				intent.setClass(Index.this, IndexReplyList.class);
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

	/**
	 * Forward: it refuses the user's own post, comparing the stored login id with the author id;
	 * otherwise it opens PostMessage with replytype "1" and leaves the row open.
	 */
	private View.OnClickListener button2_listener = new View.OnClickListener() {
		public void onClick(View v) {

			if (USERID.equals(orgn_userid)) {
				setGone(mLastView);
				mLastPosition = -1;
				Toast.makeText(Index.this, "不能转发自己的微博", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(Index.this, PostMessage.class);
				replytype = "1";
				bundle.putString("replytype", replytype);
				bundle.putBoolean("rootreply", orgn_rootreply);
				bundle.putString("orgn_id", orgn_id);
				bundle.putString("orgn_name", orgn_name);
				bundle.putString("orgn_text", orgn_text);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * The favorite toggle is applied to the UI and data at once; a background POST then confirms
	 * it, and failure is undone through message 7.
	 */
	private View.OnClickListener button3_listener = new View.OnClickListener() {
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			// Flipping before setFavority makes the UI show the requested state. setGone resets
			// only mLastPosition, so mLastView still refers to the row.
			selectedFavority = !selectedFavority;
			setFavority(mLastView);
			adapter.notifyDataSetChanged();
			// The request runs on its own thread; every UI change it causes goes through
			// reflashormoreDataHandler.
			new Thread() {
				private String tips = "";

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 7;
					try {
						Log.i("------button3", "1");
						tips = "收藏";
						String url = "https://api.t.163.com/favorites";
						Log.i("------button3", "2" + selectedFavority);
						// The new state picks the endpoint: false means destroy and true means
						// create, each with the stored post id and a .json suffix.
						if (!selectedFavority) {
							url += "/destroy/" + orgn_id + ".json";
							tips = "取消收藏";
						} else {
							url += "/create/" + orgn_id + ".json";
							tips = "收藏";
						}

						// The tips bundle is attached before the request, so any failure message
						// already says which action failed.
						Bundle bundle = new Bundle();
						bundle.putString("tips", tips);
						msg.setData(bundle);
						HttpPost httpRequest = new HttpPost(url);
						httpRequest.addHeader("Cookie", logininfo);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient
								.execute(httpRequest);
						Log.i("------button3", "3" + selectedFavority);
						// Only HTTP 200 counts as success; the new state is then written into the
						// row's "favorited" column with updateColumn.
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							Log.i("------button3", "4" + selectedFavority);
							Log.i("------button3", "5" + selectedFavority);
							Boolean b = new Boolean(selectedFavority);
							Log.i("------button3", "6" + selectedFavority);
							// Stores a Boolean here, while setFavority stores a drawable id or ""
							// in the same column.
							NeteaseJson.updateColumn(data, clickindex - 1,
									"favorited", b);
							Log.i("------button3", "7" + selectedFavority);

						} else {
							// On failure the state is flipped back, and message 7 runs setFavority
							// on the UI thread to show the restored state. Example: false to true,
							// the server returns 500, so it goes back to false and the
							// create-failed toast appears.
							selectedFavority = !selectedFavority;
							reflashormoreDataHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						selectedFavority = !selectedFavority;
						reflashormoreDataHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	};

	/**
	 * Context menu ids: 0 reply, 1 forward, 2 add the stored post to favorites.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case 0:
			replytype = "0";
			intent.setClass(Index.this, PostMessage.class);
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case 1:
			replytype = "1";
			intent.setClass(Index.this, PostMessage.class);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		// The favorite POST runs inside this call; a connection error dismisses the progress
		// dialog and sends an errorinfo message to the inherited httpHandler.
		case 2:
			replytype = "2";
			try {
				HttpPost httpRequest = new HttpPost("https://api.t.163.com/favorites"
						+ "/create/" + orgn_id + ".json");
				httpRequest.addHeader("Cookie", logininfo);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					Toast.makeText(Index.this, "收藏微博成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(Index.this, "收藏微博失败", Toast.LENGTH_SHORT)
							.show();
				}

			} catch (ClientProtocolException e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Message message = new Message();
				Bundle bundle1 = new Bundle();
				bundle1.putString("errorinfo", "连接服务器失败");
				message.setData(bundle1);
				httpHandler.sendMessage(message);
			} catch (IOException e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Message message = new Message();
				Bundle bundle1 = new Bundle();
				bundle1.putString("errorinfo", "连接服务器失败");
				message.setData(bundle1);
				httpHandler.sendMessage(message);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	private View.OnClickListener button5_listener = new View.OnClickListener() {
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			Intent intent = new Intent();
			intent.setClass(Index.this, MessageDetails.class);
			Bundle bundle = new Bundle();
			bundle.putString("Logininfo", logininfo);
			bundle.putString("imgurl", orgn_imgurl);
			bundle.putString("one_timeline", "" + one_timeline);
			bundle.putString("timeline_index", orgn_indexid);
			bundle.putBoolean("index", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Opens the author's profile using the id and name from the "user" object of the stored JSON;
	 * a missing field shows a toast instead.
	 */
	private View.OnClickListener button4_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				setGone(mLastView);
				mLastPosition = -1;
				Intent intent = new Intent();
				intent.setClass(Index.this, IndexUserInfo.class);
				Bundle bundle = new Bundle();
				bundle.putString("userid", one_timeline.getJSONObject("user")
						.getString("id"));
				bundle.putString("username", one_timeline
						.getJSONObject("user").getString("name"));
				Log.d("userid", "index userid is "
						+ one_timeline.getJSONObject("user").getString("id"));
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(Index.this, "获取用户信息异常", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Rebuilds display rows from stored timelines. Each stored entry carries its JSON as a string
	 * under "one_timeline"; a null read gives an empty list, and an entry whose JSON lacks a
	 * required field is logged and skipped.
	 */
	public ArrayList<HashMap<String, Object>> getFileLocalData() {
		ArrayList<HashMap<String, Object>> list = FileUtils
				.readTimeLines(USERID);
		if (list == null) {
			list = new ArrayList<HashMap<String, Object>>();
		} else {
			HashMap<String, Object> rst;
			JSONObject jobj;
			String strjson;
			String text, picurl;
			HashMap<String, Object> map;
			MyApp appdata = (MyApp) Index.this.getApplicationContext();
			ArrayList<HashMap<String, Object>> stored = list;
			// The file rows are only read; the result is a new list of maps built for the
			// adapter's keys.
			list = new ArrayList<HashMap<String, Object>>();

			for (int index = 0; index < stored.size(); index++) {
				rst = stored.get(index);
				strjson = (String) rst.get("one_timeline");
				jobj = StringUtils.StringToJson(strjson);
				try {
					map = new HashMap<String, Object>();
					map.put("name", "" + jobj.getJSONObject("user").get("name"));
					text = (String) jobj.get("text");
					picurl = StringUtils.getPicURL(text);
					map.put("text", text);
					// Rows get the image marker only when getPicURL finds a picture address in the
					// text.
					if (!(("").equals(picurl))) {
						map.put("isimage", R.drawable.isimage);
					} else {
						map.put("isimage", "");
					}
					if (jobj.getBoolean("favorited")) {
						map.put("favorited", R.drawable.favorited);
					} else {
						map.put("favorited", "");
					}
					boolean is_retweet_by_user = jobj
							.getBoolean("is_retweet_by_user");
					String retweet_count = jobj.getString("retweet_count");
					String retweet_user_id = jobj.getString("retweet_user_id");
					// org.json's getString returns the text "null" for JSON null, hence the "null"
					// checks. Example: not retweeted by me, count "5" and retweet_user_id "123"
					// give the plain retweeted icon.
					if (is_retweet_by_user) {
						map.put("retweet", R.drawable.status_retweeted_me_icon);
					} else if ("0".equals(retweet_count)
							|| retweet_user_id == null
							|| "null"
									.equals("" + retweet_user_id)) {
						map.put("retweet", "");
					} else {
						map.put("retweet", R.drawable.status_retweeted_icon);
					}
					String created_at = STimeUtils.getCreated_at(""
							+ jobj.get("created_at"));
					map.put("created_at", created_at);
					/* 用户图像:内存中有则直接使用,否则保存图片地址 */
					if ("".equals(jobj.getJSONObject("user").getString(
							"profile_image_url"))) {
						// An empty avatar address uses the default drawable; otherwise cached
						// bytes from appdata are used when present, else the full address string,
						// for the adapter to load.
						map.put("USER_profile_image_url",
								R.drawable.defaultimage);
					} else {
						String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX
								+ jobj.getJSONObject("user").get(
										"profile_image_url");
						byte[] imagedata = appdata.getImagesdata().get(
								StringUtils.getRealImgUrl(imageurl));
						if (imagedata == null) {
							map.put("USER_profile_image_url", imageurl);
						} else {
							map.put("USER_profile_image_url", imagedata);
						}
					}
					map.put("picurl", picurl);
					map.put("id", "" + jobj.get("id"));
					// For the user's own posts the avatar moves to the "me" key and the normal
					// avatar key is emptied, so the layout shows only the own-avatar view.
					if (USERID.equals("" + jobj.getJSONObject("user").get("id"))) {
						map.put("USER_me_profile_image_url", map.get("USER_profile_image_url"));
						map.put("USER_profile_image_url", "");
					} else {
						map.put("USER_me_profile_image_url", "");
					}
					map.put("user.id", "" + jobj.getJSONObject("user").get("id"));
					map.put("user.screen_name", "" + jobj.getJSONObject("user").get("screen_name"));
					// Rows loaded from the file are marked new until they are tapped or
					// long-pressed.
					map.put("isnew", "isnew");
					String root_in_reply_to_user_name = jobj.getString("root_in_reply_to_user_name");
					String root_in_reply_to_status_text = jobj.getString("root_in_reply_to_status_text");
					// The root reply line is added only when both the user name and the status
					// text are real values.
					if (!(root_in_reply_to_user_name == null
							|| "null".equals(root_in_reply_to_user_name) || (root_in_reply_to_status_text == null || (("null")
							.equals(root_in_reply_to_status_text))))) {
						map.put("rootreplyusername_text", root_in_reply_to_user_name + ":" + root_in_reply_to_status_text);
					}
					map.put("one_timeline", jobj);
					list.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * Builds the same kind of display rows from the database cursor for USERID, and also sets the
	 * paging ids: max_id from the first row and since_id from the last.
	 */
	private ArrayList<HashMap<String, Object>> getLocalData() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String text, picurl;
		try {
			cursor = appdata.getDbAdapter().getAllTimelines(USERID);
			// With an empty cursor the first getString throws, the catch below swallows it, and an
			// empty list is returned; any error stops the loop and keeps the rows built so far.
			cursor.moveToFirst();
			int index = 0;
			do {
				String cursor_timeline = cursor.getString(cursor
						.getColumnIndex("timeline"));
				JSONObject jobj = StringUtils.StringToJson(cursor_timeline);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", jobj.getJSONObject("user").get("name") + ":");
				text = (String) jobj.get("text");
				picurl = StringUtils.getPicURL(text);
				map.put("text", text);
				if (!(("").equals(picurl))) {
					map.put("isimage", R.drawable.isimage);
				} else {
					map.put("isimage", "");
				}
				if (jobj.getBoolean("favorited")) {
					map.put("favorited", R.drawable.favorited);
				} else {
					map.put("favorited", "");
				}
				map.put("dofavorites", "");
				boolean is_retweet_by_user = jobj
						.getBoolean("is_retweet_by_user");
				String retweet_count = jobj.getString("retweet_count");
				String retweet_user_id = jobj.getString("retweet_user_id");
				if (is_retweet_by_user) {
					map.put("retweet", R.drawable.status_retweeted_me_icon);
				} else if ("0".equals(retweet_count)
						|| retweet_user_id == null
						|| "null"
								.equals("" + retweet_user_id)) {
					map.put("retweet", "");
				} else {
					map.put("retweet", R.drawable.status_retweeted_icon);
				}
				String created_at = STimeUtils.getCreated_at(""
						+ jobj.get("created_at"));
				map.put("created_at", created_at);
				/* 用户图像:内存中有则直接使用,否则保存图片地址 */
				if ("".equals(jobj.getJSONObject("user").getString(
						"profile_image_url"))) {
					map.put("USER_profile_image_url", R.drawable.defaultimage);
				} else {
					String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX
							+ jobj.getJSONObject("user").get(
									"profile_image_url");
					byte[] imagedata = appdata.getImagesdata().get(
							StringUtils.getRealImgUrl(imageurl));
					if (imagedata == null) {
						map.put("USER_profile_image_url", imageurl);
					} else {
						map.put("USER_profile_image_url", imagedata);
					}
				}
				map.put("picurl", picurl);
				if (USERID.equals("" + jobj.getJSONObject("user").get("id"))) {
					map.put("USER_me_profile_image_url",
							map.get("USER_profile_image_url"));
					map.put("USER_profile_image_url", "");
				} else {
					map.put("USER_me_profile_image_url", "");
				}
				map.put("id", "" + jobj.get("id"));
				map.put("user.id", "" + jobj.getJSONObject("user").get("id"));
				map.put("user.screen_name", "" + jobj.getJSONObject("user").get("screen_name"));
				if (index == 0) {
					max_id = "" + jobj.get("cursor_id");
				}
				// Overwritten on each row, so after the loop it holds the last row's cursor_id.
				since_id = "" + jobj.get("cursor_id");
				map.put("one_timeline", jobj);
				list.add(map);
				index++;
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * "More": disables the footer, fetches the next page in the background and adds it to the end
	 * on the UI thread.
	 */
	private View.OnClickListener buttonFooterListener = new View.OnClickListener() {
		public void onClick(View v) {
			textFooter.setText("正在获取数据...");
			// Disabling the footer stops a second request from starting while one is running.
			textFooter.setEnabled(false);
			new AsyncTask<String, Integer, String>() {
				long starttime = System.currentTimeMillis();
				ArrayList<HashMap<String, Object>> list;

				@Override
				protected String doInBackground(String... params) {
					// getMoreData pages from since_id; the ids are refreshed only when rows
					// arrived.
					list = getMoreData();
					if (list != null && !list.isEmpty()) {
						getIDFromMap();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					Log.i("buttonFooterListener", "get more data "
							+ (System.currentTimeMillis() - starttime));
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// the list the adapter shows changes on the UI thread only
					if (list != null && !list.isEmpty()) {
						// A null or empty page adds nothing, but the footer text and its enabled
						// state are still restored.
						data.addAll(list);
					}
					adapter.notifyDataSetChanged();
					textFooter.setText("查看更多");
					textFooter.setEnabled(true);
				}
			}.execute("");
		}
	};

	/**
	 * Delegates to the inherited overload with the morecount page size, since_id as the paging
	 * cursor, the shared list, mymap and a 30 000 ms timeout.
	 */
	private ArrayList<HashMap<String, Object>> getMoreData() {
		String myurl = "https://weibo.example/api/iphone/myfriend.php?id=-1";
		int timeout = 30 * 1000;
		int cell_id = -1;
		return getMoreData(morecount, myurl, since_id, cell_id, data,
				logininfo, USERID, mymap, progressDialog, timeout);
	}

	/**
	 * Refresh: collapses the open row, disables the header and shows the spinner, then fetches or
	 * takes new rows, puts them at the front on the UI thread and finally recomputes the older
	 * rows' times.
	 */
	private View.OnClickListener button_reflashListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				setGone(mLastView);
				mLastPosition = -1;
				starttime = System.currentTimeMillis();
				Log.i("reflash start time", "" + System.currentTimeMillis());
				// The header stays disabled until onPostExecute, so taps during a refresh are
				// ignored.
				reflashLayout.setEnabled(false);
				firsttime = false;
				progressBar.setVisibility(ProgressBar.VISIBLE);
				textHeader.setText("正在刷新,请稍候...");
				newlist = appdata.getReflashdata();
				if (newlist != null && !newlist.isEmpty()) {
					// When the service has already buffered new rows, max_id comes from the newest
					// one and is also put into mymap, so getIDFromMap keeps it instead of an older
					// value.
					JSONObject jobj = (JSONObject) newlist.get(0).get(
							"one_timeline");
					max_id = "" + jobj.get("cursor_id");
					appdata.setMax_id(max_id);
					mymap.put("max_id", max_id);
				}
				// Created now but started only after the new rows are placed; it rewrites
				// created_at and clears "isnew" on the rows that existed before the refresh.
				final AsyncTask<String, Integer, String> updateCreatedTime = new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						// ordata holds the same map objects as data, so these edits show after
						// notifyDataSetChanged.
						for (int i = 0; ordata != null && i < ordata.size(); i++) {
							Map<String, Object> map = ordata.get(i);
							try {
								JSONObject jobj = (JSONObject) map
										.get("one_timeline");
								String created_at = STimeUtils
										.getCreated_at(""
												+ jobj.get("created_at"));
								map.put("created_at", created_at);
								map.put("isnew", "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						adapter.notifyDataSetChanged();
						Log.i("reflash created_at need time",
								(System.currentTimeMillis() - starttime) + "");
					}
				};
				new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						// A fetch happens only when the buffer exists but is empty; getData pages
						// from max_id.
						if (newlist != null && newlist.isEmpty()) {
							newlist = getData();
						}
						if (newlist != null && newlist.size() != 0) {
							// The snapshot is taken before new rows are added, so it contains only
							// the older rows.
							ordata = new ArrayList<HashMap<String, Object>>();
							if (data != null && !data.isEmpty()) {
								ordata.addAll(data);
							}
							getIDFromMap();
							Log.i("reflash 2 time",
									""
											+ (System.currentTimeMillis() - starttime));
							// "" marks that new rows exist; null makes onPostExecute leave data
							// unchanged.
							return "";
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						// the list the adapter shows changes on the UI thread only
						if (result != null) {
							// newlist can be the same list object as appdata's refresh buffer; it
							// is copied into data here, before the buffers are cleared below, so
							// clearing first would leave nothing to add.
							data.addAll(0, newlist);
							appdata.setData(data);
							Log.i("reflash 3 time",
									""
											+ (System.currentTimeMillis() - starttime));
						}
						adapter.notifyDataSetChanged();
						Log.i("reflash 4 time",
								"" + (System.currentTimeMillis() - starttime));
						progressBar.setVisibility(ProgressBar.GONE);
						if (mNotificationManager != null) {
							// The notification is cancelled with the same id used when it was
							// posted elsewhere.
							mNotificationManager.cancel(R.drawable.mail);
						}
						textHeader.setText("刷新");
						appdata.getReflashdata().clear();
						reflashdata.clear();
						reflashLayout.setEnabled(true);
						listView.setVerticalScrollBarEnabled(false);
						appdata.setNotice(false);
						Log.i("reflash need time",
								"" + (System.currentTimeMillis() - starttime));
						// Runs only after the new rows are in place, so the time update covers
						// just the older rows.
						updateCreatedTime.execute("");
					}
				}.execute("");
			} catch (Exception e) {
				Toast.makeText(Index.this, "刷新异常:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Delegates to the inherited overload with the count page size, the current max_id and the
	 * first-load flag.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		String myurl = "https://weibo.example/api/iphone/myfriend.php?id=-1";
		int timeout = 30 * 1000;
		int cell_id = -1;
		return getData(count, myurl, this.max_id, logininfo, USERID, firsttime,
				cell_id, mymap, progressDialog, timeout);
	}

	/**
	 * Created with the activity, so it handles messages on the UI thread. Message 5 comes from
	 * DataThreadHandler and message 7 from the favorite thread; the service holds this handler
	 * through its static field.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1 recomputes times of the older rows, then finishes the refresh UI and scrolls to
			// the first timeline row.
			case 1:
				new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						for (int i = 0; ordata != null && i < ordata.size(); i++) {
							Map<String, Object> map = ordata.get(i);
							try {
								JSONObject jobj = (JSONObject) map
										.get("one_timeline");
								String created_at = STimeUtils
										.getCreated_at(""
												+ jobj.get("created_at"));
								map.put("created_at", created_at);
								map.put("isnew", "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						adapter.notifyDataSetChanged();
						Log.i("reflash 4 time",
								"" + (System.currentTimeMillis() - starttime));
						progressBar.setVisibility(ProgressBar.GONE);
						if (mNotificationManager != null) {
							mNotificationManager.cancel(R.drawable.mail);
						}
						listView.setSelection(1);
						textHeader.setText("刷新");
						appdata.getReflashdata().clear();
						reflashdata.clear();
						reflashLayout.setEnabled(true);
						Log.i("reflash ned time",
								"" + (System.currentTimeMillis() - starttime));
					}
				}.execute("");
				break;
			// 2 only changes the header text to a prompt to refresh.
			case 2:
				textHeader.setText("有新微博，请点击刷新");
				break;
			// 3 finishes a "more" load; 4 only dismisses the dialog and redraws.
			case 3:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				adapter.notifyDataSetChanged();
				textFooter.setText("查看更多");
				textFooter.setEnabled(true);
				break;
			case 4:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				adapter.notifyDataSetChanged();
				break;
			// 5 ends the first load: the adapter is attached only now, after the worker thread has
			// filled data.
			case 5:
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mNotificationManager.cancel(R.drawable.mail);
				listView.setSelection(1);
				textHeader.setText("刷新");

				appdata.getReflashdata().clear();
				listView.setVerticalScrollBarEnabled(false);
				// When appdata has a pending notice, the list scrolls to the header and a refresh
				// starts at once through the header's click path.
				if (appdata.getNotice()) {
					textHeader.setText("有新微博，请点击刷新");
					listView.setSelection(0);
					Log.d("refresh", "refresh here");
					reflashLayout.performClick();
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// 6 restores the retweet marker after a failed action; the toast wording depends on
			// isretweet.
			case 6:
				setretweet(mLastView);
				adapter.notifyDataSetChanged();
				if (isretweet) {
					Toast.makeText(Index.this, "撤销失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(Index.this, "转发失败", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// 7 re-applies the favorite state that the favorite thread restored and shows the
			// action name from "tips" with a failure suffix.
			case 7:
				String tips = "";
				Bundle b = msg.getData();
				if (b != null) {
					tips = b.getString("tips");
				}
				setFavority(mLastView);
				adapter.notifyDataSetChanged();
				Toast.makeText(Index.this, tips + "微博失败", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(Index.this, "转发微博成功", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Runs on a worker thread before the adapter is attached: it loads the first page when there
	 * is no shared data, or otherwise derives the paging ids from the rows already present.
	 */
	class DataThreadHandler implements Runnable {
		@Override
		public void run() {
			// A null list is replaced, then getData's first page is added and the list is stored
			// on appdata.
			if (data == null || data.isEmpty()) {
				if (data == null) {
					data = new ArrayList<HashMap<String, Object>>();
				}
				data.addAll(getData());
				getIDFromMap();
				appdata.setData(data);
				Log.i("data", "data's size is " + data.size());
			} else {
				// Example: rows with cursor_ids 900 down to 870 give max_id "900" and since_id
				// "870".
				try {
					JSONObject jobj = (JSONObject) data.get(0).get(
							"one_timeline");
					max_id = "" + jobj.get("cursor_id");
					jobj = (JSONObject) data.get(data.size() - 1).get(
							"one_timeline");
					since_id = "" + jobj.get("cursor_id");
					appdata.setMax_id(max_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Settings and text size are applied before message 5 attaches the adapter.
			reflashset();
			adapter.setTextsize(new Float(set_textsize));
			Message msg = new Message();
			msg.what = 5;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}

	/**
	 * Back opens the exit dialog and consumes the key; other keys go to the superclass.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean isKey = false;
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog(DIALOG_EXIT);
			isKey = true;
			break;
		}
		if (!isKey) {
			isKey = super.onKeyDown(keycode, event);
		}
		return isKey;
	}

	/**
	 * Builds the logout or exit dialog from inherited builders; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(Index.this);
			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(Index.this);
			break;
		}
		return dialog;
	}
}
