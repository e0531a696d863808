/*
 * Start-up activity that decides which screen the app opens on. onCreate takes the database
 * adapter from the application object and checks connectivity. With a network, or after the ignore
 * button in the no-network dialog, a GOHandler thread reads the saved login settings. With
 * auto-login on, it loads the cached reply timelines into the application object and starts Index;
 * otherwise it starts Login, and in both cases it finishes this activity. getLocalData turns
 * stored timeline rows for USERID into display maps and depends on GOHandler having read USERID
 * first.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.zennotec.db.DBAdapter;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Main extends Activity{
    private final static float TARGET_HEAP_UTILIZATION = 0.75f; 
	private DBAdapter dbAdapter=null;
    private static String DB_NAME = "wywb.db";
    private static int DB_VERSION = 1;
    private Cursor cursor; 
    private String USERID="";
	/**
	 * Replaces each cached JSON string value with its parsed JSON object under the same key. A put
	 * on an existing key does not structurally change the HashMap, so the key-set iterator stays
	 * valid. With no cache an empty map is returned, so the result is never null.
	 */
	public HashMap<String, Object> getRootReplyData() {
    	HashMap<String, Object> rootreplydata = FileUtils.readRootReplyTimeLines();
	  	if(rootreplydata!= null){//有缓存直接显示缓存：
	    	Iterator<String> keys =rootreplydata.keySet().iterator();
	    	while(keys.hasNext()){
	    	String key = keys.next();
	    	String json = (String)rootreplydata.get(key);
	    	rootreplydata.put(key,StringUtils.StringToJson(json));
	    	}
	  	}else{
	  		rootreplydata=new HashMap<String, Object>();
	  	}
	  	return rootreplydata;
    }
    
    /**
     * 从本地数据库取数据
     *
     * @return
     */
    public ArrayList<HashMap<String, Object>> getLocalData() {
  
    	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map;
        JSONObject one_timeline;
        
    	MyApp appdata =(MyApp)this.getApplicationContext();
    	try {
    		// The query result is kept in the cursor field. USERID selects whose timelines are
    		// read, and it stays empty until GOHandler has run.
    		cursor = dbAdapter.getAllTimelines(USERID);
    		// The result of moveToFirst is not checked. On an empty result the first getString
    		// throws, and the catch returns the empty list.
    		cursor.moveToFirst();
    		int i=0;
    		
       	do {
            String cursor_timeline = cursor.getString(cursor
                    .getColumnIndex("timeline"));
            one_timeline = StringUtils.StringToJson(cursor_timeline);
            map = new HashMap<String, Object>();
            // 用户名：①name:;
            //微博内容
            // 图片标志
            //转发：转不转发
            //收藏
            // 发件时间
            // 头像标志
            //原微博的数据
            //(作回复用的)微博的id：①id
            //(回复微博用的)用户的id：②user.id
            //(回复微博用的)用户的名字：③user.screen_name

            map.put("name",one_timeline.getJSONObject("user").get("name") + ":");
            // The text is scanned by getPicURL. A non-empty result marks the row with the isimage
            // icon and is also stored under picurl.
            String text=(String) one_timeline.get("text");
            String picurl =StringUtils.getPicURL(text);
            map.put("text", text);
        if (!"".equals(picurl)) {
		       map.put("isimage", R.drawable.isimage);
			} else {
				map.put("isimage", "");
			}
        
        // 显示收藏标志：
        if (one_timeline.getBoolean("favorited")) {
            map.put("favorited", R.drawable.favorited);
        } else{
        	 map.put("favorited","");
        }
        map.put("dofavorites","");
        //是否是转发？
        
        boolean is_retweet_by_user=one_timeline.getBoolean("is_retweet_by_user");
        String retweet_count=one_timeline.getString("retweet_count");
        String retweet_user_id=one_timeline.getString("retweet_user_id");
        
        // Retweet icon: the user's own retweet comes first. Otherwise a retweet_user_id that is
        // present and not the text "null", with a retweet_count other than "0", gets the general
        // retweet icon; anything else gets an empty string.
        if (is_retweet_by_user) {
            map.put("retweet", R.drawable.status_retweeted_me_icon);
        } else if((retweet_user_id!=null)&&!"0".equals(retweet_count)&&!("null".equals(retweet_user_id+""))){
        	 map.put("retweet", R.drawable.status_retweeted_icon);
        }else{
        	 map.put("retweet","");
        }
    	// created_at is turned to text first and then reformatted by STimeUtils.
    	String created_att =one_timeline.get("created_at")+"";
        String created_at=STimeUtils.getCreated_at(created_att);
        map.put("created_at", created_at);

        
        //显示用户头像
        if ("".equals(one_timeline.getJSONObject("user").getString("profile_image_url"))) {
			map.put("USER_profile_image_url", (R.drawable.defaultimage));
		} else {
			String img =StringUtils.PROFILE_IMG_URLSUFFIX+ one_timeline.getJSONObject("user").get("profile_image_url");	
			//判断ImageHeap中有没有，有就显示，没有就传url
			byte[] imagedata = appdata.getImagesdata().get(StringUtils.getRealImgUrl(img));
			if (imagedata != null) {
				map.put("USER_profile_image_url", imagedata);
			} else {
				//把图片路径传进去，然后让它自己加载:
				map.put("USER_profile_image_url",img);
			}
			
        }
        //判断是自己的微博的话，名字显示为：我
        if(USERID.equals(one_timeline.getJSONObject("user").get("id")+"")){
        map.put("name", "我");
        }
        map.put("picurl",picurl);
        map.put("id", one_timeline.get("id")+"");// 微博的id
        map.put("user.id",one_timeline.getJSONObject("user").get("id")+"");
        map.put("user.screen_name",one_timeline.getJSONObject("user").get("screen_name")+"");
        // The parsed object itself is stored next to the extracted fields.
        map.put("one_timeline", one_timeline);// 整条微博
        data.add(map);
            i++;
        } while (cursor.moveToNext());
        cursor.close();
    		
    	}catch (Exception e) { 
    	}
    	// Any exception inside the loop ends it silently, and the rows built so far are returned.
    	return data;
    }
    
    /**
     * This hook is called whenever an activity comes to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume(); 

    } 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) { 
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.main);
        	try {
    			MyApp appdata =(MyApp)this.getApplicationContext();
    			// Sets the app-wide sensor control flag and takes the shared database adapter; a
    			// failure here only shows a toast, and start-up continues.
    			appdata.setSensorcontrol(true);
    			dbAdapter =appdata.getDbAdapter();

    		} catch (Exception e) {
    			Toast.makeText(this, ""+e.toString(), Toast.LENGTH_SHORT).show();
    		}

            // Without a network, CheckNetwork has already shown its dialog, and the launch thread
            // is started from that dialog's ignore button instead.
            if (CheckNetwork()) {
                Thread t = new Thread(new GOHandler());
                t.start();
            }

    }

    /**
     * Runs on its own thread and calls startActivity and finish from there.
     */
    class GOHandler implements Runnable {
        public void run() {
            try {
            		MyApp appdata =(MyApp)getApplicationContext();
            		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
                    // Sets USERID for this activity, which getLocalData uses to pick rows.
                    USERID =share.getString(StringUtils.SHARE_LOGIN_USERID, "");
            		boolean isautologin=share.getBoolean(StringUtils.SHARE_LOGIN_AUTO,false);
            		if(isautologin){
            			//先取出来给程序共享用，再进入主页面：
            			     appdata.setRootReplyData( getRootReplyData());
            			Intent intent = new Intent();
	            		intent.setClass(Main.this, Index.class);
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除打开此activity之上的其它activity
	            		 
	            		// When the application's data map is non-empty, the notice flag is set and
	            		// an empty extras bundle is attached.
	            		if(!appdata.getData().isEmpty()){//如果有通知，需要处理：
	            		Bundle bundle = new Bundle();
	            		appdata.setNotice(true);
	            		intent.putExtras(bundle);
	            		}
	            		startActivity(intent);
	            		Log.i("Main---","isautologin");
            		}else{
            			Intent intent = new Intent();
	            		intent.setClass(Main.this, Login.class);
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除打开此activity之上的其它activity
	            		Bundle bundle = new Bundle();
	            		intent.putExtras(bundle);
	            		startActivity(intent);
            		}

            		Log.i("Main---","isautologin1");
              // Finishes this activity after either target has been started, so going back does
              // not return to it.
              finish();//结束activity
              Log.i("Main---","isautologin2");
            } catch (Exception e) {
            	Log.i("MAIN ",e.toString());
            }
        }

    }
  /**
   * Starts the same launch thread that onCreate starts when a network is present.
   */
  public DialogInterface.OnClickListener OK_Listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Thread t = new Thread(new GOHandler());
            t.start();
            }
        };
        
    /**
     * Returns whether the active network reports itself available, or false when there is no
     * active network. When false it shows a dialog. Its settings button finishes this activity and
     * opens the system wireless settings screen. Its ignore button closes the dialog and starts
     * GOHandler anyway.
     */
    public boolean CheckNetwork() {
        boolean haveconnectted = false;
        ConnectivityManager conManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager.getActiveNetworkInfo() != null) {
            haveconnectted = conManager.getActiveNetworkInfo().isAvailable();
        }
        if (!haveconnectted) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("青岛微博")
                    .setMessage("未检测到可用的网络")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Main.this.finish();//结束activity
                            // The setAction call below replaces the action given here, so the
                            // intent opens the named settings component with VIEW.
                            Intent mIntent = new Intent("/");
                            ComponentName comp = new ComponentName("com.android.settings",
                                    "com.android.settings.WirelessSettings");
                            mIntent.setComponent(comp);
                            mIntent.setAction("android.intent.action.VIEW");
                            startActivity(mIntent);
                        }
                    })
                    .setNeutralButton("忽略", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            Thread t = new Thread(new GOHandler());
                            t.start();
                        }
                    })
                    .create();// 创建

            // 显示对话框
            alertDialog.show();

        }
        return haveconnectted;

    }

}
