/*
 * Plain input-to-output checks of StringUtils: picture URLs in status text, the link text of a
 * source, HTML entities, proxied avatar URLs and JSON parsing.
 */
package com.zennotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void pictureUrlIsFoundInAStatusAndTakenOutOfItsText() {
		String text = "看这张图http://pic.news.example/p/3.jpg";
		assertEquals("http://pic.news.example/p/3.jpg", StringUtils.getPicURL(text));
		assertEquals("看这张图", StringUtils.getTextContentwithoutPicURL(text));
		// The trailing comma is not part of the URL found. A URL without a picture ending gives an
		// empty string, and null text also gives an empty string, not null.
		assertEquals("http://t.163.com/a.png", StringUtils.getPicURL("x http://t.163.com/a.png, y"));
		assertEquals("", StringUtils.getPicURL("no picture http://t.163.com/page"));
		assertEquals("", StringUtils.getPicURL(null));
	}

	@Test
	public void sourceNameAndEntitiesAreDecoded() {
		assertEquals("网页", StringUtils.getTextFromURL("<a href=\"http://t.163.com\">网页</a>"));
		assertEquals("a<b & \"c\"", StringUtils.decodeHtml("a&lt;b &amp; &quot;c&quot;"));
	}

	@Test
	public void proxiedAvatarUrlGivesTheRealOne() {
		String real = StringUtils.PROFILE_IMG_URLSUFFIX + "/avatar/1.png";
		// The download prefix is stripped, and a URL that is already real comes back unchanged.
		assertEquals(real, StringUtils.getRealImgUrl(StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX + real));
		assertEquals(real, StringUtils.getRealImgUrl(real));
	}

	@Test
	public void badJsonGivesNullAndBlankIsNotFine() throws Exception {
		// Text that is not JSON gives null. isFine rejects the literal text null and blank text
		// but accepts 0.
		assertNull(StringUtils.StringToJson("<html>"));
		assertEquals(7, StringUtils.StringToJson("{\"id\":7}").getInt("id"));
		assertFalse(StringUtils.isFine("null"));
		assertFalse(StringUtils.isFine(" "));
		assertTrue(StringUtils.isFine("0"));
	}
}
