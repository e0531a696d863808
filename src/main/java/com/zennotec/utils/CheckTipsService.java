/*
 * Checks once, on a background thread started when the service is created, for a server notice to
 * show. It keeps a notice version and the app version string in shared preferences, fetches a JSON
 * array of notices, and picks the first that applies. For a match it saves that notice's version
 * and opens TipsDialog with its title and content. With no match or on any error, the service
 * stops itself.
 */
package com.zennotec.utils;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckTipsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		new Thread() {
			@Override
			public void run() {
				super.run();
				checkTips();

			}
		}.start();

		Log.i(Constant.APPTAG, "check TIPS is ok running");

	}

	public void checkTips() {
		Log.i(Constant.APPTAG, "Check tips... ...");
		SharedPreferences share = getSharedPreferences(
				StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
		String appversion = share.getString(StringUtils.SHARE_APPVERSION, "");
		int version = share.getInt(StringUtils.SHARE_VERSION,
				Constant.version);

		// An empty stored app version is replaced by Constant.app_version and saved.
		if ("".equals(appversion)) {
			share.edit().putString(StringUtils.SHARE_APPVERSION, Constant.app_version)
					.commit();
			appversion = Constant.app_version;
		}

		// Writes the default version back when the stored value equals it, so the key exists after
		// the first run.
		if (version == Constant.version) {
			share.edit().putInt(StringUtils.SHARE_VERSION, Constant.version).commit();
			version = Constant.version;
		}

		try {
			String response = HttpUtils.getResponseVersionFromGetUrl(
					Constant.NOTIFYURL, "", null);
			JSONArray jsonArray = new JSONArray(response);
			JSONObject needjobj = null;
			Log.i(Constant.APPTAG, response);
			for (int index = 0; jsonArray != null
					&& index < jsonArray.length(); index++) {
				JSONObject jobj = jsonArray.getJSONObject(index);

				if (jobj != null) {
					int jversion = jobj.getInt("version");
					int times;

					// A notice with the stored version is shown again only when its times field is
					// 0.
					if (jversion == version) {
						times = jobj.getInt("times");
						if (times == 0) {
							share.edit().putInt(StringUtils.SHARE_VERSION, jversion).commit();
							needjobj = jobj;
							break;
						}
					} else if (jversion > version) {
						try {
							if (StringUtils.JsonToString(jobj).contains(
									"app_version") == false) {
								share.edit().putInt(StringUtils.SHARE_VERSION, jversion)
										.commit();
								needjobj = jobj;
								break;
							}
							String jappversion = jobj.getString("app_version");
							if (jappversion.contains(appversion)) {
								share.edit().putInt(StringUtils.SHARE_VERSION, jversion)
										.commit();
								needjobj = jobj;
								break;
							}
						} catch (Exception e) {
							Log.e("Main",
									"1Get Notifination is Exception"
											+ e.toString());
							share.edit().putInt(StringUtils.SHARE_VERSION, jversion)
									.commit();
							needjobj = jobj;
							break;
						}

					}
				}
			}

			if (needjobj != null) {
				String title = needjobj.getString("title");
				String content = needjobj.getString("content");
				Intent intent = new Intent();
				// Starting an activity from a service context requires NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(CheckTipsService.this, TipsDialog.class);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				startActivity(intent);

			} else {
				Log.i("Check Tips Service", "needjobj is null");

				// The service stops only here and in the error path; after the dialog is opened it
				// stays running.
				stopSelf();
			}

		} catch (Exception e) {
			Log.e("Check Tips Service", "Get Notifination is Exception"
					+ e.toString());
			stopSelf();

		}

	}

}
