/*
 * Robolectric tests of the country code that ParseService stores once Home starts it, and of
 * RestartService bringing Home back. Each country test first sets up the shadow telephony and
 * location managers. countryCodes then starts Home, picks ParseService's intent out of the started
 * services, runs that service and reads back the three stored codes. GermanGeocoder replaces
 * Geocoder in the location tests and records the latitude it was asked about, so a test can tell
 * which fix reached it.
 */
package com.telvanix.launcher9.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.telvanix.launcher9.HomeStart;
import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.launcher.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private MyApplication app;
	private TelephonyManager phone;
	private LocationManager locations;

	@Before
	public void setUp() {
		app = MyApplication.getInstance();
		phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every test uses a GSM phone type; each test then either sets a network country or clears
		// it.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	/** ParseService as Home starts it; returns the country codes it stored. */
	private String[] countryCodes() throws InterruptedException {
		Robolectric.buildActivity(Home.class).setup();
		Intent started;
		do {
			// Services come out in the order they were started, so the loop skips any that came
			// before ParseService. If ParseService is never started, the queue runs dry, started
			// becomes null and the loop fails.
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(ParseService.class.getName()));
		// Robolectric only records started services and does not run them, so the intent Home sent
		// is fed into a ParseService built here, with start flags 0 and start id 1.
		Robolectric.buildService(ParseService.class, started).create().startCommand(0, 1);
		HomeStart.settle();
		SharedPreferences prefs = app.getSharedPreferences("gogonea", 0);
		// Each key defaults to "all" when it is absent, so reading "all" cannot tell a stored
		// "all" from nothing stored.
		return new String[] {prefs.getString("countryCode", "all"), prefs.getString("countryCodeBanners", "all"),
				prefs.getString("countryCodeIcons", "all")};
	}

	@Test
	public void theNetworkCountryIsStoredAndAdsFallBackToAll() throws Exception {
		shadowOf(phone).setNetworkCountryIso("FR");
		// The stand-in backend has no ads for "fr", so the ad query falls back to "all".
		String[] codes = countryCodes();
		assertEquals("all", codes[0]);
		// The network country "FR" comes back lowercased as "fr" under the banner and icon keys.
		assertEquals("fr", codes[1]);
		assertEquals("fr", codes[2]);
	}

	/** The host's geocoder backend: the fix taken by the test lies in Germany. */
	@Implements(Geocoder.class)
	public static class GermanGeocoder {
		/**
		 * Overwritten on every getFromLocation call; the tests read it to see which fix the
		 * service geocoded.
		 */
		static double latitude;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			GermanGeocoder.latitude = latitude;
			// Every location maps to one address with the code "DE"; the tests expect it stored
			// lowercased as "de".
			Address address = new Address(Locale.GERMANY);
			address.setCountryCode("DE");
			return Collections.singletonList(address);
		}
	}

	/** No network country, location on with GPS enabled, and a fix in Berlin that no one holds yet. */
	private Location noNetworkCountryAndAFixInBerlin() {
		shadowOf(phone).setNetworkCountryIso("");
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		return fix;
	}

	@Test
	@Config(shadows = GermanGeocoder.class)
	public void withoutANetworkCountryTheLastLocationGivesIt() throws Exception {
		Location fix = noNetworkCountryAndAFixInBerlin();
		fix.setTime(1000);
		// The fix is held as the GPS provider's last known location before Home starts, so the
		// service can read it without waiting for an update.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		String[] codes = countryCodes();
		// Latitude 52.52 reaching the geocoder shows that it was this held fix that was geocoded.
		assertEquals(52.52, GermanGeocoder.latitude, 0.001);
		assertEquals("de", codes[1]);
		assertEquals("de", codes[2]);
	}

	@Test
	@Config(shadows = GermanGeocoder.class)
	public void withNoLocationHeldALaterFixGivesItUntilTheClientDisconnects() throws Exception {
		Location fix = noNetworkCountryAndAFixInBerlin();
		// No fix is held at start, so the first pass stores "all"; the check after the later fix
		// shows the service is still listening for updates.
		assertEquals("all", countryCodes()[1]);
		// simulateLocation hands the fix to the registered listeners, and settle then lets the
		// geocoding and the storing finish.
		shadowOf(locations).simulateLocation(fix);
		HomeStart.settle();
		assertEquals("de", app.getSharedPreferences("gogonea", 0).getString("countryCodeBanners", "all"));
		// The country found, the client disconnects and later fixes go nowhere.
		fix.setLatitude(48.14);
		// This second fix is at 48.14, and the recorded latitude is still 52.52 afterwards, so
		// this fix never reached the geocoder.
		shadowOf(locations).simulateLocation(fix);
		HomeStart.settle();
		assertEquals(52.52, GermanGeocoder.latitude, 0.001);
	}

	@Test
	public void withLocationOffTheCountryStaysAll() throws Exception {
		shadowOf(phone).setNetworkCountryIso("");
		shadowOf(locations).setLocationEnabled(false);
		String[] codes = countryCodes();
		assertEquals("all", codes[0]);
		assertEquals("all", codes[1]);
		assertEquals("all", codes[2]);
	}

	@Test
	public void restartServiceBringsHomeUpInANewTask() {
		// startCommand runs onStartCommand. Home must then have been started with
		// FLAG_ACTIVITY_NEW_TASK, since a service has no task of its own, and the service must
		// have stopped itself.
		ServiceController<RestartService> restart = Robolectric.buildService(RestartService.class).create().startCommand(0, 1);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Home.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(restart.get()).isStoppedBySelf());
		// FakeHome, built here on its own, must not finish itself during setup.
		assertFalse(Robolectric.buildActivity(FakeHome.class).setup().get().isFinishing());
	}
}
