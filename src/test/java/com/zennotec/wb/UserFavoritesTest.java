package com.zennotec.wb;

import static com.zennotec.wb.UserMicroBlogTest.click;
import static com.zennotec.wb.UserMicroBlogTest.headerColour;
import static com.zennotec.wb.UserMicroBlogTest.press;
import static com.zennotec.wb.UserMicroBlogTest.row;
import static com.zennotec.wb.UserMicroBlogTest.list;
import static com.zennotec.wb.UserMicroBlogTest.rows;
import static com.zennotec.wb.UserMicroBlogTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

public class UserFavoritesTest extends ServerTest {

	private UserFavorites open(String screenName) {
		Intent intent = new Intent().putExtra("username", screenName + "的收藏").putExtra("screen_name", screenName);
		return Robolectric.buildActivity(UserFavorites.class, intent).setup().get();
	}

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

		click(u, false);
		rows(u, 12, "s12");
		assertEquals("s1", row(u, 12).get("text"));
		store.favourite(bob, store.addStatus(bob, "s13"));
		click(u, true);
		rows(u, 13, "s13");

		list(u).performItemClick(null, 2, 2);
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("s12", new JSONObject(next.getStringExtra("one_timeline")).getString("text"));
	}

	@Test
	public void anothersListTogglesReachTheServer() throws Exception {
		final long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		final long id = store.addStatus(bob, "hello");
		store.favourite(bob, id);
		final UserFavorites u = open("Bob");
		rows(u, 1, "hello");

		press(u, 1).findViewById(R.id.button2).performClick();
		assertTrue(store.retweeted(me, id));
		assertEquals(1, status(u, 1).getInt("retweet_count"));
		press(u, 1).findViewById(R.id.button2).performClick();
		assertFalse(store.retweeted(me, id));
		assertEquals(0, status(u, 1).getInt("retweet_count"));

		press(u, 1).findViewById(R.id.button3).performClick();
		waitFor("the favourite", () -> "收藏微博成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.favourited(me, id));
		View v = press(u, 1);
		v.findViewById(R.id.button1).performClick();
		assertEquals("" + id, shadowOf(u).getNextStartedActivity().getStringExtra("orgn_id"));
		v.findViewById(R.id.button4).performClick();
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(IndexUserInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("bob", next.getStringExtra("username"));
	}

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
		waitFor("the row to go", () -> !store.favourited(me, id) && list(u).getAdapter().getCount() == 3
				&& "取消收藏微博成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("second", row(u, 1).get("text"));
	}
}
