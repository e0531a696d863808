/*
 * Robolectric tests for the picture viewer MyZoomView. setUp adds a 300 by 200 picture to the test
 * server and points Constant.photodownloadDir at a temporary folder. open starts the viewer with
 * the picture's URL and waits until the download is done and the zoom controls show. Tests read
 * the private ZoomState by reflection, press the platform ZoomControls buttons, drag the image,
 * and check that leaving deletes the downloaded file unless it was saved.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import com.zennotec.utils.Constant;
import com.zennotec.zoom.ZoomState;

import server.Store;

public class MyZoomViewTest extends ServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The static download dir from before the test, put back in restore so the temporary path does
	 * not reach later tests.
	 */
	private String downloadDir;
	private File file;
	private String url;

	@Before
	public void setUp() throws Exception {
		downloadDir = Constant.photodownloadDir;
		Constant.photodownloadDir = tmp.getRoot() + "/download/";
		int pic = store.addPicture(MessageDetailsTest.png(300, 200));
		url = Store.PICTURE_BASE + pic + ".jpg";
		// Where the viewer is expected to store the download: the download dir plus the picture
		// number and .jpg.
		file = new File(Constant.photodownloadDir + pic + ".jpg");
	}

	@After
	public void restore() {
		Constant.photodownloadDir = downloadDir;
	}

	/** Opens the viewer as MessageDetails does and waits for the download. */
	private MyZoomView open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyZoomView.class).putExtra("imgfilename", url);
		final MyZoomView z = Robolectric.buildActivity(MyZoomView.class, intent).setup().get();
		// The zoom controls become visible only once the picture is loaded, so they serve as the
		// signal that the download is done.
		waitFor("the picture", () -> z.findViewById(R.id.imageview_control).getVisibility() == View.VISIBLE);
		assertTrue(file.exists());
		return z;
	}

	private static View zoomButton(MyZoomView z, String name) {
		ZoomControls controls = (ZoomControls) z.findViewById(R.id.imageview_control);
		// ZoomControls builds its buttons from the framework layout, so they carry the android ids
		// zoomIn and zoomOut, looked up through the system resources.
		return controls.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
	}

	private static ZoomState state(MyZoomView z) throws Exception {
		Field f = MyZoomView.class.getDeclaredField("mZoomState");
		f.setAccessible(true);
		return (ZoomState) f.get(z);
	}

	/**
	 * One down, move, up gesture at y=50; moving left by a quarter of the width pans right, which
	 * lifts panX above its centred value of 0.5.
	 */
	private static void drag(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	@Test
	public void zoomsBetweenOneAndEightAndPans() throws Exception {
		MyZoomView z = open();
		ZoomState s = state(z);
		View in = zoomButton(z, "zoomIn"), out = zoomButton(z, "zoomOut");
		assertFalse(out.isEnabled());
		// Three presses go from 1 to 8, so each press doubles the zoom (1, 2, 4, 8); zoom in is
		// disabled at 8, and zoom out was disabled at 1.
		for (int i = 0; i < 3; i++)
			in.performClick();
		assertEquals(8f, s.getZoom(), 0);
		assertFalse(in.isEnabled());
		out.performClick();
		assertEquals(4f, s.getZoom(), 0);

		View view = z.findViewById(R.id.imagezoomview_img);
		assertTrue(view.getWidth() > 0);
		drag(view, view.getWidth() / 2f, view.getWidth() / 4f);
		assertTrue("" + s.getPanX(), s.getPanX() > 0.5f);
		// Two presses go from 4 to 2 to 1; back at 1, the pan is centred again at 0.5.
		for (int i = 0; i < 2; i++)
			out.performClick();
		assertEquals(1f, s.getZoom(), 0);
		assertFalse(out.isEnabled());
		assertEquals(0.5f, s.getPanX(), 0);
	}

	@Test
	public void backDeletesTheDownloadUnlessSaved() throws Exception {
		MyZoomView z = open();
		z.findViewById(R.id.button_imagegoback).performClick();
		assertFalse(file.exists());
		assertTrue(z.isFinishing());

		z = open();
		// The back key, down then up, has to delete the download just as the go-back button does.
		z.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		z.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(file.exists());

		z = open();
		// Saving first keeps the downloaded file when the viewer is left.
		z.findViewById(R.id.button_imagesave).performClick();
		z.findViewById(R.id.button_imagegoback).performClick();
		assertTrue(file.exists());
	}
}
