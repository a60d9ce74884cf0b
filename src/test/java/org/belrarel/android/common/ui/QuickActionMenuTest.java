/*
 * The first test checks that QuickActionMenu opens below an anchor at the top left, with the upper
 * arrow and the left drop-down animation. It also checks that the menu opens above an anchor at
 * the bottom right, with the lower arrow and the right pop-up animation. Each item must keep its
 * own click listener, and showing again must not duplicate items. The second test calls
 * setAnimationStyle directly with a width and an arrow position to check the left, centre and
 * right choices.
 */
package org.belrarel.android.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.belrarel.android.common.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickActionMenuTest {
	@Test
	public void opensBelowOrAboveTheAnchorByRoom() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final FrameLayout root = new FrameLayout(activity);
		final Button top = new Button(activity), bottom = new Button(activity);
		// The buttons sit in opposite corners, so one has room only below it and the other only
		// above it.
		root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();

		final List<String> clicks = new ArrayList<String>();
		final QuickActionMenu menu = new QuickActionMenu(activity);
		for (String title : new String[] { "Call", "Mail", "Share" }) {
			// title is captured fresh on each pass, so each listener records its own title.
			menu.addActionItem(new ActionItem(title, null, v -> clicks.add(title)));
		}

		menu.show(top);
		assertTrue(menu.getPopupWindow().isShowing());
		assertEquals(View.VISIBLE, menu.mArrowUp.getVisibility());
		assertEquals(View.INVISIBLE, menu.mArrowDown.getVisibility());
		assertEquals(R.style.Animations_PopDownMenu_Left, menu.getPopupWindow().getAnimationStyle());
		menu.mTrack.getChildAt(1).performClick();
		assertEquals(List.of("Mail"), clicks);
		menu.dismiss();
		// Letting the looper run briefly after dismiss lets the popup close before it is shown
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));

		menu.show(bottom);
		// Still three children after a second show, so the items were not added again.
		assertEquals(3, menu.mTrack.getChildCount());
		assertEquals(View.VISIBLE, menu.mArrowDown.getVisibility());
		assertEquals(View.INVISIBLE, menu.mArrowUp.getVisibility());
		assertEquals(R.style.Animations_PopUpMenu_Right, menu.getPopupWindow().getAnimationStyle());
	}

	@Test
	public void autoAnimationFollowsArrowQuarter() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final QuickActionMenu menu = new QuickActionMenu(activity);
		// 480/4 is 120, so an arrow at 120 still counts as left, and 121 falls in the centre. 360
		// is 3·480/4 and already counts as right. The flag picks pop-up when true and drop-down
		// when false.
		menu.setAnimationStyle(480, 120, true);
		assertEquals(R.style.Animations_PopUpMenu_Left, menu.getPopupWindow().getAnimationStyle());
		menu.setAnimationStyle(480, 121, false);
		assertEquals(R.style.Animations_PopDownMenu_Center, menu.getPopupWindow().getAnimationStyle());
		menu.setAnimationStyle(480, 360, true);
		assertEquals(R.style.Animations_PopUpMenu_Right, menu.getPopupWindow().getAnimationStyle());
	}
}
