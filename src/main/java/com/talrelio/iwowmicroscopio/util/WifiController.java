/*
 * Joins the device to the microscope's Wi-Fi network and reports on the current link.
 * connectToWifiHotspot stores the wanted SSID and key and asks for a scan. The static receiver
 * then picks the first scanned SSID that contains the stored one, adds a WPA-PSK configuration for
 * it, and enables a saved configuration whose SSID contains that name. wifiConnected and
 * getCurrentSSID only read the connection state, and disconnectWifi drops the current link.
 */
package com.talrelio.iwowmicroscopio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Static helpers for the microscope Wi-Fi. The SSID, password and context live in static fields,
 * so each connectToWifiHotspot call overwrites the values the previous call stored.
 */
public class WifiController {
	/**
	 * Starts as the requested name fragment; when a scan result matches, the receiver overwrites
	 * it with that result's full SSID.
	 */
	private static String mSSID;
	private static String mPass;
	/**
	 * Used only to decide whether the receiver still has to be registered; nothing else reads it.
	 */
	private static Context mContext;

	/**
	 * True only if Wi-Fi is enabled, the active network is Wi-Fi and connected or connecting, and
	 * the current SSID contains the fixed fragment below. If either system service is missing, or
	 * there is no active network, the result is false. A quoted SSID still matches because
	 * contains ignores the surrounding quotes.
	 */
	public static boolean wifiConnected(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
				&& cm != null
				&& cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()
				&& cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI && wifiManager
				.getConnectionInfo().getSSID().contains("iwow_Microscope_WIFI"));

	}

	/**
	 * Only stores the parameters and starts a scan. The connection itself is made by
	 * mWifiScanReceiver when SCAN_RESULTS_AVAILABLE_ACTION arrives; the first call registers it on
	 * the application context.
	 */
	public static void connectToWifiHotspot(Context context, String ssid,
			String pass) {
		// Registers only when no context is stored yet or the caller belongs to another
		// application context, so repeated calls within one app do not register the receiver
		// twice.
		if (mContext == null || mContext.getApplicationContext() != context.getApplicationContext())
			context.getApplicationContext().registerReceiver(mWifiScanReceiver,
					new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mContext = context;
		mSSID = ssid;
		mPass = pass;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// The return value of startScan is not checked; if no scan runs, no results broadcast
		// arrives and no connection is attempted.
		wifiManager.startScan();
	}

	/**
	 * Never unregistered, so any later scan-results broadcast runs the match again with the last
	 * stored SSID and password.
	 */
	private static final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			final WifiManager wifiManager = (WifiManager) c
					.getSystemService(Context.WIFI_SERVICE);
			if (intent.getAction() == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
				List<ScanResult> scanResults = wifiManager.getScanResults();

				// look for a scanned network whose SSID contains the requested one
				boolean found = false;
				for (ScanResult result : scanResults) {

					// Substring match, so a request for "abc" also accepts a scanned "abc_2". The
					// first match in result order wins.
					if (result.SSID.contains(mSSID)) {
						mSSID = result.SSID;
						found = true;
						break;
					}
				}

				if (found) {

					final WifiConfiguration conf = new WifiConfiguration();
					// WifiConfiguration takes plain-text SSIDs and pre-shared keys wrapped in
					// double quotes.
					conf.SSID = "\"" + mSSID + "\"";
					conf.preSharedKey = "\"" + mPass + "\"";
					conf.status = WifiConfiguration.Status.ENABLED;

					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP104);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);
					conf.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.OPEN);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
					conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_EAP);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);

					// The network id that addNetwork returns is ignored; the loop below finds the
					// configuration by name instead.
					wifiManager.addNetwork(conf);

					List<WifiConfiguration> list = wifiManager
							.getConfiguredNetworks();
					if (list != null) {
						for (final WifiConfiguration i : list) {

							Log.d("WIFI", i.SSID);

							// Saved SSIDs carry their quotes, e.g. "\"abc_2\"", which still
							// contains abc_2.
							if (i.SSID != null && i.SSID.contains(mSSID)) {

								try {
									// Passing true to enableNetwork disables the other networks.
									// The return after the first success enables only one
									// configuration; if a call throws, the loop tries the next
									// matching one.
									wifiManager.disconnect();
									wifiManager.enableNetwork(i.networkId,
											true);
									System.out.print("i.networkId "
											+ i.networkId + "\n");
									wifiManager.reconnect();
									return;
								} catch (Exception ex) {
									ex.printStackTrace();
								}

							}
						}
					}
				}
			}
		}
	};

	public static void disconnectWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.disconnect();
	}

	public static String getCurrentSSID(final Context context) {
		String ssid = null;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {
			// Strips the quotes around the name, so "\"cam\"" becomes cam. The result stays null
			// when the Wi-Fi service or the SSID is missing.
			String s = wifiManager.getConnectionInfo().getSSID();
			if (s != null) {
				ssid = s.replace("\"", "");
			}
		}
		return ssid;
	}

}
