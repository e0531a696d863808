/*
 * Searches either users or microblog posts by keyword and shows the results in one of two list
 * views. A search button, or a "keyword" extra at start, sets searchtype, searchkeyword and the
 * page state, then starts DataThreadHandler on a background thread. That thread calls getData to
 * fetch and parse rows, builds an adapter, and posts a what code to reflashormoreDataHandler, so
 * the list swap and the dialog dismissal happen on the UI thread. User results page by the numeric
 * page field; post results page by query-string prefixes rebuilt from the page number the server
 * returns.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zennotec.tools.ZennotecSearchAdapter;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondSearch extends HttpActivity {
	private static String TAG="NETEASE_SecondSearch";
	private ListView personlistView;
	private ListView microblogView;
	private LinearLayout inputsearch1;
	private ImageButton button_searchuser;
	private ImageButton button_searchmicroblog;
	private EditText q;
	private RadioButton mRadio_person;
    private RadioButton mRadio_microblog;
    private ImageButton button_prev;
    private ImageButton button_next;
    private LinearLayout text_prev;
	private LinearLayout text_next;
    private ArrayList<HashMap<String, Object>> data;    
    private ZennotecSearchAdapter adapter;
    /**
     * searchtype decides three things: the URL getData builds, the JSON shape it parses, and which
     * list view receives the adapter. Any value other than "0" is treated as a post search.
     */
    private String searchtype="0";//0代表看人搜索结果，1代表微博搜索结果
    private ProgressDialog progressDialog = null;
    private String searchkeyword="";//查询关键字
    /**
     * page is static, so every instance of the class shares it. Only user search reads it; post
     * search reads thepage instead.
     */
    private static int page=1;//人分页
    private static int per_page=10;//人分页
    private int totalcount=0;
    /**
     * Each paging string is a query-string prefix ending in "q=", because getData appends the
     * encoded keyword to thepage. With page 1 and per_page 10 this is "?page=1&per_page=10&q=".
     */
    private String next_page="?page="+page+"&per_page="+per_page+"&q=";//微博分页下一页路径
    private String prev_page=next_page;//微博分页前一页路径
    private String refresh_url="?page="+page+"&per_page="+per_page+"&q=";//微博分页当前页路径
    /**
     * thepage is the prefix getData requests. The prev and next listeners copy prev_page or
     * next_page into it before starting a fetch.
     */
    private String thepage=next_page;//微博分页当前页
    private String logininfo;
    private final static int DIALOG_LOGOUT = 1;//注销
	private final static int DIALOG_EXIT = 2;//退出
	private final static int MENU_Write = Menu.FIRST;//写消息
	private final static int MENU_Reflash = Menu.FIRST+1;//刷新消息
	private final static int MENU_Gotop = Menu.FIRST+2;//回到顶部
	private final static int MENU_Search = Menu.FIRST+3;//搜索
	private final static int MENU_Logout = Menu.FIRST+4;//注销
	private final static int MENU_Exit = Menu.FIRST+5;//退出
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The order arguments 4 and 5 place logout before exit in the options menu.
		menu.add(0, MENU_Logout, 4, getResources().getText(R.string.MENU_Logout)).setIcon(R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Logout and exit open managed dialogs through showDialog, which onCreateDialog builds by
		// id. MENU_Write opens PostMessage with an empty bundle.
		switch (item.getItemId()) {
			case MENU_Write:
				intent.setClass(this, PostMessage.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case MENU_Logout:
				//注销功能
				showDialog(DIALOG_LOGOUT);
				break;
			case MENU_Exit:
				//退出功能
				showDialog(DIALOG_EXIT);
				break;
		}	
		return true;
	}
	
	/**
	 * Must run after setContentView, since every lookup resolves against the secondsearch layout.
	 */
	private void findViewsById(){
		this.personlistView = (ListView)this.findViewById(R.id.searchpersontimeline);
		this.microblogView = (ListView)this.findViewById(R.id.searchmicroblogtimeline);
		this.button_searchuser=(ImageButton) findViewById(R.id.button_searchuser);
		this.button_searchmicroblog=(ImageButton) findViewById(R.id.button_searchmicroblog);
		this.q=(EditText) findViewById(R.id.edit_SearchKeyword);//查询关键字
		this.inputsearch1=(LinearLayout) findViewById(R.id.inputsearch1);//输入搜索条件
		this.button_prev=(ImageButton) findViewById(R.id.button_prev);//前一页
		this.button_next=(ImageButton) findViewById(R.id.button_next);//后一页
		text_prev=(LinearLayout) findViewById(R.id.text_prev);//前一页
		text_next=(LinearLayout) findViewById(R.id.text_next);//后一页
	}
	//事件处理
	private void setListener(){
		button_searchuser.setOnClickListener(button_searchuser_Listener);
		button_searchmicroblog.setOnClickListener(button_searchmicroblog_Listener);
		q.setOnClickListener(q_Listener);
		/**
		 * 搜索微博前1页面事件
		 */
		text_prev.setOnClickListener(button_prev_Listener);
		/**
		 * 搜索微博后1页面事件
		 */
		text_next.setOnClickListener(button_next_Listener);
	}
	@Override  
	protected void onDestroy() {  
	  super.onDestroy();  
	  // Empties the result rows, which can hold image byte arrays, when the activity is destroyed.
	  if(data!=null){
		  Log.i(TAG,"data.size="+data.size());
		  data.clear();
		  data=null;
		  Log.i(TAG,"data is clear()");
	  }
	  Log.i(TAG,"onDestroy");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.secondsearch);
		Bundle bundle = SecondSearch.this.getIntent().getExtras();
		 //读取用户登录信息
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		// The saved login cookie, or an empty string if none was stored. It is sent with every
		// HTTP request this screen makes.
		logininfo=share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		findViewsById();
		setListener();
	   //点击触发ListView中的item，解析item数据 
	    this.personlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
	            @SuppressWarnings("unchecked")   
	            @Override   
	            public void onItemClick(AdapterView<?> parent, View view,   
	                    int position, long id) {   
	        	// Row maps from user search carry search_name and userid. Concatenating with ""
	        	// turns a missing value into the text "null" rather than throwing.
	        	Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);//map中包含 search_name,userid,search_text
	        	Intent intent=new Intent();
	            Bundle bundle = new Bundle();
	            intent.setClass(SecondSearch.this,IndexUserInfo.class);
	        	bundle.putString("userid", item.get("userid")+"");
				bundle.putString("username",item.get("search_name")+"");
				bundle.putString("type", "1");
	            intent.putExtras(bundle);
	            startActivity(intent);
	        }
	    });
	    
	     //点击触发ListView中的item，解析item数据
	    this.microblogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
            @SuppressWarnings("unchecked")   
            @Override   
            public void onItemClick(AdapterView<?> parent, View view,   
                    int position, long id) {   
        	// Post rows carry "id", which becomes contentid. The network call runs on a new
        	// thread, and the detail screen is started back on the UI thread through
        	// runOnUiThread, with the raw response passed as one_timeline.
        	final Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);//map中包含 id,search_name,search_text
        	String contentid=item.get("id")+"";
        	final String geturl="https://api.newsportal.example/api/iphone/showid.php?contentid="+contentid;
        	new Thread() {
        		public void run() {
		        	try {
						String rst=HttpUtils.getResponseFromGetUrl(geturl,logininfo,null);
						final Intent intent=new Intent();
			            intent.setClass(SecondSearch.this,MessageDetails.class);
						Bundle bundle = new Bundle();
						bundle.putString("userid",item.get("userid")+"");
						bundle.putString("one_timeline",rst);
				        intent.putExtras(bundle);
				        runOnUiThread(new Runnable() {
				        	public void run() {
				        		startActivity(intent);
				        	}
				        });
					} catch (Exception e) {
						// Any failure in the fetch is reported to httpHandler as an "errorinfo"
						// string, and no screen is opened.
						Message message = new Message();
			    		Bundle bundle = new Bundle();
			    		bundle.putString("errorinfo", "连接服务器失败");
			    		message.setData(bundle);
			    		httpHandler.sendMessage(message);
					} 
        		}
        	}.start();
            
        }
    });
    // A "keyword" extra starts a post search at once. It resets the same state as
    // button_searchmicroblog_Listener, but makes the dialog cancelable through setCancelable.
    String keyword=bundle.getString("keyword");
    if(keyword!=null){
    q.setText(keyword);
    searchkeyword = q.getText().toString();
    inputsearch1.setVisibility(View.GONE);
	searchtype="1";
	page=1;
	thepage="?page=1&per_page="+per_page+"&q=";//新的查询从第一页开始
	progressDialog = ProgressDialog.show(this, "","正在查询微博...", true);
	progressDialog.setCancelable(true);
	Thread thread = new Thread(new DataThreadHandler());
	thread.start();
	}
	}
	/**
	 * 获取搜索结果
	 * @return
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		// Runs on the background thread: builds the URL from searchtype, fetches with the login
		// cookie and parses each element into a row map. On any exception it dismisses the
		// progress dialog, posts an error and returns the rows parsed so far, which may be none.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String url="";
		if("0".equals(searchtype)){
		try {
			// The keyword is trimmed and UTF-8 encoded, then page and per_page are appended,
			// giving for example "&page=2&per_page=10" on page 2.
			url="https://api.newsportal.example/api/iphone/searchuser.php?q="+URLEncoder.encode(searchkeyword.trim(), "UTF-8");
			url=url+"&page="+page+"&per_page="+per_page;
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		}else {
			String tempsearchkeyword="";
			try {
				// UTF-8 is always supported in Java, so the encoding catch does not fire in
				// practice. If it did, the keyword would stay empty.
				tempsearchkeyword = URLEncoder.encode(searchkeyword.trim(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
			// For example thepage "?page=3&per_page=10&q=" followed by the encoded keyword.
			url="https://api.newsportal.example/api/iphone/search.php"+thepage+tempsearchkeyword;
		}
		Log.i("SecondSearch-getData",url);
		try{
			String rst=HttpUtils.getResponseFromGetUrl(url,logininfo,null);
			if("0".equals(searchtype))
			{
		    // The user search response is a top-level JSON array with one user object per element.
		    JSONArray jsonArray=new JSONArray(rst);	
			for (int i=0;jsonArray!=null&&i<jsonArray.length();i++){
				   JSONObject one=jsonArray.getJSONObject(i);
				   HashMap<String, Object> map = new HashMap<String, Object>();
				   map.put("search_name",one.getString("name"));
	               map.put("userid",one.getString("id"));
	               map.put("search_text",one.getString("followers_count")+"被关注  "
	            		   +one.getString("statuses_count")+"条微博  "
	            		   +one.getString("friends_count")+"关注");
	               boolean isfollowing;
	               try {
	            	   // A missing, null or non-boolean "following" counts as false. Only true
	            	   // shows the following drawable; otherwise the icon slot gets an empty
	            	   // string.
	            	   if(!one.isNull("following"))
						isfollowing=one.getBoolean("following");
	            	   else isfollowing=false;
	               } catch (Exception e) {
					isfollowing=false;
				}
	               String search_date=""; 
				if (isfollowing)
				{	map.put("search_imageico",R.drawable.following); }
				else{ 	map.put("search_imageico","");
				 }
					map.put("search_date",search_date);
					// Avatar lookup order: appdata images data by real URL, then the image cache,
					// then the URL string left for the adapter to load. An empty or "null" path
					// gives the default drawable, so search_image_url holds a byte[], a String or
					// a resource id. getString throws on a missing key, which ends parsing in the
					// outer catch.
					if(one.getString("profile_image_url")!=null&&!"".equals(one.getString("profile_image_url"))&&!"null".equals(one.getString("profile_image_url"))){
					String imageurl=StringUtils.PROFILE_IMG_URLSUFFIX+one.getString("profile_image_url");
					byte[] imagedata=appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
					if(imagedata==null){
						byte[] cachedimage=appdata.getImageCache().get(StringUtils.getRealImgUrl(imageurl));
						if(cachedimage!=null)
							map.put("search_image_url", cachedimage);
						else
							map.put("search_image_url", imageurl);
					}
					else{
						map.put("search_image_url", imagedata);
					}
					}else{
						map.put("search_image_url", R.drawable.defaultimage);
					}
					// The full JSON object is kept under "all" next to the display fields.
					map.put("all",one.toString());
				   list.add(map);
			}
		
			}
			else {
				// The post search response is an object holding a "results" array and the current
				// "page".
				JSONObject jobj=new JSONObject(rst);
				JSONArray jsonArray=jobj.getJSONArray("results");
				// Example: server page 3 gives prev "?page=2…" and next "?page=4…". Page 1 keeps
				// prev at page 1 and next at page 2, which the prev listener reads as being on the
				// first page.
				if(Integer.parseInt(jobj.getString("page"))>1)
			    {
					prev_page="?page="+(jobj.getInt("page")-1)+"&per_page="+per_page+"&q=";//修改前一页
					next_page="?page="+(jobj.getInt("page")+1)+"&per_page="+per_page+"&q=";//修改后一页
			    }
				else 
				{
					prev_page="?page=1"+"&per_page="+per_page+"&q=";//修改前一页
					next_page="?page="+(jobj.getInt("page")+1)+"&per_page="+per_page+"&q=";//修改后一页	
				}
				for (int i=0;jsonArray!=null&&i<jsonArray.length();i++){
				   JSONObject one=jsonArray.getJSONObject(i);
				   HashMap<String, Object> map = new HashMap<String, Object>();
				   map.put("id",one.getString("id"));
				   map.put("search_name",one.getString("from_user_name"));
	               map.put("search_text",one.getString("text"));
				   map.put("search_imageico","");    			               
	    	       // created_at is reformatted by STimeUtils for display.
	    	       String search_date= STimeUtils.getCreated_at(one.getString("created_at"));
	    		   map.put("search_date",search_date);
	    		   if(one.getString("profile_image_url")!=null&&!"".equals(one.getString("profile_image_url"))&&!"null".equals(one.getString("profile_image_url"))){
						String imageurl=StringUtils.PROFILE_IMG_URLSUFFIX+one.getString("profile_image_url");
						byte[] imagedata=appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
						if(imagedata==null){
							byte[] cachedimage=appdata.getImageCache().get(StringUtils.getRealImgUrl(imageurl));
							if(cachedimage!=null)
								map.put("search_image_url", cachedimage);
							else
								map.put("search_image_url", imageurl);
						}
						else{
							map.put("search_image_url", imagedata);
						}
						}else{
							map.put("search_image_url", R.drawable.defaultimage);
						}
					map.put("all",one.toString());
					list.add(map);
			   }
			}
		}catch (Exception e) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Message message = new Message();
    		Bundle bundle = new Bundle();
    		bundle.putString("errorinfo", "未找到数据或连接服务器失败");
    		message.setData(bundle);
    		httpHandler.sendMessage(message);
		}
		return list;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Ids other than the two dialog constants return null.
		switch (id) {
		case DIALOG_LOGOUT:
			dialog=buildLogoutDialog(this);
			break;
		case DIALOG_EXIT:
			dialog=buildExitDialog(this);
			break;
		}
		return dialog;
	}
	class DataThreadHandler implements Runnable {
		@Override
		public void run() {
			// Runs off the UI thread. The adapter is built here but only attached through the
			// handler. Both branches use the same row layout and pass searchkeyword; the
			// highlighted field is search_name for users and search_text for posts.
			data = getData();
			if("0".equals(searchtype))
			{
			adapter = new ZennotecSearchAdapter(SecondSearch.this, data,
					R.layout.searchpersontimeline,//
					new String[] {"search_name", "search_text","search_imageico", "search_date", "search_image_url"},
					new int[] { R.id.search_name, R.id.search_text, R.id.search_imageico, R.id.search_date,R.id.search_image_url },
					personlistView, searchkeyword, "search_name",appdata.getImageCache(),appdata.getImageLoader());
			Message msg = new Message();
			// what 1 selects the person list and what 2 the post list in reflashormoreDataHandler.
			msg.what = 1;
			reflashormoreDataHandler.sendMessage(msg);
			}
			else{
				adapter = new ZennotecSearchAdapter(SecondSearch.this, data,
						R.layout.searchpersontimeline,//
						new String[] {"search_name", "search_text","search_imageico", "search_date", "search_image_url"},
						new int[] { R.id.search_name, R.id.search_text, R.id.search_imageico, R.id.search_date,R.id.search_image_url },
						microblogView, searchkeyword, "search_text",appdata.getImageCache(),appdata.getImageLoader());
				Message msg = new Message();
				msg.what = 2;
				reflashormoreDataHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created during activity construction, so the handler is bound to the main looper and
	 * handleMessage may touch views. Each case shows one list, hides the other, attaches the
	 * adapter, applies the text size and dismisses the dialog if it is still showing.
	 */
	Handler reflashormoreDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				microblogView.setVisibility(View.GONE);
				personlistView.setVisibility(View.VISIBLE);
				personlistView.setAdapter(adapter);
				reflashset();
				adapter.setTextsize(new Float(SecondSearch.this.set_textsize));
				
				if (SecondSearch.this.progressDialog!=null&&SecondSearch.this.progressDialog.isShowing()){
					SecondSearch.this.progressDialog.dismiss();}
				break;
			case 2:
				
				personlistView.setVisibility(View.GONE);
				microblogView.setVisibility(View.VISIBLE);
				microblogView.setAdapter(adapter);
				reflashset();
				adapter.setTextsize(new Float(SecondSearch.this.set_textsize));
				if (SecondSearch.this.progressDialog!=null&&SecondSearch.this.progressDialog.isShowing()){
					SecondSearch.this.progressDialog.dismiss();}
				break;
			}
		}
	};
	/**
	 * 搜索用户事件
	 */
	private View.OnClickListener button_searchuser_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			// A new user search hides the input panel and restarts at page 1. The trailing true
			// makes the progress dialog cancelable.
			searchkeyword = q.getText().toString();//输入框的值，查询关键字
			inputsearch1.setVisibility(View.GONE);
			searchtype="0";//0代表查询用户
			page=1;
			progressDialog = ProgressDialog.show(SecondSearch.this, "","正在查询用户...", true,true);
			Thread thread = new Thread(new DataThreadHandler());
			thread.start();
 		}
	};
	/**
	 * 搜索微博事件
	 */
	private View.OnClickListener button_searchmicroblog_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			searchkeyword = q.getText().toString();//输入框的值，查询关键字
			inputsearch1.setVisibility(View.GONE);
			searchtype="1";//1代表查询微博
			page=1;
			// Only thepage is reset to page 1. prev_page and next_page keep their old values until
			// the next response rewrites them in getData.
			thepage="?page=1&per_page="+per_page+"&q=";//新的查询从第一页开始
			progressDialog = ProgressDialog.show(SecondSearch.this, "","正在查询微博...", true,true);
			Thread thread = new Thread(new DataThreadHandler());
			thread.start();
		
		}
	};
	/**
	 * 弹出输入框事件
	 */
	private View.OnClickListener q_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Tapping the keyword field brings back the input panel that a search hides.
			inputsearch1.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * 搜索前1页面事件
	 */
	private View.OnClickListener button_prev_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			if("0".equals(searchtype))
			{	page-=1;
				if(page<=0)
				{	page=1; 
			        Toast.makeText(SecondSearch.this, "当前页已经是第一页", Toast.LENGTH_SHORT).show();
			        return;
				}
				progressDialog = ProgressDialog.show(SecondSearch.this, "","正在查询用户...", true);
			}
			else{//查询微博
				if(prev_page!=null){
					// Keeps the text up to the last "q=" and re-adds "q=", so thepage stays a
					// prefix for getData to append the keyword to.
					thepage=prev_page.substring(0,prev_page.lastIndexOf("q="))+"q=";
				}
				// next_page pointing at page 2 means page 1 is showing. thepage was already set
				// from prev_page, which is page 1 in that case, so returning without a fetch
				// leaves it consistent.
				if(next_page.startsWith("?page=2&"))// the page shown is the first
				 {
				    Toast.makeText(SecondSearch.this, "当前页已经是第一页", Toast.LENGTH_SHORT).show();
				    return;
				 }
				else
				progressDialog = ProgressDialog.show(SecondSearch.this, "","正在查询微博...", true);
			}
			Thread thread = new Thread(new DataThreadHandler());
			thread.start();
					
 		}
	};
	/**
	 * 搜索后1页面事件
	 */
	private View.OnClickListener button_next_Listener = new View.OnClickListener() {
		public void onClick(View v) {
				if("0".equals(searchtype))
				{	page+=1;
					progressDialog = ProgressDialog.show(SecondSearch.this, "","正在查询用户...", true);
				}
				else {
					if(next_page!=null){
						// next_page is the server's page plus one, as set by the last post
						// response in getData.
						thepage=next_page.substring(0,next_page.lastIndexOf("q="))+"q=";
					}
					progressDialog = ProgressDialog.show(SecondSearch.this, "","正在查询微博...", true);
				}
				Thread thread = new Thread(new DataThreadHandler());
				thread.start();
		}
	};
}
