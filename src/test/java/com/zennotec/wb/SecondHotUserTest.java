/*
 * Ranks users by follower count on SecondHotUser. User8 gets eight followers and User7 one, from
 * me, and user8's latest status is expected as its summary. text reads a row's TextView, and badge
 * reads the drawable resource the rank number's background came from. After the ranking checks, a
 * tap on the first row opens IndexUserInfo, which must show user8's name.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class SecondHotUserTest extends ServerTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int badge(View row) {
		// The resource id tells the top badge from the lower one without comparing drawables.
		return shadowOf(row.findViewById(R.id.ranknum).getBackground()).getCreatedFromResId();
	}

	@Test
	public void mostFollowedFirstWithBadgesAndATapOpensTheProfile() throws Exception {
		long me = signIn("me", "pw", "Me");
		long[] u = new long[9];
		for (int i = 0; i < u.length; i++)
			u[i] = store.addUser("user" + i, "x", "User" + i);
		for (int i = 0; i < 8; i++)
			store.follow(u[i], u[8]);
		store.follow(me, u[7]);
		store.addStatus(u[8], "old words");
		store.addStatus(u[8], "latest words");

		Intent open = new Intent(RuntimeEnvironment.getApplication(), SecondHotUser.class).putExtra("Logininfo",
				loginPrefs().getString(com.zennotec.utils.StringUtils.SHARE_LOGIN_COOKIE, ""));
		final SecondHotUser hot = Robolectric.buildActivity(SecondHotUser.class, open).setup().get();
		final ListView list = (ListView) hot.findViewById(R.id.hotusertimeline);
		waitFor("the hot users", () -> list.getAdapter() != null);
		// Ten rows: the nine added users plus me.
		assertEquals(10, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1", text(first, R.id.ranknum));
		assertEquals("User8", text(first, R.id.screen_name));
		assertEquals("latest words", text(first, R.id.summary));
		assertEquals("User7", text(list.getAdapter().getView(1, null, list), R.id.screen_name));
		// The first three ranks carry ranktop; position 2, the third row, still has it, and
		// position 3 onward has rankdown.
		assertEquals(R.drawable.ranktop, badge(first));
		assertEquals(R.drawable.ranktop, badge(list.getAdapter().getView(2, null, list)));
		assertEquals(R.drawable.rankdown, badge(list.getAdapter().getView(3, null, list)));
		View tenth = list.getAdapter().getView(9, null, list);
		assertEquals("10", text(tenth, R.id.ranknum));
		assertEquals(R.drawable.rankdown, badge(tenth));

		list.performItemClick(first, 0, 0);
		Intent profile = shadowOf(hot).getNextStartedActivity();
		final IndexUserInfo info = Robolectric.buildActivity(IndexUserInfo.class, profile).setup().get();
		final TextView name = (TextView) info.findViewById(R.id.userinfo_name);
		waitFor("the profile", () -> name.getText().length() > 0);
		assertEquals("user8", name.getText().toString());
	}
}
