/*
 * Entry activity that decides from the incoming intent and stored preferences where to go, then
 * finishes. Until the wizard is completed, every start goes to FirstStartActivity. Afterwards a
 * manual launch opens preferences or the task chooser. A search long-press or home press opens the
 * chooser when enabled and otherwise forwards to the stored default search or launcher. Any other
 * intent opens the chooser. When no default launcher is stored, ChooseLauncherDialog asks for one,
 * saves it and starts it. The background service is started on every create.
 */
package org.belrarel.android.taskswitcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

public class LauncherActivity extends Activity {
	private static final String LOG_TAG = LauncherActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		startService();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as false, so firstStart stays true until FirstStartActivity writes
		// first_start_wizard.
		boolean firstStart = !sharedPreferences.getBoolean("first_start_wizard", false);
		boolean homePressEnabled = sharedPreferences.getBoolean("enable_home_press", false);
		boolean searchButtonEnabled = sharedPreferences.getBoolean("enable_search_long_press", false);
		boolean alwaysShowTaskChooser = sharedPreferences.getBoolean("show_task_chooser_on_app_launch", false);
		
		if (firstStart) {
			startFirstStartActivity();
			return;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			Set<String> categories = intent.getCategories();
			
			// getCategories can return null, hence the checks before contains.
			if (TextUtils.equals(action, Intent.ACTION_MAIN)
					&& categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
				Log.v(LOG_TAG, "Manually started");
				if (!alwaysShowTaskChooser) {
					startPreferencesActivity();
				} else {
					startChooseTaskActivity();
				}
			} else if (TextUtils.equals(action, Intent.ACTION_SEARCH_LONG_PRESS)) {
				Log.v(LOG_TAG, "Search key long-pressed");
				if (searchButtonEnabled) {
					startChooseTaskActivity();
				} else {
					startDefaultSearchActivity(sharedPreferences);
				}
			} else if (categories != null && categories.contains(Intent.CATEGORY_HOME)) {
				Log.v(LOG_TAG, "Home key pressed");
				if (homePressEnabled) {
					startChooseTaskActivity();
				} else {
					startDefaultLauncherActivity(sharedPreferences);
				}
			} else {
				Log.i(LOG_TAG, "Unexpected intent: " + getIntent().toString());
				startChooseTaskActivity();
			}
		} else {
			Log.e(LOG_TAG, "No intent given!");
			startChooseTaskActivity();
		}
	}

	private void startService() {
		// Implicit intent whose action is the ITaskSwitcherService class name.
		Intent serviceIntent = new Intent(ITaskSwitcherService.class.getName());
		startService(serviceIntent);
	}
	
	private void startFirstStartActivity() {
		Intent newIntent = new Intent(LauncherActivity.this, FirstStartActivity.class);
		startActivityNoThrow(newIntent);
		finish();
	}
	
	private void startPreferencesActivity() {
		Intent newIntent = new Intent(LauncherActivity.this, PreferenceActivity.class);
		startActivityNoThrow(newIntent);
		finish();
	}
	
	private void startChooseTaskActivity() {
		Intent newIntent = new Intent(LauncherActivity.this, ChooseTaskActivity.class);
		// Copies the incoming action, data and categories so ChooseTaskActivity can tell which
		// trigger started it. The incoming flags are copied as well, and then NO_ANIMATION is
		// added.
		newIntent.fillIn(getIntent(), Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA | Intent.FILL_IN_CATEGORIES);
		newIntent.setFlags(getIntent().getFlags());
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityNoThrow(newIntent);
		finish();
		// Called after startActivity and finish so that the replacement transition fades in.
		overridePendingTransition(android.R.anim.fade_in, 0);
	}
	
	private void startDefaultLauncherActivity(SharedPreferences sharedPreferences) {
		Intent intent = PreferenceActivity.getDefaultLauncherIntent(sharedPreferences);
		if (intent != null) {
			startActivityNoThrow(intent);
			finish();
		} else {
			// With no stored launcher, this activity stays open behind the dialog until the dialog
			// is dismissed.
			chooseAndStartDefaultLauncherActivity();
		}
	}

	private void chooseAndStartDefaultLauncherActivity() {
		Dialog dialog = new ChooseLauncherDialog(LauncherActivity.this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this);
				Intent intent = ((ChooseLauncherDialog)dialog).getSelectedIntent();
				// The intent is null if no item was tapped, and startActivityNoThrow then starts
				// nothing.
				PreferenceActivity.setDefaultLauncherIntent(sharedPreferences, intent);
				
				Log.i(LOG_TAG, "Starting default launcher activity...");
				startActivityNoThrow(intent);
				finish();
			}
		});
		dialog.show();
	}
	
	private void startDefaultSearchActivity(SharedPreferences sharedPreferences) {
		Intent intent = PreferenceActivity.getDefaultSearchIntent(sharedPreferences);
		startActivityNoThrow(intent);
		finish();
	}

	private void startActivityNoThrow(Intent intent) {
		// Null intents are skipped and failures are logged rather than thrown, so callers still
		// reach finish().
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w(LOG_TAG, e.getMessage(), e);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}
}
