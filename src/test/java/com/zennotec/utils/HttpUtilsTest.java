package com.zennotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

import com.zennotec.wb.ServerTest;


/**
 * Checks HttpUtils against the test server. A GET answered with an error status yields an empty
 * string, an unresolvable host raises IOException, and a status the server lacks yields null.
 */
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
	public void aStatusTheServerLacksGivesNoOriginal() throws Exception {
		HashMap<String, Object> cache = new HashMap<String, Object>();
		assertNull(HttpUtils.getOneTimelineinreplystatusid("7", "", cache));
		// The cache map passed in stays empty when nothing is found.
		assertTrue(cache.isEmpty());
	}
}
