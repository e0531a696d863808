/*
 * Robolectric tests of IndexReplyMe, the screen that lists statuses mentioning the signed-in user,
 * run against the test server after each test fills its store. Each test builds the activity and
 * waits until the timeline ListView has an adapter. It then drives the header (refresh), the
 * footer (older page), a row tap and a row long-press, and checks rows, started intents, store
 * state and toasts. The list has a header at position 0 and a footer at the end, so data rows
 * start at position 1 and the data count is the adapter count minus 2.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class IndexReplyMeTest extends ServerTest {


	/**
	 * Rows are Maps, and concatenating with "" turns a missing "text" value into the string "null"
	 * instead of throwing.
	 */
	private static String text(ListView lv, int position) {
		return "" + ((Map<?, ?>) lv.getItemAtPosition(position)).get("text");
	}

	@Test
	public void showsMentionsRefreshPutsNewerOnTopAndMoreAppendsOlder() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		store.addStatus(bob, "not for her");
		// Twelve mentions plus the one status above that is not a mention, which should never be
		// listed.
		for (int i = 1; i <= 12; i++)
			store.addStatus(bob, "hi @alice " + i);
		final IndexReplyMe me = Robolectric.buildActivity(IndexReplyMe.class).setup().get();
		final ListView lv = (ListView) me.findViewById(R.id.timeline);
		waitFor("the mentions", () -> lv.getAdapter() != null);
		// The first page holds 10 of the 12 mentions, newest first, so position 1 shows "hi @alice
		// 12".
		assertEquals(10, lv.getAdapter().getCount() - 2);
		assertEquals("hi @alice 12", ((TextView) laidOutRow(lv, 1).findViewById(R.id.text)).getText().toString());

		// This status is added after the first load and spells the name with a capital A; the
		// refresh below is still expected to bring it.
		store.addStatus(bob, "again @Alice");
		View header = laidOutRow(lv, 0);
		assertEquals(me.getResources().getColor(R.color.color_title),
				((TextView) ((ViewGroup) header).getChildAt(0)).getCurrentTextColor());
		// The header click must leave the list as it is until the fetched rows are posted.
		assertTrue(listUnchangedTillPosted(lv, header::performClick));
		// The 10 rows shown plus the one new mention make 11, with the new one on top and the
		// previous top pushed down to position 2.
		waitFor("the refresh", () -> lv.getAdapter().getCount() - 2 == 11);
		assertEquals("again @Alice", text(lv, 1));
		assertEquals("hi @alice 12", text(lv, 2));

		View footer = ((ViewGroup) laidOutRow(lv, lv.getAdapter().getCount() - 1)).getChildAt(0);
		assertTrue(listUnchangedTillPosted(lv, footer::performClick));
		// The older page brings the last two mentions, 11 + 2 = 13, so the oldest sits at position
		// 13 and "not for her" is never among them.
		waitFor("older mentions", () -> lv.getAdapter().getCount() - 2 == 13);
		assertEquals("hi @alice 1", text(lv, 13));
	}

	@Test
	public void aTapOpensTheStatusAndALongPressOffersItsButtons() throws Exception {
		final long alice = signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		final long status = store.addStatus(bob, "hi @alice");
		store.addComment(bob, status, "a comment");
		final IndexReplyMe me = Robolectric.buildActivity(IndexReplyMe.class).setup().get();
		final ListView lv = (ListView) me.findViewById(R.id.timeline);
		waitFor("the mentions", () -> lv.getAdapter() != null);
		View item = laidOutRow(lv, 1);

		// Tapping data position 1 opens MessageDetails, carrying the status text as an extra.
		lv.performItemClick(item, 1, lv.getItemIdAtPosition(1));
		Intent details = shadowOf(me).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("hi @alice", details.getStringExtra("text"));

		lv.getOnItemLongClickListener().onItemLongClick(lv, item, 1, lv.getItemIdAtPosition(1));
		assertEquals(View.VISIBLE, item.findViewById(R.id.buttongroup).getVisibility());
		// The count in the reply button's label matches the single comment added above.
		assertEquals("回复(1)", ((Button) item.findViewById(R.id.button1)).getText().toString());
		item.findViewById(R.id.button1).performClick();
		Intent comments = shadowOf(me).getNextStartedActivity();
		assertEquals(IndexReplyList.class.getName(), comments.getComponent().getClassName());
		assertEquals("" + status, comments.getStringExtra("orgn_id"));

		lv.getOnItemLongClickListener().onItemLongClick(lv, item, 1, lv.getItemIdAtPosition(1));
		assertTrue(returnsWhileServerBusy(() -> { // the request must not hold the UI thread
			item.findViewById(R.id.button3).performClick();
			try {
				Thread.sleep(300); // the button's task hands its work to the UI thread
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idle();
		}));
		// The test goes on only when the store holds the favourite and the latest toast is the
		// success message.
		waitFor("the favourite", () -> store.favourited(alice, status) && "收藏微博成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void leavingDuringARefreshBreaksNothing() throws Exception {
		signIn("alice", "secret", "Alice");
		store.addStatus(store.addUser("bob", "pw", "Bob"), "hi @alice");
		// The controller is kept so the test can destroy the activity while a refresh is running.
		final ActivityController<IndexReplyMe> c = Robolectric.buildActivity(IndexReplyMe.class).setup();
		final ListView lv = (ListView) c.get().findViewById(R.id.timeline);
		waitFor("the mentions", () -> lv.getAdapter() != null);
		final View header = laidOutRow(lv, 0);
		returnsWhileServerBusy(() -> { // the screen goes before the refresh comes
			header.performClick();
			c.destroy();
		});
		// The refresh counts as finished once the header's first child reads "刷新". The test passes
		// only if this happens after the activity has been destroyed.
		waitFor("the refresh's end", () -> "刷新".equals(((TextView) ((ViewGroup) header).getChildAt(0)).getText().toString()));
	}
}
