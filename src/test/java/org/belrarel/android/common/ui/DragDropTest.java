/*
 * First checks DragDropAdapter directly: moving items, removing them, and ignoring removals out of
 * range. Then it drives a DragDropGallery with synthetic touches through drag, whose points are
 * offsets from the selected item's centre. The adapter serves as both drop and remove listener, so
 * mContent shows each gesture's outcome. A recording drag listener collects its callbacks in
 * mDrags.
 */
package org.belrarel.android.common.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragDropTest {
	private final ArrayList<String> mContent = new ArrayList<String>(List.of("A", "B", "C"));
	private final List<String> mDrags = new ArrayList<String>();

	@Test
	public void adapterMovesAndRemovesItems() {
		final DragDropAdapter<String> adapter = new DragDropAdapter<String>(Robolectric.buildActivity(Activity.class).get(), mContent);
		assertEquals("B", ((TextView) adapter.getView(1, null, null).findViewById(android.R.id.text1)).getText().toString());
		// Moving position 0 to 2 takes A out and inserts it at the end, so A,B,C becomes B,C,A.
		adapter.onDrop(0, 2);
		assertEquals(List.of("B", "C", "A"), mContent);
		adapter.onRemove(0);
		// Positions 5 and -1 are out of range and leave the list unchanged.
		adapter.onRemove(5);
		adapter.onRemove(-1);
		assertEquals(List.of("C", "A"), mContent);
	}

	private DragDropGallery gallery() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final DragDropGallery gallery = new DragDropGallery(activity);
		final DragDropAdapter<String> adapter = new DragDropAdapter<String>(activity, mContent);
		gallery.setAdapter(adapter);
		gallery.setDropListener(adapter);
		gallery.setRemoveListener(adapter);
		gallery.setDragListener(new DragListener() {
			public void onStartDrag(View itemView) {
				mDrags.add("start " + ((TextView) itemView.findViewById(android.R.id.text1)).getText());
			}

			public void onDrag(int x, int y, ListView listView) {
				mDrags.add(listView == null ? "drag" : "list");
			}

			public void onStopDrag(View itemView) {
				mDrags.add("stop");
			}
		});
		activity.setContentView(gallery);
		// Running the main looper lets the gallery lay out its children before the tests read
		// their positions.
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	/** Touches the selected item, moves through the given points and lifts at the last. */
	private static void drag(DragDropGallery gallery, float... points) {
		final View item = gallery.getSelectedView();
		final float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < points.length; i += 2) {
			// Event times rise with each point, so every move comes after the down. Points must
			// come in x,y pairs.
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_MOVE, x + points[i], y + points[i + 1], 0));
		}
		// The lift is at the last pair, so the final move and the up share one position.
		final int last = points.length - 2;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + points[last], y + points[last + 1], 0));
	}

	@Test
	public void galleryRemovesItemDraggedUpAndDropsTheOthers() {
		final DragDropGallery gallery = gallery();
		final View a = gallery.getSelectedView(), b = gallery.getChildAt(1);
		// A third of the item's height passes the slop but stays under half the height, so A is
		// dropped on itself and the list is unchanged.
		drag(gallery, 0, -a.getHeight() / 3f);
		assertEquals(List.of("start A", "drag", "stop"), mDrags);
		assertEquals(List.of("A", "B", "C"), mContent);

		// The first move, 40 px up, starts the drag. The second goes sideways to B's centre at the
		// original height, so the release lands on B and A takes B's position: B,A,C.
		drag(gallery, 0, -40, b.getLeft() + b.getWidth() / 2f - (a.getLeft() + a.getWidth() / 2f), 0);
		assertEquals(List.of("B", "A", "C"), mContent);

		// A full item height upward passes the half-height mark, so the item at the selected
		// position, now B, is removed.
		drag(gallery, 0, -a.getHeight());
		assertEquals(List.of("A", "C"), mContent);
	}

	@Test
	public void sidewaysMoveStaysTheGalleryOwn() {
		final DragDropGallery gallery = gallery();
		// Each move has a larger dx than dy, so no drag starts and nothing is recorded.
		drag(gallery, -40, -5, -80, -10);
		assertEquals(List.of(), mDrags);
		assertEquals(List.of("A", "B", "C"), mContent);
	}
}
