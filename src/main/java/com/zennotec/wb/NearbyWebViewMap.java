/*
 * Shows nearby timeline posts as markers on a map page that a WebView loads from the app's assets.
 * onCreate reads the login values and the coordinates passed in the intent. It then starts a
 * background thread that takes cached nearby rows from the application object or fetches them, and
 * the main-thread handler turns rows that have coordinates into JSON markers in locationJoArray.
 * The page's script reads the position, the markers and further pages through the bridge object,
 * and through it also drives the page number, the loading indicators and the detail screen. The
 * shared list data and locationJoArray must stay aligned, because each marker stores its row's
 * index in data.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class NearbyWebViewMap extends Activity {

	private WebView webView;
	
	private MyApp appdata;
	private ProgressDialog progressDialog;
	private ProgressBar loadingBar;
	private TextView pageNum;
	
	private LinearLayout pageLayout;
	
	/**
	 * Rows, each a map of display fields plus the raw post JSON under "one_timeline". The loader
	 * thread fills it, getMoreLocationJobj extends it, and popClick reads it by index.
	 */
	private ArrayList<HashMap<String, Object>> data;
	
	private String USERID = "";
	private String USERNAME = "";
	private String logininfo = "";
	
	/**
	 * 500.0 marks "no position", since no real latitude can be 500. The loader, both fetch methods
	 * and the bridge check for it before building a request or reporting a position.
	 */
	private double latitude = 500.0;
	private double longitude = 500.0;
	
	/**
	 * Center handed to the map page when the intent brought no position.
	 */
	private double DEFAULT_LATITUDE = 39.920000; // 默认坐标
	private double DEFAULT_LONGITUDE = 116.460000;
	
	/**
	 * -1 means no cell_id parameter is added to request URLs.
	 */
	private int cell_id = -1;
	/**
	 * count sizes the first request and morecount each later page.
	 */
	private int count = 30;
	private int morecount = 10;
	
	/**
	 * Paging cursors: nearby_max_id comes from the first row and getData sends it as max_id;
	 * since_id is the last row's cursor, which getMoreData sends and advances.
	 */
	private String nearby_max_id = "";
	private String since_id = "";
	
	private TextView Text_MyName;
	private TextView Text_MyLocation;
	
	private boolean firsttime = true;
	private String myAddress = "";
	
	
	/**
	 * Bridge methods run on a WebView thread, so the page bar views are changed only through this
	 * handler, which is built with the activity on the main thread. Message 1 shows the page
	 * number from arg1 and hides the spinner, 2 does the reverse, and 3 reveals the page bar.
	 */
	private Handler showPageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				loadingBar.setVisibility(View.GONE);
				pageNum.setText(String.valueOf(msg.arg1));
				pageNum.setVisibility(View.VISIBLE);
				break;
			case 2:
				pageNum.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				break;
				
			case 3:
				pageLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives loader results. Message 0 toasts the "errorinfo" text from its bundle; a new
	 * Message has what 0, so error messages that never set it land here too. Message 2 converts
	 * the loaded rows into markers on the main thread.
	 */
	private Handler nearbyHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				String errorinfo = msg.getData().getString("errorinfo");
				Toast.makeText(NearbyWebViewMap.this, errorinfo, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				fillLocationList(data);
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nearbywebviewmap);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		appdata = (MyApp)getApplicationContext();
		// Registers this screen in the application's list of open activities.
		appdata.getActivelist().add(this);
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, ""); //登陆信息
		
		// Missing extras or keys leave the 500.0 marker, which the loader reports as a "location
		// not found" toast.
		final Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			latitude = bundle.getDouble("latitude", 500.0);
			longitude = bundle.getDouble("longitude", 500.0);
		}
		
		// Loading starts before the map page is set up. Markers reach locationJoArray whenever
		// message 2 is handled, and the page reads them later through getLocationSize and
		// getLocationJobj.
		new Thread(new NearbyDataThreadHandler()).start();
		pageLayout = (LinearLayout)findViewById(R.id.page_layout);
		pageNum = (TextView)findViewById(R.id.nearbymap_page);
		pageNum.setText("1");
		loadingBar = (ProgressBar)findViewById(R.id.nearbymap_page_loadingbar);
		// The page bar stays hidden until the page calls showPageLayout.
		pageLayout.setVisibility(View.GONE);
		
		setupWebView();
	}
	
	private void setupWebView() {
		webView = (WebView) findViewById(R.id.webview);  
		webView.getSettings().setJavaScriptEnabled(true);
		
		// A page load error toasts the description, closes the loading dialog and ends the
		// activity instead of leaving a blank map.
		webView.setWebViewClient(new WebViewClient(){ 
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		Toast.makeText(NearbyWebViewMap.this, description, Toast.LENGTH_SHORT).show();
        		if(progressDialog != null && progressDialog.isShowing()){
    				progressDialog.dismiss();
    			}
        		finish();
        	}
        }); 
		
		webView.setFocusable(false);
		
		// Registered before loadUrl so that the page loaded next can reach this object as
		// "android".
		webView.addJavascriptInterface(new JavaScriptInterface(), "android");  // JS中以"android"访问此对象
		webView.loadUrl("file:///android_asset/map.html");
		
		// The indeterminate, cancelable dialog stays up until the page calls dismissLoadingBar or
		// a load error closes it.
		progressDialog = ProgressDialog.show(NearbyWebViewMap.this, "", "正在加载地图...", true);
		progressDialog.setCancelable(true);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return super.onTouchEvent(event);
}
	
	
	// 供地图页面JS调用的接口
	private class JavaScriptInterface {
		JavaScriptInterface() {
		}
		
		@JavascriptInterface
		public double getLatitude(){
			// With the sentinel still set, the page gets the default center instead.
			return (latitude == 500.0)? DEFAULT_LATITUDE : latitude;
		}
		
		@JavascriptInterface
		public double getLongitude(){
			return (longitude == 500.0)? DEFAULT_LONGITUDE : longitude; 
		}
		
		@JavascriptInterface
		public boolean isGetLocation(){
			// True only when both coordinates came from the intent, which lets the page tell a
			// real position from the default center.
			return (latitude == 500.0 || longitude == 500.0)? false: true; 
		}
		
		@JavascriptInterface
		public String getLocationJobj(int index){
			JSONObject jobj = null;
			try {
				jobj = (index >= locationJoArray.length())? null : locationJoArray.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return (jobj == null)? null : jobj.toString();
		}
		
		@JavascriptInterface
		public int getLocationSize(){
			// Grows as fillLocationList appends, so the page can read it again after
			// getMoreLocationJobj returns true.
			return locationJoArray.length();
		}
		
		@JavascriptInterface
		public boolean getMoreLocationJobj(){
			// Fetches the next page synchronously on the calling bridge thread. The rows must be
			// appended to data before fillLocationList runs, because each marker's data_index is
			// computed from data.size() minus the batch size. An empty result, including the empty
			// list getMoreData returns after a failure, gives false.
			ArrayList<HashMap<String, Object>> moreData = getMoreData();
			if(moreData != null && !moreData.isEmpty()){
				data.addAll(moreData);
				fillLocationList(moreData);
				return  true;
			}else{
				Toast.makeText(NearbyWebViewMap.this, "当前页是最后一页", Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		@JavascriptInterface
		public void alertFirstPage(){
			Toast.makeText(NearbyWebViewMap.this, "第一页", Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void alertLoading(){
			Toast.makeText(NearbyWebViewMap.this, "加载中...", Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void alertLoadingPage(int pageNum){
			Toast.makeText(NearbyWebViewMap.this, "正转至第" + pageNum + "页...", Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void alertFailure(){
			Toast.makeText(NearbyWebViewMap.this, "加载数据超时", Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void showPageNum(int pageNum){
			// The page number travels in arg1 to handler case 1.
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = pageNum;
			showPageHandler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void showPageLoading(){
			showPageHandler.sendEmptyMessage(2);
		}
		
		@JavascriptInterface
		public void showPageLayout(){
			showPageHandler.sendEmptyMessage(3);
		}
		
		@JavascriptInterface
		public String showCurrentPositionInfo(){
			return "当前位置";
		}
		
		@JavascriptInterface
		public void dismissLoadingBar(){
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
		
		@JavascriptInterface
		public void finishMap(){
			finish();
		}
		
		@JavascriptInterface
		public int getScreenWidth(){
			// Width of the current display in physical pixels.
			DisplayMetrics dm = NearbyWebViewMap.this.getResources().getDisplayMetrics();
			return dm.widthPixels;
		}
		
		@JavascriptInterface
		public void popClick(int index){
			// index is a row position in data, as stored in a marker's data_index. Each value is
			// prefixed with "" so a missing field becomes the text "null", and the post JSON
			// travels as text. An index out of range or any other failure is logged and no screen
			// opens.
			Log.i("pop click", "" + index);
			try{
				Map<String,Object> item = data.get(index);
				String USER_profile_image_url = "" + item.get("USER_profile_image_url");
				String name = "" + item.get("name");
				String text = "" + item.get("text");
				String created_at = "" + item.get("created_at");
				String imgurl = "" + item.get("picurl");
				String one_timeline = "" + item.get("one_timeline");

				Intent intent = new Intent();
				intent.setClass(NearbyWebViewMap.this, MessageDetails.class);
				Bundle bundle = new Bundle();
				bundle.putString("Logininfo", logininfo);
				bundle.putString("USER_profile_image_url", USER_profile_image_url);
				bundle.putString("name", name);
				bundle.putString("text", text);
				bundle.putString("created_at", created_at);
				bundle.putString("imgurl", imgurl);
				bundle.putString("one_timeline", one_timeline);
				bundle.putString("timeline_index", "" + index);

				intent.putExtras(bundle);
				startActivity(intent);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	class NearbyDataThreadHandler implements Runnable{
		/**
		 * Runs on its own thread. If the application object holds cached rows they are reused;
		 * otherwise rows are fetched and cached, and an empty list is cached when the fetch
		 * returns null, so data is never left null. Both paths post message 2 so markers are built
		 * on the main thread.
		 */
		public void run() {
			if (500.0 != latitude && 500.0 != longitude) {
				data = appdata.getNearbyData();
				if(data == null || data.isEmpty()){
					data = getData();
					if(data == null){
						 data = new ArrayList<HashMap<String, Object>>();
					}
					appdata.setNearbyData(data);
				}else{
					try{
						// For cached rows the cursors are rebuilt from the stored post JSON: the
						// first row gives nearby_max_id and the last row gives since_id.
						JSONObject jobj = (JSONObject) data.get(0).get("one_timeline");
						nearby_max_id = "" + jobj.get("cursor_id");
						jobj = (JSONObject) data.get(data.size() - 1).get("one_timeline");
						since_id = "" + jobj.get("cursor_id");
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				nearbyHandler.sendEmptyMessage(2);
			} else {
				// With no usable position, only an error message is posted and nothing loads.
				Message message = new Message();
				message.what = 0;
				Bundle bundle = new Bundle();
				bundle.putString("errorinfo", "未能找到您所在位置");
				message.setData(bundle);
				nearbyHandler.sendMessage(message);
			}

		}
	}
	
	/**
	 * Marker objects read by the page. They are only appended to, so positions accumulate across
	 * pages.
	 */
	private JSONArray locationJoArray = new JSONArray();
	/**
	 * Turns rows into marker JSON for the page. A row whose latitude or longitude is missing or
	 * unparsable keeps 500.0 and is skipped, so marker positions can differ from row indexes;
	 * data_index keeps the link between them.
	 */
	private void fillLocationList(ArrayList<HashMap<String, Object>> myData){
		if(myData == null || myData.size() == 0){
			return ;
		}
		
		for ( int k= 0; k < myData.size(); k++) {//收集地图上的位置信息点
			double latitude = 500.0;
			double longitude = 500.0;
			Map<String, Object> map = myData.get(k);
			try{
				if(map.get("latitude") != null)
					latitude = Double.parseDouble(map.get("latitude").toString());
				if(map.get("longitude") != null)
					longitude = Double.parseDouble(map.get("longitude").toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			if(latitude != 500.0 && longitude != 500.0){
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("latitude", latitude);
					jobj.put("longitude", longitude);
					jobj.put("name", map.get("name"));
					jobj.put("text", map.get("text"));
					jobj.put("isimage", map.get("isimage"));
					jobj.put("created_at", map.get("created_at"));
					jobj.put("nearby_profile_image_url", map.get("nearby_profile_image_url"));
					jobj.put("picurl", map.get("picurl"));
					// Example: data holds 40 rows after a page of 10 was appended and myData is
					// that page, so its row k=3 gets 40 - 10 + 3 = 33. On the first load myData is
					// data itself, so data_index equals k.
					jobj.put("data_index", data.size() - myData.size() + k);//在data中的位置
					
					locationJoArray.put(jobj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> getData()
	{		
		// The refresh flag is false during the fetch and set back to true after the attempt,
		// whether it succeeds or fails.
		appdata.setDataRefresh(false);
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String url = "";
		
		if(500.0 != latitude && 500.0 != longitude){
			try
			{
				// Coordinates go out as lat and long; max_id is added only once a cursor is known.
				url = "https://api.t.163.com/statuses/location_timeline.json?count=" + count + "&lat=" + latitude + "&long=" + longitude;
				if(nearby_max_id != null && !"".equals(nearby_max_id)){
					url += "&max_id=" + nearby_max_id;
				}
				
				if(cell_id != -1){
					url += "&cell_id=" + cell_id;
				}
				
				Log.i("getdata", url);
				
				HttpGet httpRequest = new HttpGet(url);
				httpRequest.addHeader("Cookie", logininfo);
				
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				StringBuffer sb = new StringBuffer();
				// A non-200 status leaves sb empty, so the "[" check fails and an empty list
				// returns without any error toast.
				if (httpResponse.getStatusLine().getStatusCode() == 200)
				{ // 请求成功
					InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
					BufferedReader in = new BufferedReader(is);
					String inputLine = null;
					while ((inputLine = in.readLine()) != null)
					{
						sb.append(inputLine);
					}
					in.close();
				}
				
				JSONArray jsonArray = null;
				// Only a JSON array body is parsed; any other body yields an empty list.
				if(sb.toString().startsWith("[")){//返回内容是JSON数组时才解析
					try {
						jsonArray = new JSONArray(sb.toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				if(jsonArray != null  && jsonArray.length() >= 1){
					for (int i = 0; jsonArray !=null && i < jsonArray.length(); i++)
					{
						JSONObject jobj = jsonArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						// A missing required field (user, text, favorited, the retweet fields,
						// created_at or the reply fields) throws JSONException. That exits the
						// loop into the outer catch, which shows the connection error and returns
						// the rows built so far.
						map.put("name", ""+ jobj.getJSONObject("user").get("name"));  // 用户昵称
						String text = (String) jobj.get("text") ;
						String picurl = StringUtils.getPicURL(text);  // 看微博有没有图片url,有的话也保存起来
						map.put("text", text);       // 微博内容
						if(!"".equals(picurl)){
						   map.put("isimage", R.drawable.isimage); // 如果微博有图片 就显示这个图标
						}else{
							map.put("isimage", ""); 
						}
						// 是否被人收藏
						if(jobj.getBoolean("favorited")){
						   map.put("favorited", R.drawable.favorited);
						}else{ 
							map.put("favorited", "");
						}
						// 转播一些信息
						boolean is_retweet_by_user = jobj.getBoolean("is_retweet_by_user");
						String retweet_count = jobj.getString("retweet_count");
						String retweet_user_id = jobj.getString("retweet_user_id");
						if(is_retweet_by_user){  // 自己是否转播过此微博
						   map.put("retweet", R.drawable.status_retweeted_me_icon);
						}else if(!"0".equals(retweet_count) && retweet_user_id != null && !"null".equals(""+retweet_user_id)){
						   map.put("retweet", R.drawable.status_retweeted_icon);
						}else{
						   map.put("retweet", "");
						}
						// 微博创建时间
						String created_at = STimeUtils.getCreated_at("" + jobj.get("created_at"));
						map.put("created_at", created_at);
						// 没上传头像
						if("".equals(jobj.getJSONObject("user").getString("profile_image_url"))){
						   map.put("USER_profile_image_url", R.drawable.defaultimage);
						}else{
							String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX + jobj.getJSONObject("user").get("profile_image_url");
							// When the application's image map already holds bytes for this
							// avatar, the bytes are stored instead of the URL.
							byte [] imagedata = appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
							if(imagedata == null){
								map.put("USER_profile_image_url", imageurl);  // 保存头像图片url地址
							}else{
								map.put("USER_profile_image_url", imagedata);  // 保存头像图片
							}
						}
						map.put("nearby_profile_image_url", jobj.getJSONObject("user").getString("profile_image_url"));
						map.put("picurl", picurl); 
						map.put("id", "" + jobj.get("id")); 
						// For the logged-in user's own posts the avatar moves to
						// USER_me_profile_image_url and USER_profile_image_url is blanked.
						if(USERID.equals("" + jobj.getJSONObject("user").get("id"))){
							map.put("USER_me_profile_image_url", map.get("USER_profile_image_url")); 
							map.put("USER_profile_image_url", "");
						}else{
							map.put("USER_me_profile_image_url", "");
						}
						
						map.put("user.id", "" + jobj.getJSONObject("user").get("id")); 
						map.put("user.screen_name", "" + jobj.getJSONObject("user").get("screen_name"));
						
						String root_in_reply_to_user_name = jobj.getString("root_in_reply_to_user_name");     //转播的原微博字段
						String root_in_reply_to_status_text = jobj.getString("root_in_reply_to_status_text");
						if(root_in_reply_to_user_name != null && !"null".equals(""+root_in_reply_to_user_name) && root_in_reply_to_status_text != null && !"null".equals(""+root_in_reply_to_status_text)){
							map.put("rootreplyusername_text", root_in_reply_to_user_name + ":" + root_in_reply_to_status_text);
						}
						
						map.put("one_timeline", jobj);
						// The first row's cursor becomes max_id for the next getData call.
						if(i == 0){
							nearby_max_id = "" + jobj.get("cursor_id");
						}
						
						//附加上是否是最新timline
						if(firsttime){
							map.put("isnew","");
							since_id = "" + jobj.get("cursor_id");
						}else{
							map.put("isnew","isnew");
						}
						
						// Geo coordinates are used when present and neither value is the text
						// "0.0"; otherwise venue coordinates are used; otherwise no latitude or
						// longitude key is stored, so fillLocationList skips the row. The inner
						// catch keeps the row even if geo or venue is malformed.
						JSONObject venueJobj = null;
						try {
							JSONObject geoJobj = null;
							if(!jobj.isNull("geo")){
								geoJobj = jobj.getJSONObject("geo");
							}
							if(!jobj.isNull("venue")){								
								venueJobj = jobj.getJSONObject("venue");
							}
							if(geoJobj != null && !geoJobj.isNull("coordinates") && !geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0") && !geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0")){
								// Element 0 of coordinates is stored as latitude and element 1 as
								// longitude.
								map.put("latitude", geoJobj.getJSONArray("coordinates").get(0));
								map.put("longitude", geoJobj.getJSONArray("coordinates").get(1));
								map.put("isgeo", R.drawable.location_icon);
							}else if(venueJobj != null && !venueJobj.isNull("coordinates")){
								map.put("latitude", venueJobj.getJSONArray("coordinates").get(0));
								map.put("longitude", venueJobj.getJSONArray("coordinates").get(1));
								map.put("isgeo", R.drawable.location_icon);
							}else{
								map.put("isgeo", "");
							}
							
							// 取出地点名称
							if(venueJobj != null && !venueJobj.isNull("name") && !venueJobj.getString("name").equals("")){
								map.put("venue", R.drawable.location_icon); // 地理信息图标
								map.put("venue_address", venueJobj.getString("name"));  // 地理信息地址文字信息
								map.put("venue_layout", true);
							}else{
								map.put("venue", "");
								map.put("venue_address", "");
								map.put("venue_layout", false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						list.add(map);
					}
					
					// After the first load the last row is dropped; since every row was added,
					// index length - 1 is the list's last element. Example: 30 posts returned
					// leave 29 rows.
					if(!firsttime){
						list.remove(jsonArray.length() - 1);
					}
					
				}
				
			}catch (Exception e){
				 // On failure the loading dialog is closed and a message with retry text is
				 // posted, which handler case 0 shows.
				 if(progressDialog != null && progressDialog.isShowing()){
				    progressDialog.dismiss();
				 }
				
				appdata.setDataRefresh(true);
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("errorinfo", "连接服务器失败,请重试");
				message.setData(bundle);
				nearbyHandler.sendMessage(message);
			}
			appdata.setDataRefresh(true);
		}
		return list;
	}
	
	/**
	 * Requests morecount posts after since_id with 10-second timeouts and builds rows shaped like
	 * getData's. Here names get a trailing ":", isnew is always "", and venue coordinates win over
	 * geo. It returns a list on every path: empty when the position is unknown or the body is not
	 * an array, partial when a failure interrupts parsing.
	 */
	private ArrayList<HashMap<String, Object>> getMoreData()  // 取更多的微博数据
	{		
		Log.i("NearbyMap", "get more data");
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String url = "";

		if(500.0 != latitude && 500.0 != longitude){
			try {
				url = "https://api.t.163.com/statuses/location_timeline.json?count=" + morecount + "&lat=" + latitude + "&long=" + longitude;	
				// When since_id is unset it is taken from the cursor in the last row's stored post
				// JSON.
				if(since_id != null && !"".equals(since_id)){
					url += "&since_id=" + since_id;
				}else if(data != null && data.size() > 0){
					JSONObject jobj = (JSONObject)data.get(data.size() - 1).get("one_timeline");
					since_id = "" + jobj.get("cursor_id");
					url += "&since_id=" + since_id;
				}
				Log.i("get more data", url);
				// cell_id is appended after logging, so the logged URL leaves it out.
				if(cell_id != -1){
					url += "&cell_id=" + cell_id;
				}
				
				HttpGet httpRequest = new HttpGet(url);
				httpRequest.addHeader("Cookie", logininfo);
				
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				StringBuffer sb = new StringBuffer();
				if (httpResponse.getStatusLine().getStatusCode() == 200)
				{ // 请求成功
					InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
					BufferedReader in = new BufferedReader(is);
					String inputLine = null;
					while ((inputLine = in.readLine()) != null)
					{
						sb.append(inputLine);
					}
					in.close();
				}
				
				JSONArray jsonArray = null;
				// Only a JSON array body is parsed; any other body yields an empty list.
				if(sb.toString().startsWith("[")){//返回内容是JSON数组时才解析
					try {
						jsonArray = new JSONArray(sb.toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
				if(jsonArray != null  && jsonArray.length() >= 1){
					for (int i = 0; jsonArray !=null && i < jsonArray.length() ; i++)
					{
						JSONObject jobj = jsonArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Names get a trailing ":" here, unlike rows from getData.
						map.put("name", jobj.getJSONObject("user").get("name") + ":");  // 用户昵称
						String text = (String) jobj.get("text") ;
						String picurl = StringUtils.getPicURL(text);                    // 看微博有没有图片url,有的话也保存起来
						map.put("text", text);       // 微博内容
						if(!"".equals(picurl)){
						   map.put("isimage", R.drawable.isimage); // 如果微博有图片 就显示这个图标
						}else{
							map.put("isimage", ""); 
						}
						// 是否被人收藏
						if(jobj.getBoolean("favorited")){
						   map.put("favorited", R.drawable.favorited);
						}else{ 
							map.put("favorited", "");
						}

						// 转播一些信息
						boolean is_retweet_by_user = jobj.getBoolean("is_retweet_by_user");
						String retweet_count = jobj.getString("retweet_count");
						String retweet_user_id = jobj.getString("retweet_user_id");
						if(is_retweet_by_user){  // 自己是否转播过此微博
						   map.put("retweet", R.drawable.status_retweeted_me_icon);
						}else if(!"0".equals(retweet_count) && retweet_user_id != null && !"null".equals(""+retweet_user_id)){
						   map.put("retweet", R.drawable.status_retweeted_icon);
						}else{
						   map.put("retweet", "");
						}
						
						// 微博创建时间
						String created_at = STimeUtils.getCreated_at("" + jobj.get("created_at"));
						map.put("created_at", created_at);
						// 没上传头像
						if("".equals(jobj.getJSONObject("user").getString("profile_image_url"))){
						   map.put("USER_profile_image_url", R.drawable.defaultimage);
						}else{
							String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX + jobj.getJSONObject("user").get("profile_image_url");
							byte [] imagedata = appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
							if(imagedata == null){
								map.put("USER_profile_image_url", imageurl); // 保存头像图片url地址
							}else{
								map.put("USER_profile_image_url", imagedata); // 保存头像图片
							}
						}
						map.put("nearby_profile_image_url", jobj.getJSONObject("user").getString("profile_image_url"));
						map.put("isnew","");
						map.put("picurl", picurl); 
						if(USERID.equals("" + jobj.getJSONObject("user").get("id"))){
							map.put("USER_me_profile_image_url", map.get("USER_profile_image_url")); 
							map.put("USER_profile_image_url", "");
						}else{
							map.put("USER_me_profile_image_url", ""); 
						}
						map.put("id", "" + jobj.get("id")); 
						map.put("user.id", "" + jobj.getJSONObject("user").get("id")); 
						map.put("user.screen_name", "" + jobj.getJSONObject("user").get("screen_name"));
						String root_in_reply_to_user_name = jobj.getString("root_in_reply_to_user_name");     //转播的原微博字段
						String root_in_reply_to_status_text = jobj.getString("root_in_reply_to_status_text");
						if(root_in_reply_to_user_name != null && !"null".equals(""+root_in_reply_to_user_name) && root_in_reply_to_status_text != null && !"null".equals(""+root_in_reply_to_status_text)){
							map.put("rootreplyusername_text", root_in_reply_to_user_name + ":" + root_in_reply_to_status_text);
						}
						
						// since_id advances with each row and ends at the last row's cursor, so
						// the next call continues after this page.
						since_id = "" + jobj.get("cursor_id");

						// This first pass picks coordinates the same way getData does; the pass
						// below then overrides it.
						JSONObject venueJobj = null;
						try {
							JSONObject geoJobj = null;
							if(!jobj.isNull("geo")){
								geoJobj = jobj.getJSONObject("geo");
							}
							if(!jobj.isNull("venue")){								
								venueJobj = jobj.getJSONObject("venue");
							}
							
							if(geoJobj != null && !geoJobj.isNull("coordinates") && !geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0") && !geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0")){
								map.put("latitude", geoJobj.getJSONArray("coordinates").get(0));
								map.put("longitude", geoJobj.getJSONArray("coordinates").get(1));
								map.put("isgeo", R.drawable.location_icon);
							}else if(venueJobj != null && !venueJobj.isNull("coordinates")){
								map.put("latitude", venueJobj.getJSONArray("coordinates").get(0));
								map.put("longitude", venueJobj.getJSONArray("coordinates").get(1));
								map.put("isgeo", R.drawable.location_icon);
							}else{
								map.put("isgeo", "");
							}
							
							// 取出地点名称
							if(venueJobj != null && !venueJobj.isNull("name") && !venueJobj.getString("name").equals("")){
								map.put("venue", R.drawable.location_icon); // 地理信息图标
								map.put("venue_address", venueJobj.getString("name"));  // 地理信息地址文字信息
								map.put("venue_layout", true);
							}else{
								map.put("venue", "");
								map.put("venue_address", "");
								map.put("venue_layout", false);
							}
							
							// 有地点时以地点坐标为准
							if(!jobj.isNull("venue")){
								venueJobj = jobj.getJSONObject("venue");
								if(!venueJobj.isNull("coordinates")){
									map.put("latitude", venueJobj.getJSONArray("coordinates").get(0));
									map.put("longitude", venueJobj.getJSONArray("coordinates").get(1));
								}
								if(!venueJobj.isNull("name") && !venueJobj.getString("name").equals("")){
									map.put("venue", R.drawable.location_icon); // 地理信息图标
									map.put("venue_address", venueJobj.getString("name"));  // 地理信息地址文字信息
									map.put("venue_layout", true);
								}else{
									map.put("venue", "");
									map.put("venue_address", "");
									map.put("venue_layout", false);
								}
								if(geoJobj != null && !geoJobj.isNull("coordinates") && !geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0") && !geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0")){
									map.put("isgeo", R.drawable.location_icon);
								}else{
									map.put("isgeo", "");
								}
							}else{
								map.put("venue", "");
								map.put("venue_address", "");
								map.put("venue_layout", false);
								
								if(geoJobj != null && !geoJobj.isNull("coordinates") && !geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0") && !geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0")){
									map.put("latitude", geoJobj.getJSONArray("coordinates").get(0));
									map.put("longitude", geoJobj.getJSONArray("coordinates").get(1));
									map.put("isgeo", R.drawable.location_icon);
								}else{
									map.put("isgeo", "");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						map.put("one_timeline", jobj);
						list.add(map);
					}
				}
				
			}catch (Exception ex) {
			    // Any exception, such as a timeout or a post missing a field, ends parsing. Rows
			    // built before it are still returned, and since_id has already advanced past them.
			    if(progressDialog != null && progressDialog.isShowing()){
				    progressDialog.dismiss();
			    }
				Log.e("get more data", "get more data exception is " + ex.toString());
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("errorinfo", "连接服务器失败,请重试");
				message.setData(bundle);
				nearbyHandler.sendMessage(message);
			}
			
		}
		return list;
	}
}
