/*
 * Turns a mostly vertical touch move on a gallery item into a drag, and on lift asks the remove
 * listener to drop the item or the drop listener to move it. onTouchEvent records the touched
 * position on down and calls startDrag once vertical travel passes the slop. stopDrag clears the
 * drag state and then notifies the listeners. While a drag is active, move and up events are
 * consumed; all other events go to Gallery.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * Gallery whose items are dragged by moving them up or down. On release an item dragged up by more
 * than half its height is removed; otherwise it is dropped on the item under the release point.
 * Sideways moves stay the gallery's own scrolling.
 */
@SuppressWarnings("deprecation")
public class DragDropGallery extends Gallery {
	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * Holds the adapter position touched at down, or INVALID_POSITION. mDragView is non-null only
	 * between startDrag and stopDrag.
	 */
	private int mDragPosition = INVALID_POSITION;
	private View mDragView;

	public DragDropGallery(Context context) {
		this(context, null);
	}

	public DragDropGallery(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public DragDropGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Slop in pixels, scaled for the screen density. Vertical travel must exceed it before a
		// drag starts.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragPosition = pointToPosition(x, y);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mDragView == null && mDragPosition != INVALID_POSITION) {
				final float dx = Math.abs(ev.getX() - mDownX);
				final float dy = Math.abs(ev.getY() - mDownY);

				// Example with a slop of 8: a move of dx 3, dy 10 starts a drag, while dx 20, dy
				// 10 does not, so the gallery keeps scrolling. The test runs on every move until a
				// drag starts, so a gesture that turns vertical later can still start one.
				if (dy > mTouchSlop && dy > dx) {
					startDrag(ev);
				}
			}
			if (mDragView != null) {
				if (mDragListener != null) {
					// There is no list here, so the ListView argument is null.
					mDragListener.onDrag(x, y, null);
				}
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragView != null) {
				stopDrag(ev.getAction() == MotionEvent.ACTION_UP, x, y);
				return true;
			}
			// A touch that never became a drag forgets its position, so a move arriving without a
			// new down cannot start a drag from it.
			mDragPosition = INVALID_POSITION;
			break;
		}

		return super.onTouchEvent(ev);
	}

	private void startDrag(MotionEvent ev) {
		// Children are indexed from the first visible position, so the adapter position is shifted
		// to find the touched item's view.
		mDragView = getChildAt(mDragPosition - getFirstVisiblePosition());

		// The gallery's own gesture ends here, so it neither scrolls nor taps with the drag.
		final MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();

		if (mDragListener != null) {
			mDragListener.onStartDrag(mDragView);
		}
	}

	private void stopDrag(boolean released, int x, int y) {
		final View view = mDragView;
		final int position = mDragPosition;

		// State is cleared before the listeners run, so a listener that changes the adapter sees
		// no drag in progress.
		mDragView = null;
		mDragPosition = INVALID_POSITION;

		if (mDragListener != null) {
			mDragListener.onStopDrag(view);
		}

		if (released) {
			// Upward travel from the down point is compared with half the item height. For a 100
			// px item, a lift 60 px above the down point removes it and one 30 px above drops it.
			// A cancel neither removes nor drops.
			if (mDownY - y > view.getHeight() / 2) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemove(position);
				}
			} else if (mDropListener != null) {
				final int target = pointToPosition(x, y);
				// A release outside every item drops the item on its own position.
				mDropListener.onDrop(position, target != INVALID_POSITION ? target : position);
			}
		}
	}
}
