/*
 * Reacts to any broadcast it receives by logging the action, which is null when no intent arrived.
 * It then starts the service registered for the UPDATE_THUMBNAILS action. The action of the
 * broadcast itself is not checked.
 */
package org.belrarel.android.taskswitcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = OnBootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = (intent != null ? intent.getAction() : null);
		Log.d(LOG_TAG, new StringBuffer().append("Received broadtcast: ").append(action).toString());
		
		Intent updateThumbnails = new Intent("org.belrarel.android.taskswitcher.action.UPDATE_THUMBNAILS");
		context.startService(updateThumbnails);
	}
}
