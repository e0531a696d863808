/*
 * Tests private messages: the IndexShortMessage box with its inbox, outbox and per-message
 * buttons, and the SecondPostPrivateMessage send screen. openBox waits until the box's list is
 * visible, and row and tap work on laid-out rows so that views inside a row can be found and
 * clicked. openSend fills in a receiver and text, and send waits for a new toast and returns its
 * text. The tests move between users by changing the session cookie, and follow relations decide
 * whether a message may be sent.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotec.utils.Constant;
import com.zennotec.utils.StringUtils;

/** Private messages: IndexShortMessage (inbox, outbox, a message's buttons) and SecondPostPrivateMessage. */
public class PrivateMessageTest extends ServerTest {

	private IndexShortMessage openBox() throws Exception {
		final IndexShortMessage box = Robolectric.buildActivity(IndexShortMessage.class).setup().get();
		// Data arrives asynchronously; the list only becomes visible once it has loaded.
		waitFor("the inbox", () -> box.findViewById(R.id.showmessagetimeline).getVisibility() == View.VISIBLE);
		return box;
	}

	/** Row i of a list, laid out. */
	private static View row(Activity a, int listId, int i) {
		return laidOutRow((ListView) a.findViewById(listId), i);
	}

	private static String text(Activity a, int i, int id) {
		return ((TextView) row(a, R.id.showmessagetimeline, i).findViewById(id)).getText().toString();
	}

	private static int count(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getCount();
	}

	private static void tap(Activity a, int listId, int i) {
		ListView list = (ListView) a.findViewById(listId);
		// Passes the row's view, position and id as a real click would, so the listener can reach
		// views inside that row.
		list.performItemClick(row(a, listId, i), i, list.getItemIdAtPosition(i));
	}

	private static SecondPostPrivateMessage openSend(String receiver, String text) {
		SecondPostPrivateMessage send = Robolectric
				.buildActivity(SecondPostPrivateMessage.class, new Intent().putExtra("receiver", receiver)).setup().get();
		((EditText) send.findViewById(R.id.edit_privatemessage)).getText().append(text);
		return send;
	}

	/** Sends and returns the message the screen shows. */
	private static String send(SecondPostPrivateMessage send) throws Exception {
		// Counting toasts first keeps an earlier toast with the same text from ending the wait.
		int shown = ShadowToast.shownToastCount();
		send.findViewById(R.id.button_postprivate).performClick();
		waitFor("the answer", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void sentMessageShowsInTheInboxAndTheOutbox() throws Exception {
		long bob = store.addUser("bob", "bob123", "Bob");
		long alice = signIn("alice", "secret", "Alice");
		// Bob must follow Alice before she can message him, as the refusal for a non-follower
		// shows later.
		store.follow(bob, alice);
		final SecondPostPrivateMessage screen = openSend("bob", "hello bob");
		screen.findViewById(R.id.button_postprivate).performClick();
		// The progress dialog is already showing right after the click, so sending does not block
		// the UI thread.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // sending goes on while the progress shows
		waitFor("the answer", () -> screen.isFinishing());
		assertEquals("发送私信成功", ShadowToast.getTextOfLatestToast());
		assertEquals(alice, store.messagesTo(bob).get(0).senderId);

		final IndexShortMessage box = openBox();
		// Alice's inbox is empty: its one row is the footer.
		assertEquals(1, count(box, R.id.showmessagetimeline)); // the inbox: only the footer
		ListView lv = (ListView) box.findViewById(R.id.showmessagetimeline);
		assertTrue(listUnchangedTillPosted(lv, box.findViewById(R.id.button_sender)::performClick));
		// The outbox holds the sent message plus the footer, and its row shows the receiver's
		// name.
		waitFor("the outbox", () -> count(box, R.id.showmessagetimeline) == 2);
		assertEquals("hello bob", text(box, 0, R.id.short_info));
		assertEquals("Bob", text(box, 0, R.id.short_sender));

		// Signing Bob in through the store and storing his session makes the next box Bob's, where
		// the message shows Alice as sender.
		loginPrefs().edit()
				.putString(StringUtils.SHARE_LOGIN_COOKIE, "NTES_SESS=" + store.signIn("bob", "bob123") + ";").commit();
		IndexShortMessage inbox = openBox();
		assertEquals("hello bob", text(inbox, 0, R.id.short_info));
		assertEquals("Alice", text(inbox, 0, R.id.short_sender));
	}

	@Test
	public void moreFetchesOlderMessages() throws Exception {
		long bob = store.addUser("bob", "bob123", "Bob");
		long alice = signIn("alice", "secret", "Alice");
		for (int i = 1; i <= 12; i++)
			store.addMessage(bob, alice, "m" + i);
		final IndexShortMessage box = openBox();
		// 12 messages give a first page of 10 plus the footer, newest (m12) first.
		assertEquals(11, count(box, R.id.showmessagetimeline));
		assertEquals("m12", text(box, 0, R.id.short_info));
		// The footer's first child is the control that fetches older messages.
		View footer = ((ViewGroup) row(box, R.id.showmessagetimeline, 10)).getChildAt(0);
		assertTrue(listUnchangedTillPosted((ListView) box.findViewById(R.id.showmessagetimeline), footer::performClick));
		// 12 messages plus the footer make 13, with m3 at row 9 and m1 at row 11.
		waitFor("older messages", () -> count(box, R.id.showmessagetimeline) == 13);
		assertEquals("m3", text(box, 9, R.id.short_info));
		assertEquals("m1", text(box, 11, R.id.short_info));
	}

	@Test
	public void aMessagesButtonsReplyShowTheSenderAndDelete() throws Exception {
		long bob = store.addUser("bob", "bob123", "Bob");
		long alice = signIn("alice", "secret", "Alice");
		store.addMessage(bob, alice, "hi alice");
		IndexShortMessage box = openBox();
		// Tapping a message shows its button group: button1 replies, button2 opens the sender's
		// profile, button3 deletes.
		tap(box, R.id.showmessagetimeline, 0);
		View buttons = row(box, R.id.showmessagetimeline, 0).findViewById(R.id.buttongroup);
		assertEquals(View.VISIBLE, buttons.getVisibility());

		buttons.findViewById(R.id.button1).performClick();
		Intent reply = shadowOf(box).getNextStartedActivity();
		assertEquals(SecondPostPrivateMessage.class.getName(), reply.getComponent().getClassName());
		assertEquals("bob", reply.getStringExtra("receiver"));
		buttons.findViewById(R.id.button2).performClick();
		Intent profile = shadowOf(box).getNextStartedActivity();
		assertEquals(IndexUserInfo.class.getName(), profile.getComponent().getClassName());
		// The profile gets the sender's id as a string.
		assertEquals("" + bob, profile.getStringExtra("userid"));

		assertTrue(returnsWhileServerBusy(buttons.findViewById(R.id.button3)::performClick)); // not on the UI thread
		waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.messagesTo(alice).isEmpty());
		// Deleting removes the message from the receiver's inbox only; deleting it again is
		// refused.
		assertEquals(1, store.messagesFrom(bob).size()); // still in the sender's outbox
		buttons.findViewById(R.id.button3).performClick();
		waitFor("the refusal", () -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void topButtonAndMenuOpenTheirScreens() throws Exception {
		signIn("alice", "secret", "Alice");
		IndexShortMessage box = openBox();
		box.findViewById(R.id.button_postprivatemessage).performClick();
		assertEquals(SecondPostPrivateMessage.class.getName(), started(box));
		// Menu items 7 and 1 start screens; 5 and 6 raise alerts told apart by their titles.
		shadowOf(box).clickMenuItem(7);
		assertEquals(SecondPostPrivateMessage.class.getName(), started(box));
		shadowOf(box).clickMenuItem(1);
		assertEquals(PostMessage.class.getName(), started(box));
		shadowOf(box).clickMenuItem(4);
		assertEquals(SecondSearch.class.getName(), started(box));
		shadowOf(box).clickMenuItem(5);
		assertEquals(box.getString(R.string.alert_dialog_two_buttons_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(box).clickMenuItem(6);
		assertEquals(box.getString(R.string.alert_dialog_two_buttons_title2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void eachRefusalGetsItsOwnMessage() throws Exception {
		store.addUser("carol", "carol123", "Carol");
		long alice = signIn("alice", "secret", "Alice");
		SecondPostPrivateMessage screen = openSend("carol", "");
		// Each case gets its own toast: empty text, unknown receiver, a receiver who does not
		// follow the sender, and an invalid session.
		assertEquals("私信内容为空", send(screen));
		assertEquals("发送私信失败，收信人不存在或已删除", send(openSend("nobody", "hi")));
		assertEquals("发送私信失败，收信人没有关注您或您给自己发信", send(openSend("carol", "hi")));
		loginPrefs().edit().putString(StringUtils.SHARE_LOGIN_COOKIE, "NTES_SESS=gone;").commit();
		screen = openSend("carol", "hi");
		assertEquals("发送私信失败，您的帐号无效或未开通微博", send(screen));
		// A refused send keeps the screen open and stores nothing.
		assertFalse(screen.isFinishing());
		assertTrue(store.messagesFrom(alice).isEmpty());
	}

	@Test
	public void typingOrPastingPastTheLimitKeepsTheTextAtTheLimit() {
		StringBuilder sb = new StringBuilder();
		// TEXT_MAX characters fill the field; one more typed character is dropped and the cursor
		// stays at the end.
		for (int i = 0; i < Constant.TEXT_MAX; i++)
			sb.append('字');
		EditText edit = (EditText) openSend("bob", sb.toString()).findViewById(R.id.edit_privatemessage);
		edit.getText().append("多");
		assertEquals(sb.toString(), edit.getText().toString());
		assertEquals(Constant.TEXT_MAX, edit.getSelectionStart());
		edit.setSelection(3);
		// A paste in the middle is dropped whole and the cursor stays at 3.
		edit.getText().insert(3, "一段粘贴的文字");
		assertEquals(sb.toString(), edit.getText().toString());
		assertEquals(3, edit.getSelectionStart());
	}

	@Test
	public void receiverPickerReturnsTheChosenFollowerAndKeepsTheDraft() throws Exception {
		long alice = signIn("alice", "secret", "Alice");
		store.follow(store.addUser("bob", "bob123", "Bob"), alice);
		store.follow(store.addUser("carol", "carol123", "Carol"), alice);
		store.addUser("dave", "dave123", "Dave");
		SecondPostPrivateMessage screen = openSend("", "draft");
		// Five characters of "draft" leave 163 - 5 = 158.
		assertEquals("" + (163 - 5), ((TextView) screen.findViewById(R.id.text_postprivatenumtip)).getText().toString());
		// Tapping the receiver closes this screen and starts SelectPerson.
		screen.findViewById(R.id.text_receiver).performClick();
		assertTrue(screen.isFinishing());
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(SelectPerson.class.getName(), pick.getComponent().getClassName());

		final SelectPerson picker = Robolectric.buildActivity(SelectPerson.class, pick).setup().get();
		// Only Alice's followers are listed, Bob and Carol but not Dave, with Carol first.
		waitFor("the followers", () -> count(picker, R.id.selectpersontimeline) == 2);
		assertEquals("carol", ((TextView) row(picker, R.id.selectpersontimeline, 0).findViewById(R.id.search_name))
				.getText().toString());
		tap(picker, R.id.selectpersontimeline, 1);
		Intent back = shadowOf(picker).getNextStartedActivity();
		assertEquals(SecondPostPrivateMessage.class.getName(), back.getComponent().getClassName());

		// Row 1, Bob, comes back as the receiver with the draft and its counter kept.
		screen = Robolectric.buildActivity(SecondPostPrivateMessage.class, back).setup().get();
		assertEquals("bob", ((EditText) screen.findViewById(R.id.edit_receiver)).getText().toString());
		assertEquals("draft", ((EditText) screen.findViewById(R.id.edit_privatemessage)).getText().toString());
		assertEquals("" + (163 - 5), ((TextView) screen.findViewById(R.id.text_postprivatenumtip)).getText().toString());
	}
}
