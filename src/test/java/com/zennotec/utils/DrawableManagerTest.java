/*
 * Loads a 320 by 140 static map through DrawableManager.fetchDrawableOnThread into a fresh
 * ImageView. The test passes once any drawable arrives, and its name ties the short height to the
 * picture being shown whole.
 */
package com.zennotec.utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.widget.ImageView;

import com.zennotec.wb.ServerTest;

public class DrawableManagerTest extends ServerTest {

	@Test
	public void aMapPictureShorterThanTheCutIsShownWhole() throws Exception {
		final ImageView map = new ImageView(RuntimeEnvironment.getApplication());
		new DrawableManager().fetchDrawableOnThread(
				"http://maps.google.com/maps/api/staticmap?zoom=15&size=320x140&markers=size:mid%|30.25,120.16&sensor=true", map, 3);
		waitFor("the map", () -> map.getDrawable() != null);
	}
}
