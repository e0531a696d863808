/*
 * Base activity that loads four display settings from the default shared preferences and shows
 * error text posted to its Handler as a short toast.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class LoginHttpActivity extends Activity {
	 /**
	  * Built on the main thread along with the activity, so handleMessage runs there and can show
	  * a Toast. Senders put the text under "errorinfo".
	  */
	 Handler httpHandler=new Handler(){
			public void handleMessage(Message msg) {	
				String errorinfo=msg.getData().getString("errorinfo");
				Toast.makeText(LoginHttpActivity.this, errorinfo, Toast.LENGTH_SHORT).show();
			}
		};
	
	
	public SharedPreferences set_prefs;
	public String set_tiptype,set_textsize,set_reflashtime,set_photopix;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All four settings are stored as strings, with the defaults shown when a key is missing.
		set_prefs=PreferenceManager.getDefaultSharedPreferences(this);
		set_tiptype=set_prefs.getString("tiptype", "0");
		set_textsize=set_prefs.getString("textsize", "8");
		set_reflashtime=set_prefs.getString("reflashtime", "5");
		set_photopix=set_prefs.getString("photopix", "1");
	}
	
	/**
	 * Rereads the same keys and defaults as onCreate so that changed settings take effect.
	 * set_prefs is null until onCreate has run.
	 */
	public void reflashset() {
		set_tiptype=set_prefs.getString("tiptype", "0");
		set_textsize=set_prefs.getString("textsize", "8");
		set_reflashtime=set_prefs.getString("reflashtime", "5");
		set_photopix=set_prefs.getString("photopix", "1");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
	}
}
