/*
 * Registration screen that checks the username and password fields and posts them as a UTF-8 form
 * on an AsyncTask. The task turns the server reply into the tips text and posts message 1 to
 * reflashormoreDataHandler, which runs on the UI thread. A body of exactly "success" returns the
 * user to Login, "used" becomes a name-taken message, some HTTP error codes become "code:NNN", and
 * other statuses give empty tips. The entered username is saved as the default login name whatever
 * the outcome.
 */
package com.zennotec.wb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 注册类
 *
 */
public class Reg extends HttpActivity{
	private EditText reg_username,reg_password,reg_pwdagain;//文本输入框
	private Button btnOk,btnCancel;//OK,Cancel按钮，普通button
	
	/**
	 * Written by the background task and read by the handler after message 1.
	 */
	private String tips;//错误提示文本
	/**
	 * Set when the form is submitted and saved to shared preferences by the handler, whether or
	 * not registration succeeds.
	 */
	private String phone;//注册用户名，保存为默认登录用户
	private ProgressDialog proDialog; 
	//取消监听，调用登陆界面
    public View.OnClickListener Cancel_Listener = new View.OnClickListener()
	{		   
    	@Override
		public void onClick(View v) {
    		  Intent intent = new Intent();  
		      intent.setClass(Reg.this,Login.class);  
		      // CLEAR_TOP returns to an existing Login screen lower in the stack.
		      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		      startActivity(intent); 
		      finish();
		}		
	};  
	
	//OK监听器，注册
	public View.OnClickListener OK_Listener = new View.OnClickListener()
	{		   
		public void onClick(View v) {
			tips = "";								
			String strUserName = reg_username.getText().toString();
			String strUserPwd = reg_password.getText().toString(); 
			// The fields are not trimmed, so input made only of spaces passes this check.
			if (strUserName.equals("") || strUserPwd.equals("")) {
				Toast.makeText(Reg.this,"请输入用户名和密码!",
						Toast.LENGTH_SHORT).show();
			} else {	
				if(!strUserPwd.equals(reg_pwdagain.getText().toString()))
				{
					Toast.makeText(Reg.this,"两次输入的密码不一致!",
							Toast.LENGTH_SHORT).show();
				}
				else
				{			
						proDialog=ProgressDialog.show(Reg.this,"","正在注册...",true);
						phone=reg_username.getText().toString();
			            // The argument passed to execute is unused. doInBackground reads the text
			            // fields again when it builds the form.
			            new AsyncTask<String, Integer, String>() {
			            @Override
			                protected String doInBackground(String... params) {
			            	String xurl="https://passport.regportal.example/api/iphone/iphoneuserreg.php";
							try
	            			{
								HttpPost httpRequest = new HttpPost(xurl);  
								List<NameValuePair> para = new ArrayList<NameValuePair>();
		    					para.add(new BasicNameValuePair("username",reg_username.getText().toString()));
		    					para.add(new BasicNameValuePair("password", reg_password.getText().toString()));
		    					httpRequest.setEntity(new UrlEncodedFormEntity(para, "UTF-8"));  
		    					HttpParams httpParameters = new BasicHttpParams(); 
		    					// Both the connect timeout and the read timeout are 60 seconds.
		    					int timeoutConnection = 60000; 
		    					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
		    					int timeoutSocket = 60000; 
		    					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    					DefaultHttpClient regclient = new DefaultHttpClient(httpParameters);
		        				try
		        				{
		        					StringBuffer sb = new StringBuffer();
		            				HttpResponse httpResponse = regclient.execute(httpRequest);  
		            				if(httpResponse.getStatusLine().getStatusCode() == 200)
		            				{  
		            					InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
						            	BufferedReader in = new BufferedReader(is); 
						            	String inputLine = null;
						            	while ((inputLine=in.readLine())!=null) 
						            	 { 
						            		sb.append(inputLine); 
						            	 }
						                 in.close();	
		            				// The body is compared before trimming. Other bodies are
		            				// trimmed, so a body of "success " becomes "success", which
		            				// the handler treats as success.
		            				if(sb.toString().equals("used")){  
		                				tips="此用户名已经存在";
		            				}			
		       				       else {
		            					   tips=sb.toString().trim(); 
		            				}							
		            				}
		            				else if(httpResponse.getStatusLine().getStatusCode() == 504){
		            					tips="code:504";
		            				}
		            				else if(httpResponse.getStatusLine().getStatusCode() == 404){
		            					tips="code:404";
		            				}
		            				else if(httpResponse.getStatusLine().getStatusCode() == 502){
		            					tips="code:502";
		            				}
		            				else if(httpResponse.getStatusLine().getStatusCode() == 503){
		            					tips="code:503";
		            				}
		            				else {
			            				// Other statuses, for example 500, leave tips empty, and
			            				// the handler then shows an empty toast.
			            				tips="";
			            			}								
						        }catch(Exception e){e.printStackTrace();
						        	// This inner catch covers sending and reading. The outer catch
						        	// covers building the request. finally shuts down this
						        	// attempt's connection manager in every case.
						        	tips="注册过程发生错误";
						        }finally{
						            regclient.getConnectionManager().shutdown();
						        }

		    				 } catch (Exception e) {  
		    					 tips="注册过程发生错误";
		    				 }
			                // The message is sent from the background thread. The handler was
			                // created on the UI thread with the Activity, so handleMessage runs
			                // there.
			                Message msg = new Message();  	                    							
			                msg.what = 1;  								                	
			                reflashormoreDataHandler.sendMessage(msg);							
							return null;
			                }
			            }.execute("");
				}
			}

		}		
	};   
	
		
 Handler reflashormoreDataHandler = new Handler(){

		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			   case 1:
				    if (proDialog != null && proDialog.isShowing()) {
						proDialog.dismiss();
					}
				    // The username is stored as the default login name even when registration
				    // failed.
				    if(!("".equals(phone)))
				    {
				    	SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE); 
				        share.edit().putString(StringUtils.SHARE_LOGIN_FISRTPHONE, phone).commit();					       
				    }
				    // Only an exact "success" leads back to Login. Any other tips text is shown as
				    // a toast and the form stays open.
				    if(!"success".equals(tips)){
					    Toast.makeText(Reg.this,tips,Toast.LENGTH_SHORT).show();	
					}
				    else
					{
					    Toast.makeText(Reg.this,"注册成功,请登录",Toast.LENGTH_LONG).show();
					    Intent intent=new Intent(); 
						intent.setClass(Reg.this, Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
					break;			 
			}
		}
	};
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reg);
        
        // Views must be found before their listeners are attached.
        findViewsById(); 
        btnOk.setOnClickListener(OK_Listener);        
	    btnCancel.setOnClickListener(Cancel_Listener);
		
    }
    /**
	 * 初始化控件
	 */
	private void findViewsById() {
		reg_username = (EditText) findViewById(R.id.regUser);
		reg_password = (EditText) findViewById(R.id.regPwd);
		reg_pwdagain=(EditText) findViewById(R.id.regAga);
		btnOk = (Button) findViewById(R.id.reg_ok);
		btnCancel=(Button) findViewById(R.id.reg_cancel);		
	}
}
