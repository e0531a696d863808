/*
 * Drives SecondSearch's person and status searches. search builds the screen with an empty
 * "Logininfo", types the keyword and clicks the given button. turn clicks prev or next and waits
 * until the list holds a different adapter object, so every page load must set a new adapter. The
 * tests check the red highlight of the match, a reused row dropping the follow icon, paging ten
 * statuses at a time, and a refused prev on the first page. They also check that a new search, or
 * a screen opened from a topic, starts on the first page.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SecondSearchTest extends ServerTest {

	static List<String> texts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add("" + ((Map<?, ?>) list.getAdapter().getItem(i)).get("search_text"));
		return out;
	}

	private static SecondSearch search(String keyword, int button) {
		// as IndexMore and the lists' Search menu open it
		Intent open = new Intent(RuntimeEnvironment.getApplication(), SecondSearch.class).putExtra("Logininfo", "");
		SecondSearch search = Robolectric.buildActivity(SecondSearch.class, open).setup().get();
		((EditText) search.findViewById(R.id.edit_SearchKeyword)).setText(keyword);
		search.findViewById(button).performClick();
		return search;
	}

	/** Clicks prev or next and waits for the page it brings. */
	private static void turn(SecondSearch search, int button, final ListView list) throws Exception {
		final ListAdapter before = list.getAdapter();
		search.findViewById(button).performClick();
		// The comparison is by reference, so a page that refilled the old adapter would time out
		// here.
		waitFor("the page", () -> list.getAdapter() != before);
	}

	@Test
	public void peopleByKeywordInRedAndATapOpensTheProfile() throws Exception {
		long me = signIn("me", "pw", "Me");
		long alice = store.addUser("alice", "x", "Alice");
		store.follow(me, alice);
		// "malin" contains "ali" and "bob" and "fan" do not, so two people match. The fan makes
		// alice the more followed one.
		store.addUser("malin", "x", "Malin");
		store.addUser("bob", "x", "Bob");
		store.follow(store.addUser("fan", "x", "Fan"), alice);
		SecondSearch search = search("ali", R.id.button_searchuser);
		final ListView people = (ListView) search.findViewById(R.id.searchpersontimeline);
		waitFor("the people", () -> people.getAdapter() != null);
		assertEquals(2, people.getAdapter().getCount());
		TextView name = (TextView) people.getAdapter().getView(0, null, people).findViewById(R.id.search_name);
		assertEquals("alice", name.getText().toString());
		Spanned styled = (Spanned) name.getText();
		ForegroundColorSpan[] red = styled.getSpans(0, styled.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(Color.RED, red[0].getForegroundColor());
		assertEquals(0, styled.getSpanStart(red[0]));
		// One red span over characters 0 to 3 marks the "ali" typed.
		assertEquals(3, styled.getSpanEnd(red[0]));
		// alice's row, followed, reused for malin's, not followed, loses the following mark
		View row = people.getAdapter().getView(0, null, people);
		assertNotNull(((ImageView) row.findViewById(R.id.search_imageico)).getDrawable());
		// Passing alice's row as the convert view binds malin's data into it, and the follow icon
		// set for alice must be cleared.
		people.getAdapter().getView(1, row, people);
		assertNull(((ImageView) row.findViewById(R.id.search_imageico)).getDrawable());

		people.performItemClick(null, 0, 0);
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals("alice", profile.getStringExtra("username"));
		assertEquals("" + alice, profile.getStringExtra("userid"));
	}

	@Test
	public void statusesPageBackAndForthAndATapOpensTheStatus() throws Exception {
		long ann = signIn("ann", "pw", "Ann");
		// Thirteen slots let ids[i] hold the id of "kw i"; slot 0 stays unused.
		long[] ids = new long[13];
		for (int i = 1; i <= 12; i++)
			ids[i] = store.addStatus(ann, "kw " + i);
		store.addStatus(ann, "other");
		SecondSearch search = search("kw", R.id.button_searchmicroblog);
		final ListView statuses = (ListView) search.findViewById(R.id.searchmicroblogtimeline);
		waitFor("the statuses", () -> statuses.getAdapter() != null);
		// Page 1 holds kw 12 down to kw 3; page 2 holds the remaining kw 2 and kw 1.
		assertEquals(10, texts(statuses).size());
		assertEquals("kw 12", texts(statuses).get(0));

		turn(search, R.id.text_next, statuses);
		assertEquals("[kw 2, kw 1]", texts(statuses).toString());
		turn(search, R.id.text_prev, statuses);
		assertEquals(10, texts(statuses).size());
		assertEquals("kw 12", texts(statuses).get(0));
		ListAdapter first = statuses.getAdapter();
		// On page 1, prev only shows the toast, which is checked without waiting, and keeps the
		// same adapter.
		search.findViewById(R.id.text_prev).performClick();
		assertEquals("当前页已经是第一页", ShadowToast.getTextOfLatestToast());
		assertEquals(first, statuses.getAdapter());

		// Position 1 is "kw 11", so the details must carry ids[11]. The tap must return while the
		// store is held.
		assertTrue(returnsWhileServerBusy(() -> statuses.performItemClick(null, 1, 0))); // the UI thread does not wait for the server
		waitFor("the status", () -> shadowOf(search).peekNextStartedActivity() != null);
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(ids[11], new JSONObject(details.getStringExtra("one_timeline")).getLong("id"));

		// a new status search after paging starts at page 1
		turn(search, R.id.text_next, statuses);
		((EditText) search.findViewById(R.id.edit_SearchKeyword)).setText("other");
		// After moving to page 2, the new keyword's search must still come back with its only
		// match, "other".
		turn(search, R.id.button_searchmicroblog, statuses);
		assertEquals("[other]", texts(statuses).toString());
	}

	@Test
	public void aTopicOpenedAfterPagingPeopleShowsTheFirstStatuses() throws Exception {
		long ann = signIn("ann", "pw", "Ann");
		for (int i = 1; i <= 11; i++)
			store.addStatus(ann, "kw " + i);
		SecondSearch people = search("ann", R.id.button_searchuser);
		final ListView list = (ListView) people.findViewById(R.id.searchpersontimeline);
		waitFor("the people", () -> list.getAdapter() != null);
		// Paging the people list first sets up the state the topic screen must not take over.
		turn(people, R.id.text_next, list);
		// as a hot topic opens it
		Intent topic = new Intent(RuntimeEnvironment.getApplication(), SecondSearch.class).putExtra("keyword", "kw");
		SecondSearch search = Robolectric.buildActivity(SecondSearch.class, topic).setup().get();
		final ListView statuses = (ListView) search.findViewById(R.id.searchmicroblogtimeline);
		waitFor("the statuses", () -> statuses.getAdapter() != null);
		assertEquals("kw 11", texts(statuses).get(0));
	}
}
