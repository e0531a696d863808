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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMicroBlog extends HttpActivity{
	private static String TAG="NETEASE_UserMicroBlog";
	/**
	 * userid is the owner of the shown timeline, taken from the intent extras. USERID is the
	 * logged-in account, read from shared preferences; button2_listener compares it with
	 * orgn_userid.
	 */
	private String userid="";
	private String USERID="";
	private String USERNAME="";
	private String screen_name="";
	private TextView Text_Myindexame;
	/**
	 * Cookie string read at login; every HTTP request made here sends it as the Cookie header.
	 */
	private String logininfo;
	/**
	 * Value passed on to the compose and reply-list screens: "0" for a reply, "1" for a retweet,
	 * "2" after a favorite from the context menu. It stays null until one of those paths sets it.
	 */
	private String replytype;
	/**
	 * True when the selected row's map has a "rootreplyusername_text" entry. The long-press and
	 * click handlers both recompute it.
	 */
	private boolean orgn_rootreply=false;
	private ListView listView;
	private LinearLayout reflashLayout;
	private LinearLayout loadingLayout;
	private Button textFooter;
	private TextView textHeader;
	private ZennotecNormalAdapter adapter;
	/**
	 * Stays true until the header is tapped for the first time. While it is true, getData
	 * overwrites since_id with every row's cursor_id, so after the first load since_id holds the
	 * last row's cursor.
	 */
	private boolean firsttime = true;
	private ProgressDialog progressDialog = null;
	/**
	 * isretweet, retweetcount and commentscount come from the long-pressed row's JSON.
	 * button2_listener flips isretweet before its request, and case 5 flips it back if the server
	 * answers with anything but 200.
	 */
	private boolean isretweet=false;
	private String retweetcount="0";
	/**
	 * cursor_id of the first row returned by the latest getData call. The next refresh sends it as
	 * max_id.
	 */
	private String max_id="";
	/**
	 * Cursor sent by getMoreData. getMoreData sets it to the cursor_id of each row it parses, so
	 * after a page it holds the last row's cursor.
	 */
	private String since_id;
	/**
	 * Page size sent as the count parameter of both timeline requests.
	 */
	private int count=10;
	private String commentscount="0";
	private static final int MENU_Write = 1;
	private static final int MENU_Reflash = 2;
	private static final int MENU_Gotop = 3;
	private static final int MENU_Search = 4;
	private static final int MENU_Logout = 5;
	private static final int MENU_Exit = 6;
	private int doubleclickitem=-1;
	/**
	 * Backing list shared with the adapter. onDestroy sets it to null, and that null tells the
	 * handler the screen is gone.
	 */
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Snapshot of the row last long-pressed. The strip buttons and the context menu read these
	 * fields instead of the row view.
	 */
	private String orgn_text;
	private String orgn_id;
	private String orgn_name;
	private String orgn_userid="";
	private String orgn_timeline;
	private String orgn_indexid;
	private String orgn_imgurl;
	/**
	 * ListView position of the long-pressed row. Position 0 is the refresh header, so the matching
	 * entry in data is clickindex-1; for example, position 3 maps to data.get(2).
	 */
	private int clickindex=0;
	/**
	 * Position whose button strip is open, or -1 when no strip is open. mLastView holds that row's
	 * view so the strip can be closed later.
	 */
	private int mLastPosition=-1;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private JSONObject one_timeline;
	private View mLastView;
	/**
	 * Message 1 closes the open button strip and clears mLastPosition. The scroll listener sends
	 * it on each scroll state change, so a strip never stays attached to a row view the list is
	 * about to reuse.
	 */
	Handler timehandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				setGone(mLastView);
				mLastPosition=-1;
				break;
			}
			super.handleMessage(msg);
		}
	};
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
    /**
     * Menu.add takes group, item id, order and title. The ids are the MENU_ constants that
     * onMenuItemSelected switches on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_Write, 0, getResources().getText(R.string.MENU_Write)).setIcon(R.drawable.menu_write);
        menu.add(0, MENU_Gotop, 2, getResources().getText(R.string.MENU_Gotop)).setIcon(R.drawable.menu_gotop);
        menu.add(0, MENU_Search, 3, getResources().getText(R.string.MENU_Search)).setIcon(R.drawable.menu_search);
        menu.add(0, MENU_Logout, 4, getResources().getText(R.string.MENU_Logout)).setIcon(R.drawable.menu_logout);
        menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
        return true;
    }

    /**
     * Compose and Search open other screens; Search passes the cookie as "Logininfo". Logout and
     * Exit go through showDialog, which builds the dialog in onCreateDialog.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        super.onMenuItemSelected(featureId, item);
        Intent intent = new Intent();
		Bundle bundle=new Bundle(); 
        switch (item.getItemId())
        {
        case MENU_Write:
        	intent.setClass(UserMicroBlog.this, PostMessage.class);
    		intent.putExtras(bundle);
    		this.startActivity(intent);
        break;
        case MENU_Gotop:
        	// Position 1 is the first timeline row, because position 0 is the refresh header.
        	listView.setSelection(1);
        break;
        case MENU_Search:
        	intent.setClass(UserMicroBlog.this, SecondSearch.class);
        	bundle.putString("Logininfo", logininfo);
    		intent.putExtras(bundle);
    		this.startActivity(intent);
        break;
        case MENU_Logout:
        	showDialog(DIALOG_LOGOUT);
        break;
        case MENU_Exit:
        	showDialog(DIALOG_EXIT);//exit
        break;
        }
        return true;
    }
    
    private void findViewsById(){
    	listView=(ListView)this.findViewById(R.id.timeline);
    	Text_Myindexame=(TextView)this.findViewById(R.id.myindex_name);
    }
    /**
     * Clearing and nulling data makes any fetch that finishes after this leave the list alone,
     * because the handler cases check for null.
     */
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	if(data!=null)
    	{
    		Log.i(TAG,"data.size="+data.size());
			data.clear();
    		data=null;
    		Log.i(TAG,"data is clear()");
    	}
    	Log.i(TAG, "onDestroy");
    }
	/**
	 * The order of steps matters here. The header and footer must be in the list before the
	 * adapter is set, which happens later in handler case 4. The progress dialog stays up until
	 * case 4 or a fetch error dismisses it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indexuserlist);
		findViewsById();
		
		// The extras must carry "username", "screen_name" and "userid". The cookie and the account
		// id come from the login preferences; a missing preference gives an empty string.
		SharedPreferences share=this.getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE); 
		Bundle bundle=this.getIntent().getExtras();
		USERID=share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		USERNAME=bundle.getString("username");
		screen_name=bundle.getString("screen_name");
		userid=bundle.getString("userid");
		logininfo=share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		
		Text_Myindexame.setText(USERNAME);
		textFooter = new Button(this);
		textFooter.setBackgroundResource(R.drawable.moreshowselector);
		textFooter.setText("查看更多");
		
		textHeader = new TextView(this);
		textHeader.setText("刷新");
		textHeader.setTextColor(getResources().getColor(R.color.color_title));
		textHeader.setGravity(Gravity.CENTER);
		textHeader.setHeight(40);
		
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(textFooter , new LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.WRAP_CONTENT));
		loadingLayout.setGravity(Gravity.CENTER);
		
		reflashLayout = new LinearLayout(this);
		reflashLayout.addView(textHeader , new LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.WRAP_CONTENT));
		reflashLayout.setGravity(Gravity.CENTER);
		
		// Adding the footer and the header now puts the header at position 0 and the footer after
		// the last row. That is why timeline positions are offset by one everywhere else.
		listView.addFooterView(loadingLayout);
		listView.addHeaderView(reflashLayout);
		
		// The final true makes the dialog cancelable with the back key. The background thread
		// keeps running even if it is cancelled.
		progressDialog = ProgressDialog.show(UserMicroBlog.this, "","正在获取数据...", true,true);
		progressDialog.setCancelable(true);
		Thread t=new Thread(new DataThreadHandler());  
        t.start();
     
		// A long press captures the row's fields for the strip buttons and toggles the strip.
		// Example: press position 3 and its strip opens; press 3 again and it closes; press 5
		// instead and 5 opens while 3 closes.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
	    	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
	    			int arg2, long arg3) {
	    		Map<String, Object> item = (Map<String, Object>)arg0.getAdapter().getItem(arg2);

				orgn_text=item.get("text")+"";
				orgn_name=item.get("name")+"";
				orgn_id=item.get("id")+"";
				orgn_rootreply=false;
				if(item.get("rootreplyusername_text")!=null)
				{
					orgn_rootreply=true;
				}
				clickindex=arg2;
				// The raw JSONObject stored by getData or getMoreData. button4_listener reads the
				// author from it.
				one_timeline=(JSONObject) item.get("one_timeline");
				orgn_userid=item.get("user.id")+"";
				orgn_imgurl=item.get("picurl")+"";
				orgn_timeline=item.get("one_timeline")+"";
				orgn_indexid=arg2+"";
				// If a key is missing, the JSONException is swallowed. The flag and counts then
				// keep the values from the previous long press.
				try{
					isretweet=one_timeline.getBoolean("is_retweet_by_user");
					retweetcount=one_timeline.getString("retweet_count");
					commentscount=one_timeline.getString("comments_count");
				}catch(JSONException e){
				}
				if(arg2!=mLastPosition){
					setVisible(arg1, retweetcount, commentscount);
					if (mLastPosition > -1) {
						setGone(mLastView);
					}
					mLastPosition = arg2;
					mLastView = arg1;
				}else{
					setGone(mLastView);
					mLastPosition=-1;
				}
	    		return true;
	    	}
	    });
		registerForContextMenu(listView);
		
		// A plain tap opens the detail screen with the row's values as strings. timeline_index is
		// the list position, which counts the header.
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				Map<String, Object> item = (Map<String, Object>)arg0.getAdapter().getItem(arg2);
				
		    	String USER_profile_image_url=item.get("USER_profile_image_url")+"";
		    	String name=item.get("name")+"";
		    	String text=item.get("text")+"";
				String created_at=item.get("created_at")+"";
				String imgurl=item.get("picurl")+"";
				String one_timeline=item.get("one_timeline")+"";
				
				Intent intent=new Intent();
				intent.setClass(UserMicroBlog.this, MessageDetails.class);
				Bundle bundle=new Bundle(); 
				bundle.putString("Logininfo", logininfo);
				bundle.putString("USER_profile_image_url", USER_profile_image_url);
				bundle.putString("name", name);
				bundle.putString("text", text);
				bundle.putString("retweetcount", item.get("retweetcount")+"");
				bundle.putString("commentscount", item.get("commentscount")+"");
				bundle.putString("created_at", created_at);
				bundle.putString("imgurl", imgurl);
				bundle.putString("one_timeline", one_timeline);
				bundle.putString("timeline_index", arg2+"");
				orgn_rootreply=false;
				if(item.get("rootreplyusername_text")!=null)
				{
					orgn_rootreply=true;
				}
				bundle.putBoolean("orgn_rootreply", orgn_rootreply);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});
		
		listView.setOnScrollListener(new OnScrollListener(){
			public  void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			// The scrollbar shows only while the list is moving and is hidden again when the list
			// is idle.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.setVerticalScrollBarEnabled(true);
				Message message=new Message();
				message.what=1;
				timehandler.sendMessage(message);
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					listView.setVerticalScrollBarEnabled(false);
				}
			}

		});
		setListener();
	}
	
	/**
	 * Sets the "retweet" icon key of the selected row's map. The rule is the same as in getData:
	 * the own-retweet icon if isretweet, nothing if the count is "0", otherwise the general
	 * retweet icon. The view argument only serves as a null check.
	 */
	private void setretweet(View view){
		if(view!=null){
			Log.v("setretweet", "-----------"+isretweet);
			if(isretweet){
				Map<String, Object> map = data.get(clickindex - 1);
				map.put("retweet", R.drawable.status_retweeted_me_icon);
			}else if("0".equals(retweetcount)){
				Map<String, Object> map = data.get(clickindex - 1);
				map.put("retweet", "");
			}else{
				Map<String, Object> map = data.get(clickindex - 1);
				map.put("retweet", R.drawable.status_retweeted_icon);
			}
		}
	}
	
	/**
	 * Highlights the row and shows its button strip. The buttons are stored in fields and given
	 * their listeners each time a strip opens, so they always belong to the current row view. They
	 * are made non-focusable because a focusable child inside a list row keeps the row from
	 * getting item clicks. Labels carry the counts, for example the reply label followed by "(3)"
	 * for three comments.
	 */
	private void setVisible(View view,String retweetcount,String commentscount)
	{
		if(view!=null){
			try{
				LinearLayout layout=(LinearLayout)view;
				LinearLayout buttongrouplayout=(LinearLayout)layout.findViewById(R.id.buttongroup);
				LinearLayout conentlayout=(LinearLayout)layout.findViewById(R.id.contentarea);
				conentlayout.setBackgroundColor(0xffe0f1fb);
				button1=(Button)buttongrouplayout.findViewById(R.id.button1);
				button2=(Button)buttongrouplayout.findViewById(R.id.button2);
				button3=(Button)buttongrouplayout.findViewById(R.id.button3);
				button4=(Button)buttongrouplayout.findViewById(R.id.button4);
				button5=(Button)buttongrouplayout.findViewById(R.id.button5);
				button5.setVisibility(View.GONE);
				button1.setFocusable(false);
				button2.setFocusable(false);
				button3.setFocusable(false);
				button4.setFocusable(false);
				button5.setFocusable(false);
				if(isretweet)
				{
					this.SetButtonDrawable(button2, R.drawable.button2noselector);
				}else{
					this.SetButtonDrawable(button2, R.drawable.button2selector);
				}
				button2.setText(getString(R.string.text_xtrans)+"("+retweetcount+")");
				button1.setText(getString(R.string.text_xreply)+"("+commentscount+")");
				setListener2();
				buttongrouplayout.setVisibility(View.VISIBLE);
			}catch(Exception e){
				Toast.makeText(this, "setVisible:"+e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Undoes setVisible: makes the content background transparent and hides the strip. It does
	 * nothing for a null view, such as when no strip was ever opened.
	 */
	private void setGone(View view)
	{
		if(view!=null){
			try{
				LinearLayout layout=(LinearLayout)view;
				LinearLayout buttongrouplayout=(LinearLayout)layout.findViewById(R.id.buttongroup);
				LinearLayout conentlayout=(LinearLayout)layout.findViewById(R.id.contentarea);
				conentlayout.setBackgroundColor(0x00ffffff);
				buttongrouplayout.setVisibility(View.GONE);
			}catch(Exception e){
				Toast.makeText(this, "setGone:"+e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void setListener(){
		reflashLayout.setOnClickListener(button_reflashListener);
		textFooter.setOnClickListener(buttonFooterListener);
	}
	private void setListener2(){
		button1.setOnClickListener(button1_listener);
		button2.setOnClickListener(button2_listener);
		button3.setOnClickListener(button3_listener);
		button4.setOnClickListener(button4_listener);
	}
	/**
	 * With no comments yet, it goes straight to composing a reply with replytype "0". Otherwise it
	 * opens the reply list, passing whatever replytype was last set.
	 */
	private OnClickListener button1_listener = new OnClickListener() {
		public void onClick(View v) {
			if(commentscount.equals("0")){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(UserMicroBlog.this, PostMessage.class);
				replytype="0";
				bundle.putString("Logininfo", logininfo);
				bundle.putBoolean("rootreply", orgn_rootreply);
				bundle.putString("replytype", replytype);
				bundle.putString("orgn_text", orgn_text);
				bundle.putString("orgn_name", orgn_name);
				bundle.putString("orgn_id", orgn_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(UserMicroBlog.this, IndexReplyList.class);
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
	 * Retweeting one's own post is refused by comparing the login id with the row author's id.
	 * Otherwise isretweet is flipped first, and its new value picks the request: true sends a POST
	 * retweet for orgn_id, false sends a DELETE of that id. The HTTP status goes back as message 5
	 * in arg1. A connection failure only sends an errorinfo message to httpHandler.
	 */
	private OnClickListener button2_listener = new OnClickListener() {
		public void onClick(View v) {
			if(USERID.equals(orgn_userid))
			{
				setGone(mLastView);
				mLastPosition=-1;
				Toast.makeText(UserMicroBlog.this, "不能转发自己的微博", Toast.LENGTH_SHORT).show();
			}
			else{
				Log.i("userBlog", "1");
				isretweet=isretweet==false?true:false;
				setGone(mLastView);
				mLastPosition=-1;
				Log.i("userBlog", "2");
				//处理数据
				new AsyncTask<String, Integer, String>() {
		            @Override
		            protected String doInBackground(String... arg0) {
						try {
							HttpUriRequest httpRequest = null;
							String httpurl="";
							if(!isretweet)
							{
								httpurl="https://t.qingdaonews.com/api/iphone/";
								httpurl+="destroy/"+orgn_id+".json";
								httpRequest=new HttpDelete(httpurl);
							}else{
								httpurl="https://t.qingdaonews.com/api/iphone/retweet.php?id="+orgn_id;
								httpRequest=new HttpPost(httpurl);
							}
							httpRequest.addHeader("Cookie",logininfo);  
							DefaultHttpClient httpclient = new DefaultHttpClient();
							HttpResponse httpResponse = httpclient.execute(httpRequest);
							Log.i("userBlog", "3");
			            	Message msg = new Message();
			            	msg.what = 5;
			            	msg.arg1 = httpResponse.getStatusLine().getStatusCode();
			            	reflashormoreDataHandler.sendMessage(msg);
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
						return null;
					}
				}.execute("");
			}
			
		}
	};
	/**
	 * Closes the strip, then POSTs a favorite for orgn_id on a background task. Case 6 of the
	 * handler shows the result as a toast based on the status code.
	 */
	private OnClickListener button3_listener = new OnClickListener() {
		public void onClick(View v) {
			//收藏
			setGone(mLastView);
			mLastPosition=-1;
			//处理数据
			new AsyncTask<String, Integer, String>() {
	            @Override
	            protected String doInBackground(String... arg0) {
					try {
						String httpurl="";
						httpurl+="https://api.t.163.com/favorites/create/"+orgn_id+".json";
						HttpPost httpRequest=new HttpPost(httpurl);
						httpRequest.addHeader("Cookie",logininfo);  
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
		            	Message msg = new Message();
		            	msg.what = 6;
		            	msg.arg1 = httpResponse.getStatusLine().getStatusCode();
		            	reflashormoreDataHandler.sendMessage(msg);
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
					return null;
				}
			}.execute("");
		}
	};
	/**
	 * Opens the profile of the post's author, using the user object inside one_timeline. A
	 * malformed JSON object ends in an error toast instead.
	 */
	private OnClickListener button4_listener = new OnClickListener() {
		public void onClick(View v) {
			try{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(UserMicroBlog.this, IndexUserInfo.class);
				bundle.putString("userid", one_timeline.getJSONObject("user").getString("id"));
				bundle.putString("username", one_timeline.getJSONObject("user").getString("name"));
				intent.putExtras(bundle);
				startActivity(intent);
			}catch(JSONException e){
				Toast.makeText(UserMicroBlog.this, "获取用户信息异常", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private OnClickListener button5_listener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(UserMicroBlog.this, MessageDetails.class);
			Bundle bundle=new Bundle(); 
			bundle.putString("Logininfo", logininfo);
			bundle.putString("imgurl", orgn_imgurl);
			bundle.putString("one_timeline", orgn_timeline);
			bundle.putString("timeline_index", orgn_indexid);
			
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	/**
	 * The footer stays disabled until handler case 3 enables it again, which prevents overlapping
	 * load-more requests. The task's local list shadows the data field, so only the UI-thread
	 * handler changes the shown list.
	 */
	private OnClickListener buttonFooterListener = new OnClickListener() {
		public void onClick(View v) {
			textFooter.setText("正在获取数据...");
			textFooter.setEnabled(false);
			new AsyncTask<String, Integer, String>() {
	            @Override
	            protected String doInBackground(String... arg0) {
	            	ArrayList<HashMap<String, Object>> data=null;
					data=getMoreData();
	            	Message msg = new Message();
	            	msg.what = 3;
	            	msg.obj = data;
	            	reflashormoreDataHandler.sendMessage(msg);
					return null;
				}
			}.execute("");
		}
	};
	private OnClickListener button_postListener = new OnClickListener(){
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UserMicroBlog.this, PostMessage.class);
			Bundle bundle=new Bundle(); 
			intent.putExtras(bundle);
			startActivity(intent);
		}
	     
	};
	private OnClickListener button_transferme_Listener = new OnClickListener(){
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UserMicroBlog.this, IndexReplyMe.class);
			startActivity(intent);
		}
	     
	};
	private OnClickListener button_privateme_Listener = new OnClickListener(){
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UserMicroBlog.this, IndexShortMessage.class);
			startActivity(intent);
		}
	     
	};
	private OnClickListener button_userinfo_Listener = new OnClickListener(){
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UserMicroBlog.this, IndexUserInfo.class);
			Bundle bundle=new Bundle(); 
			intent.putExtras(bundle);
			startActivity(intent);
		}
	     
	};
	private OnClickListener button_moretimeline_Listener = new OnClickListener(){
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UserMicroBlog.this, IndexMore.class);
			startActivity(intent);
		}
	     
	};
	/**
	 * Clearing firsttime here stops later getData calls from overwriting since_id, so the footer
	 * cursor stays where the previous loads left it. The header stays disabled until case 1
	 * enables it again.
	 */
	private OnClickListener button_reflashListener = new OnClickListener(){
		public void onClick(View arg0) {
			firsttime=false;
			textHeader.setText("正在刷新,请稍候...");
			reflashLayout.setEnabled(false);
			new AsyncTask<String, Integer, String>() {
	            @Override
	            protected String doInBackground(String... arg0) {
	            	ArrayList<HashMap<String, Object>> data=null;
					data=getData();
	            	Message msg = new Message();
	            	msg.what = 1;
	            	msg.obj = data;
	            	reflashormoreDataHandler.sendMessage(msg);
					return null;
				}
			}.execute("");
		}	     
	};
	/**
	 * Runs on the UI thread and takes the results of the background work, keyed by msg.what: 1
	 * refresh, 2 new-post prompt, 3 load more, 4 first load, 5 retweet result, 6 favorite result.
	 */
	Handler reflashormoreDataHandler=new Handler(){
		@SuppressWarnings("unchecked")
 		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				// the shown list changes on the UI thread, and not once the screen is gone
				if(data!=null){
					// The new rows go in front of the old ones. Example: old [A,B] and new [X,Y]
					// give [X,Y,A,B].
					ArrayList<HashMap<String, Object>> ordata=new ArrayList<HashMap<String, Object>>();
					ordata.addAll(data);
					data.clear();
					data.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					data.addAll(ordata);
				}
				adapter.notifyDataSetChanged();
				// Scrolls to the first new row, just below the refresh header.
				listView.setSelection(1);
				textHeader.setText("刷新");
				reflashLayout.setEnabled(true);
				break;
			case 2:
				textHeader.setText("有新微博，请点击刷新");
				listView.setSelection(0);
				break;
			case 3:
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(data!=null){// the shown list changes on the UI thread, and not once the screen is gone
					data.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
				}
				// This call also runs when data is null, because adapter was built in
				// DataThreadHandler and still exists.
				adapter.notifyDataSetChanged();
				textFooter.setText("查看更多");
				textFooter.setEnabled(true);
				break;
			case 4:
				// The adapter is built on the loader thread but attached here, because views may
				// only be changed on the UI thread.
				listView.setAdapter(adapter);
				listView.setSelection(0);
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			case 5:
				if(data==null){// the screen is gone
					break;
				}
				// On 200 the new flag is written into the row here and, matched by id, into the
				// app-wide list from appdata. The count moves by one in the direction of the
				// toggle: "4" with isretweet true becomes 5, and with false becomes 3. A result
				// below 0 is not stored.
				if (msg.arg1 == 200) {
					Boolean is_retweet_by_user=new Boolean(isretweet);
					NeteaseJson.updateColumn(data, clickindex-1, "is_retweet_by_user", is_retweet_by_user);
					Log.i("userBlog", "4");
					int rcount=new Integer(retweetcount)+(isretweet?1:-1);
					if(rcount>=0)
					{
						NeteaseJson.updateColumn(data, clickindex-1, "retweet_count", rcount);
						NeteaseJson.updateColumn(appdata.getData(), data.get(clickindex-1).get("id")+"", "retweet_count", rcount);
						retweetcount=rcount+"";
					}
					Log.i("userBlog", "5----"+data.get(clickindex-1).get("id"));
					Log.i("userBlog", "6");
					@SuppressWarnings("unchecked")
					HashMap<String, Object> rstmap=NeteaseJson.updateColumn(appdata.getData(), data.get(clickindex-1).get("id")+"", "is_retweet_by_user", is_retweet_by_user);
					Log.i("userBlog", "7");
					appdata.setBack(true);
					// rstmap is the matching app-wide row, if one was found. Its icon follows the
					// same three-way rule as setretweet.
					if(rstmap!=null){
						if (isretweet) {
							rstmap.put("retweet", R.drawable.status_retweeted_me_icon);
						} else if ("0".equals(retweetcount)) {
							rstmap.put("retweet", "");
						} else {
							rstmap.put("retweet",R.drawable.status_retweeted_icon);
						}
					}
				}else{
					// Any non-200 status undoes the flip made in button2_listener before the
					// request.
					isretweet=isretweet==false?true:false;
				}
				setretweet(mLastView);
				adapter.notifyDataSetChanged();
				break;
			case 6:
				if (msg.arg1 == 200) {
					Toast.makeText(UserMicroBlog.this, "收藏微博成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(UserMicroBlog.this, "收藏微博失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	/**
	 * The item ids 0 to 4 set here are the values onContextItemSelected switches on.
	 */
	public  void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("请选择");
			menu.add(0, 0, 0, "回复");
			menu.add(0, 1, 0, "转发");
			menu.add(0, 2, 0, "收藏");
			menu.add(0, 3, 0, "删除");
			menu.add(0, 4, 0, "取消");
	}
	/**
	 * Id 0 composes a reply and passes rootreply. Id 1 composes a retweet with replytype "1". Id 2
	 * runs the favorite request right here on the calling thread and shows a toast from the status
	 * code. Other ids go straight to super.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent=new Intent();
		Bundle bundle=new Bundle(); 
	   	switch(item.getItemId()){
	   	case 0:
        	replytype="0";
        	intent.setClass(UserMicroBlog.this, PostMessage.class);
        	bundle.putBoolean("rootreply", orgn_rootreply);
        	bundle.putString("replytype", replytype);
        	bundle.putString("orgn_text", orgn_text);
        	bundle.putString("orgn_name", orgn_name);
        	bundle.putString("orgn_id", orgn_id);
    		intent.putExtras(bundle);
    		this.startActivity(intent);
        	break; 
	 	case 1:
	 		replytype="1";
        	intent.setClass(UserMicroBlog.this, PostMessage.class);
        	bundle.putString("replytype", replytype);
        	bundle.putString("orgn_text", orgn_text);
        	bundle.putString("orgn_name", orgn_name);
        	bundle.putString("orgn_id", orgn_id);
    		intent.putExtras(bundle);
    		this.startActivity(intent);
	        break; 
	 	case 2:
	 		replytype="2";
			try {
				String httpurl="";
				httpurl+="https://api.t.163.com/favorites/create/"+orgn_id+".json";
				HttpPost httpRequest=new HttpPost(httpurl);
				httpRequest.addHeader("Cookie",logininfo);  
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					Toast.makeText(UserMicroBlog.this, "收藏微博成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(UserMicroBlog.this, "收藏微博失败", Toast.LENGTH_SHORT).show();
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
	//处理数据
	class DataThreadHandler implements Runnable {
		/**
		 * Runs on the thread started in onCreate. It loads the first page, then binds eight row
		 * keys to eight view ids, paired by index; for example, "retweet" drives R.id.retweetimg.
		 * The images come through appdata's cache and loader. Message 4 hands the adapter to the
		 * UI thread.
		 */
		public  void run() {
			data = getData();
			adapter = new ZennotecNormalAdapter(UserMicroBlog.this, data, R.layout.indextimeline,
					new String[] { "user.screen_name","text","isimage" ,"created_at","USER_profile_image_url","retweet","favorited","rootreplyusername_text"},
					new int[] {R.id.name,R.id.text,R.id.isimage,R.id.created_at,R.id.USER_profile_image_url,R.id.retweetimg,R.id.favoritesimg,R.id.rootreplyusername_text},listView,appdata.getImageCache(),appdata.getImageLoader());
			reflashset();
			adapter.setTextsize(new Float(set_textsize));
			Message msg = new Message();
        	msg.what = 4;
        	reflashormoreDataHandler.sendMessage(msg);
		}
	}
	/**
	 * Builds one page of rows from the since_id cursor. A non-200 status leaves the body empty, so
	 * parsing the JSON array throws and the catch reports the error. Because rows are added one at
	 * a time, a failure partway through returns the rows parsed so far, and an early failure
	 * returns an empty list.
	 */
	private ArrayList<HashMap<String, Object>> getMoreData(){
		
		ArrayList<HashMap<String, Object>> data=new ArrayList<HashMap<String, Object>>();
		try {
			String httpurl="https://t.qingdaonews.com/api/iphone/usertimeline.php?id="+userid+"&count="+count;
			if(since_id!=null&&!"".equals(since_id)){
				httpurl+="&since_id="+since_id;
			}
			
			HttpGet httpRequest=new HttpGet(httpurl); 
			httpRequest.addHeader("Cookie",logininfo);  
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StringBuffer sb=new StringBuffer();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
                BufferedReader in = new BufferedReader(is);
                String inputLine = "";
                while ((inputLine = in.readLine()) != null){
                        sb.append(inputLine);
                }
                in.close();
			}
			JSONArray jsonArray = new JSONArray(sb.toString());
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Unlike getData, the name here gets a trailing colon. The root-reply name is read
				// from root_in_reply_to_user_name rather than the screen name.
				map.put("name", jobj.getJSONObject("user").get("name")+":");
				String text=(String)jobj.get("text");
				String picurl=StringUtils.getPicURL(text);
				if(!jobj.isNull("favorited")){
					if(jobj.getBoolean("favorited")){
						map.put("favorited", R.drawable.favorited);
					}else{
						map.put("favorited", "");
					}
				}else{
					map.put("favorited", "");
				}
				map.put("text", text);
				if(!"".equals(picurl)){
					map.put("isimage", R.drawable.isimage);
				}else{
					map.put("isimage", "");
				}
				String created_at=STimeUtils.getCreated_at(jobj.getString("created_at"));
				map.put("created_at",created_at);
				// The avatar is looked up in appdata's image data first, then in its image cache,
				// both keyed by getRealImgUrl. If both miss, the URL string itself is stored for
				// the adapter to load.
				String profileimgurl=StringUtils.PROFILE_IMG_URLSUFFIX+jobj.getJSONObject("user").getString("profile_image_url");
				if(profileimgurl==null||"".equals(profileimgurl))
				{
					map.put("USER_profile_image_url", R.drawable.defaultimage);
				}else{
					byte[] imagedata=appdata.getImagesdata().get(StringUtils.getRealImgUrl(profileimgurl));
					if(imagedata!=null){
						map.put("USER_profile_image_url", imagedata);
					}else{
						byte[] cachedimage=appdata.getImageCache().get(StringUtils.getRealImgUrl(profileimgurl));
						if(cachedimage!=null){
							map.put("USER_profile_image_url", cachedimage);
						}else{
							map.put("USER_profile_image_url", profileimgurl);
						}
					}
				}
				map.put("picurl", picurl);
				map.put("id", jobj.get("id")+"");
				map.put("user.id", jobj.getJSONObject("user").get("id")+"");
				map.put("user.screen_name", jobj.getJSONObject("user").get("screen_name")+"");
				boolean is_retweet_by_user=jobj.getBoolean("is_retweet_by_user");
				String retweet_count=jobj.getString("retweet_count");
				// Retweet icon: the own-retweet icon if the viewer retweeted the post, the general
				// icon if anyone did, nothing if the count is "0".
				if(is_retweet_by_user){
					map.put("retweet", R.drawable.status_retweeted_me_icon);
				}else if(!"0".equals(retweet_count)){
					map.put("retweet", R.drawable.status_retweeted_icon);
				}else{
					map.put("retweet", "");
				}
				map.put("retweetcount", jobj.getString("retweet_count"));
				map.put("commentscount", jobj.getString("comments_count"));
				String root_in_reply_to_user_name=jobj.getString("root_in_reply_to_user_name");
				String root_in_reply_to_status_text=jobj.getString("root_in_reply_to_status_text");
				// The JSON null value comes back as the string "null" from getString, so both
				// fields are checked against that text before the root-reply line is shown.
				if(root_in_reply_to_user_name!=null&&!"null".equals(root_in_reply_to_user_name)
						&&root_in_reply_to_status_text!=null&&!"null".equals(root_in_reply_to_status_text)){
					map.put("rootreplyusername_text", root_in_reply_to_user_name+":"+root_in_reply_to_status_text);
				}
				// This runs for each row, so since_id ends at the last row's cursor.
				since_id=jobj.get("cursor_id")+"";
				map.put("one_timeline", jobj);
				data.add(map);
			}
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		return data;
	}
	// 获得数据
	private ArrayList<HashMap<String, Object>> getData() {
		
		// Fetches a page from the max_id cursor and maps each post into the keys the adapter and
		// listeners use. Example: rows with cursors 50 down to 41 set max_id to 50, and on the
		// first load also set since_id to 41. On failure it dismisses the progress dialog, sends
		// errorinfo to httpHandler and returns the rows built so far.
		ArrayList<HashMap<String, Object>> data=new ArrayList<HashMap<String, Object>>();
		try {
			String httpurl="https://t.qingdaonews.com/api/iphone/usertimeline.php?id="+userid+"&count="+count;
			// On the first call max_id is still empty, so no cursor is sent.
			if(max_id!=null&&!"".equals(max_id)){
				httpurl+="&max_id="+max_id;
			}
			HttpGet httpRequest=new HttpGet(httpurl);
			httpRequest.addHeader("Cookie",logininfo);  
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StringBuffer sb=new StringBuffer();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
	            BufferedReader in = new BufferedReader(is);
	            String inputLine = "";
	            while ((inputLine = in.readLine()) != null){
	                    sb.append(inputLine);
	            }
	            in.close();
			}
			JSONArray jsonArray = new JSONArray(sb.toString());
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", jobj.getJSONObject("user").get("name")+"");
				String text=(String)jobj.get("text");
				String picurl=StringUtils.getPicURL(text);
				map.put("text", text);
				if(!"".equals(picurl)){
					map.put("isimage", R.drawable.isimage);
				}else{
					map.put("isimage", "");
				}
				String created_at=STimeUtils.getCreated_at(jobj.getString("created_at"));
				map.put("created_at",created_at);
				String profileimgurl=StringUtils.PROFILE_IMG_URLSUFFIX+jobj.getJSONObject("user").getString("profile_image_url");
				if(profileimgurl==null||"".equals(profileimgurl))
				{
					map.put("USER_profile_image_url", R.drawable.defaultimage);
				}else{
					byte[] imagedata=appdata.getImagesdata().get(StringUtils.getRealImgUrl(profileimgurl));
					if(imagedata!=null){
						map.put("USER_profile_image_url", imagedata);
					}else{
						byte[] cachedimage=appdata.getImageCache().get(StringUtils.getRealImgUrl(profileimgurl));
						if(cachedimage!=null){
							map.put("USER_profile_image_url", cachedimage);
						}else{
							map.put("USER_profile_image_url", profileimgurl);
						}
					}
				}
				map.put("picurl", picurl);
				if(!jobj.isNull("favorited")){
					if(jobj.getBoolean("favorited")){
						map.put("favorited", R.drawable.favorited);
					}else{
						map.put("favorited", "");
					}
				}else{
					map.put("favorited", "");
				}
				map.put("id", jobj.get("id")+"");
				map.put("user.id", jobj.getJSONObject("user").get("id")+"");
				map.put("user.screen_name", jobj.getJSONObject("user").get("screen_name")+"");
				boolean is_retweet_by_user=jobj.getBoolean("is_retweet_by_user");
				String retweet_count=jobj.getString("retweet_count");
				if(is_retweet_by_user){
					map.put("retweet", R.drawable.status_retweeted_me_icon);
				}else if(!"0".equals(retweet_count)){
					map.put("retweet", R.drawable.status_retweeted_icon);
				}else{
					map.put("retweet", "");
				}
				map.put("retweetcount", jobj.getString("retweet_count"));
				map.put("commentscount", jobj.getString("comments_count"));
				// The root-reply name here comes from root_in_reply_to_screen_name. Both fields
				// must differ from the "null" text for the line to be added.
				String root_in_reply_to_user_name=jobj.getString("root_in_reply_to_screen_name");
				String root_in_reply_to_status_text=jobj.getString("root_in_reply_to_status_text");
				if(root_in_reply_to_user_name!=null&&!"null".equals(root_in_reply_to_user_name)
						&&root_in_reply_to_status_text!=null&&!"null".equals(root_in_reply_to_status_text)){
					map.put("rootreplyusername_text", root_in_reply_to_user_name+":"+root_in_reply_to_status_text);
				}
				map.put("one_timeline", jobj);
				data.add(map);
				// Only the first row sets max_id.
				if(i==0){
					max_id=jobj.get("cursor_id")+"";
				}
				// Every row overwrites since_id until the header is tapped, so since_id ends at
				// the last row of the first load.
				if(firsttime){
					since_id=jobj.get("cursor_id")+"";
				}
			}
		} catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
		}
		return data;
	}
	// 根据Id来创建不同的对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialog for showDialog; the Activity caches a built dialog and reuses it on
		// later calls. The builders come from HttpActivity, and an unknown id returns null.
		Dialog dialog;
        switch (id) {
        case DIALOG_LOGOUT:
        	dialog=buildLogoutDialog(this);
            break;
        case DIALOG_EXIT:
        	dialog=buildExitDialog(this);
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
	}
}
