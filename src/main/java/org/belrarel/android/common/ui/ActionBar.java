/*
 * Wraps an Activity so its window title area can be replaced by the actionbar layout, holding a
 * title plus the inherited list of action items drawn into that bar. Callers use
 * setActivityContentView instead of Activity.setContentView. It requests the custom-title window
 * feature, sets the content, then installs the bar only if the request succeeded. show() later
 * fills the bar's title text and rebuilds its item views.
 */
package org.belrarel.android.common.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.belrarel.android.common.R;

public class ActionBar extends ActionItemList {
	private final Activity mActivity;
	private boolean mCustomTitleSupported;
	private CharSequence mTitle;

	public ActionBar(Activity activity) {
		super(activity);

		mActivity = activity;
		mCustomTitleSupported = false;
		// The title starts as the activity's own title, so show() displays that until setTitle
		// replaces it.
		mTitle = activity.getTitle();
	}

	public boolean requestWindowCustomTitle() {
		// Android requires window features to be requested before any content is set, which is why
		// every setActivityContentView overload calls this first.
		mCustomTitleSupported = mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		return mCustomTitleSupported;
	}

	public void setTitle(CharSequence title) {
		mTitle = title;
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public boolean isWindowCustomTitleSupported() {
		return mCustomTitleSupported;
	}

	public boolean setActivityContentView(int layoutResID) {
		requestWindowCustomTitle();
		mActivity.setContentView(layoutResID);

		if (isWindowCustomTitleSupported()) {
			// The custom title layout can only be installed after setContentView, so this line
			// must stay below it.
			mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
		}

		return mCustomTitleSupported;
	}

	public boolean setActivityContentView(View view) {
		requestWindowCustomTitle();
		mActivity.setContentView(view);

		if (isWindowCustomTitleSupported()) {
			mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
		}

		return mCustomTitleSupported;
	}

	public boolean setActivityContentView(View view, ViewGroup.LayoutParams params) {
		requestWindowCustomTitle();
		mActivity.setContentView(view, params);

		if (isWindowCustomTitleSupported()) {
			mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
		}

		return mCustomTitleSupported;
	}

	@Override
	public void show() {
		super.show();

		// findViewById returns null when the custom title was never installed; show() then does
		// only the base-class work.
		ViewGroup actionBar = (ViewGroup)mActivity.findViewById(R.id.actionbar);
		if (actionBar != null) {
			TextView title = (TextView)actionBar.findViewById(R.id.title);
			ViewGroup tracks = (ViewGroup)actionBar.findViewById(R.id.tracks);

			title.setText(mTitle);
			// Clearing first keeps repeated show() calls from appending a second copy of every
			// item.
			tracks.removeAllViews();
			inflateActionItems(tracks, R.layout.actionbar_item);
		}
	}
}
