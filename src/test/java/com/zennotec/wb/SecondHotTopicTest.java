/*
 * Posts #rain# in three statuses and #sun# in two, then opens SecondHotTopic. It checks that the
 * more used topic comes first and that a tap starts SecondSearch with the topic as "keyword". That
 * search screen is then built from the intent and must list the three rain statuses, newest first.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.ListView;

public class SecondHotTopicTest extends ServerTest {

	@Test
	public void mostUsedTopicFirstAndATapSearchesItsStatuses() throws Exception {
		long ann = signIn("ann", "pw", "Ann");
		store.addStatus(ann, "about #rain# today");
		store.addStatus(ann, "#sun# is out");
		store.addStatus(ann, "more #rain# and #sun#");
		store.addStatus(ann, "still #rain#");

		// The screen is opened with an empty "Logininfo" extra.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), SecondHotTopic.class).putExtra("Logininfo", "");
		SecondHotTopic hot = Robolectric.buildActivity(SecondHotTopic.class, open).setup().get();
		final ListView list = (ListView) hot.findViewById(R.id.hottopictimeline);
		waitFor("the topics", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("#rain#", ((Map<?, ?>) list.getAdapter().getItem(0)).get("topicname"));
		assertEquals("#sun#", ((Map<?, ?>) list.getAdapter().getItem(1)).get("topicname"));

		list.performItemClick(null, 0, 0);
		Intent search = shadowOf(hot).getNextStartedActivity();
		assertEquals("#rain#", search.getStringExtra("keyword"));
		SecondSearch found = Robolectric.buildActivity(SecondSearch.class, search).setup().get();
		final ListView statuses = (ListView) found.findViewById(R.id.searchmicroblogtimeline);
		waitFor("the statuses", () -> statuses.getAdapter() != null);
		// The message shows the found texts if the count is wrong.
		assertEquals(SecondSearchTest.texts(statuses).toString(), 3, statuses.getAdapter().getCount());
		// "still #rain#" was added last, so it is the newest.
		assertEquals("still #rain#", SecondSearchTest.texts(statuses).get(0));
	}
}
