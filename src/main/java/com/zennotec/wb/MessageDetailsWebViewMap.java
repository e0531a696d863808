/*
 * Shows one message's location on a map drawn by a local HTML page inside a WebView. onCreate
 * reads the coordinates and message fields from the intent extras and turns null strings into
 * empty ones. It then either sets up the WebView or, when the coordinates are missing or
 * unparsable, shows a toast and finishes. The page can call back through an object registered as
 * "android" to read the coordinates, the screen width and the message as JSON, and to dismiss the
 * progress dialog that setupWebView opens. A load error shows its description, dismisses that
 * dialog and closes the activity.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailsWebViewMap extends Activity {
	private ProgressDialog progressDialog;
	private MyApp appdata;
	private WebView webView;
	private String USERNAME = "";
	/**
	 * Latitude lies in -90..90, so 500 is never a real value; both fields stay at 500 unless both
	 * extras parse.
	 */
	private double latitude = 500.00;
	private double longitude = 500.00;
	private String name = "";
	private String text = "";
	private String created_at = "";
	private String address = "";
	private boolean isimage = false;
	private String imgurl = "";
	private String nearby_profile_image_url = "";
	private LinearLayout pageLayout;
	private TextView Text_MyName, Text_MyLocation;
	private String myAddress = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nearbywebviewmap);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		appdata = (MyApp) this.getApplicationContext();
		// MyApp.getActivelist creates the list on first use, so this add works even for the first
		// activity.
		appdata.getActivelist().add(this);
		SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			try {
				// A missing extra makes parseDouble throw NullPointerException and bad text throws
				// NumberFormatException. The catch resets both fields, so latitude "31.2" with
				// longitude absent still ends with both at 500 and the activity finishing.
				this.latitude = Double.parseDouble(bundle.getString("latitude"));
				this.longitude = Double
						.parseDouble(bundle.getString("longitude"));
			} catch (Exception e) {
				e.printStackTrace();
				this.latitude = 500.00;
				this.longitude = 500.00;
			}
			this.name = bundle.getString("name");
			this.text = bundle.getString("text");
			this.created_at = bundle.getString("created_at");
			this.address = bundle.getString("address");
			// getBoolean gives false when the key is absent.
			this.isimage = bundle.getBoolean("isimage");
			this.imgurl = bundle.getString("imgurl");
			this.nearby_profile_image_url = bundle.getString("profile_img");
		}
		// getString returns null for absent keys, and JSONObject.put with a null value removes the
		// key. These guards keep every string key present in the JSON that getJobj builds.
		if(this.name == null){this.name = "";}
		if(this.text == null){this.text = "";}
		if(this.created_at == null){this.created_at = "";}
		if(this.address == null){this.address = "";}
		if(this.imgurl == null){this.imgurl = "";}
		if(this.nearby_profile_image_url == null){this.nearby_profile_image_url = "";}
		pageLayout = (LinearLayout) findViewById(R.id.page_layout);
		pageLayout.setVisibility(View.GONE);

		// 500 表示未取得有效坐标
		if (latitude != 500.00 && longitude != 500.00) {
			setupWebView();
		} else {
			Toast.makeText(MessageDetailsWebViewMap.this, "获取位置失败",
					Toast.LENGTH_LONG).show();
			MessageDetailsWebViewMap.this.finish();
		}
	}

	private void setupWebView() {
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		// The map page needs script enabled both to draw and to reach the "android" bridge.
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Error path: the description is shown to the user, the dialog is closed if it is
				// still up, and the activity exits.
				Toast.makeText(MessageDetailsWebViewMap.this, description,
						Toast.LENGTH_SHORT).show();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				MessageDetailsWebViewMap.this.finish();
			}
		});
		webView.setFocusable(false);
        // The bridge is added before loadUrl so the page's script can see it from the first load.
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");
		webView.loadUrl("file:///android_asset/map2.html");
		// The dialog opens after the load starts and stays up until the page calls
		// dismissLoadingBar or an error occurs; being cancelable lets the user close it with back.
		progressDialog = ProgressDialog.show(MessageDetailsWebViewMap.this, "",
				"正在加载地图...", true);
		progressDialog.setCancelable(true);
	}
	
	private class JavaScriptInterface {
		@JavascriptInterface
		public double getLatitude() {
			return latitude;
		}
		@JavascriptInterface
		public double getLongitude() {
			return longitude;
		}
		
		@JavascriptInterface
		public void alertLoading(){
			Toast.makeText(MessageDetailsWebViewMap.this, "加载中...",
					Toast.LENGTH_SHORT).show();
		}
		@JavascriptInterface
		public void dismissLoadingBar(){
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		@JavascriptInterface
		public int getScreenWidth(){
			// Width in physical pixels, not density-independent units.
			return MessageDetailsWebViewMap.this.getResources().getDisplayMetrics().widthPixels;
		}
		/**
		 * The page gets the object as JSON text. It is built before any put, so a JSONException
		 * gives the fields added so far, not null.
		 */
		@JavascriptInterface
		public String getJobj(){
			JSONObject jobj = null; 
			try {
				jobj = new JSONObject();
				jobj.put("latitude", latitude);
				jobj.put("longitude", longitude);
				jobj.put("name", name);
				jobj.put("text", text);
				jobj.put("isimage", isimage);
				jobj.put("created_at", created_at);
				jobj.put("nearby_profile_image_url", nearby_profile_image_url);
				// picurl gets a leading space, so imgurl "p.jpg" is sent as " p.jpg".
				jobj.put("picurl", " "+imgurl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobj.toString();
		}
	}
}
