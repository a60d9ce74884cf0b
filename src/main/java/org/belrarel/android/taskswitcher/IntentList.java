/*
 * Static helpers for resolving activities. They cache a query of all MAIN + LAUNCHER activities,
 * find a launch intent by package, match an intent against the user's preferred-activity filters
 * and turn a ResolveInfo into an explicit intent. getIntent reads the cache without refreshing, so
 * results can lag behind installs until some caller passes refresh as true.
 */
package org.belrarel.android.taskswitcher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class IntentList {
	private static final String LOG_TAG = IntentList.class.getSimpleName();

	/**
	 * Shared by all callers and written only inside the synchronized getRunnableList. Callers
	 * receive this same list object, so changes they make to it are seen by every later caller.
	 */
	private static List<ResolveInfo> infoList = null;

	public static synchronized List<ResolveInfo> getRunnableList(PackageManager pm, boolean refresh) {
		if (infoList == null || refresh) {
			// Build list of all runnable activities
			Intent baseIntent = new Intent(Intent.ACTION_MAIN);
			baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
	        infoList = pm.queryIntentActivities(baseIntent, 0);
		}
        return infoList;
	}

	public static Intent getIntent(PackageManager pm, String packageName) {
		// Retrieve list of runnable applications
		List<ResolveInfo> infos = getRunnableList(pm, false);
		
		// Scan list for application
		for (ResolveInfo info : infos) {
			// The first launcher entry of the package wins when it has several. packageName must
			// not be null because equals is called on it.
			if (packageName.equals(info.activityInfo.packageName)) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName(packageName, info.activityInfo.name);
				return intent;
			}
		}
		
		// Application not found
		return null;
	}

	public static ComponentName getPreferredActivityForIntent(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
        ArrayList<IntentFilter> outFilters = new ArrayList<IntentFilter>();
        ArrayList<ComponentName> outActivities = new ArrayList<ComponentName>();
        ContentResolver contentResolver = context.getContentResolver();
        
        // Retrieve an up-to-date list of all preferred activities
        pm.getPreferredActivities(outFilters, outActivities, null);
        
        // Check all activities
        if (outFilters.size() > 0 && outFilters.size() == outActivities.size()) {
	        for (int i = 0; i < outFilters.size(); i++) {
	        	IntentFilter filter = outFilters.get(i);
	        	int result = filter.match(contentResolver, intent, false, LOG_TAG);	        	
	        	// IntentFilter.match returns a negative code when the intent does not match, so
	        	// the activity of the first matching filter is returned.
	        	if (result >= 0) {
	        		return outActivities.get(i);
	        	}
	        }
        }
        
        return null;
	}

	public static Intent getResolvedIntent(Intent targetIntent, ResolveInfo resolveInfo) {
		// cloneFilter keeps action, data, type and categories but not flags or extras.
		// setComponent then pins the intent to the chosen activity.
		Intent intent = targetIntent.cloneFilter();
		intent.setComponent(new ComponentName(
				resolveInfo.activityInfo.packageName,
				resolveInfo.activityInfo.name));
		return intent;
	}
}
