/*
 * Holds an ordered list of ActionItem entries and turns each one into a clickable view inflated
 * from a layout the caller names. Subclasses get a one-time onCreate hook. The constructor posts
 * it to a Handler on the creating thread, and show() runs it at once if it has not run yet, so it
 * runs once and always before onShow. Click callbacks receive the item's list position as it was
 * when its view was inflated.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.belrarel.android.common.R;

public class ActionItemList {
	/**
	 * One callback shared by all items; index is the item's position at inflation time, not at
	 * click time.
	 */
	public interface OnActionItemClickListener {
		public void onActionItemClicked(ActionItem item, View view, int index);
	}

	private OnActionItemClickListener mOnActionItemClickListener;
	private final LayoutInflater mInflater;
	private final ArrayList<ActionItem> mActionList;

	private boolean mIsCreated = false;
	/**
	 * The mIsCreated check makes a late run a no-op if show() already created the list.
	 */
	private Runnable mOnCreateRunnable = new Runnable() {
		public void run() {
			if (!mIsCreated) {
				onCreate();
				mIsCreated = true;
			}
		}
	};
	private Handler mHandler;

	public ActionItemList(Context context) {
		mActionList = new ArrayList<ActionItem>();
		mInflater = LayoutInflater.from(context);

		// The no-argument Handler binds to the constructing thread's Looper, so this class must be
		// built on a thread that has one, normally the UI thread.
		mHandler = new Handler();
		mHandler.post(mOnCreateRunnable);
	}

	protected void onCreate() {}
	protected void onShow() {}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mOnActionItemClickListener = listener;
	}

	public void addActionItem(ActionItem action) {
		mActionList.add(action);
	}

	public ActionItem getActionItem(int index) {
		return mActionList.get(index);
	}

	/**
	 * Removing by index shifts later items down, so views already inflated keep reporting their
	 * old positions until they are inflated again.
	 */
	public ActionItem removeActionItem(int index) {
		return mActionList.remove(index);
	}

	public boolean removeActionItem(ActionItem action) {
		return mActionList.remove(action);
	}

	protected View inflateActionItem(final ActionItem actionItem, final int position, int layoutResId) {
		// Inflating with a null parent means the root's layout_ attributes are not applied; the
		// caller's addView supplies the layout params.
		ViewGroup container = (ViewGroup)mInflater.inflate(layoutResId, null);

		// Both children are optional; a layout without R.id.icon or R.id.title simply skips that
		// part.
		ImageView img = (ImageView)container.findViewById(R.id.icon);
		TextView text = (TextView)container.findViewById(R.id.title);

		final String title = actionItem.getTitle();
		final Drawable icon = actionItem.getIcon();
		final View.OnClickListener listener = actionItem.getListener();

		if (img != null) {
			if (icon != null) {
				img.setImageDrawable(icon);
			} else {
				img.setVisibility(View.GONE);
			}
		}

		if (text != null) {
			if (title != null) {
				text.setText(title);
			} else {
				text.setVisibility(View.GONE);
			}
		}

		// A click handler is attached only if some listener exists at inflation time, but the
		// list-wide listener itself is read again at click time.
		if (mOnActionItemClickListener != null || listener != null) {
			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mOnActionItemClickListener != null) {
						// The list-wide listener always runs before the item's own listener.
						mOnActionItemClickListener.onActionItemClicked(actionItem, view, position);
					}

					if (listener != null) {
						listener.onClick(view);
					}
				}
			});
		}

		return container;
	}

	protected void inflateActionItems(ViewGroup parent, int layoutResId) {
		for (int i = 0; i < mActionList.size(); i++) {
			View view = inflateActionItem(mActionList.get(i), i, layoutResId);

			// Set on every item view, so rows take focus and clicks even when no click handler was
			// attached.
			view.setFocusable(true);
			view.setClickable(true);

			parent.addView(view);
		}
	}

	public void show() {
		ensureCreated();

		onShow();
	}

	private void ensureCreated() {
		if (!mIsCreated) {
			// Removing the posted runnable stops it from running later; with mIsCreated set here,
			// onCreate cannot run twice.
			mHandler.removeCallbacks(mOnCreateRunnable);
			onCreate();
			mIsCreated = true;
		}
	}
}
