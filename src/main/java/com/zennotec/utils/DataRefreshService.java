/*
 * Runs a background loop that polls a server for new activity and posts status-bar notifications
 * for it. Each start passes in the post count, login cookie and user id, and creates the worker
 * thread only if the application object does not already hold one. On each cycle the thread
 * re-reads the preferences. If refreshing is on, it fetches the reply, follower and direct-message
 * counts and notifies for each one above zero. It also fetches the latest timeline page, stores it
 * in the application object and announces it. It then sleeps for the configured number of seconds.
 */
package com.zennotec.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zennotec.wb.Index;
import com.zennotec.wb.IndexReplyMe;
import com.zennotec.wb.IndexShortMessage;
import com.zennotec.wb.LookPersonList;
import com.zennotec.wb.MyApp;
import com.zennotec.wb.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataRefreshService extends Service{

	private SharedPreferences set_prefs;
	
	private MyApp appdata=null;
	
	
	/**
	 * Notification and display settings, re-read from the default preferences at the start of
	 * every loop cycle by reflashset.
	 */
	private String set_tiptype=null;
	private String set_textsize=null;
	private String set_reflashtime=null;
	private String set_photopix=null;
	private boolean sensorctrl=false;

	/**
	 * Set from the start intent's extras; count is the page size for the timeline request and
	 * USERID is compared with each post's author id.
	 */
	private int count=0;
	
	private String logininfo=null;

	private String USERID=null;
	
	/**
	 * Cookie read once in onCreate and sent with the counts request, while the timeline request
	 * uses logininfo from the intent.
	 */
	private String logininfox=null;
	
	private Intent IndexReplyMe_intent=null;
	private Intent LookPersonList_intent=null;
	private Intent IndexShortMessage_intent=null;
	
	private NotificationManager mNotificationManager=null;
	
	private boolean set_locctl=true;
	
	
	/**
	 * Set from outside this class; when a non-empty timeline page arrives it receives a message
	 * with what equal to 2.
	 */
	public static Handler handler=null;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	   super.onCreate();
	   
	   appdata=(MyApp)getApplicationContext();
	   set_prefs=PreferenceManager.getDefaultSharedPreferences(this);
	   
	   
	   //读取登陆信息
	   SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
	   // An empty string is used when no login cookie has been stored.
	   logininfox = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
	   
	   set_locctl=set_prefs.getBoolean("locationctl",true);
	   
	   
	   // Built once and reused for every notification of the same kind, so the activity each
	   // notification opens stays fixed for the service's lifetime.
	   IndexReplyMe_intent = new Intent(this,IndexReplyMe.class);
       IndexReplyMe_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       LookPersonList_intent = new Intent(this,LookPersonList.class);
       IndexShortMessage_intent = new Intent(this,IndexShortMessage.class);
       IndexShortMessage_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   
       // The manager is cached in the application object, so every component reuses one instance
       // instead of looking it up again.
       mNotificationManager=appdata.getmNotificationManager();
       if(mNotificationManager==null)
       {
        mNotificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        appdata.setmNotificationManager(mNotificationManager);
       }
       
       // R.drawable.mail is the id used for the new-posts notification, so creating the service
       // clears any such notification still showing.
       mNotificationManager.cancel(R.drawable.mail);
	   
	   
	}

	@Override
	public void onStart(Intent intent, int startId) {
	  super.onStart(intent, startId);
	  
	  // The start intent must carry extras with count, logininfo and USERID. Each start overwrites
	  // these fields, and the running thread reads them on its next cycle. A sticky restart after
	  // the process died brings no intent: nothing is started until Index starts the service again.
	  if (intent == null || intent.getExtras() == null)
		  return;
	  Bundle bundle = intent.getExtras();
	  count=bundle.getInt("count");
	  logininfo = bundle.getString("logininfo");
	  USERID= bundle.getString("USERID");
	  

	  // The thread is stored in the application object, so later starts only update the fields
	  // above and never launch a second polling loop in the same process.
	  Thread mNotificationDataThread = appdata.getNotificationDataThread();
	  if (mNotificationDataThread == null) {
		   mNotificationDataThread = new Thread(new NotificationDataThreadHandler());
		   appdata.setNotificationDataThread(mNotificationDataThread);
		   mNotificationDataThread.start();
	  }
	
	  
	  Log.i("DataRefreshService", "DataRefreshService start...");
	}

	@Override
	public void onDestroy() {
	  super.onDestroy();
	  
	  
	  Log.i("DataRefreshService", "DataRefreshService end");

	}

	
	class NotificationDataThreadHandler implements Runnable
	{
		@Override
		public void run() {
			
			// The loop ends only when the application object reports it is no longer running;
			// onDestroy does not stop it.
			while (appdata.isRunning()) {
					  // Reloaded every cycle so that changes to the tip type or interval take
					  // effect on the next pass without restarting the service.
					  reflashset();//动态读取设置
				if(appdata.getDataRefresh())
				{
					try
					{
					  
					  // The response must be a JSON object with replyCount, followedCount and
					  // directMessageCount; a missing key throws, and the catch below skips the
					  // rest of this cycle.
					  String url="https://t.newsportal.example/api/iphone/now.php";
					  String str=HttpUtils.getResponseFromGetUrl(url, logininfox, null);
					  
					 
					  JSONObject jsobj=StringUtils.StringToJson(str);
					  
					    String StatusBarNotification="新增"+jsobj.getString("replyCount")+"回复数";
					    String contentTitle="@我的";
					    String contentText="新增"+jsobj.getString("replyCount")+"回复数";
					    int id=R.drawable.chat;
					    int resId=R.drawable.chat;
					    // Each count gets its own notification id and icon, so a new count
					    // replaces the earlier notification of that kind rather than stacking.
					    if(jsobj.getInt("replyCount")>0)
					      showNotification(IndexReplyMe_intent,StatusBarNotification,contentTitle, contentText,id,resId);
					    
					    
					     StatusBarNotification="新增"+jsobj.getString("followedCount")+"人关注我";
					     contentTitle="关注我";
					     contentText="新增"+jsobj.getString("followedCount")+"人关注我";
					     id=R.drawable.gz;
					     resId=R.drawable.gz;
					    if(jsobj.getInt("followedCount")>0)
					      showNotification(LookPersonList_intent,StatusBarNotification,contentTitle, contentText,id,resId);
					    
					    
					    //reflash微博数据
					    dataRefreshHandler(0);
					    displayAvailMemory();
					    System.gc();
					    
					    
					    StatusBarNotification="新收到"+jsobj.getString("directMessageCount")+"条私信";
					    contentTitle="私信";
					    contentText="新收到"+jsobj.getString("directMessageCount")+"条私信";
					    id=R.drawable.mailx;
					    resId=R.drawable.mailx;
					   if(jsobj.getInt("directMessageCount")>0)
						 showNotification(IndexShortMessage_intent,StatusBarNotification,contentTitle, contentText,id,resId);
					  
					    
					    Log.i("DataRefresh","Data Refresh here");
					}
					catch (Exception e) {
						Log.e("DataRefresh", "NotificationDataThreadHandler "+e.toString());
					}
				}
					
					try {
						// The interval is stored in seconds; the default "180" gives 180 * 1000 =
						// 180000 ms, a three-minute pause between cycles.
						Thread.sleep(new Integer(set_reflashtime).intValue() * 1000);//秒转换为毫秒
					} catch (InterruptedException e) {

						Toast toast=Toast.makeText(DataRefreshService.this, "后台数据更新失败", Toast.LENGTH_SHORT);
 		                toast.show();
					}
			}
		}
		
	}
	
	
	/**
	 * Defaults apply when a key was never saved: tip type "0", text size "16", interval "180"
	 * seconds, photo size "50", sensor control off.
	 */
	private void reflashset() 
	{
	 set_tiptype=set_prefs.getString("tiptype", "0");
	 set_textsize=set_prefs.getString("textsize","16");
	 set_reflashtime=set_prefs.getString("reflashtime","180");
	 set_photopix=set_prefs.getString("photopix","50");
	 sensorctrl=set_prefs.getBoolean("sensorctrl",false);
	
	}

	 
	        /**
	         * Builds one notification whose icon is resId, whose alert style comes from
	         * set_tiptype, and which opens destintent when tapped, then posts it under id.
	         */
	        private void showNotification(Intent destintent,String StatusBarNotification,String contentTitle,String contentText,int id,int resId) 
	        {  
	            //定义Notification的各种属性  
	            Notification notification =new Notification(  
	                    resId,                                      //通知图标  
	                    StatusBarNotification,                      //状态栏标题  
	                    System.currentTimeMillis()                  //通知产生的时间，会在通知信息里显示  
	                    ); 
	            
	            // "0" plays the default sound, "1" vibrates, "2" flashes the lights, and any other
	            // value, including null, uses all three.
	            if("0".equals(set_tiptype))
	              notification.defaults = Notification.DEFAULT_SOUND;
	            else if("1".equals(set_tiptype))
	              notification.defaults = Notification.DEFAULT_VIBRATE; 
	            else if("2".equals(set_tiptype))
	              notification.defaults = Notification.DEFAULT_LIGHTS; 	
	            else
	              notification.defaults = Notification.DEFAULT_ALL;
	            
	            //设置通知的事件消息  
	            Intent notificationIntent = destintent; //点击该通知后要跳转的Activity  
	            // resId is used as the request code and FLAG_UPDATE_CURRENT is set, so each
	            // notification kind keeps one pending intent whose extras are replaced by the
	            // latest post.
	            PendingIntent contentItent = PendingIntent.getActivity(this, resId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
	            notification.setLatestEventInfo(this, contentTitle, contentText, contentItent);  
	            
	            //把Notification传递给NotificationManager  
	            mNotificationManager.notify(id, notification);  
	        }  
	 

		/**
		 * Logs the memory the system reports as available; nothing else reads the value.
		 */
		private void displayAvailMemory() 
		{
		    StringBuffer sbf = new StringBuffer();
		    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		    am.getMemoryInfo(minfo);
		    sbf.append("================Current Memory Size:---->");
		    // Shifting by 10 divides by 1024 to turn bytes into kilobytes; for example, 1048576
		    // bytes logs as 1024k.
		    sbf.append(minfo.availMem >> 10 ).append("k");
		    Log.i("------APP------",sbf.toString());
		  }

	    /**
	     * Fetches the latest timeline page; if it is non-empty, stores it, flags a notice,
	     * messages the static handler, and posts a new-posts notification that opens Index.
	     */
	    private void dataRefreshHandler(int size) {
		    ArrayList<HashMap<String,Object>> reflashdata=getRefreshData(count,logininfo,USERID);//取出最新的count条微博
		    if(!reflashdata.isEmpty())
		    {
		    
		     // Replaces the shared refresh list that other components read from the application
		     // object.
		     appdata.setReflashdata(reflashdata);
		    
		     
		     String StatusBarNotification="新收到"+reflashdata.size()+"条微博";
		     String contentTitle="新微博";
		     String contentText="新收到"+reflashdata.size()+"条微博";
		     
		     int id=R.drawable.mail;
		     int resId=R.drawable.mail;
		     
		     
		     Intent Index_intent=new Intent(this,Index.class);
		     Index_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 
			 Bundle setExtras=new Bundle();
			 // The only caller passes 0, so the extra carries 0, not the number of posts; that
			 // number appears only in the notification text.
			 setExtras.putInt("reflashdatasize", size);
			 setExtras.putBoolean("isFromNotification", true);
			 Index_intent.putExtras(setExtras);
			 // Marks in the application object that unread refreshed data is waiting.
			 appdata.setNotice(true);

			 {
				 Message m = new Message();  
				 // The handler is static and may not be set yet, so the message is sent only when
				 // one is registered.
				 m.what = 2;
				 if(handler!=null) 
				 handler.sendMessage(m);
			 }
			 
			 this.showNotification(Index_intent,StatusBarNotification,contentTitle, contentText,id,resId);
		 
			 
		    }
	
	    }
	
	    
	    
	 //取得最新的微博
		private ArrayList<HashMap<String,Object>> getRefreshData(int count ,String logininfo,String USERID)
		{
		 //所有返回的数据表
		 ArrayList<HashMap<String,Object>> onerefreshdata=new ArrayList<HashMap<String,Object>>();
		 
		
		 
		// Each map built below holds one post's display fields, mixing String, Integer drawable
		// ids, byte arrays and the raw JSON object under fixed keys. An exception outside the
		// location block ends the loop and returns the maps built so far.
		try {
		  
		  //先读取first页的数据
		  String url = "https://t.newsportal.example/api/iphone/myfriend.php?count=" + count;
		  
		  // No request is made unless the application holds a non-empty max_id; otherwise the
		  // method returns an empty list.
		  String rmax_id=appdata.getMax_id();//取出max_id
		  if(rmax_id!=null&&!"".equals(rmax_id))
		  {
		   url += "&max_id=" + rmax_id;
		   
		   
		   HttpGet httpRequest = new HttpGet(url);
		   // The cookie comes from the start intent, not the stored login cookie used for the
		   // counts request.
		   httpRequest.addHeader("Cookie", logininfo);
	       DefaultHttpClient httpclient = new DefaultHttpClient();
	       HttpResponse httpResponse = httpclient.execute(httpRequest);
			

	       StringBuffer sb=new StringBuffer();

	       // Any status other than 200 leaves the buffer empty, so nothing is parsed and the list
	       // stays empty.
	       if (httpResponse.getStatusLine().getStatusCode() ==200) 
	       {

	    	    InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());

	            BufferedReader in = new BufferedReader(is);

	            do {
	                String line = in.readLine();
	                if (line!= null) {
	                    sb.append(line);
	                } else {
	                    break;
	                }
	            } while (true);

	            in.close();
	        }
	 
	        String str=sb.toString();
	        
		    Log.i("DataRefresh",url);
		    
		    
		    JSONArray jsonArray=null;
		      
		      // Only a body that begins with "[" is parsed; an error object or empty body leaves
		      // jsonArray null.
		      if(str.startsWith("["))
		      {
		    	  try {
					jsonArray = new JSONArray(str);//将json转成数组
				} catch (Exception e) {
					e.printStackTrace();
				}
		      }
		 
		  // At least two entries are required, because the last one is dropped after the loop.
		  if(jsonArray!=null&&jsonArray.length()>1)
		  {
		    Log.i("DataRefresh", "get refresh data");
		    	   
		    for (int i = 0; null != jsonArray && i < jsonArray.length(); i++) 
		    {
		      JSONObject jobj = jsonArray.getJSONObject(i);
		 
		      HashMap<String, Object> map = new HashMap<String, Object>();

		      map.put("name", jobj.getJSONObject("user").get("name")+ "");
		     
		      String oldtext=(String)jobj.get("text");
 
		      // An empty picurl from the post text means the post has no picture, which drives the
		      // isimage marker below.
		      String picurl=StringUtils.getPicURL(oldtext);
		   		             		          
 
		      map.put("text", (String)jobj.get("text"));
 
 
		      if(!"".equals(picurl))
		        map.put("isimage", R.drawable.isimage);
		      else
		        map.put("isimage", "");//是否为图片
 
		      //收藏
	          if(jobj.getBoolean("favorited"))
	            map.put("favorited", R.drawable.favorited); 
	          else 
	            map.put("favorited", "");
	          
	          
	          //转播
	          boolean is_retweet_by_user =jobj.getBoolean("is_retweet_by_user");//boolean
	      	  String retweet_count = jobj.getString("retweet_count");//转播数
	      	  String retweet_user_id = jobj.getString("retweet_user_id");//最新转播的用户ID
	          
	      	  // The user's own repost shows the "retweeted by me" icon; a count of "0" or a
	      	  // missing reposter id gives no icon; any other case shows the plain repost icon.
	      	  if(is_retweet_by_user)//1
	      	    map.put("retweet", R.drawable.status_retweeted_me_icon);
	      	  else if("0".equals(retweet_count)||(retweet_user_id==null||"null".equals(retweet_user_id+"")))//0,null
	      	    map.put("retweet", "");	  
	      	  else
		    	map.put("retweet", R.drawable.status_retweeted_icon);
	          
	          
	          
	          // Stored as the formatted text from STimeUtils, not the raw server timestamp.
	          String created_at = STimeUtils.getCreated_at(jobj.get("created_at") + "");
	    	  map.put("created_at",created_at);//创建时间，经过处理
	    	  
	    	  
		      // An empty image path falls back to a default drawable id; otherwise the cached
		      // image bytes are used if the shared cache holds them, else the full URL string is
		      // used.
		      if("".equals(jobj.getJSONObject("user").getString("profile_image_url")))
		        map.put("USER_profile_image_url", R.drawable.defaultimage);
		      else
		      {
		        String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX+ jobj.getJSONObject("user").get("profile_image_url");
		        byte[] userimage=appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
		        if(userimage==null)
		    	  map.put("USER_profile_image_url", imageurl);//用户头像
		        else
		          map.put("USER_profile_image_url", userimage);//用户头像  
		        
	          }
		      
		      
			  map.put("nearby_profile_image_url",jobj.getJSONObject("user").getString("profile_image_url"));//用户头像
		        
		      
		      map.put("picurl", picurl);//图像内
		      
		      map.put("id", jobj.get("id")+ "");
		        	        
		      
		      // For the signed-in user's own posts, the avatar moves to USER_me_profile_image_url
		      // and the regular key is blanked, so the two keys are never both filled.
		      if(USERID.equals(jobj.getJSONObject("user").get("id")+ ""))
		      {
		    	map.put("USER_me_profile_image_url", map.get("USER_profile_image_url"));//用户头像
		        map.put("USER_profile_image_url", "");//用户头像
		      }
		      else
			  map.put("USER_me_profile_image_url", "");//用户头像
		    	
			  map.put("user.id", jobj.getJSONObject("user").get("id")+ "");
		      map.put("user.screen_name", jobj.getJSONObject("user").get("screen_name")+ "");
		      
		      
		      // Every entry from this refresh carries the isnew marker.
		      map.put("isnew", "isnew");
 
		      //转发评论
 
		      String root_in_reply_to_user_name=jobj.getString("root_in_reply_to_user_name");
		      String root_in_reply_to_status_text=jobj.getString("root_in_reply_to_status_text");
 
		      // getString returns the text "null" for a JSON null, so both the real null and that
		      // text are treated as missing and the key is left out.
		      if(root_in_reply_to_user_name!=null&&!"null".equals(root_in_reply_to_user_name)&&root_in_reply_to_status_text!=null&&!"null".equals(root_in_reply_to_status_text))
		       map.put("rootreplyusername_text", root_in_reply_to_user_name+":"+root_in_reply_to_status_text);
		      
	               JSONObject geoJobj=null;
 
		      JSONObject venueJobj=null;
  
		      //GEO
		      try {
				
				      	// Geo coordinates are used only when neither of the first two values is
				      	// "0.0". Otherwise venue coordinates are used when present, and if neither
				      	// applies, isgeo is blank. A JSON error here is caught, so the post is
				      	// still added, though some location keys may be absent.
				      	if(!jobj.isNull("geo"))
		    	          geoJobj=jobj.getJSONObject("geo");
		    	        
		    	        
		    	        if(!jobj.isNull("venue"))
		    	          venueJobj=jobj.getJSONObject("venue");

		    	        //GEO判断
		    	        if (geoJobj != null&&!geoJobj.isNull("coordinates")&&!geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0")&&!geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0")) 
		    	        {
		    	    	  
		    	    	  map.put("latitude", geoJobj.getJSONArray("coordinates").get(0));//纬度
		                  map.put("longitude",  geoJobj.getJSONArray("coordinates").get(1));//经度
		    	    	  
		                  map.put("isgeo", R.drawable.location_icon);
		    	        
	                   }
		    	       else if(venueJobj!=null&&!venueJobj.isNull("coordinates"))
		    	       {
		    	    	
		    	    	map.put("latitude", venueJobj.getJSONArray("coordinates").get(0));
		 	            map.put("longitude", venueJobj.getJSONArray("coordinates").get(1));	
		                  
		                map.put("isgeo", R.drawable.location_icon);
		    	    		
		    	       }
		    	       else
		    	        map.put("isgeo", "");//是否有位置
	     
		    	        //VENUE判断
		    	       if(venueJobj!=null&&!venueJobj.isNull("name")&&!venueJobj.getString("name").equals(""))
		    	       {
		                  // A venue with a non-empty name sets the icon, the address text and
		                  // venue_layout to true; otherwise all three get empty or false values.
		                  map.put("venue", R.drawable.location_icon);    
		            	  
		            	  map.put("venue_address", venueJobj.getString("name"));
		              
		            	  map.put("venue_layout", true);
		    	   
		    	       }
		    	       else
		    	       {
		    	    	   map.put("venue", "");
		    	    	   
		    	     	   map.put("venue_address", "");
		    	     	   
		            	   map.put("venue_layout", false);
		    	       }
	                         	    
				 
			 } catch (Exception e) {
				e.printStackTrace();
			 }
			
			// The full JSON object is kept so screens can read fields the map does not copy.
			map.put("one_timeline", jobj);//放入一条微博JSONTimeline
				     
		    onerefreshdata.add(map);
		     
		   }
		   
		   if(!onerefreshdata.isEmpty()) {
		     // When every entry converted, the list size equals the array length, so this removes
		     // the last entry; for example, 20 returned posts leave 19.
		     onerefreshdata.remove(jsonArray.length()-1);//移去最后一条
		   }
		
		  }
		
		 }
		  
		 } 
		 catch (Exception e) 
		 {
		  // Errors are logged and whatever was collected is returned, so callers get a list and
		  // never null.
		  Log.e("DataRefresh", "getRefreshData "+e.toString());
		 } 
		 return onerefreshdata;
		 
		}

}
