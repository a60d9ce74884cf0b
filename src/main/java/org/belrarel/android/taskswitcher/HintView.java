/*
 * TextView that fades in after a delay, fades out after a second delay and can restart that cycle
 * on a timer. Attaching to a window starts the cycle through scheduleShowAndHide, which posts
 * three runnables on one Handler. The repeat runnable resets both animations, stops frame
 * animations among the compound drawables and calls scheduleShowAndHide again. Detaching removes
 * all three callbacks, which ends the cycle. Delays are read when scheduling runs, so setter
 * changes take effect on the next attach or repeat.
 */
package org.belrarel.android.taskswitcher;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class HintView extends TextView {
	private Animation mShowAnimation;
	private Animation mHideAnimation;
	private Handler mHandler;
	private int mShowAfter;
	private int mHideAfter;
	private int mRepeatAfter;

	/**
	 * Also starts any AnimationDrawable set as a compound drawable, so its frames play while the
	 * hint is shown.
	 */
	private Runnable mShowViewRunnable = new Runnable() {
		public void run() {
			setVisibility(VISIBLE);
			setAnimation(mShowAnimation);
			Drawable[] drawables = getCompoundDrawables();
			for (Drawable drawable : drawables) {
				if (drawable instanceof AnimationDrawable) {
					((AnimationDrawable) drawable).start();
				}
			}
	    }
	};

	private Runnable mHideViewRunnable = new Runnable() {
		public void run() {
			setVisibility(GONE);
			setAnimation(mHideAnimation);
	    }
	};

	private Runnable mRepeatRunnable = new Runnable() {
		public void run() {
			if (mShowAnimation != null) {
				// Reset so the animations can run again in the next cycle. The null checks are
				// needed because the setters accept null.
				mShowAnimation.reset();
			}
			if (mHideAnimation != null) {
				mHideAnimation.reset();
			}
			Drawable[] drawables = getCompoundDrawables();
			for (Drawable drawable : drawables) {
				if (drawable instanceof AnimationDrawable) {
					((AnimationDrawable) drawable).stop();
				}
			}
			scheduleShowAndHide();
		}
	};

	public HintView(Context context) {
		super(context);
		init();
	}

	public HintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The Handler binds to the looper of the thread that constructs the view, so the runnables
		// touch the view on that thread.
		mHandler = new Handler();
		// Platform fades are used unless setShowAnimation or setHideAnimation replaces them.
		mShowAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		mHideAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
	}

	public void setShowAfter(int delayMillisec) {
		mShowAfter = delayMillisec;
	}

	public void setHideAfter(int delayMillisec) {
		mHideAfter = delayMillisec;
	}

	public void setRepeatAfter(int delayMillisec) {
		mRepeatAfter = delayMillisec;
	}

	public void setShowAnimation(Animation animation) {
		mShowAnimation = animation;
	}

	public void setHideAnimation(Animation animation) {
		mHideAnimation = animation;
	}

	/**
	 * Each step is posted only if its delay is not earlier than the step before it. A negative
	 * show delay skips showing, and a repeat delay that is not positive never repeats. Example:
	 * 1000/4000/6000 shows the view from 1s to 4s and repeats every 6s.
	 */
	private void scheduleShowAndHide() {
		if (mShowAfter >= 0) {
			mHandler.postDelayed(mShowViewRunnable, mShowAfter);
		}
		if (mHideAfter >= mShowAfter) {
			mHandler.postDelayed(mHideViewRunnable, mHideAfter);
		}
		if (mRepeatAfter > 0 && mRepeatAfter >= mHideAfter) {
			mHandler.postDelayed(mRepeatRunnable, mRepeatAfter);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// With a positive show delay the view starts hidden until mShowViewRunnable runs; at 0 it
		// is left visible.
		if (mShowAfter > 0) {
			setVisibility(GONE);
		}
		scheduleShowAndHide();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without removal the pending runnables would keep firing, and the repeat runnable would
		// keep rescheduling itself.
		mHandler.removeCallbacks(mShowViewRunnable);
		mHandler.removeCallbacks(mHideViewRunnable);
		mHandler.removeCallbacks(mRepeatRunnable);
	}
}
