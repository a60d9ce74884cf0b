package org.belrarel.android.common.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of an ActionItemList: a title, an icon and the listener of its clicks.
 */
public class ActionItem {
	private final String mTitle;
	private final Drawable mIcon;
	private final View.OnClickListener mListener;

	public ActionItem(String title, Drawable icon, View.OnClickListener listener) {
		mTitle = title;
		mIcon = icon;
		mListener = listener;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public View.OnClickListener getListener() {
		return mListener;
	}
}
