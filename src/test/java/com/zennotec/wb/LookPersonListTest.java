/*
 * Robolectric tests of LookPersonList, which pages through a user's friends or followers, and of
 * SelectPerson, run against the test server. page() waits until the list shows exactly n rows
 * whose first row is the named user; each test checks a page load this way. users() creates
 * numbered users tied to one user by follows. Pages hold 30 rows, newest first, and pressing prev
 * or next past either end only shows a toast.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

public class LookPersonListTest extends ServerTest {

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.selectpersontimeline);
	}

	/** Waits for a page of n rows whose first row is the named user. */
	private static void page(final Activity a, final int n, final String first) throws Exception {
		// Both the count and the first name must match, so an earlier page of the same size is not
		// mistaken for the new one.
		waitFor(n + " rows from " + first, () -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == n
				&& first.equals(row(a, 0).get("search_name")));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(Activity a, int i) {
		return (Map<String, Object>) list(a).getAdapter().getItem(i);
	}

	private static void toast(final String text) throws Exception {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** n users named prefix0..prefix(n-1); each follows (or is followed by) the given user. */
	private void users(String prefix, int n, long user, boolean theyFollow) {
		for (int i = 0; i < n; i++) {
			long u = store.addUser(prefix + i, "pw", null);
			// theyFollow picks the direction: either the new user follows user, or user follows
			// the new user.
			store.follow(theyFollow ? u : user, theyFollow ? user : u);
		}
	}

	@Test
	public void followersPageByThirtyWithEndOfListMessages() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		// 31 followers: page one holds u30 down to u1, page two holds only u0.
		users("u", 31, bob, true);
		Intent intent = new Intent().putExtra("type", "1").putExtra("userid", "" + bob).putExtra("username", "bob")
				.putExtra("screen_name", "Bob");
		LookPersonList l = Robolectric.buildActivity(LookPersonList.class, intent).setup().get();
		page(l, 30, "u30");
		// The title is built from the username extra.
		assertEquals("bob的被关注", IndexUserInfoTest.text(l, R.id.myindex_name));

		l.findViewById(R.id.text_prev).performClick();
		toast("列表已到第一页");
		l.findViewById(R.id.text_next).performClick();
		page(l, 1, "u0");
		l.findViewById(R.id.text_next).performClick();
		toast("列表已到最后一页");
		l.findViewById(R.id.text_prev).performClick();
		page(l, 30, "u30");
	}

	@Test
	public void followingShowsFollowMarksAndATapOpensTheProfile() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		users("u", 3, bob, false);
		// u2 and alice follow each other, alice follows u1 only, and u0 not at all; these give the
		// three marks below.
		store.follow(me, store.lookup("u2", false).id);
		store.follow(store.lookup("u2", false).id, me);
		store.follow(me, store.lookup("u1", false).id);
		Intent intent = new Intent().putExtra("type", "0").putExtra("userid", "" + bob).putExtra("username", "bob");
		LookPersonList l = Robolectric.buildActivity(LookPersonList.class, intent).setup().get();
		page(l, 3, "u2");
		assertEquals("bob的关注", IndexUserInfoTest.text(l, R.id.myindex_name));
		assertEquals(R.drawable.towfollow, row(l, 0).get("search_imageico"));
		assertEquals(R.drawable.following, row(l, 1).get("search_imageico"));
		assertEquals("", row(l, 2).get("search_imageico"));

		// Row 1 is u1, and tapping it opens its profile with its id and login name.
		list(l).performItemClick(null, 1, 1);
		Intent next = shadowOf(l).getNextStartedActivity();
		assertEquals(IndexUserInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("" + store.lookup("u1", false).id, next.getStringExtra("userid"));
		assertEquals("u1", next.getStringExtra("username"));
	}

	@Test
	public void aNewListStartsOnTheFirstPageAndWithoutExtrasShowsOwnFollowers() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		users("u", 31, bob, true);
		users("f", 31, me, false);
		// Bob follows alice, so alice's only follower is bob.
		store.follow(bob, me);
		Intent intent = new Intent().putExtra("type", "1").putExtra("userid", "" + bob).putExtra("username", "bob");
		LookPersonList l = Robolectric.buildActivity(LookPersonList.class, intent).setup().get();
		page(l, 30, "u30");
		l.findViewById(R.id.text_next).performClick();
		page(l, 1, "u0");
		// the new-follower notification opens the list without extras
		l = Robolectric.buildActivity(LookPersonList.class).setup().get();
		// Without extras, the list shows alice's followers and starts on page one.
		page(l, 1, "bob");
		assertEquals("alice的被关注", IndexUserInfoTest.text(l, R.id.myindex_name));

		// SelectPerson lists alice's 31 followings. A new instance starts on page one again, even
		// though the last one was on page two.
		SelectPerson s = Robolectric.buildActivity(SelectPerson.class).setup().get();
		page(s, 30, "f30");
		s.findViewById(R.id.text_next).performClick();
		page(s, 1, "f0");
		s = Robolectric.buildActivity(SelectPerson.class).setup().get();
		page(s, 30, "f30");
	}
}
