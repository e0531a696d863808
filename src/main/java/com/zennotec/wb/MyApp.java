/*
 * Application subclass holding process-wide state: a database adapter, two in-memory image maps,
 * two async image loaders, an activity list, and assorted data lists and flags behind plain
 * getters and setters. onCreate has to run its steps in order. It opens the database first, then
 * loads the image maps from files, then builds the loaders from that adapter and those maps, so
 * each loader receives the objects that exist at that moment. It then installs a default
 * uncaught-exception handler and starts CheckTipsService. Several getters create an empty map or
 * list on first call instead of returning null.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zennotec.db.DBAdapter;
import com.zennotec.db.LocHistorySQLHelper;
import com.zennotec.location.GeoProvider;
import com.zennotec.utils.AsyncImageLoader;
import com.zennotec.utils.AsyncImageXDBLoader;
import com.zennotec.utils.CheckTipsService;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.MyUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApp extends Application{

	/**
	 * Null until onCreate sets it from the file cache or getImageCache creates an empty map.
	 */
	private HashMap<String, byte[]> imageCache = null;
	/**异步图片加载器*/
	private AsyncImageLoader ImageLoader;
	/**异步加载基于数据库*/
	private AsyncImageXDBLoader ImageDBLoader;
	private boolean back = false;
	private NotificationManager mNotificationManager = null;
	private HashMap<String,Object> rootReplyData;
	/**
	 * These lists start empty, so their getters return null only if a setter was passed null.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>>  reflashdata = new ArrayList<HashMap<String, Object>>();
	private Thread notificationDataThread = null;
    private boolean sensorcontrol = true;
	private HashMap<String, byte[]> imagesdata = null;
	private boolean running = true;
	private String max_id = "";
	private String postfilename; 
	private Activity loginActivity;
	private List<Activity> activelist;
	private boolean notice = false;
	private boolean dataRefresh = true;
	private String nearbyAddress  = "";//定位信息，用户热点地图加载评注数据
	/**
	 * Static, so one helper is shared by the process; it is created lazily by
	 * getSQLHelperInstance.
	 */
	private static LocHistorySQLHelper sqlHelper;//数据库对象
    private static GeoProvider geo;
	private ArrayList<HashMap<String, Object>>  nearbyData = new ArrayList<HashMap<String, Object>>(); //用户热点地图的数据
	private Location location = null;//全局定位信息
	private DBAdapter dbAdapter = null;
	
	/**
	 * Built with the application context, so the helper holds no activity; later calls return the
	 * same instance.
	 */
	public LocHistorySQLHelper getSQLHelperInstance() {
		if(sqlHelper == null){
			sqlHelper = new LocHistorySQLHelper(getApplicationContext());
		}
		return sqlHelper;
	}
	
	/**设置热点地图定位地址*/
	public void setNearbyAddress(String address) {this.nearbyAddress = address;}
	/**获取热点地图定位地址*/
    public String getNearbyAddress() {return this.nearbyAddress;}
    /**获取用户热点地图的数据*/
    public ArrayList<HashMap<String, Object>> getNearbyData() {return nearbyData;}
    public void setNearbyData(ArrayList<HashMap<String, Object>> _nearbyData) {this.nearbyData = _nearbyData;}
    /**创建新的定位提供者*/
    public GeoProvider getGeoInstance(){return new GeoProvider(getApplicationContext());}
	/**设置全局定位信息*/
    public void setLocation(Location location) {
    	this.location = location;
    }

	/**获取全局定位信息*/
    public Location getLocation() {
    	return location;
    }
	
	/**
	 * Returns true only when there is an active network and its extra info equals "cmwap" ignoring
	 * case; no active network or null extra info gives false.
	 */
	public boolean checkIfCMWap(Context ctx) {
        ConnectivityManager connectionManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectionManager.getActiveNetworkInfo();
        String extraInfo = null;
        if (info != null) {
            extraInfo = info.getExtraInfo();
        }
        boolean cmwap = (extraInfo != null) ? extraInfo.toLowerCase().equals("cmwap") : false;
        Log.i("checkIfCMWap", "cmwap is " + cmwap);
        return cmwap;
	}
	
	public boolean isSensorcontrol() {return sensorcontrol;}

	public void setSensorcontrol(boolean sensorcontrol) {
		this.sensorcontrol = sensorcontrol;
	}

	public HashMap<String, Object> getRootReplyData() {
		return rootReplyData;
	}

	public void setRootReplyData(HashMap<String, Object> rootReplyData) {
		this.rootReplyData = rootReplyData;
	}

	public ArrayList<HashMap<String, Object>> getReflashdata() {
		return reflashdata;
	}

	public void setReflashdata(ArrayList<HashMap<String, Object>> reflashdata) {
		this.reflashdata = reflashdata;
	}

	public String getMax_id() {
		return max_id;
	}

	public void setMax_id(String max_id) {this.max_id = max_id;}
	public AsyncImageXDBLoader getImageDBLoader() {return ImageDBLoader;}
	public AsyncImageLoader getImageLoader() {return ImageLoader;}

	/**
	 * If open throws SQLException, the exception is caught and dbAdapter keeps the adapter that
	 * failed to open; getDbAdapter still returns it.
	 */
	private void initDB(){
		dbAdapter = new DBAdapter(getApplicationContext());
		try {
			dbAdapter.open();
		} catch (SQLException e) {
		}
	}
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    /*
	     * 初始化数据库连接
	     */
	    initDB();
	    
	    /*加载图片缓存到内存*/
	    HashMap<String, byte[]> imagesdata = FileUtils.readDBImageCaches();
		// The local imagesdata above shadows the field. Each map is stored only when its read
		// returned non-null; otherwise the lazy getters below supply empty maps.
		HashMap<String, byte[]> imagescache = FileUtils.readImageCaches();
		if(imagescache != null){
		  setImageCache(imagescache);
		  Log.v("MAIN", "imagescache:" + imagescache.size() );
		}
		if(imagesdata != null){
			setImagesdata(imagesdata);
			Log.v("MAIN", "imagesdata:" + imagesdata.size() );
		}
		/*初始化全局异步图片加载器*/
		ImageLoader = AsyncImageLoader.getInstance(getApplicationContext(),getImageCache());
		ImageDBLoader = AsyncImageXDBLoader.getInstance(getApplicationContext(),getDbAdapter(),getImagesdata());
		/*未捕获异常的日志，公告检查*/
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		// Started on every process start, after the loaders are ready.
		startService(new Intent(this, CheckTipsService.class));
		Log.v("APP", "APP Start......");
	  }
	  
		public DBAdapter getDbAdapter() {
			return dbAdapter;
		}

		public void setDbAdapter(DBAdapter dbAdapter) {
			this.dbAdapter = dbAdapter;
		}
		
		/**
		 * Does nothing while dbAdapter is null, that is, before onCreate or after
		 * setDbAdapter(null).
		 */
		public void closeDB(){
				if(dbAdapter != null){
					dbAdapter.close();
			}
		}
		
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public Thread getNotificationDataThread() {
		return notificationDataThread;
	}

	public void setNotificationDataThread(Thread notificationDataThread) {
		this.notificationDataThread = notificationDataThread;
	}

	public NotificationManager getmNotificationManager() {
		return mNotificationManager;
	}

	public void setmNotificationManager(NotificationManager mNotificationManager) {
		this.mNotificationManager = mNotificationManager;
	}

	/**
	 * Lazy: the first call without a stored map creates and keeps an empty one, so later callers
	 * share it.
	 */
	public HashMap<String, byte[]> getImageCache() {
		if(this.imageCache==null){
			this.imageCache = new  HashMap<String, byte[]>();
		}
		return imageCache;
	}

	public void setImageCache(HashMap<String, byte[]> imageCache) {
		this.imageCache = imageCache;
	}

	public HashMap<String, byte[]> getImagesdata() {
		if(this.imagesdata==null){
			this.imagesdata = new  HashMap<String, byte[]>();
		}
		return imagesdata;
	}

	public void setImagesdata(HashMap<String, byte[]> imagesdata) {
		this.imagesdata = imagesdata;
	}

	public boolean isBack() {
		return back;
	}

	public void setBack(boolean back) {
		this.back = back;
	}
	
	public boolean getNotice() {
		return notice;
	}

	public void setNotice(boolean notice) {
		this.notice = notice;
	}


	public String getPostfilename() {
		return postfilename;
	}

	public void setPostfilename(String postfilename) {
		this.postfilename = postfilename;
	}

	public Activity getLoginActivity() {
		return loginActivity;
	}

	public void setLoginActivity(Activity loginActivity) {
		this.loginActivity = loginActivity;
	}

	/**
	 * Created through the setter on first call; activities such as MessageDetailsWebViewMap add
	 * themselves here in onCreate.
	 */
	public List<Activity> getActivelist() {
		if(this.activelist==null){
			this.setActivelist(new  ArrayList<Activity>());
		}
		return activelist;
	}

	public void setActivelist(List<Activity> activelist) {
		this.activelist = activelist;
	}

	public ArrayList<HashMap<String, Object>> getData() {
		return data;
	}

	public void setData(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
	}
	
	public void setDataRefresh(boolean flag){
	   this.dataRefresh = flag;
	}
	public boolean getDataRefresh(){
		return dataRefresh;
	}

}
