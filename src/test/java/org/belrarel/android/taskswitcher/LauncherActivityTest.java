/*
 * Tests how the launcher entry point routes each start. It goes by the incoming intent (a launcher
 * start, a Home press or a Search long press) and by stored preferences. It then opens the wizard,
 * settings, the task switcher, a stored launcher or a search app, or asks for a launcher. Each
 * test stores preferences first and launches a copy of one of the static intents. It then reads
 * which activity the shadow recorded as started.
 */
package org.belrarel.android.taskswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	/**
	 * Three entry intents the activity tells apart: a launcher start, a Home press and a Search
	 * long press.
	 */
	private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
	private static final Intent SEARCH = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
	private SharedPreferences mPrefs;
	private ComponentName mHome;

	@Before
	public void setUp() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// An installed home app, so Home starts have a launcher to offer or to store.
		mHome = Host.installHome();
	}

	private Activity launch(Intent intent) {
		// A copy of the static intent goes in, so the shared constants stay as they are whatever
		// the activity does with its intent.
		return Robolectric.buildActivity(LauncherActivity.class, new Intent(intent)).setup().get();
	}

	private static String started(Activity activity) {
		// Returns the class of the next activity this activity started; when none was started the
		// null result throws and fails the test.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunOpensWizardAndEveryRunStartsService() {
		assertEquals(FirstStartActivity.class.getName(), started(launch(LAUNCHER)));
		// A run also asks for the service with its interface name as the action, shown here on the
		// first run.
		assertEquals(ITaskSwitcherService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}

	@Test
	public void laterRunsOpenSettingsOrSwitcher() {
		// Once the wizard flag is stored, a plain launch opens settings unless the
		// chooser-on-launch option is set.
		mPrefs.edit().putBoolean("first_start_wizard", true).commit();
		assertEquals(PreferenceActivity.class.getName(), started(launch(LAUNCHER)));
		mPrefs.edit().putBoolean("show_task_chooser_on_app_launch", true).commit();
		assertEquals(ChooseTaskActivity.class.getName(), started(launch(LAUNCHER)));
	}

	@Test
	public void homeOpensSwitcherOrStoredLauncher() {
		mPrefs.edit().putBoolean("first_start_wizard", true).putBoolean("enable_home_press", true).commit();
		final Activity activity = launch(HOME);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChooseTaskActivity.class.getName(), intent.getComponent().getClassName());
		// The switcher's intent keeps the Home category of the press that opened it.
		assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));

		mPrefs.edit().putBoolean("enable_home_press", false).commit();
		// With Home presses off, the stored launcher intent decides where Home goes.
		PreferenceActivity.setDefaultLauncherIntent(mPrefs, new Intent(HOME).setComponent(mHome));
		assertEquals(mHome.getClassName(), started(launch(HOME)));
	}

	@Test
	public void homeWithoutStoredLauncherAsksAndStoresIt() {
		mPrefs.edit().putBoolean("first_start_wizard", true).commit();
		final Activity activity = launch(HOME);
		final ChooseLauncherDialog dialog = (ChooseLauncherDialog) ShadowDialog.getLatestDialog();
		// The chooser's list is the first child of its content panel; the looper is idled next so
		// the list can fill before it is counted.
		final ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.contentPanel)).getChildAt(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the one home app installed in setUp is offered.
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(mHome, PreferenceActivity.getDefaultLauncherIntent(mPrefs).getComponent());
		assertEquals(mHome.getClassName(), started(activity));
		// Picking the entry stores it as the default launcher, starts it and closes the launcher
		// activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void searchLongPressOpensWizardsPickOrSwitcher() {
		final ComponentName search = Host.installSearchApps();
		// Runs the wizard with its preselected choice and Continue, so its stored preferences
		// decide the first Search launch below.
		Robolectric.buildActivity(FirstStartActivity.class).setup().get().findViewById(R.id.btn_continue).performClick();
		// With the wizard's choice, Search goes to the preferred app from installSearchApps, not
		// the other search app installed beside it.
		assertEquals(search.getClassName(), started(launch(SEARCH)));

		mPrefs.edit().putBoolean("enable_search_long_press", true).commit();
		assertEquals(ChooseTaskActivity.class.getName(), started(launch(SEARCH)));
	}
}
