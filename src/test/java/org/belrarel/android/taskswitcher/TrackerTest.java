/*
 * Checks with Robolectric that Tracker passes hits to the shared analytics singleton only while
 * the enable_tracking preference is true and only between start and stop, reading each result from
 * dispatch.
 */
package org.belrarel.android.taskswitcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void tracksOnlyWhileEnabled() {
		final Tracker tracker = Tracker.getInstance();
		tracker.start(RuntimeEnvironment.getApplication());
		tracker.trackEvent("Test", "off", null, 0);
		// No step has set enable_tracking yet, so the unset preference is expected to mean off;
		// this dispatch also empties the queue.
		assertFalse(GoogleAnalyticsTracker.getInstance().dispatch());

		mPrefs.edit().putBoolean("enable_tracking", true).commit();
		tracker.trackEvent("Test", "on", null, 1);
		assertTrue(tracker.dispatch());

		mPrefs.edit().putBoolean("enable_tracking", false).commit();
		tracker.trackPageView("/off");
		assertFalse(GoogleAnalyticsTracker.getInstance().dispatch());
		tracker.stop();
	}

	@Test
	public void stopEndsTheSession() {
		mPrefs.edit().putBoolean("enable_tracking", true).commit();
		final Tracker tracker = Tracker.getInstance();
		tracker.start(30, RuntimeEnvironment.getApplication());
		tracker.stop();
		// Tracking stays enabled, so only stop can explain an empty queue here.
		tracker.trackEvent("Test", "stopped", null, 0);
		assertFalse(GoogleAnalyticsTracker.getInstance().dispatch());
	}
}
