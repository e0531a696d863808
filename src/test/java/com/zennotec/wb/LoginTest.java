/*
 * Robolectric tests of Login, run against the test server. open() builds the screen and fills in
 * the name and password fields. The tests press submit and check the stored login preferences, the
 * started Index, the toasts and the session in the cookie; they also check reading back a saved
 * timeline, the quit dialog and the about box.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zennotec.utils.Constant;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.StringUtils;

import server.MicroblogServer;

public class LoginTest extends ServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Login open(String name, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.loginUserNameEdit)).setText(name);
		((EditText) login.findViewById(R.id.loginPasswordEdit)).setText(password);
		return login;
	}

	@Test
	public void goodSignInStoresTheUserAndOpensIndex() throws Exception {
		long id = store.addUser("alice", "secret", "Alice");
		final Login login = open("alice", "secret");
		((CheckBox) login.findViewById(R.id.loginRememberMeCheckBox)).setChecked(true);
		login.findViewById(R.id.loginSubmit).performClick();
		waitFor("Index to open", () -> shadowOf(login).peekNextStartedActivity() != null);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Index.class.getName(), next.getComponent().getClassName());
		assertEquals("" + id, loginPrefs().getString(StringUtils.SHARE_LOGIN_USERID, ""));
		assertEquals("Alice", loginPrefs().getString(StringUtils.SHARE_LOGIN_SCREEN_NAME, ""));
		assertEquals("secret", loginPrefs().getString(StringUtils.SHARE_LOGIN_PASSWORD, ""));
		String cookie = loginPrefs().getString(StringUtils.SHARE_LOGIN_COOKIE, "");
		assertTrue(cookie, cookie.startsWith("NTES_SESS="));
		// The session value runs from just after "NTES_SESS=" to the first ';' and must map to
		// alice's id in the store.
		String session = cookie.substring("NTES_SESS=".length(), cookie.indexOf(';'));
		assertEquals(Long.valueOf(id), store.sessionUser(session));
	}

	@Test
	public void wrongPasswordIsReportedAndClearsTheStoredPassword() throws Exception {
		store.addUser("alice", "secret", "Alice");
		// An earlier saved password, which a wrong password must clear.
		loginPrefs().edit().putString(StringUtils.SHARE_LOGIN_PASSWORD, "old").commit();
		final Login login = open("alice", "wrong");
		login.findViewById(R.id.loginSubmit).performClick();
		waitFor("the error", () -> "登陆失败:请输入正确的用户名和密码!".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("", loginPrefs().getString(StringUtils.SHARE_LOGIN_PASSWORD, "x"));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void anUnreachableServerIsANetworkErrorAndKeepsTheStoredPassword() throws Exception {
		store.addUser("alice", "secret", "Alice");
		loginPrefs().edit().putString(StringUtils.SHARE_LOGIN_PASSWORD, "secret").commit();
		// With MicroblogServer.down set, sign-in reports a network error and the stored password
		// is kept.
		MicroblogServer.down = true;
		open("alice", "secret").findViewById(R.id.loginSubmit).performClick();
		waitFor("the error", () -> "登陆失败:网络异常或超时!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secret", loginPrefs().getString(StringUtils.SHARE_LOGIN_PASSWORD, ""));
	}

	@Test
	public void theSavedTimelineIsReadBackAsRows() throws Exception {
		long id = store.addStatus(store.addUser("bob", "pw", "Bob"), "saved");
		// A row holding only the status JSON. getFileLocalData must rebuild text and id from it.
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("one_timeline", new JSONObject(HttpUtils.getResponseFromGetUrl(
				"http://api.newsportal.example/api/iphone/showid.php?contentid=" + id, "", null)));
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		rows.add(row);
		String dir = Constant.photocacheDir;
		// Pointed at the temp folder only for the write and the read, then restored in finally
		// because the field is static.
		Constant.photocacheDir = tmp.getRoot() + "/";
		try {
			// Written under the empty user id; the read from the Login below returns the one row.
			FileUtils.writeTimeLines("", rows);
			rows = open("", "").getFileLocalData();
		} finally {
			Constant.photocacheDir = dir;
		}
		assertEquals(1, rows.size());
		assertEquals("saved", rows.get(0).get("text"));
		assertEquals("" + id, rows.get(0).get("id"));
	}

	@Test
	public void backAsksToQuitAndAboutShowsTheAboutBox() {
		Login login = open("", "");
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(quit);
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work, so the finish has taken effect before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());

		login = open("", "");
		// Menu item 1 opens the about dialog.
		shadowOf(login).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.aboutInfo), shadowOf(about).getMessage().toString());
	}
}
