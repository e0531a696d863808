/*
 * Drives the NearbyWebViewMap activity under Robolectric and talks to its WebView's "android"
 * JavaScript bridge by reflection, as the page would. call looks a bridge method up by name,
 * requires it to carry @JavascriptInterface, and invokes it. bridge fetches the registered
 * interface and waits until it reports at least one status. The test seeds statuses, opens the map
 * at a fixed position, checks the positions, data indices and paging the bridge hands the page,
 * then checks that popClick opens MessageDetails for the chosen status.
 */
package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class NearbyWebViewMapTest extends ServerTest {

	/** Calls the page's "android" bridge as map.html does. */
	private static Object call(Object bridge, String name, Object... args) throws Exception {
		// getDeclaredMethods sees only the bridge class's own methods, and the first one with a
		// matching name is invoked, so overloads are not told apart.
		for (Method m : bridge.getClass().getDeclaredMethods())
			if (m.getName().equals(name)) {
				// A method without the annotation would be unreachable from the page, so finding
				// one fails the test rather than calling it.
				assertNotNull(name + " is open to the page", m.getAnnotation(JavascriptInterface.class));
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		// Reached only when no declared method has that name.
		throw new NoSuchMethodException(name);
	}

	private static Object bridge(NearbyWebViewMap map) throws Exception {
		final Object bridge = shadowOf((WebView) map.findViewById(R.id.webview)).getJavascriptInterface("android");
		// Statuses load asynchronously; an empty result keeps this waiting, because the condition
		// needs at least one status.
		waitFor("the statuses", () -> (Integer) call(bridge, "getLocationSize") > 0);
		return bridge;
	}

	@Test
	public void bridgeHandsThePageEachStatusAtItsOwnPlaceAndPopClickOpensIt() throws Exception {
		signIn("alice", "secret", "Alice");
		long bob = store.addUser("bob", "b", "Bob");
		long a = store.addStatus(bob, "at a", 0.002, 0.011, null, null, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyWebViewMap.class)
				.putExtra("latitude", 0.0025).putExtra("longitude", 0.01);
		NearbyWebViewMap one = Robolectric.buildActivity(NearbyWebViewMap.class, intent).setup().get();
		assertEquals("file:///android_asset/map.html",
				shadowOf((WebView) one.findViewById(R.id.webview)).getLastLoadedUrl());
		// Opening the asset proves map.html ships with the app; the stream is closed at once.
		one.getAssets().open("map.html").close();
		Object bridge = bridge(one);
		assertEquals(0.0025, (Double) call(bridge, "getLatitude"), 1e-9);
		assertEquals(0.01, (Double) call(bridge, "getLongitude"), 1e-9);
		assertEquals(1, call(bridge, "getLocationSize")); // a page of one status

		((MyApp) RuntimeEnvironment.getApplication()).getNearbyData().clear();
		// With "no place" and "at b" these make 30 newer statuses, a full first page, and status a
		// falls to a second page. Data indices: 0 "at b", 1 "no place", 2..29 the "near" ones, 30
		// a.
		for (int i = 0; i < 28; i++)
			store.addStatus(bob, "near " + i, 0.002, 0.01, null, null, null);
		// 0.0 is the app's "no position": this one has none and must not take another's place
		store.addStatus(bob, "no place", 0.0, 0.012, null, null, null);
		store.addStatus(bob, "at b", 0.003, 0.009, null, null, null);
		NearbyWebViewMap map = Robolectric.buildActivity(NearbyWebViewMap.class, intent).setup().get();
		bridge = bridge(map);
		// 30 statuses on the page minus the one at latitude 0.0 gives 29 markers.
		assertEquals(29, call(bridge, "getLocationSize"));
		assertEquals(true, call(bridge, "getMoreLocationJobj")); // the 31st, a page of one
		// Marker 1 maps to data index 2 because index 1 has no position; marker 29 is a, data
		// index 30, reachable only after the page fetched by getMoreLocationJobj.
		double[][] at = { { 0.003, 0.009, 0 }, { 0.002, 0.01, 2 }, { 0.002, 0.011, 30 } };
		int[] marker = { 0, 1, 29 };
		for (int i = 0; i < 3; i++) {
			JSONObject s = new JSONObject((String) call(bridge, "getLocationJobj", marker[i]));
			assertEquals(at[i][0], s.getDouble("latitude"), 1e-9);
			assertEquals(at[i][1], s.getDouble("longitude"), 1e-9);
			assertEquals((int) at[i][2], s.getInt("data_index"));
		}

		// popClick takes the data index (30), not the marker index (29), and still opens status a.
		call(bridge, "popClick", 30);
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(MessageDetails.class.getName(), detail.getComponent().getClassName());
		assertEquals(a, new JSONObject(detail.getStringExtra("one_timeline")).getLong("id"));
	}
}
