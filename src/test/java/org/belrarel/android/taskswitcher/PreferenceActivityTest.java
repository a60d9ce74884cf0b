/*
 * Tests the settings screen. It checks that every expected row is present, that the support dialog
 * shows only until it is answered, and that the user can pick the default launcher. It also checks
 * that the preferred home and search apps are found, that turning Home on deals with the app that
 * holds it, that the cache size is shown and cleared, and that the donate page opens. Each test
 * opens the activity through open(), which waits for the cache size summary, and most act by
 * calling the row click handler directly. Every test but the first stores support_dev_dialog
 * first, so the support dialog stays away and the latest dialog is the one under test.
 */
package org.belrarel.android.taskswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.belrarel.android.common.ui.ImagePreference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
	/**
	 * Every row key the screen must contain; a missing one fails with the key as its message.
	 */
	private static final String[] KEYS = { "default_launcher", "enable_home_press", "enable_search_long_press",
			"system_overlay_align", "clear_package_preferred_activities", "show_task_chooser_on_app_launch", "show_hints",
			"show_only_running", "auto_switch", "show_close_button", "cache_thumbnails", "clear_cache", "show_ads",
			"enable_tracking", "donate" };
	private SharedPreferences mPrefs;
	private ComponentName mHome;

	@Before
	public void setUp() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		mHome = Host.installHome();
	}

	private PreferenceActivity open() throws InterruptedException {
		final PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		// Waits until the cache row's summary no longer starts with "Calc". It runs the main
		// looper in 10 ms steps for at most 200 rounds, then idles once more.
		Host.await(() -> !activity.findPreference("clear_cache").getSummary().toString().startsWith("Calc"));
		return activity;
	}

	private void click(PreferenceActivity activity, String key) {
		// Calls the click handler as a tap on the row would, with the screen as the parent.
		activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference(key));
	}

	@Test
	public void showsEveryRowAndSupportDialogOnce() throws Exception {
		final PreferenceActivity activity = open();
		for (String key : KEYS) {
			assertNotNull(key, activity.findPreference(key));
		}
		// Without support_dev_dialog stored, opening the screen shows the support dialog.
		final SupportDevDialog dialog = (SupportDevDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_show_ads).performClick();
		Host.await(() -> true);
		// Choosing ads records the answer and checks the show_ads row.
		assertTrue(mPrefs.getBoolean("support_dev_dialog", false));
		assertTrue(((android.preference.CheckBoxPreference) activity.findPreference("show_ads")).isChecked());

		// Clears Robolectric's record of the latest dialog, so the null below speaks only of the
		// second open.
		ShadowDialog.reset();
		open();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void defaultLauncherIsPickedAndShown() throws Exception {
		mPrefs.edit().putBoolean("support_dev_dialog", true).commit();
		final PreferenceActivity activity = open();
		final ImagePreference row = (ImagePreference) activity.findPreference("default_launcher");
		assertEquals("Not set", row.getSummary());
		// Builds the row's view once; this same ImageView is checked after the pick, so the row
		// must update its existing icon.
		final ImageView icon = (ImageView) row.getView(null, activity.getListView()).findViewById(android.R.id.icon1);
		assertNull(icon.getDrawable());

		click(activity, "default_launcher");
		final ChooseLauncherDialog dialog = (ChooseLauncherDialog) ShadowDialog.getLatestDialog();
		final ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.contentPanel)).getChildAt(0);
		// Waits for the list to lay out its single row, the home app from setUp, before clicking
		// it.
		Host.await(() -> list.getChildCount() == 1);
		shadowOf(list).performItemClick(0);
		Host.await(() -> true);

		assertEquals(mHome, PreferenceActivity.getDefaultLauncherIntent(mPrefs).getComponent());
		// After the pick, the summary shows the launcher's class name and the icon gets a
		// drawable.
		assertEquals(mHome.getClassName(), row.getSummary());
		assertNotNull(icon.getDrawable());
	}

	@Test
	public void defaultsAreThePreferredOnesOfSeveralHomeAndSearchApps() {
		// A second home app, made preferred, next to com.example.home from setUp;
		// installSearchApps adds two search apps, with the second one preferred.
		final ComponentName home = Host.installActivity("com.example.other", "com.example.other.Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		Host.preferForHome(home);
		final ComponentName search = Host.installSearchApps();
		// Stores the default home and search activities; with several candidates, the preferred
		// ones are the ones stored.
		PreferenceActivity.updateDefaultActivities(RuntimeEnvironment.getApplication());
		assertEquals(home, PreferenceActivity.getDefaultLauncherIntent(mPrefs).getComponent());
		assertEquals(search, PreferenceActivity.getDefaultSearchIntent(mPrefs).getComponent());
	}

	@Test
	public void enablingHomePressOffersThisAppAgainstTheHeldDefault() throws Exception {
		mPrefs.edit().putBoolean("support_dev_dialog", true).commit();
		final PreferenceActivity activity = open();
		// The other app is made preferred for Home only after the screen is open, so the check
		// happens when the option is turned on.
		Host.preferForHome(mHome);

		// Writing the preference directly brings up the confirm dialog; its positive button leads
		// to the system's app details.
		mPrefs.edit().putBoolean("enable_home_press", true).commit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await(() -> true);
		final Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.settings.InstalledAppDetails", details.getComponent().getClassName());
		// The details page is that of com.example.home, the app holding Home, given by the pkg
		// extra.
		assertEquals("com.example.home", details.getStringExtra("pkg"));
		// Another app holds Home, so the row shows that this app does not.
		assertFalse(((android.preference.CheckBoxPreference) activity.findPreference("enable_home_press")).isChecked());
	}

	@Test
	public void showsCacheSizeAndClearsIt() throws Exception {
		mPrefs.edit().putBoolean("support_dev_dialog", true).commit();
		try (FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getCacheDir() + "/a.png")) {
			// 1536 bytes, and 1536 / 1024 = 1.5, the "1.5 KBytes" expected below.
			out.write(new byte[1536]);
		}
		final PreferenceActivity activity = open();
		final Preference clearCache = activity.findPreference("clear_cache");
		assertEquals("1.5 KBytes", clearCache.getSummary());

		click(activity, "clear_cache");
		// The test waits for the summary to read 0 KBytes before checking the directory.
		Host.await(() -> "0 KBytes".equals(clearCache.getSummary()));
		assertEquals("0 KBytes", clearCache.getSummary());
		// The file written above is gone, leaving the cache directory empty.
		assertEquals(0, activity.getCacheDir().list().length);
	}

	@Test
	public void donateOpensPageAndClearDefaultsDropsThisAppsOwn() throws Exception {
		mPrefs.edit().putBoolean("support_dev_dialog", true).commit();
		final PreferenceActivity activity = open();
		click(activity, "donate");
		final Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The donate row opens the URL from the string resource with a view action.
		assertEquals(activity.getString(R.string.paypal_donate_url), page.getDataString());

		// Makes this app's own LauncherActivity the preferred Home answer, so clearing has
		// something of this app's to drop.
		Host.preferForHome(new ComponentName(activity, LauncherActivity.class));
		click(activity, "clear_package_preferred_activities");
		// After clearing, no preferred activity is found for Home.
		assertNull(IntentList.getPreferredActivityForIntent(activity, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)));
	}
}
