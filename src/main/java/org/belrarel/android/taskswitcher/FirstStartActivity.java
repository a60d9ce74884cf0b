/*
 * First-run wizard in which three radio buttons pick how the switcher is triggered. Leaving the
 * screen by Continue or by back writes the choices to the default shared preferences and finishes.
 * Setting first_start_wizard to true is what LauncherActivity checks to skip this screen later.
 * When the home or search option is chosen, the matching system intent is handed to
 * PreferenceActivity.makePreferredActivityForIntent.
 */
package org.belrarel.android.taskswitcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public class FirstStartActivity extends Activity {
	private static final String LOG_TAG = FirstStartActivity.class.getSimpleName();

	private SharedPreferences mSharedPreferences;
	
	private RadioButton mBtnHomePress;
	private RadioButton mBtnSearchLongPress;
	private RadioButton mBtnSystemOverlay;
	private Button mBtnContinue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_start);
		PreferenceActivity.updateDefaultActivities(this);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		mBtnHomePress = (RadioButton) findViewById(R.id.radio_enable_home_press);
		mBtnSearchLongPress = (RadioButton) findViewById(R.id.radio_enable_search_long_press);
		mBtnSystemOverlay = (RadioButton) findViewById(R.id.radio_enable_system_overlay);
		mBtnContinue = (Button) findViewById(R.id.btn_continue);
		
		mBtnContinue.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onBtnContinueClicked();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back saves the same choices as Continue, so the wizard is marked done either way.
		onBtnContinueClicked();
		super.onBackPressed();
	}

	private void onBtnContinueClicked() {
		// commit() writes synchronously, so the next LauncherActivity start sees these values.
		// system_overlay_align becomes 2 when the overlay button is checked and 0 otherwise.
		mSharedPreferences.edit()
			.putBoolean("enable_home_press", mBtnHomePress.isChecked())
			.putBoolean("enable_search_long_press", mBtnSearchLongPress.isChecked())
			.putInt("system_overlay_align", (mBtnSystemOverlay.isChecked() ? 2 : 0))
			.putBoolean("first_start_wizard", true)
			.commit();

		// Home wins if checked, and the search intent is used only otherwise. With neither
		// checked, no preferred activity is requested.
		if (mBtnHomePress.isChecked()) {
			Intent prefIntent = new Intent(Intent.ACTION_MAIN);
			prefIntent.addCategory(Intent.CATEGORY_HOME);
			prefIntent.addCategory(Intent.CATEGORY_DEFAULT);
			PreferenceActivity.makePreferredActivityForIntent(this, prefIntent);
		} else if (mBtnSearchLongPress.isChecked()) {
			Intent prefIntent = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
			prefIntent.addCategory(Intent.CATEGORY_DEFAULT);
			PreferenceActivity.makePreferredActivityForIntent(this, prefIntent);
		}
		
		finish();
	}
}
