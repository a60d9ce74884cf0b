/*
 * Preference row that hides its title view when the title is empty.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TextPreference extends Preference {
	public TextPreference(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextPreference(Context context) {
		super(context);
		init();
	}

	private void init() {}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		View titleView = view.findViewById(android.R.id.title);

		// TextUtils.isEmpty treats a null title and an empty one alike; a layout without a title
		// view is left unchanged.
		if (titleView != null && TextUtils.isEmpty(getTitle())) {
			titleView.setVisibility(View.GONE);
		}

		return view;
	}
}
