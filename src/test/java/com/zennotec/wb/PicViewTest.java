/*
 * Tests PicView, which takes a new photo, and PicDeal, which edits the picture previewed in
 * PostMessage. Before each test the static Constant.phototempDir is pointed at a fresh temporary
 * folder and the fake media provider is registered; afterwards the old directory is put back so
 * later tests see it. shoot answers the activity's camera request by writing a JPEG where the
 * request asked and returning RESULT_OK, and shown reads the bitmap an ImageView holds, so the
 * tests can check sizes after scaling and turning. The finished picture then appears in
 * PostMessage's preview.
 */
package com.zennotec.wb;

import static com.zennotec.wb.PostMessageTest.edit;
import static com.zennotec.wb.PostMessageTest.picture;
import static com.zennotec.wb.PostMessageTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.zennotec.utils.Constant;

/** A new photo (PicView) and the preview's editor (PicDeal). */
public class PicViewTest extends ServerTest {

	/**
	 * JUnit creates this folder afresh for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Keeps the static's previous value for restore; left unrestored, the static would point at a
	 * folder that no longer exists.
	 */
	private String tempDir;

	@Before
	public void pictureDir() throws Exception {
		tempDir = Constant.phototempDir;
		// The trailing "/" matters because file names are appended directly, as the path
		// Constant.phototempDir + "xtemp.png" asserted below shows.
		Constant.phototempDir = tmp.newFolder("temp").getPath() + "/";
		// Registers the fake provider from PostMessageTest under the "media" authority.
		Robolectric.setupContentProvider(PostMessageTest.Gallery.class, "media");
	}

	@After
	public void restore() {
		Constant.phototempDir = tempDir;
	}

	/**
	 * Returns null when the view has no drawable; any drawable that is not a BitmapDrawable fails
	 * the cast.
	 */
	private static Bitmap shown(Activity a, int id) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** Answers the camera request with a shot of w x h written where it was asked. */
	private static void shoot(Activity a, int w, int h) throws Exception {
		// Must be called after the activity has made its camera request, or there is no
		// started-for-result intent to answer.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void aNewPhotoIsShotRetakenTurnedAndUsed() throws Exception {
		signIn("alice", "secret", "Alice");
		PicView pv = Robolectric.buildActivity(PicView.class).setup().get();
		// Lets work posted to the main looper run before the camera request is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		shoot(pv, 640, 480);
		Bitmap first = shown(pv, R.id.picview_img);
		// A 640 x 480 shot is shown 320 wide, at half size.
		assertEquals(320, first.getWidth());

		// Back recycles the shown bitmap, clears the view and finishes the activity.
		pv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(first.isRecycled());
		assertNull(shown(pv, R.id.picview_img));
		assertTrue(pv.isFinishing());

		pv = Robolectric.buildActivity(PicView.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shoot(pv, 640, 480);
		// Retaking makes a second camera request, answered with an 800 x 600 shot.
		pv.findViewById(R.id.picagain).performClick();
		shoot(pv, 800, 600);
		pv.findViewById(R.id.rightroute).performClick();
		// 800 x 600 shown at half size is 400 x 300; a quarter turn makes it 300 wide.
		assertEquals(300, shown(pv, R.id.picview_img).getWidth());
		pv.findViewById(R.id.picselect).performClick();
		assertTrue(pv.isFinishing());
		assertNull(shown(pv, R.id.picview_img)); // the view lets go of the recycled shot
		String path = ((MyApp) RuntimeEnvironment.getApplication()).getPostfilename();
		// Using the photo saves it as xtemp.png in the temp folder and records that path in the
		// application.
		assertEquals(Constant.phototempDir + "xtemp.png", path);

		PostMessage p = PostMessageTest.open(new Bundle());
		assertEquals(View.VISIBLE, p.findViewById(R.id.picshowcontent).getVisibility());
		// Height 400 shows the preview kept the turn: 300 x 400.
		assertEquals(400, shown(p, R.id.image_sendphoto).getHeight());
	}

	@Test
	public void aCaptureWithoutAnImageLeavesNothingToTurn() throws Exception {
		PicView pv = Robolectric.buildActivity(PicView.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(pv).getNextStartedActivityForResult().intent;
		// RESULT_OK with no file written, so turning has nothing to act on and the activity stays
		// open.
		shadowOf(pv).receiveResult(camera, Activity.RESULT_OK, new Intent());
		pv.findViewById(R.id.leftroute).performClick();
		pv.findViewById(R.id.rightroute).performClick();
		assertNull(shown(pv, R.id.picview_img));
		assertFalse(pv.isFinishing());
	}

	@Test
	public void thePreviewOpensPicDealToTurnItAndDeleteDropsThePicture() throws Exception {
		long me = signIn("alice", "secret", "Alice");
		((MyApp) RuntimeEnvironment.getApplication()).setPostfilename(
				picture(new File(Constant.phototempDir, "shot.jpg"), 400, 300).getPath());
		ActivityController<PostMessage> pc = Robolectric.buildActivity(PostMessage.class,
				new Intent(RuntimeEnvironment.getApplication(), PostMessage.class).putExtras(new Bundle())).setup();
		PostMessage p = pc.get();
		// Tapping the preview starts PicDeal; its intent is reused to build the PicDeal activity.
		p.findViewById(R.id.image_sendphoto).performClick();
		Intent deal = shadowOf(p).getNextStartedActivity();
		assertEquals(PicDeal.class.getName(), deal.getComponent().getClassName());
		PicDeal d = Robolectric.buildActivity(PicDeal.class, deal).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		d.findViewById(R.id.leftroute).performClick();
		d.findViewById(R.id.picselect).performClick();
		assertTrue(d.isFinishing());
		assertNull(shown(d, R.id.picview_img));

		// Cycling PostMessage through pause, stop, restart and resume makes it show the turned 400
		// x 300 picture as 300 x 400.
		pc.pause().stop().restart().resume();
		assertEquals(300, shown(p, R.id.image_sendphoto).getWidth());
		assertEquals(400, shown(p, R.id.image_sendphoto).getHeight());

		p.findViewById(R.id.button_deletepicture).performClick();
		assertEquals(View.GONE, p.findViewById(R.id.picshowcontent).getVisibility());
		edit(p).setText("无图");
		// After delete the post goes out as text only, and store.picture(1) stays null, so nothing
		// was uploaded.
		send(p);
		assertEquals("无图", store.statusesOf(me).get(0).text);
		assertNull(store.picture(1));
	}
}
