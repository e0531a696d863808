package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.webkit.WebView;

public class NearbyWebViewMapTest extends ServerTest {

	/** Calls the page's "android" bridge as map.html does. */
	private static Object call(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void bridgeHandsThePageEachStatusAtItsOwnPlaceAndPopClickOpensIt() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		// 0.0 is the app's "no position": this one has none and must not take another's place
		store.addStatus(bob, "no place", 0.0, 0.012, null, null, null);
		long a = store.addStatus(bob, "at a", 0.002, 0.011, null, null, null);
		store.addStatus(bob, "at b", 0.003, 0.009, null, null, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyWebViewMap.class)
				.putExtra("latitude", 0.0025).putExtra("longitude", 0.01);
		NearbyWebViewMap map = Robolectric.buildActivity(NearbyWebViewMap.class, intent).setup().get();
		WebView web = (WebView) map.findViewById(R.id.webview);
		assertEquals("file:///android_asset/map.html", shadowOf(web).getLastLoadedUrl());
		map.getAssets().open("map.html").close();

		final Object bridge = shadowOf(web).getJavascriptInterface("android");
		assertEquals(0.0025, (Double) call(bridge, "getLatitude"), 1e-9);
		assertEquals(0.01, (Double) call(bridge, "getLongitude"), 1e-9);
		waitFor("the statuses", () -> (Integer) call(bridge, "getLocationSize") > 0);
		assertEquals(2, call(bridge, "getLocationSize"));
		double[][] at = { { 0.003, 0.009 }, { 0.002, 0.011 } };
		for (int i = 0; i < 2; i++) {
			JSONObject s = new JSONObject("" + call(bridge, "getLocationJobj", i));
			assertEquals(at[i][0], s.getDouble("latitude"), 1e-9);
			assertEquals(at[i][1], s.getDouble("longitude"), 1e-9);
			assertEquals(i, s.getInt("data_index"));
		}

		call(bridge, "popClick", 1);
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), detail.getComponent().getClassName());
		assertEquals(a, new JSONObject(detail.getStringExtra("one_timeline")).getLong("id"));
	}
}
