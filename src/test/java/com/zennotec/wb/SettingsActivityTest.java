/*
 * Checks two things about the settings screen. Opening it must store default preference values,
 * and a text size picked in its list dialog must be saved and then used by timeline rows on
 * another screen.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

public class SettingsActivityTest extends ServerTest {

	@Test
	public void openingKeepsWhatTheAppReadsAndAChosenTextSizeReachesTheLists() throws Exception {
		// The status gives the random timeline a row at position 0, whose text size is measured at
		// the end.
		long ann = signIn("ann", "pw", "Ann");
		store.addStatus(ann, "hello");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// the screen stores its defaults: they must be the readers' own (HttpActivity, IndexHttpActivity)
		assertEquals("0", prefs.getString("tiptype", null));
		assertEquals("16", prefs.getString("textsize", null));
		assertEquals("300", prefs.getString("reflashtime", null));
		assertEquals("50", prefs.getString("photopix", null));
		assertEquals("0", prefs.getString("clearcache", null));
		assertEquals(true, prefs.getBoolean("locationctl", false));
		assertEquals(false, prefs.getBoolean("sensorctrl", true));

		ListView list = settings.getListView();
		Preference textsize = settings.findPreference("textsize");
		// Finds the adapter position that holds the textsize preference rather than hard-coding
		// it, and clicks it to open its choice dialog.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == textsize)
				list.performItemClick(null, i, 0);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Choice index 3 is the one that must store "20", as the next assert checks.
		shadowOf(choices).clickOnItem(3);
		choices.dismiss(); // ListPreference posts this to the dialog's view, which Robolectric never runs
		// Running the main looper delivers the posted work, so the chosen value is stored before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20", prefs.getString("textsize", null));

		RandomIndex random = RandomIndexTest.open();
		ListView rows = (ListView) random.findViewById(R.id.randomtimeline);
		TextView text = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text);
		// Converts 20 sp to pixels with the screen's display metrics, because TextView reports its
		// size in pixels; the 0.01 tolerance covers float rounding.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, random.getResources().getDisplayMetrics());
		assertEquals(px, text.getTextSize(), 0.01);
	}
}
