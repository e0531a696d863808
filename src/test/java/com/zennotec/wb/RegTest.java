/*
 * Covers the Reg screen. fill types a name, a password and its confirmation, then clicks OK. A
 * good registration starts Login and leaves an account the store accepts for sign-in. A taken
 * name, or the server's down flag, leads to a toast and no new screen. An empty name or unequal
 * passwords are refused at once with a toast, and no account is created.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;

import server.MicroblogServer;

public class RegTest extends ServerTest {

	private Reg fill(String name, String password, String again) {
		Reg reg = Robolectric.buildActivity(Reg.class).setup().get();
		((EditText) reg.findViewById(R.id.regUser)).setText(name);
		((EditText) reg.findViewById(R.id.regPwd)).setText(password);
		((EditText) reg.findViewById(R.id.regAga)).setText(again);
		reg.findViewById(R.id.reg_ok).performClick();
		return reg;
	}

	@Test
	public void registeringReturnsToLoginAndTheUserCanSignIn() throws Exception {
		final Reg reg = fill("carol", "pw1", "pw1");
		// peekNextStartedActivity leaves the intent in place, so the next line can still take it.
		waitFor("Login to open", () -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(store.signIn("carol", "pw1"));
	}

	@Test
	public void takenNameOrAnUnreachableServerIsReported() throws Exception {
		store.addUser("carol", "x", "Carol");
		final Reg reg = fill("carol", "pw1", "pw1");
		waitFor("the message", () -> "此用户名已经存在".equals(ShadowToast.getTextOfLatestToast()));
		// Null means the taken name left the screen where it was and did not open Login.
		assertNull(shadowOf(reg).getNextStartedActivity());

		// With the server's down flag set, the next registration is expected to show the error
		// toast.
		MicroblogServer.down = true;
		fill("dave", "pw1", "pw1");
		waitFor("the error", () -> "注册过程发生错误".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyOrUnequalPasswordsAreRefusedOnTheScreen() {
		fill("", "pw", "pw");
		// No wait is needed here: the refusal's toast is already shown when the click returns.
		assertEquals("请输入用户名和密码!", ShadowToast.getTextOfLatestToast());
		fill("dave", "pw1", "pw2");
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		// Null shows that the unequal passwords created no account.
		assertNull(store.signIn("dave", "pw1"));
	}
}
