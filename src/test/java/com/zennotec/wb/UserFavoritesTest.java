/*
 * Tests the favourites screen against the server: paging with refresh and more, opening a detail,
 * the long-press buttons on another's list and on one's own, and leaving while loads run. It
 * reuses the static list helpers of UserMicroBlogTest, and each handler message number is waited
 * for before its effect is asserted.
 */
package com.zennotec.wb;

import static com.zennotec.wb.UserMicroBlogTest.click;
import static com.zennotec.wb.UserMicroBlogTest.headerColour;
import static com.zennotec.wb.UserMicroBlogTest.leaveWhileLoading;
import static com.zennotec.wb.UserMicroBlogTest.posted;
import static com.zennotec.wb.UserMicroBlogTest.press;
import static com.zennotec.wb.UserMicroBlogTest.row;
import static com.zennotec.wb.UserMicroBlogTest.list;
import static com.zennotec.wb.UserMicroBlogTest.rows;
import static com.zennotec.wb.UserMicroBlogTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

public class UserFavoritesTest extends ServerTest {

	/**
	 * The "username" extra is the title shown in the header. The "screen_name" extra picks whose
	 * favourites the screen lists.
	 */
	private ActivityController<UserFavorites> start(String screenName) {
		Intent intent = new Intent().putExtra("username", screenName + "的收藏").putExtra("screen_name", screenName);
		return Robolectric.buildActivity(UserFavorites.class, intent).setup();
	}

	private UserFavorites open(String screenName) {
		return start(screenName).get();
	}

	/**
	 * With 12 favourites, the first page shows the 10 newest (s12 first). The extra non-favourite
	 * status must never appear.
	 */
	@Test
	public void favouritesShowRefreshMoreAndATapOpensTheDetail() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		for (int i = 1; i <= 12; i++)
			store.favourite(bob, store.addStatus(bob, "s" + i));
		store.addStatus(bob, "not a favourite");
		UserFavorites u = open("Bob");
		rows(u, 10, "s12");
		assertEquals("Bob的收藏", IndexUserInfoTest.text(u, R.id.myindex_name));
		headerColour(u);

		// Clicks the footer (more). Message 3 is posted but the looper has not run, so the adapter
		// still counts 10 rows plus header and footer. Once it runs, 12 statuses make a count of
		// 14, and the oldest, s1, is the last status at position 12.
		click(u, false);
		posted(u.reflashormoreDataHandler, 3);
		assertEquals(12, list(u).getAdapter().getCount()); // the shown list changes on the UI thread only
		rows(u, 12, "s12");
		assertEquals("s1", row(u, 12).get("text"));
		// A new favourite s13 and a header click (refresh): message 1 is posted while the count
		// stays 14. Once it runs, s13 is first and 13 statuses are listed.
		store.favourite(bob, store.addStatus(bob, "s13"));
		click(u, true);
		posted(u.reflashormoreDataHandler, 1);
		assertEquals(14, list(u).getAdapter().getCount());
		rows(u, 13, "s13");

		// Position 0 is the header, so position 2 is the second status, s12, which follows s13.
		// The detail intent carries that status as JSON.
		list(u).performItemClick(null, 2, 2);
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("s12", new JSONObject(next.getStringExtra("one_timeline")).getString("text"));
	}

	/**
	 * On someone else's list, a repost is undone by a second tap. A favourite is confirmed only by
	 * a toast, not by a change in the list.
	 */
	@Test
	public void anothersListTogglesReachTheServer() throws Exception {
		final long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		final long id = store.addStatus(bob, "hello");
		store.favourite(bob, id);
		final UserFavorites u = open("Bob");
		rows(u, 1, "hello");

		// a tap returns at once: the request runs in the background, its answer is shown after
		press(u, 1).findViewById(R.id.button2).performClick();
		// Read before the looper has run, the count is still 0, which shows the tap did not wait
		// for the server.
		assertEquals(0, status(u, 1).getInt("retweet_count"));
		waitFor("the repost", () -> store.retweeted(me, id) && status(u, 1).getInt("retweet_count") == 1);
		press(u, 1).findViewById(R.id.button2).performClick();
		waitFor("the undo", () -> !store.retweeted(me, id) && status(u, 1).getInt("retweet_count") == 0);

		press(u, 1).findViewById(R.id.button3).performClick();
		waitFor("the favourite", () -> "收藏微博成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.favourited(me, id));
		// One pressed view serves both clicks: button1 starts an activity carrying the status id
		// as orgn_id, and button4 opens the author's profile by the user name "bob".
		View v = press(u, 1);
		v.findViewById(R.id.button1).performClick();
		assertEquals("" + id, shadowOf(u).getNextStartedActivity().getStringExtra("orgn_id"));
		v.findViewById(R.id.button4).performClick();
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(IndexUserInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("bob", next.getStringExtra("username"));
	}

	/**
	 * On one's own favourites, unfavouriting removes the row. Rows run newest first, so "first" is
	 * at position 2 and "second" at position 1.
	 */
	@Test
	public void onOnesOwnListUnfavouriteRemovesTheRow() throws Exception {
		final long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		final long id = store.addStatus(bob, "first");
		store.favourite(me, id);
		store.favourite(me, store.addStatus(bob, "second"));
		final UserFavorites u = open("Alice");
		rows(u, 2, "second");

		press(u, 2).findViewById(R.id.button3).performClick();
		posted(u.reflashormoreDataHandler, 5);
		// Message 5 is queued but not yet handled: 2 statuses plus header and footer still make 4.
		assertEquals(4, list(u).getAdapter().getCount());
		// Once the looper runs, the row goes (count 3), the server no longer holds the favourite
		// and the toast confirms it.
		waitFor("the row to go", () -> !store.favourited(me, id) && list(u).getAdapter().getCount() == 3
				&& "取消收藏微博成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("second", row(u, 1).get("text"));
	}

	@Test
	public void leavingWhileMoreAndRefreshLoadIsQuiet() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		for (int i = 1; i <= 12; i++)
			store.favourite(bob, store.addStatus(bob, "s" + i));
		ActivityController<UserFavorites> c = start("Bob");
		rows(c.get(), 10, "s12");
		leaveWhileLoading(c, c.get().reflashormoreDataHandler);
	}
}
