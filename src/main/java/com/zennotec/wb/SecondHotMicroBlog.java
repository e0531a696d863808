/*
 * Loads the most-retweeted statuses for a chosen time window (oneHour, sixHours, oneDay or
 * oneWeek) from a JSON API and shows them in a ListView, with inline actions on each row. onCreate
 * reads the login cookie, shows a progress dialog and runs DataThreadHandler on a background
 * thread; it calls getData, builds the adapter over the shared data list, and posts what=1 so
 * reflashormoreDataHandler attaches the adapter on the UI thread. The window buttons set type and
 * run DataChangedThreadHandler, whose what=2 message refills that same list in place. A long press
 * records the row's fields in the orgn_* fields and opens its button group, whose buttons read
 * those fields to reply, retweet (what=5), favorite (what=6) or open the author's profile;
 * failures go to the inherited httpHandler as an "errorinfo" string.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.HttpUtils;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondHotMicroBlog extends HttpActivity {
	private static String TAG = "NETEASE_SecondHotMicroBlog";

	/**
	 * Option menu ids, consecutive from Menu.FIRST; onMenuItemSelected matches on them.
	 */
	private final static int MENU_Write = Menu.FIRST;
	private final static int MENU_Reflash = Menu.FIRST + 1;
	private final static int MENU_Gotop = Menu.FIRST + 2;
	private final static int MENU_Search = Menu.FIRST + 3;
	private final static int MENU_Logout = Menu.FIRST + 4;
	private final static int MENU_Exit = Menu.FIRST + 5;

	/**
	 * Ids for showDialog, turned into dialogs by onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;

	private ProgressDialog progressDialog = null;

	/**
	 * The list the adapter is built on. DataThreadHandler assigns it once; later reloads clear and
	 * refill it in place, so the adapter keeps seeing the same object. onDestroy sets it to null,
	 * which handler case 2 checks.
	 */
	private ArrayList<HashMap<String, Object>> data;

	private ZennotecNormalAdapter adapter;

	private ImageButton button1;
	private ImageButton button2;
	private ImageButton button3;
	private ImageButton button4;
	private ImageButton button5;

	private ImageButton button_1hour;
	private ImageButton button_6hour;
	private ImageButton button_24hour;
	private ImageButton button_1week;

	private TextView countbkfoot;
	/**
	 * Code sent to PostMessage under "replytype": button1 and context item 0 set "0", context
	 * items 1 and 2 set "1" and "2".
	 */
	private String replytype;
	private String logininfo;
	/**
	 * The orgn_* fields are a snapshot of the last long-pressed row (orgn_imgurl, orgn_timeline
	 * and orgn_indexid are also set by a plain click); the row buttons read them later rather than
	 * the row they sit in.
	 */
	private String orgn_id;
	private String orgn_name;
	private String orgn_text;

	private String orgn_imgurl;
	private String orgn_timeline;
	private String orgn_indexid;

	/**
	 * Parsed status JSON of the last long-pressed row; null until the first long press. button4
	 * reads user.id and user.name from it.
	 */
	private JSONObject one_timeline;
	private int clickindex = 0;

	/**
	 * True when the long-pressed row has a "rootreplyusername_text" entry, which getData adds only
	 * when both root reply fields are present and not "null".
	 */
	private boolean orgn_rootreply = false;
	private ListView listView;

	/**
	 * Position of the row whose button group is open, or -1 when none is; mLastView is that row's
	 * view and stays set after closing, so setGone on it only hides it again.
	 */
	private int mLastPosition = -1;
	private View mLastView;
	/**
	 * Path segment of the topRetweets URL read by getData; the default "oneHour" matches the
	 * pressed image findViewsById gives button_1hour.
	 */
	private String type = "oneHour";
	
	/**
	 * what=1 closes the open button group and marks none open; onScrollStateChanged sends it on
	 * every scroll state change, so any open row closes once the list starts scrolling.
	 */
	Handler timehandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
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

	/**
	 * Adds six items in group 0 with order 0 to 5, each with a string title and icon; returning
	 * true shows the menu.
	 */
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

	/**
	 * Write opens PostMessage with an empty bundle, Search passes the login cookie to
	 * SecondSearch, and Logout and Exit go through showDialog so onCreateDialog builds them.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			intent.setClass(SecondHotMicroBlog.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Reflash:
			break;
		case MENU_Gotop:
			listView.setSelection(1);
			break;
		case MENU_Search:
			intent.setClass(SecondHotMicroBlog.this, SecondSearch.class);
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

	/**
	 * Must run after setContentView, since findViewById looks in the inflated layout; the starting
	 * images show the one-hour window as the selected one.
	 */
	private void findViewsById() {
		listView = (ListView) findViewById(R.id.hottimeline);
		button_1hour = (ImageButton) findViewById(R.id.button_1hour);
		button_6hour = (ImageButton) findViewById(R.id.button_6hour);
		button_24hour = (ImageButton) findViewById(R.id.button_24hour);
		button_1week = (ImageButton) findViewById(R.id.button_1week);
		countbkfoot = (TextView) findViewById(R.id.countbkfoot);
		button_1hour.setImageResource(R.drawable.hour1down);
		button_6hour.setImageResource(R.drawable.hour6);
		button_24hour.setImageResource(R.drawable.hour24);
		button_1week.setImageResource(R.drawable.hour724);
	}

	/**
	 * Clears and drops the list; a reload message that arrives later finds data null in case 2 and
	 * leaves the adapter untouched.
	 */
	@Override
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

	/**
	 * requestWindowFeature has to come before setContentView, and findViewsById after it. The
	 * cookie falls back to "" when none is stored, and is sent as the Cookie header on every
	 * request. The progress dialog is indeterminate and cancelable, and is dismissed in handler
	 * case 1 or in getData's failure path.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.secondhotmicroblog);
		findViewsById();
		SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		progressDialog = ProgressDialog.show(this, "", "正在获取数据...", true, true);
		progressDialog.setCancelable(true);
		Thread thread = new Thread(new DataThreadHandler());
		thread.start();

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						try {
							@SuppressWarnings("unchecked")
							Map<Object, Object> item = (Map<Object, Object>) arg0.getAdapter().getItem(arg2);
							orgn_text = "" + item.get("text");
							orgn_name = "" + item.get("name");
							if (item.get("rootreplyusername_text") != null) {
								orgn_rootreply = true;
							} else {
								orgn_rootreply = false;
							}
							clickindex = arg2;
							// one_timeline holds the status JSON string, so a missing "id" throws
							// JSONException here and ends in the toast below, with the rest of the
							// row state left unchanged.
							one_timeline = StringUtils
									.StringToJson(""
											+ item.get("one_timeline"));
							orgn_id = "" + one_timeline.getString("id");
							orgn_imgurl = "" + item.get("picurl");
							orgn_timeline = ""
									+ item.get("one_timeline");
							orgn_indexid = ""
									+ arg2;

							// 点击新的一项时展开它的按钮栏并收起上一项，再次点击同一项则收起
							if (arg2 != mLastPosition) {
								// Worked case: with row 1 open, a long press on row 3 opens row 3,
								// closes row 1 and sets mLastPosition to 3; a second long press on
								// row 3 closes it and resets mLastPosition to -1.
								setVisible(arg1);
								if (mLastPosition > -1) {
									setGone(mLastView);
								}
								mLastPosition = arg2;
								mLastView = arg1;
							} else {
								setGone(mLastView);
								mLastPosition = -1;
							}

						} catch (Exception e) {
							Toast.makeText(SecondHotMicroBlog.this,
									"连接服务器失败", Toast.LENGTH_SHORT).show();
						}
						// Returning true consumes the long press, so the click listener does not
						// also fire for it.
						return true;

					}
				});

		// A plain click opens MessageDetails for the row, passing the row's values as strings plus
		// the cookie and the list position as "timeline_index".
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					@SuppressWarnings("unchecked")
					Map<Object, Object> item = (Map<Object, Object>) arg0
							.getAdapter().getItem(arg2);
					String USER_profile_image_url = ""
							+ item.get("USER_profile_image_url");
					String name = "" + item.get("name");
					String text = "" + item.get("text");
					String created_at = "" + item.get("created_at");
					String imgurl = "" + item.get("picurl");
					String one_timeline = "" + item.get("one_timeline");

					orgn_imgurl = "" + item.get("picurl");
					orgn_timeline = "" + item.get("one_timeline");
					orgn_indexid = "" + arg2;

					Intent intent = new Intent();
					intent.setClass(SecondHotMicroBlog.this,
							MessageDetails.class);
					Bundle bundle = new Bundle();
					bundle.putString("Logininfo", logininfo);
					bundle.putString("USER_profile_image_url",
							USER_profile_image_url);
					bundle.putString("name", name);
					bundle.putString("text", text);
					bundle.putString("created_at", created_at);
					bundle.putString("imgurl", imgurl);
					bundle.putString("one_timeline", one_timeline);
					bundle.putString("timeline_index", "" + arg2);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(SecondHotMicroBlog.this,
							"处理异常:" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The scroll bar is shown when scrolling starts and hidden again once the state
				// returns to idle.
				listView.setVerticalScrollBarEnabled(true);
				Message message = new Message();
				message.what = 1;
				timehandler.sendMessage(message);
				if (scrollState == SCROLL_STATE_IDLE) {
					listView.setVerticalScrollBarEnabled(false);
				}
			}

		});
		setListener();
	}

	/**
	 * Expects the row view to be a LinearLayout holding buttongroup and contentarea. It highlights
	 * the content, rebinds button1 to button5 to this row's buttons, hides button5, and makes the
	 * buttons non-focusable so the ListView row still gets item clicks. A null view does nothing;
	 * any other failure is shown as a toast.
	 */
	private void setVisible(View view) {
		if (view != null) {
			try {
				LinearLayout timelinelayout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) timelinelayout
						.findViewById(R.id.buttongroup);
				LinearLayout contentarea = (LinearLayout) timelinelayout
						.findViewById(R.id.contentarea);
				contentarea.setBackgroundColor(0xffe0f1fb);

				button1 = (ImageButton) buttongrouplayout
						.findViewById(R.id.button1);
				button2 = (ImageButton) buttongrouplayout
						.findViewById(R.id.button2);
				button3 = (ImageButton) buttongrouplayout
						.findViewById(R.id.button3);
				button4 = (ImageButton) buttongrouplayout
						.findViewById(R.id.button4);
				button5 = (ImageButton) buttongrouplayout
						.findViewById(R.id.button5);

				button5.setVisibility(View.GONE);
				button1.setFocusable(false);
				button2.setFocusable(false);
				button3.setFocusable(false);
				button4.setFocusable(false);
				button5.setFocusable(false);

				// Listeners are attached after the rebinding above, so they go to this row's
				// buttons and not to a row opened earlier.
				setListener2();
				buttongrouplayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Toast.makeText(this, "setVisible:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Undoes setVisible: resets the content background and hides the button group; a null view, as
	 * before any row was opened, does nothing.
	 */
	private void setGone(View view) {
		if (view != null) {
			try {
				LinearLayout timelinelayout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) timelinelayout
						.findViewById(R.id.buttongroup);
				LinearLayout contentarea = (LinearLayout) timelinelayout
						.findViewById(R.id.contentarea);
				contentarea.setBackgroundColor(0xffffff);
				buttongrouplayout.setVisibility(View.GONE);
			} catch (Exception e) {
				Toast.makeText(this, "setGone:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Wires the four time-window buttons; onCreate calls it last, after findViewsById has found
	 * them.
	 */
	private void setListener() {
		button_1hour.setOnClickListener(button_1hour_Listener);
		button_6hour.setOnClickListener(button_6hour_Listener);
		button_24hour.setOnClickListener(button_24hour_Listener);
		button_1week.setOnClickListener(button_1week_Listener);
	}

	/**
	 * Attaches the action listeners to the four buttons setVisible last found; button5 is hidden
	 * there and gets none.
	 */
	private void setListener2() {
		button1.setOnClickListener(button1_listener);
		button2.setOnClickListener(button2_listener);
		button3.setOnClickListener(button3_listener);
		button4.setOnClickListener(button4_listener);
	}

	/**
	 * Opens PostMessage as a reply (replytype "0") to the last long-pressed status, with its text,
	 * author name, id and the rootreply flag.
	 */
	private View.OnClickListener button1_listener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(SecondHotMicroBlog.this, PostMessage.class);
			replytype = "0";
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("Logininfo", logininfo);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Closes the open row, then posts what=5 from an AsyncTask's background thread; the handler
	 * runs case 5 on the UI thread, and that case starts its own thread for the retweet request.
	 */
	private View.OnClickListener button2_listener = new View.OnClickListener() {
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			new AsyncTask<String, Integer, String>() {
				protected String doInBackground(String... params) {
					Message msg = new Message();
					msg.what = 5;
					reflashormoreDataHandler.sendMessage(msg);
					return null;
				}
			}.execute("");
		}
	};

	/**
	 * Same as button2 but posts what=6, which makes the favorite request.
	 */
	private View.OnClickListener button3_listener = new View.OnClickListener() {
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition = -1;
			new AsyncTask<String, Integer, String>() {
				protected String doInBackground(String... params) {
					Message msg = new Message();
					msg.what = 6;
					reflashormoreDataHandler.sendMessage(msg);
					return null;
				}
			}.execute("");
		}
	};

	/**
	 * Opens IndexUserInfo for the author of the last long-pressed status; a status without a
	 * "user" object, or one without id or name, throws JSONException and shows a toast.
	 */
	private View.OnClickListener button4_listener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(SecondHotMicroBlog.this, IndexUserInfo.class);
				bundle.putString("userid", one_timeline.getJSONObject("user")
						.getString("id"));
				bundle.putString("username", one_timeline.getJSONObject("user")
						.getString("name"));
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(SecondHotMicroBlog.this, "获取用户信息异常",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Opens MessageDetails from the orgn_* snapshot instead of the clicked row's map.
	 */
	private View.OnClickListener button5_listener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SecondHotMicroBlog.this, MessageDetails.class);
			Bundle bundle = new Bundle();
			bundle.putString("Logininfo", logininfo);
			bundle.putString("imgurl", orgn_imgurl);
			bundle.putString("one_timeline", orgn_timeline);
			bundle.putString("timeline_index", orgn_indexid);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * type must be set before the thread starts, because getData reads it when it builds the URL.
	 * Only the selected window gets its "down" image. The list stays disabled until handler case 2
	 * enables it again.
	 */
	private View.OnClickListener button_1hour_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			type = "oneHour";
			progressDialog = ProgressDialog.show(SecondHotMicroBlog.this, "",
					"正在获取数据...", true, true);
			button_1hour.setImageResource(R.drawable.hour1down);
			button_6hour.setImageResource(R.drawable.hour6);
			button_24hour.setImageResource(R.drawable.hour24);
			button_1week.setImageResource(R.drawable.hour724);
			setGone(mLastView);
			mLastPosition = -1;
			listView.setSelection(0);

			listView.setEnabled(false);
			// 开始读数据
			Thread thread = new Thread(new DataChangedThreadHandler());
			thread.start();
		}
	};

	/**
	 * Same steps as the one-hour button, with type "sixHours" and the six-hour image pressed.
	 */
	private View.OnClickListener button_6hour_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			type = "sixHours";
			progressDialog = ProgressDialog.show(SecondHotMicroBlog.this, "",
					"正在获取数据...", true, true);
			button_1hour.setImageResource(R.drawable.hour1);
			button_6hour.setImageResource(R.drawable.hour6down);
			button_24hour.setImageResource(R.drawable.hour24);
			button_1week.setImageResource(R.drawable.hour724);
			setGone(mLastView);
			mLastPosition = -1;
			listView.setSelection(0);

			listView.setEnabled(false);
			// 开始读数据
			Thread thread = new Thread(new DataChangedThreadHandler());
			thread.start();
		}
	};

	/**
	 * Same steps with type "oneDay" and the 24-hour image pressed.
	 */
	private View.OnClickListener button_24hour_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			type = "oneDay";
			progressDialog = ProgressDialog.show(SecondHotMicroBlog.this, "",
					"正在获取数据...", true, true);
			button_1hour.setImageResource(R.drawable.hour1);
			button_6hour.setImageResource(R.drawable.hour6);
			button_24hour.setImageResource(R.drawable.hour24down);
			button_1week.setImageResource(R.drawable.hour724);
			setGone(mLastView);
			mLastPosition = -1;
			listView.setSelection(0);

			listView.setEnabled(false);
			// 开始读数据
			Thread thread = new Thread(new DataChangedThreadHandler());
			thread.start();
		}
	};

	/**
	 * Same steps with type "oneWeek" and the week image pressed.
	 */
	private View.OnClickListener button_1week_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			type = "oneWeek";
			progressDialog = ProgressDialog.show(SecondHotMicroBlog.this, "",
					"正在获取数据...", true, true);
			button_1hour.setImageResource(R.drawable.hour1);
			button_6hour.setImageResource(R.drawable.hour6);
			button_24hour.setImageResource(R.drawable.hour24);
			button_1week.setImageResource(R.drawable.hour724down);
			setGone(mLastView);
			mLastPosition = -1;
			listView.setSelection(0);

			listView.setEnabled(false);
			// 开始读数据
			Thread thread = new Thread(new DataChangedThreadHandler());
			thread.start();
		}
	};

	private View.OnClickListener button_reflashListenermore = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	/**
	 * Item ids 0 to 2: 0 replies with the rootreply flag, 1 sends replytype "1" without it, and 2
	 * posts a favorite request synchronously on the calling thread and toasts by whether the
	 * status is 200. The result is whatever the superclass returns.
	 */
	@SuppressWarnings("unused")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case 0:
			replytype = "0";
			intent.setClass(SecondHotMicroBlog.this, PostMessage.class);
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("Logininfo", logininfo);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 1:
			replytype = "1";
			intent.setClass(SecondHotMicroBlog.this, PostMessage.class);
			bundle.putString("Logininfo", logininfo);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 2:
			replytype = "2";
			try {
				HttpPost httpRequest = new HttpPost(
						"https://api.t.163.com/favorites/create/" + orgn_id
								+ ".json");
				httpRequest.addHeader("Cookie", logininfo);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					Toast.makeText(SecondHotMicroBlog.this, "收藏微博成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SecondHotMicroBlog.this, "收藏微博失败",
							Toast.LENGTH_SHORT).show();
				}
			} catch (ClientProtocolException e) {
				// On a protocol or I/O failure the progress dialog, if any, is dismissed and
				// httpHandler gets the message under "errorinfo".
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

	/**
	 * Runs off the UI thread. It GETs topRetweets/{type}.json with the cookie and maps each array
	 * element, which holds "count" and "status", to one row map keyed by the adapter's keys. Any
	 * exception stops the loop: rows parsed so far are returned, the dialog is dismissed and the
	 * error goes to httpHandler, so a failed load can produce an empty list.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		try {
			String url = "https://api.t.163.com/statuses/topRetweets/"
					+ type + ".json";
			String rst = HttpUtils.getResponseFromGetUrl(url, logininfo, null);
			JSONArray jsonArray = new JSONArray(rst);

			for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
				JSONObject jobj = jsonArray.getJSONObject(index);
				HashMap<String, Object> map = new HashMap<String, Object>();

				// The retweet count fills the countbkfoot view and also picks the retweet icon
				// below.
				String retweet_count = jobj.getString("count");
				map.put("countbkfoot", retweet_count);
				// The author name gets a trailing colon, so "abc" is shown as "abc:".
				map.put("name", jobj.getJSONObject("status").getJSONObject(
						"user").get("name")
						+ ":");
				String text = (String) jobj.getJSONObject("status").get("text");
				// An empty result from getPicURL means the text links no picture, so "isimage"
				// gets "" rather than the icon id.
				String picurl = StringUtils.getPicURL(text);

				map.put("text", text);
				if (!"".equals(picurl)) {
					map.put("isimage", R.drawable.isimage);
				} else {
					map.put("isimage", "");
				}

				String created_at = STimeUtils.getCreated_at(jobj.getJSONObject(
						"status").getString("created_at"));
				map.put("created_at", created_at);

				// The avatar value is a byte[] from appdata's image data, or else from the image
				// cache, both looked up by getRealImgUrl; when neither holds it, the URL string is
				// stored so the adapter can load it.
				String profileimgurl = StringUtils.PROFILE_IMG_URLSUFFIX
						+ jobj.getJSONObject("status").getJSONObject("user")
								.getString("profile_image_url");
				if (profileimgurl != null && !"".equals(profileimgurl)) {
					byte[] imagedata = appdata.getImagesdata().get(
							StringUtils.getRealImgUrl(profileimgurl));
					if (imagedata != null) {
						map.put("USER_profile_image_url", imagedata);
					} else {
						byte[] cachedimage = appdata.getImageCache().get(
								StringUtils.getRealImgUrl(profileimgurl));
						if (cachedimage != null) {
							map.put("USER_profile_image_url", cachedimage);
						} else {
							map.put("USER_profile_image_url", profileimgurl);
						}
					}
				} else {
					map.put("USER_profile_image_url", R.drawable.defaultimage);
				}

				map.put("picurl", picurl);

				// Being retweeted by this user wins. Otherwise any count other than "0" shows the
				// generic icon, and "0" shows none; count "5" with is_retweet_by_user false gives
				// status_retweeted_icon.
				if (jobj.getJSONObject("status").getBoolean(
						"is_retweet_by_user")) {
					map.put("retweet", R.drawable.status_retweeted_me_icon);
				} else if (!"0".equals(retweet_count)) {
					map.put("retweet", R.drawable.status_retweeted_icon);
				} else {
					map.put("retweet", "");
				}

				if (jobj.getJSONObject("status").getBoolean("favorited")) {
					map.put("favorited", R.drawable.favorited);
				} else {
					map.put("favorited", "");
				}

				map.put("id", ""
						+ jobj.getJSONObject("status").get("id"));
				map.put("user.id", ""
						+ jobj.getJSONObject("status").getJSONObject("user")
								.get("id"));
				map.put(
						"user.screen_name",
						""
								+ jobj.getJSONObject("status").getJSONObject(
										"user").get("screen_name"));

				// For a JSON null, org.json's getString returns the text "null", hence the
				// comparisons below. With name "abc" and text "hi" the entry becomes "abc:hi", and
				// its presence is what the long press reads into orgn_rootreply.
				String root_in_reply_to_user_name = jobj.getJSONObject(
						"status").getString("root_in_reply_to_user_name");
				String root_in_reply_to_status_text = jobj.getJSONObject(
						"status").getString("root_in_reply_to_status_text");

				if (root_in_reply_to_user_name != null
						&& !"null".equals(root_in_reply_to_user_name)
						&& root_in_reply_to_status_text != null
						&& !"null".equals(root_in_reply_to_status_text)) {
					map.put("rootreplyusername_text", root_in_reply_to_user_name
							+ ":" + root_in_reply_to_status_text);
				}

				// The raw status JSON is kept as a string so the long press and MessageDetails can
				// parse it again.
				map.put("one_timeline", ""
						+ jobj.getJSONObject("status"));
				data.add(map);
			}

		} catch (Exception ex) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("errorinfo", "连接服务器失败" + ex.toString());
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		return data;
	}

	/**
	 * Builds dialogs with HttpActivity's helpers, passing this activity; an unknown id returns
	 * null.
	 */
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
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Reload for the current type: getData runs on this thread, and the list goes to the UI thread
	 * in msg.obj instead of touching data here.
	 */
	class DataChangedThreadHandler implements Runnable {
		public void run() {
			// 消息提示提醒成功
			Message msg = new Message();
			msg.what = 2;
			msg.obj = getData(); // the handler puts it into the shown list
			reflashormoreDataHandler.sendMessage(msg);
		}
	}

	class DataThreadHandler implements Runnable {
		/**
		 * First load: fills data, then builds the adapter; the key and view-id arrays are
		 * parallel, so "name" fills R.id.name and "favorited" fills R.id.favoritesimg. The adapter
		 * also gets listView and appdata's image cache and loader. reflashset runs before
		 * set_textsize is read, and the adapter is attached only in case 1, on the UI thread.
		 */
		public void run() {
			// 数据准备
			data = getData();
			// 开始将微博文件搞到listview里面
			adapter = new ZennotecNormalAdapter(SecondHotMicroBlog.this, data,
					R.layout.secondhotmicroblogtimeline, new String[] { "name",
							"text", "isimage", "created_at", "countbkfoot",
							"rootreplyusername_text", "retweet", "favorited" },
					new int[] { R.id.name, R.id.text, R.id.isimage,
							R.id.created_at, R.id.countbkfoot,
							R.id.rootreplyusername_text, R.id.retweetimg,
							R.id.favoritesimg }, listView,
					appdata.getImageCache(), appdata.getImageLoader());

			reflashset();
			adapter.setTextsize(new Float(set_textsize));

			// 消息提示提醒成功
			Message msg = new Message();
			msg.what = 1;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}

	/**
	 * Created as an activity field, so it handles messages on the main thread: 1 attaches the
	 * first adapter, 2 swaps in reloaded rows, 5 retweets and 6 favorites the last long-pressed
	 * status.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listView.setAdapter(adapter);
				listView.setVerticalScrollBarEnabled(false);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 2:
				// The list is enabled again even when the reload failed, which undoes
				// setEnabled(false) in the window buttons.
				listView.setEnabled(true);
				listView.setSelection(0);
				// none before the first load has made the adapter (its list shows), none after destroy
				if (data != null && adapter != null) {
					data.clear();
					// msg.obj is the list from getData; after a failure it holds only the rows
					// parsed before the error, and those replace the whole display.
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					adapter.notifyDataSetChanged();
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 5:
				// The request runs on a new thread, not in this UI-thread handler; statuscode is
				// final so the runnable can read it, and runOnUiThread shows the toast on the UI
				// thread.
				new Thread() {
					public void run() {
						try {
							HttpPost httpRequest = new HttpPost(
									"https://api.t.163.com/statuses/retweet/"
											+ orgn_id + ".json");
							httpRequest.addHeader("Cookie", logininfo);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							HttpResponse httpResponse;

							// 发送问题并获取回应
							httpResponse = httpclient.execute(httpRequest);

							final int statuscode = httpResponse.getStatusLine().getStatusCode();
							runOnUiThread(new Runnable() {
								public void run() {
									if (statuscode == 200) {
										Toast.makeText(SecondHotMicroBlog.this, "转发微博成功",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(SecondHotMicroBlog.this, "转发微博失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						} catch (ClientProtocolException e) {
							// On failure the dialog, if any, is dismissed and httpHandler gets the
							// error text.
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("errorinfo", "连接服务器失败");
							message.setData(bundle);
							httpHandler.sendMessage(message);
						} catch (IOException e) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("errorinfo", "连接服务器失败");
							message.setData(bundle);
							httpHandler.sendMessage(message);
						}
					}
				}.start();
				break;
			// Same as case 5, but POSTs to favorites/create for orgn_id and toasts the favorite
			// result.
			case 6:
				new Thread() {
					public void run() {
						try {
							HttpPost httpRequest = new HttpPost(
									"https://api.t.163.com/favorites/create/"
											+ orgn_id + ".json");
							httpRequest.addHeader("Cookie", logininfo);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							HttpResponse httpResponse;

							// 发送问题并获取回应
							httpResponse = httpclient.execute(httpRequest);

							final int statuscode = httpResponse.getStatusLine().getStatusCode();
							runOnUiThread(new Runnable() {
								public void run() {
									if (statuscode == 200) {
										Toast.makeText(SecondHotMicroBlog.this, "收藏微博成功",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(SecondHotMicroBlog.this, "收藏微博失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						} catch (ClientProtocolException e) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("errorinfo", "连接服务器失败");
							message.setData(bundle);
							httpHandler.sendMessage(message);
						} catch (IOException e) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("errorinfo", "连接服务器失败");
							message.setData(bundle);
							httpHandler.sendMessage(message);
						}
					}
				}.start();
				break;
			default:
				break;
			}
		}
	};
}
