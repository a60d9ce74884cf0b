/*
 * Wraps a PopupWindow around a content view the caller supplies, on top of the inherited
 * action-item list. show(anchor) first runs base creation, then requires a content view and
 * applies the background, wrap-content size, touch and focus settings, and that view to the popup.
 * Subclasses such as QuickActionMenu then position and display it. A touch outside the popup
 * dismisses it at once through the touch interceptor, while dismiss() posts the dismissal through
 * a Handler. The open animation is chosen by setAnimationStyle from animStyle and the arrow
 * position.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.belrarel.android.common.R;

public class CustomPopupWindow extends ActionItemList {
	public interface OnPrepareActionItemsListener {
		public void onPrepareActionItems(CustomPopupWindow popup);
	}

	protected static final int STYLE_QUICKACTION = 0;
	protected static final int STYLE_POPUP = 1;
	/**
	 * Values for animStyle, read by setAnimationStyle; any other value hits its default branch and
	 * leaves the popup's animation unchanged.
	 */
	protected static final int ANIM_GROW_FROM_LEFT = 1;
	protected static final int ANIM_GROW_FROM_RIGHT = 2;
	protected static final int ANIM_GROW_FROM_CENTER = 3;
	protected static final int ANIM_AUTO = 4;


	private Handler mHandler = null;
	private Drawable background = null;
	private final WindowManager mWindowManager;

	private final PopupWindow mPopupWindow;

	private final Context mContext;

	private View mRoot;

	private int animStyle;

	public CustomPopupWindow(Context context) {
		super(context);

		mContext = context;
        mPopupWindow = new PopupWindow(context);

		mHandler = new Handler();

		// ACTION_OUTSIDE arrives only because show() makes the popup outside-touchable; every
		// other event returns false so the popup handles it normally.
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mPopupWindow.dismiss();
					handled = true;
				}

				return handled;
			}
		});

		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		animStyle = ANIM_AUTO;
	}

	protected WindowManager getWindowManager() { return mWindowManager; }
	protected PopupWindow getPopupWindow() { return mPopupWindow; }

	public void show(View anchor) {
		super.show();

		// The check comes after super.show() because onCreate, which subclasses use to call
		// setContentView, is guaranteed to have run by then.
		if (mRoot == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}

		if (background == null) {
			// A background is always set; with none supplied, an empty BitmapDrawable is used so
			// the popup still has a non-null background.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			mPopupWindow.setBackgroundDrawable(background);
		}

        mPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        // Focusable lets the popup receive key events such as Back while it is open.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setContentView(mRoot);
	}

	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	public void setContentView(View root) {
		mRoot = root;
		// Applied to the popup immediately as well as stored; show() applies mRoot again.
		mPopupWindow.setContentView(root);
	}

	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(mContext).inflate(layoutResID, null));
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mPopupWindow.setOnDismissListener(listener);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/**
	 * Example: screenWidth 480 gives a quarter of 120. arrowPos 100 picks Left, 200 picks Center,
	 * and 360 picks Right because 360 is not below 3*120. onTop then chooses the PopUp or PopDown
	 * variant.
	 */
	protected void setAnimationStyle(int screenWidth, int arrowPos, boolean onTop) {
		switch (animStyle) {
			case ANIM_GROW_FROM_LEFT:
				mPopupWindow.setAnimationStyle(
					(onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left
				);
				break;

			case ANIM_GROW_FROM_RIGHT:
				mPopupWindow.setAnimationStyle(
					(onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right
				);
				break;

			case ANIM_GROW_FROM_CENTER:
				mPopupWindow.setAnimationStyle(
					(onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center
				);
				break;

			case ANIM_AUTO:
				// Integer division: the boundaries are screenWidth/4 and (screenWidth/4)*3, so the
				// centre band is open at both ends.
				if (arrowPos <= screenWidth/4) {
					mPopupWindow.setAnimationStyle(
						(onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left
					);
				} else if (arrowPos > screenWidth/4 && arrowPos < (screenWidth/4) * 3) {
					mPopupWindow.setAnimationStyle(
						(onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center
					);
				} else {
					mPopupWindow.setAnimationStyle(
						(onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right
					);
				}

				break;

			default:
				break;
		}
	}

	public void dismiss() {
		// The 1 ms delay makes the dismissal run on a later pass of the Handler's thread, after
		// the caller's current call has returned.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mPopupWindow.dismiss();
			}
		}, 1);
	}
}
