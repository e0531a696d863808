/*
 * Base activity that loads display settings and the login cookie, and adds itself to MyApp's
 * shared list of active activities. It also offers logout and exit dialogs, which both stop
 * DataRefreshService, clear MyApp's running and sensor flags, and cancel notifications. A
 * background task then saves or deletes caches according to the clearcache preference. Logout
 * finishes the listed activities and opens Login. Exit shows a progress dialog, closes the
 * database in the task, and posts message 1 to indexHandler, which finishes the activities on the
 * main thread.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.zennotec.utils.DataRefreshService;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpActivity extends Activity {

	public MyApp appdata = null;
	
	/**
	 * Settings are read as strings from the default preferences by onCreate and reflashset, so
	 * numeric values come back as text, e.g. "300" for reflashtime.
	 */
	public SharedPreferences set_prefs = null;
	public String set_tiptype = null;
	public String set_textsize = null;
	public String set_reflashtime = null;
	public String set_photopix = null;	
	public boolean set_locctl;
	
	private String logininfox;
	
	private Intent IndexReplyMe_intent;
	private Intent IndexUserInfo_intent;
	private Intent IndexShortMessage_intent;  
	private Intent Index_intent;
	
	private ProgressDialog exitprogressDialog = null;
	private NotificationManager mNotificationManager;

	/**
	 * Shows the errorinfo string from the message's data bundle as a short toast, so senders must
	 * put it there.
	 */
	Handler httpHandler = new Handler(){
		public void handleMessage(Message msg) { 
			Bundle b = msg.getData();
			String errorinfo = b.getString("errorinfo");
			Toast.makeText(HttpActivity.this, errorinfo, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// onCreate has already set appdata; it is set again here on each start.
		appdata = (MyApp) getApplicationContext();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing on destroy keeps the shared list limited to live activities, which the logout
		// and exit loops walk.
		appdata.getActivelist().remove(this);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		set_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		logininfox = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		IndexReplyMe_intent= new Intent(HttpActivity.this,IndexReplyMe.class);
		IndexReplyMe_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关键的一句，将新的activity置为栈顶
		IndexUserInfo_intent = new Intent(HttpActivity.this,IndexUserInfo.class);
		IndexShortMessage_intent = new Intent(HttpActivity.this,IndexShortMessage.class);
		IndexShortMessage_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关键的一句，将新的activity置为栈顶
		Index_intent = new Intent(HttpActivity.this,Index.class);
		Index_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关键的一句，将新的activity置为栈顶
				
		set_tiptype = set_prefs.getString("tiptype", "0");
		set_textsize = set_prefs.getString("textsize", "16");
		set_reflashtime = set_prefs.getString("reflashtime", "300");
		set_photopix = set_prefs.getString("photopix", "50");
		set_locctl = set_prefs.getBoolean("locationctl", true);
		
		appdata=(MyApp)getApplicationContext();
		// Added here and removed in onDestroy; the dialogs use this list to close every open
		// screen.
		appdata.getActivelist().add(this);
		mNotificationManager = appdata.getmNotificationManager();
	}
	
	/**
	 * Rereads only the string settings; locationctl keeps the value loaded in onCreate.
	 */
	public void reflashset(){
		set_tiptype = set_prefs.getString("tiptype", "0");
		set_textsize = set_prefs.getString("textsize", "16");
		set_reflashtime = set_prefs.getString("reflashtime", "300");
		set_photopix = set_prefs.getString("photopix", "50");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation= newConfig.orientation;
	}
	
	public Dialog buildLogoutDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_dialog_two_buttons_title);
        builder.setPositiveButton(R.string.alert_dialog_ok, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Finishes each listed activity, this one included, and skips any that are
                	// already finishing.
                	for(int i=0;i<appdata.getActivelist().size();i++){		
        				Activity a=appdata.getActivelist().get(i);
        				if(!a.isFinishing()){
        					a.finish();
        				}
        			} 
                	new AsyncTask<String, Integer, String>() {
    					// Copied now: the list is cleared below, before this task runs.
    					ArrayList<HashMap<String, Object>> timelines = new ArrayList<HashMap<String, Object>>(appdata.getData());
    					@Override
    					protected String doInBackground(String... urls) {
    						// clearcache picks the action: "0" saves the image caches, timelines
    						// and root reply data; "1" deletes the image cache; "2" deletes the
    						// current user's timeline cache; any other value deletes both.
    						String clearcache = set_prefs.getString("clearcache", "0");
    						if("0".equals(clearcache)){
								FileUtils.writeImageCaches(appdata.getImageCache());
								FileUtils.writeImageDBCaches(appdata.getImagesdata());
								InsertTimeLineToDB(appdata, timelines);
								FileUtils.writeRootReplyTimeLines(appdata.getRootReplyData());
							}else{
								if("1".equals(clearcache)){
			    					FileUtils.deleteImageCache();
								}else{
									if("2".equals(clearcache)){
										SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
										String CURRENTUSERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
				    					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
									}else{
			    						SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
										String CURRENTUSERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
				    					FileUtils.deleteImageCache();
				    					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
			    					}
								}
							}
						return null;					
    					}
    				}.execute("");
                	// Background work is shut down before Login starts: notifications, flags, the
                	// refresh service and MyApp's notification thread reference.
                	mNotificationManager.cancelAll();
                	appdata.setSensorcontrol(false);
                	appdata.setRunning(false);
                	stopService(new Intent(HttpActivity.this, DataRefreshService.class));
                	Thread notificationThread = appdata.getNotificationDataThread();
    				if(notificationThread!=null)
    					appdata.setNotificationDataThread(null);
    		        // Login is started with excutelogin set to true in its extras.
    		        Intent intent=new Intent();  
    		        Bundle bundle = new Bundle();
                	bundle.putBoolean("excutelogin", true);
                    intent.putExtras(bundle);
    		        intent.setClass(HttpActivity.this, Login.class);  
    		        startActivity(intent); 
    		        // Safe to clear now because the task took its own copy of the list when it was
    		        // created.
    		        appdata.getData().clear();
    		        mNotificationManager.cancelAll();
                }
            }
        );
        builder.setNegativeButton(R.string.alert_dialog_cancel, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }
        );
        return builder.create();
    	
    }
	
	public Dialog buildExitDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_dialog_two_buttons_title2);
        builder.setPositiveButton(R.string.alert_dialog_ok, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// 取消通知
					if (mNotificationManager != null)
						mNotificationManager.cancelAll();
                	appdata.setSensorcontrol(false);
                	appdata.setRunning(false);
                	stopService(new Intent(HttpActivity.this, DataRefreshService.class));
                	Thread notificationThread = appdata.getNotificationDataThread();
    				if(notificationThread!=null)
    					appdata.setNotificationDataThread(null);
    				// Stays up until indexHandler receives message 1 from the background task.
    				exitprogressDialog = ProgressDialog.show(HttpActivity.this, "", "正在退出系统", true);
					new AsyncTask<String, Integer, String>() {
    					@Override
    					protected String doInBackground(String... urls) {							
    						
    						String clearcache = set_prefs.getString("clearcache", "0");
    						if("0".equals(clearcache)){
								// Same clearcache branches as logout. The live shared list is
								// written here because it is cleared later in this same task,
								// after the write.
								FileUtils.writeImageCaches(appdata.getImageCache());
								FileUtils.writeImageDBCaches(appdata.getImagesdata());
								InsertTimeLineToDB(appdata, appdata.getData());
								FileUtils.writeRootReplyTimeLines(appdata.getRootReplyData());
							}else{
								if("1".equals(clearcache)){
			    					FileUtils.deleteImageCache();
								}else{
									if("2".equals(clearcache)){
			    						SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
										String CURRENTUSERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
				    					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
									}else{
			    						SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
										String CURRENTUSERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
				    					FileUtils.deleteImageCache();
				    					FileUtils.deleteTimeLinesCache(CURRENTUSERID);
			    					}
								}
							}
							// The database is closed and the data cleared off the main thread,
							// before the main thread is signalled.
							appdata.closeDB();
							appdata.getData().clear();
							Message msg = new Message();
							msg.what = 1;
							// indexHandler was created on the main thread, so the dialog dismissal
							// and activity finishing run there rather than in doInBackground.
							indexHandler.sendMessage(msg);
							return null;					
    					}
    				}.execute("");
                }
            }
        );
        builder.setNegativeButton(R.string.alert_dialog_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }
        );
        return builder.create();
    	
    }
	
	/**
	 * Handles the exit task's completion; any message code other than 1 is ignored.
	 */
	Handler indexHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Skips the dismissal when the progress dialog was never created or is already
				// hidden.
				if(exitprogressDialog!=null && exitprogressDialog.isShowing()){
					exitprogressDialog.dismiss();
				}

				for(int i=0;i<appdata.getActivelist().size();i++){		
	  				Activity a=appdata.getActivelist().get(i);
	  				if(!a.isFinishing()){ 
	  					a.finish(); 
  					
	  					Log.i("NETEASE_IndexHttpAcitity", "Activity:"+a);  					
	  				} 
	  			}
				mNotificationManager.cancelAll();
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Timelines are saved under the logged-in user's id from the login preferences.
	 */
	private void InsertTimeLineToDB(MyApp appdata,ArrayList<HashMap<String, Object>> Data){
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		String CURRENTUSERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		FileUtils.writeTimeLines(CURRENTUSERID, Data);
	}
	
	public void finshOthers(){
		
	}
	
	protected void SetButtonDrawable(Button btn,int rd){
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// minimum size before the call, or the drawable would not appear.
		Drawable dr=getResources().getDrawable(rd);
		dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());//设置边界  
		btn.setCompoundDrawables(null,dr, null, null);//画在上边  
	}
}
