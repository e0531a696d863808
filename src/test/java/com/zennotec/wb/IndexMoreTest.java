/*
 * Drives the IndexMore screen. Each entry button, the profile button, two menu items and the home
 * button must start the expected activity. Back and the logout menu item must show their
 * confirmation dialogs without finishing the screen.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

public class IndexMoreTest extends ServerTest {

	/**
	 * Takes the next started activity and keeps only the part of its class name after the last
	 * dot, so screens can be compared by simple name.
	 */
	private String opened(IndexMore more) {
		Intent next = shadowOf(more).getNextStartedActivity();
		return next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	@Test
	public void entriesBottomBarAndMenuOpenTheirScreens() {
		signIn("alice", "pw", "Alice");
		IndexMore more = Robolectric.buildActivity(IndexMore.class).setup().get();
		// entries and screens are paired by index, so the two arrays must keep the same length and
		// order.
		int[] entries = { R.id.button_more1, R.id.button_more2, R.id.button_more3, R.id.button_more4,
				R.id.button_more5, R.id.button_more6, R.id.button_more7 };
		String[] screens = { "SecondHotUser", "SecondHotMicroBlog", "SecondHotTopic", "RandomIndex",
				"SettingsActivity", "SecondSearch", "IndexShortMessage" };
		for (int i = 0; i < entries.length; i++) {
			more.findViewById(entries[i]).performClick();
			assertEquals(screens[i], opened(more));
		}
		more.findViewById(R.id.button_userinfo).performClick();
		Intent profile = shadowOf(more).getNextStartedActivity();
		// The profile intent carries the signed-in user name, alice.
		assertEquals("alice", profile.getStringExtra("username"));
		shadowOf(more).clickMenuItem(1);
		assertEquals("PostMessage", opened(more));
		shadowOf(more).clickMenuItem(4);
		assertEquals("SecondSearch", opened(more));
		// Going home starts Index and finishes this screen.
		more.findViewById(R.id.button_myindex).performClick();
		assertEquals("Index", opened(more));
		assertTrue(more.isFinishing());
	}

	@Test
	public void backAsksToQuitAndLogoutAsksToSignOut() {
		IndexMore more = Robolectric.buildActivity(IndexMore.class).setup().get();
		assertTrue(more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		assertEquals(more.getString(R.string.alert_dialog_two_buttons_title2), shadowOf(quit).getTitle().toString());
		// Menu item 5 asks about logging out. The dialog is only shown, so the screen stays open.
		shadowOf(more).clickMenuItem(5);
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(logout.isShowing());
		assertEquals(more.getString(R.string.alert_dialog_two_buttons_title), shadowOf(logout).getTitle().toString());
		assertFalse(more.isFinishing());
	}
}
