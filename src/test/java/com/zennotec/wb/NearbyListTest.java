/*
 * Robolectric tests for NearbyList, the list of statuses around a position. gpsFix hands a GPS
 * location to the shadow location manager, the activity loads the statuses near it from the test
 * server, and open waits until the list holds the expected number of status rows. Tests cover row
 * order and opening a row, reading back the stored timeline, refreshing, paging, the long-press
 * buttons, a place passed in extras, and having no position at all.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotec.utils.Constant;
import com.zennotec.utils.FileUtils;

public class NearbyListTest extends ServerTest {

	/** A GPS fix as the phone's location manager would hold it. */
	static void gpsFix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/**
	 * Skips adapter items that are not maps, such as the header and the more row, so only statuses
	 * are counted, in list order.
	 */
	private static List<String> texts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Map)
				out.add("" + ((Map<?, ?>) list.getAdapter().getItem(i)).get("text"));
		return out;
	}

	private ListView open(NearbyList nearby, final int rows) throws Exception {
		final ListView list = (ListView) nearby.findViewById(R.id.timeline);
		// Waits until the adapter is set and holds exactly rows statuses.
		waitFor(rows + " rows", () -> list.getAdapter() != null && texts(list).size() == rows);
		return list;
	}

	@Test
	public void listShowsTheStatusesNearTheGpsFixAndOpensThem() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		// Two statuses lie close to the fix and one far away; the list shows only the close ones,
		// newest first: near two, then near one.
		store.addStatus(bob, "near one", 31.2300, 121.4700, null, null, null);
		store.addStatus(bob, "far one", 39.90, 116.40, null, null, null);
		long two = store.addStatus(bob, "near two", 31.2310, 121.4710, null, null, null);
		gpsFix(31.2305, 121.4705);
		NearbyList nearby = Robolectric.buildActivity(NearbyList.class).setup().get();
		ListView list = open(nearby, 2);

		assertEquals(Arrays.asList("near two", "near one"), texts(list));
		assertEquals("未知位置", ((TextView) nearby.findViewById(R.id.imgmyindex_head)).getText().toString());
		// Position 1 is the first status, because position 0 is the header row.
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(nearby).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), detail.getComponent().getClassName());
		assertEquals(two, new JSONObject(detail.getStringExtra("one_timeline")).getLong("id"));

		View mapSwitch = nearby.findViewById(R.id.nearbylist_switch);
		assertEquals(View.VISIBLE, mapSwitch.getVisibility());
		mapSwitch.performClick();
		Intent map = shadowOf(nearby).getNextStartedActivity();
		assertEquals(NearbyWebViewMap.class.getName(), map.getComponent().getClassName());
		// The map switch passes the fix's coordinates as double extras.
		assertEquals(31.2305, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(121.4705, map.getDoubleExtra("longitude", 0), 1e-9);
	}

	@Test
	public void theStoredTimelineReadsBackAsRows() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long one = store.addStatus(store.addUser("bob", "b", "Bob"), "near one", 31.2300, 121.4700, null, null, null);
		gpsFix(31.2305, 121.4705);
		NearbyList nearby = Robolectric.buildActivity(NearbyList.class).setup().get();
		open(nearby, 1);
		// Points the static cache dir at a new temp dir, and restores it in finally, so
		// writeTimeLines and getFileLocalData share a place that later tests do not see.
		String cacheDir = Constant.photocacheDir;
		Constant.photocacheDir = Files.createTempDirectory("timelines") + "/";
		List<HashMap<String, Object>> rows;
		try {
			// Round trip: the nearby data is written under the user's id and read back as rows
			// holding text and id as strings.
			FileUtils.writeTimeLines("" + me, nearby.appdata.getNearbyData());
			rows = nearby.getFileLocalData();
		} finally {
			Constant.photocacheDir = cacheDir;
		}
		assertEquals(1, rows.size());
		assertEquals("near one", rows.get(0).get("text"));
		assertEquals("" + one, rows.get(0).get("id"));
	}

	@Test
	public void refreshPutsEachNewStatusOnTopOnce() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		store.addStatus(bob, "old", 31.23, 121.47, null, null, null);
		gpsFix(31.23, 121.47);
		NearbyList nearby = Robolectric.buildActivity(NearbyList.class).setup().get();
		ListView list = open(nearby, 1);
		// The header is adapter item 0; its first child group's second child is the title text,
		// whose colour is checked.
		TextView header = (TextView) ((ViewGroup) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0))
				.getChildAt(1);
		assertEquals(nearby.getResources().getColor(R.color.color_title), header.getCurrentTextColor());

		// Each refresh puts only the new status on top: 1, then 2, then 3 rows, with no earlier
		// status repeated.
		store.addStatus(bob, "new one", 31.231, 121.471, null, null, null);
		shadowOf(nearby).clickMenuItem(IndexHttpActivity.MENU_Reflash);
		open(nearby, 2);
		store.addStatus(bob, "new two", 31.232, 121.472, null, null, null);
		shadowOf(nearby).clickMenuItem(IndexHttpActivity.MENU_Reflash);
		open(nearby, 3);
		assertEquals(Arrays.asList("new two", "new one", "old"), texts(list));
	}

	@Test
	public void longPressButtonsToggleFavouriteAndRepostOnTheServer() throws Exception {
		final long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		final long id = store.addStatus(bob, "near", 31.23, 121.47, null, null, null);
		gpsFix(31.23, 121.47);
		NearbyList nearby = Robolectric.buildActivity(NearbyList.class).setup().get();
		ListView list = open(nearby, 1);
		// Builds the view of position 1, the only status; the long-click listener is called with
		// that view directly to show its button group.
		View row = list.getAdapter().getView(1, null, list);

		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttongroup).getVisibility());
		// button3 toggles the favourite on the server; each pair of presses turns it on and then
		// off again.
		row.findViewById(R.id.button3).performClick();
		waitFor("the favourite", () -> store.favourited(me, id));
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		row.findViewById(R.id.button3).performClick();
		waitFor("the favourite to go", () -> !store.favourited(me, id));

		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		// button2 toggles the repost the same way; after the last press the button group is gone.
		row.findViewById(R.id.button2).performClick();
		waitFor("the repost", () -> store.retweeted(me, id));
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		row.findViewById(R.id.button2).performClick();
		waitFor("the repost to go", () -> !store.retweeted(me, id));
		assertEquals(View.GONE, row.findViewById(R.id.buttongroup).getVisibility());
	}

	@Test
	public void moreTakesTheOlderPageIntoTheListOnTheUiThread() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		// 32 statuses at the same spot; the first page shows 30 of them.
		for (int i = 0; i < 32; i++)
			store.addStatus(bob, "near " + i, 31.23, 121.47, null, null, null);
		gpsFix(31.23, 121.47);
		NearbyList nearby = Robolectric.buildActivity(NearbyList.class).setup().get();
		ListView list = open(nearby, 30);
		// The last adapter item is the more row; clicking its first child asks for the older page.
		int rows = list.getAdapter().getCount();
		((ViewGroup) list.getAdapter().getView(rows - 1, null, list)).getChildAt(0).performClick();
		// the page comes in on a background thread; the shown list may not change there
		for (int i = 0; i < 40; i++, Thread.sleep(50))
			assertEquals(rows, list.getAdapter().getCount());
		// The two older statuses arrive later, for 32 in all.
		open(nearby, 32);
	}

	@Test
	public void replyFromAPlainRowAfterARepostRowIsNoRootReply() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		// orig has no position, so it is not listed; the repost is row 2 and the plain status row
		// 1.
		long orig = store.addStatus(bob, "原文");
		store.addStatus(bob, "转发", 31.23, 121.47, null, orig, null);
		store.addStatus(bob, "普通", 31.23, 121.47, null, null, null);
		gpsFix(31.23, 121.47);
		NearbyList nearby = Robolectric.buildActivity(NearbyList.class).setup().get();
		ListView list = open(nearby, 2);
		// Opens the repost's buttons first, so replying from the plain row afterwards must not
		// carry the repost's root-reply flag over.
		View repost = list.getAdapter().getView(2, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, repost, 2, 0);
		repost.findViewById(R.id.button1).performClick();
		assertTrue(shadowOf(nearby).getNextStartedActivity().getBooleanExtra("rootreply", false));
		View plain = list.getAdapter().getView(1, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, plain, 1, 0);
		plain.findViewById(R.id.button1).performClick();
		assertFalse(shadowOf(nearby).getNextStartedActivity().getBooleanExtra("rootreply", true));
	}

	@Test
	public void placeRowListsAroundThatPlaceAndBackCloses() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		store.addStatus(bob, "there", 22.54, 114.06, null, null, null);
		store.addStatus(bob, "here", 31.23, 121.47, null, null, null);
		gpsFix(31.23, 121.47);
		// A place passed as string extras with message_details set makes the list show statuses
		// around that place instead of the GPS fix.
		Bundle place = new Bundle();
		place.putString("latitude", "22.54");
		place.putString("longitude", "114.06");
		place.putBoolean("message_details", true);
		NearbyList nearby = Robolectric
				.buildActivity(NearbyList.class, new Intent(RuntimeEnvironment.getApplication(), NearbyList.class)
						.putExtras(place)).setup().get();
		ListView list = open(nearby, 1);
		assertEquals(Arrays.asList("there"), texts(list));
		// Back, passed with a null event, closes the list opened for a place.
		nearby.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(nearby.isFinishing());
	}

	@Test
	public void unknownPositionSaysSoAndShowsNoContents() throws Exception {
		signIn("alice", "secret", "Alice");
		store.addStatus(store.addUser("bob", "b", "Bob"), "near", 31.23, 121.47, null, null, null);
		// With no GPS fix set, the screen shows the not-found toast and the no-contents text and
		// hides the timeline.
		final NearbyList nearby = Robolectric.buildActivity(NearbyList.class).setup().get();
		final TextView none = (TextView) nearby.findViewById(R.id.no_contents_info);
		waitFor("no contents", () -> none.getVisibility() == View.VISIBLE
				&& "未能找到您所在位置".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(nearby.getString(R.string.no_contents_info), none.getText().toString());
		assertFalse(nearby.findViewById(R.id.timeline).getVisibility() == View.VISIBLE);
	}
}
