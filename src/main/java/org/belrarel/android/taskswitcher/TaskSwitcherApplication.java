package org.belrarel.android.taskswitcher;

import android.app.Application;

import java.io.File;

/**
 * Keeps the thumbnail cache of TaskSwitcherService in the app's cache dir: measures and clears it.
 */
public class TaskSwitcherApplication extends Application {
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Total bytes of the files in the cache dir.
	 */
	public long calcCacheDirSize() {
		long size = 0;
		final File[] files = getCacheDir().listFiles();

		if (files != null) {
			for (File file : files) {
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * Deletes the cached files older than the given number of days; 0 deletes them all.
	 */
	public void clearCache(int days) {
		final long oldest = System.currentTimeMillis() - days * DAY;
		final File[] files = getCacheDir().listFiles();

		if (files != null) {
			for (File file : files) {
				if (days == 0 || file.lastModified() < oldest) {
					file.delete();
				}
			}
		}
	}
}
