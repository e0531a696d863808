/*
 * A compose screen for a microblog post, which can be a plain post, a reply, a forward, or a
 * mention, with an optional picture and an optional venue. State that must outlive trips to the
 * picker screens (draft text, venue fields, the original post id and the root-reply flag) is kept
 * in the SharedPreferences file named by StringUtils.SHARE_LOGIN_TAG. The picker click handlers
 * write to it, and onCreate, onStart and onResume read it back. On send, an attached picture is
 * first uploaded by an AsyncTask and its returned address is appended to the text. Then a
 * postEditMessage thread sends the status and reports through reflashormoreDataHandler, which on
 * success clears the stored draft state and closes the screen.
 */
package com.zennotec.wb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.db.LocHistorySQLHelper;
import com.zennotec.location.GeoProvider;
import com.zennotec.utils.Constant;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.FormFile;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.ImageUtils;
import com.zennotec.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PostMessage extends HttpActivity
{
	/**
	 * Dialog ids handed to showDialog and mapped to builders in onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
	private static final int DIALOG_DISCARD = 3;
	
	/**
	 * Option-menu ids; onCreateOptionsMenu adds only the logout and exit items, so only those two
	 * can reach onMenuItemSelected from that menu.
	 */
	private static final int MENU_Write = Menu.FIRST;
	private static final int MENU_Reflash = Menu.FIRST + 1;
	private static final int MENU_Gotop = Menu.FIRST + 2;
	private static final int MENU_Search = Menu.FIRST + 3;
	private static final int MENU_Logout = Menu.FIRST + 4;
	private static final int MENU_Exit = Menu.FIRST + 5;

	private EditText edit_postmessage;
	private ProgressDialog proDialog;
	private TextView text_numtip;
	private TextView text_numtip1;
	private TextView text_title,textview_orgn_text;
	private ImageButton button_postmessage, button_postpicture;
	private ImageButton button_selectperson, button_selecttopic, button_selectloc;
	private CheckBox cb_Trans, cb_Reply;
	private LinearLayout loc_layout;
	private TextView loc_addr;
	private ImageButton loc_delete;
	private GeoProvider geo; 
	private RelativeLayout picshowcontent;
	private ImageButton button_deletepicture;
	private ImageView image_sendphoto;
	private String MIME_TYPE_IMAGE = "image/*";
	/**
	 * Request code passed with the album picker; onActivityResult does not compare against it.
	 */
	private int ACTIVITY_GET_IMAGE = 1;
	private InputFilter[] filters = new InputFilter[1];   
	long toastTime = 0;
	long interval = 100;
	/**
	 * A non-null stream means a picture is attached: it selects the upload path on send and makes
	 * the back key ask before discarding.
	 */
	private InputStream isx = null;
	private InputStream sendisx = null;
	private String postfilename = "";
	private String picurl = "";
	private String logininfo;
	private String message = "";
	private Handler textHandler;
	/**
	 * These two values serve both as context-menu item ids and as the cases in
	 * onContextItemSelected.
	 */
	final private int PIC_ALBUM = 0;
	final private int PIC_CAMERA = 1;
	/**
	 * Stays 0 in this class, so onActivityResult always takes its album branch.
	 */
	private int selecttype = 0;
	private String screen_name;
	private boolean orgn_rootreply = false;
	private String replytype = "";
	private String orgn_text = "", orgn_name = "", orgn_id = "";
	private boolean orgn_replyatit = false;
	private String venue_detailed_address = "",venue_address = "";
	private String venue_id = "";
	/**
	 * 500 lies outside any valid latitude or longitude and marks "no coordinate"; postEditMessage
	 * sends coordinates only when neither value is 500.
	 */
	private double latitude = 500, longitude = 500;
    private String savemicroblogtext;
    /**
     * -1 marks "no cell id"; postEditMessage skips the cell_id parameter in that case.
     */
    private int cell_id = -1;
    private Bitmap bmpOrg = null;
    private Uri originalUri;
    /**
     * Loaded from preferences in onResume; it decides whether the request carries reply type 1 or
     * type 2.
     */
    private boolean sent_with_rootreply = false;
    /**
     * Starting point handed to the location picker, copied from the restored venue in onStart.
     */
    private double latToGetLoc = 500;
    private double longitToGetLoc = 500;
    
	private void WeekUpSensorInit()
	{
		// Undoes the false set in onStart; finish calls this before closing.
		appdata.setSensorcontrol(true);//android要灭屏了，加速使用开启。否函。false 
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu)
	{ 
		super.onCreateOptionsMenu(menu);  
		// Both items take their order values 4 and 5 straight from their ids' offsets.
		menu.add(0,MENU_Logout,4,getResources().getText(R.string.MENU_Logout)).setIcon(R.drawable.menu_logout);
		menu.add(0,MENU_Exit,5,getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
	    return true; 
	}
	
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	super.onMenuItemSelected(featureId,item);
    	switch (item.getItemId()) { 
	        case MENU_Search:
	           	Intent intent = new Intent();
	           	Bundle bundle = new Bundle();
	           	intent.setClass(PostMessage.this, SecondSearch.class);
	           	bundle.putString("Logininfo", logininfo);
	           	intent.putExtras(bundle);
	        	startActivity(intent);
	           	break;
	        case MENU_Logout:
			    showDialog(DIALOG_LOGOUT);            	
	            break;
	        case MENU_Exit:
			    showDialog(DIALOG_EXIT);            	
	            break;		   	          
    	}
    	return true;
	}
	
	@Override
	public void finish()
	{
		// Restores sensor control before the activity closes, on every finish path, including
		// after a successful send and after discarding.
		WeekUpSensorInit();
		super.finish();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// A filename held in appdata takes precedence over the field, so a picture chosen while
		// the screen was away is picked up here.
		String comecamera = appdata.getPostfilename();
		if (comecamera != null && !"".equals(comecamera))
			postfilename = comecamera;
		if (postfilename != null && !"".equals(postfilename))
		{
			// The preview bitmap and the upload stream are rebuilt on each start, so returning
			// from another screen keeps the attachment; the panel is shown only if the file opens.
			bmpOrg=BitmapFactory.decodeFile(postfilename); 
			image_sendphoto.setImageBitmap(bmpOrg);
	        try {
		        isx = new FileInputStream(postfilename);  
		        picshowcontent.setVisibility(View.VISIBLE);  
	        } catch (FileNotFoundException e) {
				Toast.makeText(this,"文件未找到",Toast.LENGTH_SHORT).show();
	        }
		}
		
		appdata.setSensorcontrol(false);//android要灭屏了，加速使用开启。否函。false 
		// Location listeners are registered here and unregistered in onDestroy.
		if (geo!=null)
		geo.registerLocationListeners();
		
		//判断地点选择
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		// A venue is restored only when a non-empty venue id is stored; the defaults 500 and -1
		// match the field sentinels. Coordinates come back as floats because onCreate stores them
		// with putFloat.
		if (!share.getString("post_message_venue_id", "").equals(""))
		{
			try{
				venue_detailed_address = share.getString("post_message_venue_detailed_address", "");
				venue_address = share.getString("post_message_venue_address", "");
				venue_id = share.getString("post_message_venue_id", "");
				latitude = share.getFloat("post_message_venue_lat", (float)500);
				longitude = share.getFloat("post_message_venue_longit", (float)500);
				cell_id = share.getInt("post_message_venue_cellid", -1);
				
				loc_layout.setVisibility(View.VISIBLE);
				loc_addr.setText(venue_address);
				
				//定位
				latToGetLoc = latitude;
				longitToGetLoc = longitude;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
        // Once a root-reply session has been flagged in preferences, the location button stays
        // disabled for this screen.
        sent_with_rootreply = share.getBoolean("sent_with_rootreply", false);
        if (sent_with_rootreply)
        	button_selectloc.setEnabled(false);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题 不要删
		
		setContentView(R.layout.postmessage);
		Bundle bundle=this.getIntent().getExtras();
		// Preferences supply the session cookie, sent as a Cookie header by both requests, and the
		// user's screen name.
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE,"");
		screen_name = share.getString(StringUtils.SHARE_LOGIN_SCREEN_NAME,"");
		this.orgn_replyatit = bundle.getBoolean("replyatit");
		this.orgn_rootreply = bundle.getBoolean("rootreply");
		this.replytype = bundle.getString("replytype");
		this.orgn_text = bundle.getString("orgn_text");
		this.orgn_name = bundle.getString("orgn_name");
		this.orgn_id = bundle.getString("orgn_id");
		// The original post id is persisted so it survives this screen being reopened by a picker,
		// which may pass no id. It is cleared only when no reply type came in at all.
		if (orgn_id != null && !orgn_id.equals(""))
		{
			share.edit().putString("orgn_id", orgn_id).commit();
		}
		else if (!StringUtils.isFine(replytype))
			share.edit().putString("orgn_id", "").commit();
		findViewsById();
		setListener();
		
		if (orgn_text!=null && replytype != null)
		{
			if ("0".equals(replytype))
			{
			}
		}
		// Both checkboxes start hidden; the reply and forward branches below each reveal one.
		cb_Trans.setVisibility(View.GONE);
		cb_Reply.setVisibility(View.GONE);
		// Reply type codes: "0" replies (shows cb_Trans, flags sent_with_rootreply), "1" forwards
		// (shows cb_Reply), "2" and "3" append a name to the saved draft, and "4" returns from the
		// location picker with venue extras.
		if ("0".equals(replytype))
		{
			cb_Trans.setVisibility(View.VISIBLE);
			button_selectloc.setEnabled(false);
			if (orgn_rootreply)
            {
				edit_postmessage.setText("@"+orgn_name+" ");
				edit_postmessage.setSelection(edit_postmessage.length());
            }
			else if (orgn_replyatit)
            {
            	edit_postmessage.setText("@"+orgn_name+" ");
				edit_postmessage.setSelection(edit_postmessage.length());
            }
            else
            	edit_postmessage.setText("");
			
			// Committed so that onResume, which runs after onCreate, disables the location button,
			// and so the send path picks request type 1.
			share.edit().putBoolean("sent_with_rootreply", true).commit();
		}
		else if ("1".equals(replytype))
		{
			//转发|直接回复
			cb_Reply.setVisibility(View.VISIBLE);

            if (this.orgn_name!=null&&!this.orgn_name.equals(""))
            {
                if (orgn_rootreply && !this.orgn_text.equals(""))
                {
                	// Quotes the original as " //@name text" and puts the cursor at index 1, so
                	// the user types ahead of the quotation.
                	edit_postmessage.setText(" //@"+this.orgn_name+" "+this.orgn_text);
                	edit_postmessage.setSelection(1);
                }
                else
                {
                	edit_postmessage.setText("");
                	edit_postmessage.setSelection(edit_postmessage.length());
                }
            }
		}
		else if ("2".equals(replytype))
		{
			//回复他
			edit_postmessage.setText(share.getString(StringUtils.SHARE_MICROBLOG_TEXT,"")+"@"+this.orgn_name.replace(":","")+" ");
		}
		else if ("3".equals(replytype))
		{
			//点名他
			edit_postmessage.setText(share.getString(StringUtils.SHARE_MICROBLOG_TEXT,"")+this.orgn_name+" ");
		}
		else if ("4".equals(replytype))
		{
			//选择地点
			edit_postmessage.setText(share.getString(StringUtils.SHARE_MICROBLOG_TEXT,""));
			// Venue extras go into preferences rather than fields, because onStart runs next and
			// loads them from there into the fields and the location bar.
			share.edit().putString("post_message_venue_id", bundle.getString("venue_id"))
				.putString("post_message_venue_address", bundle.getString("venue_address"))
				.putString("post_message_venue_detailed_address", bundle.getString("venue_detailed_address"))
				.putFloat("post_message_venue_lat", (float) bundle.getDouble("latitude", 500))
				.putFloat("post_message_venue_longit", (float) bundle.getDouble("longitude", 500))
				.putInt("post_message_venue_cellid", bundle.getInt("cell_id", -1)).commit();
			
			loc_layout.setVisibility(View.VISIBLE);
			loc_addr.setText(venue_address);
		}
		// Without a stored original post id the reply type is cleared, so sending treats the text
		// as a plain post.
		if (!StringUtils.isFine(share.getString("orgn_id", "")))
			replytype = "";// 没有原微博：普通微博

		text_numtip.setTextColor(Color.RED);
		// Text already present is counted. For example, with a limit of 140 and 150 characters,
		// left is -10, the label reads "exceeded" and the count shows 10.
		int left = Constant.TEXT_MAX - edit_postmessage.length();//打开时已有的文字也计数
		text_numtip1.setText(left >= 0 ? "还可以输入" : "已超出");
		text_numtip.setText("" + Math.abs(left));
		
		edit_postmessage.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;
			private boolean isEdit       = true; 
			String tipstr=""+Constant.TEXT_MAX;
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,int arg3)
			{
				// temp keeps the sequence passed here, and onTextChanged reads its length to
				// update the counter.
				temp = s;
				text_numtip.setText(tipstr);
			}
	
			public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3)
			{	
				// For blank or whitespace-only text, the label and count are left as they were.
				if (temp.toString().trim().length() == 0)
					return;
				if (temp.length() <= Constant.TEXT_MAX)
				{
					text_numtip1.setText("还可以输入");
					tipstr=""+(Constant.TEXT_MAX - temp.length()); 
				}
				else
				{
	                text_numtip1.setText("已超出");
	                // Past the limit the counter shows the overflow, e.g. 145 characters against a
	                // limit of 140 gives 5.
	                tipstr=""+""+(temp.length()-Constant.TEXT_MAX); 
				}
				text_numtip.setText(tipstr);
			}
	
			public void afterTextChanged(Editable s) {
				
			}
	
		});
	}
	
	private void findViewsById()
	{
		edit_postmessage = (EditText) findViewById(R.id.edit_postmessage);
		button_postmessage = (ImageButton) findViewById(R.id.button_postmessage);
		button_postpicture = (ImageButton) findViewById(R.id.button_postpicture);
		text_numtip = (TextView) findViewById(R.id.text_numtip);
		text_numtip1 = (TextView) findViewById(R.id.text_numtip1);
		text_title = (TextView) findViewById(R.id.text_title);
		button_selectperson = (ImageButton) findViewById(R.id.button_selectperson);
		button_selecttopic = (ImageButton) findViewById(R.id.button_selecttopic);
		button_selectloc = (ImageButton) findViewById(R.id.button_selectlocation);
		cb_Trans = (CheckBox) findViewById(R.id.cbTrans);
		cb_Reply = (CheckBox) findViewById(R.id.cbReply);
		image_sendphoto = (ImageView) findViewById(R.id.image_sendphoto);
		button_deletepicture = (ImageButton) findViewById(R.id.button_deletepicture);
		picshowcontent = (RelativeLayout) findViewById(R.id.picshowcontent);
		textview_orgn_text=(TextView) findViewById(R.id.textview_orgn_text);
		loc_layout = (LinearLayout) findViewById(R.id.location_layout);
		loc_addr = (TextView) findViewById(R.id.location_address);
		loc_delete = (ImageButton) findViewById(R.id.delete_location1);
	}
	
	private void setListener()
	{
		button_postmessage.setOnClickListener(postmessageListener);
		button_postpicture.setOnClickListener(postpictureListener);
		image_sendphoto.setOnClickListener(image_sendphotolistener);
		button_selectperson.setOnClickListener(button_selectperson_Listener);
		button_selecttopic.setOnClickListener(button_selecttopic_Listener);
		button_selectloc.setOnClickListener(button_selectloc_Listener);
		button_deletepicture.setOnClickListener(button_deletepicture_Listener);
		loc_delete.setOnClickListener(button_deletelocation_Listener);
		
		// Registering the picture button lets postpictureListener open the camera or album menu
		// with a plain click.
		registerForContextMenu(button_postpicture);
	}
	
	private void checkLocShare()
	{
	     // When location sharing is off, the location button is shown pressed and disabled.
	     if(!set_locctl)
	     {
	         button_selectloc.setEnabled(false);
	         button_selectloc.setPressed(true);
	     }
	}
	
	private View.OnClickListener image_sendphotolistener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
            Intent intent = new Intent();
    		intent.setClass(PostMessage.this,PicDeal.class);
    		Bundle bundle = new Bundle();  
        
            // Hands the current attachment path to the picture screen.
            bundle.putString("sendimagefilename", postfilename);
    		intent.putExtras(bundle); 
			startActivity(intent);
		}
	};
	
	private View.OnClickListener button_deletelocation_Listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			loc_layout.setVisibility(View.GONE);
			// Clearing the stored venue id as well stops onStart from restoring the venue on the
			// next start.
			venue_address = "";
			venue_id = "";
			latitude = 500;
			longitude = 500;
			cell_id = -1;
			
			SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
			share.edit().putString("post_message_venue_id", "").commit();
		}
	};
	
	private View.OnClickListener button_deletepicture_Listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			picshowcontent.setVisibility(View.GONE);
			// Dropping the stream removes the attachment from the send path, and clearing appdata
			// stops onStart from reloading it.
			isx = null;
			postfilename = "";
			appdata.setPostfilename(postfilename);
			image_sendphoto.setImageBitmap(null);
			// The bitmap is recycled only once; the null assignment prevents a second recycle in
			// onDestroy.
			if(bmpOrg!=null && !bmpOrg.isRecycled()){   
      	       	bmpOrg.recycle(); 
      	       	bmpOrg=null;
      	        System.gc();   
      	    }    
			Log.i("Post message ","bmpOrg.recycle()");
		}
	};
	
	private View.OnClickListener postpictureListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			openContextMenu (v);
		}
	};

	private View.OnClickListener button_selectloc_Listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
			//保存编辑内容
			share.edit().putString(StringUtils.SHARE_MICROBLOG_TEXT, edit_postmessage.getText().toString()).commit();
			
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            
            // The picker receives the last venue's coordinates, or the 500 sentinels when none is
            // set.
            bundle.putDouble("latitude", latToGetLoc);
            bundle.putDouble("longitude", longitToGetLoc);
            bundle.putInt("cell_id", cell_id);
            intent.putExtras(bundle);
			intent.setClass(PostMessage.this,PostLocationList.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener button_selectperson_Listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
			//保存编辑内容
			share.edit().putString(StringUtils.SHARE_MICROBLOG_TEXT, edit_postmessage.getText().toString()).commit();
			
            Intent intent = new Intent();
    		intent.setClass(PostMessage.this,SelectPerson.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener button_selecttopic_Listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
			//保存编辑内容
			share.edit().putString(StringUtils.SHARE_MICROBLOG_TEXT, edit_postmessage.getText().toString()).commit();

            Intent intent = new Intent();
            intent.setClass(PostMessage.this,SelectTopic.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener postmessageListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The button is re-enabled in both branches below before any request starts.
			button_postmessage.setEnabled(false);
			
			message = edit_postmessage.getText().toString();
			
            // The length check relies on the counter label's text rather than recounting
            // characters, so it follows whatever the TextWatcher last set.
            if ("已超出".equals(text_numtip1.getText().toString()))
            {
                if (proDialog != null && proDialog.isShowing())
                {
                    proDialog.dismiss();
                }
                Toast.makeText(PostMessage.this, "已超出" + text_numtip.getText().toString() + "个字!",Toast.LENGTH_SHORT).show();
                
                button_postmessage.setEnabled(true);
            }
            else
            {
            	button_postmessage.setEnabled(true);
				// There are three send paths: upload the picture and then post; post a reply or
				// forward directly, even with empty text; or post plain text after rejecting blank
				// input.
				if (isx != null)
				{
					proDialog = ProgressDialog.show(PostMessage.this, "", "正在发布...",true,true);
					proDialog.setCancelable(true); 
					
					Log.v("PostMessage", "Start......");
					AsyncTask<String, Integer, String> httpTask = new AsyncTask<String, Integer, String>()
					{
						// 在后台线程中上传图片
						@Override
						protected String doInBackground(String... params)
						{
							String rst = "";
							if (isx != null)
							{
								SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
								String xurl = "https://pic.news.example/upload/uploadsmall.php";
								Map<String, String> postparams = new HashMap<String, String>();
								FormFile[] files = new FormFile[1];
								
								// The upload form carries the stored username and password, the
								// file name, fixed fields, and the picture stream under the form
								// name "Filedata".
								postparams.put("un", share.getString(StringUtils.SHARE_LOGIN_USERNAME,""));
								postparams.put("pw", share.getString(StringUtils.SHARE_LOGIN_PASSWORD,""));
								postparams.put("Filename",postfilename);
								postparams.put("Upload", "Submit Query");
								postparams.put("t", "wb");

								files[0] = new FormFile();
								files[0].setInStream(isx);
								files[0].setFileName(postfilename);
								files[0].setFormnames("Filedata");
								try {
									rst = HttpUtils.post(xurl, postparams, files, logininfo);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
									// Only a non-IO failure yields null; an IOException leaves the
									// empty string. Both are reported as an upload failure in
									// onPostExecute.
									rst = null;
								}
							}
							return rst;
						}

						// doInBackgroud()完成后会被调用，在main Task thead中执行；
						@Override
						protected void onPostExecute(String result)
						{
							super.onPostExecute(result);
							if (result != null && result.length() > 0)
							{
								// Success requires "originalURL" after the first character. The
								// address runs from the first "http" up to the first quote-brace,
								// and backslashes are then stripped, so escaped "\/" becomes "/".
								int index = result.indexOf("originalURL");
								if (index > 0)
								{
									picurl = result.substring(result.indexOf("http"), result.indexOf("\"}"));
									picurl = picurl.replaceAll("\\\\", "");
									if (message == null || "".equals(message.trim()))
										message = "";
									// The picture address is appended directly after the typed
									// text, and the thread then sends the text read back from the
									// edit box.
									edit_postmessage.setText(message + picurl);
									
									message = edit_postmessage.getText().toString();
									
									postEditMessage pe = new postEditMessage();
									pe.start();
								}
								else
								{
									if (proDialog != null
											&& proDialog.isShowing())
										proDialog.dismiss();
									Toast.makeText(PostMessage.this,
											"插入图片失败，图片有误!" + result,
											Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								if (proDialog != null && proDialog.isShowing())
									proDialog.dismiss();
								Log.i("insert pic","failed in posting pic");
								Toast.makeText(PostMessage.this, "上传图片失败!" + result,
										Toast.LENGTH_SHORT).show();
							}
						}
					};
					httpTask.execute("");
					Log.v("PostMessage", "End......");
				}
				else if (StringUtils.isFine(replytype) && !sent_with_rootreply)
				{
					proDialog = ProgressDialog.show(PostMessage.this, "", "正在发布...",true,true);

					postEditMessage pe = new postEditMessage();
					pe.start();
				}
				else
				{
					if (message == null || "".equals(message.trim()))
					{
						new AlertDialog.Builder(PostMessage.this)
						.setTitle(R.string.label_title)
						.setMessage(R.string.label_null)
						.setPositiveButton(R.string.ok_label,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (proDialog != null
												&& proDialog.isShowing())
											proDialog.dismiss();
									}
								}).show();
						}
					else
					{
						proDialog = ProgressDialog.show(PostMessage.this, "", "正在发布...",true,true);

						postEditMessage pe = new postEditMessage();
						pe.start();
					}
				}
            }
		}
	};

	/**
	 * Created on the UI thread, so results posted by the worker thread are handled there. Only
	 * what == 1 is acted on; arg1 == 1 means failure.
	 */
	Handler reflashormoreDataHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				if (msg.arg1 == 1)
				{
					if (proDialog != null)
						proDialog.dismiss();
					
					Message message = new Message();
					Bundle bundle=new Bundle();
					bundle.putString("errorinfo", "连接服务器失败");
					message.setData(bundle);
					// Failures are passed as "errorinfo" to httpHandler, inherited from
					// HttpActivity, to be shown.
					httpHandler.sendMessage(message);
				}
				else
				{
					// Success resets the stored venue, the root-reply flag, the attachment name
					// and the temporary photo folder, so the next compose starts empty.
					SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
					share.edit().putString("post_message_venue_id", "").commit();
					share.edit().putBoolean("sent_with_rootreply", false).commit();
					appdata.setPostfilename("");
					
					FileUtils.delFilesofPath(Constant.phototempDir);
					
					// loc_history keeps only the venue just used: every row is deleted before the
					// single insert.
					if (loc_layout.getVisibility() == View.VISIBLE)
					{
						LocHistorySQLHelper sqlHelper = appdata.getSQLHelperInstance();
						SQLiteDatabase sql = sqlHelper.getWritableDatabase();
						sql.execSQL("delete from loc_history");
						ContentValues initialValues = new ContentValues();
						// Null venue names are turned into empty strings before they are stored.
						if (venue_address==null)
							venue_address = "";
						if (venue_detailed_address==null)
							venue_detailed_address = "";
						initialValues.put("name", venue_address);
						initialValues.put("address", venue_detailed_address);
						initialValues.put("id", venue_id);
						initialValues.put("latitude", latitude);
						initialValues.put("longitude", longitude);
						sql.insert("loc_history", null, initialValues);
						sqlHelper.close();
					}
					Toast.makeText(PostMessage.this, "发布成功",Toast.LENGTH_SHORT).show();

					finish();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle("插入图片");
		menu.add(0, PIC_CAMERA, 0, "新拍图片");
		menu.add(0, PIC_ALBUM, 0, "已有图片");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case PIC_ALBUM:
				// The album branch uses the system chooser and returns through onActivityResult;
				// the camera branch opens PicView without expecting a result.
				Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
				mIntent.addCategory(Intent.CATEGORY_OPENABLE);
				mIntent.setType(MIME_TYPE_IMAGE);
				startActivityForResult(Intent.createChooser(mIntent, "请选择上传的图片"),ACTIVITY_GET_IMAGE);
				break;
			case PIC_CAMERA:
				Intent intent = new Intent();
	    		intent.setClass(PostMessage.this,PicView.class);
				startActivity(intent);
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	public String getRealPathFromURI(Uri contentUri)
	{
	     // Reads the MediaStore DATA column of the first row to turn a content URI into a file
	     // path.
	     String[] proj = { MediaStore.Images.Media.DATA };
	     Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
	     int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	     cursor.moveToFirst();
	     String rst = cursor.getString(column_index);
	     cursor.close();
	     return rst;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String filename = "";
		// A cancelled picker or a missing result leaves the current attachment untouched.
		if (resultCode != RESULT_OK || data == null)
			return;
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
		    if (selecttype == 0)
			{
		    	Log.i ("select pic ","-----------------------");
		    	originalUri = data.getData(); 
		    	Log.i ("select pic ",""+originalUri);
				reflashset();
				
				// A scaled copy is written under a random UUID name in the temporary photo folder,
				// which a successful send deletes.
				filename = Constant.phototempDir+ UUID.randomUUID()+".jpg";
				Log.i ("select pic ",""+filename);
				File dir = new File(Constant.phototempDir);   
				if (!dir.exists())   
				{   
				    dir.mkdirs();   
				}   
				File file = new File(filename);   
				file.createNewFile();   

            	Log.i ("select pic ","convert_to_small_img start");
				// The bitmap returned by the converter becomes the preview, at the size given by
				// set_photopix.
				bmpOrg = ImageUtils.convert_to_small_img(getRealPathFromURI(originalUri), filename, bmpOrg, new Integer(set_photopix));
				
            	Log.i ("select pic ","convert_to_small_img end");
				image_sendphoto.setImageBitmap(bmpOrg);
            	Log.i ("select pic ","-----------------------");
            	// The stream opens the scaled copy, so the upload sends that copy rather than the
            	// original image.
            	isx = new FileInputStream(filename);
				postfilename = filename;
				// Saved in appdata so onStart reloads the same file the next time the screen
				// starts.
				appdata.setPostfilename(postfilename);
		        picshowcontent.setVisibility(View.VISIBLE);  
			}
		}catch(NumberFormatException e) { 
		    	Toast.makeText(this,"e1:"+e,Toast.LENGTH_SHORT).show();
		}catch(FileNotFoundException e) {
			Toast.makeText(this,"e2:"+e,Toast.LENGTH_SHORT).show();
		}catch(IOException e) {
			Toast.makeText(this,"e3:"+e,Toast.LENGTH_SHORT).show();
		}catch(Exception e) {
			Toast.makeText(this,"e3:"+e,Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showAlert()
	{
		new AlertDialog.Builder(PostMessage.this)
		.setTitle(R.string.label_title)
		.setMessage(R.string.label_null)
		.setPositiveButton(R.string.ok_label,
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Closes a progress dialog still showing so it does not outlive the activity.
		if (proDialog != null && proDialog.isShowing())
		{
			proDialog.dismiss();
		}
		if (geo!=null)
			geo.unregisterLocationListeners();
		
		picshowcontent.setVisibility(View.GONE);
		isx = null;
		image_sendphoto.setImageBitmap(null);
		// Recycles the preview bitmap unless the delete button already did so.
		if(bmpOrg!=null && !bmpOrg.isRecycled()){   
  	       	bmpOrg.recycle(); 
  	       	bmpOrg=null;
  	        System.gc();   
  	    }    
		Log.i("Post message ","bmpOrg.recycle()");
		checkLocShare();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(this);
			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(this);
			break;
		// Shown by the back key when a picture or text would be lost.
		case DIALOG_DISCARD:
			dialog = buildDiscardDialog(this);
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private Dialog buildDiscardDialog(Context context) {
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 
		builder.setTitle(R.string.alert_dialog_two_buttons_title3);
	 
		builder.setPositiveButton(R.string.alert_dialog_ok,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Discarding also clears the stored venue id and root-reply flag, so onStart and
				// onResume do not restore them the next time the screen opens.
				postfilename = "";
				appdata.setPostfilename("");
				SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
				share.edit().putString("post_message_venue_id", "").commit();
				share.edit().putBoolean("sent_with_rootreply", false).commit();
				finish();
			}
		});
	 
		builder.setNegativeButton(R.string.alert_dialog_cancel,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return builder.create();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			String message = edit_postmessage.getText().toString();
			// Any attached picture or any non-empty text, even just spaces, triggers the
			// confirmation dialog instead of leaving.
			if (isx != null || !"".equals(message))
			{
				showDialog(DIALOG_DISCARD);
			    return true;
			}
			else
			{
				// With nothing to lose, the stored venue and root-reply flag are still cleared
				// before the default back handling.
				SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
				share.edit().putString("post_message_venue_id", "").commit();
				share.edit().putBoolean("sent_with_rootreply", false).commit();
				return super.onKeyDown(keyCode, event);
			}
		}else{
		    return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Sends the status on a background thread and always posts one what = 1 message, so the
	 * progress dialog is closed on both success and failure.
	 */
	class postEditMessage extends Thread
	{
		public void run()
		{
			Message msg = new Message();
			msg.what = 1;
			try
			{
				String message = edit_postmessage.getText().toString();
				String url = "https://t.news.example/api/iphone/sendstatus.php?";
				
				// Coordinates are added only when both are set and location sharing is on; a venue
				// id is sent regardless of that setting.
				if (latitude!=500 && longitude!=500)
				{
					if (set_locctl)
						url += "lat=" + latitude + "&long=" + longitude;
				}
				if (venue_id!=null && !venue_id.equals(""))
				{
					// The separator depends on whether a parameter already follows the "?". For
					// example, venue 12 and cell 7 with no coordinates give "?vid=12&cell_id=7".
					if (url.endsWith("?"))
						url += "vid=" + venue_id;
					else
						url += "&vid=" + venue_id;
				}
				if (cell_id != -1 && set_locctl)
				{
					if (url.endsWith("?"))
						url += "cell_id=" + cell_id;
					else
						url += "&cell_id=" + cell_id;
				}
				
				Log.i("postmessage", url);
				HttpPost httpRequest = new HttpPost(url);
				List <NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("status",message));
				// Reply parameters are sent only for a non-blank reply type. Root replies use type
				// 1 plus iswb when cb_Trans is ticked; forwards use type 2 plus iszf when cb_Reply
				// is ticked.
				if (StringUtils.isFine(replytype))
				{
					SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
					// The stored id is preferred, and the id from the launch extras is used only
					// when preferences have no key.
					String id = share.getString("orgn_id", orgn_id);
					if (sent_with_rootreply)
					{
						params.add(new BasicNameValuePair(
								"in_reply_to_status_id", id));
						params.add(new BasicNameValuePair("type", "1"));
						if (cb_Trans.isChecked())
							params.add(new BasicNameValuePair("iswb", "1"));
					}
					else
					{
						params.add(new BasicNameValuePair(
								"in_reply_to_status_id", id));
						params.add(new BasicNameValuePair("type", "2"));
						if (cb_Reply.isChecked())
							params.add(new BasicNameValuePair("iszf", "1"));
					}
				}
				params.add(new BasicNameValuePair("source", "Android客户端"));
				httpRequest.addHeader("Cookie", logininfo);
				// Form fields are URL-encoded as UTF-8 so non-ASCII text reaches the server
				// intact.
				httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
				DefaultHttpClient httpclient = new DefaultHttpClient(); 
				int code = httpclient.execute(httpRequest).getStatusLine().getStatusCode();
				// Only HTTP 200 counts as success; any other status or any exception sets arg1 to
				// 1.
				msg.arg1 = code == 200 ? 0 : 1;
			}
			catch (Exception e)
			{
				msg.arg1 = 1;
			}
			reflashormoreDataHandler.sendMessage(msg);
		}
	}
}
