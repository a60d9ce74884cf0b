/*
 * Wraps a GoogleAnalyticsTracker so that the boolean preference "enable_tracking" switches
 * tracking on and off. start reads the preference, records the context and registers as a
 * preference listener, and stop undoes this. If the preference flips in between, the inner tracker
 * is started or stopped at once. mStarted makes repeated start or stop calls do nothing, and the
 * event and page calls log and swallow any exception from the inner tracker.
 */
package org.belrarel.android.taskswitcher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Tracker implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String LOG_TAG = Tracker.class.getSimpleName();

	protected static final String ANALYTICS_ID = "UA-XXXXXXXX-X";
	protected GoogleAnalyticsTracker mTracker = null;
	
	private boolean mStarted = false;
	private Context mContext = null;
	
	private int mDispatchPeriod = -1;
	private boolean mTrackingEnabled = false;
		
	/**
	 * Returns a new wrapper on every call, so started state belongs to each caller, and each
	 * caller must pair its own start and stop.
	 */
	public static Tracker getInstance()
	{
		return new Tracker();
	}

	private Tracker()
	{
		mTracker = GoogleAnalyticsTracker.getInstance();
	}
	
	/**
	 * Shared by both start overloads. mStarted is set before the version lookup, and a missing
	 * package only skips setting the version.
	 */
	private void internalStart(Context context)
	{
		if ( !mStarted )
		{
			mContext = context;
			mStarted = true;
			
			try
			{
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				mTracker.setProductVersion(context.getPackageName(), pi.versionName);
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}			
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Tracking is off when the preference has never been set.
			mTrackingEnabled = sp.getBoolean("enable_tracking", false);
			sp.registerOnSharedPreferenceChangeListener(this);			
		}		
	}
	
	private void internalStop()
	{
		// mStarted is cleared only when a context was recorded, and internalStart always records
		// one when it sets mStarted.
		if ( mStarted )
		{
			if ( mContext != null )
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				sp.unregisterOnSharedPreferenceChangeListener(this);

				mStarted = false;
				mContext = null;				
			}
		}
	}
	
	public void start(Context context)
	{
		if ( !mStarted )
		{
			internalStart(context);
			
			// -1 means no dispatch period was given, so a later preference change restarts with
			// the overload that takes no period.
			mDispatchPeriod = -1;
			if ( mTrackingEnabled )
			{
				Log.d(LOG_TAG, "Starting analytics tracking.");
				mTracker.start(ANALYTICS_ID, context);				
			}
		}
	}
	
	public void start(int period, Context context)
	{
		if ( !mStarted )
		{
			internalStart(context);
			
			// Kept for onSharedPreferenceChanged. For example, start(30, ctx) stores 30, and
			// turning tracking back on later restarts with period 30.
			mDispatchPeriod = period;
			if ( mTrackingEnabled )
			{
				Log.d(LOG_TAG, "Starting analytics tracking.");
				mTracker.start(ANALYTICS_ID, period, context);
			}
		}
	}
	
	public void stop()
	{
		if ( mStarted )
		{
			try
			{
				// When tracking is off the inner tracker was never started here, so it is not
				// stopped; the listener is still unregistered below.
				if ( mTrackingEnabled )
				{
					Log.d(LOG_TAG, "Stopping analytics tracking.");
					mTracker.stop();
				}				
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Unhandled exception: " + ex.getMessage());
				ex.printStackTrace();
			}
			
			internalStop();
		}
	}
	
	/**
	 * Returns the inner result only while tracking is enabled; returns false when tracking is
	 * disabled or dispatch throws.
	 */
	public boolean dispatch()
	{
		try
		{
			if ( mTrackingEnabled )
				return mTracker.dispatch();				
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Unhandled exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return false;		
	}
	
	public String getVisitorCustomVar(int index)
	{
		return mTracker.getVisitorCustomVar(index);
	}
	
	public boolean setCustomVar(int index, String name, String value, int scope)
	{
		return mTracker.setCustomVar(index, name, value, scope);
	}
	
	public boolean setCustomVar(int index, String name, String value)
	{
		return mTracker.setCustomVar(index, name, value);
	}
	
	public void setDispatchPeriod(int period)
	{
		mTracker.setDispatchPeriod(period);
	}
	
	public void setProductVersion(String productId, String productVersion)
	{
		mTracker.setProductVersion(productId, productVersion);
	}
	
	/**
	 * Forwards the event whatever the value of mTrackingEnabled; any exception is logged and
	 * swallowed.
	 */
	public void trackEvent(String category, String action, String label, int value)
	{
		try
		{
			mTracker.trackEvent(category, action, label, value);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Unhandled exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public void trackPageView(String pageUrl)
	{
		try
		{
			mTracker.trackPageView(pageUrl);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Unhandled exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public void trackPageView(Activity activity)
	{
		try
		{
			// Uses the activity's simple class name as the path, so an activity class named
			// MainActivity gives "/MainActivity".
			mTracker.trackPageView("/" + activity.getClass().getSimpleName());
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Unhandled exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) 
	{
		// Runs only while registered, between internalStart and internalStop, so mContext is set
		// whenever it is used here.
		if ( TextUtils.equals(key, "enable_tracking") )
		{
			mTrackingEnabled = sharedPreferences.getBoolean("enable_tracking", false);
			if ( mTrackingEnabled )
			{
				Log.d(LOG_TAG, "Starting analytics tracking.");
				// Picks the start overload that matches how this wrapper was started, using -1 as
				// the no-period marker.
				if ( mDispatchPeriod >= 0 )
					mTracker.start(ANALYTICS_ID, mDispatchPeriod, mContext);				
				else
					mTracker.start(ANALYTICS_ID, mContext);
			}
			else
			{
				Log.d(LOG_TAG, "Stopping analytics tracking.");
				mTracker.stop();
			}
		}
	}
}
