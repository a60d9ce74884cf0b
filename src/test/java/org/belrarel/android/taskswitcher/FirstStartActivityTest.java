/*
 * Tests the first-start wizard, with another app already holding Home. It checks which preferences
 * the wizard stores when it is left by Continue or by Back, and that it marks itself done either
 * way. Each test builds the activity through its full start with Robolectric and clicks radio
 * buttons by id. It then reads the app's default shared preferences and the latest alert dialog.
 */
package org.belrarel.android.taskswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartActivityTest {
	/**
	 * The app's default preferences, the store the wizard writes its choices into and the tests
	 * read back.
	 */
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void homePressIsStoredAndOfferedAgainstTheHeldDefault() {
		final ComponentName home = Host.installHome();
		// The home app is made preferred before the activity is built, so the wizard finds it as
		// the current home app when it starts.
		Host.preferForHome(home);

		final FirstStartActivity activity = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
		// The wizard reads the user's current home app as the default launcher.
		assertEquals(home, PreferenceActivity.getDefaultLauncherIntent(mPrefs).getComponent());
		activity.findViewById(R.id.radio_enable_home_press).performClick();
		activity.findViewById(R.id.btn_continue).performClick();

		assertTrue(mPrefs.getBoolean("enable_home_press", false));
		assertFalse(mPrefs.getBoolean("enable_search_long_press", true));
		// The Home option leaves the overlay alignment at 0, which TaskSwitcherServiceTest shows
		// means no overlay window.
		assertEquals(0, mPrefs.getInt("system_overlay_align", -1));
		assertTrue(mPrefs.getBoolean("first_start_wizard", false));
		assertTrue(activity.isFinishing());
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message names the home app's package, so it tells the user which app holds
		// Home now.
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("com.example.home"));
	}

	@Test
	public void backStoresOverlayChoice() {
		final FirstStartActivity activity = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
		activity.findViewById(R.id.radio_enable_system_overlay).performClick();
		activity.onBackPressed();
		// The overlay choice stores alignment 2, and leaving by Back still records the wizard as
		// done.
		assertEquals(2, mPrefs.getInt("system_overlay_align", -1));
		assertFalse(mPrefs.getBoolean("enable_home_press", true));
		assertTrue(mPrefs.getBoolean("first_start_wizard", false));
		// Leaving by Back shows no alert dialog, unlike Continue with the Home option.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
