/*
 * Preference row that shows one ImageView, sized to the system app-icon dimension, inside the
 * row's widget_frame. The ImageView is built once in init and reattached to the widget frame of
 * each row view onCreateView produces, after being detached from any earlier parent. If the
 * platform row lacks a LinearLayout widget_frame, the library's R.layout.preference is used
 * instead. The setImage methods forward to that single ImageView, so changes show in whichever row
 * currently holds it.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.belrarel.android.common.R;

public class ImagePreference extends Preference {
	private ImageView mImageView;

	public ImagePreference(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImagePreference(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Read from system resources rather than the app's, so every instance gets the same
		// platform icon size.
		int iconSize = Resources.getSystem().getDimensionPixelSize(android.R.dimen.app_icon_size);

		mImageView = new ImageView(getContext());
		mImageView.setId(android.R.id.icon1);
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
		mImageView.setImageDrawable(null);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup view = (ViewGroup)super.onCreateView(parent);
		View widgetFrame = view.findViewById(android.R.id.widget_frame);

		// The fallback layout must contain a widget_frame that is a ViewGroup, or the code below
		// fails.
		if (widgetFrame == null || !(widgetFrame instanceof LinearLayout)) {
			view = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.preference, null);
			widgetFrame = view.findViewById(android.R.id.widget_frame);
		}

		// addView throws if the child still has a parent, so the ImageView is detached from its
		// earlier row first.
		if (mImageView.getParent() != widgetFrame) {
			if (mImageView.getParent() != null && mImageView.getParent() instanceof ViewGroup) {
				((ViewGroup)mImageView.getParent()).removeView(mImageView);
			}

			// The platform row hides a widget_frame that has no widget layout.
			widgetFrame.setVisibility(View.VISIBLE);
			((ViewGroup)widgetFrame).addView(mImageView);
		}

		return view;
	}

	public void setImageBitmap(Bitmap bm) {
		// mImageView is created in every constructor through init; the null checks only matter if
		// it is used earlier.
		if (mImageView != null) {
			mImageView.setImageBitmap(bm);
		}
	}

	public void setImageDrawable(Drawable drawable) {
		if (mImageView != null) {
			mImageView.setImageDrawable(drawable);
		}
	}

	public void setImageLevel(int level) {
		if (mImageView != null) {
			mImageView.setImageLevel(level);
		}
	}

	public void setImageMatrix(Matrix matrix) {
		if (mImageView != null) {
			mImageView.setImageMatrix(matrix);
		}
	}

	public void setImageResource(int resId) {
		if (mImageView != null) {
			mImageView.setImageResource(resId);
		}
	}

	public void setImageState(int[] state, boolean merge) {
		if (mImageView != null) {
			mImageView.setImageState(state, merge);
		}
	}

	public void setImageURI(Uri uri) {
		if (mImageView != null) {
			mImageView.setImageURI(uri);
		}
	}
}
