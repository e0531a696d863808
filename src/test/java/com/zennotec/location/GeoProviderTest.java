/*
 * Checks how GeoProvider picks a position. Fixes with a chosen age are fed through Robolectric's
 * shadow LocationManager, and cell ids are looked up against the test server's store. Each case
 * reads the position from the app's shared GeoProvider after calling getMyLocation().
 */
package com.zennotec.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.zennotec.wb.MyApp;
import com.zennotec.wb.ServerTest;

public class GeoProviderTest extends ServerTest {

	private static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * The fix's time is set age milliseconds in the past, so a test can make a fix look fresh or
	 * stale: 30000 is half a minute old, 61000 just over a minute.
	 */
	private static void fix(String provider, double lat, double lng, long age) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis() - age);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private static GeoProvider located() {
		GeoProvider geo = app().getGeoInstance();
		geo.getMyLocation();
		return geo;
	}

	@Test
	public void aGpsFixOverAMinuteOldGivesWayToTheNetworkFix() {
		fix(LocationManager.NETWORK_PROVIDER, 22.54, 114.06, 10 * 60000);
		fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 30000);
		assertEquals(31.23, located().getLatitude(), 1e-9);
		// The network fix is ten minutes old. A 30-second GPS fix wins over it, but a 61-second
		// one loses, so the network fix's 22.54, 114.06 is expected.
		fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 61000);
		GeoProvider geo = located();
		assertEquals(22.54, geo.getLatitude(), 1e-9);
		assertEquals(114.06, geo.getLongitude(), 1e-9);
	}

	@Test
	public void withoutAFixTheCellLookupPlacesThePhoneOrLeavesItUnknown() {
		// Only cell id 4321 has a position in the store, so the lookup below finds it and a later
		// unknown id does not.
		store.addCell("4321", 30.25, 120.16);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("46001");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(7, 4321);
		shadowOf(tm).setCellLocation(cell);
		GeoProvider geo = located();
		assertEquals(30.25, geo.getLatitude(), 1e-9);
		assertEquals(120.16, geo.getLongitude(), 1e-9);
		assertEquals(4321, geo.getCellId());

		// An unknown cell id leaves the position unset: the latitude is 500, outside any real
		// latitude, and the status is false.
		cell.setLacAndCid(7, 999);
		shadowOf(tm).setCellLocation(cell);
		geo = located();
		assertEquals(500, geo.getLatitude(), 0);
		assertFalse(geo.getGeoInfoStatus());

		// a later fix on the same provider is usable again
		fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 0);
		geo.getMyLocation();
		assertTrue(geo.getGeoInfoStatus());
	}
}
