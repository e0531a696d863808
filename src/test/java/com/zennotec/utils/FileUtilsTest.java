/*
 * Round-trips a user's timeline cache through FileUtils in a JUnit temporary folder.
 * Constant.photocacheDir is pointed there and restored in finally, because it is a static that
 * other tests share.
 */
package com.zennotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aWrittenTimelineIsReadBackPerUserAsJsonText() throws Exception {
		String dir = Constant.photocacheDir;
		Constant.photocacheDir = tmp.getRoot() + "/";
		try {
			ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			// Rows are built for ids 2 then 1, each with a JSON timeline and avatar bytes. They
			// come back in the same order, with each timeline given as its JSON text.
			for (int i = 2; i > 0; i--) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("one_timeline", new JSONObject("{\"id\":" + i + ",\"text\":\"s" + i + "\"}"));
				row.put("USER_profile_image_url", new byte[] { 1, 2 });
				rows.add(row);
			}
			FileUtils.writeTimeLines("42", rows);
			ArrayList<HashMap<String, Object>> back = FileUtils.readTimeLines("42");
			assertEquals(2, back.size());
			assertEquals("{\"id\":2,\"text\":\"s2\"}", back.get(0).get("one_timeline"));
			assertEquals("{\"id\":1,\"text\":\"s1\"}", back.get(1).get("one_timeline"));
			// Another user id has no cache, so the read gives null rather than an empty list.
			assertNull(FileUtils.readTimeLines("43"));

			// Writing an empty list keeps the two old rows; only deleteTimeLinesCache removes
			// them.
			FileUtils.writeTimeLines("42", new ArrayList<HashMap<String, Object>>());
			assertEquals(2, FileUtils.readTimeLines("42").size());
			FileUtils.deleteTimeLinesCache("42");
			assertNull(FileUtils.readTimeLines("42"));
		} finally {
			Constant.photocacheDir = dir;
		}
	}
}
