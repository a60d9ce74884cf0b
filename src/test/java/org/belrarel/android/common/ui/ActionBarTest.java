/*
 * Checks under Robolectric that an ActionBar, set up as a custom title, holds each action item
 * once even after two show calls and shows the set title. It also checks that an item without an
 * icon hides its icon, an item without a title hides its title, and each item's clicks reach its
 * own listener.
 */
package org.belrarel.android.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belrarel.android.common.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {
	public static class TitledActivity extends Activity {
		ActionBar mBar;
		boolean mCustomTitle;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mBar = new ActionBar(this);
			// The returned flag is kept on the activity and asserted true in the test.
			mCustomTitle = mBar.setActivityContentView(new TextView(this));
		}
	}

	@Test
	public void showsItemsInCustomTitleOnceWhateverTheShows() {
		final TitledActivity activity = Robolectric.buildActivity(TitledActivity.class).setup().get();
		final List<String> clicks = new ArrayList<String>();
		final ActionBar bar = activity.mBar;
		bar.addActionItem(new ActionItem("Refresh", null, v -> clicks.add("refresh")));
		bar.addActionItem(new ActionItem(null, new ColorDrawable(0xFF2196F3), v -> clicks.add("search")));
		assertTrue(activity.mCustomTitle);
		bar.setTitle("Inbox");
		bar.show();
		// A second show must not add the items again; the child count of 2 checks this.
		bar.show();

		final ViewGroup tracks = activity.findViewById(R.id.tracks);
		assertEquals(2, tracks.getChildCount());
		assertEquals("Inbox", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, tracks.getChildAt(0).findViewById(R.id.icon).getVisibility());
		assertEquals(View.GONE, tracks.getChildAt(1).findViewById(R.id.title).getVisibility());
		tracks.getChildAt(1).performClick();
		tracks.getChildAt(0).performClick();
		// Clicks happen in reverse order, second item first, so the recorded order proves each
		// view carries its own listener.
		assertEquals(List.of("search", "refresh"), clicks);
	}
}
