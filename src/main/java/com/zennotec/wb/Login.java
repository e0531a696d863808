/*
 * Runs the login screen: restores saved credentials from shared preferences, and when submit is
 * tapped runs the login on a worker thread, which posts the form credentials and counts the
 * session cookies in the Set-Cookie headers. After a good login it keeps only the NTES_SESS
 * cookie, fetches the user profile with it, stores id, names, cookie and the auto-login flag, then
 * opens Index. Failures go back to the UI thread as messages: loginHandler handles credential and
 * network failures, and the inherited httpHandler handles profile-fetch failures. The fields
 * userName, password, isNetError, NetErrorInfo and loginsuccess are written by the worker and read
 * afterwards, and onCreate must find the views before initView and setListener use them. Helper
 * methods turn stored timeline JSON into row maps for lists.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zennotec.db.DBAdapter;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends LoginHttpActivity, whose httpHandler receives an "errorinfo" message when the profile
 * request fails.
 */
public class Login extends LoginHttpActivity {
	/**
	 * Tells a network failure, where the saved password is kept, from a credential failure, where
	 * it is cleared; loginHandler re-reads it from the message bundle.
	 */
	private boolean isNetError;
	/**
	 * Set in the worker only on a 200 response; it decides between the profile fetch and the
	 * failure message.
	 */
	private boolean loginsuccess;
	private EditText view_userName;
	private EditText view_password;

	private EditText mobilephonenum;

	private CheckBox view_rememberMe;

	/**
	 * Copied from the edit texts at the start of each run, then sent as form fields; userName is
	 * also appended to the profile URL.
	 */
	private String userName;
	private String password;

	private CheckBox view_autologin;
	private ImageButton view_loginSubmit;
	private ImageButton view_regSubmit;
	private static final int MENU_EXIT = 0;
	private static final int MENU_ABOUT = 1;
	/**
	 * Same value as DIALOG_EXIT, but menu item ids and dialog ids are separate spaces; this item
	 * is handled in onMenuItemSelected but not added to the menu.
	 */
	private static final int MENU_SYSExit = 2;
	private static final int DIALOG_EXIT = 2;
	private ProgressDialog proDialog;
	private DBAdapter dbAdapter = null;
	private Cursor cursor;

	/**
	 * Filled from the profile "id" after login; keys the timeline reads and marks the user's own
	 * posts.
	 */
	private String USERID = "";

	private String tips = "";

	/**
	 * When non-empty, the refresh handler puts it in the username field, and the exit dialog saves
	 * the username before finishing.
	 */
	private String phone = "";

	private boolean excutelogin = false;
	/**
	 * Appended to the network-failure toast; holds "code:" plus 404, 502, 503 or 504, and is empty
	 * after exceptions.
	 */
	private String NetErrorInfo = "";

	/**
	 * Created during construction on the main thread, so its messages run on the UI thread, where
	 * toasts and dialog calls are allowed.
	 */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isNetError = msg.getData().getBoolean("isNetError");

			if (proDialog != null)
				proDialog.dismiss();

			if (isNetError) {
				Toast.makeText(Login.this,
						"登陆失败:网络异常或超时!" + NetErrorInfo,
						Toast.LENGTH_SHORT).show();
			} else {
				// Wrong credentials also wipe the stored password so it is not pre-filled again; a
				// network failure leaves it alone.
				Toast.makeText(Login.this, "登陆失败:请输入正确的用户名和密码!",
						Toast.LENGTH_SHORT).show();
				clearSharePassword();
			}

		}
	};
	private View.OnClickListener regListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Login.this, Reg.class);
			// CLEAR_TOP plus finish() means back from Reg does not return to this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Login.this.finish();
		}
	};

	Handler reflashormoreDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Only what == 1 is handled; other message codes are ignored.
			switch (msg.what) {
			case 1:

				if (proDialog != null && proDialog.isShowing()) {
					proDialog.dismiss();
				}
				// A supplied phone replaces the username, blanks the password and is stored under
				// SHARE_LOGIN_FISRTPHONE.
				if (!"".equals(phone)) {
					view_userName.setText(phone);
					view_password.setText("");

					SharedPreferences share = Login.this.getSharedPreferences(
							StringUtils.SHARE_LOGIN_TAG,
							Activity.MODE_PRIVATE);
					share.edit()
							.putString(StringUtils.SHARE_LOGIN_FISRTPHONE,
									phone).commit();

				}

				if (!"".equals(tips)) {
					Toast.makeText(Login.this, tips, Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}

	};

	private View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Indeterminate and cancelable; it is dismissed by the handlers or by the worker on
			// success.
			proDialog = ProgressDialog
					.show(Login.this, "", "正在连接青岛微博...", true, true);
			// Network I/O runs off the UI thread; each tap starts a new thread.
			Thread loginThread = new Thread(new LoginFailureHandler());
			loginThread.start();

		}
	};

	private CompoundButton.OnCheckedChangeListener rememberMeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The hint shows only when remember is on without auto-login, and auto-login forces
			// remember back on, so remember cannot be unticked while auto-login is ticked.
			if (view_rememberMe.isChecked() && !view_autologin.isChecked()) {
				Toast.makeText(Login.this, "登录成功后，账号和密码将自动输入",
						Toast.LENGTH_SHORT).show();
			}
			if (view_autologin.isChecked()) {
				view_rememberMe.setChecked(true);
			}

		}
	};

	private CompoundButton.OnCheckedChangeListener autoLoginListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (view_autologin.isChecked()) {

				// Auto-login needs a stored password, so it implies remember.
				view_rememberMe.setChecked(true);
				Toast.makeText(Login.this, "登录成功后，下次将自动登录",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.login);

		// Must run first, because initView and setListener dereference these views.
		findViewsById();

		Bundle bundle = getIntent().getExtras(); // 获得传入的Bundle对象

		if (bundle != null) {
			// A caller passing excutelogin=true makes initView wipe the stored password.
			excutelogin = bundle.getBoolean("excutelogin");
		}

		initView(false);

		setListener();

		MyApp appdata = (MyApp) getApplicationContext();
		appdata.setLoginActivity(this);

	}

	private void findViewsById() {
		view_userName = (EditText) findViewById(R.id.loginUserNameEdit);
		view_password = (EditText) findViewById(R.id.loginPasswordEdit);
		view_rememberMe = (CheckBox) findViewById(R.id.loginRememberMeCheckBox);
		view_autologin = (CheckBox) findViewById(R.id.autoLoginCheckBox);
		view_loginSubmit = ((ImageButton) findViewById(R.id.loginSubmit));

		view_regSubmit = ((ImageButton) findViewById(R.id.regSubmit));
	}

	/**
	 * Pre-fills the username; the password is restored only when excutelogin is false, and it also
	 * ticks remember. Auto-login is reset to false in both the UI and prefs, so only a later
	 * successful login can turn it on.
	 */
	private void initView(boolean isRememberMe) {
		SharedPreferences share = this.getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, Activity.MODE_PRIVATE);
		String userName = share.getString(StringUtils.SHARE_LOGIN_USERNAME, "");

		String password = "";
		if (excutelogin) {
			// Clearing the stored value means later launches also start without a password.
			share.edit().putString(StringUtils.SHARE_LOGIN_PASSWORD, "")
					.commit();
		} else {
			password = share.getString(StringUtils.SHARE_LOGIN_PASSWORD, "");
		}

		Log.d(toString(), "userName=" + userName);

		if (!"".equals(userName)) {
			view_userName.setText(userName);
		}

		if (!"".equals(password)) {
			view_password.setText(password);
			view_rememberMe.setChecked(true);
		}

		// Listeners are attached only after initView, so this change shows no toast.
		view_autologin.setChecked(false);
		share.edit().putBoolean(StringUtils.SHARE_LOGIN_AUTO, false)
				.commit();

		view_password.getText().toString().length();

	}

	/**
	 * Opens a GET with a 5 s connect timeout and reads a 4-byte big-endian int from the body; any
	 * positive value is success. On success the username is saved, and the password too if
	 * remember is ticked; a non-network failure clears the saved password.
	 */
	private boolean validateLocalLogin(String userName, String password,
			String validateUrl) {
		int iret = 0;
		HttpURLConnection con = null;
		boolean loginState = false;
		try {
			URL url = new URL(validateUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setRequestMethod("GET");

			con.connect();
			// getInputStream is called before getResponseCode; for error statuses it usually
			// throws, so those cases reach the catch and are also marked as network errors.
			DataInputStream input = new DataInputStream(con.getInputStream());
			int responseState = con.getResponseCode();
			if (responseState == HttpURLConnection.HTTP_OK) {
				iret = input.readInt();
			} else {
				Log.d(toString(), "getResponseCode() not HttpURLConnection.HTTP_OK");
				isNetError = true;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isNetError = true;
			Log.d(toString(), e.getMessage()+"  127 line");
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		// iret stays 0 after any exception, so every failure returns false.
		if (iret > 0) {
			loginState = true;
		}

		if (loginState) {

			if (isRememberMe()) {
				saveSharePreferences(true, true);
			} else {
				saveSharePreferences(true, false);
			}

		} else {
			// On a network error the saved password is left untouched.
			if (isNetError) {

			} else {
				clearSharePassword();
			}

		}

		// Whatever the outcome, an unticked remember box clears the password, so a stored password
		// survives only while the box is ticked.
		if (!view_rememberMe.isChecked()) {
			
			clearSharePassword();
		}
		
		return loginState;
	}

	/**
	 * Saves the current edit-text contents, not the userName/password fields; each commit writes
	 * synchronously.
	 */
	private void saveSharePreferences(boolean saveUserName, boolean savePassword) {
		SharedPreferences share = this.getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, Activity.MODE_PRIVATE);

		if (saveUserName) {
			Log.d(toString(), "saveUserName=" + view_userName.getText().toString());
			
			share.edit()
					.putString(StringUtils.SHARE_LOGIN_USERNAME,
							view_userName.getText().toString()).commit();
		}
		if (savePassword) {

			share.edit()
					.putString(StringUtils.SHARE_LOGIN_PASSWORD,
							view_password.getText().toString()).commit();
		}
	}

	private boolean isRememberMe() {
		return view_rememberMe.isChecked();
	}

	private void setListener() {
		view_loginSubmit.setOnClickListener(submitListener);
		view_regSubmit.setOnClickListener(regListener);

		view_rememberMe.setOnCheckedChangeListener(rememberMeListener);
		view_autologin.setOnCheckedChangeListener(autoLoginListener);
	}

	// the system menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only exit and about are added, so MENU_SYSExit never appears here.
		menu.add(0, MENU_EXIT, 0, getResources().getText(R.string.MENU_EXIT));
		menu.add(0, MENU_ABOUT, 0, getResources().getText(R.string.MENU_ABOUT));

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case (MENU_EXIT): {
			showDialog(DIALOG_EXIT);
		}
			break;
		case (MENU_ABOUT): {
			alertAbout();
		}
			break;

		case (MENU_SYSExit): {

			showDialog(DIALOG_EXIT);

		}
			break;

		}
		return true;
	}

	/**
	 * OK saves the username and clears the password when phone is set, then finishes; Cancel just
	 * dismisses.
	 */
	private Dialog buildExitDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.alert_dialog_two_buttons_title2);
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!"".equals(phone)) {
							saveSharePreferences(true, false);
							clearSharePassword();

						}
						Login.this.finish();

					}

				});
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});
		return builder.create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_EXIT:
			dialog = buildExitDialog(this);
			return dialog;
		default:
			dialog = null;
		}
		return dialog;

	}

	private void alertAbout() {

		new AlertDialog.Builder(this)
				.setTitle(R.string.MENU_ABOUT)
				.setMessage(R.string.aboutInfo)
				.setPositiveButton(R.string.ok_label,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
							}
						}).show();
	}

	/**
	 * Runs the whole login flow on the worker thread started by submitListener.
	 */
	class LoginFailureHandler implements Runnable {
		@Override
		public void run() {
			userName = view_userName.getText().toString();
			password = view_password.getText().toString();

			SharedPreferences share = Login.this.getSharedPreferences(
					StringUtils.SHARE_LOGIN_TAG, Activity.MODE_PRIVATE);
			String fisrtphone = share.getString(
					StringUtils.SHARE_LOGIN_FISRTPHONE, "");

			String xurl = "https://microblog.example/api/android/login.php";
			String rst = "";
			try {

				HttpPost httpRequest = new HttpPost(xurl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("username", userName));
				params.add(new BasicNameValuePair("password", password));

				// UTF-8 form encoding keeps non-ASCII usernames and passwords intact.
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpParams httpParameters = new BasicHttpParams();
				// 设置连接超时和 Socket 超时

				HttpConnectionParams.setConnectionTimeout(httpParameters,60000);
				// Past 60 s for connect or read, execute throws, which the inner catch treats as a
				// network error with empty info.
				HttpConnectionParams.setSoTimeout(httpParameters, 60000);
				DefaultHttpClient regclient = new DefaultHttpClient(
						httpParameters);
				try {

					HttpResponse httpResponse = regclient.execute(httpRequest);
					// 若状态码为200 ok
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// Each Set-Cookie value is split on ';' and each piece on '='. A piece
						// named P_INFO, NTES_SESS or S_INFO is appended to rst and counted; for
						// "NTES_SESS=abc; path=/" only "NTES_SESS=abc" counts, since " path" keeps
						// its leading space.
						Header hds[] = httpResponse.getAllHeaders();

						int isok = 0;
						for (int i = 0; i < hds.length; i++) {
							if ("Set-Cookie".equals(hds[i].getName())) {

								String value = hds[i].getValue();

								String vs[] = value.split(";");
								for (int vindex = 0; vindex < vs.length; vindex++) {
									String namevalue[] = vs[vindex].split("=");
									if ("P_INFO".equals(namevalue[0])
											|| "NTES_SESS".equals(namevalue[0])
											|| "S_INFO".equals(namevalue[0])) {
										rst += vs[vindex] + ";";
										isok++;
									}
								}
							}
						}
						// Exactly three matches are required, and repeats of one name also count,
						// so two NTES_SESS plus one P_INFO passes while four matches fail.
						loginsuccess = true;

						// 三个登录 cookie 都拿到才算登录成功
						if (isok != 3)

							loginsuccess = false;
						else {

							// 只保留 NTES_SESS 会话 cookie
							if (loginsuccess) {
								// rst holds exactly three entries here, so indexes 0 to 2 are in
								// range; "P_INFO=a;NTES_SESS=b;S_INFO=c;" becomes "NTES_SESS=b;".
								String info[] = rst.split(";");

								String temp = "";
								for (int i = 0; i < 3; i++) {
									if (info[i].contains("NTES_SESS")) {

										temp += info[i] + ";";
									}
								}
								rst = temp;

							}

						}

						// A 200 clears the network flag even if cookies were missing, so the user
						// is told the credentials were wrong.
						isNetError = false;
					} else if (httpResponse.getStatusLine().getStatusCode() == 504) {
						isNetError = true;
						NetErrorInfo = "code:504";
					} else if (httpResponse.getStatusLine().getStatusCode() == 404) {
						isNetError = true;
						NetErrorInfo = "code:404";
					} else if (httpResponse.getStatusLine().getStatusCode() == 502) {
						isNetError = true;
						NetErrorInfo = "code:502";
					} else if (httpResponse.getStatusLine().getStatusCode() == 503) {
						isNetError = true;
						NetErrorInfo = "code:503";
					} else {
						// Statuses other than 200, 404, 502, 503 and 504 (such as 401) count as
						// credential failures.
						isNetError = false;
					}
				} catch (Exception e) {

					e.printStackTrace();
					isNetError = true;
					NetErrorInfo = "";
				}

				// 释放连接
				finally {

					// Shutting down in finally releases the client's connections on every path.
					regclient.getConnectionManager().shutdown();
				}

			} catch (Exception ex1) {
				// Catches failures before execute, such as building the form entity.
				isNetError = true;
				NetErrorInfo = "";
			}

			// The username is always saved on success; the password only when remember is ticked,
			// and otherwise it is cleared explicitly.
			if (loginsuccess) {
				if (isRememberMe()) {
					saveSharePreferences(true, true);
				} else {
					saveSharePreferences(true, false);
					clearSharePassword();
				}

				try {
					String urlGetShowUser = "https://microblog.example/api/iphone/showuser.php?username=";
					// The trimmed cookie string is passed with the profile URL.
					String responsestr = HttpUtils.getResponseFromGetUrl(
							urlGetShowUser + userName, rst, null);

					if (responsestr != null && !responsestr.equals("")) {
						JSONObject json = StringUtils.StringToJson(responsestr);
						// Each key is committed separately; a missing JSON key throws into the
						// catch below after earlier writes are already stored.
						share.edit()
								.putString(StringUtils.SHARE_LOGIN_USERID,
										json.getString("id")).commit();
						share.edit()
								.putString(StringUtils.SHARE_LOGIN_INDEXUSERNAME,
										json.getString("name")).commit();

						share.edit()
								.putString(StringUtils.SHARE_LOGIN_COOKIE, rst)
								.commit();
						
						share.edit()
						.putString(StringUtils.SHARE_LOGIN_SCREEN_NAME, json.getString("screen_name"))
						.commit();

						// Only a fully successful login reaches here, so it is the only place
						// auto-login can be set true.
						if (view_autologin.isChecked()) {
							share.edit()
									.putBoolean(StringUtils.SHARE_LOGIN_AUTO,
											true).commit();
						} else {
							share.edit()
									.putBoolean(StringUtils.SHARE_LOGIN_AUTO,
											false).commit();
						}
						USERID = json.getString("id");

						MyApp appdata = (MyApp) getApplicationContext();
						dbAdapter = appdata.getDbAdapter();

						// Reply data is loaded from file into the app object before Index starts.
						appdata.setRootReplyData(getRootReplyData());

						proDialog.dismiss();

						Intent intent = new Intent();
						intent.setClass(Login.this, Index.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// When app data is non-empty, the notice flag is set and an empty bundle
						// is attached.
						if (!appdata.getData().isEmpty()) {
							Bundle bundle = new Bundle();
							appdata.setNotice(true);

							intent.putExtras(bundle);
						}
						startActivity(intent);
						// Finishing means back from Index does not return to the login form.
						Login.this.finish();
					} else {

						// An empty profile response turns auto-login off and reports the failure
						// through httpHandler.
						share.edit().putBoolean(StringUtils.SHARE_LOGIN_AUTO, false)
								.commit();

						if (proDialog != null)
							proDialog.dismiss();
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("errorinfo", "连接服务器失败");

						message.setData(bundle);
						httpHandler.sendMessage(message);

					}
				} catch (Exception e) {
					share.edit().putBoolean(StringUtils.SHARE_LOGIN_AUTO, false)
							.commit();

					if (proDialog != null)
						proDialog.dismiss();
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("errorinfo", "连接服务器失败");

					message.setData(bundle);
					httpHandler.sendMessage(message);
				}

			} else {

				// On failure, auto-login is turned off and isNetError is passed in the bundle,
				// because loginHandler reads it from there.
				share.edit().putBoolean(StringUtils.SHARE_LOGIN_AUTO, false)
						.commit();

				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNetError", isNetError);
				message.setData(bundle);
				loginHandler.sendMessage(message);
			}

		}

	}

	/**
	 * Writes "" rather than removing the key; initView treats "" as no saved password.
	 */
	private void clearSharePassword() {
		SharedPreferences share = this.getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, Activity.MODE_PRIVATE);
		
		share.edit().putString(StringUtils.SHARE_LOGIN_PASSWORD, "").commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation instead of closing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			showDialog(DIALOG_EXIT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 得到本地的回复评论数据
	 */
	public HashMap<String, Object> getRootReplyData() {
		// Each stored JSON string is replaced in place by its parsed object; replacing a value for
		// an existing key is not a structural change, so the key iteration continues. A null read
		// gives an empty map.
		HashMap<String, Object> data = FileUtils.readRootReplyTimeLines();
		if (data != null) {
			Iterator<String> i = data.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				String json = (String) data.get(key);
				data.put(key, StringUtils.StringToJson(json));
			}
		} else {
			data = new HashMap<String, Object>();
		}
		return data;
	}

	/**
	 * 读取本地保存的时间线文件，转换为列表数据；没有文件时返回空列表
	 */
	public ArrayList<HashMap<String, Object>> getFileLocalData() {
		// Reads by USERID, so it depends on USERID having been set by a login.
		ArrayList<HashMap<String, Object>> list = FileUtils
				.readTimeLines(USERID);

		if (list == null) {

			list = new ArrayList<HashMap<String, Object>>();
		} else {

			MyApp appdata = (MyApp) getApplicationContext();
			ArrayList<HashMap<String, Object>> rows = list;
			list = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < rows.size(); i++) {

				HashMap<String, Object> rst = rows.get(i);

				String strjson = (String) rst.get("one_timeline");

				JSONObject jobj = StringUtils.StringToJson(strjson);

				// A JSONException skips just this row, and the loop goes on.
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("name", jobj.getJSONObject("user").get("name") + "");

					String text = (String) jobj.get("text");

					String picurl = StringUtils.getPicURL(text);
					map.put("text", text);
					// Map values are either drawable resource ids or "", and the list adapter
					// binds both kinds.
					if (!"".equals(picurl)) {
						map.put("isimage", R.drawable.isimage);
					} else {
						map.put("isimage", "");
					}
					if (jobj.getBoolean("favorited")) {
						map.put("favorited", R.drawable.favorited);
					} else {
						map.put("favorited", "");
					}

					boolean is_retweet_by_user = jobj
							.getBoolean("is_retweet_by_user");
					String retweet_count = jobj.getString("retweet_count");
					String retweet_user_id = jobj.getString("retweet_user_id");

					// Own retweet wins; otherwise the retweeted icon needs retweet_count other
					// than "0" and a user id other than "null". With false, "3" and "12" it shows
					// status_retweeted_icon, but with count "0" it gets "".
					if (is_retweet_by_user) {
						map.put("retweet", R.drawable.status_retweeted_me_icon);
					} else if (!"0".equals(retweet_count)
							&& retweet_user_id != null
							&& !"null".equals(retweet_user_id + "")) {
						map.put("retweet", R.drawable.status_retweeted_icon);
					} else {
						map.put("retweet", "");
					}

					String created_at = STimeUtils.getCreated_at(jobj
							.get("created_at") + "");
					map.put("created_at", created_at);
					// An empty profile URL uses the default drawable. Otherwise the prefixed URL
					// is looked up in the app image cache, storing bytes when cached and the URL
					// string when not.
					if ("".equals(jobj.getJSONObject("user").getString(
							"profile_image_url"))) {
						map.put("USER_profile_image_url",
								R.drawable.defaultimage);// 微薄图像
					} else {
						String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX
								+ jobj.getJSONObject("user").get(
										"profile_image_url");

						byte[] imagedata = appdata.getImagesdata().get(
								StringUtils.getRealImgUrl(imageurl));
						if (imagedata == null)
							map.put("USER_profile_image_url", imageurl);// 微薄图像
						else {
							map.put("USER_profile_image_url", imagedata);// 微薄图像
						}
					}

					map.put("picurl", picurl);
					map.put("id", jobj.get("id") + "");

					// For the user's own posts the avatar moves to USER_me_profile_image_url and
					// USER_profile_image_url is blanked.
					if (USERID.equals(jobj.getJSONObject("user").get("id")
							+ "")) {

						map.put("USER_me_profile_image_url",
								map.get("USER_profile_image_url"));// 微薄图像

						map.put("USER_profile_image_url", "");// 微薄图像
					} else {
						map.put("USER_me_profile_image_url", "");
					}

					map.put("user.id", jobj.getJSONObject("user").get("id")
							+ "");

					map.put("user.screen_name",
							jobj.getJSONObject("user").get("screen_name") + "");

					map.put("isnew", "isnew");
					String root_in_reply_to_user_name = jobj
							.getString("root_in_reply_to_user_name");
					String root_in_reply_to_status_text = jobj
							.getString("root_in_reply_to_status_text");
					// org.json returns "null" as text for JSON null, so both checks are needed
					// before the reply line is built.
					if (root_in_reply_to_user_name != null
							&& !"null".equals(root_in_reply_to_user_name)
							&& root_in_reply_to_status_text != null
							&& !"null".equals(root_in_reply_to_status_text)) {
						map.put("rootreplyusername_text",
								root_in_reply_to_user_name + ":"
										+ root_in_reply_to_status_text);

					}

					map.put("one_timeline", jobj);

					list.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

		return list;

	}

	/**
	 * Reads rows for USERID through dbAdapter, which the login flow sets. On an empty cursor,
	 * getString throws into the silent catch and an empty list comes back; any other exception
	 * returns the rows built so far.
	 */
	public ArrayList<HashMap<String, Object>> getLocalData() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		MyApp appdata = (MyApp) getApplicationContext();

		try {

			cursor = dbAdapter.getAllTimelines(USERID);

			cursor.moveToFirst();
			do {
				String cursor_timeline = cursor.getString(cursor
						.getColumnIndex("timeline"));

				JSONObject jobj = StringUtils.StringToJson(cursor_timeline);
				HashMap<String, Object> map = new HashMap<String, Object>();

				// Unlike getFileLocalData, the name here gets a trailing ':'.
				map.put("name", jobj.getJSONObject("user").get("name") + ":");

				String text = (String) jobj.get("text");

				String picurl = StringUtils.getPicURL(text);
				map.put("text", text);
				if (!"".equals(picurl)) {
					map.put("isimage", R.drawable.isimage);
				} else {
					map.put("isimage", "");
				}
				if (jobj.getBoolean("favorited")) {
					map.put("favorited", R.drawable.favorited);
				} else {
					map.put("favorited", "");
				}

				map.put("dofavorites", "");
				boolean is_retweet_by_user = jobj
						.getBoolean("is_retweet_by_user");
				String retweet_count = jobj.getString("retweet_count");
				String retweet_user_id = jobj.getString("retweet_user_id");

				if (is_retweet_by_user) {
					map.put("retweet", R.drawable.status_retweeted_me_icon);
				} else if (retweet_user_id != null
						&& !"0".equals(retweet_count)
						&& !"null".equals(retweet_user_id + "")) {
					map.put("retweet", R.drawable.status_retweeted_icon);
				} else {
					map.put("retweet", "");
				}

				String created_at = STimeUtils.getCreated_at(jobj
						.get("created_at") + "");
				map.put("created_at", created_at);

				if ("".equals(jobj.getJSONObject("user").getString(
						"profile_image_url"))) {

					map.put("USER_profile_image_url", R.drawable.defaultimage);// 微薄图像
				} else {

					String imageurl = "" + StringUtils.PROFILE_IMG_URLSUFFIX
							+ jobj.getJSONObject("user").get(
									"profile_image_url");
					byte[] imagedata = appdata.getImagesdata().get(
							StringUtils.getRealImgUrl(imageurl));
					if (imagedata == null)
						map.put("USER_profile_image_url", imageurl);// 微薄图像
					else {
						map.put("USER_profile_image_url", imagedata);// 微薄图像
					}

				}

				map.put("picurl", picurl);
				if (USERID.equals(jobj.getJSONObject("user").get("id") + "")) {

					// The user's own posts show "我" instead of their name.
					map.put("name", "我");
				}
				map.put("id", jobj.get("id") + "");

				map.put("user.id", jobj.getJSONObject("user").get("id") + "");

				map.put("user.screen_name",
						jobj.getJSONObject("user").get("screen_name") + "");

				map.put("one_timeline", jobj);

				list.add(map);
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
		}
		return list;
	}


}
