/*
 * Follows the notice path at app start. The application installs MyUncaughtExceptionHandler and
 * starts CheckTipsService. The test runs that service by hand, waits until it starts an activity,
 * and checks that the activity is TipsDialog showing the stored notice's title.
 */
package com.zennotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Application;
import android.content.Intent;

import com.zennotec.wb.ServerTest;

public class CheckTipsServiceTest extends ServerTest {

	@Test
	public void theAppChecksForNoticesAndShowsANewOneInTipsDialog() throws Exception {
		store.addNotice(1, 0, null, "公告", "<b>新版本</b>");
		final Application app = RuntimeEnvironment.getApplication();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);
		// Robolectric only records started services, so the intent is taken from the shadow and
		// the service is built from it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CheckTipsService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(CheckTipsService.class, started).create();
		waitFor("the notice", () -> shadowOf(app).peekNextStartedActivity() != null);

		Intent tips = shadowOf(app).getNextStartedActivity();
		assertEquals(TipsDialog.class.getName(), tips.getComponent().getClassName());
		Robolectric.buildActivity(TipsDialog.class, tips).setup();
		assertEquals("公告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
