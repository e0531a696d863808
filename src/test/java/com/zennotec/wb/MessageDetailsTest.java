/*
 * Robolectric tests for the status detail screen MessageDetails, run against the test server's
 * store. Each test adds statuses to store, pulls Alice's home timeline over HTTP with homeList
 * into the rows MyApp shares, then opens one row with open, which passes the extras the list
 * passes. Assertions read views through the helpers text, shown, bitmap and clicked. waitFor
 * covers results that arrive after setup returns, and idle runs work posted to the main looper.
 * setUp points the photo temp directory at a temporary folder, and restore puts the old value back
 * after each test.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennotec.utils.Constant;
import com.zennotec.utils.HttpUtils;

import server.Store;

public class MessageDetailsTest extends ServerTest {

	/**
	 * A new folder for each test, removed afterwards, so cached pictures do not outlive a test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Value of the static Constant.phototempDir before the test; the field is global, so without
	 * restoring it later tests would keep the temporary path.
	 */
	private String tempDir;
	/**
	 * Store user ids: alice is the signed-in user and follows bob, so bob's statuses reach her
	 * home timeline.
	 */
	private long alice, bob;
	/**
	 * Session cookie that signIn left in the login preferences; it is used for the timeline
	 * request and passed to the screen as Logininfo.
	 */
	private String cookie;

	@Before
	public void setUp() {
		tempDir = Constant.phototempDir;
		// Pictures the screen caches land under the rule's folder; the first test checks that the
		// file appears there.
		Constant.phototempDir = tmp.getRoot() + "/temp/";
		alice = signIn("alice", "secret", "Alice");
		cookie = loginPrefs().getString(com.zennotec.utils.StringUtils.SHARE_LOGIN_COOKIE, "");
		bob = store.addUser("bob", "pw", "Bob");
		store.follow(alice, bob);
		// Empties the shared row list so that homeList starts from an empty list and row index i
		// is the i-th status of the timeline.
		app().getData().clear();
	}

	@After
	public void restore() {
		Constant.phototempDir = tempDir;
	}

	/**
	 * The Robolectric application, cast to the app's class, which holds the shared row list, the
	 * root-reply map and the back flag.
	 */
	static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes, so tests can check the decoded
	 * width or height against w and h.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Alice's home list, its rows as the list builds them (IndexHttpActivity), kept in MyApp. */
	private ArrayList<HashMap<String, Object>> homeList() throws Exception {
		// Fetches Alice's friend timeline with her cookie. It comes newest first: statuses added
		// as s, quiet, own come back as rows own=0, quiet=1, s=2.
		JSONArray a = new JSONArray(HttpUtils.getResponseFromGetUrl(
				"https://weibo.example/api/iphone/myfriend.php?id=-1&count=30", cookie, null));
		// Rows are appended to MyApp's own list, so a screen opened later reads them through
		// app().getData().
		ArrayList<HashMap<String, Object>> data = app().getData();
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.getJSONObject(i);
			HashMap<String, Object> row = new HashMap<String, Object>();
			// Keys match what the screen reads: the status JSON object itself, counts as strings,
			// and a drawable id for favorited or retweet when the flag is true, otherwise an empty
			// string.
			row.put("id", s.getString("id"));
			row.put("one_timeline", s);
			row.put("retweet_count", s.getString("retweet_count"));
			row.put("comments_count", s.getString("comments_count"));
			row.put("favorited", s.getBoolean("favorited") ? (Object) R.drawable.favorited : "");
			row.put("retweet", s.getBoolean("is_retweet_by_user") ? (Object) R.drawable.status_retweeted_me_icon : "");
			data.add(row);
		}
		return data;
	}

	/** Opens row i with the extras of Index's row tap, or (counts false) of its Detail button (Index:722). */
	private MessageDetails open(int i, boolean counts) {
		// Extras come from a row already in MyApp, so homeList must run first; one_timeline is
		// sent as the JSON text made by string concatenation.
		HashMap<String, Object> row = app().getData().get(i);
		Bundle b = new Bundle();
		b.putString("Logininfo", cookie);
		b.putString("one_timeline", "" + row.get("one_timeline"));
		// timeline_index and index=true place the screen on the home list; the prev/next test
		// steps from here through the neighbouring rows.
		b.putString("timeline_index", "" + i);
		b.putBoolean("index", true);
		// Without the counts the screen gets no retweetcount or commentscount; the buttons test
		// opens row 2 this way and still expects its reply count of 1.
		if (counts) {
			b.putString("retweetcount", "" + row.get("retweet_count"));
			b.putString("commentscount", "" + row.get("comments_count"));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetails.class).putExtras(b);
		// setup() runs create, start and resume, so the views exist when this returns.
		return Robolectric.buildActivity(MessageDetails.class, intent).setup().get();
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, so view changes that are posted rather than
		// made at once show up before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Null while the ImageView holds no bitmap drawable; waitFor conditions use that to tell that
	 * a picture has arrived.
	 */
	private static Bitmap bitmap(Activity a, int id) {
		Object d = ((ImageView) a.findViewById(id)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * Clicks the view and takes the intent it started off the queue, so each click needs its own
	 * read.
	 */
	private static Intent clicked(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void detailShowsTheStatusItsPicturePlaceAndOriginal() throws Exception {
		// orig is Alice's status, which Bob's status reposts; the screen has to fetch it and show
		// it as the root reply.
		long orig = store.addStatus(alice, "原文");
		int pic = store.addPicture(png(200, 120));
		long venue = store.addVenue("五四广场", "", "", "", "", 36.06, 120.38);
		// Bob's text holds a link and a picture URL; the shown text keeps only the link, as one
		// clickable span, and the picture is loaded from the URL.
		store.addStatus(bob, "看 http://www.news.example/a " + Store.PICTURE_BASE + pic + ".jpg", 36.06, 120.38, venue,
				orig, null);
		// An empty root-reply map makes the first open fetch the original from the server and keep
		// it under its id.
		app().setRootReplyData(new HashMap<String, Object>());
		homeList();
		final MessageDetails d = open(0, true);
		waitFor("the picture, the map and the original", () -> bitmap(d, R.id.detail_attacheimg) != null
				&& bitmap(d, R.id.detail_mapinfo_img) != null && shown(d, R.id.rootreply));

		assertEquals("Bob", text(d, R.id.detail_title));
		assertEquals("看 http://www.news.example/a", text(d, R.id.detail_info));
		Spanned info = (Spanned) ((TextView) d.findViewById(R.id.detail_info)).getText();
		assertEquals(1, info.getSpans(0, info.length(), ClickableSpan.class).length);
		assertEquals("web", text(d, R.id.detail_source));
		// The creation time is reformatted: the +0800 zone offset must not show.
		assertFalse(text(d, R.id.detail_created_at).contains("+0800"));
		// Width 200 matches png(200, 120), and the picture is also written to the temp dir that
		// setUp set.
		assertEquals(200, bitmap(d, R.id.detail_attacheimg).getWidth());
		assertTrue(new File(Constant.phototempDir + pic + ".jpg").exists());
		assertEquals("五四广场", text(d, R.id.venue_address));
		assertEquals(110, bitmap(d, R.id.detail_mapinfo_img).getHeight());
		assertTrue(text(d, R.id.rootreply_text), text(d, R.id.rootreply_text).equals("Alice: 原文"));
		assertTrue(app().getRootReplyData().containsKey("" + orig));

		// the original comes from MyApp's root-reply map once it is there
		store.destroy(alice, orig);
		final MessageDetails again = open(0, true);
		waitFor("the original", () -> shown(again, R.id.rootreply));
		assertEquals("Alice: 原文", text(again, R.id.rootreply_text));
	}

	@Test
	public void buttonsOpenTheirScreensAndOwnStatusHidesThem() throws Exception {
		// s has a picture, a position and one comment from Alice; quiet has none; Alice's own
		// status is newest, so the rows are own=0, quiet=1, s=2.
		long s = store.addStatus(bob, "有评论 " + Store.PICTURE_BASE + store.addPicture(png(20, 20)) + ".jpg", 36.06,
				120.38, null, null, null);
		store.addComment(alice, s, "评论");
		long quiet = store.addStatus(bob, "没评论");
		store.addStatus(alice, "我的");
		homeList();
		final MessageDetails d = open(2, false);
		waitFor("the picture", () -> bitmap(d, R.id.detail_attacheimg) != null);

		assertEquals("回复(1)", text(d, R.id.button_reply));
		assertEquals("转发(0)", text(d, R.id.button_transfer));
		assertFalse(shown(d, R.id.button_delete));
		// With comments present the reply button opens the reply list for s, not the composer.
		Intent reply = clicked(d, R.id.button_reply);
		assertEquals(IndexReplyList.class.getName(), reply.getComponent().getClassName());
		assertEquals("" + s, reply.getStringExtra("orgn_id"));
		Intent forward = clicked(d, R.id.button_transfer);
		assertEquals(PostMessage.class.getName(), forward.getComponent().getClassName());
		assertEquals("1", forward.getStringExtra("replytype"));
		assertEquals("" + bob, clicked(d, R.id.button_userinfo).getStringExtra("userid"));
		assertEquals("36.06", clicked(d, R.id.venue_layout).getStringExtra("latitude"));
		Intent map = clicked(d, R.id.detail_mapinfo_img);
		assertEquals(MessageDetailsWebViewMap.class.getName(), map.getComponent().getClassName());
		Intent zoom = clicked(d, R.id.detail_attacheimg);
		assertEquals(MyZoomView.class.getName(), zoom.getComponent().getClassName());
		assertTrue(zoom.getStringExtra("imgfilename").endsWith(".jpg"));

		// A status without comments makes the reply button open PostMessage to reply to it
		// directly.
		MessageDetails none = open(1, false);
		Intent compose = clicked(none, R.id.button_reply);
		assertEquals(PostMessage.class.getName(), compose.getComponent().getClassName());
		assertEquals("" + quiet, compose.getStringExtra("orgn_id"));

		MessageDetails own = open(0, true);
		// On Alice's own status, reply, forward and user info are hidden and delete is shown once
		// the posted work has run.
		idle();
		assertFalse(shown(own, R.id.button_reply));
		assertFalse(shown(own, R.id.button_transfer));
		assertFalse(shown(own, R.id.button_userinfo));
		assertTrue(shown(own, R.id.button_delete));
	}

	@Test
	public void prevAndNextStepThroughTheListWithItsMarkers() throws Exception {
		// Rows are three=0, two=1, one=2; two is favourited, commented and reposted by Carol, and
		// three is reposted by Alice.
		store.addStatus(bob, "一");
		long two = store.addStatus(bob, "二");
		long three = store.addStatus(bob, "三");
		store.favourite(alice, two);
		store.retweet(alice, three);
		store.addComment(alice, two, "评");
		store.retweet(store.addUser("carol", "pw", "Carol"), two);
		homeList();
		MessageDetails d = open(1, true);
		idle();
		// The index is one-based over the three rows, so row 1 reads 2 of 3.
		assertEquals("2/3", text(d, R.id.detail_indextimeline));
		assertEquals("由 carol 等转发", text(d, R.id.detail_retweetusername));

		// Prev goes to row 0 (three): only the retweet marker shows, and prev is disabled on the
		// first row.
		d.findViewById(R.id.button_detailprev).performClick();
		idle();
		assertEquals("三", text(d, R.id.detail_info));
		assertEquals("1/3", text(d, R.id.detail_indextimeline));
		assertTrue(shown(d, R.id.detail_retweetimg));
		assertFalse(shown(d, R.id.detail_favoritesimg));
		assertFalse(d.findViewById(R.id.button_detailprev).isEnabled());

		// Next goes back to two, whose row carries the favourite marker; the reply count and the
		// reply list follow the shown status.
		d.findViewById(R.id.button_detailnext).performClick();
		idle();
		assertEquals("二", text(d, R.id.detail_info));
		assertTrue(shown(d, R.id.detail_favoritesimg));
		assertEquals("回复(1)", text(d, R.id.button_reply));
		assertEquals(IndexReplyList.class.getName(), clicked(d, R.id.button_reply).getComponent().getClassName());

		// Next reaches the last row, one, which has no markers and no comments, and next is
		// disabled there.
		d.findViewById(R.id.button_detailnext).performClick();
		idle();
		assertEquals("一", text(d, R.id.detail_info));
		assertEquals("回复(0)", text(d, R.id.button_reply));
		assertFalse(shown(d, R.id.detail_favoritesimg));
		assertFalse(shown(d, R.id.detail_retweetimg));
		assertFalse(d.findViewById(R.id.button_detailnext).isEnabled());
	}

	@Test
	public void favouriteTogglesOnTheServerAndTurnsBackOnFailure() throws Exception {
		final long s = store.addStatus(bob, "收藏我");
		homeList();
		final MessageDetails d = open(0, true);
		idle();

		// The marker turns on right at the click; waitFor then checks the server and the status
		// JSON in MyApp's row, which the screen updates as well.
		d.findViewById(R.id.button_favorites).performClick();
		assertTrue(shown(d, R.id.detail_favoritesimg));
		waitFor("the favourite", () -> store.favourited(alice, s));
		waitFor("the list's status", () -> ((JSONObject) app().getData().get(0).get("one_timeline")).getBoolean("favorited"));
		d.findViewById(R.id.button_favorites).performClick();
		waitFor("the favourite to go", () -> !store.favourited(alice, s));
		assertFalse(shown(d, R.id.detail_favoritesimg));

		// Once the status is destroyed the favourite request fails: the failure toast shows and
		// the marker is turned back off.
		store.destroy(bob, s);
		d.findViewById(R.id.button_favorites).performClick();
		waitFor("the failure", () -> "收藏失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shown(d, R.id.detail_favoritesimg));

		// opened as SecondSearch does (no list behind it, the home list empty)
		final long found = store.addStatus(bob, "搜到的");
		// Takes the status JSON through homeList and then empties the list again, so the screen
		// gets only one_timeline, with no list index, cookie or counts, and the favourite must
		// still reach the server.
		app().getData().clear();
		String status = "" + homeList().get(0).get("one_timeline");
		app().getData().clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetails.class).putExtra("one_timeline", status);
		MessageDetails search = Robolectric.buildActivity(MessageDetails.class, intent).setup().get();
		idle();
		search.findViewById(R.id.button_favorites).performClick();
		waitFor("the favourite", () -> store.favourited(alice, found));
	}

	@Test
	public void deleteRemovesOwnStatusAndLeaves() throws Exception {
		final long gone = store.addStatus(alice, "删掉");
		// gone is row 1 and kept is row 0 after homeList.
		long kept = store.addStatus(alice, "删不掉");
		homeList();
		final MessageDetails d = open(1, true);
		idle();
		d.findViewById(R.id.button_delete).performClick();
		// A successful delete removes the status on the server, drops its row from MyApp's list (2
		// rows become 1), sets MyApp's back flag and closes the screen.
		waitFor("the screen to close", () -> d.isFinishing());
		assertNull(store.status(gone));
		assertEquals(1, app().getData().size());
		assertTrue(app().isBack());

		// Destroying kept beforehand makes its delete fail: the toast shows, the screen stays open
		// and the delete button is enabled again.
		store.destroy(alice, kept);
		final MessageDetails fails = open(0, true);
		idle();
		fails.findViewById(R.id.button_delete).performClick();
		waitFor("the failure", () -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(fails.isFinishing());
		assertTrue(fails.findViewById(R.id.button_delete).isEnabled());
	}

	@Test
	public void mapPageGetsTheStatusThroughItsBridge() throws Exception {
		store.addStatus(bob, "这里", 36.06, 120.38, null, null, null);
		homeList();
		final MessageDetails d = open(0, true);
		waitFor("the map", () -> bitmap(d, R.id.detail_mapinfo_img) != null);
		// The intent from the map click is handed straight to MessageDetailsWebViewMap, as if the
		// system started it.
		Intent intent = clicked(d, R.id.detail_mapinfo_img);

		MessageDetailsWebViewMap map = Robolectric.buildActivity(MessageDetailsWebViewMap.class, intent).setup().get();
		WebView web = (WebView) map.findViewById(R.id.webview);
		assertEquals("file:///android_asset/map2.html", shadowOf(web).getLastLoadedUrl());
		// The page reaches the activity through the JavaScript interface named android; call
		// invokes its methods without arguments.
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		JSONObject status = new JSONObject((String) call(bridge, "getJobj"));
		assertEquals("Bob", status.getString("name"));
		assertEquals("这里", status.getString("text"));
		assertEquals(36.06, (Double) call(bridge, "getLatitude"), 0);
		assertEquals(120.38, status.getDouble("longitude"), 0);

		// The loading dialog stays up until the page calls dismissLoadingBar.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		call(bridge, "dismissLoadingBar");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// started without a position: it tells and closes
		MessageDetailsWebViewMap none = Robolectric.buildActivity(MessageDetailsWebViewMap.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageDetailsWebViewMap.class).putExtra("name", "Bob")).setup().get();
		assertEquals("获取位置失败", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void nextOntoAStatusLackingSourceAndRepostFlagTakesItsIds() throws Exception {
		long one = store.addStatus(bob, "一");
		store.addStatus(bob, "二");
		homeList();
		// Row 1 (one) loses source and is_retweet_by_user from the shared JSON object itself, so
		// stepping next onto it must cope with the missing keys and still forward one's id.
		JSONObject plain = (JSONObject) app().getData().get(1).get("one_timeline");
		plain.remove("source");
		plain.remove("is_retweet_by_user");
		MessageDetails d = open(0, true);
		idle();
		d.findViewById(R.id.button_detailnext).performClick();
		idle();
		assertEquals("一", text(d, R.id.detail_info));
		assertEquals("" + one, clicked(d, R.id.button_transfer).getStringExtra("orgn_id"));
	}

	private static Object call(Object o, String name) throws Exception {
		Method m = o.getClass().getMethod(name);
		assertNotNull(name + " is open to the page", m.getAnnotation(JavascriptInterface.class));
		m.setAccessible(true);
		return m.invoke(o);
	}
}
