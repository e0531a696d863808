/*
 * Robolectric tests of IndexUserInfo, the profile screen opened with "userid" and "username"
 * extras, run against the test server. open() starts the screen and waits until the name field
 * shows the given username. The static text() and icon() helpers are package-visible and reused by
 * LookPersonListTest; icon() reports an image view's drawable by the resource it was created from.
 * The tests check the shown counts and marks, that follow and block taps change the store before
 * the icons, the extras of each screen opened from the profile, and that the screen closes after a
 * failed load.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class IndexUserInfoTest extends ServerTest {

	private IndexUserInfo open(long id, final String name) throws Exception {
		Intent intent = new Intent().putExtra("userid", "" + id).putExtra("username", name);
		final IndexUserInfo info = Robolectric.buildActivity(IndexUserInfo.class, intent).setup().get();
		// The profile counts as loaded once the name field shows the login name that was passed
		// in.
		waitFor("the profile", () -> name.equals(text(info, R.id.userinfo_name)));
		return info;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		ImageView v = (ImageView) a.findViewById(id);
		// 0 stands for an image view with no drawable.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void profileShowsTheServersUser() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		long carol = store.addUser("carol", "pw", "Carol");
		// Gender "1" and a blog URL; the location is shown as given.
		store.setProfile(bob, "Qingdao", "1", "http://bob.example/");
		store.follow(me, bob);
		store.follow(bob, me);
		store.follow(carol, bob);
		store.favourite(bob, store.addStatus(bob, "one"));
		store.addStatus(bob, "two");

		final IndexUserInfo info = open(bob, "bob");
		// The avatar counts as loaded only once its drawable is no longer the placeholder.
		waitFor("the avatar", () -> ((ImageView) info.findViewById(R.id.userinfo_profileimg)).getDrawable() != null
				&& icon(info, R.id.userinfo_profileimg) != R.drawable.defaultimage);
		assertEquals("Bob的资料", text(info, R.id.headuserinfo_name));
		assertEquals("Bob", text(info, R.id.userinfo_screen_name));
		assertEquals("Qingdao", text(info, R.id.userinfo_location));
		// Bob follows only alice (1), alice and carol follow bob (2), bob has two statuses and one
		// favourite.
		assertEquals("   ( 1 ) 人", text(info, R.id.userinfo_friends_count));
		assertEquals("   ( 2 ) 人", text(info, R.id.userinfo_followers_count));
		assertEquals("   ( 2 ) 条", text(info, R.id.userinfo_statuses_count));
		assertEquals("   ( 1 ) 条", text(info, R.id.userinfo_favourites_count));
		assertEquals("男", text(info, R.id.userinfo_gender));
		assertTrue(text(info, R.id.userinfo_blog_url).contains("http://bob.example/"));
		// Mutual following shows the two-way mark, and because alice already follows bob the
		// follow button offers removal.
		assertEquals(R.drawable.towfollow, icon(info, R.id.isfollowing));
		assertEquals(R.drawable.buttonremovefriendselector, icon(info, R.id.addfriend));
		assertEquals(View.VISIBLE, info.findViewById(R.id.userinfo_control).getVisibility());

		// On alice's own profile, the unset gender and blog show default texts and the follow and
		// block controls are gone.
		IndexUserInfo own = open(me, "alice");
		assertEquals("保密", text(own, R.id.userinfo_gender));
		assertEquals("暂无", text(own, R.id.userinfo_blog_url));
		assertEquals(View.GONE, own.findViewById(R.id.userinfo_control).getVisibility());
	}

	@Test
	public void followAndBlockChangeTheServerAndTheIcons() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		final IndexUserInfo info = open(bob, "bob");

		// a tap returns at once: the request runs in the background, its answer is shown after
		info.findViewById(R.id.addfriend).performClick();
		// The icon is unchanged right after the tap.
		assertEquals(R.drawable.buttonaddfriendselector, icon(info, R.id.addfriend));
		waitFor("the follow", () -> icon(info, R.id.addfriend) == R.drawable.buttonremovefriendselector);
		assertTrue(store.follows(me, bob));
		// After the follow, the mark is one-way because bob does not follow back.
		assertEquals(R.drawable.following, icon(info, R.id.isfollowing));
		info.findViewById(R.id.addfriend).performClick();
		waitFor("the unfollow", () -> icon(info, R.id.addfriend) == R.drawable.buttonaddfriendselector);
		assertFalse(store.follows(me, bob));
		// Unfollowing hides the mark altogether.
		assertEquals(View.GONE, info.findViewById(R.id.isfollowing).getVisibility());

		info.findViewById(R.id.addblocks).performClick();
		// As with follow, the block icon is unchanged until the answer arrives.
		assertEquals(R.drawable.buttonblockselector, icon(info, R.id.addblocks));
		waitFor("the block", () -> icon(info, R.id.addblocks) == R.drawable.buttonremovefriendselector);
		assertTrue(store.blocks(me, bob));
		info.findViewById(R.id.addblocks).performClick();
		waitFor("the unblock", () -> icon(info, R.id.addblocks) == R.drawable.buttonblockselector);
		assertFalse(store.blocks(me, bob));
		// The latest toast comes from the unblock.
		assertEquals("取消加黑成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tilesAtAndTheBottomBarOpenTheirScreens() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		IndexUserInfo info = open(bob, "bob");
		// Parallel arrays: for each tile or button, the screen it starts. The started array keeps
		// every intent for the extra checks below.
		int[] ids = { R.id.userinfo_friend_id, R.id.userinfo_followers_id, R.id.userinfo_statuses_id,
				R.id.userinfo_favourites_id, R.id.button_myindex, R.id.button_transferme, R.id.button_privateme,
				R.id.button_post, R.id.button_moretimeline, R.id.atit };
		Class<?>[] screens = { LookPersonList.class, LookPersonList.class, UserMicroBlog.class, UserFavorites.class,
				Index.class, IndexReplyMe.class, IndexShortMessage.class, PostMessage.class, IndexMore.class,
				PostMessage.class };
		Intent[] started = new Intent[ids.length];
		for (int i = 0; i < ids.length; i++) {
			info.findViewById(ids[i]).performClick();
			started[i] = shadowOf(info).getNextStartedActivity();
			assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
		}
		// Type "0" asks for the friends list and "1" for the followers list, both keyed by bob's
		// id.
		assertEquals("0", started[0].getStringExtra("type"));
		assertEquals("1", started[1].getStringExtra("type"));
		assertEquals("" + bob, started[1].getStringExtra("userid"));
		assertEquals("" + bob, started[2].getStringExtra("userid"));
		assertEquals("Bob", started[3].getStringExtra("screen_name"));
		// The at button starts PostMessage addressed to bob's screen name, with replyatit set.
		assertEquals("Bob", started[9].getStringExtra("orgn_name"));
		assertTrue(started[9].getBooleanExtra("replyatit", false));
		// The profile is finishing after these clicks.
		assertTrue(info.isFinishing());
	}

	@Test
	public void aFailedLoadSaysSoAndCloses() throws Exception {
		signIn("alice", "secret", "Alice");
		// No user "9" is stored, so the load fails; the error toast appears and the screen closes.
		final IndexUserInfo info = Robolectric
				.buildActivity(IndexUserInfo.class, new Intent().putExtra("userid", "9").putExtra("username", "nobody"))
				.setup().get();
		waitFor("the error", () -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(info.isFinishing());
	}
}
