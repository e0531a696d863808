package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zennotec.utils.StringUtils;

public class LoginTest extends ServerTest {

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
		String session = cookie.substring("NTES_SESS=".length(), cookie.indexOf(';'));
		assertEquals(Long.valueOf(id), store.sessionUser(session));
	}

	@Test
	public void wrongPasswordIsReportedAndClearsTheStoredPassword() throws Exception {
		store.addUser("alice", "secret", "Alice");
		loginPrefs().edit().putString(StringUtils.SHARE_LOGIN_PASSWORD, "old").commit();
		final Login login = open("alice", "wrong");
		login.findViewById(R.id.loginSubmit).performClick();
		waitFor("the error", () -> "登陆失败:请输入正确的用户名和密码!".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("", loginPrefs().getString(StringUtils.SHARE_LOGIN_PASSWORD, "x"));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void backAsksToQuitAndAboutShowsTheAboutBox() {
		Login login = open("", "");
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(quit);
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());

		login = open("", "");
		shadowOf(login).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.aboutInfo), shadowOf(about).getMessage().toString());
	}
}
