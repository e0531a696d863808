/*
 * Drives DataRefreshService, the polling service Index starts, against the test server. Each test
 * signs in alice, who follows bob, and sets the reflashtime preference to 1. The @After calls
 * setRunning(false) on the app so polling is off between tests. The tests check the notifications
 * a poll raises, the new-status banner in Index's list header, that a held-off poll thread stays
 * idle, and that a restart without an intent starts no thread.
 */
package com.zennotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotec.wb.Index;
import com.zennotec.wb.IndexHttpActivity;
import com.zennotec.wb.IndexReplyMe;
import com.zennotec.wb.IndexShortMessage;
import com.zennotec.wb.LookPersonList;
import com.zennotec.wb.MyApp;
import com.zennotec.wb.R;
import com.zennotec.wb.ServerTest;

public class DataRefreshServiceTest extends ServerTest {

	private MyApp app;
	private long alice, bob;

	@Before
	public void users() {
		app = (MyApp) RuntimeEnvironment.getApplication();
		alice = signIn("alice", "secret", "Alice");
		bob = store.addUser("bob", "pw", "Bob");
		store.follow(alice, bob);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reflashtime", "1").commit();
	}

	@After
	public void stopPolling() {
		app.setRunning(false);
	}

	/** Opens Index and runs the refresh service it starts. */
	private Index openIndexWithService() throws Exception {
		// Index is set up first and its timeline waited for. Only then are its started services
		// drained, skipping any that are not DataRefreshService. That one is created and given a
		// start command by hand, because Robolectric does not run started services.
		final Index index = Robolectric.buildActivity(Index.class).setup().get();
		waitFor("the timeline", () -> !index.appdata.getData().isEmpty());
		Intent started;
		do
			started = shadowOf(app).getNextStartedService();
		while (!DataRefreshService.class.getName().equals(started.getComponent().getClassName()));
		Robolectric.buildService(DataRefreshService.class, started).create().startCommand(0, 1);
		return index;
	}

	/**
	 * Notifications are looked up by id, and the tests use each kind's drawable resource as that
	 * id.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Gives the class name of the activity a notification would open, read from the saved intent
	 * behind its content PendingIntent.
	 */
	private String opens(int id) {
		return shadowOf(notification(id).contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/**
	 * Row 0 of the timeline adapter is the header. It is built fresh, with no convert view, on
	 * each call.
	 */
	private static View header(Index index) {
		ListView l = (ListView) index.findViewById(R.id.timeline);
		return l.getAdapter().getView(0, null, l);
	}

	@Test
	public void aPollRaisesNotificationsForMentionsFollowersAndMessages() throws Exception {
		// Bob mentions alice, carol follows alice and bob messages alice, so a single poll has a
		// reason for each of the three notifications.
		store.addStatus(bob, "hello @alice");
		store.follow(store.addUser("carol", "pw", "Carol"), alice);
		store.addMessage(bob, alice, "hi");
		openIndexWithService();
		waitFor("the notifications", () -> notification(R.drawable.chat) != null && notification(R.drawable.gz) != null
				&& notification(R.drawable.mailx) != null);

		// The ticker text carries the count of mentions, which is one here.
		assertEquals("新增1回复数", notification(R.drawable.chat).tickerText.toString());
		assertEquals(IndexReplyMe.class.getName(), opens(R.drawable.chat));
		assertEquals(LookPersonList.class.getName(), opens(R.drawable.gz));
		assertEquals(IndexShortMessage.class.getName(), opens(R.drawable.mailx));
	}

	@Test
	public void newStatusesAreAnnouncedAndShownByTheNextRefreshOnce() throws Exception {
		// old is on the server before Index loads and fresh is added only after, so only fresh can
		// make a poll announce a new status.
		long old = store.addStatus(bob, "old");
		final Index index = openIndexWithService();
		final long fresh = store.addStatus(bob, "new 1");
		// The banner text is the second child of the header's first child.
		waitFor("the announcement", () -> notification(R.drawable.mail) != null
				&& "有新微博，请点击刷新".equals(((TextView) ((ViewGroup) ((ViewGroup) header(index)).getChildAt(0)).getChildAt(1)).getText().toString()));
		assertEquals(Index.class.getName(), opens(R.drawable.mail));
		assertEquals("新收到1条微博", notification(R.drawable.mail).tickerText.toString());

		// Refreshing twice, with a poll in between, must leave the list as exactly fresh then old,
		// with no repeat of fresh from the announcement or from the second refresh.
		for (int i = 0; i < 2; i++) {
			shadowOf(index).clickMenuItem(IndexHttpActivity.MENU_Reflash);
			waitFor("the refresh", () -> header(index).isEnabled() && ("" + fresh).equals(index.appdata.getData().get(0).get("id")));
			Thread.sleep(1500); // a poll in between
		}
		List<String> ids = new ArrayList<String>();
		for (HashMap<String, Object> m : index.appdata.getData())
			ids.add((String) m.get("id"));
		assertEquals(Arrays.asList("" + fresh, "" + old), ids);
	}

	@Test
	public void theThreadSleepsWhileRefreshIsHeldOff() throws Exception {
		// With refresh held off through the app, the service is started directly with its count,
		// login cookie and user id extras.
		app.setDataRefresh(false);
		Intent intent = new Intent(app, DataRefreshService.class);
		intent.putExtra("count", 31);
		intent.putExtra("logininfo", loginPrefs().getString(StringUtils.SHARE_LOGIN_COOKIE, ""));
		intent.putExtra("USERID", "" + alice);
		Robolectric.buildService(DataRefreshService.class, intent).create().startCommand(0, 1);
		// The poll thread's CPU time over two seconds must stay under 200 ms. Nanoseconds are
		// divided by 1000000 to get milliseconds, so a busy loop fails the check and a sleeping
		// thread passes.
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		long id = app.getNotificationDataThread().getId(), before = mx.getThreadCpuTime(id);
		Thread.sleep(2000);
		long used = (mx.getThreadCpuTime(id) - before) / 1000000;
		assertTrue(used + " ms of CPU", used < 200);
	}

	@Test
	public void aStickyRestartWithNoIntentStartsNoPolling() {
		// The platform passes a null intent on a sticky restart, and no poll thread may be created
		// then.
		Robolectric.buildService(DataRefreshService.class).create().get().onStartCommand(null, 0, 1);
		assertNull(app.getNotificationDataThread());
	}
}
