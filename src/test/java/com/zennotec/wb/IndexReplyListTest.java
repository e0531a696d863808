/*
 * Tests the comment list of one status. Each test starts IndexReplyList with the status id,
 * author, text and reply flags as extras, waits for its adapter, and reads rows through
 * laidOutRow. The list holds a header at position 0 and a footer at the end, so the comment count
 * is the adapter count minus 2. The cases cover paging, leaving before the first page, commenting
 * from the header, a tapped comment's buttons, and the menu.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import server.Store;

public class IndexReplyListTest extends ServerTest {

	/**
	 * These are the extras the screen is started with. orgn_name and orgn_text are fixed to Bob
	 * and first, matching the statuses the tests add.
	 */
	private static Intent intent(long statusId, boolean rootreply) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndexReplyList.class);
		intent.putExtra("orgn_id", "" + statusId);
		intent.putExtra("orgn_name", "Bob");
		intent.putExtra("orgn_text", "first");
		intent.putExtra("replytype", "0");
		intent.putExtra("rootreply", rootreply);
		return intent;
	}

	private IndexReplyList open(long statusId, boolean rootreply) throws Exception {
		final IndexReplyList list = Robolectric.buildActivity(IndexReplyList.class, intent(statusId, rootreply)).setup().get();
		// The test waits until an adapter is set, which it treats as the first page being in.
		waitFor("the comments", () -> list(list).getAdapter() != null);
		return list;
	}

	private static ListView list(IndexReplyList a) {
		return (ListView) a.findViewById(R.id.timeline);
	}


	/**
	 * A hidden field reads as an empty string, so a test can tell an absent field from a shown
	 * one.
	 */
	private static String text(View row, int id) {
		TextView t = (TextView) row.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	@Test
	public void listsTheCommentsTenAtATimeAndMoreAppendsOlderOnes() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		long status = store.addStatus(bob, "first");
		// Twelve comments alternate between user 1 and bob, with the even ones bob's, so comment
		// 12 is bob's.
		for (int i = 1; i <= 12; i++)
			store.addComment(i % 2 == 0 ? bob : 1, status, "comment " + i);

		final IndexReplyList a = open(status, false);
		ListView lv = list(a);
		// Only ten of the twelve come on the first page, and row 1 holds comment 12.
		assertEquals(10, lv.getAdapter().getCount() - 2);
		View first = laidOutRow(lv, 1);
		assertEquals("Bob", text(first, R.id.name));
		assertEquals("comment 12", text(first, R.id.text));
		assertTrue("the time shows", text(first, R.id.created_at).length() > 0);

		// The footer's first child is the control that loads older comments.
		View footer = ((ViewGroup) laidOutRow(lv, lv.getAdapter().getCount() - 1)).getChildAt(0);
		assertTrue(listUnchangedTillPosted(lv, footer::performClick));
		waitFor("older comments", () -> list(a).getAdapter().getCount() - 2 == 12);
		// After the second page, row 12 is the oldest comment, comment 1.
		assertEquals("comment 1", text(laidOutRow(lv, 12), R.id.text));

		((ViewGroup) laidOutRow(lv, lv.getAdapter().getCount() - 1)).getChildAt(0).performClick();
		// Asking once more with nothing older leaves the count at 12 and shows a toast.
		waitFor("the end", () -> "没有新的回复了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, lv.getAdapter().getCount() - 2);
	}

	@Test
	public void leavingBeforeTheCommentsArriveBreaksNothing() throws Exception {
		signIn("alice", "secret", "Alice");
		long status = store.addStatus(1, "first");
		store.addComment(1, status, "a comment");
		final ActivityController<IndexReplyList> c = Robolectric.buildActivity(IndexReplyList.class, intent(status, false));
		// Setup and destroy run while the server is held busy, so the screen is gone before any
		// page arrives. The wait below shows the loader still finishes on the destroyed screen.
		returnsWhileServerBusy(() -> c.setup().destroy()); // the screen goes before its first page comes
		waitFor("the loader's end", () -> list(c.get()).getAdapter() != null);
	}

	@Test
	public void commentingFromTheHeaderReachesTheServer() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		long status = store.addStatus(bob, "first");
		IndexReplyList a = open(status, true); // as the lists send it for a reply: "@author " leads

		// The header shows the status in the title colour, and tapping it opens PostMessage.
		View header = laidOutRow(list(a), 0);
		assertEquals(a.getResources().getColor(R.color.color_title),
				((TextView) ((ViewGroup) header).getChildAt(0)).getCurrentTextColor());
		header.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PostMessage.class.getName(), next.getComponent().getClassName());
		PostMessage post = Robolectric.buildActivity(PostMessage.class, next).setup().get();
		EditText edit = (EditText) post.findViewById(R.id.edit_postmessage);
		assertEquals("@Bob ", edit.getText().toString());
		edit.append("nice");
		post.findViewById(R.id.button_postmessage).performClick();
		// The store records the comment, and inTimeline being false shows it did not enter the
		// timeline.
		waitFor("the comment", () -> store.comments(status).size() == 1);

		Store.Status c = store.comments(status).get(0);
		assertEquals("@Bob nice", c.text);
		assertEquals(false, c.inTimeline);
	}

	@Test
	public void aTappedCommentOffersAReplyToItsAuthorAndTheirProfile() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "pw", "Bob");
		long carol = store.addUser("carol", "pw", "Carol");
		long status = store.addStatus(bob, "first");
		store.addComment(carol, status, "hello");
		IndexReplyList a = open(status, false);
		ListView lv = list(a);

		View comment = laidOutRow(lv, 1);
		// Tapping a comment row shows its button group. button1 replies to the comment's author,
		// carol, while orgn_id stays the status id.
		lv.performItemClick(comment, 1, lv.getItemIdAtPosition(1));
		assertEquals(View.VISIBLE, comment.findViewById(R.id.buttongroup).getVisibility());
		comment.findViewById(R.id.button1).performClick();
		Intent reply = shadowOf(a).getNextStartedActivity();
		assertEquals(PostMessage.class.getName(), reply.getComponent().getClassName());
		PostMessage post = Robolectric.buildActivity(PostMessage.class, reply).setup().get();
		assertEquals("@Carol ", ((EditText) post.findViewById(R.id.edit_postmessage)).getText().toString());
		assertEquals("" + status, reply.getStringExtra("orgn_id"));

		// The row is tapped again before button4, which opens carol's profile by user id and name.
		lv.performItemClick(comment, 1, lv.getItemIdAtPosition(1));
		comment.findViewById(R.id.button4).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(IndexUserInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals("" + carol, profile.getStringExtra("userid"));
		assertEquals("carol", profile.getStringExtra("username"));
	}

	@Test
	public void theMenuOpensWritingMessagesSearchAndTheExitQuestion() throws Exception {
		signIn("alice", "secret", "Alice");
		IndexReplyList a = open(store.addStatus(1, "first"), false);
		// Write, private message, Search (IndexReplyList's MENU_* ids)
		int[] items = { Menu.FIRST, Menu.FIRST + 6, Menu.FIRST + 3 };
		// items and opened are paired by index.
		Class<?>[] opened = { PostMessage.class, SecondPostPrivateMessage.class, SecondSearch.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			assertEquals(opened[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(a).clickMenuItem(Menu.FIRST + 5); // Exit
		assertEquals(a.getString(R.string.alert_dialog_two_buttons_title2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
