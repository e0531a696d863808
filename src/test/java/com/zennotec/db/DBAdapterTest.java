/*
 * Stores two timeline rows for one user in the app's database under Robolectric, then checks that
 * both paging ids come from the newer row, "12", not the older one.
 */
package com.zennotec.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	@Test
	public void theNewestStoredTimelineGivesItsMicroblogIdForPaging() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		db.insertTimeline("alice", "11", "{\"id\":11}");
		db.insertTimeline("alice", "12", "{\"id\":12}");
		assertEquals("12", db.getmax_idforTimeline("alice"));
		assertEquals("12", db.getsince_idforTimeline("alice"));
		db.close();
	}
}
