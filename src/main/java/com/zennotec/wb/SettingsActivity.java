package com.zennotec.wb;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stand-in written from the callers (IndexMore starts it): the settings screen. The preferences
 * (R.xml.settings) go to the default SharedPreferences that HttpActivity, IndexHttpActivity,
 * LoginHttpActivity and DataRefreshService read.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
