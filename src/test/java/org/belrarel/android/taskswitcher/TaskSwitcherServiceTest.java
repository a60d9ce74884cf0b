/*
 * Tests the task switcher service as a client gets it, through the binder returned when binding by
 * its interface name. Tasks are faked with Host.tasks on the ActivityManager shadow, and three
 * launcher apps are installed before each test. The tests check the entries getTasks builds and
 * how removeTask marks them, as well as thumbnail orientation and the thumbnail cache. They also
 * check the overlay window set by system_overlay_align, the service start that follows boot, and
 * TaskListEntry's round trip through a Parcel.
 */
package org.belrarel.android.taskswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.window.IWindowContainerToken;
import android.window.WindowContainerToken;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TaskSwitcherServiceTest {
	private Application mApp;
	private SharedPreferences mPrefs;
	/**
	 * Three installed apps, each with one launcher activity, used as the activities of the faked
	 * tasks.
	 */
	private ComponentName mMail, mMaps, mNotes;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mMail = Host.installActivity("com.example.mail", "com.example.mail.Inbox", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		mMaps = Host.installActivity("com.example.maps", "com.example.maps.Map", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		mNotes = Host.installActivity("com.example.notes", "com.example.notes.Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
	}

	private static Bitmap bitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** The service as ChooseTaskActivity gets it. */
	private ITaskSwitcherService bind() {
		// Creates the service and registers its binder for the intent, so the bindService call
		// below connects to it.
		Host.service();
		// A one-element array lets the anonymous connection hand its result out, since it can only
		// use effectively final locals.
		final Object[] binder = new Object[1];
		mApp.bindService(new Intent(ITaskSwitcherService.class.getName()), new android.content.ServiceConnection() {
			public void onServiceConnected(ComponentName name, android.os.IBinder service) {
				binder[0] = ITaskSwitcherService.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		// The connection callback arrives through the main looper, so idling it fills binder[0];
		// without it null would be returned.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (ITaskSwitcherService) binder[0];
	}

	@Test
	public void listsRecentTasksAndDropsRemovedOnes() throws Exception {
		// Recent tasks in newest-first order, ids 1, 3 and 7; only task 1 runs, and task 7's
		// package is not installed.
		Host.tasks(new ActivityManager.RecentTaskInfo[] { Host.recent(1, mMail), Host.recent(3, mNotes),
				Host.recent(7, new ComponentName("com.example.gone", "com.example.gone.Main")) },
				Host.running(1, mMail, bitmap(80, 60)));
		final ITaskSwitcherService service = bind();
		List<TaskListEntry> tasks = service.getTasks();

		// Every recent task gets an entry, in the order given.
		assertEquals(3, tasks.size());
		final TaskListEntry mail = tasks.get(0), notes = tasks.get(1), gone = tasks.get(2);
		assertEquals(1, mail.id);
		assertTrue(mail.running);
		assertEquals(mMail, mail.topActivity);
		// A running task carries its RunningTaskInfo; notes, which does not run, has no thumbnail.
		assertNotNull(mail.runningTaskInfo);
		assertEquals("com.example.mail", mail.applicationInfo.packageName);
		assertEquals(3, notes.id);
		assertFalse(notes.running);
		assertEquals(mNotes, notes.baseActivity);
		assertNull(notes.thumbnail);
		assertFalse(notes.ignored);
		// A task whose app is not installed stays in the list, marked ignored.
		assertTrue(gone.ignored);

		// Removing task 3 keeps its entry in later lists, at the same position, marked removed.
		service.removeTask(3);
		tasks = service.getTasks();
		assertFalse(tasks.get(0).removed);
		assertTrue(tasks.get(1).removed);
	}

	@Test
	public void orientationFollowsThumbnail() throws Exception {
		final ComponentName square = Host.installActivity("com.example.square", "com.example.square.Main", Intent.ACTION_MAIN);
		// Thumbnails of 80x60, 60x80 and 50x50 for tasks 1 to 3; task 4 does not run and has none.
		Host.tasks(new ActivityManager.RecentTaskInfo[] { Host.recent(1, mMail), Host.recent(2, mMaps), Host.recent(3, square), Host.recent(4, mNotes) },
				Host.running(1, mMail, bitmap(80, 60)), Host.running(2, mMaps, bitmap(60, 80)), Host.running(3, square, bitmap(50, 50)));
		// Caching is off, so task 4 has no cached thumbnail to fall back on.
		mPrefs.edit().putBoolean("cache_thumbnails", false).commit();
		final List<TaskListEntry> tasks = bind().getTasks();
		// Width over height gives landscape (80 > 60), height over width gives portrait, equal
		// sides give square, and no thumbnail gives unknown.
		assertEquals(TaskListEntry.ORIENTATION_LANDSCAPE, tasks.get(0).orientation);
		assertEquals(TaskListEntry.ORIENTATION_PORTRAIT, tasks.get(1).orientation);
		assertEquals(TaskListEntry.ORIENTATION_SQUARE, tasks.get(2).orientation);
		assertEquals(TaskListEntry.ORIENTATION_UNKNOWN, tasks.get(3).orientation);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cachesThumbnailsOnlyWhileOn() throws Exception {
		final ActivityManager.RecentTaskInfo[] recent = { Host.recent(1, mMail) };
		mPrefs.edit().putBoolean("cache_thumbnails", false).commit();
		Host.tasks(recent, Host.running(1, mMail, bitmap(80, 60)));
		final ITaskSwitcherService service = bind();
		service.getTasks();
		// With caching off, getTasks writes nothing to the cache directory.
		assertEquals(0, mApp.getCacheDir().list().length);

		mPrefs.edit().putBoolean("cache_thumbnails", true).commit();
		service.getTasks();
		// With caching on, the running thumbnail is written as one file.
		assertEquals(1, mApp.getCacheDir().list().length);
		Host.tasks(recent, Host.running(1, mMail, null));
		// Task 1 now reports no thumbnail of its own, yet its entry has one, read from the cache.
		assertNotNull(service.getTasks().get(0).thumbnail);

		mPrefs.edit().putBoolean("cache_thumbnails", false).commit();
		// Turning caching off again stops the cached thumbnail from being used.
		assertNull(service.getTasks().get(0).thumbnail);
	}

	private View overlay() {
		final WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		final List<View> views = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
		// The most recently added window view, or null when the window manager holds none.
		return views.isEmpty() ? null : views.get(views.size() - 1);
	}

	@Test
	public void overlayFollowsAlignmentAndSwitcher() throws Exception {
		// Stored before binding, so the service comes up with its overlay at alignment 3.
		mPrefs.edit().putInt("system_overlay_align", 3).commit();
		final ITaskSwitcherService service = bind();
		View overlay = overlay();
		// Alignment 3 puts the overlay at the bottom right, as a system alert window.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);

		service.hideSystemOverlay();
		assertEquals(View.GONE, overlay.getVisibility());
		service.showSystemOverlay();
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// A new alignment takes effect without a service call; overlay() is looked up again rather
		// than the earlier view being reused.
		mPrefs.edit().putInt("system_overlay_align", 1).commit();
		assertEquals(Gravity.RIGHT | Gravity.TOP, ((WindowManager.LayoutParams) overlay().getLayoutParams()).gravity);
		overlay().performClick();
		// Tapping the overlay starts the task switcher activity.
		assertEquals(ChooseTaskActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

		mPrefs.edit().putInt("system_overlay_align", 0).commit();
		// Alignment 0 removes the overlay window.
		assertNull(overlay());
	}

	@Test
	public void bootStartsServiceThatCachesThumbnails() {
		Host.tasks(new ActivityManager.RecentTaskInfo[] { Host.recent(1, mMail) }, Host.running(1, mMail, bitmap(80, 60)));
		new OnBootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Peeking leaves the start queued, so deliverStarts below can still deliver it.
		final Intent start = shadowOf(mApp).peekNextStartedService();
		assertEquals("org.belrarel.android.taskswitcher.action.UPDATE_THUMBNAILS", start.getAction());
		// The one queued start is delivered to the service.
		assertEquals(1, Host.deliverStarts());
		// The cache file is named from the package, an underscore and the class name with its
		// package part cut to a leading dot.
		assertTrue(new File(mApp.getCacheDir(), "com.example.mail_.Inbox.png").exists());
	}

	@Test
	public void taskListEntryCrossesParcel() {
		final TaskListEntry entry = new TaskListEntry(5);
		entry.label = "Mail";
		entry.running = true;
		entry.ignored = true;
		entry.orientation = TaskListEntry.ORIENTATION_LANDSCAPE;
		entry.topActivity = entry.baseActivity = mMail;
		entry.applicationInfo = mApp.getApplicationInfo();
		entry.runningTaskInfo = Host.running(5, mMail, null);
		entry.runningTaskInfo.token = new WindowContainerToken(new IWindowContainerToken.Default());
		entry.thumbnail = bitmap(8, 6);

		final Parcel parcel = Parcel.obtain();
		entry.writeToParcel(parcel, 0);
		// Rewinds to the start before reading back, since writing left the position at the end.
		parcel.setDataPosition(0);
		final TaskListEntry copy = TaskListEntry.CREATOR.createFromParcel(parcel);
		assertEquals(5, copy.id);
		assertEquals("Mail", copy.label);
		// removed was never set, so its false value must come back too.
		assertTrue(copy.running && copy.ignored && !copy.removed);
		assertEquals(TaskListEntry.ORIENTATION_LANDSCAPE, copy.orientation);
		assertEquals(mMail, copy.baseActivity);
		assertEquals(mApp.getPackageName(), copy.applicationInfo.packageName);
		assertEquals(5, copy.runningTaskInfo.id);
		// The thumbnail comes back with its width of 8.
		assertEquals(8, copy.thumbnail.getWidth());
	}
}
