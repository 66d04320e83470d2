/*
 * Starts the app from its launcher intent under Robolectric and checks the first screen: the
 * application class, that the image loader is set up, five action-bar tabs and a showing welcome
 * dialog. Pressing OK on the welcome dialog must replace it with a connection dialog. That
 * dialog's title and text depend on whether the phone is on the microscope's Wi-Fi. The test runs
 * both cases, setting the network before each launch, and saves screenshots of the main screen and
 * the welcome dialog.
 */
package com.talrelio.iwowmicroscopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


/** The app's start: the manifest's launcher, through the application the manifest names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Asks the package manager for the launcher intent, so the test follows whatever activity
		// the manifest declares instead of a fixed class.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup takes the activity through create, start and resume, so it is showing its dialogs
		// when it is returned.
		return Robolectric.buildActivity(main, launcher).setup().get();
	}

	/** Presses OK on the welcome dialog and checks the connection dialog that follows. */
	private static void okLeadsTo(Dialog welcome, int title, int text) {
		welcome.findViewById(R.id.welcome_ok_btn).performClick();
		// Runs the main looper's posted work so the dialog that follows the click has time to
		// appear.
		Fixtures.idle();
		Dialog connection = ShadowDialog.getLatestDialog();
		// The latest dialog must be a new one that is showing, while the welcome dialog has been
		// dismissed.
		assertTrue(connection != welcome && connection.isShowing() && !welcome.isShowing());
		Context c = Fixtures.app();
		assertEquals(c.getString(title),
				((TextView) connection.findViewById(R.id.welcome_dialog_title)).getText().toString());
		assertEquals(c.getString(text),
				((TextView) connection.findViewById(R.id.welcome_dialog_text)).getText().toString());
	}

	@Test
	public void startsOnTheTabsWithTheWelcomeThenTheConnectionDialog() throws Exception {
		Fixtures.connected(false);
		Activity main = launch();

		assertTrue(RuntimeEnvironment.getApplication() instanceof MicroscopioApplication);
		assertTrue(ImageLoader.getInstance().isInited());
		assertEquals(5, ((DiscoveriesActivity) main).getSupportActionBar().getTabCount());
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		Fixtures.screenshot(main.getWindow().getDecorView(), "main-screen.png");
		Fixtures.screenshot(welcome.getWindow().getDecorView(), "welcome-dialog.png");
		okLeadsTo(welcome, R.string.no_hay_conexion, R.string.dialog_connection_text);

		// The network is switched before the second launch because the new activity reads the
		// connection state when it starts.
		Fixtures.connected(true);
		launch();
		okLeadsTo(ShadowDialog.getLatestDialog(), R.string.conectado, R.string.dialog_connection_success_text);
	}
}
