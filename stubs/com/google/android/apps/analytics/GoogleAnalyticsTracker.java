/*
 * Hits queue only while start has set an account id and stop has not cleared it; dispatch writes
 * them to the log and empties the list, where the real client sends them to the analytics service.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement of the analytics client, with only the members that Tracker calls.
 * Hits are queued while a session is started; dispatch() hands them on to the log, as nothing here
 * can receive them.
 */
public class GoogleAnalyticsTracker {
	private static final String LOG_TAG = GoogleAnalyticsTracker.class.getSimpleName();
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private final List<String> mHits = new ArrayList<String>();
	private final Map<Integer, String[]> mCustomVars = new HashMap<Integer, String[]>();
	private String mAccountId;
	private int mDispatchPeriod = -1;
	private String mProductId;
	private String mProductVersion;

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public synchronized void start(String accountId, Context context) {
		mAccountId = accountId;
	}

	public synchronized void start(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
		mDispatchPeriod = dispatchPeriod;
	}

	public synchronized void stop() {
		mAccountId = null;
	}

	public synchronized void setProductVersion(String productId, String productVersion) {
		mProductId = productId;
		mProductVersion = productVersion;
	}

	public synchronized void setDispatchPeriod(int dispatchPeriod) {
		mDispatchPeriod = dispatchPeriod;
	}

	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		mCustomVars.put(index, new String[] { name, value, String.valueOf(scope) });
		return true;
	}

	public boolean setCustomVar(int index, String name, String value) {
		return setCustomVar(index, name, value, 3);
	}

	public synchronized String getVisitorCustomVar(int index) {
		final String[] var = mCustomVars.get(index);
		return var != null ? var[1] : null;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		queue("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String pageUrl) {
		queue("page " + pageUrl);
	}

	private void queue(String hit) {
		if (mAccountId != null) {
			mHits.add(mAccountId + " " + mProductId + "/" + mProductVersion + " " + hit);
		}
	}

	/**
	 * Hands on the queued hits and empties the queue; true when any were sent.
	 */
	public synchronized boolean dispatch() {
		for (String hit : mHits) {
			Log.i(LOG_TAG, "dispatch (period " + mDispatchPeriod + "s): " + hit);
		}
		final boolean sent = !mHits.isEmpty();
		mHits.clear();
		return sent;
	}
}
