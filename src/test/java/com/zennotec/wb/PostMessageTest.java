/*
 * Tests PostMessage, the screen for writing a status, and holds helpers that the picker and
 * picture tests import. open builds the activity with extras, reply builds the extras of a comment
 * or repost, and send clicks post and waits for the screen to finish. picture writes a solid JPEG
 * of a given size, and Gallery stands in for the system media provider. The tests cover the
 * remaining-characters counter and refusals, the back-key dialog, comments and reposts reaching
 * the original, a reply surviving a trip through a picker, gallery pictures being scaled and
 * uploaded, and failures leaving the draft and the store as they were.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennotec.utils.Constant;
import com.zennotec.utils.ImageUtils;
import com.zennotec.utils.StringUtils;

import server.Store;

public class PostMessageTest extends ServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String tempDir;

	/**
	 * The system's media provider: answers the file path of any picture it is asked about, and
	 * its scan of a file leaves the file's URI as it is (the camera request scans EXTRA_OUTPUT).
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the test sets it before registering the provider; query answers it for every
		 * URI.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Any method name gets the same answer, with arg taken as a file path.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		/**
		 * Projection, selection and order are ignored; the single row holds path, or null if it
		 * was never set.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Inserts, deletes and updates do nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void pictureDir() throws Exception {
		tempDir = Constant.phototempDir;
		// Redirects the static picture folder for this test, with restore putting it back.
		Constant.phototempDir = tmp.newFolder("temp").getPath() + "/";
	}

	@After
	public void restore() {
		Constant.phototempDir = tempDir;
	}

	/**
	 * setup runs the activity through create, start and resume, so it is on screen when returned.
	 */
	static PostMessage open(Intent intent) {
		return Robolectric.buildActivity(PostMessage.class, intent).setup().get();
	}

	static PostMessage open(Bundle extras) {
		return open(new Intent(RuntimeEnvironment.getApplication(), PostMessage.class).putExtras(extras));
	}

	/**
	 * Ids travel as strings. replytype "0" opens a comment and "1" a repost; the tests also use
	 * "2" for a returned person, "3" for a picked name and "4" for a place.
	 */
	static Bundle reply(String replytype, long id, String name, String text, boolean rootreply) {
		Bundle b = new Bundle();
		b.putString("replytype", replytype);
		b.putBoolean("rootreply", rootreply);
		b.putString("orgn_id", "" + id);
		b.putString("orgn_name", name);
		b.putString("orgn_text", text);
		return b;
	}

	static EditText edit(Activity a) {
		return (EditText) a.findViewById(R.id.edit_postmessage);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void send(final PostMessage p) throws Exception {
		p.findViewById(R.id.button_postmessage).performClick();
		// The wait ends only when the screen finishes, so this helper suits posts expected to
		// succeed; a refused post keeps it waiting.
		waitFor("the post to go out", () -> p.isFinishing());
	}

	/**
	 * Returns the same file, so a call can be used inline where a path is needed.
	 */
	static File picture(File file, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	@Test
	public void aPostCountsDownGoesToTheTimelineAndCloses() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		PostMessage p = open(new Bundle());
		// An empty post shows 163 left; "你好 world" is 8 characters, two of them Chinese and each
		// counted as one, leaving 155.
		assertEquals("163", text(p, R.id.text_numtip));
		edit(p).getText().append("你好 world");
		assertEquals("还可以输入", text(p, R.id.text_numtip1));
		assertEquals("155", text(p, R.id.text_numtip));
		send(p);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		List<Store.Status> mine = store.statusesOf(me);
		assertEquals(1, mine.size());
		assertEquals("你好 world", mine.get(0).text);
		assertTrue(mine.get(0).inTimeline);
		assertNull(mine.get(0).replyTo);
		assertNull(mine.get(0).repostOf);
	}

	@Test
	public void overLongOrEmptyTextIsRefusedOnTheScreen() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		PostMessage p = open(new Bundle());
		// Posting empty text shows an alert and no toast.
		p.findViewById(R.id.button_postmessage).performClick();
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.label_null), shadowOf(empty).getMessage().toString());

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Constant.TEXT_MAX + 2; i++)
			sb.append('字');
		edit(p).getText().append(sb);
		assertEquals("已超出", text(p, R.id.text_numtip1));
		// TEXT_MAX + 2 characters is reported as 2 over, and posting is refused with the same
		// count.
		assertEquals("2", text(p, R.id.text_numtip));
		p.findViewById(R.id.button_postmessage).performClick();
		assertEquals("已超出2个字!", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		// a draft plus a picked name counts as typed text does
		loginPrefs().edit().putString(StringUtils.SHARE_MICROBLOG_TEXT, sb.substring(3)).commit();
		Bundle named = new Bundle();
		named.putString("replytype", "3");
		named.putString("orgn_name", "@li");
		PostMessage picked = open(named);
		assertEquals("已超出", text(picked, R.id.text_numtip1));
		assertEquals("3", text(picked, R.id.text_numtip));
		picked.findViewById(R.id.button_postmessage).performClick();
		assertEquals("已超出3个字!", ShadowToast.getTextOfLatestToast());
		assertTrue(store.statusesOf(me).isEmpty());
	}

	@Test
	public void backWithADraftAsksBeforeDiscardingIt() {
		signIn("alice", "secret", "Alice");
		PostMessage p = open(new Bundle());
		edit(p).setText("草稿");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The back key is consumed and the screen stays open while a draft exists; only the
		// dialog's positive button finishes it.
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(p.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's queued work run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
	}

	@Test
	public void aCommentAndARepostReachTheOriginal() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long orig = store.addStatus(store.addUser("bob", "pw", "Bob"), "原文");

		// A comment starts as "@Bob " and offers cbTrans; checking it also puts the comment in the
		// poster's timeline.
		PostMessage c = open(reply("0", orig, "Bob", "原文", true));
		assertEquals("@Bob ", edit(c).getText().toString());
		assertEquals(View.VISIBLE, c.findViewById(R.id.cbTrans).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.cbReply).getVisibility());
		edit(c).append("好");
		((CheckBox) c.findViewById(R.id.cbTrans)).setChecked(true);
		send(c);
		Store.Status comment = store.comments(orig).get(0);
		assertEquals("@Bob 好", comment.text);
		assertTrue(comment.inTimeline);

		// A repost quotes the original after " //@Bob ". Checking cbReply also makes it a comment,
		// hence replyTo and a comment count of 2.
		PostMessage r = open(reply("1", orig, "Bob", "原文", true));
		assertEquals(" //@Bob 原文", edit(r).getText().toString());
		assertEquals(View.VISIBLE, r.findViewById(R.id.cbReply).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.cbTrans).getVisibility());
		edit(r).getText().insert(0, "转");
		((CheckBox) r.findViewById(R.id.cbReply)).setChecked(true);
		send(r);
		Store.Status repost = store.statusesOf(me).get(0);
		assertEquals("转 //@Bob 原文", repost.text);
		assertEquals(Long.valueOf(orig), repost.repostOf);
		assertEquals(Long.valueOf(orig), repost.replyTo);
		assertEquals(2, store.commentsCount(orig));
	}

	@Test
	public void aReplyKeepsItsOriginalThroughAPickerAndAPlainPostAfterItIsNoReply() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		long orig = store.addStatus(store.addUser("bob", "pw", "Bob"), "原文");
		// rootreply false and neither box checked, so the comment stays out of the timeline.
		PostMessage c = open(reply("0", orig, "Bob", "原文", false));
		edit(c).setText("说得好 ");
		c.findViewById(R.id.button_selectperson).performClick();
		assertEquals(SelectPerson.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// SelectPerson sends back replytype "2" with an empty id; the reply target and draft must
		// still come back with it.
		Bundle picked = new Bundle(); // as SelectPerson returns
		picked.putString("replytype", "2");
		picked.putString("orgn_text", "");
		picked.putString("orgn_name", "carol");
		picked.putString("orgn_id", "");
		PostMessage back = open(picked);
		assertEquals("说得好 @carol ", edit(back).getText().toString());
		send(back);
		assertEquals("说得好 @carol ", store.comments(orig).get(0).text);
		assertFalse(store.comments(orig).get(0).inTimeline);

		// The same picker return after a plain post gives no reply, so the earlier comment's
		// target does not carry over; the count stays 1.
		PostMessage plain = open(new Bundle());
		edit(plain).setText("新的 ");
		plain.findViewById(R.id.button_selectperson).performClick();
		send(open(picked));
		Store.Status s = store.statusesOf(me).get(0);
		assertEquals("新的 @carol ", s.text);
		assertNull(s.replyTo);
		assertNull(s.repostOf);
		assertEquals(1, store.commentsCount(orig));
	}

	@Test
	public void aGalleryPictureIsPreviewedUploadedAndLinkedInThePost() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		Gallery.path = picture(tmp.newFile("gallery.jpg"), 1600, 1200).getPath();
		// Registered after path is set, so queries answer the new file.
		Robolectric.setupContentProvider(Gallery.class, "media");
		PostMessage p = open(new Bundle());
		// Context item 0 starts a chooser for a picture; the result's content URI is resolved
		// through Gallery.
		p.onContextItemSelected(new RoboMenuItem(0));
		Intent chooser = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(p).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.VISIBLE, p.findViewById(R.id.picshowcontent).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.image_sendphoto)).getDrawable()).getBitmap();
		// A 1600 x 1200 picture is previewed at 800 wide, and the upload is 800 x 600 too.
		assertEquals(800, shown.getWidth());

		edit(p).setText("看图 ");
		send(p);
		String posted = store.statusesOf(me).get(0).text;
		// The uploaded picture's URL is appended to the text; getPicURL extracts it again to fetch
		// the upload.
		assertEquals("看图 http://pic.news.example/p/1.jpg", posted);
		Bitmap uploaded = ImageUtils.getBitMap(StringUtils.getPicURL(posted));
		assertEquals(800, uploaded.getWidth());
		assertEquals(600, uploaded.getHeight());
	}

	@Test
	public void aFailedUploadOrARefusedPostIsReportedAndNothingIsPosted() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		// The session cookie is replaced with one the server does not accept, so the upload fails
		// and, later, so does the post.
		loginPrefs().edit().putString(StringUtils.SHARE_LOGIN_COOKIE, "NTES_SESS=gone;").commit();
		((MyApp) RuntimeEnvironment.getApplication()).setPostfilename(
				picture(new File(Constant.phototempDir, "xtemp.png"), 64, 48).getPath());
		PostMessage p = open(new Bundle());
		assertEquals(View.VISIBLE, p.findViewById(R.id.picshowcontent).getVisibility());
		edit(p).setText("看图");
		p.findViewById(R.id.button_postmessage).performClick();
		// The toast text starts with this prefix, so only the start is compared.
		waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("上传图片失败!"));
		assertFalse(p.isFinishing());

		// the post itself refused: reported, and the draft stays
		p.findViewById(R.id.button_deletepicture).performClick();
		p.findViewById(R.id.button_postmessage).performClick();
		waitFor("the refusal", () -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(p.isFinishing());
		assertEquals("看图", edit(p).getText().toString());
		assertTrue(store.statusesOf(me).isEmpty());
		assertNull(store.picture(1));
	}
}
