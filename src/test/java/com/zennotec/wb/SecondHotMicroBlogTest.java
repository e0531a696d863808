/*
 * Covers the most-reposted list of SecondHotMicroBlog. open signs in "me" and has ann post "old
 * news" and "fresh news". It gives old two reposts, moves the store's clock two hours, then gives
 * fresh one repost, so the chosen period decides which statuses count. rows reads each row's text
 * and repost count as shown. The tests check period switching, a tap opening the status,
 * long-press repost, favourite and profile, a period chosen while a load is pending, and the reply
 * flag for a post without a root.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SecondHotMicroBlogTest extends ServerTest {

	/** "text (repost count)" of each row, top first, as the rows show them. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.text)).getText() + " ("
					+ ((TextView) row.findViewById(R.id.countbkfoot)).getText() + ")");
		}
		return out;
	}

	/**
	 * Status ids set by open and read by the tests' assertions.
	 */
	private long old, fresh;

	private SecondHotMicroBlog open() throws Exception {
		signIn("me", "pw", "Me");
		long ann = store.addUser("ann", "x", "Ann"), bob = store.addUser("bob", "x", "Bob"),
				cat = store.addUser("cat", "x", "Cat");
		old = store.addStatus(ann, "old news");
		fresh = store.addStatus(ann, "fresh news");
		store.retweet(bob, old);
		store.retweet(cat, old);
		// 2 × 3,600,000 ms is two hours, so old's two reposts fall outside the screen's first
		// period but inside six hours. Only fresh's repost lies after the jump.
		store.advance(2 * 3600000L);
		store.retweet(bob, fresh);
		final SecondHotMicroBlog hot = Robolectric.buildActivity(SecondHotMicroBlog.class).setup().get();
		final ListView list = (ListView) hot.findViewById(R.id.hottimeline);
		waitFor("the reposts", () -> list.getAdapter() != null);
		return hot;
	}

	@Test
	public void periodsSwitchTheMostRepostedAndATapOpensTheStatus() throws Exception {
		SecondHotMicroBlog hot = open();
		final ListView list = (ListView) hot.findViewById(R.id.hottimeline);
		// The first load shows only fresh, with its one repost.
		assertEquals("[fresh news (1)]", rows(list).toString());

		hot.findViewById(R.id.button_6hour).performClick();
		// The period's load is taken as finished once the list is enabled again.
		waitFor("six hours", () -> list.isEnabled());
		// Over six hours old leads with 2 reposts and fresh follows with 1.
		assertEquals("[old news (2), fresh news (1)]", rows(list).toString());

		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(hot).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), details.getComponent().getClassName());
		// The status reaches MessageDetails as JSON in "one_timeline", and its id must be old's,
		// the tapped top row.
		assertEquals(old, new JSONObject(details.getStringExtra("one_timeline")).getLong("id"));
	}

	@Test
	public void longPressFavouritesAndOpensTheProfile() throws Exception {
		SecondHotMicroBlog hot = open();
		ListView list = (ListView) hot.findViewById(R.id.hottimeline);
		ListAdapter rows = list.getAdapter();
		View row = rows.getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttongroup).getVisibility());
		// A final copy of the row, so the lambda below can use it.
		final View buttons = row;
		long me = store.lookup("me", false).id;
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		assertTrue(returnsWhileServerBusy(() -> { // the UI thread does not wait for the server
			// Row 0 is fresh in the first period, so button2 and button3 should repost and
			// favourite fresh as me. The wait below checks both in the store.
			buttons.findViewById(R.id.button2).performClick();
			buttons.findViewById(R.id.button3).performClick();
			tasks.runAll(); // the click's task posts the request to the UI thread
			shadowOf(Looper.getMainLooper()).idle();
		}));
		waitFor("the repost and the favourite", () -> store.retweeted(me, fresh) && store.favourited(me, fresh));

		row = rows.getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		row.findViewById(R.id.button4).performClick();
		Intent profile = shadowOf(hot).getNextStartedActivity();
		assertEquals("ann", profile.getStringExtra("username"));
		// The userid extra must equal the row's "user.id" value as a string.
		assertEquals("" + ((Map<?, ?>) rows.getItem(0)).get("user.id"), profile.getStringExtra("userid"));
	}

	@Test
	public void aPeriodChosenWhileTheServerIsSlowOrBeforeTheFirstLoadShowsAList() throws Exception {
		SecondHotMicroBlog hot = open();
		final ListView list = (ListView) hot.findViewById(R.id.hottimeline);
		// The week button is tapped while the store is held. The list must keep its old rows until
		// the app's thread posts the new ones.
		assertTrue(listUnchangedTillPosted(list, hot.findViewById(R.id.button_1week)::performClick));
		waitFor("one week", () -> list.isEnabled());
		assertEquals("[old news (2), fresh news (1)]", rows(list).toString());

		final ActivityController<SecondHotMicroBlog> early = Robolectric.buildActivity(SecondHotMicroBlog.class);
		// The six-hour tap comes while the store is still held, so it lands before the first load
		// can finish. Its result is not asserted.
		returnsWhileServerBusy(() -> early.setup().get().findViewById(R.id.button_6hour).performClick()); // before the first load comes
		final ListView list2 = (ListView) early.get().findViewById(R.id.hottimeline);
		// Whichever load ends last, the list must end up enabled and with an adapter.
		waitFor("the list", () -> list2.isEnabled() && list2.getAdapter() != null);
	}

	@Test
	public void aReplyAfterLongPressingAPostWithoutARootIsNoRootReply() throws Exception {
		SecondHotMicroBlog hot = open();
		long ann = store.lookup("ann", false).id;
		// Status "re" is made with fresh as its last argument. The assertion below counts it
		// toward fresh's reposts, making fresh (2).
		long repost = store.addStatus(ann, "re", null, null, null, null, fresh);
		store.retweet(store.lookup("cat", false).id, repost);
		hot.findViewById(R.id.button_1hour).performClick();
		final ListView list = (ListView) hot.findViewById(R.id.hottimeline);
		waitFor("the repost", () -> list.isEnabled() && list.getAdapter().getCount() == 2);
		assertEquals("[fresh news (2), re (1)]", rows(list).toString());
		View row = list.getAdapter().getView(1, null, list);
		// Long-pressing "re" first makes the check cover a reply on fresh that follows a press on
		// another row.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		row = list.getAdapter().getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		row.findViewById(R.id.button1).performClick();
		// The default of true makes a missing extra fail just as a true value would.
		assertEquals(false, shadowOf(hot).getNextStartedActivity().getBooleanExtra("rootreply", true));
	}
}
