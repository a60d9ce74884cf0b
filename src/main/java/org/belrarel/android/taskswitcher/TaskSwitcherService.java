/*
 * Bound clients fetch the task list through the binder stub, which calls getTasks, and mark tasks
 * as removed in mRemovedTasks. An intent with the update action also runs getTasks, but only for
 * its thumbnail caching. getTasks matches the recent list with the running list by id, resolves
 * each app's label, writes or reads cached thumbnails and derives each thumbnail's orientation.
 * updateSystemOverlay builds, moves or removes the overlay tab on create, when the align
 * preference changes, and when a client shows or hides it. onDestroy unregisters the listener and
 * removes the tab.
 */
package org.belrarel.android.taskswitcher;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the recent tasks for ChooseTaskActivity, keeps their thumbnails in the cache dir and shows
 * the system overlay tab that opens the switcher.
 */
@SuppressWarnings("deprecation")
public class TaskSwitcherService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String LOG_TAG = TaskSwitcherService.class.getSimpleName();
	/**
	 * An incoming start intent must carry this action for onStart to refresh the cached
	 * thumbnails.
	 */
	private static final String ACTION_UPDATE_THUMBNAILS = "org.belrarel.android.taskswitcher.action.UPDATE_THUMBNAILS";
	/**
	 * Upper bound for both the recent and the running task queries.
	 */
	private static final int MAX_TASKS = 9;

	private ActivityManager mActivityManager;
	private PackageManager mPackageManager;
	private WindowManager mWindowManager;
	private SharedPreferences mSharedPrefs;
	/**
	 * Synchronized because binder calls may run on other threads while getTasks reads the set. Ids
	 * are only ever added, never cleared, for the life of the service.
	 */
	private final Set<Integer> mRemovedTasks = Collections.synchronizedSet(new HashSet<Integer>());
	private View mOverlay;
	/**
	 * A hidden tab stays added to the window manager with visibility GONE instead of being
	 * removed.
	 */
	private boolean mOverlayHidden;

	private final ITaskSwitcherService.Stub mBinder = new ITaskSwitcherService.Stub() {
		public List<TaskListEntry> getTasks() {
			return TaskSwitcherService.this.getTasks();
		}

		public void removeTask(int id) {
			// Only marks the id. getTasks still lists the task and reports the mark through
			// task.removed.
			mRemovedTasks.add(id);
		}

		public void showSystemOverlay() {
			mOverlayHidden = false;
			updateSystemOverlay();
		}

		public void hideSystemOverlay() {
			mOverlayHidden = true;
			updateSystemOverlay();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mPackageManager = getPackageManager();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
		updateSystemOverlay();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// TextUtils.equals makes the check null-safe. The returned list is discarded, because only
		// the thumbnail writing matters here.
		if (intent != null && TextUtils.equals(intent.getAction(), ACTION_UPDATE_THUMBNAILS)) {
			getTasks();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		removeSystemOverlay();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the align key triggers a rebuild. The caching preference is read again on each
		// getTasks call.
		if (TextUtils.equals(key, PreferenceActivity.KEY_SYSTEM_OVERLAY_ALIGN)) {
			updateSystemOverlay();
		}
	}

	/**
	 * One entry per recent task, newest first. Running tasks take their values from the running
	 * task info, the others from the recent task's intent.
	 */
	synchronized List<TaskListEntry> getTasks() {
		// The result follows the order of the recent list. The running list is used only to look
		// up matches.
		final List<ActivityManager.RecentTaskInfo> recentTasks = mActivityManager.getRecentTasks(MAX_TASKS, 0);
		final List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(MAX_TASKS);
		final boolean cacheThumbnails = mSharedPrefs.getBoolean(PreferenceActivity.KEY_CACHE_THUMBNAILS, true);
		final List<TaskListEntry> tasks = new ArrayList<TaskListEntry>();

		for (ActivityManager.RecentTaskInfo recentTask : recentTasks) {
			ActivityManager.RunningTaskInfo runningTask = null;
			for (ActivityManager.RunningTaskInfo info : runningTasks) {
				// A running task's id matches the recent task's persistentId. If several running
				// entries match, the last one wins.
				if (info.id == recentTask.persistentId) {
					runningTask = info;
				}
			}

			final TaskListEntry task;
			if (runningTask != null) {
				// Running entries take their top and base activity, and their current thumbnail,
				// from the running info.
				task = new TaskListEntry(runningTask.id);
				task.running = true;
				task.runningTaskInfo = runningTask;
				task.topActivity = runningTask.topActivity;
				task.baseActivity = runningTask.baseActivity;
				task.thumbnail = runningTask.thumbnail;
			} else {
				task = new TaskListEntry(recentTask.persistentId);
				// A task that isn't running has no thumbnail of its own. Its top and base activity
				// are the same: the original activity if set, otherwise the base intent's
				// component.
				task.topActivity = task.baseActivity = (recentTask.origActivity != null ? recentTask.origActivity
						: recentTask.baseIntent.getComponent());
			}

			try {
				task.applicationInfo = mPackageManager.getApplicationInfo(task.baseActivity.getPackageName(), 0);
				task.label = mPackageManager.getApplicationLabel(task.applicationInfo).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// A package that can't be found leaves applicationInfo and label unset and marks
				// the entry ignored; the entry stays in the list.
				task.ignored = true;
			}

			if (cacheThumbnails) {
				final File file = getThumbnailFile(task.baseActivity);
				// A fresh thumbnail overwrites the file. Without one, a file written earlier is
				// decoded instead. Files are keyed by base activity, so tasks with the same base
				// activity share one file.
				if (task.thumbnail != null) {
					writeThumbnail(file, task.thumbnail);
				} else if (file.exists()) {
					task.thumbnail = BitmapFactory.decodeFile(file.getPath());
				}
			}

			// Example: an 80x60 thumbnail is landscape, 60x80 is portrait, 64x64 is square, and no
			// thumbnail is unknown.
			if (task.thumbnail == null) {
				task.orientation = TaskListEntry.ORIENTATION_UNKNOWN;
			} else if (task.thumbnail.getWidth() > task.thumbnail.getHeight()) {
				task.orientation = TaskListEntry.ORIENTATION_LANDSCAPE;
			} else if (task.thumbnail.getWidth() < task.thumbnail.getHeight()) {
				task.orientation = TaskListEntry.ORIENTATION_PORTRAIT;
			} else {
				task.orientation = TaskListEntry.ORIENTATION_SQUARE;
			}

			task.removed = mRemovedTasks.contains(task.id);
			tasks.add(task);
		}

		return tasks;
	}

	private File getThumbnailFile(ComponentName activity) {
		// The name is the short component string with slashes replaced: com.example.mail/.Inbox
		// becomes com.example.mail_.Inbox.png.
		return new File(getCacheDir(), activity.flattenToShortString().replace('/', '_') + ".png");
	}

	private void writeThumbnail(File file, Bitmap thumbnail) {
		try {
			final FileOutputStream out = new FileOutputStream(file);
			try {
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so one file that can't be written does not break
			// the task list.
			Log.e(LOG_TAG, "Failed to cache thumbnail " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Adds, moves or removes the overlay tab at the right edge as "system_overlay_align" says: 1
	 * top, 2 centre, 3 bottom, 0 none.
	 */
	private void updateSystemOverlay() {
		// A missing key reads as 0, so the tab is off until the preference is set. Any value
		// outside 1 to 3 also removes it.
		final int align = mSharedPrefs.getInt(PreferenceActivity.KEY_SYSTEM_OVERLAY_ALIGN, 0);

		if (align < 1 || align > 3) {
			removeSystemOverlay();
			return;
		}

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT
				| (align == 1 ? Gravity.TOP : (align == 2 ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM));

		// The view is inflated and added only once. Later calls just update its layout params, so
		// the same view and its click listener remain.
		if (mOverlay == null) {
			mOverlay = LayoutInflater.from(this).inflate(R.layout.overlay_selector, null);
			mOverlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent(TaskSwitcherService.this, ChooseTaskActivity.class);
					// The context here is a service, not an activity, so starting an activity
					// needs FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
			mWindowManager.addView(mOverlay, params);
		} else {
			mWindowManager.updateViewLayout(mOverlay, params);
		}
		// Visibility is applied on every call, so a hide that arrived before the view existed
		// still takes effect once it is added.
		mOverlay.setVisibility(mOverlayHidden ? View.GONE : View.VISIBLE);
	}

	private void removeSystemOverlay() {
		if (mOverlay != null) {
			mWindowManager.removeView(mOverlay);
			// Cleared so the next update inflates and adds a new view.
			mOverlay = null;
		}
	}
}
