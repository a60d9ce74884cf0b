/*
 * Presents the task switcher's settings screen and stores which other apps handle the home press
 * and the search long press. The activity inflates its preferences, keeps typed references to
 * them, refreshes the launcher label, the icon and the checkboxes in onResume, and listens for
 * preference changes only between onResume and onPause. Static helpers store a resolved launcher
 * or search intent in shared preferences as a flag, an action, a component and a numbered list of
 * categories, and rebuild it later. updateDefaultActivities fills those entries from the package
 * manager's preferred activities. Two AsyncTasks measure and clear the cache directory off the UI
 * thread and hand the size back through mCacheDirSize, which updateDisplay shows.
 */
package org.belrarel.android.taskswitcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.belrarel.android.common.ui.ImagePreference;

/**
 * Settings screen of the task switcher.
 */
@SuppressWarnings("deprecation")
public class PreferenceActivity extends android.preference.PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Log tag, taken from the simple class name.
	 */
	private static final String LOG_TAG = PreferenceActivity.class.getSimpleName();

	/**
	 * Boolean flag telling whether a launcher intent is stored; the action, package, class and
	 * category keys below hold its parts.
	 */
	public static final String KEY_DEFAULT_LAUNCHER = "default_launcher";
	public static final String KEY_DEFAULT_LAUNCHER_ACTION = "default_launcher_action";
	public static final String KEY_DEFAULT_LAUNCHER_COMPONENT_PACKAGE_NAME = "default_launcher_component_package_name";
	public static final String KEY_DEFAULT_LAUNCHER_COMPONENT_CLASS_NAME = "default_launcher_component_class_name";
	/**
	 * Prefix for the launcher categories, stored under this prefix plus an index 0, 1, 2 and so
	 * on; readers stop at the first index with no value.
	 */
	public static final String KEY_DEFAULT_LAUNCHER_CATEGORY = "default_launcher_category";
	/**
	 * Search counterpart of the launcher keys above, with the same layout and the same numbered
	 * category scheme.
	 */
	public static final String KEY_DEFAULT_SEARCH = "default_search";
	public static final String KEY_DEFAULT_SEARCH_ACTION = "default_search_action";
	public static final String KEY_DEFAULT_SEARCH_COMPONENT_PACKAGE_NAME = "default_search_component_package_name";
	public static final String KEY_DEFAULT_SEARCH_COMPONENT_CLASS_NAME = "default_search_component_class_name";
	public static final String KEY_DEFAULT_SEARCH_CATEGORY = "default_search_category";
	public static final String KEY_SHOW_HINTS = "show_hints";
	public static final String KEY_SHOW_ONLY_RUNNING = "show_only_running";
	public static final String KEY_CACHE_THUMBNAILS = "cache_thumbnails";
	public static final String KEY_SHOW_ADS = "show_ads";
	public static final String KEY_ENABLE_TRACKING = "enable_tracking";
	public static final String KEY_AUTO_SWITCH = "auto_switch";
	public static final String KEY_SHOW_CLOSE_BUTTON = "show_close_button";
	public static final String KEY_ENABLE_HOME_PRESS = "enable_home_press";
	public static final String KEY_ENABLE_SEARCH_LONG_PRESS = "enable_search_long_press";
	public static final String KEY_SHOW_TASK_CHOOSER_ON_APP_LAUNCH = "show_task_chooser_on_app_launch";
	public static final String KEY_SYSTEM_OVERLAY_ALIGN = "system_overlay_align";
	public static final String KEY_CLEAR_CACHE = "clear_cache";
	public static final String KEY_CLEAR_PACKAGE_PREFERRED_ACTIVITIES = "clear_package_preferred_activities";
	public static final String KEY_FIRST_START_WIZARD_SHOWN = "first_start_wizard";
	/**
	 * Set to true when the support dialog is dismissed, so onCreate shows that dialog only until
	 * then.
	 */
	public static final String KEY_SUPPORT_DEV_DIALOG_SHOWN = "support_dev_dialog";
	public static final String KEY_DONATE = "donate";

	private CheckBoxPreference mPrefShowOnlyRunning;
	private CheckBoxPreference mPrefShowAds;
	private CheckBoxPreference mPrefAutoSwitch;
	private CheckBoxPreference mPrefEnableTracking;
	private CheckBoxPreference mPrefEnableHomePress;
	private CheckBoxPreference mPrefEnableSearchLongPress;
	/**
	 * Preference that shows the chosen launcher's icon and label.
	 */
	private ImagePreference mPrefDefaultLauncher;
	private Preference mPrefClearCache;
	
	/**
	 * Launcher intent rebuilt from preferences in onResume or taken from the chooser dialog;
	 * updateDefaultLauncher sets it to null when it no longer resolves.
	 */
	private Intent mDefaultLauncherIntent = null;
	/**
	 * Icon and label derived from mDefaultLauncherIntent by updateDefaultLauncher and shown by
	 * updateDisplay.
	 */
	private Drawable mDefaultLauncherIcon = null;
	private CharSequence mDefaultLauncherLabel = null;
	
	/**
	 * Shared tracker, started in onCreate and dispatched and stopped in onDestroy.
	 */
	private Tracker mTracker;
	
	/**
	 * Cache directory size in bytes; -1 means not yet known, and updateDisplay then shows a
	 * loading summary.
	 */
	private long mCacheDirSize = -1;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference lookups below, which would
		// otherwise return null.
		addPreferencesFromResource(R.xml.prefs);
		
		// The casts rely on the XML declaring these keys with these preference types; a different
		// type throws ClassCastException here.
		mPrefDefaultLauncher = (ImagePreference) findPreference(KEY_DEFAULT_LAUNCHER);
		mPrefShowOnlyRunning = (CheckBoxPreference) findPreference(KEY_SHOW_ONLY_RUNNING);
		mPrefShowAds = (CheckBoxPreference) findPreference(KEY_SHOW_ADS);
		mPrefAutoSwitch = (CheckBoxPreference) findPreference(KEY_AUTO_SWITCH);
		mPrefEnableTracking = (CheckBoxPreference) findPreference(KEY_ENABLE_TRACKING);
		mPrefEnableHomePress = (CheckBoxPreference) findPreference(KEY_ENABLE_HOME_PRESS);
		mPrefEnableSearchLongPress = (CheckBoxPreference) findPreference(KEY_ENABLE_SEARCH_LONG_PRESS);
		mPrefClearCache = findPreference(KEY_CLEAR_CACHE);
		
		// The tracker is started here, before any click or change handler can call trackEvent on
		// it.
		mTracker = Tracker.getInstance();
        mTracker.start(this);
		mTracker.trackPageView(this);
        
        // The size is computed in the background; its onPostExecute stores the result and
        // refreshes the summary.
        new CalcCacheDirSizeTask().execute();
		
        // A missing value counts as false, so the dialog also appears on a fresh install.
        final boolean supportDevDialogShown = getPreferenceScreen().getSharedPreferences().getBoolean(KEY_SUPPORT_DEV_DIALOG_SHOWN, false);
        if(!supportDevDialogShown) {
        	final SupportDevDialog dialog = new SupportDevDialog(PreferenceActivity.this);
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
					// The flag is committed at once; the ads checkbox is then reloaded from the
					// stored KEY_SHOW_ADS value so that it matches preferences after the dialog
					// closes.
					prefs.edit().putBoolean(KEY_SUPPORT_DEV_DIALOG_SHOWN, true).commit();
					mPrefShowAds.setChecked(prefs.getBoolean(KEY_SHOW_ADS, false));
				}
			});
        	
    		dialog.show();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending events are dispatched before the tracker is stopped.
		if(mTracker != null) {
			mTracker.dispatch();
			mTracker.stop();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Reading again on each resume picks up values written while the screen was away, for
		// example by updateDefaultActivities. updateDefaultLauncher must run before updateDisplay,
		// because updateDisplay shows the label and icon it sets.
		mDefaultLauncherIntent = getDefaultLauncherIntent(getPreferenceScreen().getSharedPreferences());
		updateDefaultLauncher();
		updateDisplay();
		// The listener is registered only while the activity is resumed; changes made while it is
		// paused are caught up by the updateDisplay call above.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
		// Stays false for the launcher preference, which this method handles itself; every other
		// key returns the superclass result.
		boolean result = false;
		final String key = preference.getKey();
		
		if(TextUtils.equals(key, KEY_DEFAULT_LAUNCHER)) {
			// When the dialog closes, the selected intent, possibly null, is stored; a null intent
			// or one without a component stores KEY_DEFAULT_LAUNCHER as false.
			final ChooseLauncherDialog dialog = new ChooseLauncherDialog(PreferenceActivity.this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface d) {
					mDefaultLauncherIntent = ((ChooseLauncherDialog)d).getSelectedIntent();
					// Writing the flag notifies onSharedPreferenceChanged while the listener is
					// registered, and that handler refreshes the summary through updateDisplay.
					setDefaultLauncherIntent(preferenceScreen.getSharedPreferences(), mDefaultLauncherIntent);
					updateDefaultLauncher();
				}
			});
			
			dialog.show();
		}
		else {
			if(TextUtils.equals(key, KEY_DONATE)) {
				// The trailing 1 is the event value passed to the tracker.
				mTracker.trackEvent(PreferenceActivity.class.getSimpleName(), "supportDev", "donate", 1);
				
				try {
					// Opens the donation URL from resources; if no activity can handle it, the
					// exception is caught and printed.
					final Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse(getResources().getString(R.string.paypal_donate_url)));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			else if(TextUtils.equals(key, KEY_CLEAR_PACKAGE_PREFERRED_ACTIVITIES)) {
				mTracker.trackEvent(PreferenceActivity.class.getSimpleName(), "onSharedPreferenceChanged", "clearPackagePreferredActivities", 1);
				
				// Clears the defaults held by this app's own package, so the system asks again for
				// intents this app was chosen for.
				getPackageManager().clearPackagePreferredActivities(getPackageName());
				Toast.makeText(this, R.string.hint_package_preferred_activities_cleared, Toast.LENGTH_LONG).show();
			}
			else if(TextUtils.equals(key, KEY_CLEAR_CACHE)) {
				// The cache is cleared in the background; ClearCacheTask then resets the size and
				// measures it again.
				new ClearCacheTask().execute();
				Toast.makeText(this, R.string.hint_clearing_cache, Toast.LENGTH_SHORT).show();
			}
			
			// The three keys above also reach the superclass after their own handling.
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Every change is tracked first, including the writes this class makes itself.
		trackPreferenceChanged(key);

		if(TextUtils.equals(key, KEY_DEFAULT_LAUNCHER)) {
			updateDefaultLauncher();
		}
		/* Enable the home press and search long press overrides */
		else if(TextUtils.equals(key, KEY_ENABLE_HOME_PRESS)) {
			// Only turning the option on acts here; turning it off changes nothing in the package
			// manager.
			if(sharedPreferences.getBoolean(key, false)) {
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The home intent carries both HOME and DEFAULT categories, matching the
				// MATCH_DEFAULT_ONLY query in makePreferredActivityForIntent.
				makePreferredActivityForIntent(this, intent);
			}
		}
		else if(TextUtils.equals(key, KEY_ENABLE_SEARCH_LONG_PRESS)) {
			if(sharedPreferences.getBoolean(key, false)) {
				final Intent intent = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				makePreferredActivityForIntent(this, intent);
			}
		}
		
		updateDisplay();
	}
	
	/**
	 * Sets TaskSwitcher as preferred activity for the given intent.
	 */
	public static void makePreferredActivityForIntent(final Context context, final Intent intent) {
		final PackageManager pm = context.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category.
		final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// With no handler at all, only an error is logged.
		if(resolveInfos == null || resolveInfos.size() == 0) {
			Log.e(LOG_TAG, "Failed to resolve activities for intent: " + intent.toString());
		}
		else {
			// Nothing is done when this app's package already is the preferred one.
			final ComponentName oldPreferred = IntentList.getPreferredActivityForIntent(context, intent);
			
			if(oldPreferred == null || !TextUtils.equals(context.getPackageName(), oldPreferred.getPackageName())) {
				// Before Froyo the app registers itself directly with addPreferredActivity; from
				// Froyo on it only guides the user to the other app's details screen.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					/* Build the IntentFilter first */
					final IntentFilter filter = new IntentFilter();
					filter.addAction(intent.getAction());
					filter.addCategory(Intent.CATEGORY_DEFAULT);
					for(String category : intent.getCategories()) {
						filter.addCategory(category);
					}
					 
					/* Get our component name */
					final ComponentName component = new ComponentName(context.getPackageName(), LauncherActivity.class.getName());
					
					/* Build a list of all matching components */
					final ComponentName[] components = new ComponentName[resolveInfos.size()];
					// The set passed to addPreferredActivity holds every activity that currently
					// resolves the intent.
					for(int i = 0; i < resolveInfos.size(); i++) {
						components[i] = new ComponentName(resolveInfos.get(i).activityInfo.packageName, resolveInfos.get(i).activityInfo.name);
					}
					
					/* Clear the old association, if any exists */
					if(oldPreferred != null) {
						// This clears every default of the old package, not only the one for this
						// intent.
						pm.clearPackagePreferredActivities(oldPreferred.getPackageName());
					}
					
					/* Make this a preferred activity for the current intent */
					pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, components, component);
				}
				/* From Froyo onwards the user is advised to clear the package preferred
				 * activities and choose the correct app again. */
				else {
					// When no other app is preferred, no dialog is shown.
					if(oldPreferred != null) {
						final Intent appDetailsIntent = new Intent(Intent.ACTION_VIEW);
						appDetailsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
						// The package name is passed under both extra names.
						appDetailsIntent.putExtra("com.android.settings.ApplicationPkgName", oldPreferred.getPackageName());
						appDetailsIntent.putExtra("pkg", oldPreferred.getPackageName());
						
						CharSequence appLabel = null;
						
						try {
							// If the lookup fails, appLabel stays null, and MessageFormat then
							// inserts the text "null" for it.
							final ActivityInfo ai = pm.getActivityInfo(oldPreferred, 0);
							appLabel = ai.loadLabel(pm);
						}
						catch(Exception e) {
							Log.e(LOG_TAG, "Failed to retrieve activity info: " + e.getMessage(), e);
						}
						
						// The label fills placeholder {0}; the result is parsed as HTML for the
						// dialog.
						final String msg = MessageFormat.format(context.getString(R.string.hint_clear_package_preferred_activities), appLabel);
						
						new AlertDialog.Builder(context)
						.setTitle(R.string.app_name)
						.setMessage(Html.fromHtml(msg))
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// A failure to open the details screen is logged and the
									// dialog just closes.
									context.startActivity(appDetailsIntent);
								}
								catch(Exception e) {
									Log.e(LOG_TAG, "Error opening installed app details: "+e.getMessage(), e);
								}
							}
						}).show();
					}
				}
			}
		}
	}
	
	/**
	 * Tracks an event depending on which preference has been changed.
	 */
	private void trackPreferenceChanged(final String key) {
		// The four checkbox keys are tracked with value 1 or 0 from the checkbox state; any other
		// key is tracked with value 0.
		if(TextUtils.equals(key, KEY_SHOW_ADS)) {
			trackCheckBoxPreferenceChanged(mPrefShowAds);
		}
		else if(TextUtils.equals(key, KEY_SHOW_ONLY_RUNNING)) {
			trackCheckBoxPreferenceChanged(mPrefShowOnlyRunning);
		}
		else if(TextUtils.equals(key, KEY_ENABLE_TRACKING)) {
			trackCheckBoxPreferenceChanged(mPrefEnableTracking);
		}
		else if(TextUtils.equals(key, KEY_AUTO_SWITCH)) {
			trackCheckBoxPreferenceChanged(mPrefAutoSwitch);
		}
		else if(mTracker != null) {
			mTracker.trackEvent(getClass().getSimpleName(), "onSharedPreferenceChanged", key, 0);
		}
	}
	
	/**
	 * Reads the state from the Preference object, which holds the new value by the time the change
	 * listener runs.
	 */
	private void trackCheckBoxPreferenceChanged(final CheckBoxPreference pref) {
		if(mTracker != null) {
			mTracker.trackEvent(getClass().getSimpleName(), "onSharedPreferenceChanged", pref.getKey(), pref.isChecked() ? 1 : 0);
		}
	}
	
	/**
	 * Resolves the icon and the label of the current default launcher intent.
	 */
	private void updateDefaultLauncher() {
		if(mDefaultLauncherIntent != null) {
			// resolveActivityInfo returns null when the stored component is no longer installed.
			final ActivityInfo info = mDefaultLauncherIntent.resolveActivityInfo(getPackageManager(), 0);
			if(info != null) {
				// mTracker is set in onCreate, which runs before onResume and before any dialog
				// callback that calls this method.
				mTracker.trackEvent(getClass().getSimpleName(), "updateDefaultLauncher", info.packageName, 0);
				mDefaultLauncherIcon = info.loadIcon(getPackageManager());
				mDefaultLauncherLabel = info.loadLabel(getPackageManager());
			}
			else {
				Log.e(LOG_TAG, "Failed to resolve default launcher intent. Maybe launcher is not installed anymore?");
				// Only the in-memory intent is cleared; preferences still hold it, so the next
				// onResume tries to resolve it again.
				mDefaultLauncherIntent = null;
				mDefaultLauncherLabel = getString(R.string.launcher_not_set);
				mDefaultLauncherIcon = null;
			}
		}
		else {
			mDefaultLauncherLabel = getString(R.string.launcher_not_set);
			mDefaultLauncherIcon = null;
		}
	}
	
	/**
	 * Updates the settings UI.
	 */
	private void updateDisplay() {
		if(mPrefDefaultLauncher != null) {
			mPrefDefaultLauncher.setSummary(mDefaultLauncherLabel);
		}
		else {
			mPrefDefaultLauncher.setSummary(R.string.launcher_not_set);
		}
		
		// A null icon clears the image.
		mPrefDefaultLauncher.setImageDrawable(mDefaultLauncherIcon);
		
		final Intent homePressIntent = new Intent(Intent.ACTION_MAIN);
		homePressIntent.addCategory(Intent.CATEGORY_HOME);
		// Only unchecks: the stored value stays as it is when no app or this app is preferred for
		// home.
		final ComponentName preferredHomePressActivity = IntentList.getPreferredActivityForIntent(this, homePressIntent);
		if(preferredHomePressActivity != null && !TextUtils.equals(getPackageName(), preferredHomePressActivity.getPackageName())) {
			mPrefEnableHomePress.setChecked(false);
		}
		
		// This check uses the bare search long press action, with no extra category.
		final Intent searchLongPressIntent = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
		final ComponentName preferredSearchLongPressActivity = IntentList.getPreferredActivityForIntent(this, searchLongPressIntent);
		if(preferredSearchLongPressActivity != null && !TextUtils.equals(getPackageName(), preferredSearchLongPressActivity.getPackageName())) {
			mPrefEnableSearchLongPress.setChecked(false);
		}
		
		// The size is shown in KBytes with at most one decimal; for example 1536 bytes gives 1536
		// / 1024f = 1.5, shown as "1.5 KBytes".
		if(mCacheDirSize < 0) {
			mPrefClearCache.setSummary(R.string.pref_clear_cache_summary_loading);
		}
		else {
			mPrefClearCache.setSummary(MessageFormat.format("{0,number,#.#} KBytes", (mCacheDirSize / 1024f)));
		}
	}
	
	/**
	 * Persists the default launchers intent
	 */
	public static void setDefaultLauncherIntent(final SharedPreferences prefs, final Intent resolvedIntent) {
		// The other launcher keys are left in place; getDefaultLauncherIntent ignores them while
		// the flag is false.
		if(resolvedIntent == null || resolvedIntent.getComponent() == null) {
			prefs.edit().putBoolean(KEY_DEFAULT_LAUNCHER, false).commit();
		}
		else {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(KEY_DEFAULT_LAUNCHER, true);
			edit.putString(KEY_DEFAULT_LAUNCHER_ACTION, resolvedIntent.getAction());
			edit.putString(KEY_DEFAULT_LAUNCHER_COMPONENT_PACKAGE_NAME, resolvedIntent.getComponent().getPackageName());
			edit.putString(KEY_DEFAULT_LAUNCHER_COMPONENT_CLASS_NAME, resolvedIntent.getComponent().getClassName());
			// Categories are written at indexes 0 to n-1, and index n is given null, which the
			// editor treats as a removal. For HOME and DEFAULT, indexes 0 and 1 are set and 2 is
			// removed, so a longer old list cannot leak into the reader.
			int i = 0;
			
			for(String category : resolvedIntent.getCategories()) {
				edit.putString(KEY_DEFAULT_LAUNCHER_CATEGORY + String.valueOf(i), category);
				++i;
			}
			
			edit.putString(KEY_DEFAULT_LAUNCHER_CATEGORY + String.valueOf(i), null);
			edit.commit();
		}
	}
	
	/**
	 * Persists the default-search intent
	 */
	public static void setDefaultSearchIntent(final SharedPreferences prefs, final Intent resolvedIntent) {
		// Unlike the launcher variant, an intent without categories also stores the flag as false.
		if(resolvedIntent == null || resolvedIntent.getComponent() == null || resolvedIntent.getCategories() == null) {
			prefs.edit().putBoolean(KEY_DEFAULT_SEARCH, false).commit();
		}
		else {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(KEY_DEFAULT_SEARCH, true);
			edit.putString(KEY_DEFAULT_SEARCH_ACTION, resolvedIntent.getAction());
			edit.putString(KEY_DEFAULT_SEARCH_COMPONENT_PACKAGE_NAME, resolvedIntent.getComponent().getPackageName());
			edit.putString(KEY_DEFAULT_SEARCH_COMPONENT_CLASS_NAME, resolvedIntent.getComponent().getClassName());
			int i = 0;
			
			for(String category : resolvedIntent.getCategories()) {
				edit.putString(KEY_DEFAULT_SEARCH_CATEGORY + String.valueOf(i), category);
				++i;
			}
			
			edit.putString(KEY_DEFAULT_SEARCH_CATEGORY + String.valueOf(i), null);
			edit.commit();
		}
	}
	
	/**
	 * Retrieves the persisted default launcher intent
	 */
	public static Intent getDefaultLauncherIntent(final SharedPreferences prefs) {
		// Returns null unless a launcher was stored.
		if(!prefs.getBoolean(KEY_DEFAULT_LAUNCHER, false)) {
			return null;
		}
		
		final Intent intent = new Intent();
		intent.setAction(prefs.getString(KEY_DEFAULT_LAUNCHER_ACTION, null));
		intent.setComponent(new ComponentName(
				prefs.getString(KEY_DEFAULT_LAUNCHER_COMPONENT_PACKAGE_NAME, null),
				prefs.getString(KEY_DEFAULT_LAUNCHER_COMPONENT_CLASS_NAME, null)));
		int i = 0;
		String category;
		// NEW_TASK lets the intent start from contexts that are not activities.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		// Reads index 0, 1 and so on until the first missing key, matching the null terminator
		// that setDefaultLauncherIntent writes.
		while((category = prefs.getString(KEY_DEFAULT_LAUNCHER_CATEGORY + String.valueOf(i), null)) != null) {
			intent.addCategory(category);
			++i;
		}
		
		return intent;
	}
	
	/**
	 * Retrieves the persisted default search intent
	 */
	public static Intent getDefaultSearchIntent(final SharedPreferences prefs) {
		// Mirrors getDefaultLauncherIntent with the search keys.
		if(!prefs.getBoolean(KEY_DEFAULT_SEARCH, false)) {
			return null;
		}
		
		final Intent intent = new Intent();
		intent.setAction(prefs.getString(KEY_DEFAULT_SEARCH_ACTION, null));
		intent.setComponent(new ComponentName(
				prefs.getString(KEY_DEFAULT_SEARCH_COMPONENT_PACKAGE_NAME, null),
				prefs.getString(KEY_DEFAULT_SEARCH_COMPONENT_CLASS_NAME, null)));
		int i = 0;
		String category;
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		while((category = prefs.getString(KEY_DEFAULT_SEARCH_CATEGORY + String.valueOf(i), null)) != null) {
			intent.addCategory(category);
			++i;
		}
		
		return intent;
	}
	
	/**
	 * Reads the persisted default launcher intent without using it.
	 */
	public static void resetPreferredHomePressActivity(final Context context) {
		context.getPackageManager();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		getDefaultLauncherIntent(prefs);
	}
	
	/**
	 * Resolves the user preferred applications for home press
	 * and search long presses and updates the settings.
	 */
	public static void updateDefaultActivities(final Context context) {
		// Finds which other app is the user's default for the home press and the search long
		// press, then stores a resolved intent for each one found.
		final PackageManager pm = context.getPackageManager();
		final String packageName = context.getPackageName();
		ActivityInfo preferredHomePressActivity = null;
		ActivityInfo preferredSearchLongPressActivity = null;
		
		/* Get current preferred activities */
		final ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();
		final ArrayList<ComponentName> activities = new ArrayList<ComponentName>();
		// The two lists are filled in parallel, so index i of filters belongs to index i of
		// activities; a null package asks for all packages, and the loop runs only when the sizes
		// match.
		pm.getPreferredActivities(filters, activities, null);
		if(filters != null && activities != null && filters.size() == activities.size()) {
			for(int i = 0; i < filters.size(); i++) {
				try {
					final IntentFilter filter = filters.get(i);
					
					// A later matching entry overwrites an earlier one, and an entry from this
					// package resets the value to null.
					if(filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME)) {
						preferredHomePressActivity = pm.getActivityInfo(activities.get(i), 0);
						
						if(TextUtils.equals(preferredHomePressActivity.packageName, packageName)) {
							preferredHomePressActivity = null;
						}
					}
					
					if(filter.hasAction(Intent.ACTION_SEARCH_LONG_PRESS) && filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
						preferredSearchLongPressActivity = pm.getActivityInfo(activities.get(i), 0);
						if(TextUtils.equals(preferredSearchLongPressActivity.packageName, packageName)) {
							preferredSearchLongPressActivity = null;
						}
					}
				}
				catch(PackageManager.NameNotFoundException e) {
					// getActivityInfo throws before the assignment, so the value from an earlier
					// entry is kept.
					Log.e(LOG_TAG, e.getMessage(), e);
				}
			}
		}
		
		Intent homePressIntent = new Intent(Intent.ACTION_MAIN);
		homePressIntent.addCategory(Intent.CATEGORY_HOME);
		// The first candidate from another package is picked when there are exactly two candidates
		// or when it equals the preferred activity. With [this app, launcher A], A is picked; with
		// three candidates and no preferred activity, nothing is picked and the intent keeps no
		// component.
		final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(homePressIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		for(ResolveInfo info : resolveInfos) {
			if(!TextUtils.equals(info.activityInfo.packageName, packageName)) {
				if(resolveInfos.size() == 2 || isSameActivity(info.activityInfo, preferredHomePressActivity)) {
					// The plain intent is replaced by the one IntentList builds for the chosen
					// activity.
					homePressIntent = IntentList.getResolvedIntent(homePressIntent, info);
					break;
				}
			}
		}
		
		Intent searchLongPressIntent = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
		searchLongPressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		final List<ResolveInfo> searchLongPressResolveInfos = pm.queryIntentActivities(searchLongPressIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		for(ResolveInfo info : searchLongPressResolveInfos) {
			if(!TextUtils.equals(info.activityInfo.packageName, packageName)) {
				// Same choice rule as for the home press above.
				if(searchLongPressResolveInfos.size() == 2 || isSameActivity(info.activityInfo, preferredSearchLongPressActivity)) {
					searchLongPressIntent = IntentList.getResolvedIntent(searchLongPressIntent, info);
					break;
				}
			}
		}
		
		/* Write new values to the prefs */
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Only intents with a component are stored; otherwise the values stored earlier stay as
		// they are.
		if(homePressIntent != null && homePressIntent.getComponent() != null) {
			Log.i(LOG_TAG, "Resolved intent for home press: " + homePressIntent);
			PreferenceActivity.setDefaultLauncherIntent(prefs, homePressIntent);
		}
		
		if(searchLongPressIntent != null && searchLongPressIntent.getComponent() != null) {
			Log.i(LOG_TAG, "Resolved intent for search long press: " + searchLongPressIntent);
			PreferenceActivity.setDefaultSearchIntent(prefs, searchLongPressIntent);
		}
	}
	
	/**
	 * Tells whether the preferred activity, if any, is the given one: same package and class name.
	 */
	private static boolean isSameActivity(final ActivityInfo info, final ActivityInfo preferred) {
		// Returns false when there is no preferred activity, so only the two-candidate rule can
		// pick one.
		return preferred != null && TextUtils.equals(info.packageName, preferred.packageName) && TextUtils.equals(info.name, preferred.name);
	}
	
	/**
	 * Measures the cache on a background thread; onPostExecute runs on the UI thread, where fields
	 * and preferences may be touched.
	 */
	private class CalcCacheDirSizeTask extends AsyncTask<Void, Void, Long> {
		
		@Override
		protected Long doInBackground(final Void... params) {
			final TaskSwitcherApplication app = (TaskSwitcherApplication)getApplication();
			return app.calcCacheDirSize();
		}
		
		@Override
		protected void onPostExecute(final Long result) {
			super.onPostExecute(result);
			
			try {
				// A null result makes longValue throw; that is caught and logged, and the size
				// stays as it was.
				mCacheDirSize = result.longValue();
				// The display is not refreshed once the activity is finishing.
				if(!isFinishing()) {
					updateDisplay();
				}
			}
			catch(final Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
		
	}
	
	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(final Void... params) {
			final TaskSwitcherApplication app = (TaskSwitcherApplication)getApplication();
			app.clearCache(0);
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			
			try {
				// Resetting to -1 shows the loading summary until the new measurement arrives.
				mCacheDirSize = -1;
				if(!isFinishing()) {
					updateDisplay();
					new CalcCacheDirSizeTask().execute();
				}
			}
			catch(final Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
		
	}
	
}
