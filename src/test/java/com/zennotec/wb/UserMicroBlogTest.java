/*
 * Tests the user's own timeline screen and holds static helpers, shared with UserFavoritesTest,
 * that read the timeline list, press rows, click its header or footer and wait for handler
 * messages. Assertions that must see the state before a handler runs use posted(), which never
 * runs the main looper. Everything else waits with waitFor(), which does.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class UserMicroBlogTest extends ServerTest {

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.timeline);
	}

	/** Waits until the list holds n statuses (between its header and footer), the first with this text. */
	static void rows(final Activity a, final int n, final String first) throws Exception {
		waitFor(n + " statuses from " + first, () -> {
			ListAdapter ad = list(a).getAdapter();
			// The header and footer are adapter items, so n statuses make a count of n + 2; for
			// example, 10 statuses make 12. Position 1 is the first status. Null is allowed
			// because the adapter may not be set yet.
			return ad != null && ad.getCount() == n + 2 && first.equals(row(a, 1).get("text"));
		});
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(Activity a, int position) {
		// Each adapter item is a map of the row's fields, so the cast is unchecked.
		return (Map<String, Object>) list(a).getAdapter().getItem(position);
	}

	static JSONObject status(Activity a, int position) {
		// The "one_timeline" entry holds the status's JSON, where counts such as retweet_count are
		// read.
		return (JSONObject) row(a, position).get("one_timeline");
	}

	/** Long-presses a row as the list does and returns the row's view, its buttons showing. */
	static View press(Activity a, int position) {
		ListView l = list(a);
		// Builds a fresh row view with getView and calls the long-click listener directly, with
		// the position as the id. The assert then checks that the button group became visible on
		// that same view.
		View v = l.getAdapter().getView(position, null, l);
		l.getOnItemLongClickListener().onItemLongClick(l, v, position, position);
		assertEquals(View.VISIBLE, v.findViewById(R.id.buttongroup).getVisibility());
		return v;
	}

	/** Clicks the header (refresh) or the footer (more) view of the list. */
	static void click(Activity a, boolean header) {
		ListView l = list(a);
		// The header is at position 0 and the footer is the last item. The footer's click target
		// is its first child, while the header view takes the click itself.
		int p = header ? 0 : l.getAdapter().getCount() - 1;
		View v = l.getAdapter().getView(p, null, l);
		(header ? v : ((ViewGroup) v).getChildAt(0)).performClick();
	}

	/** The refresh header's colour is the title colour, not its resource id. */
	static void headerColour(Activity a) {
		ListView l = list(a);
		// The header's first child is the TextView whose colour is compared with the resolved
		// colour value.
		TextView t = (TextView) ((ViewGroup) l.getAdapter().getView(0, null, l)).getChildAt(0);
		assertEquals(a.getResources().getColor(R.color.color_title), t.getCurrentTextColor());
	}

	/** Waits, without running the UI thread, until an app thread has posted message what to h. */
	static void posted(Handler h, int what) throws Exception {
		// Polls every 20 ms for up to 20 s. The main looper is not run, so the message stays
		// queued and the state before its handler can be checked. It fails if the message never
		// comes.
		for (long end = System.currentTimeMillis() + 20000; !h.hasMessages(what); Thread.sleep(20))
			assertTrue("message " + what + " posted", System.currentTimeMillis() < end);
	}

	/** Taps more and refresh, leaves the screen, then lets their answers arrive: none may throw. */
	static void leaveWhileLoading(ActivityController<? extends Activity> c, Handler h) throws Exception {
		// More, then refresh, then the activity is destroyed. After messages 3 and 1 are both
		// queued, running the looper hands them to the destroyed screen, and any exception fails
		// the test.
		click(c.get(), false);
		click(c.get(), true);
		c.pause().stop().destroy();
		posted(h, 3);
		posted(h, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<UserMicroBlog> start(long user) {
		// The user id is passed as a string extra. The "username" extra is the header title.
		Intent intent = new Intent().putExtra("userid", "" + user).putExtra("username", "Bob的微博")
				.putExtra("screen_name", "Bob");
		return Robolectric.buildActivity(UserMicroBlog.class, intent).setup();
	}

	private UserMicroBlog open(long user) {
		return start(user).get();
	}

	@Test
	public void statusesShowRefreshOnTopMoreAppendedAndATapOpensTheDetail() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		for (int i = 1; i <= 12; i++)
			store.addStatus(bob, "s" + i);
		// A status by another user, Carol with no screen name, which must not appear in Bob's
		// timeline.
		store.addStatus(store.addUser("carol", "pw", null), "not bob's");
		UserMicroBlog u = open(bob);
		rows(u, 10, "s12");
		assertEquals("Bob的微博", IndexUserInfoTest.text(u, R.id.myindex_name));
		headerColour(u);

		// The same as the favourites paging: message 3 is queued with the count still 12, the 12
		// statuses then give 14, and a refresh then brings s13 to the top.
		click(u, false);
		posted(u.reflashormoreDataHandler, 3);
		assertEquals(12, list(u).getAdapter().getCount()); // the shown list changes on the UI thread only
		rows(u, 12, "s12");
		assertEquals("s1", row(u, 12).get("text"));
		store.addStatus(bob, "s13");
		click(u, true);
		posted(u.reflashormoreDataHandler, 1);
		assertEquals(14, list(u).getAdapter().getCount());
		rows(u, 13, "s13");

		// Position 2 after the refresh is s12, because header 0 and s13 come first.
		list(u).performItemClick(null, 2, 2);
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("s12", new JSONObject(next.getStringExtra("one_timeline")).getString("text"));
	}

	@Test
	public void longPressTogglesReachTheServer() throws Exception {
		final long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		final long id = store.addStatus(bob, "hello");
		final UserMicroBlog u = open(bob);
		rows(u, 1, "hello");

		press(u, 1).findViewById(R.id.button2).performClick();
		// Once message 5 is queued, the server already records the repost, so the request ran on a
		// background thread before its answer was handled.
		posted(u.reflashormoreDataHandler, 5);
		assertTrue(store.retweeted(me, id)); // the request ran in the background, before its answer
		waitFor("the repost", () -> store.retweeted(me, id) && status(u, 1).getInt("retweet_count") == 1);
		// After the answer is handled, the row's "retweet" entry holds the icon for a status
		// reposted by the user.
		assertEquals(R.drawable.status_retweeted_me_icon, row(u, 1).get("retweet"));
		press(u, 1).findViewById(R.id.button2).performClick();
		waitFor("the undo", () -> !store.retweeted(me, id) && status(u, 1).getInt("retweet_count") == 0);

		press(u, 1).findViewById(R.id.button3).performClick();
		// Message 6 follows the favourite request, which the server has recorded by then.
		posted(u.reflashormoreDataHandler, 6);
		assertTrue(store.favourited(me, id));

		// button1 opens PostMessage with the status id as orgn_id, and button4 opens the author's
		// profile. The final asserts show these two buttons changed neither the repost nor the
		// favourite.
		View v = press(u, 1);
		v.findViewById(R.id.button1).performClick();
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(PostMessage.class.getName(), next.getComponent().getClassName());
		assertEquals("" + id, next.getStringExtra("orgn_id"));
		v.findViewById(R.id.button4).performClick();
		next = shadowOf(u).getNextStartedActivity();
		assertEquals(IndexUserInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("bob", next.getStringExtra("username"));
		assertFalse(store.retweeted(me, id));
		assertTrue(store.favourited(me, id));
	}

	@Test
	public void leavingWhileMoreAndRefreshLoadIsQuiet() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		for (int i = 1; i <= 12; i++)
			store.addStatus(bob, "s" + i);
		ActivityController<UserMicroBlog> c = start(bob);
		rows(c.get(), 10, "s12");
		leaveWhileLoading(c, c.get().reflashormoreDataHandler);
	}
}
