/*
 * Robolectric tests that build the launcher activity Main and check which activity it starts next:
 * Login on a fresh start, or Index once a signed-in user has the auto-login preference set.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.zennotec.utils.StringUtils;

/** Starting the app: the launcher activity Main. `mvn -B test -Dtest=MainTest` starts it here. */
public class MainTest extends ServerTest {

	/**
	 * Builds and sets up Main, waits until it has queued a start intent, then returns the class
	 * name that intent targets.
	 */
	private String started() throws Exception {
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor("the next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startOpensLogin() throws Exception {
		assertEquals(Login.class.getName(), started());
	}

	@Test
	public void startWithAutoLoginOpensIndex() throws Exception {
		signIn("alice", "secret", "Alice");
		// commit() writes the preference at once, so Main sees auto-login when it is built on the
		// next line.
		loginPrefs().edit().putBoolean(StringUtils.SHARE_LOGIN_AUTO, true).commit();
		assertEquals(Index.class.getName(), started());
	}
}
