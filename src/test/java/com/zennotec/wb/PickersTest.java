/*
 * Tests the three pickers PostMessage opens: SelectPerson for an @name, SelectTopic for a #topic
 * and PostLocationList for a place. Each test clicks the picker button, builds the picker from the
 * intent that click started, waits for its list, and picks a row. Picking sends an intent back to
 * PostMessage, which is rebuilt from it to check what was carried. The posted status is then read
 * from the store to confirm that the name, topic or venue and position went out with the post.
 */
package com.zennotec.wb;

import static com.zennotec.wb.PostMessageTest.edit;
import static com.zennotec.wb.PostMessageTest.open;
import static com.zennotec.wb.PostMessageTest.send;
import static com.zennotec.wb.PostMessageTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import server.Store;

/** The pickers of PostMessage: @person, #topic and place. */
public class PickersTest extends ServerTest {

	/**
	 * Returns the intent the button click started; the picker activity is built from it, so it
	 * sees the same extras.
	 */
	private static Intent picker(Activity from, int button) {
		from.findViewById(button).performClick();
		return shadowOf(from).getNextStartedActivity();
	}

	private static ListView list(final Activity a, int id, final int count) throws Exception {
		final ListView lv = (ListView) a.findViewById(id);
		// Waits for an adapter holding exactly count rows; any other count keeps waiting.
		waitFor(count + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
		return lv;
	}

	private static Object row(ListView lv, int position, String key) {
		// Rows are Maps keyed by column name, so a row's field is read with its key.
		return ((Map<?, ?>) lv.getAdapter().getItem(position)).get(key);
	}

	/** Clicks a row; the picker returns to PostMessage, which is opened with what it sends. */
	private static PostMessage pick(Activity picker, ListView lv, int position) {
		// The null view and id 0 are enough here because only the position is used.
		lv.performItemClick(null, position, 0);
		Intent back = shadowOf(picker).getNextStartedActivity();
		assertEquals(PostMessage.class.getName(), back.getComponent().getClassName());
		return open(back);
	}

	@Test
	public void aFollowedPersonPickedComesBackAsAnAtName() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		// 31 followed users fill one page of 30 and a second page of one. The newest follow, u31,
		// comes first, and paging past the last page raises a toast.
		for (int i = 1; i <= 31; i++)
			store.follow(me, store.addUser("u" + i, "pw", "U" + i));
		PostMessage p = open(new Bundle());
		edit(p).setText("你好 ");
		SelectPerson sp = Robolectric.buildActivity(SelectPerson.class, picker(p, R.id.button_selectperson)).setup().get();
		ListView lv = list(sp, R.id.selectpersontimeline, 30);
		assertEquals("u31", row(lv, 0, "search_name"));
		sp.findViewById(R.id.text_next).performClick();
		assertEquals("u1", row(list(sp, R.id.selectpersontimeline, 1), 0, "search_name"));
		sp.findViewById(R.id.text_next).performClick();
		waitFor("the last page", () -> "列表已到最后一页".equals(ShadowToast.getTextOfLatestToast()));
		sp.findViewById(R.id.text_prev).performClick();
		lv = list(sp, R.id.selectpersontimeline, 30);

		// Row 1 of the first page is u30, appended to the draft as "@u30 " after the existing
		// text.
		PostMessage back = pick(sp, lv, 1);
		assertEquals("你好 @u30 ", edit(back).getText().toString());
		send(back);
		assertEquals("你好 @u30 ", store.statusesOf(me).get(0).text);
	}

	@Test
	public void aHotTopicPickedComesBackIntoTheText() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		// Posting a status that contains #春天# makes it the first hot topic; rows 1 and 2 are the
		// two other names asserted below.
		store.addStatus(me, "今天 #春天# 来了");
		PostMessage p = open(new Bundle());
		edit(p).setText("出门 ");
		SelectTopic st = Robolectric.buildActivity(SelectTopic.class, picker(p, R.id.button_selecttopic)).setup().get();
		ListView lv = list(st, R.id.hottopictimeline, 3);
		assertEquals("#微博客户端", row(lv, 1, "topicname"));
		assertEquals("#青岛微博客户端", row(lv, 2, "topicname"));
		// Picking row 0 appends the topic with a trailing space: "出门 " becomes "出门 #春天# ".
		assertEquals("出门 #春天# ", edit(pick(st, lv, 0)).getText().toString());
	}

	@Test
	public void aNearbyPlaceFoundByKeywordGoesWithThePost() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		// Two venues lie near the simulated position (36.061, 120.381) and one lies far away. Only
		// the near two are listed, the cafe about 0.0014 degrees away before the park about 0.013
		// away.
		store.addVenue("中山公园", "文登路28号", "", "山东", "青岛", 36.07, 120.39);
		long cafe = store.addVenue("海边咖啡", "东海路1号", "", "山东", "青岛", 36.062, 120.382);
		store.addVenue("天安门", "长安街", "", "北京", "北京", 39.9, 116.4);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(36.061);
		here.setLongitude(120.381);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Feeds the position to the shadow LocationManager, so the picker finds it without real
		// GPS.
		shadowOf(lm).simulateLocation(here);

		PostMessage p = open(new Bundle());
		edit(p).setText("到了 ");
		PostLocationList pl = Robolectric.buildActivity(PostLocationList.class, picker(p, R.id.button_selectlocation)).setup().get();
		ListView lv = list(pl, R.id.locationline, 2);
		assertEquals("海边咖啡", row(lv, 0, "name"));
		assertEquals("中山公园", row(lv, 1, "name"));
		((EditText) pl.findViewById(R.id.search_keyword)).setText("咖啡");
		pl.findViewById(R.id.search_button).performClick();
		lv = list(pl, R.id.locationline, 1);

		PostMessage back = pick(pl, lv, 0);
		assertEquals(View.VISIBLE, back.findViewById(R.id.location_layout).getVisibility());
		assertEquals("海边咖啡", text(back, R.id.location_address));
		// A picked place shows in the location bar and leaves the draft's text unchanged.
		assertEquals("到了 ", edit(back).getText().toString());
		send(back);
		Store.Status s = store.statusesOf(me).get(0);
		assertEquals(Long.valueOf(cafe), s.venueId);
		// The post carries the device position (36.061), not the venue's own (36.062), along with
		// the venue id.
		assertEquals(36.061, s.lat, 1e-5);
		assertEquals(120.381, s.lng, 1e-5);
	}

	@Test
	public void theLastPlacePostedIsOfferedFromHistory() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long park = store.addVenue("中山公园", "文登路28号", "", "山东", "青岛", 36.07, 120.39);
		// Mimics the extras PostLocationList sends back for a place: replytype "4", the venue id
		// as a string and cell_id -1.
		Bundle place = new Bundle(); // as PostLocationList returns
		place.putString("replytype", "4");
		place.putString("venue_detailed_address", "文登路28号");
		place.putString("venue_address", "中山公园");
		place.putString("venue_id", "" + park);
		place.putDouble("latitude", 36.07);
		place.putDouble("longitude", 120.39);
		place.putInt("cell_id", -1);
		PostMessage p = open(place);
		edit(p).setText("散步");
		send(p);
		assertEquals(Long.valueOf(park), store.statusesOf(me).get(0).venueId);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), PostLocationList.class);
		i.putExtra("latitude", 36.07).putExtra("longitude", 120.39);
		final PostLocationList pl = Robolectric.buildActivity(PostLocationList.class, i).setup().get();
		// The history list is checked only after the nearby list has loaded.
		waitFor("the nearby list", () -> ((ListView) pl.findViewById(R.id.locationline)).getAdapter() != null);
		ListView history = (ListView) pl.findViewById(R.id.locationhistory);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(1, history.getAdapter().getCount());
		// The history adapter is cursor-backed; column 1 holds the venue name.
		assertEquals("中山公园", ((Cursor) history.getAdapter().getItem(0)).getString(1));
		history.performItemClick(null, 0, 0);
		Intent back = shadowOf(pl).getNextStartedActivity();
		// Choosing from history returns the venue id as a string, with its detailed address.
		assertEquals("" + park, back.getStringExtra("venue_id"));
		assertEquals("文登路28号", back.getStringExtra("venue_detailed_address"));
	}
}
