/*
 * Runs the visor against a CameraStandIn camera. Before each test, its url() replaces
 * MicroscopioApplication.SNAPSHOT_URL; after each test, the camera is stopped. Each test opens the
 * visor as the main screen's add action does, under a chosen network state. The tests check live
 * frames, the error view off the microscope's network, saving snapshots to the database and
 * storage, and the Wi-Fi retry flow. Frames arrive on background threads, so pollUntil alternates
 * looper time with real sleeps.
 */
package com.talrelio.iwowmicroscopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talrelio.iwowmicroscopio.data.DiscoveriesDbAdapter;
import com.talrelio.iwowmicroscopio.visor.VisorActivity;

import microscope.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The live visor against the camera stand-in, snapshots, and retrying the microscope's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisorTest {
	private CameraStandIn camera;
	private DiscoveriesActivity main;
	private Intent openVisor;

	@Before
	public void camera() throws Exception {
		camera = new CameraStandIn(0);
		// SNAPSHOT_URL is static and must be set before the visor is built, so the visor polls
		// this camera.
		MicroscopioApplication.SNAPSHOT_URL = camera.url();
	}

	@After
	public void stopCamera() {
		camera.stop();
	}

	/** The main screen's add action, as a user opens the visor. */
	private VisorActivity openVisor(boolean onMicroscope) {
		Fixtures.connected(onMicroscope);
		main = Robolectric.buildActivity(DiscoveriesActivity.class).setup().get();
		// The add action starts the visor for a result. Its intent is kept so the visor's result
		// can be delivered back to main.
		shadowOf(main).clickMenuItem(R.id.action_add);
		openVisor = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VisorActivity.class.getName(), openVisor.getComponent().getClassName());
		return Robolectric.buildActivity(VisorActivity.class, openVisor).setup().get();
	}

	/** Lets the poller and the image loader's threads run until the condition holds (10 s at most). */
	private static void pollUntil(BooleanSupplier condition) throws Exception {
		// Up to 100 rounds of 200 ms looper time plus 100 ms real sleep, about 10 s in real time,
		// then the condition must hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private Bitmap shown(VisorActivity visor) {
		ImageView image = (ImageView) visor.findViewById(R.id.visorImageView);
		// Null while the image holds no BitmapDrawable, such as before the first frame arrives.
		return image.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	@Test
	public void showsTheCameraAndKeepsPollingOnTheMicroscopesWifi() throws Exception {
		VisorActivity visor = openVisor(true);
		pollUntil(() -> shown(visor) != null);
		assertEquals(CameraStandIn.WIDTH, shown(visor).getWidth());
		assertEquals(CameraStandIn.HEIGHT, shown(visor).getHeight());
		int served = camera.frames();
		// At least three more frames served after the first one shows that polling continues.
		pollUntil(() -> camera.frames() >= served + 3);
		Fixtures.screenshot(visor.getWindow().getDecorView(), "visor.png");
	}

	@Test
	public void losingTheMicroscopesWifiShowsTheErrorViewAndStopsPolling() throws Exception {
		VisorActivity visor = openVisor(true);
		pollUntil(() -> shown(visor) != null);
		Fixtures.connected(false);
		// The connectivity broadcast is what makes the visor notice the lost network.
		Fixtures.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixtures.idle();
		// Once the webview is gone, the error view has replaced the live view.
		assertNull(visor.findViewById(R.id.webview));
		// The second of waiting lets any request already under way finish before frames are
		// counted.
		Thread.sleep(1000);
		int served = camera.frames();
		for (int i = 0; i < 5; i++) {
			Fixtures.idle();
			Thread.sleep(100);
		}
		// Five more rounds of idling and sleeping serve no further frames, so polling has stopped.
		assertEquals(served, camera.frames());
	}

	@Test
	public void offTheMicroscopesWifiShowsTheErrorViewAndCannotSave() {
		VisorActivity visor = openVisor(false);
		assertNull(visor.findViewById(R.id.webview));
		// The error view offers a Button, which retry later clicks.
		assertNotNull(Fixtures.first(visor.findViewById(android.R.id.content), Button.class));

		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(visor).clickMenuItem(R.id.action_save);
		assertEquals(visor.getString(R.string.snapshot_error_not_available), ShadowToast.getTextOfLatestToast());
		// Saving only shows the toast: the latest dialog is still the one from before the click.
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	private void save(VisorActivity visor, String title, String description, int category) {
		shadowOf(visor).clickMenuItem(R.id.action_save);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.setTitle)).setText(title);
		((EditText) dialog.findViewById(R.id.setDescription)).setText(description);
		((Spinner) dialog.findViewById(R.id.categories_spinner)).setSelection(category);
		dialog.findViewById(R.id.dialog_save_accept).performClick();
		// Accepting closes the save dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void savesSnapshotsAndTheMainScreenListsThem() throws Exception {
		VisorActivity visor = openVisor(true);
		pollUntil(() -> shown(visor) != null);
		// Spinner position 2 is stored as Plantas, and position 0, used next, as Bichos.
		save(visor, "Hoja", "Nervios", 2);
		// An empty title and description are stored as the untitled and nodescription strings.
		save(visor, "", "", 0);

		DiscoveriesDbAdapter db = new DiscoveriesDbAdapter(visor);
		db.open();
		Cursor rows = db.getAllDiscoveries();
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		// Columns follow DiscoveriesDbAdapter's order: 1 title, 2 description, 3 image path, 5
		// category.
		assertEquals(Arrays.asList("Hoja", "Nervios", "Plantas"),
				Arrays.asList(rows.getString(1), rows.getString(2), rows.getString(5)));
		File png = new File(rows.getString(3));
		// Snapshots are written to MisDescubrimientos under external storage.
		assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "MisDescubrimientos"),
				png.getParentFile());
		// The saved PNG keeps the camera frame's width.
		assertEquals(CameraStandIn.WIDTH, BitmapFactory.decodeStream(new FileInputStream(png)).getWidth());
		rows.moveToNext();
		assertEquals(Arrays.asList(visor.getString(R.string.untitled), visor.getString(R.string.nodescription),
				"Bichos"), Arrays.asList(rows.getString(1), rows.getString(2), rows.getString(5)));
		rows.close();
		db.close();

		// Going home finishes the visor with RESULT_VIEW_CHANGED. Passing that result to main
		// reloads the shared lists.
		shadowOf(visor).clickMenuItem(android.R.id.home);
		assertTrue(visor.isFinishing());
		assertEquals(MicroscopioApplication.RESULT_VIEW_CHANGED, shadowOf(visor).getResultCode());
		shadowOf(main).receiveResult(openVisor, shadowOf(visor).getResultCode(), shadowOf(visor).getResultIntent());
		assertEquals("Hoja", MicroscopioApplication.discoveriesPlantas.get(0).getTitle());
		assertEquals(2, MicroscopioApplication.discoveries.size());
	}

	@Test
	public void savingBeforeAFrameArrivesStoresNothing() {
		// The camera is stopped before the visor opens, so no frame arrives and the save has
		// nothing to store.
		camera.stop();
		VisorActivity visor = openVisor(true);
		save(visor, "Hoja", "Nervios", 2);
		assertEquals(0, Fixtures.storedRows());
	}

	private ProgressDialog retry(VisorActivity visor) {
		WifiManager wifi = (WifiManager) Fixtures.app().getSystemService(Context.WIFI_SERVICE);
		// The next scan finds the microscope's SSID, so the retry can add a configuration for it.
		Fixtures.scanFinds(MicroscopioApplication.SSID);
		// The first Button in the content is the error view's retry button, which shows a progress
		// dialog.
		Fixtures.first(visor.findViewById(android.R.id.content), Button.class).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Fixtures.idle();
		// The configured SSID carries quotes, the form WifiConfiguration uses for a network name.
		assertEquals("\"" + MicroscopioApplication.SSID + "\"", wifi.getConfiguredNetworks().get(0).SSID);
		return dialog;
	}

	@Test
	public void retryJoinsTheMicroscopeAndShowsTheLiveView() throws Exception {
		VisorActivity visor = openVisor(false);
		ProgressDialog dialog = retry(visor);

		Fixtures.connected(true);
		// The connectivity broadcast on the microscope's network dismisses the progress dialog and
		// brings back the live view.
		Fixtures.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixtures.idle();
		assertFalse(dialog.isShowing());
		assertNotNull(visor.findViewById(R.id.webview));
		pollUntil(() -> shown(visor) != null);
	}

	@Test
	public void retryWithNoConnectionAfterTwentySecondsShowsTheError() {
		VisorActivity visor = openVisor(false);
		ProgressDialog dialog = retry(visor);

		// Twenty seconds of looper time with no connection dismiss the dialog and show the error
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());
		assertEquals(visor.getString(R.string.error_while_connecting), ShadowToast.getTextOfLatestToast());
		assertNull(visor.findViewById(R.id.webview));
	}
}
