/*
 * Lets a logged-in user write a private message of at most Constant.TEXT_MAX characters and post
 * it, with a receiver, to a web endpoint. onCreate reads the login cookie and any saved draft from
 * shared preferences and the receiver from the Intent extras, then binds views and listeners. The
 * send button posts on a worker thread and returns to the UI thread to turn the response code into
 * a toast; a 200 clears the saved draft and closes the screen. Tapping the receiver label saves
 * the draft first and opens SelectPerson, so the text survives leaving this screen. Blank-text and
 * connection errors go to the inherited httpHandler as an "errorinfo" message.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.utils.Constant;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SecondPostPrivateMessage  extends  HttpActivity{
	
    private EditText edit_receiver;
	private EditText edit_privatemessage;
	private ImageButton button_postprivate;
	
	private TextView text_postprivatenumtip;
	private TextView text_receiver;
	
	/**
	 * Login cookie from shared preferences, sent with the POST; an empty string when none is
	 * stored.
	 */
	private String logininfo;	
	/**
	 * Receiver from the Intent extras; never null after onCreate.
	 */
	private String receiver;
	
	
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_LOGOUT = 1;
 	private static final int DIALOG_EXIT = 2;

  // 选项菜单属性
  	private static final int MENU_Write = Menu.FIRST;
  	private static final int MENU_Reflash = Menu.FIRST + 1;
  	private static final int MENU_Gotop = Menu.FIRST + 2;
  	private static final int MENU_Search = Menu.FIRST + 3;
  	private static final int MENU_Logout = Menu.FIRST + 4;
  	private static final int MENU_Exit = Menu.FIRST + 5;
	
	//进度条
  	private ProgressDialog proDialog=null;
	
	/**
	 * Only the logout and exit entries are added, with order values 4 and 5.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Logout, 4, getResources().getText(R.string.MENU_Logout)).setIcon(
				R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit)).setIcon(R.drawable.menu_exit);
		
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		super.onMenuItemSelected(featureId, item);

		// Built for every selection but used only by the write and search cases.
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			i.setClass(SecondPostPrivateMessage.this, PostMessage.class);
			i.putExtras(bundle);
			startActivity(i);			
		break;
		case MENU_Search:
			i.setClass(SecondPostPrivateMessage.this, SecondSearch.class);
			// The search screen gets the login cookie under the key "Logininfo".
			bundle.putString("Logininfo", logininfo);
			i.putExtras(bundle);
			startActivity(i);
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
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.postprivatemessage);
		//从共享配置中取登录信息，从Intent中取收信人
		Bundle bundle = this.getIntent().getExtras();
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		logininfo=share.getString(StringUtils.SHARE_LOGIN_COOKIE,"");
		// A missing "receiver" extra becomes an empty string, so the receiver field starts blank.
		receiver=bundle.getString("receiver");
		if(receiver==null)
		{
			receiver="";
		}
		// Must run after receiver is set, because findViewsById copies receiver into
		// edit_receiver.
		findViewsById();
		String text=share.getString(StringUtils.SHARE_PRIVATEMESSAGE_TEXT,"");
		edit_privatemessage.setText(text);
		// The counter is set directly here because the TextWatcher is attached only afterwards, in
		// setListener, so restoring the draft does not pass through it.
		text_postprivatenumtip.setText(String.valueOf(Constant.TEXT_MAX - text.length()));
		setListener();
    }
    
	private void findViewsById() {
		edit_receiver=(EditText)findViewById(R.id.edit_receiver);
		edit_privatemessage=(EditText)findViewById(R.id.edit_privatemessage);
		button_postprivate=(ImageButton)findViewById(R.id.button_postprivate);
		text_postprivatenumtip=(TextView)findViewById(R.id.text_postprivatenumtip);
		
		text_receiver=(TextView)findViewById(R.id.text_receiver);
		// Default of a full TEXT_MAX; onCreate overwrites it once the draft is restored.
		text_postprivatenumtip.setText(String.valueOf(Constant.TEXT_MAX));
		edit_receiver.setText(receiver);
		
	}
    
	private void setListener() {
		button_postprivate.setOnClickListener(button_postprivate_Listener);
		text_receiver.setOnClickListener(text_receiver_Listener);
		//添加TextWatcher，监控输入字数
		edit_privatemessage.addTextChangedListener(new TextWatcher(){		
			// Keeps the sequence handed to beforeTextChanged; the later callbacks read its length
			// to decide whether the limit was passed.
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;
			private boolean isEdit = true;
		
			@Override
			public void beforeTextChanged(CharSequence s,int start,int count,int after)
			{
				temp = s;
		    }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//字数不超过Constant.TEXT_MAX时，计数器实时更新
				if (temp.length() <= Constant.TEXT_MAX)
				{
					text_postprivatenumtip.setText(String.valueOf(Constant.TEXT_MAX
										       -temp.length()));
				}
		      }
			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = edit_privatemessage.getSelectionStart();
				selectionEnd = edit_privatemessage.getSelectionEnd();
				//当字数大于Constant.TEXT_MAX时，删除刚才输入的字，保持不变
				if (temp.length() > Constant.TEXT_MAX) {
					// Steps back over the excess characters. With a limit of 10, pasting 5
					// characters into 8 gives 13 with the cursor at 13; tempSelection = 13 − 3 =
					// 10, so positions 10 to 13 are deleted and the cursor is put at 10.
					int tempSelection = selectionStart - (temp.length() - Constant.TEXT_MAX);
					s.delete(tempSelection, selectionEnd);
					// setText fires this watcher again, but the length now equals TEXT_MAX, so no
					// further deletion happens.
					edit_privatemessage.setText(s);
					edit_privatemessage.setSelection(tempSelection);
				}
		      }	 
		});
	}
	
//发送私信按钮的监听器
	   private View.OnClickListener button_postprivate_Listener=
		     new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                String text=edit_privatemessage.getText().toString();
	                // Whitespace-only text is refused without a network call.
	                if(text==null||"".equals(text.trim()))
	                {
	                	Message msg= new Message();
						Bundle bundle=new Bundle();
						bundle.putString("errorinfo","私信内容为空");
						msg.setData(bundle);						
						httpHandler.sendMessage(msg);	                	
	                }
	                else
	                {	                	                   	                    	                   
	                    // Blocks repeat sends; any non-200 reply or exception makes the button
	                    // clickable again, while a 200 finishes the activity.
	                    button_postprivate.setClickable(false);
	                    // Cancelling only hides the dialog; the thread keeps running and its
	                    // result is still shown.
	                    proDialog=ProgressDialog.show(SecondPostPrivateMessage.this,null, "正在发送私信...", true, true); //显示进度条 
	                    proDialog.setCancelable(true); //设置进度条可以中断 
	    	    		String urlPath="https://t.weibo-host.example/api/iphone/sendmsg.php";
	    	    		List <NameValuePair> pairs= new ArrayList <NameValuePair> ();
	    	    		// The receiver is read from the field at send time, so edits made here
	    	    		// override the value from the Intent.
	    	    		String user=edit_receiver.getText().toString();
	    	    		pairs.add(new BasicNameValuePair("user", user));  
	    	    		pairs.add(new BasicNameValuePair("text", text));      
	                    new Thread() { public void run() {
	                    try
	                    {
		    	    		// Runs the POST on the worker thread; only the "code" entry of the
		    	    		// returned map is read.
		    	    		final Map<String, Object> status_map = HttpUtils.getResponseStatusCodeFromPostUrl(urlPath, logininfo, pairs);   
	                    // Views and the dialog are touched only on the UI thread, so the result is
	                    // handled through runOnUiThread.
	                    runOnUiThread(new Runnable() { public void run() {
	    	    		String status = "";
		    	    		                     		
		                    if(proDialog!=null&&proDialog.isShowing())
		                    {
		                       proDialog.dismiss();
		                       
		                    } 
		                     
		                    // Concatenating with "" turns a missing code into "null", which falls
		                    // through to the generic failure branch.
		                    status = status_map.get("code")+"";
		                    if("200".equals(status))
		                    {
			                    Toast.makeText(SecondPostPrivateMessage.this, "发送私信成功", Toast.LENGTH_SHORT).show();
			                    SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
								// Clears the stored draft so a later compose screen does not
								// restore text that was already sent.
								share.edit().putString(StringUtils.SHARE_PRIVATEMESSAGE_TEXT, "").commit();
								finish();
								}	
		                    else if("401".equals(status)){
		                		button_postprivate.setClickable(true);
		                		Toast.makeText(SecondPostPrivateMessage.this, "发送私信失败，您的帐号无效或未开通微博", Toast.LENGTH_SHORT).show();
		                    }
		                    else if("404".equals(status)){
		                		button_postprivate.setClickable(true);
		                		Toast.makeText(SecondPostPrivateMessage.this, "发送私信失败，收信人不存在或已删除", Toast.LENGTH_SHORT).show();
		                    }	                    
		                    else if("403".equals(status)){
		                		button_postprivate.setClickable(true);
		                		Toast.makeText(SecondPostPrivateMessage.this, "发送私信失败，收信人没有关注您或您给自己发信", Toast.LENGTH_SHORT).show();
		                    }
		                    else {
		                		button_postprivate.setClickable(true);
		                		Toast.makeText(SecondPostPrivateMessage.this, "发送私信失败，服务器链接错误", Toast.LENGTH_SHORT).show();
		                    }
	                    }});
	                    }
	                    catch(Exception e)	                    
	                    {
	                    // Any exception from the POST lands here; the clean-up is posted to the UI
	                    // thread for the same reason as the success path.
	                    runOnUiThread(new Runnable() { public void run() {
                    		button_postprivate.setClickable(true);
	                    	if(proDialog!=null)
	                    	{
	                    		proDialog.dismiss();
	                    	}
	                		Message msg= new Message();
	             		    Bundle bundle=new Bundle();
	             		    bundle.putString("errorinfo","连接服务器失败");
	             		    msg.setData(bundle);						
	             		    httpHandler.sendMessage(msg);	
	                    }});
	                    }                               
	                    }}.start();
	                }		
				}		    	
		     };
		     
//收信人的监听器
	private View.OnClickListener text_receiver_Listener = 
	    	  new View.OnClickListener()
	    	  {
				@Override
				public void onClick(View v) {
					//存储输入的私信
					SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
					// Saved with commit before leaving, so onCreate of a later instance restores
					// the text.
					share.edit().putString(StringUtils.SHARE_PRIVATEMESSAGE_TEXT, edit_privatemessage.getText().toString()).commit();
		            Intent intent = new Intent(); 
		            Bundle bundle = new Bundle(); 
		            intent.setClass(SecondPostPrivateMessage.this, SelectPerson.class);
		            bundle.putString("isprivate", "yes");
		            intent.putExtras(bundle); 
		            SecondPostPrivateMessage.this.startActivity(intent); 
		            // This instance closes; only the saved draft carries the text forward.
		            SecondPostPrivateMessage.this.finish();
				}
	  		  };    
    
    /**
     * Unknown ids return null, so only the logout and exit dialogs can be shown.
     */
    protected Dialog onCreateDialog(final int id) {
  		Dialog dialog;
  		switch (id) {
  		case DIALOG_LOGOUT:
  			dialog = buildLogoutDialog(SecondPostPrivateMessage.this);
  			break;
  		case DIALOG_EXIT:
  			dialog = buildExitDialog(SecondPostPrivateMessage.this);
  			break;
  		default:
			dialog = null;
			break;
  		}
  		return dialog;
  	}
}
