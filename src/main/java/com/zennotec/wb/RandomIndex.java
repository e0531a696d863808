/*
 * Shows a scrolling list of posts fetched as JSON over HTTP, sending the login cookie from shared
 * preferences as a Cookie header. onCreate starts DataThreadHandler on a background thread; it
 * calls getData, builds the adapter on the shared data list, and posts message 4 to
 * reflashormoreDataHandler, which attaches the adapter on the UI thread. The Refresh menu item
 * calls getData again with max_id and puts the newer rows in front, while the footer button calls
 * getMoreData with since_id and appends older rows; both finish through reflashormoreDataHandler.
 * A long press expands one row's action button bar, tracked by mLastView and mLastPosition, and
 * copies that row's fields into the orgn_* fields that the bar's buttons read. Any scroll state
 * change collapses the bar through timehandler, and a tap opens the details screen.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomIndex extends HttpActivity{
	/**
	 * Consecutive item ids starting at Menu.FIRST; onCreateOptionsMenu adds them and
	 * onMenuItemSelected switches on the same values.
	 */
	private static final int MENU_Write = Menu.FIRST;
	private static final int MENU_Reflash = Menu.FIRST + 1;
	private static final int MENU_Gotop = Menu.FIRST + 2;
	private static final int MENU_Search = Menu.FIRST + 3;
	private static final int MENU_Logout = Menu.FIRST + 4;
	private static final int MENU_Exit = Menu.FIRST + 5;
	/**
	 * Ids passed to showDialog and turned into dialogs in onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
	private static String TAG = "NETEASE_RandomIndex";
	private Cursor cursor;
	/**
	 * JSON of the last long-pressed row, parsed in the long-press listener; button4_listener reads
	 * the user id and name from it, so it is null until the first long press.
	 */
	private JSONObject one_timeline;
	private ListView listView;
	/**
	 * Backing list shared with the adapter. Refresh and "more" change this same instance in place
	 * so the adapter sees the change. It is null until the first load finishes and again after
	 * onDestroy, and getData tests it to tell the first load from a refresh.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private ProgressDialog progressDialog = null;
	private ZennotecNormalAdapter adapter;
	/**
	 * Sent as the num query parameter by both getData and getMoreData.
	 */
	private int count = 30;
	/**
	 * Cursor of the newest row, written by getData from the first array element. While empty, no
	 * max_id parameter is sent, which is the case on the first load.
	 */
	private String max_id = "";
	/**
	 * Cursor of the oldest loaded row. The first load and every getMoreData row overwrite it, so
	 * after a loop it holds the last element's cursor_id, and the next "more" request continues
	 * from there.
	 */
	private String since_id;
	// 记录上次双击的listview的Item
	@SuppressWarnings("unused")
	private int doubleclickitem = -1;
	private LinearLayout loadingLayout;
	private Button buttonFooter;
	private String logininfo;
	/**
	 * True when the selected row carries a root reply text. It is reset before each long press or
	 * tap and passed on to compose, reply and details screens.
	 */
	private boolean orgn_rootreply = false;
	/**
	 * Retweet and comment counts of the last pressed row, kept as strings. button1_listener
	 * compares commentscount with "0" to pick between composing and listing replies.
	 */
	private String retweetcount = "0";
	private String commentscount = "0";
	/**
	 * Row whose button bar is expanded. A position of -1 means no row is expanded.
	 */
	private View mLastView;// 上次展开的视图
	private int mLastPosition = -1;// 上次展开的位置
	private int clickindex=0;
	private Button button1, button2, button3, button4,button5;
	/**
	 * Values copied from the pressed row, mostly by the long-press listener, and read later by the
	 * action buttons.
	 */
	private String orgn_id,orgn_text,orgn_name,orgn_imgurl,orgn_timeline,orgn_indexid,replytype;

	/**
	 * Message 1 collapses the expanded row and clears the position. The scroll listener sends it
	 * on every scroll state change, so scrolling always closes the bar.
	 */
	Handler timehandler = new Handler() {
		@Override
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
	 * Must run after setContentView, otherwise findViewById finds nothing.
	 */
	private void findViewsById(){
		listView = (ListView) this.findViewById(R.id.randomtimeline);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Write, 0, getResources().getText(R.string.MENU_Write)).setIcon(R.drawable.menu_write);
		menu.add(0, MENU_Reflash, 1, getResources().getText(R.string.MENU_Reflash)).setIcon(R.drawable.menu_reflash);
		menu.add(0, MENU_Gotop, 2, getResources().getText(R.string.MENU_Gotop)).setIcon(R.drawable.menu_gotop);
		menu.add(0, MENU_Search, 3, getResources().getText(R.string.MENU_Search)).setIcon(R.drawable.menu_search);
		menu.add(0, MENU_Logout, 4, getResources().getText(R.string.MENU_Logout)).setIcon(R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			intent.setClass(RandomIndex.this, PostMessage.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
			break;
		case MENU_Reflash:
			// Refresh scrolls to the top and shows a cancelable progress dialog, then fetches on a
			// background thread.
			listView.setSelection(0);
			progressDialog = ProgressDialog.show(RandomIndex.this, "","正在获取数据...", true, true);
			new AsyncTask<String, Integer, ArrayList<HashMap<String, Object>>>() {
				@Override
				protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
					// Because max_id is set by now, getData asks only for rows newer than the
					// current top, and moves max_id up to the newest row it receives.
					return getData();
				}
				@Override
				protected void onPostExecute(ArrayList<HashMap<String, Object>> list) {
					// the shown list changes on the UI thread: not before the first load has made the adapter, nor after destroy
					if (data == null || adapter == null)
						return;
					// Puts the new rows in front while keeping the same list instance: the old
					// rows are copied out, then the list is cleared and refilled. For example, old
					// [A, B] and new [X] give [X, A, B]. On a failed fetch the list is empty, so
					// data keeps its old content.
					ArrayList<HashMap<String, Object>> ordata = new ArrayList<HashMap<String, Object>>();
					ordata.addAll(data);
					data.clear();
					data.addAll(list);
					data.addAll(ordata);
					// 通知界面更新
					Message msg = new Message();
					msg.what = 1;
					// Message 1 dismisses the dialog, notifies the adapter and scrolls back to the
					// top.
					reflashormoreDataHandler.sendMessage(msg);
				}
			}.execute("");
			break;
		case MENU_Gotop:
			listView.setSelection(0);
			break;
		case MENU_Search:
			intent.setClass(RandomIndex.this, SecondSearch.class);
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			this.startActivity(intent);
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

	@Override
	protected void onDestroy() {
		// Clearing and nulling data makes late refresh or "more" results skip their update.
		super.onDestroy();
		if (data != null) {
			Log.i(TAG, "data.size=" + data.size());
			data.clear();
			data = null;
			Log.i(TAG, "data is clear()");
		}
		Log.i(TAG, "onDestroy");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.randomindex);
		findViewsById();
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,MODE_PRIVATE);
		// The stored cookie, or an empty string if none is saved. It is sent as the Cookie header
		// on every request here and handed to other screens.
		this.logininfo=share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		//footerview
		this.buttonFooter = new Button(this);
		this.buttonFooter.setBackgroundResource(R.drawable.moreshowselector);
		this.buttonFooter.setText("查看更多");
		this.loadingLayout = new LinearLayout(this);
		this.loadingLayout.addView(buttonFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		this.loadingLayout.setGravity(Gravity.CENTER);
		this.listView.addFooterView(loadingLayout);		
		// Stays up until message 4 arrives. It can also be dismissed by the user, and the error
		// paths in getData dismiss it too.
		progressDialog = ProgressDialog.show(RandomIndex.this, "","正在获取数据...", true, true);
		progressDialog.setCancelable(true);
		// The first load runs on a plain thread; the adapter is built there and attached on the UI
		// thread through message 4.
		Thread thread = new Thread(new DataThreadHandler());
		thread.start();
		
		
		// Copies the row's fields into the orgn_* fields, then toggles the button bar. A different
		// position expands the new row and collapses the previous one; the same position collapses
		// it again. For example, long pressing rows 3 and then 5 leaves only row 5 open with
		// mLastPosition 5, and pressing 5 again sets it back to -1.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				try{
                 Map<String, Object> map=(Map<String, Object>) parent.getAdapter().getItem(position);
				 RandomIndex.this.orgn_text=""+map.get("text");
				 RandomIndex.this.orgn_name=""+map.get("user.screen_name");
				 RandomIndex.this.orgn_rootreply=false;
				 if(map.get("rootreplyusername_text")!=null)
					 RandomIndex.this.orgn_rootreply=true;
				 RandomIndex.this.clickindex =position;
				 // Re-parses the stored JSONObject from its string form to get the post id. Any
				 // failure here, such as a missing id, ends in the catch below and shows a toast.
				 RandomIndex.this.one_timeline=StringUtils.StringToJson(""+map.get("one_timeline"));
				 RandomIndex.this.orgn_id=""+one_timeline.getString("id");
				 RandomIndex.this.orgn_imgurl=""+map.get("picurl");
				 RandomIndex.this.orgn_timeline=""+map.get("one_timeline");
				 RandomIndex.this.orgn_indexid=""+position;
				 RandomIndex.this.retweetcount=""+map.get("retweet_count");
				 RandomIndex.this.commentscount=""+map.get("comments_count");
	                if (position != RandomIndex.this.mLastPosition) {
	                	RandomIndex.this.setVisible(view,RandomIndex.this.retweetcount,RandomIndex.this.commentscount);
	                	if(RandomIndex.this.mLastPosition>-1){
	                	 setGone(RandomIndex.this.mLastView);
	                	}
	                	RandomIndex.this.mLastPosition=position;
	                	RandomIndex.this.mLastView=view;
	                } else {
	                	RandomIndex.this.setGone(RandomIndex.this.mLastView);
	                	RandomIndex.this.mLastPosition=-1;
	                } 
				}
				catch(Exception e){
					Toast.makeText(RandomIndex.this, "异常:"+e.toString(), Toast.LENGTH_SHORT).show();
				}
				// Returning true marks the long press as handled.
				return true;
			}	
		});
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Opens the details screen with the row's values. Each value is joined to "" first, so
			// a missing key is passed on as the text "null".
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				try{
				Map<String, Object> map=(Map<String, Object>) parent.getAdapter().getItem(position);
				String USER_profile_image_url=""+map.get("USER_profile_image_url");
				String name=""+map.get("user.screen_name");
				String text=""+map.get("text");
				String created_at=""+map.get("created_at");
				String imgurl=""+map.get("picurl");
				String one_timeline=""+map.get("one_timeline");
				RandomIndex.this.orgn_imgurl=""+map.get("picurl");
				RandomIndex.this.orgn_timeline=""+map.get("one_timeline");
				RandomIndex.this.orgn_indexid=""+position;
				RandomIndex.this.retweetcount=""+map.get("retweet_count");
				RandomIndex.this.commentscount=""+map.get("comments_count");
				Intent intent = new Intent();
				intent.setClass(RandomIndex.this, MessageDetails.class);
				Bundle bundle = new Bundle();
				bundle.putString("Logininfo", logininfo);
				bundle.putString("USER_profile_image_url", USER_profile_image_url);
				bundle.putString("name", name);
				bundle.putString("text", text);
				bundle.putString("created_at", created_at);
				bundle.putString("imgurl", imgurl);
				bundle.putString("one_timeline", one_timeline);
				bundle.putString("timeline_index", ""+position);
				bundle.putString("retweetcount", RandomIndex.this.retweetcount);
				bundle.putString("commentscount", RandomIndex.this.commentscount);
				// Taps also reset and recompute the root-reply flag, so it matches the tapped row
				// rather than the last long-pressed one.
				RandomIndex.this.orgn_rootreply=false;
				if(map.get("rootreplyusername_text")!=null)
					RandomIndex.this.orgn_rootreply=true;
				bundle.putBoolean("orgn_rootreply", RandomIndex.this.orgn_rootreply);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			catch(Exception e){
				Toast.makeText(RandomIndex.this, "处理异常:"+e.toString(), Toast.LENGTH_SHORT).show();
			}
		  }
		});
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				RandomIndex.this.listView.setVerticalScrollBarEnabled(true);
				// 发消息 SCROLL_FINISH
				Message message = new Message();
				message.what = 1;
	            timehandler.sendMessage(message);
				if (scrollState == SCROLL_STATE_IDLE) {
					RandomIndex.this.listView.setVerticalScrollBarEnabled(false);
				}
			}
		});
		setListener();
	}
	
	/**
	 * Expands one row: it looks up the button group and content area inside the row view, tints
	 * the content area, and labels the first two buttons with their counts; for example, a retweet
	 * count of "12" gives the repost label followed by "(12)". The button fields are pointed at
	 * this row's buttons before setListener2 attaches their listeners. All five buttons are made
	 * non-focusable so the row still receives item clicks. Any failure to find a view is shown as
	 * a toast.
	 */
	private void setVisible(View view,String retweetcount,String commentscount) {
		if (view != null) {
			try{
            LinearLayout listitemlayout=(LinearLayout)view;
            LinearLayout buttongrouplayout = (LinearLayout) listitemlayout.findViewById(R.id.buttongroup);
            LinearLayout contentarea = (LinearLayout) listitemlayout.findViewById(R.id.contentarea);
            contentarea.setBackgroundColor(0xFFE0F1FB);
            button1 = (Button) buttongrouplayout.findViewById(R.id.button1);
			button2 = (Button) buttongrouplayout.findViewById(R.id.button2);
			button3 = (Button) buttongrouplayout.findViewById(R.id.button3);
			button4 = (Button) buttongrouplayout.findViewById(R.id.button4);
			button5 = (Button) buttongrouplayout.findViewById(R.id.button5);
			button5.setVisibility(View.GONE);
			button2.setText(getString(R.string.text_xtrans)+"("+retweetcount+")");
			button1.setText(getString(R.string.text_xreply)+"("+commentscount+")");
			button1.setFocusable(false);
			button2.setFocusable(false);
			button3.setFocusable(false);
			button4.setFocusable(false);
			button5.setFocusable(false);
			setListener2();
			buttongrouplayout.setVisibility(View.VISIBLE);
			}
			catch(Exception e){
				Toast.makeText(RandomIndex.this, "setVisible:"+e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Undoes setVisible: the content background becomes transparent and the button group is
	 * hidden. A null view, as at start-up, does nothing.
	 */
	private void setGone(View view) {
		if (view != null) {
			try {
				LinearLayout listitemlayout = (LinearLayout) view;
				LinearLayout buttongrouplayout = (LinearLayout) listitemlayout.findViewById(R.id.buttongroup);
				LinearLayout contentarea = (LinearLayout) listitemlayout.findViewById(R.id.contentarea);
				contentarea.setBackgroundColor(0x00FFFFFF);
				buttongrouplayout.setVisibility(View.GONE);
			} catch (Exception e) {
				Toast.makeText(RandomIndex.this, "setGone:"+e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setListener() {
		buttonFooter.setOnClickListener(buttonFooterListener);
	}
	/**
	 * Attaches listeners to whichever buttons setVisible found last. button5 is hidden there and
	 * gets no listener here.
	 */
	private void setListener2(){
		button1.setOnClickListener(button1_listener);
		button2.setOnClickListener(button2_listener);
		button3.setOnClickListener(button3_listener);
		button4.setOnClickListener(button4_listener);
	}
	/**
	 * Opens the compose screen and passes only the login cookie.
	 */
	private OnClickListener button_postListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(RandomIndex.this, PostMessage.class);
			Bundle bundle = new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	/**
	 * With a comment count of "0", opens the compose screen as a reply (replytype "0") on the
	 * pressed post. Otherwise it opens the reply list, passing whatever replytype currently holds;
	 * only this compose branch and button2_listener set it.
	 */
	private OnClickListener button1_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(commentscount.equals("0")){
			   Intent intent = new Intent();
			   Bundle bundle = new Bundle();
			   intent.setClass(RandomIndex.this, PostMessage.class);
		   	   replytype="0";
			   bundle.putString("Logininfo",logininfo);
			   bundle.putBoolean("rootreply", orgn_rootreply);
			   bundle.putString("replytype", replytype);
			   bundle.putString("orgn_text", orgn_text);
			   bundle.putString("orgn_name", orgn_name);
			   bundle.putString("orgn_id", orgn_id);
			   intent.putExtras(bundle);
			   startActivity(intent);		
			}
			else{
			   Intent intent = new Intent();
			   Bundle bundle = new Bundle();
			   intent.setClass(RandomIndex.this, IndexReplyList.class);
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
	 * Collapses the bar, then opens the compose screen with replytype "1" and the original post's
	 * id, name and text.
	 */
	private OnClickListener button2_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition=-1;
			Intent intent = new Intent();
		    Bundle bundle = new Bundle();
		    intent.setClass(RandomIndex.this, PostMessage.class);
		    replytype="1";
		    bundle.putString("replytype",replytype);
		    bundle.putBoolean("rootreply", orgn_rootreply);
		    bundle.putString("orgn_id", orgn_id);
		    bundle.putString("orgn_name", orgn_name);
		    bundle.putString("orgn_text", orgn_text);
		    intent.putExtras(bundle);
		    startActivity(intent);
		}
	};
	
	/**
	 * Collapses the bar, then sends message 6 from a background task. The handler runs case 6 on
	 * the UI thread, and case 6 starts its own thread for the request.
	 */
	private OnClickListener button3_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition=-1;
			new AsyncTask<String, Integer, String>(){
				@Override
				protected String doInBackground(String... params) {
					Message msg=new Message();
					msg.what=6;
					reflashormoreDataHandler.sendMessage(msg);
					return null;
				} 
			}.execute("");
		}
	};
	
	/**
	 * Opens the user info screen with the id and name from the pressed row's user object. If
	 * either key is missing in the JSON, a toast is shown instead.
	 */
	private OnClickListener button4_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
			setGone(mLastView);
			mLastPosition=-1;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(RandomIndex.this, IndexUserInfo.class);
	        bundle.putString("userid", one_timeline.getJSONObject("user").getString("id"));
	        bundle.putString("username", one_timeline.getJSONObject("user").getString("name"));
	        intent.putExtras(bundle);
	        startActivity(intent);
			}
			catch(JSONException e){
				Toast.makeText(RandomIndex.this, "获取用户信息异常", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Opens the details screen from the stored image URL, timeline JSON and list index.
	 */
	private OnClickListener button5_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setGone(mLastView);
			mLastPosition=-1;
			Intent intent = new Intent();
			intent.setClass(RandomIndex.this, MessageDetails.class);
			Bundle bundle = new Bundle();
			bundle.putString("Logininfo", logininfo);
			bundle.putString("imgurl", orgn_imgurl);
			bundle.putString("one_timeline", orgn_timeline);
			bundle.putString("timeline_index", orgn_indexid);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/*
	 * 获取更多数据
	 */
	private OnClickListener buttonFooterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			buttonFooter.setText("正在获取数据...");
			buttonFooter.setEnabled(false);
		     new AsyncTask<String, Integer, ArrayList<HashMap<String, Object>>>(){
			    @Override
			    protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
			    	return getMoreData();
			    }
			    @Override
			    protected void onPostExecute(ArrayList<HashMap<String, Object>> list) {
			    	// the shown list changes on the UI thread
			    	if (list != null&&(!list.isEmpty())&&data!=null) {
			    		data.addAll(list);
			    	}
			    	Message msg=new Message();
			    	msg.what=3;
			    	reflashormoreDataHandler.sendMessage(msg);
			    }
		     }.execute("");
		}
	};
	
	/**
	 * Created on the UI thread, so every case runs there. Case 1 ends a refresh, 2 scrolls to the
	 * top, 3 ends a "more" load, 4 attaches the adapter after the first load, 5 reposts and 6 adds
	 * a favorite.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Needs the adapter from the first load; the refresh callback only sends this
				// message once the adapter exists.
				adapter.notifyDataSetChanged();
				listView.setSelection(0);
				break;
			case 2:
				listView.setSelection(0);
				break;
			case 3:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				adapter.notifyDataSetChanged();
				buttonFooter.setText("查看更多");
				buttonFooter.setEnabled(true);
				break;
			case 4:
				// Attaching the adapter here, on the UI thread, is what first shows the rows built
				// by DataThreadHandler.
				listView.setAdapter(adapter);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// Posts a repost request for orgn_id with the cookie. Status 200 shows the success
			// toast and any other status the failure toast. Connection errors dismiss the dialog
			// and pass errorinfo to httpHandler, which this class inherits.
			case 5: //转发微博
				try {
					HttpPost httpRequest = new HttpPost("https://t.qingdaonews.com/api/iphone/retweet.php?id="
							+ orgn_id + "&source=Android客户端");
					httpRequest.addHeader("Cookie", logininfo);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// 成功
						Toast.makeText(RandomIndex.this, "转发微博成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RandomIndex.this, "转发微博失败",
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
			case 6: //收藏微博
				// The request runs on a new thread. The status code is copied into a final local
				// so the UI-thread runnable can read it and show the toast there.
				new Thread() {
					@Override
					public void run() {
						try {
							HttpPost httpRequest = new HttpPost("https://api.t.163.com/favorites/create/"
									+ orgn_id + ".json");
							httpRequest.addHeader("Cookie", logininfo);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							HttpResponse httpResponse = httpclient.execute(httpRequest);
							final int statuscode = httpResponse.getStatusLine().getStatusCode();
							runOnUiThread(new Runnable() {
								public void run() {
									if (statuscode == 200) {
										Toast.makeText(RandomIndex.this, "收藏微博成功", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(RandomIndex.this, "收藏微博失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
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
					}
				}.start();
			break;
			}
		}
	};
	
	/*
	 * 获取更多数据
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList<HashMap<String, Object>> getMoreData() {
		// Builds the URL from num and since_id, then joins the response lines without line breaks.
		// If the status is not 200, the buffer stays empty, parsing "" throws, and the catch
		// reports "连接服务器失败" and returns an empty list. An error midway returns the rows parsed so
		// far.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			String url = "https://t.qingdaonews.com/api/iphone/cont.php?num="+ count;
			if (since_id != null && !"".equals(since_id)) {
				url = url + "&since_id=" + since_id;
			}
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.addHeader("Cookie", logininfo);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StringBuffer sb = new StringBuffer();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
				BufferedReader in = new BufferedReader(is);
				while (true) {
					String inputLine = in.readLine();
					if (inputLine == null)
						break;
					sb.append(inputLine);
				}
				in.close();
			}
			JSONArray jsonArray = new JSONArray(sb.toString());
			for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
				JSONObject jobj = jsonArray.getJSONObject(index);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Each element becomes one row map whose keys match the adapter's from array, plus
				// extra keys read by the click listeners.
				map.put("name", jobj.getJSONObject("user").get("name") + ":");
				String text = (String) jobj.get("text");
				String picurl = StringUtils.getPicURL(text);
				map.put("text", text);
				// isimage holds the drawable id when the text contains a picture URL, and ""
				// otherwise.
				if (!"".equals(picurl)) {
					map.put("isimage", R.drawable.isimage);
				} else {
					map.put("isimage", "");
				}
				String created_at = STimeUtils.getCreated_at(""+jobj.get("created_at"));
				map.put("created_at", created_at);
				// An empty avatar URL gets the default drawable id. Otherwise the avatar's cached
				// bytes from appdata are used when present, or else the prefixed URL string.
				if ("".equals(jobj.getJSONObject("user").getString("profile_image_url"))) {
					map.put("USER_profile_image_url", R.drawable.defaultimage);
				} else{
					String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX+ jobj.getJSONObject("user").get("profile_image_url");
                    byte[] imagedata=appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
                    if(imagedata==null){
                      map.put("USER_profile_image_url", imageurl);  
                    }
                    else{
                    	map.put("USER_profile_image_url", imagedata);
                    }
					
					
				}	
				map.put("picurl", picurl);
				map.put("retweet_count", jobj.getString("retweet_count"));
				map.put("comments_count", jobj.getString("comments_count"));
				map.put("id", ""+jobj.get("id"));
				map.put("user.id", ""+jobj.getJSONObject("user").get("id"));
				map.put("user.screen_name", ""+jobj.getJSONObject("user").get("screen_name"));
				// getString throws if the key is missing, and a JSON null comes back as the text
				// "null"; that is why both values are compared with "null". For example, name "a"
				// and text "b" give "a:b".
				String root_in_reply_to_user_name=jobj.getString("root_in_reply_to_user_name");
				String root_in_reply_to_status_text=jobj.getString("root_in_reply_to_status_text");
				if(root_in_reply_to_user_name!=null&&(!"null".equals(root_in_reply_to_user_name))&&root_in_reply_to_status_text!=null&&(!"null".equals(root_in_reply_to_status_text)))
					map.put("rootreplyusername_text",root_in_reply_to_user_name+":"+root_in_reply_to_status_text);
				//最后一条记录
				since_id="" + jobj.get("cursor_id");
                // The JSONObject itself is stored; the long-press listener later re-parses its
                // string form.
                map.put("one_timeline", jobj);
				list.add(map);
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
		return list;
	}
	/*
	 * 向服务器获取微博数据
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		// Same request and parsing as getMoreData, but it pages with max_id and updates max_id and
		// since_id as the comments in the loop describe. Errors return an empty or partial list
		// after reporting through httpHandler.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			String url = "https://t.qingdaonews.com/api/iphone/cont.php?num="+ count;
			if (max_id != null && !"".equals(max_id)) {
				url = url + "&max_id=" + max_id;
			}
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.addHeader("Cookie", logininfo);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StringBuffer sb = new StringBuffer();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
				BufferedReader in = new BufferedReader(is);
				while (true) {
					String inputLine = in.readLine();
					if (inputLine == null)
						break;
					sb.append(inputLine);
				}
				in.close();
			}
			JSONArray jsonArray = new JSONArray(sb.toString());
			for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
				JSONObject jobj = jsonArray.getJSONObject(index);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", jobj.getJSONObject("user").get("name") + ":");
				String text = (String) jobj.get("text");
				String picurl = StringUtils.getPicURL(text);
				map.put("text", text);  
				if (!"".equals(picurl)) {
					map.put("isimage", R.drawable.isimage);
				} else {
					map.put("isimage", "");
				}
				map.put("retweet_count", jobj.getString("retweet_count"));
				map.put("comments_count", jobj.getString("comments_count"));
				String created_at = STimeUtils.getCreated_at(""+jobj.get("created_at"));
				map.put("created_at", created_at);
				if ("".equals(jobj.getJSONObject("user").getString("profile_image_url"))) {
					map.put("USER_profile_image_url", R.drawable.defaultimage);
				} else { 
					String imageurl=StringUtils.PROFILE_IMG_URLSUFFIX+jobj.getJSONObject("user").get("profile_image_url");
                    byte[] imagedata=appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
                    if(imagedata==null){
                      map.put("USER_profile_image_url",imageurl);  
                    }
                    else{
                      map.put("USER_profile_image_url",imagedata); 	
                    }
				}
				map.put("picurl", picurl);
				map.put("id", ""+jobj.get("id"));
				map.put("user.id", ""+jobj.getJSONObject("user").get("id"));
				map.put("user.screen_name", ""+jobj.getJSONObject("user").get("screen_name"));
				String root_in_reply_to_user_name=jobj.getString("root_in_reply_to_user_name");
				String root_in_reply_to_status_text=jobj.getString("root_in_reply_to_status_text");
				if(root_in_reply_to_user_name!=null&&(!"null".equals(root_in_reply_to_user_name))&&root_in_reply_to_status_text!=null&&(!"null".equals(root_in_reply_to_status_text)))
					map.put("rootreplyusername_text",root_in_reply_to_user_name+":"+root_in_reply_to_status_text);
                map.put("one_timeline", jobj);
				list.add(map);
				if (index == 0) // the newest: Refresh asks for what is newer
					max_id = "" + jobj.get("cursor_id");
				//最后一条记录
				if (data == null) // first load only: a Refresh keeps the end of the list
					since_id="" + jobj.get("cursor_id");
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
		return list;
	}
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT: // 注销
			dialog = buildLogoutDialog(RandomIndex.this);
			break;
		case DIALOG_EXIT: // 退出
			dialog = buildExitDialog(RandomIndex.this);
			break;
		}
		return dialog;
	}

	/**
	 * Runs off the UI thread. While getData runs, data is still null, so the first load sets
	 * since_id. data is assigned before the adapter is created, and the adapter wraps that same
	 * list; the rows are then shown on the list view passed to it.
	 */
	class DataThreadHandler implements Runnable {
		public void run() {
			data = getData();
			adapter = new ZennotecNormalAdapter(RandomIndex.this, data,R.layout.randomtimeline, new String[] {"user.screen_name", "text", "isimage","created_at", "USER_profile_image_url","rootreplyusername_text",},
					new int[] { R.id.name, R.id.text, R.id.isimage,R.id.created_at, R.id.USER_profile_image_url,R.id.rootreplyusername_text },listView,appdata.getImageCache(),appdata.getImageLoader());
			reflashset();
			// Applies the text size to the adapter before it is attached.
			adapter.setTextsize(new Float(set_textsize));
			// 通知界面设置适配器
			Message msg = new Message();
			// Message 4 attaches the adapter and dismisses the progress dialog on the UI thread.
			msg.what = 4;
			reflashormoreDataHandler.sendMessage(msg);
		}
	}
}
