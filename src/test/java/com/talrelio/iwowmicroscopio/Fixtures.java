/*
 * Static helpers shared by the Robolectric tests. They set the shadow Wi-Fi and connectivity
 * state, write real PNG files and database rows, count stored rows, walk view trees, advance the
 * main looper and save screenshots. Tests call connected or network before launching an activity
 * so it reads the intended state, and seed before launching so the main screen loads the rows.
 * Every helper works on the single Robolectric application context.
 */
package com.talrelio.iwowmicroscopio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.talrelio.iwowmicroscopio.data.DiscoveriesDbAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helpers: the phone's shadow Wi-Fi and connectivity, and discoveries in the database. */
public final class Fixtures {

	private Fixtures() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs the main looper for one second of its clock, including delayed tasks that fall due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	/** Wi-Fi enabled or not, the active network of the given type or none, joined to ssid. */
	static void network(boolean wifiEnabled, Integer activeType, String ssid) {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi.setWifiEnabled(wifiEnabled);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		// A null type leaves no active network. Any other type yields a connected network of that
		// type.
		shadowOf(cm).setActiveNetworkInfo(activeType == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, activeType, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The networks the next Wi-Fi scan finds. */
	static void scanFinds(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			// Every result gets the same BSSID, capabilities, signal level and frequency; only the
			// SSID differs.
			results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2437));
		}
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(results);
	}

	/** On the microscope's hotspot, or with Wi-Fi off and no network at all. */
	static void connected(boolean on) {
		if (on) {
			// Wi-Fi on, the active network is Wi-Fi, and the joined SSID is
			// MicroscopioApplication.SSID.
			network(true, ConnectivityManager.TYPE_WIFI, MicroscopioApplication.SSID);
		} else {
			// Wi-Fi off with no active network, joined to a different SSID.
			network(false, null, "home");
		}
	}

	/** Stores a discovery with a real small PNG, as a saved snapshot would be; returns its path. */
	static String seed(String title, String description, String category, long date) throws Exception {
		// The file name joins title and date, so seeding the same title and date twice writes over
		// the same file.
		File image = new File(app().getFilesDir(), title + "-" + date + ".png");
		Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(image);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		DiscoveriesDbAdapter db = new DiscoveriesDbAdapter(app());
		db.open();
		// The date goes in as milliseconds, and the insert's returned row id is not used.
		db.insertDiscovery(title, description, image.getPath(), category, date);
		db.close();
		return image.getPath();
	}

	/** How many discoveries the database holds. */
	static int storedRows() {
		DiscoveriesDbAdapter db = new DiscoveriesDbAdapter(app());
		db.open();
		Cursor rows = db.getAllDiscoveries();
		int count = rows.getCount();
		// The cursor is closed before the database that produced it.
		rows.close();
		db.close();
		return count;
	}

	static List<View> views(View root) {
		List<View> all = new ArrayList<View>();
		// Collects views in pre-order: the root, then each child's subtree in child order.
		// titlesShown and first depend on this order.
		all.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return all;
	}

	static <T extends View> T first(View root, Class<T> type) {
		for (View v : views(root)) {
			if (type.isInstance(v)) {
				return type.cast(v);
			}
		}
		// Returns null when no view in the tree has the type.
		return null;
	}

	/** Draws a window's view into target/screenshots/name (real pixels under GraphicsMode NATIVE). */
	static void screenshot(View view, String name) throws Exception {
		// The view must already be laid out, since createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative, so the folder is created under the working directory the tests run
		// from.
		File dir = new File("target/screenshots");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
