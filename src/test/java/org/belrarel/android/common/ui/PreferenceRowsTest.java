/*
 * Opens PreferenceActivity under Robolectric with support_dev_dialog preset. The first test checks
 * that the overlay alignment preference stores ints whether set from an int or a string, and reads
 * a missing key as "0". The second checks that the first row of the first category hides its empty
 * title while showing its summary.
 */
package org.belrarel.android.common.ui;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.content.SharedPreferences;

import org.belrarel.android.taskswitcher.PreferenceActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceRowsTest {
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private PreferenceActivity open() {
		// Committed before the activity is built, so the value is already stored when the screen
		// is created.
		mPrefs.edit().putBoolean("support_dev_dialog", true).commit();
		return Robolectric.buildActivity(PreferenceActivity.class).setup().get();
	}

	@Test
	public void integerListPersistsIntsAndDefaultsAMissingKey() {
		IntegerListPreference align = (IntegerListPreference) open().findPreference("system_overlay_align");
		// With nothing stored, the preference reports "0". That is the same default
		// updateSystemOverlay reads, so the overlay tab stays off.
		assertEquals("0", align.getValue());
		align.setValue(3);
		assertEquals(3, mPrefs.getInt("system_overlay_align", -1));

		align = (IntegerListPreference) open().findPreference("system_overlay_align");
		assertEquals(3, align.getIntValue());
		// A string value is also stored as an int, so TaskSwitcherService can read it with getInt.
		align.setValue("1");
		assertEquals(1, mPrefs.getInt("system_overlay_align", -1));
	}

	@Test
	public void textRowHidesItsEmptyTitle() {
		final PreferenceActivity activity = open();
		final TextPreference hint = (TextPreference) ((PreferenceCategory) activity.getPreferenceScreen().getPreference(0)).getPreference(0);
		final View row = hint.getView(null, activity.getListView());
		assertEquals(View.GONE, row.findViewById(android.R.id.title).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(android.R.id.summary).getVisibility());
	}
}
