/*
 * Builds the shared base screen for the app's timeline activities: the bottom navigation
 * listeners, the options menu, shake-to-post sensor handling, the logout and exit dialogs, and the
 * two HTTP loaders that turn a JSON status array into row maps for list rendering. onCreate reads
 * the display preferences and registers the activity in the application's active list, and
 * onDestroy removes it again. The logout and exit dialogs walk that same list to finish every
 * screen. getData and getMoreData may run off the UI thread; they report failures through
 * httpHandler and pass cursor values back to the caller through the mymap argument.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zennotec.utils.DataRefreshService;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses inherit the listeners, dialogs and loaders; each loader needs appdata, which is
 * assigned in onCreate, so it must not be called before that.
 */
public abstract class IndexHttpActivity extends Activity {
 
	/**
	 * Menu.FIRST is 1, so the six item ids run from 1 (MENU_Write) to 6 (MENU_Exit);
	 * onCreateOptionsMenu uses them with order values 0 to 5.
	 */
	public static final int MENU_Write = Menu.FIRST;
	public static final int MENU_Reflash = MENU_Write + 1;	 
	public static final int MENU_Gotop = MENU_Write + 2;
	public static final int MENU_Search = MENU_Write + 3;
	public static final int MENU_Logout = MENU_Write + 4;
	public static final int MENU_Exit = MENU_Write + 5;
	 
	private Intent IndexReplyMe_intent;
	 
	private Intent LookPersonList_intent;
	private Intent IndexShortMessage_intent;
	private Intent Index_intent;

	public String max_id = "";
	private String logininfox;

	 public NotificationManager mNotificationManager=null;
	 
	 private Handler parenthandler=new Handler();
	 /**
	  * Application object cast to MyApp; it holds the active-activity list, caches, the shared
	  * timeline data and the running and sensor flags.
	  */
	 public MyApp appdata=null;
	  
	 Handler exceptionhandler;
	 HandlerThread localHandlerThread;
	 
	 /**
	  * Raw preference strings with their defaults ("0", "16", "300", "50"); they are refreshed by
	  * reflashset on every accelerometer event.
	  */
	 public String set_tiptype;
	 public String set_textsize;
	 public String set_reflashtime;
	 public String set_photopix;
	 public boolean sensorctrl;
	 public SharedPreferences set_prefs;
	 /**
	  * Created empty in onCreate; nothing in this class fills it.
	  */
	 public ArrayList<HashMap<String, Object>> reflashdata;

	 private float x=0;
	 private float y=0; 	    	 
	 private float z=0;
	 private SensorManager sensorMgr;
	 private SensorEventListener lsn;
	 /**
	  * Shown by the exit dialog and dismissed by indexHandler when message 1 arrives, so it must
	  * stay a field rather than a local.
	  */
	 private ProgressDialog exitprogressDialog=null;  
	 /**
	  * Read from the "locationctl" preference in onCreate, defaulting to true; reflashset does not
	  * refresh it.
	  */
	 private boolean set_locctl=true;
 
	 /**
	  * CLEAR_TOP removes the screens stacked above an existing Index instance, and finish() also
	  * removes this one, so the stack does not grow while the user switches tabs.
	  */
	 public View.OnClickListener button_myindex_Listener = new View.OnClickListener()
	 {
	  public void onClick(View v)
	  {
		  Intent intent=new Intent();
		  intent.setClass(IndexHttpActivity.this, Index.class);
		  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  startActivity(intent);
		  finish();
	  }
	 }; 
	 
	 /**
	  * Unlike the tab listeners, this one does not call finish(), so returning from the post
	  * screen comes back here; the bundle is empty.
	  */
	 public View.OnClickListener button_postListener = new View.OnClickListener()
	 {
	  public void onClick(View v)
	  {
		   Intent intent=new Intent();
		   intent.setClass(IndexHttpActivity.this, PostMessage.class);
		   Bundle bundle=new Bundle();
		   intent.putExtras(bundle);
		   startActivity(intent);
	     }
	 };
	  
	 /**
	  * Like the other tab listeners, it replaces the current screen instead of stacking a new one.
	  */
	 public View.OnClickListener button_transferme_Listener = new View.OnClickListener()
	 {
	  public void onClick(View v)
	  {
		   Intent intent=new Intent();
		   intent.setClass(IndexHttpActivity.this, IndexReplyMe.class);
		   startActivity(intent);
		   finish();
	     }
	 };
	 
	 public View.OnClickListener button_nearby_Listener = new View.OnClickListener()
	 {
	  public void onClick(View v)
	  {
		   Intent intent=new Intent();
		   intent.setClass(IndexHttpActivity.this, NearbyList.class);
		   startActivity(intent);
		   finish();
	     }
	 };
	 	   
	 /**
	  * Passes the logged-in user's name and id from the login preferences; each falls back to an
	  * empty string when nothing was saved, and this screen stays open below the profile.
	  */
	 public View.OnClickListener button_userinfo_Listener = new View.OnClickListener()
	 {
	  public void onClick(View v)
	  {	  
		   SharedPreferences shared=getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,Context.MODE_PRIVATE);
		   Intent intent=new Intent();
		   intent.setClass(IndexHttpActivity.this, IndexUserInfo.class);
		   Bundle bundle=new Bundle();
		   bundle.putString("username", shared.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, ""));
		   bundle.putString("userid", shared.getString(StringUtils.SHARE_LOGIN_USERID, ""));
		   intent.putExtras(bundle);			   			   
		   startActivity(intent);	
	 }
	 };
	 
	 public View.OnClickListener button_moretimeline_Listener = new View.OnClickListener()
	 {
	  public void onClick(View v)
	  {	  
		   Intent intent=new Intent();
		   intent.setClass(IndexHttpActivity.this, IndexMore.class);
		   startActivity(intent);
		   finish();
	     }
	 };
	 
	 public View.OnClickListener button_ShortMessage_Listener = new View.OnClickListener()
	 {
	  public void onClick(View v)
	  {	  
		   Intent intent=new Intent();
		   intent.setClass(IndexHttpActivity.this, IndexShortMessage.class);
		   startActivity(intent);
		   finish();
	     }
	 };
	 
	 /**
	  * Created when the activity is constructed on the main thread, so the loaders can post to it
	  * from a background thread and the toast still shows on the UI thread; the message must carry
	  * the text under "errorinfo".
	  */
	 Handler httpHandler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
	
				Bundle datatemp = msg.getData(); 
				String errorinfo=datatemp.getString("errorinfo");
				Toast.makeText(IndexHttpActivity.this, errorinfo, Toast.LENGTH_SHORT).show();
			}		
 };

		 
	/**
	 * Adds the six items in group 0 with a title and icon each; returning true makes the menu
	 * show.
	 */
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) {    
	    //设置菜单中的item,同时设置图标  
	    super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_Write, 0,
                getResources().getText(R.string.MENU_Write)).setIcon(
                R.drawable.menu_write);
        menu.add(0, MENU_Reflash, 1,
                getResources().getText(R.string.MENU_Reflash)).setIcon(
                R.drawable.menu_reflash);
        menu.add(0, MENU_Gotop, 2,
                getResources().getText(R.string.MENU_Gotop)).setIcon(
                R.drawable.menu_gotop);
        menu.add(0, MENU_Search, 3,
                getResources().getText(R.string.MENU_Search)).setIcon(
                R.drawable.menu_search);
        menu.add(0, MENU_Logout, 4,
                getResources().getText(R.string.MENU_Logout)).setIcon(
                R.drawable.menu_logout);
        menu.add(0, MENU_Exit, 5,
                getResources().getText(R.string.MENU_Exit)).setIcon(
                R.drawable.menu_exit);
	    return true;    
	}  
	
	/**
	 * 
	 * 传感器初始化
	 * 
	 */  
	public void SensorInit()
	{
	    /* 取得SensorManager物件 */  
	    sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);    
	     
	    /* 取得Accelerometer sensor */  
	    Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);    
	     
	    /* 建立SensorEventListener物件 */  
	    lsn = new SensorEventListener() {    
	            // Set up by SensorInit, which registers this listener at SENSOR_DELAY_GAME, so it
	            // fires many times per second; the work done per event should stay small.
	            public void onSensorChanged(SensorEvent e) {    
	                 
	                /* 读取XYZ轴加速度数值 */  
	                    x = e.values[SensorManager.DATA_X];    
	                    y = e.values[SensorManager.DATA_Y];    
	                    z = e.values[SensorManager.DATA_Z];
	                    // Re-reading the preferences here lets a change to the sensorctrl setting
	                    // take effect without recreating the screen.
	                    reflashset();
	                    // The casts truncate toward zero. For example, x = -2.5 becomes -2, which
	                    // is not below -2, so nothing happens; x = -3.1 with z = 5.9 becomes -3
	                    // and 5, which opens the post screen.
	                    if( ((int) x )<-2 && ((int) z )<6)  
	                    {
	                       // Both the application flag and the user preference must be on; the
	                       // application flag is shared, so all screens see the same value.
	                       if(appdata.isSensorcontrol() && sensorctrl)
	                       {
	                    	   
	                    	   // The flag is cleared before the screen starts, so the stream of
	                    	   // sensor events keeps launching only one PostMessage until
	                    	   // something sets the flag back to true.
	                    	   appdata.setSensorcontrol(false);
	                    	  
	                    	   Intent intent=new Intent();
	  	   					   intent.setClass(IndexHttpActivity.this, PostMessage.class);
	  	   					   Bundle bundle=new Bundle();
	  	   					   intent.putExtras(bundle);
	                    	   startActivity(intent);		   					   
	                       }                 
	                    }
	                    else if ((int) x<0)
	                    {
	                    	
	                    }
	            }    
	            // Accuracy changes are ignored; only the raw axis values are used.
	            public void onAccuracyChanged(Sensor s, int accuracy) {}    
	    };    
	     
	    /* 註册listener，第三个参数是检测的频率 */  
	    sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_GAME); 	    
	    
	}
	
	/**
	 * Reassigns appdata on every start; it is the same application object that onCreate already
	 * stored.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		appdata=(MyApp)getApplicationContext();
	}	    
		  
    /**
     * Pairs with the add in onCreate, so the logout and exit loops only see live screens.
     */
    @Override
    protected void onDestroy()
    {
      super.onDestroy(); 
      appdata.getActivelist().remove(this);	  
      // sensorMgr is only set when SensorInit ran, so screens that never enabled the sensor skip
      // the unregister.
      if(sensorMgr!=null)
         sensorMgr.unregisterListener(lsn);
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All of the setup below must finish before any listener, dialog or loader runs, because
        // they all use appdata and set_prefs.
        super.onCreate(savedInstanceState);
        // Display settings come from the default preferences, while login data (cookie, user id,
        // name) comes from the private file named by StringUtils.SHARE_LOGIN_TAG.
        set_prefs=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences shared= getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,Context.MODE_PRIVATE);
	    logininfox = shared.getString(StringUtils.SHARE_LOGIN_COOKIE, "");//获取保存的用户信息
		IndexReplyMe_intent=new Intent(this,IndexReplyMe.class);
		IndexReplyMe_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		LookPersonList_intent=new Intent(this,LookPersonList.class);
		
		IndexShortMessage_intent=new Intent(this,IndexShortMessage.class);	
		IndexShortMessage_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Index_intent= new Intent(this,Index.class);
		Index_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Preferences are kept as strings; callers parse them as needed (for example, the refresh
		// time is "300" unless set).
		set_tiptype=set_prefs.getString("tiptype", "0");
		set_textsize=set_prefs.getString("textsize", "16");
		set_reflashtime=set_prefs.getString("reflashtime", "300");	
        set_photopix=set_prefs.getString("photopix", "50");
        sensorctrl=set_prefs.getBoolean("sensorctrl", false);
        set_locctl=set_prefs.getBoolean("locationctl", true);
		// A fresh, empty list for each instance; it is not shared with other screens.
		reflashdata=new ArrayList<HashMap<String, Object>>();		
        appdata=(MyApp)getApplicationContext();
        // Registering here lets the logout and exit dialogs finish this screen along with all the
        // others.
        appdata.getActivelist().add(this);
        appdata.setRunning(true);
		    // The system NotificationManager is looked up once and cached on the application, so
		    // later screens reuse it.
		    mNotificationManager=appdata.getmNotificationManager();
		    if(mNotificationManager==null)
		    {
		    	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    	appdata.setmNotificationManager(mNotificationManager);
		    }
		    // Cancels the notification whose id is the R.drawable.mail resource id, so opening any
		    // of these screens clears it.
		    mNotificationManager.cancel(R.drawable.mail);

    }
      
    /**
     * Re-reads the same keys and defaults as onCreate, except locationctl; it is called from the
     * sensor callback.
     */
    public void reflashset()
    {      
    	set_tiptype=set_prefs.getString("tiptype", "0");
		set_textsize=set_prefs.getString("textsize", "16");
		set_reflashtime=set_prefs.getString("reflashtime", "300");
        set_photopix=set_prefs.getString("photopix", "50");
        sensorctrl=set_prefs.getBoolean("sensorctrl", false);
    }
       
    /**
     * 当屏幕横竖转变的时候获取当前屏幕参数
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		int mOrientation = newConfig.orientation; 
	}
  
   /**
   * 创建退出对话框
   * 
   * */
  public Dialog buildLogoutDialog(Context context) {  	
    // Returns an unshown dialog; the caller must call show(). The negative button does nothing,
    // and AlertDialog dismisses itself on either button.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.alert_dialog_two_buttons_title);
    builder.setPositiveButton(R.string.alert_dialog_ok,
      new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int whichButton) {
    	   // finish() only schedules destruction, so onDestroy has not yet removed entries from
    	   // the active list and the index loop stays valid while it runs.
    	   for(int i=0;i<appdata.getActivelist().size();i++)
    	   {
		    	Activity activity=appdata.getActivelist().get(i);
		    	if(!activity.isFinishing())
		    	   activity.finish();
		    	      
    	   }
    	   // This task runs on a background thread while the rest of this handler continues on the
    	   // UI thread, so everything it reads must still be valid after the logout steps that
    	   // follow.
    	   new AsyncTask<String, Integer, String>() {	
   			// Copied now: the list is cleared below, before this task runs.
   			ArrayList<HashMap<String, Object>> timelines=new ArrayList<HashMap<String, Object>>(appdata.getData());
   			@Override
   			protected String doInBackground(String... params) {
   				// "clearcache" selects the cache policy. "0" saves the images, image data,
   				// timelines and root replies. "1" deletes the image cache. "2" deletes this user's
   				// timeline cache. Any other value deletes both.
   				String clearcache=set_prefs.getString("clearcache", "0");
   								
   				// In the save branch the timeline write uses the copied list; the caches are read
   				// live from appdata.
   				if("0".equals(clearcache))
   				{
   					FileUtils.writeImageCaches(appdata.getImageCache());
   					FileUtils.writeImageDBCaches(appdata.getImagesdata()); 			
   	      	        InsertTimeLineToDB(appdata, timelines);
   	      	        FileUtils.writeRootReplyTimeLines(appdata.getRootReplyData());
   				}
   				else if ("1".equals(clearcache))
   				{
   					FileUtils.deleteImageCache();
   				}
   				else if ("2".equals(clearcache))
   				{
   					// The user id falls back to an empty string, so deleteTimeLinesCache then
   					// receives "".
   					SharedPreferences shared= getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,Context.MODE_PRIVATE);  				
   					String CURRENTUSERID= shared.getString(StringUtils.SHARE_LOGIN_USERID, "");//获取保存的用户ID
   					
   					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
   				}
   				else
   				{
   					// The catch-all branch combines the "1" and "2" deletions.
   					SharedPreferences shared= getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,Context.MODE_PRIVATE);  				
   					String CURRENTUSERID= shared.getString(StringUtils.SHARE_LOGIN_USERID, "");//获取保存的用户ID
   				   					
   					FileUtils.deleteImageCache();
   					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
   				}
   				
   				return null;
   			}  			
   			}.execute(  			
   					new String[]{""}
   					);
    	   
	  		// Notifications are cancelled here and again after the data is cleared.
	  		if(mNotificationManager!=null)
	  		   mNotificationManager.cancelAll();
	  		
	  		// Turning off the shared sensor flag stops shake-to-post across all screens until it
	  		// is turned back on.
	  		appdata.setSensorcontrol(false);
	  		   
	 		appdata.setRunning(false);
	 		          
	  		// Stops the background refresh service so no new data arrives after logout.
	  		stopService(new Intent(IndexHttpActivity.this, DataRefreshService.class));		  		
	  		
	  		// Only the application's reference to the thread is cleared; the thread object itself
	  		// is not touched here.
	  		Thread notificationDataThread=appdata.getNotificationDataThread();
	  		if(notificationDataThread!=null)
	  		   appdata.setNotificationDataThread(null);
	  		
	   	    // The "excutelogin" extra set to true is passed to Login; how Login uses it is up to
	   	    // that screen.
	   	    Intent intent=new Intent();
	   	    Bundle bundle=new Bundle();
			bundle.putBoolean("excutelogin", true);
			intent.putExtras(bundle);
	        intent.setClass(IndexHttpActivity.this,Login.class);	       
	        startActivity(intent);
		// This runs after the AsyncTask was created, so the copy taken at construction still holds
		// the timeline items for the save branch.
		appdata.getData().clear();			
        if(mNotificationManager!=null)
  		   mNotificationManager.cancelAll();     	       
        
     }   
 	});
		  
	// Cancel leaves everything as it was.
	builder.setNegativeButton(R.string.alert_dialog_cancel,
	  new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int whichButton) {
	     
	       }
	  });
	return builder.create();
  }
	 
  /**
   * Exit dialog. The cache handling matches buildLogoutDialog, but the database is closed and the
   * screens are finished only after the background work is done. The work sends message 1 to
   * indexHandler when it completes.
   */
  public Dialog buildExitDialog(Context context) {  	
	    // Returns an unshown dialog; the caller must call show().
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(R.string.alert_dialog_two_buttons_title2);
	    builder.setPositiveButton(R.string.alert_dialog_ok,
	      new DialogInterface.OnClickListener() {
	       // Shuts down notifications, the sensor flag, the running flag, the notification thread
	       // reference and the refresh service at once, and then waits on a progress dialog for
	       // the disk work.
	       public void onClick(DialogInterface dialog, int whichButton) {			              
				if(mNotificationManager!=null)
	  		      mNotificationManager.cancelAll();
	  		
	  		    appdata.setSensorcontrol(false);
	  		   
	 		    appdata.setRunning(false);
	 		          
	 		   Thread notificationDataThread=appdata.getNotificationDataThread();
		  		if(notificationDataThread!=null)
		  		   appdata.setNotificationDataThread(null);
	  		
	         stopService(new Intent(IndexHttpActivity.this, DataRefreshService.class));	  		
	  		 // The progress dialog is indeterminate with no title; it is kept in
	  		 // exitprogressDialog so indexHandler can dismiss it.
	  		 exitprogressDialog = ProgressDialog.show(
						IndexHttpActivity.this, "", "正在退出系统",true);			
	 		 
	  		 // The shared timeline list is read directly, without a copy, because the clear
	  		 // happens later in this same background task, after the save.
	  		 new AsyncTask<String, Integer, String>() {	
			 			@Override
			  			protected String doInBackground(String... params) {
			  				String clearcache=set_prefs.getString("clearcache", "0");
			  								
			  				// Same branch rules on "clearcache" as the logout dialog.
			  				if("0".equals(clearcache))
			  				{
			  					FileUtils.writeImageCaches(appdata.getImageCache());
			  					FileUtils.writeImageDBCaches(appdata.getImagesdata()); 			
			  	      	        InsertTimeLineToDB(appdata, appdata.getData());
			  	      	        FileUtils.writeRootReplyTimeLines(appdata.getRootReplyData());
			  				}
			  				else if ("1".equals(clearcache))
			  				{
			  					FileUtils.deleteImageCache();
			  				}
			  				else if ("2".equals(clearcache))
			  				{
			  					SharedPreferences shared= getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,Context.MODE_PRIVATE);  				
			  					String CURRENTUSERID= shared.getString(StringUtils.SHARE_LOGIN_USERID, "");//获取保存的用户ID
			  					
			  					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
			  				}
			  				else
			  				{
			  					SharedPreferences shared= getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,Context.MODE_PRIVATE);  				
			  					String CURRENTUSERID= shared.getString(StringUtils.SHARE_LOGIN_USERID, "");//获取保存的用户ID
			  				   					
			  					FileUtils.deleteImageCache();
			  					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
			  				}  			
			  				
			  				// The database is closed only after all cache writes finish, and the
			  				// data is cleared after the timeline write has used it.
			  				appdata.closeDB();
			           	    appdata.getData().clear();		           	    		  							
							// Sending through indexHandler moves the finishing of screens back to
							// the UI thread.
							Message msg=new Message();
							msg.what=1;
							indexHandler.sendMessage(msg);
			  				return null;
			  			}  			
			  		}.execute("");  		 
	       }	       
	     });
	      
		// Cancel leaves everything running.
		builder.setNegativeButton(R.string.alert_dialog_cancel,
		  new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int whichButton) {
	 
		       }
		  });
		return builder.create();
	  }
  
  
 /**
  * 线程消息处理
  * 接收消息并处理UI变化
  * 
  * */
	Handler indexHandler=new Handler(){
		// Created on the main thread with the activity, so this runs on the UI thread even when
		// the message comes from doInBackground.
		@Override
		public void handleMessage(Message msg) {

			// Only message 1, which marks the end of exit, is handled; other codes are ignored.
			switch(msg.what)
			{	
			   	case 1:
			   	  // The dialog may already be gone, for example if it was dismissed elsewhere, so
			   	  // both checks come before dismiss.
			   	  if(exitprogressDialog!=null && exitprogressDialog.isShowing())
			   	  {
			   		  exitprogressDialog.dismiss();
			   	  }
			   	  
			   	  // As in logout, finish() defers onDestroy, so the active list is not shrunk
			   	  // during the loop; screens already finishing are skipped.
			   	  for( int k=0;k<appdata.getActivelist().size();k++)
			   	  {
			   		        Activity activity=appdata.getActivelist().get(k);
			   		        if(!activity.isFinishing())
			   		        {
			   		        	activity.finish();
			   			        Log.i("NETEASE_IndexHttpAcitity", "Activity:"+activity);
			   		        }
			   	   }
			   	  
			   	   if(mNotificationManager!=null)
		           	  mNotificationManager.cancelAll();
			 	  
			   	  break;	
			   	
			}
			
	     }	
	}; 
	    
	    /**
	     * Saves the given items to the timeline cache of the logged-in user; the id falls back to
	     * "" when none was saved. It is called from background threads.
	     */
	    private void InsertTimeLineToDB(MyApp appdata,ArrayList<HashMap<String, Object>> datachache)
	    {	        	    
	        SharedPreferences shared=getSharedPreferences(StringUtils.SHARE_LOGIN_TAG,Context.MODE_PRIVATE);  				
			
	        String CURRENTUSERID= shared.getString(StringUtils.SHARE_LOGIN_USERID, "");//获取保存的用户ID
	        FileUtils.writeTimeLines(CURRENTUSERID, datachache);
	    }
 
    /**
     * 根据服务类型获取连接信息
     * 
     * params:
     * 
     * morecount:更多列表条数
     * myurl:服务链接
     * since_id:开始ID
     * cell_id:微刊playlist专用的,表示具体播放列表的id号
     * data:目前页面链表
     * logininfo:用户cookie信息
     * USERID:用户ID
     * mymap:由于HashMap参数只能返回一项,所以在此处把int参数用map传递
     * progressDialog:进度
     * timeout:表示请求超时参数
     * */    
    public ArrayList<HashMap<String, Object>> getMoreData(int morecount,String myurl,String since_id,int cell_id,ArrayList<HashMap<String, Object>> data,String logininfo,String USERID,HashMap<String, Object> mymap,ProgressDialog progressDialog,int timeout)
	  {
		// Loads older items. The returned list is empty on a non-200 status, on a body that is not
		// a JSON array, or on an empty array. If an exception is thrown
		// partway through, the items parsed before it are still returned.
		ArrayList<HashMap<String, Object>> list1 = new ArrayList<HashMap<String, Object>>(); 
 		// Any exception in building the request, the network call or the per-item parsing outside
 		// the geo block lands in the catch below.
 		try {
			// Parameters are appended with "&", so myurl must already contain a query part. For
			// example, myurl "…?x=1" with morecount 20 and no since_id gives "…?x=1&count=20".
			String url=myurl+"&count="+morecount;
			// An explicit since_id wins. Otherwise the cursor comes from the last loaded row's
			// stored JSON. For example, a last row with cursor_id 12345 appends "&since_id=12345"
			// and records "12345" in mymap.
			if(since_id!=null && !"".equals(since_id))
			    url+="&since_id="+since_id;
		    else if(data!=null && data.size()>0)
		    {
		    	// Each row must carry its original JSONObject under "one_timeline", as both
		    	// loaders store it, or this cast fails into the outer catch.
		    	JSONObject jobj=(JSONObject)data.get(data.size()-1).get("one_timeline");
			 	mymap.put("since_id", ""+jobj.get("cursor_id"));
			 	url+="&since_id="+jobj.get("cursor_id");
		    }
			    
			// -1 means no cell; any other value is sent as cell_id.
			if(cell_id!=-1)
			 	url+="&cell_id="+cell_id;
			 	
	 	  Log.i("get more data",url);
		  HttpGet httpRequest=new HttpGet(url);		  			  
	      httpRequest.addHeader("Cookie", logininfo);
		  
		  //设置连接时间
		  HttpParams httpParameters = new BasicHttpParams();
	      // Connect and read timeouts are fixed at 60000 ms (60 s) here.
	      int timeoutConnection = 60000;
	      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	      int timeoutSocket = 60000;
	      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		      
		  // A new client is made per call; a network failure or timeout throws into the outer
		  // catch, which shows the error toast.
		  HttpResponse httpResponse = new DefaultHttpClient(httpParameters).execute(httpRequest);
		  
		  StringBuffer sb = new StringBuffer();
	      // On any status other than 200 the body is never read, so sb stays empty and no parsing
	      // follows.
	      if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	      {
		     InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
		     BufferedReader in = new BufferedReader(is);
		     String buf = null;
		     while((buf=in.readLine())!=null)
		     {
		        sb.append(buf);
		     }
		     in.close();
	      }		      
	     
	 	  //收到的JSON
	 	  JSONArray jsonArray=null;
		
	 	  // Only a body whose first character is "[" is parsed; a parse failure is only printed,
	 	  // which leaves jsonArray null.
	 	  if(sb.toString().startsWith("["))
	 	  {
		  try {			
 	          jsonArray = new JSONArray(sb.toString());//返回的JSONArray
 	      	} 
		  catch (Exception e1) {
 	        	e1.printStackTrace();
		   }
	 	  }
			
	 	  //得到的微博数据准备存入MAP列表，在Activity渲染
		  if(jsonArray!=null && jsonArray.length()>=1)
		  {
	           //遍历jsonArray数组 	            
			   for(int i=0;jsonArray!=null && i<jsonArray.length();i++)
		       {
			         // Row maps mix Strings, drawable resource ids (Integer) and byte arrays under
			         // the same keys, so the list adapter must handle each type.
			         JSONObject jobj=jsonArray.getJSONObject(i);	//循环数组每个列表为JSONObject    
			         HashMap<String, Object> map1 = new HashMap<String, Object>(); 	            	
			         	            	
			         // In this loader the author name gets a trailing ":"; getData stores it
			         // without one.
			         map1.put("name", jobj.getJSONObject("user").get("name")+":");	//发言人
			         String text=(String)jobj.get("text");
			        
			         String picurl=StringUtils.getPicURL(text);		          
			         map1.put("text",text);//内容	        		         
			         
			         // StringUtils.getPicURL returns "" when the text has no picture link, which
			         // selects the empty marker.
			         if(!"".equals(picurl))
			        	 map1.put("isimage", R.drawable.isimage);
			         else
			        	 map1.put("isimage", "");
			          
			         // A missing or JSON-null "favorited" is treated the same as false.
			         if(jobj.isNull("favorited")==false) 
	        		 {	
			         if(jobj.getBoolean("favorited")==true)
		        		 map1.put("favorited", R.drawable.favorited);//是否收藏
		        	 else
		        		 map1.put("favorited", "");//是否收藏		        		
	        		  }
	        	      else
	        		       map1.put("favorited", "");//是否收藏		        	 
		              
			         // is_retweet_by_user takes precedence. Otherwise no icon is shown when the
			         // count is "0" or the retweeter id is null; org.json's getString turns a JSON
			         // null into the text "null", hence that check.
			         boolean is_retweet_by_user= jobj.getBoolean("is_retweet_by_user");
		        	 String retweet_count=jobj.getString("retweet_count");
		        	 String retweet_user_id=jobj.getString("retweet_user_id");

		        	 if(is_retweet_by_user)
		        	 {
		        	   map1.put("retweet",R.drawable.status_retweeted_me_icon); 
		        	 }
		        	 else if("0".equals(retweet_count) || retweet_user_id==null || "null".equals(retweet_user_id+""))
		        	 {
		        	   map1.put("retweet","");
		        	 }
		        	 else
		        	   map1.put("retweet",R.drawable.status_retweeted_icon);//是否转发
			         	            	    		         
			         map1.put("retweet_count", jobj.getString("retweet_count"));
			         map1.put("comments_count", jobj.getString("comments_count"));			         
		             
		             // STimeUtils.getCreated_at formats the raw created_at value as a string.
		             String created_at=STimeUtils.getCreated_at(""+jobj.get("created_at"));
		             map1.put("created_at", created_at);//发布时间
			                 	            
			         // An empty avatar path gets the default drawable; otherwise the full URL is
			         // built from StringUtils.PROFILE_IMG_URLSUFFIX.
			         if("".equals(jobj.getJSONObject("user").getString("profile_image_url")))
			         {
			            map1.put("USER_profile_image_url",R.drawable.defaultimage);
 		                 	            			            	 
			         }		        		            	    		            	
			         else
			         {
		                String imageurl=StringUtils.PROFILE_IMG_URLSUFFIX+jobj.getJSONObject("user").get("profile_image_url");		                	
			            // Image bytes that are already cached, keyed by StringUtils.getRealImgUrl
			            // of the URL, are used directly; otherwise the URL string is stored for a
			            // later download.
			            byte[] imagedata= appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
		                    	
		                 if(imagedata==null)
		                   map1.put("USER_profile_image_url",imageurl );			            	    		            		
		                 else		                	    
			               map1.put("USER_profile_image_url", imagedata);
			        }		            
		            
		            map1.put("isnew", "");
			                   
	           	   map1.put("picurl", picurl);
		          
	               // For the logged-in user's own posts, the avatar moves to the "me" key and the
	               // normal key is blanked, so the layout can place it on the other side.
	               if(USERID.equals(""+jobj.getJSONObject("user").get("id")))
	               {
	                   map1.put("USER_me_profile_image_url", map1.get("USER_profile_image_url"));
	                   map1.put("USER_profile_image_url", "");
			        		        	  
	               }
	               else
	               {	        	  
		               map1.put("USER_me_profile_image_url", "");		                   		                   
	               }
	       
	         // Keeps the raw avatar path, without the URL prefix, for the nearby screen.
	         map1.put("nearby_profile_image_url", jobj.getJSONObject("user").getString("profile_image_url"));			         
	         map1.put("id", jobj.get("id")+"");
	         
	         map1.put("user.id", jobj.getJSONObject("user").get("id")+"");
	         map1.put("user.screen_name", jobj.getJSONObject("user").get("screen_name")+"");
			         
			 //添录评论人名
      		 String root_in_reply_to_user_name=jobj.getString("root_in_reply_to_screen_name"),root_in_reply_to_status_text=jobj.getString("root_in_reply_to_status_text");
      		 // The "user: text" line is added only when both parts are present and not the text
      		 // "null"; otherwise the key is absent, not empty.
      		 if(root_in_reply_to_user_name!=null && !"null".equals(root_in_reply_to_user_name) && root_in_reply_to_status_text!=null && !"null".equals(root_in_reply_to_status_text))
      		     map1.put("rootreplyusername_text", root_in_reply_to_user_name+":"+root_in_reply_to_status_text);
	         
	        // Overwritten on each item, so after the loop mymap holds the cursor of the last
	        // parsed item, which the next load-more call uses.
	        mymap.put("since_id",  ""+jobj.get("cursor_id"));
			         
            //取微博附带经纬度信息 
	        JSONObject geoJobj=null,venueJobj=null;
	        // Geo and venue errors are caught here per item, so a bad location block still lets
	        // the item be added below.
	        try{   
	 	       if(!jobj.isNull("geo"))
	 	          geoJobj=jobj.getJSONObject("geo");		        	   
	 		   
	 	       if(!jobj.isNull("venue"))
	 	          venueJobj=jobj.getJSONObject("venue");	
			   
			   // Geo wins unless either coordinate prints as "0.0". For example, [0.0, 116.4] is
			   // skipped and the venue coordinates are used instead; index 0 is stored as latitude
			   // and index 1 as longitude.
			   if(geoJobj!=null && !geoJobj.isNull("coordinates") && !geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0") && !geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0"))
	    	   {    		               	   
	    		   map1.put("latitude", geoJobj.getJSONArray("coordinates").get(0));
	    	       map1.put("longitude", geoJobj.getJSONArray("coordinates").get(1));
	    	       map1.put("isgeo", R.drawable.location_icon);			    	    			    	  
	    	   }
			   else if( venueJobj!=null && !venueJobj.isNull("coordinates"))
			   {
				   map1.put("latitude", venueJobj.getJSONArray("coordinates").get(0));
		    	   map1.put("longitude", venueJobj.getJSONArray("coordinates").get(1));
		    	   map1.put("isgeo", R.drawable.location_icon);
			   }
	    	   else {
	    		     map1.put("isgeo", "");
	    	   }
	         
		        // A venue with a non-empty name turns on the venue layout; otherwise all three
		        // venue keys are set to empty or false.
		        if(venueJobj!=null && !venueJobj.isNull("name") && !venueJobj.getString("name").equals(""))
		    	{
		    		map1.put("venue", R.drawable.location_icon);		    		
		    		map1.put("venue_address", venueJobj.getString("name"));			            		
		            map1.put("venue_layout", true);
		    	}
	    		 else {
		    		     map1.put("venue", "");
		    		     map1.put("venue_address", "");
		    		     map1.put("venue_layout", false);
		    	      }
	         
	         
		    	  }catch(Exception e){e.printStackTrace();} 
		          // Storing the raw JSON lets a later getMoreData call read cursor_id from the
		          // last row.
		          map1.put("one_timeline", jobj);
		          list1.add(map1);
	           
		       }
	
		  }
	 } 
	catch (Exception e) {
		// Both loaders can run off the UI thread; dismiss is called on a dialog created elsewhere,
		// and the toast goes through httpHandler.
		if(progressDialog!=null)
		   progressDialog.dismiss();
		e.printStackTrace();
		Message message=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("errorinfo", "连接服务器失败，请重试");
		message.setData(bundle);
		httpHandler.sendMessage(message);
	 }
	// Returned even after an error, so callers always get a list and never null.
	return list1;		
  }


    /**
     * 根据服务类型获取连接信息
     * 
     * params:
     * 
     * count:列表条数
     * myurl:服务链接
     * max_id:最大ID
     * logininfo:用户cookie信息
     * USERID:用户ID
     * firsttime:是否首次加载
     * cell_id:微刊playlist专用的,表示具体播放列表的id号
     * mymap:由于HashMap参数只能返回一项,所以在此处把int参数用map传递
     * progressDialog:进度
     * timeout:表示请求超时参数
     * */    
    public ArrayList<HashMap<String, Object>> getData(int count,String myurl,String max_id,String logininfo,String USERID,boolean firsttime,int cell_id,HashMap<String, Object> mymap,ProgressDialog progressDialog,int timeout)
    {	      	    	 	   
	   // The data-refresh flag is false while loading and is set back to true at the end on both
	   // the success and the error paths, so other code can tell that a load is in progress.
	   appdata.setDataRefresh(false);	 
	   ArrayList<HashMap<String, Object>> list1 = new ArrayList<HashMap<String, Object>>(); 
	      
	   try {
		   // The parameter max_id shadows the public field of the same name; only the parameter is
		   // used here. The same "&" rule as in getMoreData applies to myurl.
		   String url=myurl+"&count="+count;
		   if(max_id!=null && !"".equals(max_id))
		     url+="&max_id="+max_id;			    
		   if(cell_id!=-1)
		     url+="&cell_id="+cell_id;
		   Log.i("getdata",url);
		   HttpGet httpRequest=new HttpGet(url);
		  			  
		   httpRequest.addHeader("Cookie", logininfo);		
		   
		   //设置连接时间
		   HttpParams httpParameters = new BasicHttpParams();
	       // Unlike getMoreData, the caller's timeout (in milliseconds) sets both the connect and
	       // the read limits.
	       int timeoutConnection = timeout;
	       HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	       int timeoutSocket = timeout;
	       HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		   HttpResponse httpResponse = new DefaultHttpClient(httpParameters).execute(httpRequest);		   
			
		   StringBuffer sb = new StringBuffer();
	       // Non-200 responses leave the body empty and give an empty list without any error
	       // toast.
	       if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		   {
		     InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
		     BufferedReader in = new BufferedReader(is);
		     String buf = null;
		     while((buf=in.readLine())!=null)
		     {
		        sb.append(buf);
		     }
		     in.close();
		  }		      
	      
		  JSONArray jsonArray=null;		 
		  // The same "[" check and silent parse failure as in getMoreData.
		  if(sb.toString().startsWith("["))
		  {		  	
		  	try {			
		    	  jsonArray = new JSONArray(sb.toString());//返回的JSONArray
		  	    } 
		  	catch (Exception e1) {
		    	   e1.printStackTrace();
		    }
		 }		
			
		//得到的微博数据准备存入MAP列表，在Activity渲染		
           //遍历jsonArray数组         	     	  	
	       if(jsonArray!=null && jsonArray.length()>=1)
		   {
	            // Builds rows with the same keys as getMoreData, except that "name" has no ":" and
	            // the "isnew" and cursor rules below differ.
	            for(int i=0;jsonArray!=null && i<jsonArray.length();i++)
		        {
			         JSONObject jobj=jsonArray.getJSONObject(i);	//循环数组每个列表为JSONObject    
			         HashMap<String, Object> map1 = new HashMap<String, Object>(); 		            	
			         map1.put("name", jobj.getJSONObject("user").get("name")+"");	//发言人
			         
			         String text=(String)jobj.get("text");
			        
			         String picurl=StringUtils.getPicURL(text);		          
			         map1.put("text",text);//内容	        		         
			         
			         if(!"".equals(picurl))
			           map1.put("isimage", R.drawable.isimage);
			         else
			         	map1.put("isimage", "");
			         
			         if(jobj.isNull("favorited")==false) 
	        		 {	
			           if(jobj.getBoolean("favorited")==true)
		        		  map1.put("favorited", R.drawable.favorited);//是否收藏
		        	   else
		        		  map1.put("favorited", "");//是否收藏		        		
	        		 }
	        	    else
	        		      map1.put("favorited", "");//是否收藏		        	 
		              
			         boolean is_retweet_by_user= jobj.getBoolean("is_retweet_by_user");
		        	 String retweet_count=jobj.getString("retweet_count");
		        	 String retweet_user_id=jobj.getString("retweet_user_id");

		        	 if(is_retweet_by_user)
		        	 {
		        	   map1.put("retweet",R.drawable.status_retweeted_me_icon); 
		        	 }
		        	 else if("0".equals(retweet_count) || retweet_user_id==null || "null".equals(retweet_user_id+""))
		        	 {
		        	   map1.put("retweet","");
		        	 }
		        	 else
		        	   map1.put("retweet",R.drawable.status_retweeted_icon);//是否转发
			         	            	    		         
			         map1.put("retweet_count", jobj.getString("retweet_count"));
			         map1.put("comments_count", jobj.getString("comments_count"));			         
			        
		 
			         String created_at=STimeUtils.getCreated_at(""+jobj.get("created_at"));
			     
			         map1.put("created_at", created_at);//发布时间
			         
			         if("".equals(jobj.getJSONObject("user").getString("profile_image_url")))
			         {
			            map1.put("USER_profile_image_url",R.drawable.defaultimage);
			            	            			            	 
			         }		        		            	    		            	
			         else
			         {
			        	// Same avatar rule as getMoreData: cached bytes if present, otherwise the
			        	// URL string.
			        	String imageurl=StringUtils.PROFILE_IMG_URLSUFFIX+jobj.getJSONObject("user").get("profile_image_url");
			                		            	
			            byte[] imagedata= appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
			                   	
			            if(imagedata==null)
		                   map1.put("USER_profile_image_url",imageurl );			            	    		            		
		                else		                	    
			               map1.put("USER_profile_image_url", imagedata);			            	
			         }
			         
			         map1.put("nearby_profile_image_url", jobj.getJSONObject("user").getString("profile_image_url"));			         
			         map1.put("picurl", picurl);	
			         map1.put("id", jobj.get("id")+"");
			        // Moves the avatar for the logged-in user's own posts, as in getMoreData.
			        if(USERID.equals(""+jobj.getJSONObject("user").get("id")))
			        {
				      map1.put("USER_me_profile_image_url", map1.get("USER_profile_image_url"));
				      map1.put("USER_profile_image_url", "");
					        		        	  
				    }
				   	else
				    {	        	  
			           map1.put("USER_me_profile_image_url", "");		                   		                   
				    }
					
					map1.put("user.id", jobj.getJSONObject("user").get("id")+"");
         		    map1.put("user.screen_name", jobj.getJSONObject("user").get("screen_name")+"");

         		    //添录评论人名
         		   String root_in_reply_to_user_name=jobj.getString("root_in_reply_to_screen_name"),root_in_reply_to_status_text=jobj.getString("root_in_reply_to_status_text");
         		   if(root_in_reply_to_user_name!=null && !"null".equals(root_in_reply_to_user_name) && root_in_reply_to_status_text!=null && !"null".equals(root_in_reply_to_status_text))
         		     map1.put("rootreplyusername_text", root_in_reply_to_user_name+":"+root_in_reply_to_status_text);
        		
		       // Kept so getMoreData can later find the oldest cursor from the last row.
		       map1.put("one_timeline", jobj);
		       // The first item is the newest, so its cursor becomes the max_id for the next
		       // refresh.
		       if (i==0)
	        	 mymap.put("max_id", ""+jobj.get("cursor_id"));
	          
	           // On first load, rows are not marked new and since_id ends at the last item's
	           // cursor, the starting point for loading more; on refresh, every row is marked
	           // "isnew".
	           if(firsttime)
	           {
	            	map1.put("isnew", "");
	            	mymap.put("since_id", ""+jobj.get("cursor_id"));
	           }
	           else
	                map1.put("isnew", "isnew");
		                
	           //取微博附带经纬度信息 
	           JSONObject geoJobj=null,venueJobj=null;
	        
	           // Same per-item geo and venue rules and error catch as getMoreData.
	           try{     
		 	       if(!jobj.isNull("geo"))
		 	          geoJobj=jobj.getJSONObject("geo");		        	   
			 	 	 
			 	   if(!jobj.isNull("venue"))
			 	      venueJobj=jobj.getJSONObject("venue");	
				   
				   if(geoJobj!=null && !geoJobj.isNull("coordinates") && !geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0") && !geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0"))
				   {    		               	   
					    		     map1.put("latitude", geoJobj.getJSONArray("coordinates").get(0));
					    	         map1.put("longitude", geoJobj.getJSONArray("coordinates").get(1));
					    	         map1.put("isgeo", R.drawable.location_icon);
				   }				   
				   else if( venueJobj!=null && !venueJobj.isNull("coordinates"))
				   {
					    	 map1.put("latitude", venueJobj.getJSONArray("coordinates").get(0));
					    	 map1.put("longitude", venueJobj.getJSONArray("coordinates").get(1));
					    	 map1.put("isgeo", R.drawable.location_icon);			    	    			    	  
				   }			    
			       else {
			    		  map1.put("isgeo", "");
			    	  }
			        
			        if(venueJobj!=null && !venueJobj.isNull("name") && !venueJobj.getString("name").equals(""))
			    	{
			    		map1.put("venue", R.drawable.location_icon);		    		
		        		map1.put("venue_address", venueJobj.getString("name"));			            		
		        		map1.put("venue_layout", true);
			    	}
			        else {
			    		     map1.put("venue", "");
			    		     map1.put("venue_address", "");
			    		     map1.put("venue_layout", false);
			              }
		         }catch(Exception e){e.printStackTrace();}
		                        	         			          
		        // An exception before this line skips the remaining items and goes to the outer
		        // catch; the rows parsed before it stay in the list.
		        list1.add(map1);
		     						        	    
		    }
		  }	           	
	  }			  			
	  catch (Exception e) {
		// Dismisses the caller's dialog and shows the failure text through httpHandler on the UI
		// thread.
		if(progressDialog!=null)
		   progressDialog.dismiss();
		e.printStackTrace();
		// The flag is set here and again after the catch; both paths end with it true.
		appdata.setDataRefresh(true);
		
		Message message=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("errorinfo", "连接服务器失败,请重试");
		message.setData(bundle);
		httpHandler.sendMessage(message);
	  }
		
	    appdata.setDataRefresh(true);
		return list1;		
    
    }
        
	public void finshOthers()
	{
		
	}
	
	/**
	 *
     * 按钮小图标
     * 
     */
	protected void SetButtonDrawable(Button btn,int rd) {
	       // Resources.getDrawable by id; the drawable is placed above the button's text.
	       Drawable dr = getResources().getDrawable(rd);     
	       // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
	       // minimum size first.
	       dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());       
	       btn.setCompoundDrawables(null, dr, null, null);	       
	}
	 
}
