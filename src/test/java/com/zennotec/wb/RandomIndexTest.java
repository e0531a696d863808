/*
 * Exercises the RandomIndex timeline against the test server that ServerTest resets for each test.
 * open builds the screen and returns once its list has an adapter, and texts reads each row's
 * "text" value with footer rows left out. The first test checks the first page, a refresh started
 * from menu item 2, and the footer's "more" button. The second checks the long-press row buttons
 * and a favourite whose request runs off the UI thread. The third checks that a refresh finishing
 * after the screen is destroyed throws nothing.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

public class RandomIndexTest extends ServerTest {

	static RandomIndex open() throws Exception {
		final RandomIndex random = Robolectric.buildActivity(RandomIndex.class).setup().get();
		final ListView list = (ListView) random.findViewById(R.id.randomtimeline);
		// The wait runs the main looper until the app's thread has set the adapter, so callers can
		// read rows as soon as open returns.
		waitFor("the statuses", () -> list.getAdapter() != null);
		return random;
	}

	/** The status texts of the rows, top first (the footer excluded). */
	static List<String> texts(ListView list) {
		List<String> out = new ArrayList<String>();
		// The bound skips the footer rows at the end. For example, 31 adapter items with one
		// footer read positions 0 to 29.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			out.add("" + ((Map<?, ?>) list.getAdapter().getItem(i)).get("text"));
		return out;
	}

	@Test
	public void newestThirtyThenMoreAppendedAndRefreshPutsOnlyNewOnTop() throws Exception {
		long ann = signIn("ann", "pw", "Ann");
		// Thirty-two statuses fill one page of 30 and leave two older ones, s2 and s1, for "more"
		// to fetch.
		for (int i = 1; i <= 32; i++)
			store.addStatus(ann, "s" + i);
		RandomIndex random = open();
		final ListView list = (ListView) random.findViewById(R.id.randomtimeline);
		assertEquals(30, texts(list).size());
		assertEquals("s32", texts(list).get(0));
		// Newest first, so the thirtieth row is s32 minus 29, which is s3.
		assertEquals("s3", texts(list).get(29));

		store.addStatus(ann, "s33");
		// Menu item 2 starts the refresh. The helper asserts the adapter's count still matches
		// what the list last saw until the app's thread posts, so the rows are not changed off the
		// UI thread.
		assertTrue(listUnchangedTillPosted(list, () -> shadowOf(random).clickMenuItem(2)));
		// 31 is the 30 rows already shown plus s33, so the refresh adds only the new status and no
		// second copy of the rows already there.
		waitFor("the refresh", () -> texts(list).size() == 31);
		assertEquals("s33", texts(list).get(0));
		assertEquals(31, texts(list).size());

		assertTrue(listUnchangedTillPosted(list, () -> clickMore(list)));
		waitFor("more", () -> texts(list).size() == 33);
		List<String> expected = new ArrayList<String>();
		// The expected list runs s33 down to s1, so the appended page has no duplicates and no
		// gaps.
		for (int i = 33; i >= 1; i--)
			expected.add("s" + i);
		assertEquals(expected, texts(list));
	}

	/** Clicks the footer's "more" button. */
	static void clickMore(ListView list) {
		// The footer is the last adapter position, and its first child is clicked as the "more"
		// button.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		((ViewGroup) footer).getChildAt(0).performClick();
	}

	@Test
	public void longPressShowsTheRowButtonsWithCountsAndFavouriteIsStored() throws Exception {
		long me = signIn("me", "pw", "Me");
		long ann = store.addUser("ann", "x", "Ann");
		long s = store.addStatus(ann, "hello");
		// One comment and one retweet give the reply and repost buttons a count of 1 each.
		store.addComment(me, s, "c1");
		store.retweet(me, s);
		RandomIndex random = open();
		ListView list = (ListView) random.findViewById(R.id.randomtimeline);
		View row = list.getAdapter().getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttongroup).getVisibility());
		assertEquals(random.getString(R.string.text_xreply) + "(1)", ((Button) row.findViewById(R.id.button1)).getText());
		assertEquals(random.getString(R.string.text_xtrans) + "(1)", ((Button) row.findViewById(R.id.button2)).getText());
		final View favourite = row.findViewById(R.id.button3);
		// The paused executor keeps each AsyncTask from running until runAll, so the click itself
		// only queues the favourite.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The store's lock is held while the click, the task and the looper run. A true result
		// means none of them blocked on the server.
		assertTrue(returnsWhileServerBusy(() -> { // the UI thread does not wait for the server
			favourite.performClick();
			tasks.runAll(); // the click's task posts the request to the UI thread
			shadowOf(Looper.getMainLooper()).idle();
		}));
		waitFor("the favourite", () -> store.favourited(me, s));
		// The row is built again and long-pressed again before button4 is clicked, which should
		// open ann's profile.
		row = list.getAdapter().getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		row.findViewById(R.id.button4).performClick();
		assertEquals("ann", shadowOf(random).getNextStartedActivity().getStringExtra("username"));
	}

	@Test
	public void aRefreshEndingAfterTheScreenIsClosedChangesNothing() throws Exception {
		long ann = signIn("ann", "pw", "Ann");
		store.addStatus(ann, "s1");
		ActivityController<RandomIndex> screen = Robolectric.buildActivity(RandomIndex.class).setup();
		final ListView list = (ListView) screen.get().findViewById(R.id.randomtimeline);
		waitFor("the statuses", () -> list.getAdapter() != null);
		PausedExecutorService tasks = new PausedExecutorService();
		// The refresh task queued by the menu click is held here until after the screen is
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		shadowOf(screen.get()).clickMenuItem(2);
		screen.pause().stop().destroy();
		// The test has no assertions: it passes as long as running the refresh and delivering its
		// result to the destroyed activity throw nothing.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
