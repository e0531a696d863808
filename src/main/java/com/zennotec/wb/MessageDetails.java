/*
 * Shows one status in detail: author, text, attached picture, source, time, favorite and retweet
 * markers, a location map with venue, and the status it replies to at the root of its thread.
 * onCreate reads the intent extras and the saved login, parses the status JSON, then sends what=1
 * to reflashormoreDataHandler, which fills every view on the main thread. The previous and next
 * buttons send 2 and 3, which move timeline_index through the list `data` held by MyApp and refill
 * the views from that row. Each fill starts a background fetch of the root status that comes back
 * as what=4. Favoriting and deleting send HTTP requests on worker threads with the saved cookie
 * and report back through the same handler. Rows of the shared `data` list are changed here
 * (favorite and retweet markers, removal), so a list screen shows the changes on return.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.utils.Constant;
import com.zennotec.utils.DrawableManager;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.ImageUtils;
import com.zennotec.utils.NeteaseJson;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each fill of the handler rewrites the orgn_* fields, CurrentUserid and timeline for the status
 * now on screen, and the click listeners read them at click time, so a listener always acts on the
 * last status drawn.
 */
public class MessageDetails extends HttpActivity {
	private ImageView detail_profileimg;
	private ImageView detail_attacheimg;
	private ImageView detail_favoritesimg;
	private ImageView detail_mapinfo_img;
	private ImageView detail_retweetimg;
	private TextView detail_title;
	private TextView detail_info;
	private TextView detail_source;
	private TextView detail_created_at;
	private TextView detail_retweetusername;
	private TextView detail_screen_name;
	private TextView detail_indextimeline;
	private ImageButton button_detailprev;
	private ImageButton button_detailnext;
	private Button button_favorites;
	private Button button_delete;
	private Button button_reply;
	private Button button_transfer;
	private Button button_userinfo;
	private Button btn_replylist;

	private ProgressBar progressBar;
	
	private ProgressBar replyprogressBar;
	private ImageView reply_attacheimg;
	
	private TextView rootreply_text;
	private TextView rootreply_created_at;
	private LinearLayout rootreply;
	
	private LinearLayout venue_layout;
	private ImageView venue;
	private TextView venue_address;
	private ProgressBar loadingBar;
	private LinearLayout userinfo_layout;

	/**
	 * Favorite state of the shown status. A click flips it before the request goes out, and the
	 * worker thread reads it to pick the create or destroy path. The thread flips it back when the
	 * request fails.
	 */
	private boolean selectedFavority = false;
	/**
	 * Set by each fill from the list row's retweet marker or from is_retweet_by_user; setretweet
	 * and handler case 5 read it to choose the marker and the message.
	 */
	private boolean isretweet = false;// 是否转发此消息
	/**
	 * Raw retweet_count string of the shown status, reread on every fill. A value of exactly "0"
	 * makes setretweet clear the row's retweet marker instead of setting the generic icon.
	 */
	private String retweet_count ="0";
	private String retweetcount = "0";//转发数
	private String commentscount = "0";//评论数
	private String retweet_user_name = null;//转自用户名
	/**
	 * True when the screen was opened at a position in a list: it enables prev/next and lets
	 * delete and the markers write back into the row at timeline_index.
	 */
	private boolean index = false;
	/**
	 * Chooses MyApp's nearby list instead of the main list as `data`.
	 */
	private boolean fromNearbyList = false;
	/**
	 * Picture URL taken from the status text by getPicURL; opened by the attachment click and
	 * passed to the map screen.
	 */
	private String imgurl;
	private String imgfilename="";
	private String one_timeline = "";
	/**
	 * JSON of the status on screen: parsed from the one_timeline extra at first, then replaced by
	 * the row's "one_timeline" object on prev/next.
	 */
	private JSONObject timeline = null;
	/**
	 * Last root status delivered to handler case 4; it is kept only when its id matches the shown
	 * status's root id.
	 */
	private JSONObject rootrelpyjobj = null;
	private String orgn_text;
	private String orgn_name;
	private String orgn_id;
	/**
	 * Author id of the shown status, passed to the user info screen.
	 */
	private String CurrentUserid = "";
	private String orgn_r_name;
	/**
	 * Logged-in user's id from the login preferences. A fill compares it with the author id to
	 * show either delete or reply, transfer and user info.
	 */
	private String USERID = "";
	private String USERNAME = "";
	/**
	 * Position of the shown status in `data`. It arrives as a string extra and is moved and
	 * clamped by handler cases 2 and 3.
	 */
	private int timeline_index = 0;
	/**
	 * List shared through MyApp. Rows read here use the keys "id", "retweet", "favorited" and
	 * "one_timeline".
	 */
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Ids handed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
	/**
	 * Item ids count up from Menu.FIRST. onCreateOptionsMenu adds only the Write, Search, Logout
	 * and Exit items.
	 */
	private static final int MENU_Write = Menu.FIRST;
	private static final int MENU_Reflash = Menu.FIRST + 1;
	private static final int MENU_Gotop = Menu.FIRST + 2;
	private static final int MENU_Search = Menu.FIRST + 3;
	private static final int MENU_Logout = Menu.FIRST + 4;
	private static final int MENU_Exit = Menu.FIRST + 5;
	/**
	 * Passed unchanged to the compose and reply list screens under the key "rootreply".
	 */
	private Boolean orgn_rootreply = false; 
	/**
	 * Session cookie from the login preferences, sent as the Cookie header of every request made
	 * here; empty when none is saved.
	 */
	private String logininfo;
	private MyApp appdata;
	/**
	 * "0" marks a reply and "1" a transfer for PostMessage; each listener sets it just before
	 * building its bundle.
	 */
	private String replytype;
	
	/**
	 * Cropped map bitmaps keyed "latitude,longitude" for the life of the activity. Stepping back
	 * to a status already shown reuses its map without a new download; onDestroy empties it.
	 */
	private HashMap<String,Object> geoImgMap = new HashMap<String,Object>();
	/**
	 * Coordinates chosen by the last setMapAndVenue call, left empty when the status has none. The
	 * venue click checks for empty before opening the nearby list.
	 */
	private String latitude = "";
	private String longitude = "";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(1, MENU_Write, 0, getResources().getText(R.string.MENU_Write)).setIcon(R.drawable.menu_write);
		menu.add(2, MENU_Search, 3, getResources().getText(R.string.MENU_Search)).setIcon(R.drawable.menu_search);
		menu.add(2, MENU_Logout, 4, getResources().getText(R.string.MENU_Logout)).setIcon(R.drawable.menu_logout);
		menu.add(2, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			intent.setClass(MessageDetails.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Search:
			intent.setClass(MessageDetails.this, SecondSearch.class);
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Logout:// 注销功能
			showDialog(DIALOG_LOGOUT);
			break;
		case MENU_Exit:// 退出功能
			showDialog(DIALOG_EXIT);
			break;
		}
		return true;
	}

	/**
	 * 注销和退出确认框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the logout and exit confirmations yields no dialog.
		Dialog dialog;
		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(MessageDetails.this);

			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(MessageDetails.this);

			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}
	/**
	 * 通过id获得实例
	 */
	private void findViewsById(){
		// setContentView must have run first; before it each lookup returns null and later calls
		// on these fields would throw.
		detail_profileimg = (ImageView) findViewById(R.id.detail_profileimg);
		detail_attacheimg = (ImageView) findViewById(R.id.detail_attacheimg);
		detail_favoritesimg = (ImageView) findViewById(R.id.detail_favoritesimg);
		detail_mapinfo_img = (ImageView) findViewById(R.id.detail_mapinfo_img);
		detail_retweetimg = (ImageView) findViewById(R.id.detail_retweetimg);
		detail_title = (TextView) findViewById(R.id.detail_title);
		detail_info = (TextView) findViewById(R.id.detail_info);
		detail_source = (TextView) findViewById(R.id.detail_source);
		detail_created_at = (TextView) findViewById(R.id.detail_created_at);
		detail_retweetusername = (TextView) findViewById(R.id.detail_retweetusername);
		detail_screen_name = (TextView) findViewById(R.id.detail_screen_name);
		detail_indextimeline = (TextView) findViewById(R.id.detail_indextimeline);
		button_detailprev = (ImageButton) findViewById(R.id.button_detailprev);
		button_detailnext = (ImageButton) findViewById(R.id.button_detailnext);
		button_favorites = (Button) findViewById(R.id.button_favorites);
		button_delete = (Button) findViewById(R.id.button_delete);
		button_reply = (Button) findViewById(R.id.button_reply);
		button_transfer = (Button) findViewById(R.id.button_transfer);
		button_userinfo = (Button) findViewById(R.id.button_userinfo);
		
		progressBar = (ProgressBar) findViewById(R.id.loadingphoto);
		// The 15 px right padding keeps the spinner off the edge of its row; the reply spinner
		// gets the same padding.
		progressBar.setPadding(0, 0, 15, 0);
		
		replyprogressBar = (ProgressBar) findViewById(R.id.reply_loadingphoto);
		replyprogressBar.setPadding(0, 0, 15, 0);
		reply_attacheimg = (ImageView) findViewById(R.id.reply_attacheimg);
		rootreply_text = (TextView) findViewById(R.id.rootreply_text);
		rootreply_created_at = (TextView) findViewById(R.id.rootreply_created_at);
		rootreply = (LinearLayout) findViewById(R.id.rootreply);
		// The root reply panel and the venue row start hidden. Only handler case 4 and
		// setMapAndVenue show them, once there is data for them.
		rootreply.setVisibility(View.GONE);
		venue_layout = (LinearLayout) findViewById(R.id.venue_layout);
		venue = (ImageView) findViewById(R.id.venue);
		venue_address = (TextView) findViewById(R.id.venue_address);
		venue_layout.setVisibility(View.GONE);
		loadingBar = (ProgressBar) findViewById(R.id.loadingbar);
		// The layout with id m1 is a second tap target for the user info listener.
		userinfo_layout = (LinearLayout) findViewById(R.id.m1);
	}
	/**
	 * 获取地理位置信息
	 * */
	private void setMapAndVenue(JSONObject timeline){
		 // Coordinates come from "geo" when neither value prints as "0.0", and otherwise from the
		 // venue. Example: geo [0.0, 0.0] with venue [30.2, 120.1] gives latitude "30.2" and
		 // longitude "120.1". With neither present, both stay empty.
		 try {
			 JSONObject venueJobj = null;
			 JSONObject geoJobj = null;
			 String myLatitude="";
			 String myLongitude="";
			 // The map spinner is reset before deciding whether a download is needed, so only a
			 // real fetch shows it.
			 loadingBar.setVisibility(View.GONE);
			 if(!timeline.isNull("geo")) geoJobj = timeline.getJSONObject("geo");
		     if(!timeline.isNull("venue")) venueJobj = timeline.getJSONObject("venue"); 

		     if(geoJobj!=null && !geoJobj.isNull("coordinates") && !geoJobj.getJSONArray("coordinates").get(0).toString().equals("0.0") && !geoJobj.getJSONArray("coordinates").get(1).toString().equals("0.0")){
		    	 myLatitude = geoJobj.getJSONArray("coordinates").get(0).toString();
		    	 myLongitude = geoJobj.getJSONArray("coordinates").get(1).toString();
		     }else if(venueJobj!=null && !venueJobj.isNull("coordinates")){
		    	 myLatitude = venueJobj.getJSONArray("coordinates").get(0).toString();
		    	 myLongitude = venueJobj.getJSONArray("coordinates").get(1).toString();
		     }
		     
			  // The venue row appears only for a non-empty venue name; an empty or null name hides
			  // it even when coordinates exist.
			  if(venueJobj!=null && !venueJobj.isNull("name") && !venueJobj.getString("name").equals("")){
				  venue.setBackgroundResource(R.drawable.location_icon);
			 	  try {
					  venue_address.setText(venueJobj.getString("name"));
				  }catch (JSONException e) {
					  e.printStackTrace();
				  }
				
				  venue_layout.setVisibility(View.VISIBLE);
			  }else{
				  venue_layout.setVisibility(View.GONE);
			  }
			  
			  // Stored even when empty, so both map and venue clicks see that this status has no
			  // location.
			  latitude = myLatitude;
			  longitude = myLongitude;
			 
			  if(!myLatitude.equals("")  && !myLongitude.equals("")){
				  // Clearing the bitmap first stops the previous status's map from showing while
				  // this one is looked up or loaded.
				  detail_mapinfo_img.setImageBitmap(null);
				  detail_mapinfo_img.setVisibility(View.VISIBLE);
				  // 判断缺存中是否已经保存该图片
				  if(geoImgMap.get(latitude+","+longitude)!=null){
					 detail_mapinfo_img.setImageBitmap((Bitmap)geoImgMap.get(latitude+","+longitude));
				  }else{
					 loadingBar.setVisibility(View.VISIBLE);
				 	 // The request asks for a fixed size and zoom with a marker at the
				 	 // coordinates; mapImgAsyncTask later crops the bottom 30 px of the returned
				 	 // image.
				 	 String  url = "http://maps.google.com/maps/api/staticmap?zoom=15&size=320x140&markers=size:mid%|"+latitude+","+longitude+"&sensor=true";
				 	 Log.i("map", url);
				 	 // The "latitude,longitude" key goes with the task, so the result is cached
				 	 // under the coordinates it was requested for.
				 	 new mapImgAsyncTask(url,detail_mapinfo_img,latitude+","+longitude).execute();
				  }
			  }else{
				  detail_mapinfo_img.setVisibility(View.GONE);
			  }
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 获取头像
	 * */
	private void getProfileImg(JSONObject timeline){
		// A missing user object or image field throws here, url stays empty, and the default image
		// is shown.
		String url = "";
		try {
			url = timeline.getJSONObject("user").getString("profile_image_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (url != null && !"".equals(url)) {
			// The prefixed URL is both the download address and, after getRealImgUrl, the key for
			// both in-memory caches.
			String profileimgurl = StringUtils.PROFILE_IMG_URLSUFFIX + url;
			
			// Images data is checked first, then the image cache, and only when both miss is the
			// picture downloaded. Cached bytes that fail to decode to a rounded bitmap show the
			// default image instead.
			Object o = appdata.getImagesdata().get(StringUtils.getRealImgUrl(profileimgurl));
			if (o != null) {
				byte[] imagedata = (byte[])o;
				if(ImageUtils.getRoundedCornerBitmap(imagedata)==null){
					detail_profileimg.setImageResource(R.drawable.defaultimage);
				}else{
					detail_profileimg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(imagedata));
				}
			} else {
				Object drawable = appdata.getImageCache().get(StringUtils.getRealImgUrl(profileimgurl));
				if (drawable != null) {
					byte[] drawabledata = (byte[])drawable;
					if(ImageUtils.getRoundedCornerBitmap(drawabledata)==null){
						detail_profileimg.setImageResource(R.drawable.defaultimage);	
					}else{
						detail_profileimg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(drawabledata));
					}
				} else {
					// The manager fills detail_profileimg itself when the download ends, so
					// nothing more happens here; 0 is the mode argument it takes.
					DrawableManager dm = new DrawableManager();
					dm.fetchDrawableOnThread(profileimgurl, detail_profileimg,0);
				}
			}
		}else{
			detail_profileimg.setImageResource(R.drawable.defaultimage);
		}
	}
	
	@Override
	public void onStart() {
		// appdata is set before super.onStart as well as in onCreate; onCreate needs its own
		// assignment because onStart runs after it.
		appdata = (MyApp)getApplicationContext();
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the cached map bitmaps along with the activity.
		geoImgMap.clear();
	} 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; the other order
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		setContentView(R.layout.messagedetails);
		
		findViewsById();
		// Callers must supply extras: with none, getExtras returns null and the next read throws.
		Bundle bundle = this.getIntent().getExtras();
		
        SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		// The empty default means requests go out with an empty Cookie header when nobody is
		// logged in.
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		
		if (bundle.getString("timeline_index") != null
				&& !"".equals(bundle.getString("timeline_index"))) {
			// The position travels as a string, for example "4" becomes 4; a non-numeric value
			// throws NumberFormatException, and an absent or empty one keeps 0.
			timeline_index = new Integer(bundle.getString("timeline_index"))
					.intValue();
		}
		fromNearbyList  = bundle.getBoolean("fromnearbylist");
		// Most callers send no counts; the status's own are taken then. commentscount is compared
		// with equals in the reply listener. Both counts also appear in the button labels.
		retweetcount = bundle.getString("retweetcount");
		commentscount = bundle.getString("commentscount");
		if(retweetcount == null){retweetcount = StringUtils.StringToJson(bundle.getString("one_timeline")).optString("retweet_count", "0");}
		if(commentscount == null){commentscount = StringUtils.StringToJson(bundle.getString("one_timeline")).optString("comments_count", "0");}
		orgn_rootreply = bundle.getBoolean("orgn_rootreply");
		// Labels read as the text plus the count in brackets, for example text_xtrans + "(12)";
		// cases 2 and 3 rewrite them from the new row.
		button_transfer.setText(getString(R.string.text_xtrans)+"("+retweetcount+")");
		button_reply.setText(getString(R.string.text_xreply)+"("+commentscount+")");
		
		imgurl = bundle.getString("imgurl");
		index = bundle.getBoolean("index", false);
		// Must be set here and not only in onStart, because the list is read from it on the
		// following lines, before onStart runs.
		appdata = (MyApp)getApplicationContext();
		
		if(fromNearbyList){
			data = appdata.getNearbyData();
		}else{
			data = appdata.getData();
		}
		
		// Example: timeline_index 4 in a 20-row list shows "5/20". Without a list position the
		// counter is blank and both arrows are disabled.
		if (index) {
			detail_indextimeline.setText((timeline_index + 1) + "/"
					+ data.size());
			button_detailprev.setEnabled(true);
			button_detailnext.setEnabled(true);
		} else {
			detail_indextimeline.setText("");
			button_detailprev.setEnabled(false);
			button_detailnext.setEnabled(false);
		}

		one_timeline = bundle.getString("one_timeline");
		USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		reflashset();

		// The handler runs what=1 from the main looper after onCreate returns, so timeline must
		// already be parsed and setListener has run by the time the fill happens.
		timeline = StringUtils.StringToJson(one_timeline);
		
		Log.i("MessageDetails", "timeline is "+timeline.toString());
		
		Message msg = new Message();
		msg.what = 1;
		reflashormoreDataHandler.sendMessage(msg);
		
		setListener();
	}

	/**
	 * 设置监听函数
	 * */
	private void setListener() {
		// The listener fields are created when the activity is constructed, so they are non-null
		// by the time this runs.
		detail_attacheimg.setOnClickListener(detail_attacheimglistener);
		button_detailprev.setOnClickListener(button_detailprev_listener);
		button_detailnext.setOnClickListener(button_detailnext_listener);
		reply_attacheimg.setOnClickListener(reply_attacheimglistener);
		button_delete.setOnClickListener(button_delete_listener);
		button_favorites.setOnClickListener(button_favorites_listener);
		button_reply.setOnClickListener(button_reply_listener);
		button_transfer.setOnClickListener(button_transfer_listener);
		button_userinfo.setOnClickListener(button_userinfo_listener);
		userinfo_layout.setOnClickListener(button_userinfo_listener);
		// Layouts and image views are not clickable by default, so both are made clickable before
		// they get listeners.
		venue_layout.setClickable(true);
		venue_layout.setOnClickListener(venueClickListener);
		detail_mapinfo_img.setClickable(true);
		detail_mapinfo_img.setOnClickListener(mapClickListener);
	}
	
	View.OnClickListener venueClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only a status with known coordinates opens the nearby list, centered on them;
			// message_details tells that screen where it was opened from.
			if(!latitude.equals("") && !longitude.equals("")){
				Intent intent = new Intent(MessageDetails.this,NearbyList.class);
				Bundle b = new Bundle();
				b.putString("latitude",latitude);
				b.putString("longitude",longitude);
				b.putBoolean("message_details", true);
				intent.putExtras(b);
				MessageDetails.this.startActivity(intent);
			}
		}
		
	};
	
	View.OnClickListener mapClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The map view is visible only when coordinates were found, so a tap from it always
			// sends non-empty coordinates along with the shown texts.
			Intent intent = new Intent(MessageDetails.this, MessageDetailsWebViewMap.class);
			Bundle b = new Bundle();
			b.putString("latitude",latitude);
			b.putString("longitude",longitude);
			b.putString("name", detail_title.getText().toString());
			b.putString("text", detail_info.getText().toString());
			b.putString("created_at", detail_created_at.getText().toString());
			b.putString("address", venue_address.getText().toString());
			// The picture URL is sent only while the attachment is visible, that is, once it was
			// found in the cache or fetched.
			if(detail_attacheimg.getVisibility()==View.VISIBLE){
				b.putBoolean("isimage", true);
				b.putString("imgurl", imgurl);
			}else{
				b.putBoolean("isimage", false);
			}
			String url = "";
			try {
				// The raw profile URL is sent here, without the prefix that getProfileImg adds.
				url = timeline.getJSONObject("user").getString("profile_image_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			b.putString("profile_img", url);
			intent.putExtras(b);
			MessageDetails.this.startActivity(intent);
		}
		
	};
	/**
	 * 回复按钮监听函数
	 * */
	private View.OnClickListener button_reply_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Exact string compare with "0": a status with no comments goes straight to the
			// compose screen with the original text, and any other count opens the reply list.
			if (commentscount.equals("0")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(MessageDetails.this, PostMessage.class);
				replytype = "0";
				bundle.putBoolean("rootreply", orgn_rootreply);
			    bundle.putString("replytype", replytype);
			    bundle.putString("orgn_text", orgn_text);
				bundle.putString("orgn_name", orgn_name);
				bundle.putString("orgn_id", orgn_id);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(MessageDetails.this, IndexReplyList.class);
				bundle.putBoolean("rootreply", orgn_rootreply);
				replytype = "0";
				bundle.putString("replytype", replytype);
				bundle.putString("orgn_name", orgn_name);
				bundle.putString("orgn_id", orgn_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	/**
	 * 转发按钮监听函数
	 * */
	private View.OnClickListener button_transfer_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Transfer always opens the compose screen with replytype "1" and the original id,
			// name and text.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(MessageDetails.this, PostMessage.class);
			replytype = "1";
			bundle.putString("replytype", replytype);
			bundle.putBoolean("rootreply", orgn_rootreply);
			bundle.putString("orgn_id", orgn_id);
			bundle.putString("orgn_name", orgn_name);
			bundle.putString("orgn_text", orgn_text);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	/**
	 * 查看该用户的用户详情按钮监听函数
	 * */
	private View.OnClickListener button_userinfo_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Uses the author id and name stored by the latest fill, so after prev/next it opens
		    // the author now on screen.
		    Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(MessageDetails.this, IndexUserInfo.class);
			bundle.putString("userid", CurrentUserid);
			bundle.putString("username", orgn_r_name);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	/**
	 * 收藏按钮监听函数
	 * */
	private View.OnClickListener button_favorites_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shown at once; a failure turns it back and the handler (6) redraws and tells.
			selectedFavority = !selectedFavority;
			setFavority();
			// The thread reads selectedFavority after the flip. Example: not favorited, click,
			// flag true, so the create path is called.
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 6;
					try {
						String url = "https://api.t.163.com/favorites";
						if (!selectedFavority) {
							// The status id goes into the path; destroy or create is chosen only
							// by the flipped flag.
							url += "/destroy/" + orgn_id + ".json";
						} else {
							url += "/create/" + orgn_id + ".json";
						}
						HttpPost httpRequest = new HttpPost(url);
						httpRequest.addHeader("Cookie", logininfo);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						// Only status 200 counts as success; then updateColumn also sets
						// "favorited" in the matching row of `data`. Any other status, or an
						// exception, flips the flag back and asks case 6 to redraw.
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							NeteaseJson.updateColumn(data, orgn_id, "favorited", new Boolean(selectedFavority));
						} else {
							selectedFavority = !selectedFavority;
							reflashormoreDataHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						selectedFavority = !selectedFavority;
						reflashormoreDataHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	};
	/**
	 * 删除微博按钮监听函数
	 * */
	private View.OnClickListener button_delete_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabled for the whole request so repeated taps cannot start more deletes; the
			// failure branch enables it again.
			button_delete.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					boolean deleted = false;
					try {
						HttpDelete httpRequest = new HttpDelete("https://api.t.163.com/statuses/destroy/" + orgn_id + ".json");
						httpRequest.addHeader("Cookie", logininfo);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						// Any status other than 200, or an exception, leaves deleted false.
						deleted = httpResponse.getStatusLine().getStatusCode() == 200;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An anonymous class can only capture a final local, so the result is copied
					// before the Runnable is built.
					final boolean done = deleted;
					// The handler belongs to the main looper, so the toast, finish and button
					// changes run on the UI thread.
					reflashormoreDataHandler.post(new Runnable() {
						public void run() {
							if (done) {
								// The list row goes too when it is this status (the list redraws on its return).
								if (index && orgn_id.equals("" + data.get(timeline_index).get("id"))) {
									data.remove(timeline_index);
									appdata.setBack(true);
								}
								Toast.makeText(MessageDetails.this, "删除成功", Toast.LENGTH_SHORT).show();
								// The screen closes after a successful delete, since the status it
								// shows is gone.
								MessageDetails.this.finish();
							} else {
								Toast.makeText(MessageDetails.this, "删除失败", Toast.LENGTH_SHORT).show();
								button_delete.setEnabled(true);
							}
						}
					});
				}
			}.start();
		}
	};
	/**
	 * 显示上一条微博
	 * */
	private View.OnClickListener button_detailprev_listener = 
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The previous status's attachment and markers are cleared before case 2 refills,
				// so they cannot linger if the new status has none.
				detail_attacheimg.setImageBitmap(null);
				detail_attacheimg.setVisibility(View.GONE);
				detail_attacheimg.setBackgroundResource(R.drawable.pic_frame);
				detail_favoritesimg.setVisibility(View.GONE);
				detail_retweetimg.setVisibility(View.GONE);
				Message msg = new Message();
				msg.what = 2;
				reflashormoreDataHandler.sendMessage(msg);
			}
		};
	/**
	 * 显示下一条微博
	 * */
	private View.OnClickListener button_detailnext_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same reset as the previous button before case 3 moves forward.
				detail_attacheimg.setImageBitmap(null);
				detail_attacheimg.setVisibility(View.GONE);
				detail_attacheimg.setBackgroundResource(R.drawable.pic_frame);
				detail_favoritesimg.setVisibility(View.GONE);
				detail_retweetimg.setVisibility(View.GONE);
				Message msg = new Message();
				msg.what = 3;
				reflashormoreDataHandler.sendMessage(msg);
			}
		};
    /**
     * 显示大图
     * */
	private View.OnClickListener detail_attacheimglistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing opens until a picture URL was found; the zoom view gets the URL under the
			// key imgfilename.
			if (imgurl != null && !"".equals(imgurl)) {
				Intent intent = new Intent();
				intent.setClass(MessageDetails.this, MyZoomView.class);
				Bundle bundle = new Bundle();
				bundle.putString("imgfilename", imgurl);
				Log.i("fang", imgurl);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Picture URL from the root status's text, set by handler case 4 and opened by the listener
	 * below.
	 */
	private String replyimgurl;
	private View.OnClickListener reply_attacheimglistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (replyimgurl != null && !"".equals(replyimgurl)) {
				Intent intent = new Intent();
				intent.setClass(MessageDetails.this, MyZoomView.class);
				Bundle bundle = new Bundle();
				bundle.putString("imgfilename", replyimgurl);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Message codes: 1 first fill from `timeline`, 2 previous row, 3 next row, 4 root status
	 * result, 5 retweet failure, 6 favorite failure, 7 retweet success. It is created on the main
	 * thread, so every case runs there, even when worker threads send the message.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// The arrows are set from the position: row 0 disables previous and the last
					// row disables next. With an empty list the last index is -1 and never
					// matches.
					if(timeline_index==0){
						button_detailprev.setEnabled(false);
					}
					if(timeline_index==data.size()-1){
						button_detailnext.setEnabled(false);
					}
					detail_title.setText(timeline.getJSONObject("user").getString("screen_name"));
					detail_info.setMovementMethod(LinkMovementMethod
							.getInstance());
					// optString gives an empty string when the status has no source.
					String showsource = timeline.optString("source");
					detail_source.setText(StringUtils
							.getTextFromURL(showsource));
					getProfileImg(timeline);
					String created_at = STimeUtils.getCreated_at(timeline
							.getString("created_at"));
					detail_created_at.setText(created_at);
					detail_screen_name.setText("http://t.news.example/" + timeline.getJSONObject("user").getString("name"));
					// The picture URL is pulled out of the raw text, and the shown text is the
					// HTML-decoded text with that URL removed.
					imgurl = StringUtils.getPicURL(timeline
							.getString("text"));
					String showinfo = StringUtils
							.getTextContentwithoutPicURL(StringUtils
									.decodeHtml(timeline.getString("text")));
					StringUtils.setDetailTextHtml(detail_info, showinfo);
					// A missing or JSON-null favorited field counts as not favorited.
					if (!timeline.isNull("favorited")) {
						selectedFavority = timeline
								.getBoolean("favorited");
						if (timeline
								.getBoolean("favorited")) {
							detail_favoritesimg
									.setBackgroundResource(R.drawable.favorited);
							SetButtonDrawable(button_favorites,R.drawable.button3noselector);
						} else {
							SetButtonDrawable(button_favorites,
									R.drawable.button3selector);
						}
					}else{
						SetButtonDrawable(button_favorites,
								R.drawable.button3selector);
					}
					
					// optBoolean is false when the field is absent.
					boolean is_retweet_by_user = timeline.optBoolean("is_retweet_by_user");
					// getString throws when these fields are absent, which ends the fill at the
					// catch. An explicit JSON null comes back as the string "null", which is why
					// the name check below also rejects "null".
					retweet_count = timeline.getString("retweet_count");
					retweet_user_name = timeline.getString("retweet_user_name");
					Log.i("fang",retweet_user_name);
					// With a list position, the row's "retweet" value decides: the me icon marks
					// the status as retweeted by the current user and names that user; any other
					// drawable id is shown as is; an empty or absent value gives the plain
					// transfer button.
					if(index){
						String v = "" + data.get(timeline_index).get("retweet");
						if (!"".equals(v) && !"null".equals(v)) {//列表中有转发标记
							detail_retweetimg.setBackgroundResource((Integer)data.get(timeline_index).get("retweet"));
							if(R.drawable.status_retweeted_me_icon==((Integer)data.get(timeline_index).get("retweet"))){
								SetButtonDrawable(button_transfer,R.drawable.button2noselector);
								isretweet = true;
								retweet_user_name = USERNAME;
							}else{
								SetButtonDrawable(button_transfer,R.drawable.button2selector);
								isretweet = false;
							}
						} else {
							SetButtonDrawable(button_transfer,R.drawable.button2selector);
							isretweet = false;
						}
					}else if(is_retweet_by_user){
						SetButtonDrawable(button_transfer,R.drawable.button2noselector);
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_me_icon);
						isretweet = true;
					}else if(!"0".equals(retweet_count)&&retweet_user_name!=null){
						SetButtonDrawable(button_transfer,R.drawable.button2selector);
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_icon);
						isretweet = false;
					}else{
						SetButtonDrawable(button_transfer,R.drawable.button2selector);
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_icon);
						isretweet = false;
					}
					// The retweeter label is set only for a real name, not null, empty or "null";
					// otherwise it is cleared.
					if(retweet_user_name!=null&&!"".equals(""+retweet_user_name)&&!"null".equals(""+retweet_user_name)){
						String retweetusername = "由 "+retweet_user_name+" 等转发";
						StringUtils.setDetailRetweetUsername(detail_retweetusername, retweetusername);
					}else{
						detail_retweetusername.setText("");
					}
					
					// Cached file path: phototempDir plus the text after the last "/". Example:
					// ".../abc/p123" gives phototempDir + "p123".
					if (imgurl != null && !"".equals(imgurl)) {
						String tmpimgurl = Constant.phototempDir
						+ imgurl
								.substring(
										imgurl.lastIndexOf("/") + 1,
										imgurl.length());
						// The spinner shows at once and hides right away when the file is already
						// on disk; otherwise the manager loads the picture in mode 1 and handles
						// this same spinner.
						progressBar.setVisibility(View.VISIBLE);
						if(FileUtils.isFileExit(tmpimgurl)){
							progressBar.setVisibility(View.GONE);
							detail_attacheimg.setVisibility(View.VISIBLE);
							 Bitmap tempbitmap = BitmapFactory.decodeFile(tmpimgurl);
					         detail_attacheimg.setImageBitmap(tempbitmap);
						}else{
							DrawableManager dm = new DrawableManager();
							dm.fetchDrawableOnThread(imgurl,
							    detail_attacheimg,1,progressBar);
						}
						imgfilename = tmpimgurl;
					}

					// For the user's own status, reply, transfer and user info are hidden and
					// delete stays; for anyone else's, delete is hidden.
					if(USERID.equals(timeline.getJSONObject("user").getString("id"))){
						button_reply.setVisibility(View.GONE);
						button_transfer.setVisibility(View.GONE);
						button_userinfo.setVisibility(View.GONE);
					}else{
						button_delete.setVisibility(View.GONE);
						button_reply.setVisibility(View.VISIBLE);
						button_transfer.setVisibility(View.VISIBLE);
						button_userinfo.setVisibility(View.VISIBLE);
					}
					
					// These values feed the reply, transfer, favorite, delete and user info
					// listeners until the next fill.
					orgn_text = timeline.getString("text");
					orgn_name = timeline.getJSONObject("user").getString("screen_name");
					orgn_id = timeline.getString("id");
					CurrentUserid = timeline.getJSONObject("user").getString("id");
					orgn_r_name = timeline.getJSONObject("user").getString("name");

					// set_textsize is an inherited string parsed as a float, for example "16"
					// gives 16.
					detail_title.setTextSize(new Float(set_textsize).floatValue());
					detail_source.setTextSize(new Float(set_textsize).floatValue());
					detail_created_at.setTextSize(new Float(set_textsize).floatValue());
					detail_retweetusername.setTextSize(new Float(set_textsize).floatValue());
					detail_info.setTextSize(new Float(set_textsize).floatValue());
					setMapAndVenue(timeline);
					
					// 获得回复的微博内容
					final JSONObject shown = timeline;
					new AsyncTask<String, Integer, String>() {
						@Override
						protected String doInBackground(String... params) {
							try {
								// A status without root_in_reply_to_status_id throws here, so no
								// message is sent and the panel stays hidden.
								String root_in_reply_to_status_id = shown.getString("root_in_reply_to_status_id");
								Message msg = new Message();
								msg.what = 4;
								// The root status is looked up with the cookie and MyApp's root
								// reply store; case 4 handles a null result.
								msg.obj = HttpUtils.getOneTimelineinreplystatusid(root_in_reply_to_status_id, logininfo,appdata.getRootReplyData());
								reflashormoreDataHandler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return null;
						}
						
					}.execute("");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case 2:
				rootreply.setVisibility(View.GONE);
				// Step back, then clamp. Example: from 1 to 0, and 0-1 < 0 disables previous; from
				// 3 to 2, both arrows stay enabled.
				timeline_index--;
				if(timeline_index-1<0){
					timeline_index = 0;
					button_detailprev.setEnabled(false);
					button_detailnext.setEnabled(true);
				}else{
					button_detailprev.setEnabled(true);
					button_detailnext.setEnabled(true);
				}
				detail_indextimeline.setText((timeline_index + 1) + "/"
						+ data.size());
				try {
					// List rows hold the parsed JSONObject under "one_timeline", so no parsing is
					// needed on navigation.
					timeline = (JSONObject)data.get(timeline_index)
							.get("one_timeline");
					detail_title.setText(timeline.getJSONObject("user").getString("screen_name"));
					detail_info.setMovementMethod(LinkMovementMethod.getInstance());
					String showsource = timeline.optString("source");
					detail_source.setText(StringUtils.getTextFromURL(showsource));
					getProfileImg(timeline);
					String created_at = STimeUtils.getCreated_at(timeline.getString("created_at"));
					detail_created_at.setText(created_at);
					detail_screen_name.setText("http://t.news.example/" + timeline.getJSONObject("user").getString("name"));
					imgurl = StringUtils.getPicURL(timeline.getString("text"));
					String showinfo = StringUtils.getTextContentwithoutPicURL(StringUtils.decodeHtml(timeline.getString("text")));
					StringUtils.setDetailTextHtml(detail_info, showinfo);
					
					if(!timeline.isNull("favorited")){
						selectedFavority = timeline.getBoolean("favorited");
						if (timeline.getBoolean("favorited")) {
							detail_favoritesimg.setBackgroundResource(R.drawable.favorited);
							detail_favoritesimg.setVisibility(View.VISIBLE);
							SetButtonDrawable(button_favorites,R.drawable.button3noselector);
						} else {
							SetButtonDrawable(button_favorites,R.drawable.button3selector);
						}
					}else{
						SetButtonDrawable(button_favorites, R.drawable.button3selector);
					}
					boolean is_retweet_by_user = timeline.optBoolean("is_retweet_by_user");
					retweet_count = timeline.getString("retweet_count");
					// Unlike case 1, which takes its counts from the extras, navigation rereads
					// comments_count and retweet_count from the row and relabels both buttons.
					commentscount = timeline.getString("comments_count");
					button_reply.setText(getString(R.string.text_xreply)+"("+commentscount+")");
					button_transfer.setText(getString(R.string.text_xtrans)+"("+retweet_count+")");
					retweet_user_name = timeline.getString("retweet_user_name");
					if(index){
						String v = "" + data.get(timeline_index).get("retweet");
						if (!"".equals(v) && !"null".equals(v)) {//列表中有转发标记
							detail_retweetimg.setBackgroundResource((Integer)data.get(timeline_index).get("retweet"));
							detail_retweetimg.setVisibility(View.VISIBLE);
							if(R.drawable.status_retweeted_me_icon==((Integer)data.get(timeline_index).get("retweet"))){
								SetButtonDrawable(button_transfer,R.drawable.button2noselector);
								isretweet = true;
								retweet_user_name = USERNAME;
							}else{
								SetButtonDrawable(button_transfer,R.drawable.button2selector);
								isretweet = false;
							}
						} else {
							button_transfer.setCompoundDrawables(null, getResources().getDrawable(R.drawable.button2selector), null, null);
						    isretweet = false;
						}
					}else if(is_retweet_by_user){
						SetButtonDrawable(button_transfer,R.drawable.button2noselector);
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_me_icon);
						isretweet = true;
					}else if(!"0".equals(retweet_count)&&retweet_user_name!=null){
						SetButtonDrawable(button_transfer,R.drawable.button2selector);				
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_icon);
						isretweet = false;
					}else{
						SetButtonDrawable(button_transfer,R.drawable.button2selector);				
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_icon);
						isretweet = false;
					}
					if(retweet_user_name!=null&&!"".equals(""+retweet_user_name)&&!"null".equals(""+retweet_user_name)){
						String retweetusername = "由 "+retweet_user_name+" 等转发";
						StringUtils.setDetailRetweetUsername(detail_retweetusername, retweetusername);
					}else{
						detail_retweetusername.setText("");
					}
					// Hidden first, then shown only when the file is found on disk or the fetch
					// finishes.
					detail_attacheimg.setVisibility(View.GONE);
					if (imgurl != null && !"".equals(imgurl)) {
						// Here the path keeps the "/" and adds ".jpg". Example: ".../abc/p123"
						// gives phototempDir + "/p123.jpg".
						String tmpimgurl = Constant.phototempDir
							+ imgurl.substring(imgurl.lastIndexOf("/"), imgurl.length()) + ".jpg";
						progressBar .setVisibility(View.VISIBLE);
						if(FileUtils.isFileExit(tmpimgurl)){
							progressBar.setVisibility(View.GONE);
					        detail_attacheimg.setVisibility(View.VISIBLE);
						    Bitmap tempbitmap = BitmapFactory.decodeFile(tmpimgurl);
					        detail_attacheimg.setImageBitmap(tempbitmap);
				    	}else{
							DrawableManager dm = new DrawableManager();
							dm.fetchDrawableOnThread(imgurl,
                                     detail_attacheimg,1,progressBar);
						}
						imgfilename = tmpimgurl;
					}else{
						detail_attacheimg.setVisibility(View.GONE);
					}
					
					if(USERID.equals(timeline.getJSONObject("user").getString("id"))){
						button_reply.setVisibility(View.GONE);
						button_transfer.setVisibility(View.GONE);
						button_userinfo.setVisibility(View.GONE);
					}else{
						button_delete.setVisibility(View.GONE);
						button_reply.setVisibility(View.VISIBLE);
						button_transfer.setVisibility(View.VISIBLE);
						button_userinfo.setVisibility(View.VISIBLE);
					}
					
					orgn_text = timeline.getString("text");
					orgn_name = timeline.getJSONObject("user").getString("screen_name");
					orgn_id = timeline.getString("id");
					CurrentUserid = timeline.getJSONObject("user").getString("id");
					orgn_r_name = timeline.getJSONObject("user").getString("name");
					
			        detail_title.setTextSize(new Float(set_textsize).floatValue());
			        detail_source.setTextSize(new Float(set_textsize).floatValue());
			        detail_created_at.setTextSize(new Float(set_textsize).floatValue());
			        detail_created_at.setTextSize(new Float(set_textsize).floatValue());
			        detail_info.setTextSize(new Float(set_textsize).floatValue());
			     
			        setMapAndVenue(timeline);
			     // 获得回复的微博内容
						final JSONObject shown = timeline;
						new AsyncTask<String, Integer, String>() {
							@Override
							protected String doInBackground(String... params) {
								try {
									String root_in_reply_to_status_id = shown.getString("root_in_reply_to_status_id");
									Message msg = new Message();
									msg.what = 4;
									msg.obj = HttpUtils.getOneTimelineinreplystatusid(root_in_reply_to_status_id, logininfo,appdata.getRootReplyData());
									reflashormoreDataHandler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}
							
						}.execute("");
				} catch (Exception e) {
				}
				break;
			case 3:
				rootreply.setVisibility(View.GONE);
				// Step forward, then clamp. Example with 20 rows: from 18 to 19, and 19 >= 19
				// disables next; from 17 to 18, both arrows stay enabled.
				timeline_index++;
				if(timeline_index>=data.size()-1){
					timeline_index = data.size()-1;
					button_detailprev.setEnabled(true);
					button_detailnext.setEnabled(false);
				}else{
					button_detailprev.setEnabled(true);
					button_detailnext.setEnabled(true);
				}
				detail_indextimeline.setText((timeline_index + 1) + "/"
						+ data.size());
				try {
					timeline = (JSONObject)data.get(timeline_index)
							.get("one_timeline");
					detail_title.setText(timeline.getJSONObject("user").getString("screen_name"));
					detail_info.setMovementMethod(LinkMovementMethod.getInstance());
					String showsource = timeline.optString("source");
					detail_source.setText(StringUtils.getTextFromURL(showsource));
					getProfileImg(timeline);
					String created_at = STimeUtils.getCreated_at(timeline.getString("created_at"));
					detail_created_at.setText(created_at);
					detail_screen_name.setText("http://t.news.example/" + timeline.getJSONObject("user").getString("name"));
					imgurl = StringUtils.getPicURL(timeline.getString("text"));
					String showinfo = StringUtils.getTextContentwithoutPicURL(StringUtils.decodeHtml(timeline.getString("text")));
					StringUtils.setDetailTextHtml(detail_info, showinfo);
					if(!timeline.isNull("favorited")){
						selectedFavority = timeline.getBoolean("favorited");
						if (timeline.getBoolean("favorited")) {
							detail_favoritesimg.setBackgroundResource(R.drawable.favorited);
							detail_favoritesimg.setVisibility(View.VISIBLE);
							SetButtonDrawable(button_favorites,R.drawable.button3noselector);
						} else {
							SetButtonDrawable(button_favorites,R.drawable.button3selector);
						}
					}else{
						SetButtonDrawable(button_favorites,R.drawable.button3selector);
					}
					
					boolean is_retweet_by_user = timeline.optBoolean("is_retweet_by_user");
					retweet_count = timeline.getString("retweet_count");
					commentscount = timeline.getString("comments_count");
					button_reply.setText(getString(R.string.text_xreply)+"("+commentscount+")");
					button_transfer.setText(getString(R.string.text_xtrans)+"("+retweet_count+")");
					retweet_user_name = timeline.getString("retweet_user_name");
					if(index){
						String v = "" + data.get(timeline_index).get("retweet");
						if (!"".equals(v) && !"null".equals(v)) {//列表中有转发标记
							detail_retweetimg.setBackgroundResource((Integer)data.get(timeline_index).get("retweet"));
							detail_retweetimg.setVisibility(View.VISIBLE);
							if(R.drawable.status_retweeted_me_icon==((Integer)data.get(timeline_index).get("retweet"))){
								SetButtonDrawable(button_transfer,R.drawable.button2noselector);
								isretweet = true;
								retweet_user_name = USERNAME;
							}else{
								SetButtonDrawable(button_transfer,R.drawable.button2selector);
								isretweet = false;
							}
						} else {
							SetButtonDrawable(button_transfer, R.drawable.button2selector);
						    isretweet = false;
						}
					}else if(is_retweet_by_user){
						SetButtonDrawable(button_transfer,R.drawable.button2noselector);
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_me_icon);
						isretweet = true;
					}else if(!"0".equals(retweet_count)&&retweet_user_name!=null){
						SetButtonDrawable(button_transfer,R.drawable.button2selector);				
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_icon);
						isretweet = false;
					}else{
						SetButtonDrawable(button_transfer,R.drawable.button2selector);				
						detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_icon);
						isretweet = false;
					}
					if(retweet_user_name!=null&&!"".equals(""+retweet_user_name)&&!"null".equals(""+retweet_user_name)){
						String retweetusername = "由 "+retweet_user_name+" 等转发";
						StringUtils.setDetailRetweetUsername(detail_retweetusername, retweetusername);
					}else{
						detail_retweetusername.setText("");
					}
					detail_attacheimg.setVisibility(View.GONE);
					if (imgurl != null && !"".equals(imgurl)) {
						// Same path rule as case 2: the last "/" and the name, plus ".jpg".
						String tmpimgurl = Constant.phototempDir
								+ imgurl.substring(imgurl.lastIndexOf("/"),
										imgurl.length()) + ".jpg";
						progressBar .setVisibility(View.VISIBLE);
						if(FileUtils.isFileExit(tmpimgurl)){
							progressBar.setVisibility(View.GONE);
					        detail_attacheimg.setVisibility(View.VISIBLE);
						    Bitmap tempbitmap = BitmapFactory.decodeFile(tmpimgurl);
					        detail_attacheimg.setImageBitmap(tempbitmap);
				    	}else{
							DrawableManager dm = new DrawableManager();
							dm.fetchDrawableOnThread(imgurl,
                                     detail_attacheimg,1,progressBar);
						}
						imgfilename = tmpimgurl;
					}else{
						detail_attacheimg.setVisibility(View.GONE);
					}
					
					if(USERID.equals(timeline.getJSONObject("user").getString("id"))){
						button_reply.setVisibility(View.GONE);
						button_transfer.setVisibility(View.GONE);
						button_userinfo.setVisibility(View.GONE);
					}else{
						button_delete.setVisibility(View.GONE);
						button_reply.setVisibility(View.VISIBLE);
						button_transfer.setVisibility(View.VISIBLE);
						button_userinfo.setVisibility(View.VISIBLE);
					}
					
					orgn_text = timeline.getString("text");
					orgn_name = timeline.getJSONObject("user")
							.getString("screen_name");
					orgn_id = timeline.getString("id");
					CurrentUserid = timeline.getJSONObject("user").getString("id");
					orgn_r_name = timeline.getJSONObject("user").getString("name");

			        detail_title.setTextSize(new Float(set_textsize).floatValue());
			        detail_source.setTextSize(new Float(set_textsize).floatValue());
			        detail_created_at.setTextSize(new Float(set_textsize).floatValue());
			        detail_created_at.setTextSize(new Float(set_textsize).floatValue());
			        detail_info.setTextSize(new Float(set_textsize).floatValue());
			     
			        setMapAndVenue(timeline);
			     // 获得回复的微博内容
						final JSONObject shown = timeline;
						new AsyncTask<String, Integer, String>() {
							@Override
							protected String doInBackground(String... params) {
								try {
									String root_in_reply_to_status_id = shown.getString("root_in_reply_to_status_id");
									Message msg = new Message();
									msg.what = 4;
									msg.obj = HttpUtils.getOneTimelineinreplystatusid(root_in_reply_to_status_id, logininfo,appdata.getRootReplyData());
									reflashormoreDataHandler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}
							
						}.execute("");
				} catch (Exception e) {
				}
				break;
			case 4:
				try {
					// A null result means there is no root reply to show, so the panel keeps the
					// GONE state set before navigation; so does the root of a message already left.
					rootrelpyjobj = (JSONObject) msg.obj;
					// The ids are compared as strings; a missing id in the result throws and is
					// only logged.
					if(rootrelpyjobj!=null && rootrelpyjobj.getString("id").equals(timeline.getString("root_in_reply_to_status_id"))){
						String username = rootrelpyjobj.getJSONObject("user").getString("screen_name");
						// The root text is prefixed with the author name and ": ", so the name's
						// length passed below matches that prefix in showinfo.
						String rtext = username + ": " + rootrelpyjobj.getString("text");
				        replyimgurl = StringUtils.getPicURL(rootrelpyjobj.getString("text"));
						String showinfo = StringUtils.getTextContentwithoutPicURL(StringUtils.decodeHtml(rtext));
						StringUtils.setDetailTextHtml(rootreply_text, showinfo);
						if (username!=null&&!"".equals(username))
							StringUtils.setDetailRelpyUsername(rootreply_text, showinfo,username.length());
						// The reply picture is hidden until its file is found on disk or fetched.
						reply_attacheimg.setVisibility(View.GONE);
						if (replyimgurl != null && !"".equals(replyimgurl)) {
							// Path rule as in cases 2 and 3: the "/" and the name, plus ".jpg".
							String tmpimgurl = Constant.phototempDir
								+ replyimgurl.substring(replyimgurl.lastIndexOf("/"), replyimgurl.length()) + ".jpg";
							replyprogressBar .setVisibility(View.VISIBLE);
							if(FileUtils.isFileExit(tmpimgurl)){
								replyprogressBar.setVisibility(View.GONE);
								reply_attacheimg.setVisibility(View.VISIBLE);
								 Bitmap tempbitmap = BitmapFactory.decodeFile(tmpimgurl);
								reply_attacheimg.setImageBitmap(tempbitmap);
					    	 }else{
								DrawableManager dm = new DrawableManager();
								dm.fetchDrawableOnThread(replyimgurl,
									     reply_attacheimg,1,replyprogressBar);
							}
						}
						String created_at = STimeUtils.getCreated_at(rootrelpyjobj.getString("created_at"));
						String source = StringUtils.getTextFromURL(rootrelpyjobj.getString("source"));
						// Time and source share one line under the root text.
						rootreply_created_at.setText(created_at + " " + source);
						rootreply.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
				// setretweet redraws from isretweet, which picks the message: true reports that
				// cancelling the retweet failed, false that retweeting failed.
				setretweet();
				if(isretweet){
					Toast.makeText(MessageDetails.this, "取消转发微博失败", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(MessageDetails.this, "转发微博失败", Toast.LENGTH_SHORT).show();
				}
				button_transfer.setEnabled(true);
				break;
			case 6:
				// selectedFavority has already been flipped back by the worker. Example: it was
				// favorited, the click set false, the destroy failed, it is back to true, so the
				// message reports that the unfavorite failed.
				setFavority();
				if(selectedFavority){
					Toast.makeText(MessageDetails.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(MessageDetails.this, "收藏失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:
				// Success message, with the transfer button enabled again.
				Toast.makeText(MessageDetails.this, "转发微博成功", Toast.LENGTH_SHORT).show();
				button_transfer.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 转发
	 * */
	private void setretweet(){
		// Writes the row's retweet marker and the views: the me icon when retweeted, an empty
		// marker with the icon hidden when retweet_count is "0", and the generic icon otherwise.
		// Errors such as a position outside `data` are only logged.
		try{
			if(isretweet){
				Map<String,Object> map = data.get(timeline_index);
				map.put("retweet", R.drawable.status_retweeted_me_icon);
				detail_retweetimg.setVisibility(View.VISIBLE);
				detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_me_icon);
				button_transfer.setCompoundDrawables(null, 
						getResources().getDrawable(R.drawable.button2noselector), null, null);
			}else if("0".equals(retweet_count)){
				Map<String,Object> map = data.get(timeline_index);
				map.put("retweet","");
				detail_retweetimg.setVisibility(View.GONE);
				detail_retweetimg.setBackgroundDrawable(null);
			    button_transfer.setCompoundDrawables(null, 
			    		getResources().getDrawable(R.drawable.button2selector), null, null);
			}else{
				Map<String,Object> map = data.get(timeline_index);
				map.put("retweet",R.drawable.status_retweeted_icon);
				detail_retweetimg.setVisibility(View.VISIBLE);
				detail_retweetimg.setBackgroundResource(R.drawable.status_retweeted_icon);
				button_transfer.setCompoundDrawables(null, 
						getResources().getDrawable(R.drawable.button2selector), null, null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 收藏
	 * */
	private void setFavority(){
		// Redraws the favorite marker and button from selectedFavority. With a list position or
		// the nearby list, the row's "favorited" gets "" or the drawable id so the list shows the
		// state on return.
		if(!selectedFavority){
			detail_favoritesimg.setBackgroundDrawable(null);
			detail_favoritesimg.setVisibility(View.GONE);
			SetButtonDrawable(button_favorites, R.drawable.button3selector);
			if(index || fromNearbyList) data.get(timeline_index).put("favorited", "");
		}else{
			detail_favoritesimg.setBackgroundResource(R.drawable.favorited);
			detail_favoritesimg.setVisibility(View.VISIBLE);
			SetButtonDrawable(button_favorites, R.drawable.button3noselector);
			if(index || fromNearbyList) data.get(timeline_index).put("favorited", R.drawable.favorited);
		}
	}
	
	/**
	 * Downloads the map image off the main thread, crops it, shows it and caches it in geoImgMap.
	 */
	class mapImgAsyncTask extends AsyncTask<String, Integer, Bitmap> {
		private ImageView iv;
		private String key;
		private String url;

		/**
		 * Target view, cache key and URL are fixed when the task is built.
		 */
		public mapImgAsyncTask(String url, ImageView iv, String key) {
			this.iv = iv;
			this.key = key;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The download runs on the background thread; onPostExecute treats a null result as
			// failure.
			return ImageUtils.getBitMap(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The spinner hides whether the download worked or not.
			loadingBar.setVisibility(View.GONE);
			if (result != null) {
				// The bottom 30 px are cut off, for example 320x140 becomes 320x110; an image 30
				// px high or less would make createBitmap throw.
				int width = result.getWidth();
				
				/**
				 * 去掉地图图片底部的logo
				 * */
				Bitmap bitmap = Bitmap.createBitmap(result, 0, 0, width,
						result.getHeight()-30);
				iv.setImageBitmap(bitmap);
				// Only the cropped bitmap is cached, so a cache hit in setMapAndVenue is shown
				// without cropping again.
				geoImgMap.put(key, bitmap);
			} else {
				// A failed download hides the map view instead of leaving an empty frame.
				iv.setImageBitmap(null);
				iv.setVisibility(View.GONE);
			}
		}
	}
}
