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
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(main, launcher).setup().get();
	}

	private String connectionTitle(boolean onMicroscope) throws Exception {
		Fixtures.connected(onMicroscope);
		launch();
		Dialog welcome = ShadowDialog.getLatestDialog();
		welcome.findViewById(R.id.welcome_ok_btn).performClick();
		Fixtures.idle();
		Dialog connection = ShadowDialog.getLatestDialog();
		assertTrue(connection != welcome && connection.isShowing() && !welcome.isShowing());
		String text = ((TextView) connection.findViewById(R.id.welcome_dialog_text)).getText().toString();
		String title = ((TextView) connection.findViewById(R.id.welcome_dialog_title)).getText().toString();
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(c.getString(onMicroscope ? R.string.dialog_connection_success_text
				: R.string.dialog_connection_text), text);
		return title;
	}

	@Test
	public void startsOnTheTabsWithTheWelcomeDialog() throws Exception {
		Fixtures.connected(false);
		Activity main = launch();

		assertTrue(RuntimeEnvironment.getApplication() instanceof MicroscopioApplication);
		assertTrue(ImageLoader.getInstance().isInited());
		assertEquals(5, ((DiscoveriesActivity) main).getSupportActionBar().getTabCount());
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());

		Fixtures.screenshot(main.getWindow().getDecorView(), "main-screen.png");
		Fixtures.screenshot(welcome.getWindow().getDecorView(), "welcome-dialog.png");
	}

	@Test
	public void welcomeOkLeadsToTheConnectionDialog() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(c.getString(R.string.no_hay_conexion), connectionTitle(false));
		assertEquals(c.getString(R.string.conectado), connectionTitle(true));
	}
}
