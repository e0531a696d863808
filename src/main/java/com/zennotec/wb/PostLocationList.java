/*
 * Lets the user pick a place from two lists: a history list read from the local loc_history table
 * and a nearby list fetched over HTTP using the user's coordinates, optional cell id, search
 * keywords and the saved login cookie. onCreate reads coordinates from the launching Intent, where
 * 500 means not yet known, fills the history list and starts a LocDataThread. Each search starts
 * another LocDataThread with new keywords. The thread fills in missing coordinates, builds the
 * nearby adapter off the UI thread and posts message 1 so locationHandler attaches it, while
 * message 0 reports a failed connection. Tapping a row in either list sends the place and the
 * coordinates to PostMessage and closes this screen.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.db.LocHistorySQLHelper;
import com.zennotec.location.GeoProvider;
import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地点列表
 */
public class PostLocationList extends Activity {
	
	private TextView searchHeadTx;
	private TextView indexName;
	private EditText searchBox;
	private ImageButton searchButton;
	private ListView locList; //附近地点列表
	private ListView locHistoryList; //历史地点列表
	private TextView locHistoryTextView; //历史地点文字标题
	/**
	 * Each LocDataThread run replaces this list and nearbyAdapter on the worker thread. The
	 * adapter is attached to locList only on the UI thread, when locationHandler receives message
	 * 1.
	 */
	private ArrayList<HashMap<String, Object>> nearbyData;// 数据（附近）
	private SimpleAdapter nearbyAdapter;// 适配器（附近）
	private SimpleCursorAdapter historyAdapter; //适配器（历史）
	private ProgressDialog progressDialog;
	
	/**
	 * geo comes from MyApp in onCreate. sql, sqlHelper and cursor are opened in getHistoryLoc and
	 * closed in onDestroy. The cursor must stay open while historyAdapter reads rows from it.
	 */
	private GeoProvider geo=null;
	private SQLiteDatabase sql=null;
	private LocHistorySQLHelper sqlHelper=null;
	private Cursor cursor=null;
	
	private MyApp appdata;
	
	private String logininfo=""; //登录信息
	private String screen_name="";//用户名
	
	//登录时传入的位置信息，
	//如果已经获取则传入，未获取则为500，
	//在地点列表初始化后会自动获取
	private double latitude=500;
	private double longitude=500;
	/**
	 * -1 means no cell id is known, and getLocData then leaves cell_id out of the request.
	 */
	private int cell_id=-1;
	
	private String keywords=""; //关键字搜索
	/**
	 * Sent as the count query parameter of the nearby request.
	 */
	private int count=30; //需要获取的地点条数
	
	//搜索
	private View.OnClickListener searchButtonClickListener=new View.OnClickListener(){

		public void onClick(View arg0) {
			// Keywords are read before the thread starts so the thread uses this search text. An
			// empty box sends no q parameter.
			keywords=searchBox.getText().toString();
			// Replaces the dialog field. locationHandler dismisses it on message 1 or 0.
			progressDialog = ProgressDialog.show(PostLocationList.this, "", "正在获取数据...", true);
		    new Thread(new LocDataThread()).start();
		}
	};
	
	//列表点击事件，返回地点数据至选择地点界面
	private AdapterView.OnItemClickListener listClickListener=new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// findViewsById tags the lists "nearby" and "history" so one listener serves both. An
			// untagged list would leave the three venue fields out of the bundle.
			String type="";
			if(arg0.getTag()!=null){
				type=arg0.getTag().toString();
			}
			Intent intent = new Intent();  
	        intent.setClass(PostLocationList.this,PostMessage.class);  
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        String replytype="4";
	       
	        Bundle bundle=new Bundle();
	        bundle.putString("replytype", replytype);
	        if(type.equals("nearby")){
	        	// Nearby rows are the HashMaps built by getLocData. Appending "" turns a missing
	        	// key into the text "null", for example when that row failed to parse.
	        	Map<String, Object> map = (Map<String, Object>)arg0.getAdapter().getItem(arg2);
	        	bundle.putString("venue_detailed_address", map.get("address")+"");
	    		bundle.putString("venue_address", map.get("name")+"");
	    		bundle.putString("venue_id", map.get("id")+"");
				
	        }else if(type.equals("history")){
	        	// The history adapter returns its cursor moved to the tapped row. The column
	        	// indexes follow sqlQuery's projection: 0 _id, 1 name, 2 address, 3 id.
	        	Cursor cursor= (Cursor)arg0.getAdapter().getItem(arg2);
	        	bundle.putString("venue_detailed_address", cursor.getString(2));
	    		bundle.putString("venue_address", cursor.getString(1));
	    		bundle.putString("venue_id", cursor.getString(3));
	        }
			
			bundle.putBoolean("fromloclist", true);
			// These are the coordinates resolved by LocDataThread, or still 500 and -1 if they
			// were never resolved.
			bundle.putDouble("latitude", latitude);
			bundle.putDouble("longitude", longitude);
			bundle.putInt("cell_id", cell_id);
			intent.putExtras(bundle);
			// With CLEAR_TOP an existing PostMessage further down the stack is brought back.
			// finish removes this list screen.
			startActivity(intent);
			finish();
		}
		
	};
	
	/**
	 * 线程获取地点信息
	 */
	class LocDataThread implements Runnable{
		public void run() {
			// The coordinates are compared exactly with the 500 sentinel, which is outside the
			// valid latitude and longitude ranges. geo is asked to refresh, then the fix with the
			// later getTime wins. For example, if geo's fix has time 1000 and the app's fix has
			// time 2000, the app's latitude and longitude are used and cell_id stays unchanged.
			if(latitude==500||longitude==500){
				//try get location again
				Log.i("waiting get loc", "get again");
				geo.getMyLocation();
				
				try{
					if(appdata.getLocation()!=null&&geo.getLocation()!=null){
						if(geo.getLocation().getTime()>=appdata.getLocation().getTime()){
							latitude = geo.getLatitude();
							longitude = geo.getLongitude();
							cell_id = geo.getCellId();
						}else{
							Log.i("get location", "get location from appdata");
							latitude=appdata.getLocation().getLatitude();
							longitude=appdata.getLocation().getLongitude();
						}
					}else{
						// If either fix is null, geo's values are used as they are. An exception
						// leaves the coordinates at 500, so getLocData makes no request and
						// returns an empty list.
						latitude = geo.getLatitude();
						longitude = geo.getLongitude();
						cell_id = geo.getCellId();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// Uses 30000 ms for both the connect and read timeouts. The fields written here are
			// later read on the UI thread by the handler and the click listener.
			nearbyData=getLocData(latitude,longitude,cell_id,logininfo,keywords,count,30000);
			nearbyAdapter=new SimpleAdapter(PostLocationList.this,nearbyData,
	 				   	R.layout.locationitem,
	 				    new String[]{"name","address"},
	 					new int[]{R.id.location_name,R.id.location_address});
			// Message 1 is sent even after getLocData has posted 0 on failure. The handler then
			// shows the toast and afterwards attaches a possibly empty list.
			locationHandler.sendEmptyMessage(1);
		}
		
	}
	
	//Handler线程管理
	private Handler locationHandler=new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
				// The dialog may already be gone, dismissed by an earlier message or cancelled by
				// the user because onCreate made it cancelable.
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				locList.setAdapter(nearbyAdapter);
				break;
			case 0:
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				Toast.makeText(PostLocationList.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};

	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.postlocationlist); 
        
        // Views must be looked up and tagged before setListeners attaches listeners to them.
        findViewsById();
        setListeners();
        
        nearbyData = new ArrayList<HashMap<String,Object>>();
        // The cookie is sent as the Cookie header of the nearby request. The screen name is only
        // shown in the header bar.
        SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE); 
        logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
        screen_name = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
        
        searchHeadTx.setText("写微博"+"  "+"添加地点");
        indexName.setText(screen_name);
        appdata = (MyApp) getApplicationContext();
        geo = appdata.getGeoInstance();
        // Extras are optional. Without them the coordinates stay at 500 and LocDataThread tries to
        // locate the user.
        Bundle bundle = this.getIntent().getExtras(); 
        if(bundle!=null){
	        latitude=bundle.getDouble("latitude",500);//如果没有获取为500
			longitude=bundle.getDouble("longitude",500);
			cell_id=bundle.getInt("cell_id",-1);
        }
        
        // History is loaded on the UI thread before the network thread starts.
        getHistoryLoc();//历史地点列表
        
        progressDialog = ProgressDialog.show(this, "", "正在获取数据...", true);
        progressDialog.setCancelable(true);
        new Thread(new LocDataThread()).start();
	}
	
	private void getHistoryLoc(){
		//loc history
        try{
        	sqlHelper=appdata.getSQLHelperInstance();
        	sql=sqlHelper.getWritableDatabase();
        	cursor=sqlQuery();
        	// A null or empty cursor hides both the history title and the list. A non-empty cursor
        	// is kept open because the SimpleCursorAdapter reads from it.
        	if(cursor==null||cursor.getCount()==0){
        		locHistoryTextView.setVisibility(View.GONE);
        		locHistoryList.setVisibility(View.GONE);
        		Log.i("location sql", "no history");
        	}else{
        		locHistoryTextView.setVisibility(View.VISIBLE);
        		locHistoryList.setVisibility(View.VISIBLE);
        		historyAdapter=new SimpleCursorAdapter(PostLocationList.this,
        		 		R.layout.locationitem, 
        		 		cursor,
        		 		new String[]{"name","address"},
        		 		new int[]{R.id.location_name,R.id.location_address});
        		locHistoryList.setAdapter(historyAdapter); 
        		Log.i("location sql", "have history");
        	}
        	
        }catch(Exception e){
        	e.printStackTrace();
        	// If opening or querying the database fails, the history section is hidden instead.
        	locHistoryTextView.setVisibility(View.GONE);
    		locHistoryList.setVisibility(View.GONE);
        }
        
	}
	
	//历史地点查询
	private Cursor sqlQuery(){
		// myid is renamed to _id because SimpleCursorAdapter needs a column named _id. Ordering by
		// id descending with limit "1" returns at most one row, the one with the greatest id.
		Cursor cursor =sql.query("loc_history", new String[] { "myid AS _id","name","address","id","latitude","longitude"}, 
				   null,null, null, null, 
				   "id DESC","1");
		return cursor;
	}
	
	//历史地点插入
	private void sqlInsert(String vname,String vaddr,String vid,double lat,double longit){
		// Writes one loc_history row. It needs sql already opened by getHistoryLoc.
		ContentValues initialValues = new ContentValues();
   	 	initialValues.put("name", vname);
   	 	initialValues.put("address", vaddr);
   	 	initialValues.put("id", vid);
   	 	initialValues.put("latitude", lat);
   	 	initialValues.put("longitude", longit);
   	 	sql.insert("loc_history", null, initialValues);	
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	
	@Override
    protected void onDestroy() {
		// The cursor is closed before its helper's database.
		if (cursor != null){
            cursor.close();
        }
		if(sqlHelper!=null){
			sqlHelper.close();
		}
        super.onDestroy();
    }
	
	private void findViewsById(){
		searchHeadTx=(TextView) findViewById(R.id.search_head_tx);
		indexName=(TextView) findViewById(R.id.search_index_name);
		searchBox=(EditText) findViewById(R.id.search_keyword);
		searchButton=(ImageButton) findViewById(R.id.search_button);
		locList=(ListView) findViewById(R.id.locationline);
		locHistoryList=(ListView) findViewById(R.id.locationhistory);
		locHistoryTextView=(TextView) findViewById(R.id.location_history_tx);
		
		locList.setTag("nearby");
		locHistoryList.setTag("history");
	}
	
	private void setListeners(){
		searchButton.setOnClickListener(searchButtonClickListener);
		locList.setOnItemClickListener(listClickListener);
		locHistoryList.setOnItemClickListener(listClickListener);
	}
	
	/**
	 * 通过传入用户坐标，返回附近地点List数据
	 * @param user_lat 用户纬度
	 * @param user_longit 用户经度
	 * @param user_cellid 用户基站ID
	 * @param cookie 用户登录信息
	 * @param q 关键字搜索
	 * @param count 获取条数
	 * @param overtime 超时时间（毫秒）
	 * @return 附近地点列表
	 */
	public ArrayList<HashMap<String, Object>> getLocData(double user_lat,double user_longit,int user_cellid,String cookie,String q,int count,int overtime){ 
		ArrayList<HashMap<String, Object>> LocationList=new ArrayList<HashMap<String, Object>>();
		// If either coordinate is still 500, no request is made and an empty list is returned
		// without posting message 0.
		if(500!=user_lat&&500!=user_longit){
			try{
				// For example, count=30, lat=30.5 and long=114.3 give
				// "...?count=30&lat=30.5&long=114.3", followed by &cell_id= when known and &q=
				// with the keyword UTF-8 URL-encoded, so a space becomes "+".
				String url="https://api.t.163.com/location/venues.json?count="+count+"&lat="+user_lat+"&long="+user_longit;
				if(user_cellid!=-1){
					url+="&cell_id="+user_cellid;
				}
				if(!q.equals("")){
					url+="&q="+URLEncoder.encode(q, "UTF-8");
				}
				Log.i("getdata", url);
				HttpGet httpRequest = new HttpGet(url);
				httpRequest.addHeader("Cookie", cookie);
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = overtime;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = overtime;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				StringBuffer sb = new StringBuffer();
				// A status other than 200 leaves sb empty, so the method returns an empty list and
				// posts no error message.
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
					BufferedReader in = new BufferedReader(is);
					String inputLine = null;
					// readLine drops the line breaks, which does not affect JSON parsing.
					while ((inputLine = in.readLine()) != null) {
						sb.append(inputLine);
					}
					in.close();
				}
				JSONArray myjsonArray=null;
                // Only a body that starts with "[" is parsed. Any other body gives an empty list.
                if (sb.toString().startsWith("[")){
                	try{
                		myjsonArray = new JSONArray(sb.toString());
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }
                if(myjsonArray!=null&&myjsonArray.length()>0){
                	for (int i = 0; i < myjsonArray.length(); i++) {
                		JSONObject jsonobject = myjsonArray.getJSONObject(i);
                		HashMap<String, Object> map = new HashMap<String, Object>();
                		try{
                			// getString throws on a missing key, and that is caught for each item,
                			// so the map keeps only the fields read before the failure. For
                			// example, an item without "state" keeps address, name and id but has
                			// no province, city or coordinates, and it is still added.
                			if(jsonobject.getString("address").equals("")){
                    			map.put("address","未知地址");
                    		}else{
                    			map.put("address",jsonobject.getString("address"));
                    		}
                    		map.put("name", jsonobject.getString("name"));
                    		map.put("id", jsonobject.getString("id"));
                    		map.put("state", jsonobject.getString("state"));
                    		map.put("province",jsonobject.getString("province"));
                    		map.put("city", jsonobject.getString("city"));
                    		if(!jsonobject.isNull("coordinates")){
                    			// The first element of coordinates is stored as latitude and the
                    			// second as longitude.
                    			map.put("latitude", jsonobject.getJSONArray("coordinates").get(0));
                    			map.put("longitude", jsonobject.getJSONArray("coordinates").get(1));
                    		}
                		}catch(Exception e){
                			e.printStackTrace();
                		}
                		LocationList.add(map);
                	}
                }
				
			}catch(Exception e){
				// Any failure while building, sending or reading the request posts message 0. The
				// returned list keeps the items added before the failure.
				locationHandler.sendEmptyMessage(0);
			}
			
		}
		return LocationList;
	}

}
