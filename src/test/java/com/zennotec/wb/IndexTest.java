/*
 * Robolectric tests of Index, the signed-in user's home timeline, run against the test server's
 * store. Before each test the photo cache directory is pointed at a temporary folder and alice
 * signs in, following bob; after each test the original directory is restored. open() builds the
 * activity and waits for the first page, so every test must first store at least one status alice
 * can see. Helpers read rows through the adapter, where data index i is list position i + 1
 * because of the header, and read appdata's row maps. Each started() or getNextStartedActivity
 * call consumes one started intent.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotec.utils.Constant;
import com.zennotec.utils.DataRefreshService;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.StringUtils;

public class IndexTest extends ServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the original Constant.photocacheDir. users() saves it and restore() writes it back,
	 * because the field is static and later tests read it.
	 */
	private String cacheDir;
	private long alice, bob;

	@Before
	public void users() throws Exception {
		cacheDir = Constant.photocacheDir;
		Constant.photocacheDir = tmp.getRoot() + "/";
		alice = signIn("alice", "secret", "Alice");
		bob = store.addUser("bob", "pw", "Bob");
		store.follow(alice, bob);
	}

	@After
	public void restore() {
		Constant.photocacheDir = cacheDir;
	}

	/** Index for alice, once its first page is shown. */
	private Index open() throws Exception {
		final Index index = Robolectric.buildActivity(Index.class).setup().get();
		// Waits for the adapter and for at least one row in appdata; with an empty timeline this
		// condition never holds.
		waitFor("the timeline", () -> list(index).getAdapter() != null && !index.appdata.getData().isEmpty());
		return index;
	}

	private static ListView list(Index index) {
		return (ListView) index.findViewById(R.id.timeline);
	}

	/** The row of data index i (the list's header is position 0). */
	private static View row(Index index, int i) {
		ListView l = list(index);
		// Passing null as convertView asks the adapter for a row view that is not recycled from an
		// earlier one.
		return l.getAdapter().getView(i + 1, null, l);
	}

	private static String text(View row, int id) {
		TextView t = (TextView) row.findViewById(id);
		// Hidden fields read as null, so a hidden field and an empty one compare differently.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static List<String> ids(Index index) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, Object> m : index.appdata.getData())
			out.add((String) m.get("id"));
		return out;
	}

	private static String started(Index index) {
		Intent i = shadowOf(index).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Long-presses the row of data index i and returns it with its buttons shown. */
	private static View press(Index index, int i) {
		View row = row(index, i);
		// Both the position and the id are i + 1, to skip the header.
		list(index).getOnItemLongClickListener().onItemLongClick(list(index), row, i + 1, i + 1);
		return row;
	}

	@Test
	public void timelineShowsOwnAndFollowedStatusesNewestFirst() throws Exception {
		long carol = store.addUser("carol", "pw", "Carol");
		long b1 = store.addStatus(bob, "first http://pic.news.example/p/1.jpg");
		long a1 = store.addStatus(alice, "mine");
		// Carol is not followed, so this status must not appear, but her retweet of b2 below still
		// marks b2.
		store.addStatus(carol, "not followed");
		long cafe = store.addVenue("Cafe", "", "", "", "", 36.06, 120.38);
		long b2 = store.addStatus(bob, "latest", null, null, cafe, null, null);
		store.favourite(alice, b1);
		store.retweet(carol, b2);
		Index index = open();

		// Newest first: b2, then alice's own status, then b1.
		assertEquals(Arrays.asList("" + b2, "" + a1, "" + b1), ids(index));
		// Data index 2 is b1, which has a picture link and alice's favourite.
		View first = row(index, 2);
		assertEquals("Bob", text(first, R.id.name));
		assertEquals("first http://pic.news.example/p/1.jpg", text(first, R.id.text));
		assertEquals("刚刚", text(first, R.id.created_at));
		assertTrue(shown(first, R.id.isimage) && shown(first, R.id.favoritesimg));
		assertFalse(shown(first, R.id.retweetimg) || shown(first, R.id.isgeo));
		// The avatar URL is built from the user id and held in the image view's tag.
		assertEquals("http://t.163.com/avatar/" + bob + ".png", first.findViewById(R.id.USER_profile_image_url).getTag());
		View mine = row(index, 1);
		// Alice's own status hides the other-user avatar and fills the own-avatar slot instead.
		assertFalse(shown(mine, R.id.USER_profile_image_url));
		assertEquals("http://t.163.com/avatar/" + alice + ".png", mine.findViewById(R.id.USER_me_profile_image_url).getTag());
		View latest = row(index, 0);
		// b2 was retweeted by carol and posted at a venue, so the retweet, geo and venue markers
		// all show.
		assertTrue(shown(latest, R.id.retweetimg) && shown(latest, R.id.isgeo) && shown(latest, R.id.venue_layout));
		assertEquals("Cafe", text(latest, R.id.venue_address));
		// The header title is the second child of the first child of position 0.
		TextView header = (TextView) ((ViewGroup) ((ViewGroup) list(index).getAdapter().getView(0, null, list(index))).getChildAt(0)).getChildAt(1);
		assertEquals(index.getResources().getColor(R.color.color_title), header.getCurrentTextColor());

		// Position 3 is data index 2 (b1). The extra timeline_index carries that data index, "2",
		// and one_timeline carries the status JSON.
		list(index).performItemClick(first, 3, 3);
		Intent details = shadowOf(index).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Bob", details.getStringExtra("name"));
		assertEquals("2", details.getStringExtra("timeline_index"));
		assertTrue(details.getStringExtra("one_timeline").contains("\"id\":" + b1));
	}

	@Test
	public void refreshBringsNewerStatusesOnTopMarkedNew() throws Exception {
		long b1 = store.addStatus(bob, "old");
		final Index index = open();
		// Added after the first page, so only the refresh can bring it.
		long b2 = store.addStatus(bob, "new");
		assertTrue(listUnchangedTillPosted(list(index), () -> shadowOf(index).clickMenuItem(IndexHttpActivity.MENU_Reflash)));
		waitFor("the refresh", () -> index.appdata.getData().size() == 2);

		assertEquals(Arrays.asList("" + b2, "" + b1), ids(index));
		// The new row gets its own background colour, while the older row's isnew is the empty
		// string.
		assertEquals(0xffe0f1fb, ((ColorDrawable) row(index, 0).findViewById(R.id.contentarea).getBackground()).getColor());
		assertEquals("", index.appdata.getData().get(1).get("isnew"));
	}

	@Test
	public void moreAppendsOlderStatuses() throws Exception {
		// Statuses s1 to s42. The assertions below assume their ids run from 1 to 42 in creation
		// order.
		for (int i = 0; i < 42; i++)
			store.addStatus(bob, "s" + (i + 1));
		final Index index = open();
		// The first page holds the 31 newest statuses, ids 42 down to 12.
		assertEquals(31, ids(index).size());
		ListView l = list(index);
		View footer = ((ViewGroup) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l)).getChildAt(0);
		assertTrue(listUnchangedTillPosted(l, footer::performClick));
		waitFor("the older statuses", () -> index.appdata.getData().size() == 41);

		// The "more" click appends 10 rows: index 30 is still id 12, index 31 is id 11 and index
		// 40 is id 2, for 41 rows in all.
		assertEquals(Arrays.asList("12", "11", "2"), Arrays.asList(ids(index).get(30), ids(index).get(31), ids(index).get(40)));
		// Only id 1 is left, so this click adds one row, making 42.
		footer.performClick(); // a page of one
		waitFor("the last status", () -> index.appdata.getData().size() == 42);
	}

	@Test
	public void theStoredTimelineReadsBackAsRows() throws Exception {
		long b1 = store.addStatus(bob, "kept");
		Index index = open();
		// Writes the shown rows under alice's id. getFileLocalData then returns them with text and
		// id rebuilt for each row.
		FileUtils.writeTimeLines("" + alice, index.appdata.getData());
		List<HashMap<String, Object>> rows = index.getFileLocalData();
		assertEquals(1, rows.size());
		assertEquals("kept", rows.get(0).get("text"));
		assertEquals("" + b1, rows.get(0).get("id"));
	}

	@Test
	public void favouriteTogglesOnTheServerAndARefusalReverts() throws Exception {
		final long b1 = store.addStatus(bob, "one");
		final long b2 = store.addStatus(bob, "two");
		final Index index = open();
		// Data index 1 is b1, since b2 is newer; button3 is the favourite toggle.
		press(index, 1).findViewById(R.id.button3).performClick();
		// Both the server and the row's stored JSON must report the favourite before the test goes
		// on.
		waitFor("the favourite", () -> store.favourited(alice, b1)
				&& ((JSONObject) index.appdata.getData().get(1).get("one_timeline")).getBoolean("favorited"));
		press(index, 1).findViewById(R.id.button3).performClick();
		waitFor("the unfavourite", () -> !store.favourited(alice, b1));

		store.favourite(alice, b2); // behind the app's back: the server refuses a second one
		// The row switches to the favourited icon at once, before the server answers. It is set
		// back to "" once the refusal toast appears.
		press(index, 0).findViewById(R.id.button3).performClick();
		assertEquals(Integer.valueOf(R.drawable.favorited), index.appdata.getData().get(0).get("favorited"));
		waitFor("the refusal", () -> "收藏微博失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", index.appdata.getData().get(0).get("favorited"));
	}

	@Test
	public void rowButtonsOpenCommentForwardAndProfile() throws Exception {
		long a1 = store.addStatus(alice, "mine");
		long b1 = store.addStatus(bob, "his");
		store.addComment(alice, a1, "a comment");
		Index index = open();
		// b1 (index 0) has no comments, so button1 opens PostMessage; a1 (index 1) has one
		// comment, so button1 opens IndexReplyList.
		press(index, 0).findViewById(R.id.button1).performClick();
		assertEquals(PostMessage.class.getName(), started(index));
		press(index, 1).findViewById(R.id.button1).performClick();
		assertEquals(IndexReplyList.class.getName(), started(index));
		// button2 forwards b1, with replytype "1" and the original status id as orgn_id.
		press(index, 0).findViewById(R.id.button2).performClick();
		Intent forward = shadowOf(index).getNextStartedActivity();
		assertEquals("1", forward.getStringExtra("replytype"));
		assertEquals("" + b1, forward.getStringExtra("orgn_id"));
		// Forwarding alice's own status only shows a toast and starts nothing.
		press(index, 1).findViewById(R.id.button2).performClick();
		assertEquals("不能转发自己的微博", ShadowToast.getTextOfLatestToast());
		assertNull(started(index));
		// button4 opens the author's profile, keyed by user id.
		press(index, 0).findViewById(R.id.button4).performClick();
		assertEquals("" + bob, shadowOf(index).getNextStartedActivity().getStringExtra("userid"));
	}

	@Test
	public void bottomBarAndMenuOpenTheirScreens() throws Exception {
		store.addStatus(bob, "one");
		Index index = open();
		// Parallel arrays: for each bottom-bar button, the resource of its image and the screen
		// its click starts.
		int[] buttons = { R.id.button_post, R.id.button_transferme, R.id.button_nearby, R.id.button_userinfo,
				R.id.button_moretimeline, R.id.button_shortmessage };
		Class<?>[] screens = { PostMessage.class, IndexReplyMe.class, NearbyList.class, IndexUserInfo.class,
				IndexMore.class, IndexShortMessage.class };
		int[] faces = { R.drawable.menu_write, R.drawable.headb2, R.drawable.headb3, R.drawable.headb5,
				R.drawable.headb6, R.drawable.headb4 }; // each with its word
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(faces[i], shadowOf(((ImageButton) index.findViewById(buttons[i])).getDrawable()).getCreatedFromResId());
			index.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(index));
		}
		shadowOf(index).clickMenuItem(IndexHttpActivity.MENU_Write);
		assertEquals(PostMessage.class.getName(), started(index));
		shadowOf(index).clickMenuItem(IndexHttpActivity.MENU_Search);
		assertEquals(SecondSearch.class.getName(), started(index));
	}

	@Test
	public void logoutReturnsToLoginAndSavesTheTimeline() throws Exception {
		long b1 = store.addStatus(bob, "kept");
		// A stored password, so the test can see it cleared after logout.
		loginPrefs().edit().putString(StringUtils.SHARE_LOGIN_PASSWORD, "secret").commit();
		final Index index = open();
		shadowOf(index).clickMenuItem(IndexHttpActivity.MENU_Logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(index.isFinishing());
		// Logout stops DataRefreshService and opens Login.
		assertEquals(DataRefreshService.class.getName(), shadowOf(index).getNextStoppedService().getComponent().getClassName());
		Intent login = shadowOf(index).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// After Login starts from that intent, the stored password reads "" rather than the
		// default "x".
		Robolectric.buildActivity(Login.class, login).setup();
		assertEquals("", loginPrefs().getString(StringUtils.SHARE_LOGIN_PASSWORD, "x"));
		// The timeline is saved under alice's id, and its one_timeline value is a JSON string
		// holding b1.
		waitFor("the timeline cache", () -> FileUtils.readTimeLines("" + alice) != null);
		assertTrue(((String) FileUtils.readTimeLines("" + alice).get(0).get("one_timeline")).contains("\"id\":" + b1));
	}

	@Test
	public void backAsksToQuitAndExitClearsTheTimelineCache() throws Exception {
		store.addStatus(bob, "one");
		// The cache file name is the cache folder, then alice's id, then "timelines.ser".
		final File cache = new File(Constant.photocacheDir + alice + "timelines.ser");
		assertTrue(cache.createNewFile());
		// With clearcache set to "2", quitting through the back dialog must delete that file.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("clearcache", "2").commit();
		final Index index = open();
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the exit", () -> index.isFinishing());

		assertFalse(cache.exists());
		assertEquals(DataRefreshService.class.getName(), shadowOf(index).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void tiltingOpensPostMessageOnlyWithTheSetting() throws Exception {
		store.addStatus(bob, "one");
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the activity is set up.
		shadowOf(sensors).addSensor(accelerometer);
		ActivityController<Index> c = Robolectric.buildActivity(Index.class).setup();
		final Index index = c.get();
		waitFor("the timeline", () -> !index.appdata.getData().isEmpty());
		// A single tilt event. It starts PostMessage only while the sensorctrl preference is true.
		SensorEvent tilt = SensorEventBuilder.newBuilder(accelerometer, new float[] { -5, 0, 3 }).build();
		shadowOf(sensors).sendSensorEventToListeners(tilt);
		assertNull(started(index));
		PreferenceManager.getDefaultSharedPreferences(index).edit().putBoolean("sensorctrl", true).commit();
		shadowOf(sensors).sendSensorEventToListeners(tilt);
		assertEquals(PostMessage.class.getName(), started(index));

		index.appdata.setSensorcontrol(true); // as PostMessage leaves it
		// After the activity is destroyed, the same tilt must start nothing, even with the setting
		// still on.
		c.pause().stop().destroy();
		shadowOf(sensors).sendSensorEventToListeners(tilt);
		assertNull(started(index));
	}
}
