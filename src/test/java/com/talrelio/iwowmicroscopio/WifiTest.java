/*
 * Tests WifiController and DiscoveriesActivity under Robolectric, reading the shadow WifiManager's
 * configured networks to see which network the app added. Each test sets the network state and
 * scan results through Fixtures. It then sends a system broadcast or moves the activity through
 * its lifecycle, and idles before asserting. The tests cover three things: a hotspot join adds a
 * network only once a scan lists it, the start network is re-added on leaving the app or losing
 * wifi, and wifiConnected accepts only one network state.
 */
package com.talrelio.iwowmicroscopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.talrelio.iwowmicroscopio.util.WifiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Joining the microscope's hotspot, and going back to the network the app started on. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	private static WifiManager wifi() {
		return (WifiManager) Fixtures.app().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Each SSID is kept as the configuration stores it, quotes included, so the tests compare
	 * against quoted strings.
	 */
	private static List<String> configured() {
		List<String> ssids = new ArrayList<String>();
		for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
			ssids.add(c.SSID);
		}
		return ssids;
	}

	@Test
	public void joinsTheHotspotFoundByTheScan() {
		Fixtures.connected(false);
		WifiController.connectToWifiHotspot(Fixtures.app(), "office", "secret");
		// Only the latest request is acted on: "office" is in the scan too, yet just one network
		// ends up configured.
		WifiController.connectToWifiHotspot(Fixtures.app(), "iwow", MicroscopioApplication.PASSWORDS);
		Fixtures.scanFinds("home", "office", "iwow_Microscope_WIFI");
		Fixtures.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Fixtures.idle();

		// Only "iwow" was requested, yet the added entry carries the full scanned SSID, so the
		// request is not matched to the scan results exactly.
		WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
		assertEquals("\"iwow_Microscope_WIFI\"", added.SSID);
		assertEquals("\"12345678\"", added.preSharedKey);
		// The shadow records which network ids were enabled; no radio state is involved.
		assertTrue(shadowOf(wifi()).isNetworkEnabled(added.networkId));
		assertEquals(1, configured().size());
	}

	@Test
	public void addsNothingWhenTheScanMissesIt() {
		Fixtures.connected(false);
		WifiController.connectToWifiHotspot(Fixtures.app(), MicroscopioApplication.SSID, MicroscopioApplication.PASSWORDS);
		Fixtures.scanFinds("home", "office");
		Fixtures.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Fixtures.idle();
		// When no scanned SSID matches the request, no configuration is added at all.
		assertTrue(configured().isEmpty());
	}

	/** Starts the main screen on the home network, with the scan finding that network again. */
	private ActivityController<DiscoveriesActivity> startAtHome() {
		Fixtures.network(true, ConnectivityManager.TYPE_WIFI, "home");
		// setup() runs the activity through create, start and resume, which is where it records
		// the current SSID into lastSSID.
		ActivityController<DiscoveriesActivity> main = Robolectric.buildActivity(DiscoveriesActivity.class).setup();
		assertEquals("home", MicroscopioApplication.lastSSID);
		// Set after startup, so any rejoin that waits for a scan finds home listed.
		Fixtures.scanFinds("home");
		return main;
	}

	@Test
	public void leavingTheAppRejoinsTheStartNetworkUnlessAScreenResumes() {
		ActivityController<DiscoveriesActivity> main = startAtHome();
		main.pause();
		// A resume after 1 s, followed by 2 s more, leaves nothing configured, so resuming within
		// the delay cancels the pending rejoin.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		main.resume();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(configured().isEmpty());

		main.pause();
		// With no resume, the rejoin runs and adds the start network, stored with quotes although
		// lastSSID holds "home" bare.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		Fixtures.idle();
		assertEquals(Arrays.asList("\"home\""), configured());
	}

	@Test
	public void theMainScreenRejoinsTheStartNetworkWhenWifiIsLost() {
		startAtHome();
		// A connectivity broadcast while still connected to the home wifi changes nothing.
		Fixtures.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixtures.idle();
		assertTrue(configured().isEmpty());

		// The SSID stays the same, but a mobile connection counts as wifi lost, so the main screen
		// re-adds home.
		Fixtures.network(true, ConnectivityManager.TYPE_MOBILE, "home");
		Fixtures.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixtures.idle();
		assertEquals(Arrays.asList("\"home\""), configured());
	}

	@Test
	public void connectedOnlyOnTheMicroscopesActiveWifi() {
		Context c = Fixtures.app();
		// wifiConnected needs three things at once: a connection, the wifi type and the
		// microscope's SSID. Each call after this one breaks one of the three, with a null type
		// rejected like mobile.
		Fixtures.connected(true);
		assertTrue(WifiController.wifiConnected(c));
		Fixtures.network(false, ConnectivityManager.TYPE_WIFI, MicroscopioApplication.SSID);
		assertFalse(WifiController.wifiConnected(c));
		Fixtures.network(true, null, MicroscopioApplication.SSID);
		assertFalse(WifiController.wifiConnected(c));
		Fixtures.network(true, ConnectivityManager.TYPE_MOBILE, MicroscopioApplication.SSID);
		assertFalse(WifiController.wifiConnected(c));
		Fixtures.network(true, ConnectivityManager.TYPE_WIFI, "home");
		assertFalse(WifiController.wifiConnected(c));
	}
}
