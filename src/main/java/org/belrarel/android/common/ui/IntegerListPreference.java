/*
 * ListPreference whose entry values are numeric strings but are stored in SharedPreferences as
 * ints. persistString and getPersistedString convert each way, so the base ListPreference keeps
 * working with strings.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntegerListPreference extends ListPreference {
	public IntegerListPreference(Context context) {
		super(context);
	}

	public IntegerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIntValue() {
		// Throws NumberFormatException when no value is set or the value is not numeric.
		return Integer.parseInt(super.getValue());
	}

	public void setValue(int value) {
		super.setValue(String.valueOf(value));
	}

	@Override
	protected boolean persistString(String value) {
		// A null value is not stored and reports false; a non-numeric string throws
		// NumberFormatException.
		return (value == null) ? false : persistInt(Integer.valueOf(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String result;

		// The key check lets an absent value fall back to the caller's string default; the 0
		// passed below is never used when the key exists.
		if (getSharedPreferences().contains(getKey())) {
			int intValue = getPersistedInt(0);
			result = String.valueOf(intValue);
		} else {
			result = defaultReturnValue;
		}

		return result;
	}
}
