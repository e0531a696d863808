/*
 * Shows one user's favorited microblog statuses in a list and lets the viewer act on each one.
 * getData and getMoreData fetch pages over HTTP with the saved login cookie and turn each status
 * into a map keyed for the row adapter. The results reach the UI thread through
 * reflashormoreDataHandler, whose message codes decide whether rows are attached, prepended,
 * appended or removed. A long click copies the pressed row's fields into the orgn_* fields,
 * clickindex and the retweet state, then expands that row's button bar. The button listeners read
 * those fields, so a long click must come before any row button is used, and retweet or favorite
 * changes are also written into the shared list from appdata.getData() along with
 * appdata.setBack(true).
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
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.NeteaseJson;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses httpHandler, appdata, set_textsize, reflashset and the logout/exit dialog builders from
 * HttpActivity; errors are reported by sending httpHandler a Message whose Bundle holds an
 * errorinfo string.
 */
public class UserFavorites extends HttpActivity {

	private static String TAG = "NETEASE_UserFavorites";

	private TextView Text_Myindexame;// 当前用户名
	private ListView listView;// 微博列表
	/**
	 * Rows shown by the adapter, each map holding the keys built in getData/getMoreData. It is set
	 * to null in onDestroy, and the UI-thread callbacks check for that to skip updates once the
	 * screen is gone.
	 */
	private ArrayList<HashMap<String, Object>> data;// 列表数据
	private ZennotecNormalAdapter adapter;
	private ProgressDialog progressDialog = null;
	
	private static final int DIALOG_LOGOUT = 1;//退出
	private static final int DIALOG_EXIT = 2;//完全退出
	private static final int MENU_Write = 1;
	private static final int MENU_Reflash = 2;
	private static final int MENU_Gotop = 3;
	private static final int MENU_Search = 4;
	private static final int MENU_Logout = 5;
	private static final int MENU_Exit = 6;
	private Button textFooter;// 查看更多按钮
	private TextView textHeader;// 刷新按钮
	private LinearLayout loadingLayout;//底部视图
	private LinearLayout reflashLayout;//头部视图
	
	private Button button1;// 回复按钮
	private Button button2;// 转发按钮
	private Button button3;// 收藏按钮
	private Button button4;// 查看用户信息
	private Button button5;// 查看某个微博

	/**
	 * Passed to PostMessage: 0 for a reply and 1 for a retweet with comment; 2 is set by the
	 * context-menu favorite action.
	 */
	private String replytype;
	private String orgn_text;
	private String orgn_name;
	/**
	 * Whether the logged-in user has retweeted the long-clicked status. button2 flips it before
	 * its request and flips it back if the server does not answer 200.
	 */
	private boolean isretweet = false;
	/**
	 * Retweet count of the long-clicked status, kept as a string, so the text "0" is compared when
	 * the retweet icon is chosen.
	 */
	private String retweetcount = "0";
	private String orgn_id;
	private boolean orgn_rootreply = false;
	private String orgn_userid = "";
	/**
	 * Index into data of the long-clicked row, which is its list position minus the header count.
	 */
	private int clickindex = 0;
	/**
	 * Row view whose button bar is expanded; it goes together with mLastPosition.
	 */
	private View mLastView;

	/**
	 * Page size, sent as the count query parameter on every favorites request.
	 */
	private int count = 10;
	/**
	 * Set by getData to the cursor_id of the first status of the page it fetched, and sent as
	 * max_id on the next getData call.
	 */
	private String max_id = "";//up 
	private int doubleclickitem = -1;
	private String orgn_indexid;// 索引id
	private String orgn_timeline;// 单个微博json
	private String orgn_imgurl;// 单个照片

	private String logininfo;
	/**
	 * List position of the expanded row, or -1 when no row is expanded.
	 */
	private int mLastPosition = -1;
	/**
	 * Logged-in user id from preferences, compared with orgn_userid to refuse retweeting the
	 * user's own status.
	 */
	private String USERID = "";
	private String USERNAME = "";
	/**
	 * Owner of the favorites being shown. Comparing it with myscreen_name decides whether button3
	 * removes or adds a favorite.
	 */
	private String screen_name = "";
	private String myscreen_name = "";
	/**
	 * Cursor of the last status parsed by either fetch; getMoreData sends it to ask for the page
	 * after it.
	 */
	private String since_id;
	/**
	 * Full JSON of the long-clicked status, read for its retweet fields and its user object.
	 */
	private JSONObject one_timeline=null;

	/**
	 * Handles messages on the thread that created the activity. Message 1 collapses the expanded
	 * row and clears mLastPosition, so the next long click expands a row again; background work
	 * and scroll changes send 1 here instead of touching views.
	 */
	Handler timehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case (1):
				setGone(mLastView);
				mLastPosition = -1;
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 回复
	private OnClickListener button1_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens PostMessage as a reply (replytype 0) to the last long-clicked status,
			// including whether it carries root reply text.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(UserFavorites.this, PostMessage.class);
			replytype = "0";
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);
			intent.putExtras(bundle);
			startActivity(intent);

		}
	}; 

	/**
	 * Toggles the user's retweet of the long-clicked status. isretweet is flipped first, so true
	 * sends a POST to retweet and false sends a DELETE to destroy orgn_id.
	 */
	private OnClickListener button2_listener = new OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// A status whose author id equals the logged-in user id cannot be retweeted; the row
			// is collapsed, a toast is shown and no request is made.
			if (USERID.equals(orgn_userid)) {
				setGone(mLastView);
				mLastPosition = -1;
				Toast.makeText(UserFavorites.this, "不能转发自己的微博", Toast.LENGTH_SHORT)
						.show();
			} else {
				Log.i("userBlog", "1");
				isretweet = !isretweet;
				setGone(mLastView);
				mLastPosition = -1;
				Log.i("userBlog", "2");
				// The request runs on a plain thread, and every list and view change is posted
				// back with runOnUiThread.
				new Thread() {
					public void run() {
						try {
							String url = "https://api.t.163.com/statuses/";
							HttpUriRequest httpRequest = null;

							if (!isretweet) { // 取消转发微博
								url += "destroy/" + orgn_id +".json";
								httpRequest = new HttpDelete(url);
							} else// 转发微博
							{

								url += "retweet/" + orgn_id + ".json";
								httpRequest = new HttpPost(url);
							}

							// The only credential sent is the login cookie read in onCreate.
							httpRequest.addHeader("Cookie", logininfo);

							DefaultHttpClient httpclient = new DefaultHttpClient();

							HttpResponse httpResponse = httpclient.execute(httpRequest);
							Log.i("userBlog", "3");
							runOnUiThread(new Runnable() {
								public void run() {
									// data is null after onDestroy, so nothing is updated once the
									// screen is gone.
									if (data == null) { // the screen is gone
										return;
									}
									// Only a 200 answer commits the new state; any other status
									// flips isretweet back in the else branch.
									if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

										/* 修改转发微博字段 */
										Boolean is_retweet_by_user = new Boolean(isretweet);
										NeteaseJson.updateColumn(data, clickindex,
												"is_retweet_by_user", is_retweet_by_user);
										Log.i("userBlog", "4");
										/* 修改转发微博数 */
										int rcount = new Integer(retweetcount) + (isretweet ? 1 : -1);
										if (rcount >= 0) {
											NeteaseJson.updateColumn(data, clickindex,
													"retweet_count", rcount);
											// The same status is updated in the shared home list,
											// matched by its id string.
											NeteaseJson.updateColumn(
													appdata.getData(),
													data.get(clickindex).get("id") + "",
													"retweet_count", rcount);
											retweetcount = rcount + "";
										}

										Log.i("userBlog",
												"5----" + data.get(clickindex).get("id"));

										/* 修改微博主页转发 */
										Log.i("userBlog", "6");
										// When the map this returns is not null, its retweet icon
										// is set below using the same rules as setretweet.
										HashMap<String, Object> rstmap = NeteaseJson
												.updateColumn(appdata.getData(), data.get(
														clickindex).get("id")
														+ "", "is_retweet_by_user", is_retweet_by_user);
										Log.i("userBlog", "7");
										appdata.setBack(true);
										if (rstmap != null) {
											if (isretweet) {
												rstmap.put("retweet",
														R.drawable.status_retweeted_me_icon);

											} else {
												if ("0".equals(retweetcount)) {
													rstmap.put("retweet", "");

												} else {
													rstmap.put("retweet",
															R.drawable.status_retweeted_icon);

												}
											}
										}

									} else {
										isretweet = !isretweet;
									}
									// Runs after both outcomes, so the row icon matches isretweet
									// whether it was committed or rolled back.
									setretweet(mLastView);
									adapter.notifyDataSetChanged();
								}
							});
						} catch (ClientProtocolException e) {

							// 如果有进度条，则取消之
							if (progressDialog != null)
								progressDialog.dismiss();
							Message message = new Message();
							Bundle data = new Bundle();
							data.putString("errorinfo", "连接服务器失败");
							message.setData(data);
							httpHandler.sendMessage(message);
						} catch (IOException e) {
							// 如果有进度条，则取消之
							if (progressDialog != null)
								progressDialog.dismiss();
							Message message = new Message();
							Bundle data = new Bundle();
							data.putString("errorinfo", "连接服务器失败");
							message.setData(data);
							httpHandler.sendMessage(message);
						}
					}
				}.start();
			}

		}
	};

	/**
	 * Adds or removes the long-clicked status as a favorite. When the shown favorites belong to
	 * someone else (screen_name differs from myscreen_name) it posts favorites/create, otherwise
	 * favorites/destroy. Outcomes go to reflashormoreDataHandler as codes 7/8 for create, 5/6 for
	 * destroy and 4 for a network exception.
	 */
	private OnClickListener button3_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// doInBackground runs off the UI thread, so results are handed over by Message instead
			// of by touching views.
			new AsyncTask<String, Integer, String>() {
    			@Override  
    			protected String doInBackground(String... params) {  
    				try{
    					if (!myscreen_name.equals(screen_name)) {
    						HttpPost httpRequest = new HttpPost("https://api.t.163.com/favorites/create/" + orgn_id + ".json");
    						httpRequest.addHeader("Cookie", logininfo);
    						DefaultHttpClient httpclient = new DefaultHttpClient();
    						HttpResponse httpResponse = httpclient.execute(httpRequest);

    						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    							Message message = new Message();
    		                    message.what = 1;
    		                    // A successful change also sends timehandler 1 to collapse the
    		                    // expanded row.
    		                    timehandler.sendMessage(message);
    		                    
    		                    Message msg = new Message();
    		        			msg.what = 7;
    		        			reflashormoreDataHandler.sendMessage(msg);
    						} else {
    		                    Message msg = new Message();
    		        			msg.what = 8;
    		        			reflashormoreDataHandler.sendMessage(msg);
    						}
    					} else {
    						// On the user's own favorites list, a successful destroy also drops
    						// the row, in handler case 5.
    						HttpPost httpRequest = new HttpPost("https://api.t.163.com/favorites/destroy/" + orgn_id + ".json");
    						httpRequest.addHeader("Cookie", logininfo);
    						DefaultHttpClient httpclient = new DefaultHttpClient();
    						HttpResponse httpResponse = httpclient.execute(httpRequest);
    						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

        						Message message = new Message();
     		                    message.what = 1;
     		                    timehandler.sendMessage(message);
     		                    
     		                    Message msg = new Message();
     		        			msg.what = 5;
     		        			reflashormoreDataHandler.sendMessage(msg);
    							
    						} else {
    							Message msg = new Message();
    		        			msg.what = 6;
    		        			reflashormoreDataHandler.sendMessage(msg);
    						}
    					}
    				}catch (ClientProtocolException e) {
    		            
    		            // Code 4 only closes the dialog and refreshes the adapter; the error text
    		            // goes through httpHandler.
    		            Message msg = new Message();
    		    		msg.what = 4;
    		    		reflashormoreDataHandler.sendMessage(msg);
    		            
    		            
    					Message message = new Message();
    					Bundle data = new Bundle();
    					data.putString("errorinfo", "连接服务器失败");
    					message.setData(data);
    					httpHandler.sendMessage(message);
    				} catch (IOException e) {
    					Message msg = new Message();
    		    		msg.what = 4;
    		    		reflashormoreDataHandler.sendMessage(msg);
    		            
    					Message message = new Message();
    					Bundle data = new Bundle();
    					data.putString("errorinfo", "连接服务器失败");
    					message.setData(data);
    					httpHandler.sendMessage(message);
    				}
    				return null;
    			}   
    		}.execute("");
		}
	};

	private OnClickListener button4_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Opens IndexUserInfo for the author of the long-clicked status, taken from the
				// user object inside one_timeline; a missing id or name shows a toast instead.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(UserFavorites.this, IndexUserInfo.class);
				bundle.putString("userid",
						one_timeline.getJSONObject("user").getString("id"));
				bundle.putString("username", one_timeline.getJSONObject("user").getString("name"));
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(UserFavorites.this, "获取用户信息异常",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	// 查看单个微博链接
	private OnClickListener button5_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens MessageDetails with the long-clicked status JSON, its picture URL and its raw
			// list position.
			Intent intent = new Intent();
			intent.setClass(UserFavorites.this, MessageDetails.class);
			// 封装要传递的数据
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
	 * The third argument of each add is the order, so the items appear as Write, Gotop, Search,
	 * Logout, Exit.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Write, 0, this.getResources().getText(R.string.MENU_Write)).setIcon(R.drawable.menu_write);
		menu.add(0, MENU_Gotop, 2, this.getResources().getText(R.string.MENU_Gotop)).setIcon(R.drawable.menu_gotop);
		menu.add(0, MENU_Search, 3, this.getResources().getText(R.string.MENU_Search)).setIcon(R.drawable.menu_search);
		menu.add(0, MENU_Logout, 4, this.getResources().getText(R.string.MENU_Logout)).setIcon(R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, this.getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
		return true;
	}
	
	/**
	 * Dispatches on the item id. Logout and Exit go through showDialog, which builds each dialog
	 * through onCreateDialog.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		// Write opens PostMessage with an empty bundle, so no reply fields are passed.
		case MENU_Write:
			intent.setClass(UserFavorites.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Gotop:
			// Position 1 is the first status, because position 0 is the refresh header.
			listView.setSelection(1);
			break;
		case MENU_Search:
			intent.setClass(UserFavorites.this, SecondSearch.class);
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

	/* 根据id获取控件对象 */
	private void findViewsById() {
		// Both views come from the layout set in onCreate, so this must run after setContentView.
		listView = (ListView) findViewById(R.id.timeline);
		Text_Myindexame = (TextView) findViewById(R.id.myindex_name);
	}

	/*activity销毁的时候*/
	protected void onDestroy() {
		// Clearing and nulling data is what the background callbacks check (data == null) to drop
		// late results.
		super.onDestroy();
		if(data!=null){
			Log.i(TAG, "data.size="+data.size());
			data.clear();		
			data = null;
			Log.i(TAG, "data is clear()");
		}
		Log.i(TAG, "onDestroy");
	}
	
	/**
	 * Sets up the screen and reads the login state, then starts the first load on a background
	 * thread; the adapter is attached later, when DataThreadHandler sends message 2.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indexuserlist);

		findViewsById();// 根据id获取控件

		// 获取用户登陆记录
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		// The starting Intent must carry extras with username, which is shown in the title, and
		// screen_name, whose favorites are fetched.
		Bundle bundle = getIntent().getExtras();
		// User id, cookie and screen name of the logged-in user come from private preferences,
		// each defaulting to an empty string.
		USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		USERNAME = bundle.getString("username");
		screen_name = bundle.getString("screen_name");
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		Text_Myindexame.setText(USERNAME);
		myscreen_name = share.getString(StringUtils.SHARE_LOGIN_SCREEN_NAME, "");
		
		// The footer button loads the next page and the header text refreshes the list; each is
		// wrapped in a centered LinearLayout and given its listener in setListener.
		textFooter = new Button(this);
		textFooter.setBackgroundResource(R.drawable.moreshowselector);
		textFooter.setText("查看更多");
		textHeader = new TextView(this);
		textHeader.setText("刷新");
		textHeader.setTextColor(getResources().getColor(R.color.color_title));
		textHeader.setGravity(Gravity.CENTER);
		textHeader.setHeight(40);
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(textFooter, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		loadingLayout.setGravity(Gravity.CENTER);
		reflashLayout = new LinearLayout(this);
		reflashLayout.addView(textHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		reflashLayout.setGravity(Gravity.CENTER);
		// Header and footer are added before setAdapter runs in message 2. The header therefore
		// takes position 0, and every status position is shifted by one.
		listView.addFooterView(loadingLayout);
		listView.addHeaderView(reflashLayout);

		// The dialog is cancelable and is dismissed by handler codes 2 through 8 or on a fetch
		// error.
		progressDialog = ProgressDialog.show(UserFavorites.this, "", "正在获取数据...", true,
				true);
		progressDialog.setCancelable(true);
		// 后台加载收藏列表数据
		Thread thread = new Thread(new DataThreadHandler());
		// getData does network I/O, so the first page is loaded off the UI thread.
		thread.start();

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Copies the pressed row's fields into activity fields that the row buttons and
				// the context menu read later.
				Map<String, Object> item = (Map<String, Object>) arg0
						.getAdapter().getItem(arg2);
				orgn_text = item.get("text") + "";
				orgn_name = item.get("name") + "";
				orgn_id = item.get("id") + "";
				// Set to true when the row carries root reply text.
				if (item.get("rootreplyusername_text") != null) {
					orgn_rootreply = true;
				}
				// Example: with the single refresh header, list position 3 is data index 2.
				clickindex = arg2 - listView.getHeaderViewsCount();
				orgn_userid = item.get("user.id") + "";
				one_timeline = (JSONObject) item.get("one_timeline");
				
				orgn_imgurl = item.get("picurl") + "";
				orgn_timeline = item.get("one_timeline") + "";
				// orgn_indexid keeps the raw list position, header included.
				orgn_indexid = "" + arg2;

				// If a field is missing, the previous isretweet and retweetcount stay in place.
				try {
					isretweet = one_timeline.getBoolean("is_retweet_by_user");
					retweetcount = one_timeline.getString("retweet_count");

				} catch (JSONException e) {

				}
				// A new position expands its row and collapses the previous one; the same position
				// again collapses it and resets to -1. Example: long-clicking 2 expands 2,
				// long-clicking 5 collapses 2 and expands 5, and long-clicking 5 again collapses
				// 5.
				if (arg2 != mLastPosition) {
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

				// Returning true consumes the long click, so no item click follows it.
				return true;
			}

		});

		// A short click opens MessageDetails with the row's display fields as strings;
		// timeline_index is the raw list position.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) arg0
						.getAdapter().getItem(arg2);

				// 用户头像缩略图
				String USER_profile_image_url = item
						.get("USER_profile_image_url") + "";
				// 微博作者　
				String name = item.get("name") + "";
				// 微博内容
				String text = item.get("text") + "";
				// 创建时间
				String created_at = item.get("created_at") + "";
				// 微博图片
				String imgurl = item.get("picurl") + "";
				// 微博一条
				String one_timeline = item.get("one_timeline") + "";

				Intent intent = new Intent();
				intent.setClass(UserFavorites.this, MessageDetails.class);
				// 封装要传递的数据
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

			}
		});
		
		listView.setOnScrollListener(new OnScrollListener(){
			//当滚动时调用
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
			}
			
			//滚动状态改变时调用
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Any scroll state change sends timehandler 1, so an expanded button bar collapses
				// as soon as the list moves. The scrollbar shows only while scrolling and is
				// hidden again at SCROLL_STATE_IDLE.
				listView.setVerticalScrollBarEnabled(true);
				Message message = new Message();
                message.what = 1;
                timehandler.sendMessage(message);
				if(arg1==OnScrollListener.SCROLL_STATE_IDLE){
					listView.setVerticalScrollBarEnabled(false);
				}
			}
			
		});

		setListener(); // 设置监听器
	}

	/**
	 * Sets the retweet icon key of data[clickindex]: the "me" icon when isretweet is true, no icon
	 * when retweetcount is "0", otherwise the plain retweet icon. The view is used only as a null
	 * check; the visible change comes with the next notifyDataSetChanged.
	 */
	private void setretweet(View view) {
		if (view != null) {
			Log.v("setretweet", "-----------" + isretweet);
			if (isretweet) {
				Map<String, Object> map = data.get(clickindex);
				map.put("retweet", R.drawable.status_retweeted_me_icon);
			} else {
				if ("0".equals(retweetcount)) {
					data.get(clickindex).put("retweet", "");
				} else {
					Map<String, Object> map = data.get(clickindex);
					map.put("retweet", R.drawable.status_retweeted_icon);
				}
			}
		}

	}

	/*
	 * 设置可视区域
	 */
	private void setVisible(View view) {
		// Expands a row view's button bar and points button1..button5 at that row's buttons. A
		// view that is not a LinearLayout, or a missing child, is caught and shown as a toast.
		if (view != null) {
			try {
				LinearLayout indexline = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) indexline
						.findViewById(R.id.buttongroup);

				LinearLayout contentarea = (LinearLayout) indexline
						.findViewById(R.id.contentarea);

				contentarea.setBackgroundColor(0xFFE0F1FB);

				button1 = (Button) buttongrouplayout
						.findViewById(R.id.button1);

				button2 = (Button) buttongrouplayout
						.findViewById(R.id.button2);

				button3 = (Button) buttongrouplayout
						.findViewById(R.id.button3);

				button4 = (Button) buttongrouplayout
						.findViewById(R.id.button4);

				button5 = (Button) buttongrouplayout
						.findViewById(R.id.button5);
				button5.setVisibility(View.GONE);
				// The buttons are made non-focusable so the row keeps receiving ListView item
				// clicks.
				button1.setFocusable(false);
				button2.setFocusable(false);
				button3.setFocusable(false);
				button4.setFocusable(false);
				button5.setFocusable(false);

				// Button3's look depends on whose favorites are shown, matching the create/destroy
				// choice in button3_listener.
				if (!myscreen_name.equals(screen_name)) {
					SetButtonDrawable(button3, R.drawable.button3selector);
				} else {
					SetButtonDrawable(button3, R.drawable.button3noselector);
				}

				// Button2's look follows the retweet state read during the long click.
				if (isretweet) {
					SetButtonDrawable(button2, R.drawable.button2noselector);
				} else {
					SetButtonDrawable(button2, R.drawable.button2selector);
				}

				// Listeners are bound again on each expand, because button1..button5 now point at
				// this row's buttons.
				setListener2(); // 设置监听器,每个view都能监听
				buttongrouplayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Toast.makeText(UserFavorites.this, "setVisible:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * 设置不可视区域
	 */
	private void setGone(View view) {
		// Collapses a row's button bar and resets its content background. A null view is ignored,
		// so this can be called before any row has been expanded.
		if (view != null) {
			try {

				LinearLayout indexline = (LinearLayout) view;

				LinearLayout buttongrouplayout = (LinearLayout) indexline
						.findViewById(R.id.buttongroup);

				LinearLayout contentarea = (LinearLayout) indexline
						.findViewById(R.id.contentarea);
				contentarea.setBackgroundColor(0xFFFFFF);

				buttongrouplayout.setVisibility(View.GONE);

			} catch (Exception e) {
				Toast.makeText(UserFavorites.this, "setGone:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Binds refresh to the header layout and load-more to the footer button; it is called at the
	 * end of onCreate, after both are built.
	 */
	private void setListener() {
		reflashLayout.setOnClickListener(button_reflashListener);
		textFooter.setOnClickListener(buttonFooterListener);
	}

	private void setListener2() {
		button1.setOnClickListener(button1_listener);
		button2.setOnClickListener(button2_listener);
		button3.setOnClickListener(button3_listener);
		button4.setOnClickListener(button4_listener);
	}

	/**
	 * Adds the same five entries every time; item ids 0 to 4 are matched in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("请选择");
		menu.add(0, 0, 0, "回复");
		menu.add(0, 1, 0, "转发");
		menu.add(0, 2, 0, "收藏");
		menu.add(0, 3, 0, "删除");
		menu.add(0, 4, 0, "取消");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		// Reply sends the root reply flag, as button1 does.
		case 0: // 回复
			replytype = "0";

			intent.setClass(UserFavorites.this, PostMessage.class);
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);

			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// Retweet with comment sends the same fields as reply, with replytype 1 and no root reply
		// flag.
		case 1: // 转发
			replytype = "1";
			intent.setClass(UserFavorites.this, PostMessage.class);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", orgn_text);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_id", orgn_id);

			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// Favorite posts favorites/create on the calling thread and reports the result by toast,
		// instead of going through the handler codes button3 uses.
		case 2: // 收藏
			replytype = "2";

			try {
				HttpPost httpRequest = new HttpPost("https://api.t.163.com/"
						+ "favorites/create/" + orgn_id + ".json");
				httpRequest.addHeader("Cookie", logininfo);

				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpResponse httpResponse = httpclient.execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Toast.makeText(UserFavorites.this, "收藏微博成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserFavorites.this, "收藏微博失败",
							Toast.LENGTH_SHORT).show();
				}

			} catch (ClientProtocolException e) {
				// 如果有进度条，则取消之
				if (progressDialog != null)
					progressDialog.dismiss();
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("errorinfo", "连接服务器失败");
				message.setData(data);
				httpHandler.sendMessage(message);
			} catch (IOException e) {
				// 如果有进度条，则取消之
				if (progressDialog != null)
					progressDialog.dismiss();
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("errorinfo", "连接服务器失败");
				message.setData(data);
				httpHandler.sendMessage(message);
			}
			break;
		default:
		}
		// Ids 3 and 4 reach the default branch and do nothing here before super is called.
		return super.onContextItemSelected(item);
	}

	/**
	 * Fetches the page after since_id and maps each status as getData does, except that a colon is
	 * appended to the author name and max_id is left alone. A non-200 answer leaves the body
	 * empty, so an empty list is returned. Any exception dismisses the dialog, reports through
	 * httpHandler and returns the maps built so far.
	 */
	private ArrayList<HashMap<String, Object>> getMoreData() {// 获取数据
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		try {
			String url = "https://api.t.163.com/favorites/" + screen_name +".json?count="+count;
			// With no cursor (null or empty), the request asks only for the first count statuses.
			if(since_id!=null && !"".equals(since_id))
			{
				url +="&since_id="+since_id;
			}
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.addHeader("Cookie", logininfo);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			InputStreamReader is = null;
			StringBuffer sb = new StringBuffer();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 标准输入流
				is = new InputStreamReader(httpResponse.getEntity().getContent());

				// 读取行标准输入流
				BufferedReader in = new BufferedReader(is);

				String inputLine;

				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
				}
				in.close();
			}
			JSONObject jobj = null;
			JSONArray jsonArray = null;
			// Only a body starting with "[" is parsed as a JSON array; anything else yields an
			// empty list.
			if (sb.toString().startsWith("[")) {
				try {
					jsonArray = new JSONArray(sb.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (jsonArray != null) {
				for (int index = 0; index < jsonArray.length(); index++) {
					jobj = jsonArray.getJSONObject(index);

					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("name", jobj.getJSONObject("user").get("name") + ":");// 作者
					String text = (String) jobj.get("text");

					String picurl = StringUtils.getPicURL(text);

					map.put("text", text);
					if (!"".equals(picurl)) {
						map.put("isimage", R.drawable.isimage);
					} else {
						map.put("isimage", "");
					}
					// 是否收藏 R.drawable.favorited
					if (jobj.getBoolean("favorited") == true) {
						map.put("favorited", R.drawable.favorited);
					} else {
						map.put("favorited", "");
					}
					String created_at = STimeUtils.getCreated_at(jobj.getString("created_at"));
					map.put("created_at", created_at);

					String profileimgurl = StringUtils.PROFILE_IMG_URLSUFFIX+ jobj.getJSONObject("user").getString("profile_image_url");
					if(profileimgurl!=null && !"".equals(profileimgurl))
					{
						byte[] imagedata = appdata.getImagesdata().get(StringUtils.getRealImgUrl(profileimgurl));
						if(imagedata!=null)
						{
							map.put("USER_profile_image_url", imagedata);
						}
						else
						{
							byte[] cachedimage = appdata.getImageCache().get(StringUtils.getRealImgUrl(profileimgurl));
							if(cachedimage!=null){
								map.put("USER_profile_image_url",cachedimage);
							}
							else{
								map.put("USER_profile_image_url", profileimgurl);	
							}
						}
					}
					else
					{
						map.put("USER_profile_image_url", R.drawable.defaultimage);
					}

					map.put("picurl", picurl);// 微博配图
					map.put("id", "" + jobj.get("id"));
					map.put("user.id", "" + jobj.getJSONObject("user").get("id"));
					map.put("user.screen_name",
							"" + jobj.getJSONObject("user").get("screen_name"));

					boolean is_retweet_by_user = jobj
							.getBoolean("is_retweet_by_user");
					String retweet_count = jobj.getString("retweet_count");
					if (is_retweet_by_user) {
						map.put("retweet", R.drawable.status_retweeted_me_icon);
					} else {
						if (!"0".equals(retweet_count)) {
							map.put("retweet", R.drawable.status_retweeted_icon);
						} else {
							map.put("retweet", "");
						}

					}

					String root_in_reply_to_user_name = jobj.getString("root_in_reply_to_user_name");
					String root_in_reply_to_status_text = jobj.getString("root_in_reply_to_status_text");
					if (root_in_reply_to_user_name != null
							&& !"null".equals(root_in_reply_to_user_name)
							&& root_in_reply_to_status_text != null
							&& !"null".equals(root_in_reply_to_status_text)) {
						map.put("rootreplyusername_text", root_in_reply_to_user_name + ":"+ root_in_reply_to_status_text);
					}
					
					// Overwritten for each status, so after the loop since_id holds the last
					// status's cursor_id. Example: cursors 90, 85, 80 leave since_id "80".
					since_id = ""+jobj.get("cursor_id");
					map.put("one_timeline", jobj);
					// 添加map
						list.add(map);
				}
			}
		} catch (Exception ex) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Message message = new Message();
			Bundle data = new Bundle();
			data.putString("errorinfo", "连接服务器失败");
			message.setData(data);
			httpHandler.sendMessage(message);
		}

		return list;

	}

	/**
	 * Fetches a page of favorites for screen_name with count, plus max_id when it is set, and
	 * converts each status into a row map with the keys the adapter binds in DataThreadHandler. It
	 * records max_id from the first status and since_id from the last. It serves the first load
	 * and refresh, and handler case 1 puts refreshed rows before the old ones.
	 */
	private ArrayList<HashMap<String, Object>> getData() {// 获取数据
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		try {
			String url = "https://api.t.163.com/"+ "favorites/"+ screen_name + ".json?count="+count;
			// The first load has an empty max_id, so no cursor is sent; later calls send the first
			// cursor_id of the previous page.
			if(max_id!=null && !"".equals(max_id))
			{
				url +="&max_id="+max_id;
			}
			Log.i("favorutes", url);
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.addHeader("Cookie", logininfo);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			InputStreamReader is = null;
			StringBuffer sb = new StringBuffer();
			// On a non-200 answer sb stays empty, so parsing is skipped below and the list comes
			// back empty.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 标准输入流
				is = new InputStreamReader(httpResponse.getEntity().getContent());

				// 读取行标准输入流
				BufferedReader in = new BufferedReader(is);

				String inputLine;

				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
				}
				in.close();
			}
			JSONObject jobj = null;
			JSONArray jsonArray = null;
			if (sb.toString().startsWith("[")) {
				try {
					jsonArray = new JSONArray(sb.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (jsonArray != null) {
				for (int index = 0; index < jsonArray.length(); index++) {
					jobj = jsonArray.getJSONObject(index);

					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("name",
							"" + jobj.getJSONObject("user").get("name"));
					// 作者
					String text = (String) jobj.get("text");

					// An empty result from StringUtils.getPicURL means no picture, so isimage gets
					// an empty string instead of the drawable id.
					String picurl = StringUtils.getPicURL(text);

					map.put("text", text);
					if (!"".equals(picurl)) {
						map.put("isimage", R.drawable.isimage);
					} else {
						map.put("isimage", "");
					}
					// 是否收藏 R.drawable.favorited
					if (jobj.getBoolean("favorited") == true) {
						map.put("favorited", R.drawable.favorited);
					} else {
						map.put("favorited", "");
					}
					String created_at = STimeUtils.getCreated_at(jobj
							.getString("created_at"));
					map.put("created_at", created_at);

					// Avatar lookup order: raw bytes from appdata.getImagesdata(), then bytes from
					// the image cache, both keyed by getRealImgUrl of the full URL, otherwise the
					// URL string itself. USER_profile_image_url therefore holds a byte[], a String
					// or a drawable id.
					String profileimgurl = StringUtils.PROFILE_IMG_URLSUFFIX+ jobj.getJSONObject("user").getString("profile_image_url");
					if(profileimgurl!=null && !"".equals(profileimgurl))
					{
						byte[] imagedata = appdata.getImagesdata().get(StringUtils.getRealImgUrl(profileimgurl));
						if(imagedata!=null)
						{
							map.put("USER_profile_image_url", imagedata);
						}
						else
						{
							byte[] cachedimage = appdata.getImageCache().get(StringUtils.getRealImgUrl(profileimgurl));
							if(cachedimage!=null){
								map.put("USER_profile_image_url",cachedimage);
							}
							else{
								map.put("USER_profile_image_url", profileimgurl);	
							}
						}
					}
					else
					{
						map.put("USER_profile_image_url", R.drawable.defaultimage);
					}

					map.put("picurl", picurl);// 微博配图
					map.put("id", "" + jobj.get("id"));
					map.put("user.id", "" + jobj.getJSONObject("user").get("id"));
					map.put("user.screen_name",
							"" + jobj.getJSONObject("user").get("screen_name"));

					// Retweet icon rule: the "me" icon when the user retweeted the status, the
					// plain icon when retweet_count is not "0", otherwise none. setretweet and
					// button2 repeat this rule.
					boolean is_retweet_by_user = jobj
							.getBoolean("is_retweet_by_user");
					String retweet_count = jobj.getString("retweet_count");
					if (is_retweet_by_user) {
						map.put("retweet", R.drawable.status_retweeted_me_icon);
					} else {
						if (!"0".equals(retweet_count)) {
							map.put("retweet", R.drawable.status_retweeted_icon);
						} else {
							map.put("retweet", "");
						}

					}

					// Root reply text is kept only when both fields are present and neither is the
					// text "null"; its presence later sets orgn_rootreply.
					String root_in_reply_to_user_name = jobj.getString("root_in_reply_to_user_name");
					String root_in_reply_to_status_text = jobj.getString("root_in_reply_to_status_text");

					if (root_in_reply_to_user_name != null
							&& !"null".equals(root_in_reply_to_user_name)
							&& root_in_reply_to_status_text != null
							&& !"null".equals(root_in_reply_to_status_text)) {
						map.put("rootreplyusername_text",
								root_in_reply_to_user_name + ":"
										+ root_in_reply_to_status_text);
					}

					// The full JSONObject is kept for the long click (retweet state and user) and
					// passed to MessageDetails as a string.
					map.put("one_timeline", jobj);
					// 添加map
					list.add(map);
					
					// Example: a page with cursors 120, 115, 110 sets max_id to "120" and since_id
					// to "110".
					if (index == 0) { //第一条的cursor_id作为max_id
						max_id = ""+jobj.get("cursor_id");
					}
					since_id = ""+jobj.get("cursor_id");
				}
			}

		} catch (Exception ex) {
			// Any failure, a JSON one included, ends the loop; rows already built are still
			// returned.
			if (progressDialog != null)
				progressDialog.dismiss();
			ex.printStackTrace();
			Message message = new Message();
			Bundle data = new Bundle();
			data.putString("errorinfo", "获取数据失败");
			message.setData(data);
			httpHandler.sendMessage(message);
		}

		return list;
	}

	/**
	 * The builders come from the parent class; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(UserFavorites.this);
			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(UserFavorites.this);
			break;
		}
		return dialog;
	}

	/**
	 * 加载收藏列表数据的线程
	 * 
	 */
	class DataThreadHandler implements Runnable {

		/**
		 * Runs on the thread started in onCreate. It loads the first page and builds the adapter,
		 * which binds each map key in the first array to the view id at the same index in the
		 * second. It then sends message 2 so the UI thread attaches the adapter.
		 */
		public void run() {
			data = getData();
			adapter = new ZennotecNormalAdapter(UserFavorites.this, data,
					R.layout.indextimeline, new String[] { "name", "text",
							"isimage", "created_at", "USER_profile_image_url",
							"retweet", "favorited", "rootreplyusername_text" },
					new int[] { R.id.name, R.id.text, R.id.isimage,
							R.id.created_at, R.id.USER_profile_image_url,
							R.id.retweetimg, R.id.favoritesimg,
							R.id.rootreplyusername_text },listView,appdata.getImageCache(),appdata.getImageLoader());

			/* 获取设置参数 */
			reflashset();
			// set_textsize is read after reflashset() has run.
			adapter.setTextsize(new Float(set_textsize));

			Message msg = new Message();
			msg.what = 2;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Disables the footer while a page loads, so repeated taps do not start overlapping requests;
	 * message 3 appends the result and enables the footer again.
	 */
	private OnClickListener buttonFooterListener = new OnClickListener() { // 查看更多
		@Override
		public void onClick(View v) {
			textFooter.setText("正在获取数据...");
			textFooter.setEnabled(false);
			new AsyncTask<String, Integer, String>() {
    			@Override  
    			protected String doInBackground(String... params) { 
					ArrayList<HashMap<String, Object>> list = getMoreData();
					
					Message msg = new Message();
					msg.what = 3;
					msg.obj = list;
					reflashormoreDataHandler.sendMessage(msg);
    				return null;
    			}   
    		}.execute("");
		}
	};
	
	/**
	 * Disables the header while getData runs; message 1 prepends the result and restores the
	 * header.
	 */
	private OnClickListener button_reflashListener = new OnClickListener(){ // 刷新
		@Override
		public void onClick(View v) {
			textHeader.setText("正在刷新,请稍候...");
			reflashLayout.setEnabled(false);
			
			new AsyncTask<String, Integer, String>() {
    			@Override  
    			protected String doInBackground(String... params) {  
    				ArrayList<HashMap<String, Object>> list = getData();
					Message msg = new Message();
					msg.what = 1;
					msg.obj = list;
					reflashormoreDataHandler.sendMessage(msg);
					return null;
    			}
    		}.execute("");
		}
	};
	
	private OnClickListener button_reflashListenermore = new OnClickListener(){ // 查看更多
		@Override
		public void onClick(View v) {
			ArrayList<HashMap<String, Object>> list = getMoreData();
			data.addAll(list);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Runs on the UI thread and applies results from background work. Codes: 1 refresh result, 2
	 * first load ready, 3 load-more result, 4 network error, 5/6 favorite removed or not, 7/8
	 * favorite added or not.
	 */
	Handler reflashormoreDataHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) 
        {	
			switch(msg.what)
			{
			case 1:
				if (data != null) { // the shown list changes on the UI thread, and not once the screen is gone
					// Prepends by copying the old rows, clearing, then adding the new rows
					// followed by the old ones. Example: old [A,B] and new [C] give [C,A,B]. The
					// same list object is kept because the adapter holds it.
					ArrayList<HashMap<String, Object>> ordata = new ArrayList<HashMap<String, Object>>();
					ordata.addAll(data);
					data.clear();
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					data.addAll(ordata);
				}
				adapter.notifyDataSetChanged();
				// Position 1 puts the first status just under the header.
				listView.setSelection(1);
				textHeader.setText("刷新");
				reflashLayout.setEnabled(true);
				break;
			case 2:
				// The adapter was built on the background thread and is attached only here, on the
				// UI thread.
				listView.setAdapter(adapter);
				listView.setSelection(0);
				/* 关闭 progressDialog */
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				break;
			case 3:
				/* 关闭 progressDialog */
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				if (data != null) { // the shown list changes on the UI thread, and not once the screen is gone
					data.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				}
				adapter.notifyDataSetChanged();
				textFooter.setText("查看更多");
				textFooter.setEnabled(true);
				break;
			case 4:
				/* 关闭 progressDialog */
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				adapter.notifyDataSetChanged();
				break;	
			case 5:		
				/* 关闭 progressDialog */
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}	
				if (data != null) { // the shown list changes on the UI thread, and not once the screen is gone
					// Removing a favorite clears the favorited icon on every entry with the same
					// id in the shared list, then drops the row at clickindex. Example: clickindex
					// 2 removes the third status.
					String microid = (String)data.get(clickindex).get("id");
					if(microid!=null && !"".equals(microid))
					{
						ArrayList<HashMap<String, Object>> indexdata = appdata.getData();
						for(int index = 0;index<indexdata.size();index++){
							String indexmicroid = (String)indexdata.get(index).get("id");
							if(microid.equals(indexmicroid)){
								indexdata.get(index).put("favorited", "");
								appdata.setBack(true);
							}
						}
					}
					data.remove(clickindex);
				}
				Toast.makeText(UserFavorites.this, "取消收藏微博成功", Toast.LENGTH_SHORT).show();	
				adapter.notifyDataSetChanged();
				break;	
			// A failed removal keeps the row and only reports the failure.
			case 6:		
				/* 关闭 progressDialog */
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}	
				Toast.makeText(UserFavorites.this, "取消收藏微博失败", Toast.LENGTH_SHORT).show();	
				break;	
			// A successful add leaves the row in place, since this list is someone else's
			// favorites.
			case 7:
				/* 关闭 progressDialog */
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}			
				Toast.makeText(UserFavorites.this, "收藏微博成功", Toast.LENGTH_SHORT).show();	
				adapter.notifyDataSetChanged();
				break;
			case 8:
				/* 关闭 progressDialog */
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				Toast.makeText(UserFavorites.this, "收藏微博失败", Toast.LENGTH_SHORT).show();
				break;	
			}
        } 
    };
}
