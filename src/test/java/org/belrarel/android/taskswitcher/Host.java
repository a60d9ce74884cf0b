package org.belrarel.android.taskswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the service, as Android does it: TaskSwitcherService is created at its first
 * start, each start by its intent reaches it, and a bind by its intent gets its binder.
 */
final class Host {
	static ServiceController<TaskSwitcherService> sService;

	private Host() {
	}

	/** Creates the service once and hands its binder to bindings of its intent. */
	static TaskSwitcherService service() {
		final Application app = RuntimeEnvironment.getApplication();
		if (sService == null || sService.get().getApplication() != app) {
			sService = Robolectric.buildService(TaskSwitcherService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(ITaskSwitcherService.class.getName()),
					new ComponentName(app, TaskSwitcherService.class), sService.get().onBind(null));
		}
		return sService.get();
	}

	/** Delivers each start of the service that the app asked for; returns how many. */
	static int deliverStarts() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service();
			sService.withIntent(intent).startCommand(0, ++count);
		}
		return count;
	}

	/** Installs an app with one activity that answers the given action and categories. */
	static ComponentName installActivity(String packageName, String className, String action, String... categories) {
		final ComponentName component = new ComponentName(packageName, className);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter(action, categories));
		return component;
	}

	private static IntentFilter filter(String action, String... categories) {
		final IntentFilter filter = new IntentFilter(action);
		for (String category : categories) {
			filter.addCategory(category);
		}
		return filter;
	}

	/** Installs another home app, one that answers Home presses as a default. */
	static ComponentName installHome() {
		return installActivity("com.example.home", "com.example.home.Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
	}

	/** Makes the activity the user's preferred answer to the action with its default category. */
	static void prefer(ComponentName activity, String action, String... categories) {
		final IntentFilter filter = filter(action, categories);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, activity);
	}

	/** Makes the activity the user's preferred answer to Home presses. */
	static void preferForHome(ComponentName activity) {
		prefer(activity, Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
	}

	/** Installs two search apps and makes the second one the user's preferred answer to a Search long press. */
	static ComponentName installSearchApps() {
		installActivity("com.example.search", "com.example.search.Voice", Intent.ACTION_SEARCH_LONG_PRESS, Intent.CATEGORY_DEFAULT);
		final ComponentName preferred = installActivity("com.example.find", "com.example.find.Find", Intent.ACTION_SEARCH_LONG_PRESS, Intent.CATEGORY_DEFAULT);
		prefer(preferred, Intent.ACTION_SEARCH_LONG_PRESS);
		return preferred;
	}

	static ActivityManager.RecentTaskInfo recent(int id, ComponentName activity) {
		final ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
		info.persistentId = id;
		info.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(activity);
		return info;
	}

	static ActivityManager.RunningTaskInfo running(int id, ComponentName activity, Bitmap thumbnail) {
		final ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.id = id;
		info.topActivity = info.baseActivity = activity;
		info.thumbnail = thumbnail;
		return info;
	}

	/** Sets the recent tasks, newest first, and which of them run. */
	static void tasks(ActivityManager.RecentTaskInfo[] recent, ActivityManager.RunningTaskInfo... running) {
		final ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setRecentTasks(Arrays.asList(recent));
		shadowOf(am).setTasks(Arrays.asList(running));
	}

	/** Runs the main looper until the condition holds, as background work posts to it. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
