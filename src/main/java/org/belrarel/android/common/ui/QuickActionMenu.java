/*
 * Popup menu that shows its action items in the quickaction layout, placed above or below an
 * anchor view with an arrow at the anchor's centre. onCreate, run once through the base class,
 * inflates the layout and finds its parts. show(anchor, root) rebuilds the items on every call,
 * measures the content, picks the position, arrow and animation, shows the popup, then optionally
 * animates the rack.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ScrollView;

import org.belrarel.android.common.R;

public class QuickActionMenu extends CustomPopupWindow {
	protected Context mContext;
	protected View mContentView;
	protected Animation mRackAnim;
	protected ViewGroup mRack;
	protected ViewGroup mTrack;
	protected ScrollView mScroller;
	protected ImageView mArrowDown;
	protected ImageView mArrowUp;

	protected boolean mAnimateTrack;

	public QuickActionMenu(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate() {
		// Runs before the base show() checks for a content view, so setContentView here satisfies
		// that check.
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.quickaction, null);

		setContentView(mContentView);

		mArrowDown = (ImageView)mContentView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView)mContentView.findViewById(R.id.arrow_up);
		mRackAnim = AnimationUtils.loadAnimation(mContext, R.anim.rail);

		mRackAnim.setInterpolator(new Interpolator() {
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2f-((x*1.55f)-1.1f)*((x*1.55f)-1.1f)
				float inner = 1.55f * t - 1.1f;
				// Example: t=0 gives 1.2-1.21 = -0.01, the peak of 1.2 falls near t=0.71, and t=1
				// gives 1.2-0.2025 = 0.9975.
				return 1.2f - inner * inner;
			}
		});

		mScroller = (ScrollView)mContentView.findViewById(R.id.scroller);
		mRack = (ViewGroup)mContentView.findViewById(R.id.rack);
		mTrack = (ViewGroup)mContentView.findViewById(R.id.tracks);

		mAnimateTrack = true;
	}

	@Override
	public void show(View anchor) {
		show(anchor, null);
	}

	/**
	 * root is the view passed to showAtLocation; when it is null the anchor is used.
	 */
	public void show(View anchor, View root) {
		super.show(anchor);

		// Without an explicit root the popup is shown relative to the anchor.
		if (root == null) {
			root = anchor;
		}

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);
		// The anchor's bounds in screen coordinates, used for both vertical placement and arrow
		// position.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		mTrack.removeAllViews();
		inflateActionItems(mTrack, R.layout.quickaction_item);

		mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mContentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int contentWidth = mContentView.getMeasuredWidth();
		int contentHeight = mContentView.getMeasuredHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Always centred horizontally: a 480-wide screen and 300-wide content give xPos 90. By
		// default the popup sits directly above the anchor's top edge.
		int xPos = (screenWidth - contentWidth) / 2;
		int yPos = anchorRect.top - contentHeight;

		boolean onTop = true;

		// Example: anchor top 100 and content height 150 leave too little room above, so the popup
		// goes below the anchor's bottom and onTop becomes false.
		if (contentHeight > anchorRect.top) {
			yPos = anchorRect.bottom;
			onTop = false;
		}

		// Above the anchor the down arrow points at it; below the anchor the up arrow does.
		showArrow((onTop) ? R.id.arrow_down : R.id.arrow_up, anchorRect.centerX());

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		getPopupWindow().showAtLocation(root, Gravity.NO_GRAVITY, xPos, yPos);

		// mAnimateTrack is true after onCreate unless animateTrack(false) was called later.
		if (mAnimateTrack) {
			mRack.startAnimation(mRackAnim);
		}
	}

	private void showArrow(int whichArrow, int requestedX) {
		View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		// The up arrow's measured width is used for either arrow.
		int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

		// Centres the arrow on requestedX: x 240 with width 20 gives a left margin of 230.
		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE, unlike GONE, keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only lasts if called after onCreate has run, since onCreate sets mAnimateTrack to true.
	 */
	public void animateTrack(boolean animateTrack) {
		mAnimateTrack = animateTrack;
	}
}
