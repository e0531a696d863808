/*
 * Shows one microblog user's profile and lets the viewer follow, block or mention that user.
 * onCreate reads the session cookie and the logged-in user's id from shared preferences and takes
 * the target user from the intent. It then shows a progress dialog and starts a worker thread,
 * which fetches the profile JSON into the shared jobj field. The worker then posts message 1 to
 * reflashormoreDataHandler, which fills the views, records follow and block state and loads the
 * avatar. Follow and block clicks each run a background POST and update flags and icons on the UI
 * thread. Network failures send an errorinfo message to the inherited httpHandler.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.utils.Constant;
import com.zennotec.utils.DrawableManager;
import com.zennotec.utils.ImageUtils;
import com.zennotec.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * httpHandler, appdata and the logout and exit dialog builders are not declared here, so they come
 * from HttpActivity.
 */
public class IndexUserInfo extends HttpActivity {
	private static final String ACTIVITY_TAG = "IndexUserInfo";
	/**
	 * Dialog ids passed to showDialog from the menu and matched again in onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_EXIT = 2;
	/**
	 * Menu item ids given to menu.add and matched by the switch in onMenuItemSelected.
	 */
	private static final int MENU_Write = 1;
	private static final int MENU_Reflash = 2;
	private static final int MENU_Gotop = 3;
	private static final int MENU_Search = 4;
	private static final int MENU_Logout = 5;
	private static final int MENU_Exit = 6;

	/**
	 * Starts as "0" and is replaced by the intent's "type" extra whenever a bundle is present, so
	 * it can become null if that extra is absent.
	 */
	private String type = "0";

	/**
	 * Id of the profile being shown. It comes from the intent, or from the JSON "id" once the
	 * profile loads, and it goes into the follow URLs and the list screens' extras.
	 */
	private String userid;
	/**
	 * Sent as the username query parameter of the profile request in getData.
	 */
	private String username;
	private List<Map<String, Object>> data;
	private String name;
	private String screenname;
	private String followers_count;
	private String location;
	private String description;
	private String friends_count;
	private String statuses_count;
	private String replytype;
	private String orgn_text;
	private String orgn_name;
	private String orgn_id;

	/**
	 * Mirrors the server's follow and block state: set from the JSON on load and flipped after
	 * each successful toggle, so the next click picks the opposite endpoint.
	 */
	private boolean booleanfollowing = false;
	private boolean booleanblocking = false;
	/**
	 * The logged-in user's id from preferences, compared with userid in onCreate to hide the
	 * follow/@/block strip on one's own profile.
	 */
	private String USERID = "";

	/**
	 * Session cookie from preferences, sent as the Cookie header on every request here; empty
	 * string when none is saved.
	 */
	private String logininfo;
	private String profileimg;
	private String userinfo;
	private ImageView isfollowing;
	private TextView headuserinfo_name;
	private TextView userinfo_screen_name;
	private TextView userinfo_name;
	private TextView userinfo_location;
	private ImageView userinfo_profileimg;
	private TextView userinfo_friends_count;
	private TextView userinfo_followers_count;
	private TextView userinfo_statuses_count;
	private TextView userinfo_favourites_count;
	private TextView userinfo_gender;
	private TextView userinfo_blog_url;
	private TextView label_userinfo_friends_count;
	private TextView label_userinfo_followers_count;
	private TextView label_userinfo_statuses_count;
	private TextView label_userinfo_favourites_count;
	private TextView label_userinfo_gender;
	private TextView label_userinfo_blog_url;
	private LinearLayout userinfo_control;
	private ImageButton addfriend;
	private ImageButton atit;
	private ImageButton addblocks;
	private ImageButton button_myindex;
	private ImageButton button_transferme;
	private ImageButton button_privateme;
	private ImageButton button_post;
	private ImageButton button_userinfo;
	private ImageButton button_moretimeline;
	private LinearLayout userinfo_friend_id;
	private LinearLayout userinfo_followers_id;
	private LinearLayout userinfo_statuses_id;
	private LinearLayout userinfo_favourites_id;
	/**
	 * Shown in onCreate and dismissed after the profile renders or on any error path.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Written by the worker thread in getData and read by the UI handler after message 1; it only
	 * changes when a response parses.
	 */
	private JSONObject jobj = null;

	private View.OnClickListener atit_Listener = new View.OnClickListener() {

		// Opens the post screen as an @-mention of this user, with replytype "0" and empty
		// original text and id. screenname is null until the profile has loaded, and finish()
		// closes this profile screen.
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexUserInfo.this, PostMessage.class);
			replytype = "0";
			bundle.putBoolean("replyatit", true);
			bundle.putString("replytype", replytype);
			bundle.putString("orgn_text", "");
			bundle.putString("orgn_name", screenname);
			bundle.putString("orgn_id", "");
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * 关注按钮点击事件
	 */
	private View.OnClickListener addfriend_Listener = new View.OnClickListener() {
		// The request runs on a new thread so the network call stays off the UI thread.
		public void onClick(View v) {
			new Thread() {
				public void run() {
					try {
						String screenname = userinfo_screen_name.getText() + "";
						HttpPost httpRequest;
						// The endpoint follows the current flag: with booleanfollowing false, the
						// add endpoint is called, and a 200 reply flips the flag to true and shows
						// the following icon.
						if (booleanfollowing) {
							httpRequest = new HttpPost("https://microblog.example/api/iphone/cancelfollow.php?id=" + userid);
						} else {
							httpRequest = new HttpPost("https://microblog.example/api/iphone/addfollow.php?id=" + userid);

						}
						httpRequest.addHeader("Cookie", logininfo);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						// Views may only be changed on the UI thread, so the reply is handled in a
						// posted Runnable.
						runOnUiThread(new Runnable() {
							public void run() {
								// The label is chosen before the flag flips, so the toast names
								// the action just attempted, for example 加关注 (follow) followed by
								// 成功 (succeeded).
								String tips = booleanfollowing ? "取消关注" : "加关注";
								if (httpResponse.getStatusLine().getStatusCode() == 200) {
									booleanfollowing = !booleanfollowing;
									Toast.makeText(IndexUserInfo.this, tips + "成功", Toast.LENGTH_SHORT).show();
									if (booleanfollowing) {
										isfollowing.setVisibility(View.VISIBLE);
										isfollowing.setImageResource(R.drawable.following);
										addfriend.setImageResource(R.drawable.buttonremovefriendselector);
									} else {
										isfollowing.setVisibility(View.GONE);
										addfriend.setImageResource(R.drawable.buttonaddfriendselector);
									}
								} else {
									Toast.makeText(IndexUserInfo.this, tips + "失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
					} catch (ClientProtocolException e) {
						// Both exception paths dismiss the progress dialog and pass "连接服务器失败"
						// (failed to connect to server) under the errorinfo key to httpHandler.
						if (progressDialog != null)
							progressDialog.dismiss();
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("errorinfo", "连接服务器失败");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					} catch (java.io.IOException e) {
						if (progressDialog != null)
							progressDialog.dismiss();
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("errorinfo", "连接服务器失败");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					} // 增加用户关注
				}
			}.start();
		}
	};
	private View.OnClickListener addblocks_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			new Thread() {
				public void run() {
					try {
						// Blocking is addressed by screen name rather than id, read from the view
						// that the handler fills on load.
						String screenname = userinfo_screen_name.getText() + "";
						HttpPost httpRequest;
						// Same toggle pattern as following: the current booleanblocking flag
						// selects destroy or create, and only a 200 reply flips it.
						if (booleanblocking) {
							httpRequest = new HttpPost("https://api.t.163.com/blocks/destroy/" + screenname + ".json");
						} else {
							httpRequest = new HttpPost("https://api.t.163.com/blocks/create/" + screenname + ".json");

						}
						httpRequest.addHeader("Cookie", logininfo);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						runOnUiThread(new Runnable() {
							public void run() {
								// A failed block toggle shows only "失败" (failed), without the
								// action name that the follow toggle adds.
								String tips = booleanblocking ? "取消加黑" : "加黑";
								if (httpResponse.getStatusLine().getStatusCode() == 200) {
									booleanblocking = !booleanblocking;
									Toast.makeText(IndexUserInfo.this, tips + "成功", Toast.LENGTH_SHORT).show();
									if (booleanblocking) {
										addblocks.setImageResource(R.drawable.buttonremovefriendselector);
									} else {
										addblocks.setImageResource(R.drawable.buttonblockselector);
									}
								} else {
									Toast.makeText(IndexUserInfo.this, "失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
					} catch (ClientProtocolException e) {
						if (progressDialog != null)
							progressDialog.dismiss();
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("errorinfo", "连接服务器失败");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					} catch (java.io.IOException e) {
						if (progressDialog != null)
							progressDialog.dismiss();
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("errorinfo", "连接服务器失败");
						message.setData(bundle);
						httpHandler.sendMessage(message);
					}
				}
			}.start();
		}
	};

	private View.OnClickListener userinfo_friend_id_Listener = new View.OnClickListener() {

		// Opens the person list with type "0", this user's friends, passing the displayed screen
		// name, name and the id.
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexUserInfo.this, LookPersonList.class);
			bundle.putString("type", "0");
			bundle.putString("screen_name", userinfo_screen_name.getText() + "");
			bundle.putString("username", userinfo_name.getText() + "");
			bundle.putString("userid", userid + "");
			intent.putExtras(bundle);
			Log.i("tester", userinfo_name.getText() + "+++" + userid);
			startActivity(intent);
		}
	};

	private View.OnClickListener userinfo_followers_id_Listener = new View.OnClickListener() {

		// Same as the friends list but with type "1", this user's followers.
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexUserInfo.this, LookPersonList.class);
			bundle.putString("type", "1");
			bundle.putString("screen_name", userinfo_screen_name.getText() + "");
			bundle.putString("username", userinfo_name.getText() + "");
			bundle.putString("userid", userid + "");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	private View.OnClickListener userinfo_statuses_id_Listener = new View.OnClickListener() {

		// Opens this user's timeline; the title passed as username is the screen name plus 的微博
		// ("'s posts").
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexUserInfo.this, UserMicroBlog.class);
			bundle.putString("userid", userid);
			bundle.putString("username", userinfo_screen_name.getText() + "的微博");
			bundle.putString("screen_name", userinfo_screen_name.getText() + "");
			intent.putExtras(bundle);
			startActivity(intent);

		}
	};

	private View.OnClickListener userinfo_favourites_id_Listener = new View.OnClickListener() {

		// Opens this user's favourites, keyed by screen name only, with a title of the screen name
		// plus 的收藏 ("'s favourites").
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(IndexUserInfo.this, UserFavorites.class);
			bundle.putString("username", userinfo_screen_name.getText() + "的收藏");
			bundle.putString("screen_name", userinfo_screen_name.getText() + "");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	private View.OnClickListener button_postListener = new View.OnClickListener() {

		// Opens a blank post screen, passing an empty bundle.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(IndexUserInfo.this, PostMessage.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	private View.OnClickListener button_myindex_Listener = new View.OnClickListener() {

		// CLEAR_TOP returns to an existing home screen in the task and drops the screens above it,
		// instead of stacking a new copy.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(IndexUserInfo.this, Index.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	};

	private View.OnClickListener button_transferme_Listener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(IndexUserInfo.this, IndexReplyMe.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener button_privateme_Listener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(IndexUserInfo.this, IndexShortMessage.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener button_userinfo_Listener = new View.OnClickListener() {

		public void onClick(View v) {

		}
	};
	private View.OnClickListener button_moretimeline_Listener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(IndexUserInfo.this, IndexMore.class);
			startActivity(intent);
		}
	};
	/**
	 * Runs on the UI thread. Message 1, sent by DataThreadHandler after a successful fetch,
	 * renders jobj into the views; other message codes are ignored.
	 */
	Handler reflashormoreDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// 进行用户信息的展示
					if (userid == null || userid.equals("")) {
						userid = jobj.get("id") + "";
					}
					userinfo_name.setText(jobj.get("name") + "");
					userinfo_screen_name.setText(jobj.get("screen_name") + "");
					headuserinfo_name.setText(jobj.get("screen_name") + "的资料");
					// A location of just "," is shown as blank; any other value, including "null"
					// from string concatenation, is shown as is.
					if (",".equals(jobj.get("location") + "")) {
						userinfo_location.setText("");
					} else {
						userinfo_location.setText(jobj.get("location") + "");
					}
					name = jobj.get("name") + "";
					screenname = jobj.get("screen_name") + "";
					// Counts are wrapped for display; for example, friends_count 12 becomes "   (
					// 12 ) 人".
					userinfo_friends_count.setText("   ( " + jobj.get("friends_count") + " ) 人");
					userinfo_followers_count.setText("   ( " + jobj.get("followers_count") + " ) 人");
					userinfo_statuses_count.setText("   ( " + jobj.get("statuses_count") + " ) 条");
					userinfo_favourites_count.setText("   ( " + jobj.get("favourites_count") + " ) 条");
					// getString throws JSONException if "url" is missing, which skips the rest of
					// the rendering but still reaches the dialog dismissal below.
					if (jobj.getString("url") == null || "".equals(jobj.getString("url"))) {
						userinfo_blog_url.setText("暂无");
					} else {
						// A link movement method is set so the rendered URL can be tapped.
						userinfo_blog_url.setMovementMethod(LinkMovementMethod.getInstance());// 如果没有这个，那么将无法进行点击
						userinfo_blog_url.setAutoLinkMask(Linkify.WEB_URLS);
						StringUtils.setDetailTextHtml(userinfo_blog_url, jobj.getString("url"));
					}
					// Gender "0" shows 保密 (not disclosed), "1" shows 男 (male), and any other value
					// shows 女 (female).
					if ("0".equals(jobj.getString("gender"))) {
						userinfo_gender.setText("保密");
					} else if ("1".equals(jobj.getString("gender"))) {
						userinfo_gender.setText("男");
					} else {
						userinfo_gender.setText("女");
					}
					// getBoolean throws if any of these keys is missing, so the follow, block and
					// avatar steps below are then skipped.
					boolean followed_by = jobj.getBoolean("followed_by");
					boolean following = jobj.getBoolean("following");
					boolean blocking = jobj.getBoolean("blocking");
					booleanfollowing = following;
					booleanblocking = blocking;
					// Following alone gives the following icon; following plus followed_by
					// replaces it with the mutual icon. In both cases the follow button becomes
					// the unfollow image.
					if (following) {
						isfollowing.setImageResource(R.drawable.following);
						addfriend.setImageResource(R.drawable.buttonremovefriendselector);
					}
					if (following && followed_by) {
						isfollowing.setImageResource(R.drawable.towfollow);
						addfriend.setImageResource(R.drawable.buttonremovefriendselector);
					}
					if (blocking) {
						addblocks.setImageResource(R.drawable.buttonremovefriendselector);
					}

					// Avatar lookup order: the in-memory image data, then the image cache, both
					// keyed by getRealImgUrl of the prefixed URL, then a background download into
					// the view.
					if (jobj.get("profile_image_url") != null && !"".equals(jobj.get("profile_image_url") + "")) {
						String profileimgurl = StringUtils.PROFILE_IMG_URLSUFFIX + jobj.get("profile_image_url");
						byte[] img = appdata.getImagesdata().get(StringUtils.getRealImgUrl(profileimgurl));
						if (img != null) {
							userinfo_profileimg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(img));
						} else {
							byte[] cachedimage = appdata.getImageCache().get(StringUtils.getRealImgUrl(profileimgurl));
							if (cachedimage != null) {
								userinfo_profileimg.setImageBitmap(ImageUtils.getRoundedCornerBitmap(cachedimage));
							} else {
								DrawableManager dm = new DrawableManager();
								dm.fetchDrawableOnThread(profileimgurl, userinfo_profileimg, Constant.downloadimgtype_profileimg);
							}
						}
					} else {
						userinfo_profileimg.setImageResource(R.drawable.defaultimage);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Dismissed whether rendering succeeded or threw, so the dialog does not stay up
				// after a parse error.
				if (progressDialog != null)
					progressDialog.dismiss();
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Write, 0, getResources().getText(R.string.MENU_Write))
				.setIcon(R.drawable.menu_write);
		menu.add(0, MENU_Gotop, 2, getResources().getText(R.string.MENU_Gotop))
				.setIcon(R.drawable.menu_gotop);
		menu.add(0, MENU_Search, 3, getResources().getText(R.string.MENU_Search))
				.setIcon(R.drawable.menu_search);
		menu.add(0, MENU_Logout, 4, getResources().getText(R.string.MENU_Logout))
				.setIcon(R.drawable.menu_logout);
		menu.add(0, MENU_Exit, 5, getResources().getText(R.string.MENU_Exit))
				.setIcon(R.drawable.menu_exit);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		case MENU_Write:
			intent.setClass(IndexUserInfo.this, PostMessage.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENU_Search:
			intent.setClass(IndexUserInfo.this, SecondSearch.class);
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

	/**
	 * Must run after setContentView, because findViewById looks the ids up in the inflated layout.
	 * It also sets the fixed Chinese labels: follows, followers, posts, favourites, gender and
	 * blog.
	 */
	private void findViewsById() {
		userinfo_profileimg = (ImageView) findViewById(R.id.userinfo_profileimg);
		userinfo_name = (TextView) findViewById(R.id.userinfo_name);
		userinfo_location = (TextView) findViewById(R.id.userinfo_location);
		headuserinfo_name = (TextView) findViewById(R.id.headuserinfo_name);
		userinfo_screen_name = (TextView) findViewById(R.id.userinfo_screen_name);
		userinfo_friends_count = (TextView) findViewById(R.id.userinfo_friends_count);
		userinfo_followers_count = (TextView) findViewById(R.id.userinfo_followers_count);
		userinfo_statuses_count = (TextView) findViewById(R.id.userinfo_statuses_count);
		userinfo_favourites_count = (TextView) findViewById(R.id.userinfo_favourites_count);
		userinfo_gender = (TextView) findViewById(R.id.userinfo_gender);
		userinfo_blog_url = (TextView) findViewById(R.id.userinfo_blog_url);
		label_userinfo_friends_count = (TextView) findViewById(R.id.label_userinfo_friends_count);
		label_userinfo_followers_count = (TextView) findViewById(R.id.label_userinfo_followers_count);
		label_userinfo_statuses_count = (TextView) findViewById(R.id.label_userinfo_statuses_count);
		label_userinfo_favourites_count = (TextView) findViewById(R.id.label_userinfo_favourites_count);
		label_userinfo_gender = (TextView) findViewById(R.id.label_userinfo_gender);
		label_userinfo_blog_url = (TextView) findViewById(R.id.label_userinfo_blog_url);
		isfollowing = (ImageView) findViewById(R.id.isfollowing);

		label_userinfo_friends_count.setText("关注");
		label_userinfo_followers_count.setText("被关注");
		label_userinfo_statuses_count.setText("微博");
		label_userinfo_favourites_count.setText("收藏");
		label_userinfo_gender.setText("性别：");
		label_userinfo_blog_url.setText("博客：");
		label_userinfo_friends_count.setGravity(Gravity.CENTER);
		label_userinfo_followers_count.setGravity(Gravity.CENTER);
		label_userinfo_statuses_count.setGravity(Gravity.CENTER);
		label_userinfo_favourites_count.setGravity(Gravity.CENTER);
		userinfo_friends_count.setGravity(Gravity.CENTER);
		userinfo_followers_count.setGravity(Gravity.CENTER);
		userinfo_statuses_count.setGravity(Gravity.CENTER);
		userinfo_favourites_count.setGravity(Gravity.CENTER);
		userinfo_control = (LinearLayout) findViewById(R.id.userinfo_control);
		userinfo_control.setGravity(Gravity.CENTER);
		addfriend = (ImageButton) findViewById(R.id.addfriend);
		atit = (ImageButton) findViewById(R.id.atit);
		addblocks = (ImageButton) findViewById(R.id.addblocks);
		button_myindex = (ImageButton) findViewById(R.id.button_myindex);
		button_transferme = (ImageButton) findViewById(R.id.button_transferme);
		button_privateme = (ImageButton) findViewById(R.id.button_privateme);
		button_post = (ImageButton) findViewById(R.id.button_post);
		button_userinfo = (ImageButton) findViewById(R.id.button_userinfo);
		button_moretimeline = (ImageButton) findViewById(R.id.button_moretimeline);
		userinfo_friend_id = (LinearLayout) findViewById(R.id.userinfo_friend_id);
		userinfo_followers_id = (LinearLayout) findViewById(R.id.userinfo_followers_id);
		userinfo_statuses_id = (LinearLayout) findViewById(R.id.userinfo_statuses_id);
		userinfo_favourites_id = (LinearLayout) findViewById(R.id.userinfo_favourites_id);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the window raises an
		// error.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indexuserinfo);
		findViewsById();
		Bundle bundle = this.getIntent().getExtras();
		SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, Context.MODE_PRIVATE);
		logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
		// Reset to "" first so a missing bundle leaves it empty; a bundle without the extra makes
		// it null instead.
		userid = "";
		if (bundle != null) {
			userid = bundle.getString("userid");
			username = bundle.getString("username");
			type = bundle.getString("type");
		}
		// The fetch thread starts right after the dialog, so the profile request runs while the
		// rest of onCreate sets visibility and listeners.
		progressDialog = ProgressDialog.show(this, "", "正在获取数据...", true, true);
		progressDialog.setCancelable(true);
		Thread thread = new Thread(new DataThreadHandler());
		thread.start();
		// The control strip shows only when a userid was given and it differs from the logged-in
		// USERID. With an empty or null userid, or one's own id, it stays hidden.
		if (userid != null && !"".equalsIgnoreCase(userid)) {
			if (!userid.equals(USERID)) {// 这是其他人的，则显示关注和@；
				userinfo_control.setVisibility(View.VISIBLE);
			} else {// 如果是自己，则应该不显示了
				userinfo_control.setVisibility(View.GONE);
			}
		} else {
			userinfo_control.setVisibility(View.GONE);
		}
		setListener();
	}

	private void setListener() {
		// Wires every button and count area; addfriend and addblocks go through their background
		// toggle listeners.
		button_post.setOnClickListener(button_postListener);
		button_transferme.setOnClickListener(button_transferme_Listener);
		button_myindex.setOnClickListener(button_myindex_Listener);
		button_privateme.setOnClickListener(button_privateme_Listener);
		button_userinfo.setOnClickListener(button_userinfo_Listener);
		button_moretimeline.setOnClickListener(button_moretimeline_Listener);
		userinfo_friend_id.setOnClickListener(userinfo_friend_id_Listener);
		userinfo_followers_id.setOnClickListener(userinfo_followers_id_Listener);
		userinfo_statuses_id.setOnClickListener(userinfo_statuses_id_Listener);
		userinfo_favourites_id.setOnClickListener(userinfo_favourites_id_Listener);
		atit.setOnClickListener(atit_Listener);
		addfriend.setOnClickListener(addfriend_Listener);// 加关注
		addblocks.setOnClickListener(addblocks_Listener);// 加黑
	}

	/**
	 * Fetches the profile for username with the session cookie and parses the whole body as one
	 * JSON object; the type argument is not used in the request.
	 */
	private JSONObject getData(String type) {
		String url = "";
		List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
		HttpGet httpRequest = null;
		try {
			url = "https://microblog.example/api/iphone/showuser.php?username=" + username;
			httpRequest = new HttpGet(url);
			httpRequest.addHeader("Cookie", logininfo);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			StringBuffer sb = new StringBuffer();
			String str = "";
			// On a non-200 status the buffer stays empty, so the JSONObject constructor throws and
			// the catch block runs.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStreamReader is = new InputStreamReader(httpResponse.getEntity().getContent());
				BufferedReader in = new BufferedReader(is);
				while ((str = in.readLine()) != null) {
					sb.append(str);
				}
				in.close();
			}
			jobj = new JSONObject(sb.toString());
		} catch (Exception e) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("errorinfo", "连接服务器失败");
			message.setData(bundle);
			httpHandler.sendMessage(message);
			this.finish();
		}
		return jobj;
	}

	class DataThreadHandler implements Runnable {
		/**
		 * Runs on the worker thread: a non-null result triggers rendering through message 1, while
		 * null only dismisses the progress dialog.
		 */
		public void run() {
			jobj = getData(type);
			if (jobj != null) {
				Message msg = new Message();
				msg.what = 1;
				reflashormoreDataHandler.sendMessage(msg);
			} else {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGOUT:
			dialog = buildLogoutDialog(IndexUserInfo.this);
			break;
		case DIALOG_EXIT:
			dialog = buildExitDialog(IndexUserInfo.this);
			break;
		}
		return dialog;
	}
}
