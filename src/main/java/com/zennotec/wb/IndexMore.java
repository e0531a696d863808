/*
 * Builds the app's "more" screen: a row of image buttons and a list of text entries, each of which
 * opens another activity, plus an options menu and back-key handling. onCreate reads the saved
 * login cookie and user name from shared preferences, finds the views, and then calls setListener,
 * which attaches one of the listener fields to each view. Most entries pass the cookie on under
 * the "Logininfo" extra. The home, reply and nearby buttons close this screen after starting their
 * target. Logout and exit go through dialogs that onCreateDialog builds when showDialog first asks
 * for them.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennotec.utils.StringUtils;

public class IndexMore extends HttpActivity {
	/**
	 * Menu item ids, also used as the display order in onCreateOptionsMenu; onMenuItemSelected has
	 * cases for Write, Search, Logout and Exit.
	 */
	private static final int MENU_Write = Menu.FIRST;
	private static final int MENU_Reflash = Menu.FIRST + 1;
	private static final int MENU_Gotop = Menu.FIRST + 2;
	private static final int MENU_Search = Menu.FIRST + 3;
	private static final int MENU_Logout = Menu.FIRST + 4;
	private static final int MENU_Exit = Menu.FIRST + 5;
	/**
	 * Dialog ids share values with MENU_Write and MENU_Reflash, which is harmless because
	 * showDialog ids and menu item ids are separate id spaces. DIALOG_LOGOUT is shown from the logout
	 * menu item, DIALOG_EXIT from the back key and the exit menu item.
	 */
	private static final int DIALOG_LOGOUT = Menu.FIRST;
	private static final int DIALOG_EXIT = Menu.FIRST+1;
	private ImageButton button_myindex, button_transferme, button_post,button_userinfo,
			button_nearby, button_moretimeline,button_shortmessage;
	private TextView button_more1,button_more2,button_more3,button_more4,button_more5,button_more6,button_more7,Text_Myindexame;
	/**
	 * Stays empty until onCreate reads it; it is shown in the header TextView and not used
	 * elsewhere here.
	 */
	private String USERNAME = "";
	/**
	 * Saved login cookie, or an empty string when none is stored. Several listeners and the Search
	 * menu item pass it on as the "Logininfo" extra.
	 */
	private String logininfo;
	
	//接口侦听器部分开始*********************************************************************************************************************************************************************************************************************************************
	private OnClickListener button_more1_Listener = new OnClickListener() {

        // Starts SecondHotUser with the cookie under "Logininfo". This activity is not finished,
        // so pressing back returns here.
        @Override
        public void onClick(View v) {
        	Intent intent=new Intent();   
        	intent.setClass(IndexMore.this, SecondHotUser.class);
			Bundle bundle=new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    };
    private OnClickListener button_more2_Listener = new OnClickListener() {
        // Same pattern as button_more1 with a different target; the listeners up to button_more6
        // differ only in the class they start.
        @Override
        public void onClick(View v) {
        	Intent intent=new Intent();   
        	intent.setClass(IndexMore.this, SecondHotMicroBlog.class);
			Bundle bundle=new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    };
    private OnClickListener button_more3_Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent=new Intent();   
        	intent.setClass(IndexMore.this, SecondHotTopic.class);
			Bundle bundle=new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    };
    private OnClickListener button_more4_Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent=new Intent();   
        	intent.setClass(IndexMore.this, RandomIndex.class);
			Bundle bundle=new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    };
    private OnClickListener button_more5_Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent=new Intent();   
        	intent.setClass(IndexMore.this, SettingsActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    };
    private OnClickListener button_more6_Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent=new Intent();   
        	intent.setClass(IndexMore.this, SecondSearch.class);
			Bundle bundle=new Bundle();
			bundle.putString("Logininfo", logininfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    };
    

    private OnClickListener button_more7_Listener = new OnClickListener() {
    	// Starts IndexShortMessage with no extras, the same as button_ShortMessage_Listener, so
    	// that screen gets no cookie from here.
    	@Override
    	public void onClick(View v) {
    		Intent intent=new Intent();   
    		intent.setClass(IndexMore.this, IndexShortMessage.class);
    		startActivity(intent);
    	}
    };
    
    
    private OnClickListener button_postListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Starts PostMessage with an empty bundle, as the Write menu item also does.
			Intent intent=new Intent();   
			intent.setClass(IndexMore.this, PostMessage.class);
			Bundle bundle=new Bundle();
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
    private OnClickListener button_myindex_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();   
			intent.setClass(IndexMore.this, Index.class);
			startActivity(intent);
			// Calling finish() after startActivity takes this screen off the back stack, so back
			// from Index does not come here. The reply and nearby buttons do the same; the other
			// entries leave this activity running.
			finish();
		}
	};
	
	private OnClickListener button_transferme_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();   
			intent.setClass(IndexMore.this, IndexReplyMe.class);
			startActivity(intent);
			finish();
		}
	};
	
	private OnClickListener button_nearby_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();   
			intent.setClass(IndexMore.this, NearbyList.class);
			startActivity(intent);
			finish();
		}
	};
	
	private OnClickListener button_userinfo_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {	
			// Reads the preferences at click time instead of using the cached fields, so the
			// extras carry whatever is saved when the button is pressed. A missing key is sent as
			// an empty string.
			SharedPreferences share=getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
			Intent intent=new Intent();   
			intent.setClass(IndexMore.this, IndexUserInfo.class);
			Bundle bundle=new Bundle();
			bundle.putString("username", share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, ""));
			bundle.putString("userid", share.getString(StringUtils.SHARE_LOGIN_USERID, ""));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	private  OnClickListener button_moretimeline_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	
	public OnClickListener button_ShortMessage_Listener = new OnClickListener() {

		public void onClick(View v) {
			Intent intent=new Intent();   
			intent.setClass(IndexMore.this, IndexShortMessage.class);
			startActivity(intent);	
		}
		
	};
	//接口侦听器部分结束*********************************************************************************************************************************************************************************************************************************************************
	
	//menu部分开始创建menu菜单的定义*****************************************************************************************************************************************
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order argument, 0 to 5, sets the order in which the items are shown. Returning true
		// lets the menu be displayed.
		super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_Write,0,getResources().getText(R.string.MENU_Write)).setIcon(R.drawable.menu_write);
		menu.add(0,MENU_Reflash,1,getResources().getText(R.string.MENU_Reflash)).setIcon(R.drawable.menu_reflash);
		menu.add(0,MENU_Gotop,2,getResources().getText(R.string.MENU_Gotop)).setIcon(R.drawable.menu_gotop);
		menu.add(0,MENU_Search,3,getResources().getText(R.string.MENU_Search)).setIcon(R.drawable.menu_search);
		menu.add(0,MENU_Logout,4,getResources().getText(R.string.MENU_Logout)).setIcon(R.drawable.menu_logout);
		menu.add(0,MENU_Exit,5,getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
		return true;
	}

	//退出快捷菜单定义为按BACK时显示****************************************************************************************************************************
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// Back is consumed by returning true and opens the exit confirmation instead of closing
		// the activity; every other key gets the default handling from the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog(DIALOG_EXIT);
			flag=true;	
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are created once per id and then reused. The build helpers are
		// inherited, and an unknown id yields null.
		switch(id) {
			case DIALOG_LOGOUT:
				dialog=buildLogoutDialog(this);
				break;
			case DIALOG_EXIT:
				dialog=buildExitDialog(this);
				break;
			default:
				dialog=null;
		}
		return dialog;
	}
	
	//设置快捷菜单的响应事件**********************************************************************************************************************************
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The superclass result is ignored and true is returned for every item, including ids
		// without a case below.
		super.onMenuItemSelected(featureId, item);
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		switch (item.getItemId()) {
			//点击发表信息跳转
			case MENU_Write:
				intent.setClass(IndexMore.this, PostMessage.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
	        // Search passes the cookie on like button_more6, while Write sends an empty bundle.
	        case MENU_Search:
	        	intent.setClass(IndexMore.this, SecondSearch.class);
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
    //快捷菜单设置结束*****************************************************************************************************************************************************************************************************************
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indexmore);
		
		// logininfo and USERNAME are read only here, so a later login
		// change is not seen until the activity is created again.
		SharedPreferences share=getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		//取得保存的登录cookie
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		//取得保存的用户名
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		//获取按钮控件
		button_myindex = (ImageButton) findViewById(R.id.button_myindex);		
		button_transferme = (ImageButton) findViewById(R.id.button_transferme);
		button_nearby = (ImageButton) findViewById(R.id.button_nearby);
		button_post = (ImageButton) findViewById(R.id.button_post);
		button_userinfo = (ImageButton) findViewById(R.id.button_userinfo);
		button_moretimeline = (ImageButton) findViewById(R.id.button_moretimeline);
		button_shortmessage=(ImageButton) findViewById(R.id.button_shortmessage);
		
		// Each cast assumes the indexmore layout holds these ids as TextViews or ImageButtons. A
		// wrong type throws ClassCastException, and a missing id leaves null, which makes
		// setListener fail.
		button_more1=(TextView) findViewById(R.id.button_more1);
		button_more2=(TextView) findViewById(R.id.button_more2);
		button_more3=(TextView) findViewById(R.id.button_more3);
		button_more4=(TextView) findViewById(R.id.button_more4);
		button_more5=(TextView) findViewById(R.id.button_more5);
		button_more6=(TextView) findViewById(R.id.button_more6);
		button_more7=(TextView) findViewById(R.id.button_more7);
		
		Text_Myindexame = (TextView)findViewById(R.id.myindex_name);
		// Shows an empty label when no user name has been saved.
		Text_Myindexame.setText(USERNAME);
		
		// setListener must run after all the findViewById assignments above, because it calls
		// setOnClickListener on each field.
		setListener();
		finshOthers();
	} 
    /**
     * The listener objects are field initializers, so they already exist when onCreate calls this
     * method. Only the views need to be found first.
     */
    private void setListener() {
    	//设置发表信息接口
    	button_post.setOnClickListener(button_postListener);
    	button_transferme.setOnClickListener(button_transferme_Listener);
    	button_myindex.setOnClickListener(button_myindex_Listener);
    	button_nearby.setOnClickListener(button_nearby_Listener);
    	button_userinfo.setOnClickListener(button_userinfo_Listener);
    	button_moretimeline.setOnClickListener(button_moretimeline_Listener);
    	button_shortmessage.setOnClickListener(button_ShortMessage_Listener);
    	//设置ACTIVITY部分
    	button_more1.setOnClickListener(button_more1_Listener);
    	button_more2.setOnClickListener(button_more2_Listener);
    	button_more3.setOnClickListener(button_more3_Listener);
    	button_more4.setOnClickListener(button_more4_Listener);
    	button_more5.setOnClickListener(button_more5_Listener);
    	button_more6.setOnClickListener(button_more6_Listener);
    	button_more7.setOnClickListener(button_more7_Listener);

    }
}
