package com.zennotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import com.zennotec.wb.ServerTest;

import server.MicroblogServer;

public class HttpUtilsTest extends ServerTest {

	@Test
	public void anErrorStatusGivesAnEmptyAnswer() throws Exception {
		assertEquals("", HttpUtils.getResponseFromGetUrl("http://microblog.example/api/iphone/showuser.php?username=nobody", "", null));
	}

	@Test(expected = IOException.class)
	public void anUnreachableServerThrows() throws Exception {
		HttpUtils.getResponseFromGetUrl("http://unknown.host.invalid/x", "", null);
	}

	@Test
	public void theOriginalOfAReplyIsFetchedOnceThenTakenFromTheCache() throws Exception {
		long id = signIn("alice", "secret", "Alice");
		long status = store.addStatus(id, "原文");
		HashMap<String, Object> cache = new HashMap<String, Object>();
		JSONObject one = HttpUtils.getOneTimelineinreplystatusid("" + status, "", cache);
		assertEquals("原文", one.getString("text"));
		assertTrue(cache.containsKey("" + status));
		MicroblogServer.reset();
		assertEquals("原文", HttpUtils.getOneTimelineinreplystatusid("" + status, "", cache).getString("text"));
		assertNull(HttpUtils.getOneTimelineinreplystatusid("" + (status + 1), "", new HashMap<String, Object>()));
	}
}
