package com.zennotec.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not in the first commit; written from its callers.
 * Preference names, image URL prefixes, status-text helpers and JSON conversion.
 */
public class StringUtils {
	
	/** Name of the SharedPreferences file that holds the login and the drafts. */
	public static final String SHARE_LOGIN_TAG = "SHARE_LOGIN_TAG";
	public static final String SHARE_LOGIN_USERNAME = "SHARE_LOGIN_USERNAME";
	public static final String SHARE_LOGIN_PASSWORD = "SHARE_LOGIN_PASSWORD";
	public static final String SHARE_LOGIN_COOKIE = "SHARE_LOGIN_COOKIE";
	public static final String SHARE_LOGIN_USERID = "SHARE_LOGIN_USERID";
	public static final String SHARE_LOGIN_INDEXUSERNAME = "SHARE_LOGIN_INDEXUSERNAME";
	public static final String SHARE_LOGIN_SCREEN_NAME = "SHARE_LOGIN_SCREEN_NAME";
	public static final String SHARE_LOGIN_AUTO = "SHARE_LOGIN_AUTO";
	public static final String SHARE_LOGIN_FISRTPHONE = "SHARE_LOGIN_FISRTPHONE";
	/** Draft of the status being written (PostMessage). */
	public static final String SHARE_MICROBLOG_TEXT = "SHARE_MICROBLOG_TEXT";
	/** Draft of the private message being written (SecondPostPrivateMessage). */
	public static final String SHARE_PRIVATEMESSAGE_TEXT = "SHARE_PRIVATEMESSAGE_TEXT";
	/** App version recorded on first run (CheckTipsService). */
	public static final String SHARE_APPVERSION = "SHARE_APPVERSION";
	/** Version of the last notice shown (CheckTipsService). */
	public static final String SHARE_VERSION = "SHARE_VERSION";
	
	/** Put before a profile_image_url path to make the avatar's full URL. */
	public static final String PROFILE_IMG_URLSUFFIX = "http://t.163.com";
	/** Picture proxy: this prefix plus a full URL fetches the picture at that URL. */
	public static final String DOWNLAODPROFILE_IMG_URLSUFFIX = "http://www.news.example/image?url=";
	
	/** Host that serves uploaded status pictures. */
	private static final String PIC_HOST = "pic.news.example";
	/** Where a link on @name and on #topic# leads. */
	private static final String USER_URL = "http://t.news.example/";
	private static final String TOPIC_URL = "http://microblog.example/search?act=search&q=";
	private static final int LINK_COLOR = 0xff2b6bb0;
	
	private static final int LINK_URL = 0;
	private static final int LINK_USER = 1;
	private static final int LINK_TOPIC = 2;
	
	private static final Pattern URL_PATTERN = Pattern.compile(
			"https?://[A-Za-z0-9\\-._~:/?#@!$&*+,;=%]+");
	private static final Pattern LINK_PATTERN = Pattern.compile(
			"(https?://[A-Za-z0-9\\-._~:/?#@!$&*+,;=%]+)"
			+ "|@((?:(?!https?://)[A-Za-z0-9_\\-\\u4e00-\\u9fa5])+)"
			+ "|#([^#\\r\\n]{1,50})#");
	private static final Pattern ENTITY_PATTERN = Pattern.compile(
			"&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});");
	private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
	
	/**
	 * The plain URL of an image: the picture-proxy prefix is removed when present. This is the
	 * key of the image caches. null gives null.
	 */
	public static String getRealImgUrl(String url) {
		if (url != null && url.startsWith(DOWNLAODPROFILE_IMG_URLSUFFIX)) {
			return url.substring(DOWNLAODPROFILE_IMG_URLSUFFIX.length());
		}
		return url;
	}
	
	/**
	 * The first picture URL in a status text, or "" when there is none (or text is null).
	 * A picture URL is an http(s) URL on the picture host, or one whose path ends in
	 * .jpg/.jpeg/.png/.gif/.bmp.
	 */
	public static String getPicURL(String text) {
		if (text == null) {
			return "";
		}
		ArrayList<String> urls = findUrls(text);
		for (int i = 0; i < urls.size(); i++) {
			if (isPicURL(urls.get(i))) {
				return urls.get(i);
			}
		}
		return "";
	}
	
	/**
	 * The text with its picture URL (as getPicURL finds it) taken out, trailing blanks removed.
	 * null gives "".
	 */
	public static String getTextContentwithoutPicURL(String text) {
		if (text == null) {
			return "";
		}
		String picurl = getPicURL(text);
		if ("".equals(picurl)) {
			return text;
		}
		String rst = text.replace(picurl, "");
		int end = rst.length();
		while (end > 0 && Character.isWhitespace(rst.charAt(end - 1))) {
			end--;
		}
		return rst.substring(0, end);
	}
	
	/**
	 * The visible text of an HTML fragment such as a status source
	 * (&lt;a href="..."&gt;name&lt;/a&gt; gives name): tags removed, entities decoded. Plain text
	 * comes back as it is; null or "null" gives "".
	 */
	public static String getTextFromURL(String html) {
		if (html == null || "null".equals(html)) {
			return "";
		}
		return decodeHtml(TAG_PATTERN.matcher(html).replaceAll("")).trim();
	}
	
	/**
	 * Decodes HTML character references (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos;
	 * &amp;nbsp; and numeric ones) in one pass; unknown names are kept. null gives "".
	 */
	public static String decodeHtml(String text) {
		if (text == null) {
			return "";
		}
		if (text.indexOf('&') < 0) {
			return text;
		}
		Matcher m = ENTITY_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String rep = null;
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				rep = codePoint(Integer.parseInt(entity.substring(2), 16));
			} else if (entity.startsWith("#")) {
				rep = codePoint(Integer.parseInt(entity.substring(1)));
			} else if ("lt".equals(entity)) {
				rep = "<";
			} else if ("gt".equals(entity)) {
				rep = ">";
			} else if ("amp".equals(entity)) {
				rep = "&";
			} else if ("quot".equals(entity)) {
				rep = "\"";
			} else if ("apos".equals(entity)) {
				rep = "'";
			} else if ("nbsp".equals(entity)) {
				rep = " ";
			}
			if (rep == null) {
				rep = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Sets the text of a list row: URLs, @names and #topics# are coloured, not clickable (the
	 * row itself takes the clicks). null shows "".
	 */
	public static void setTextHtml(TextView v, String text) {
		if (text == null) {
			text = "";
		}
		SpannableString sp = new SpannableString(text);
		ArrayList<int[]> links = findLinks(text);
		for (int i = 0; i < links.size(); i++) {
			int[] l = links.get(i);
			sp.setSpan(new ForegroundColorSpan(LINK_COLOR), l[0], l[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		v.setText(sp);
	}
	
	/**
	 * Sets the text of a detail view with clickable links: a URL opens itself, @name opens the
	 * user's page, #topic# a topic search. The caller sets LinkMovementMethod. null shows "".
	 */
	public static void setDetailTextHtml(TextView v, String text) {
		v.setText(buildDetailText(text));
	}
	
	/**
	 * Sets a "由 name 等转发" line, the name (between the first and the last blank) coloured. A
	 * text without two blanks is coloured whole.
	 */
	public static void setDetailRetweetUsername(TextView v, String text) {
		if (text == null) {
			text = "";
		}
		SpannableString sp = new SpannableString(text);
		int start = text.indexOf(' ');
		int end = text.lastIndexOf(' ');
		if (start < 0 || end <= start) {
			start = -1;
			end = text.length();
		}
		if (end > start + 1) {
			sp.setSpan(new ForegroundColorSpan(LINK_COLOR), start + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		v.setText(sp);
	}
	
	/**
	 * Like setDetailTextHtml, with the first namelength characters (the replied user's name at
	 * the start of text) coloured as well.
	 */
	public static void setDetailRelpyUsername(TextView v, String text, int namelength) {
		SpannableString sp = buildDetailText(text);
		int end = Math.min(namelength, sp.length());
		if (end > 0) {
			sp.setSpan(new ForegroundColorSpan(LINK_COLOR), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		v.setText(sp);
	}
	
	/**
	 * Parses a JSON object; null when the text is null or not a JSON object.
	 */
	public static JSONObject StringToJson(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * The JSON text of the object; "" for null.
	 */
	public static String JsonToString(JSONObject json) {
		if (json == null) {
			return "";
		}
		return json.toString();
	}
	
	/**
	 * True when the string holds something: not null, not blank, not the text "null".
	 */
	public static boolean isFine(String str) {
		return str != null && str.trim().length() > 0 && !"null".equals(str.trim());
	}
	
	private static String codePoint(int cp) {
		if (cp <= 0 || cp > 0x10FFFF) {
			return null;
		}
		return new String(Character.toChars(cp));
	}
	
	private static boolean isPicURL(String url) {
		String rest = url.substring(url.indexOf("://") + 3);
		int slash = rest.indexOf('/');
		String host = slash < 0 ? rest : rest.substring(0, slash);
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		if (PIC_HOST.equalsIgnoreCase(host)) {
			return true;
		}
		String path = slash < 0 ? "" : rest.substring(slash);
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		q = path.indexOf('#');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		path = path.toLowerCase();
		return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
				|| path.endsWith(".gif") || path.endsWith(".bmp");
	}
	
	/**
	 * Every URL in the text. Trailing sentence punctuation is not part of a URL, and a URL glued
	 * to the next one ("...a.jpghttp://...") is cut where the next begins.
	 */
	private static ArrayList<String> findUrls(String text) {
		ArrayList<String> rst = new ArrayList<String>();
		Matcher m = URL_PATTERN.matcher(text);
		while (m.find()) {
			ArrayList<int[]> parts = splitUrl(text, m.start(), m.end());
			for (int i = 0; i < parts.size(); i++) {
				rst.add(text.substring(parts.get(i)[0], parts.get(i)[1]));
			}
		}
		return rst;
	}
	
	private static ArrayList<int[]> splitUrl(String text, int start, int end) {
		ArrayList<int[]> rst = new ArrayList<int[]>();
		String s = text.substring(start, end);
		int from = 0;
		while (from < s.length()) {
			int next = nextUrlStart(s, from + 1);
			int to = next < 0 ? s.length() : next;
			int e = to;
			while (e > from && ".,;:!?".indexOf(s.charAt(e - 1)) >= 0) {
				e--;
			}
			if (s.substring(from, e).indexOf("://") + 3 < e - from) {
				rst.add(new int[] { start + from, start + e });
			}
			from = to;
		}
		return rst;
	}
	
	private static int nextUrlStart(String s, int from) {
		int a = s.indexOf("http://", from);
		int b = s.indexOf("https://", from);
		if (a < 0) {
			return b;
		}
		if (b < 0) {
			return a;
		}
		return Math.min(a, b);
	}
	
	/**
	 * Links in a text as {start, end, kind}; for @name and #topic# start..end covers the marks too.
	 */
	private static ArrayList<int[]> findLinks(String text) {
		ArrayList<int[]> rst = new ArrayList<int[]>();
		Matcher m = LINK_PATTERN.matcher(text);
		while (m.find()) {
			if (m.group(1) != null) {
				ArrayList<int[]> parts = splitUrl(text, m.start(), m.end());
				for (int i = 0; i < parts.size(); i++) {
					rst.add(new int[] { parts.get(i)[0], parts.get(i)[1], LINK_URL });
				}
			} else if (m.group(2) != null) {
				rst.add(new int[] { m.start(), m.end(), LINK_USER });
			} else {
				rst.add(new int[] { m.start(), m.end(), LINK_TOPIC });
			}
		}
		return rst;
	}
	
	private static SpannableString buildDetailText(String text) {
		if (text == null) {
			text = "";
		}
		SpannableString sp = new SpannableString(text);
		ArrayList<int[]> links = findLinks(text);
		for (int i = 0; i < links.size(); i++) {
			int[] l = links.get(i);
			String target = text.substring(l[0], l[1]);
			if (l[2] == LINK_USER) {
				target = USER_URL + target.substring(1);
			} else if (l[2] == LINK_TOPIC) {
				try {
					target = TOPIC_URL + URLEncoder.encode(target.substring(1, target.length() - 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					target = TOPIC_URL;
				}
			}
			sp.setSpan(new URLSpan(target), l[0], l[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sp;
	}
}
