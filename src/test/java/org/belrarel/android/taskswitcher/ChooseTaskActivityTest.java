/*
 * Exercises ChooseTaskActivity under Robolectric against a host prepared through Host. Three
 * launcher apps are installed: mail runs with an 80x60 thumbnail, maps runs without one, and notes
 * is only recent. start builds the activity and waits until the gallery holds the expected count,
 * because the list is filled from an update thread. tearDown pauses any activity still resumed.
 * Each test sets preferences or tasks, drives the gallery with touches, clicks, selections or
 * looper time, and then reads the started activities, the killed package and the listed task ids.
 */
package org.belrarel.android.taskswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;

import com.google.ads.GoogleAdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChooseTaskActivityTest {
	private ComponentName mMail, mMaps, mNotes;
	private SharedPreferences mPrefs;
	private ActivityController<ChooseTaskActivity> mController;
	private Gallery mGallery;

	@Before
	public void setUp() {
		mMail = Host.installActivity("com.example.mail", "com.example.mail.Inbox", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		mMaps = Host.installActivity("com.example.maps", "com.example.maps.Map", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		mNotes = Host.installActivity("com.example.notes", "com.example.notes.Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		// Ids 1 to 3 are recent. Task 1 runs with a landscape thumbnail, task 2 runs without a
		// thumbnail, and task 3 is not running.
		Host.tasks(new ActivityManager.RecentTaskInfo[] { Host.recent(1, mMail), Host.recent(2, mMaps), Host.recent(3, mNotes) },
				Host.running(1, mMail, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)), Host.running(2, mMaps, null));
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Host.service();
	}

	@After
	public void tearDown() {
		if (mController != null && mController.get().isResumed()) {
			mController.pause(); // stops the activity's update thread
		}
	}

	private ChooseTaskActivity start(int count) throws InterruptedException {
		mController = Robolectric.buildActivity(ChooseTaskActivity.class).setup();
		mGallery = mController.get().findViewById(R.id.gallery);
		// Waiting for a child as well as the count makes sure the gallery has laid out views
		// before the tests read them.
		Host.await(() -> mGallery.getCount() == count && mGallery.getChildCount() > 0);
		return mController.get();
	}

	private List<Integer> listedIds() {
		final List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < mGallery.getCount(); i++) {
			// Item ids are task ids, so this lists the tasks by id in gallery order.
			ids.add((int) mGallery.getItemIdAtPosition(i));
		}
		return ids;
	}

	private void drag(View item, float dx, float dy) {
		final float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The first move covers half the offset, so the drag starts there and the second move
		// carries it to the end point before the lift.
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Stores a home app, one that is not the Home default, as the default launcher. */
	private ComponentName storeDefaultLauncher() {
		final ComponentName home = Host.installActivity("com.example.home", "com.example.home.Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
		// The stored intent names an explicit component, so the started activity can be compared
		// by component.
		PreferenceActivity.setDefaultLauncherIntent(mPrefs, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(home));
		return home;
	}

	private String backgroundPackage() {
		// Robolectric records the package last passed to killBackgroundProcesses; null means no
		// package was killed.
		return shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
	}

	@Test
	public void listsTasksWithThumbnailOrIcon() throws Exception {
		start(3);
		assertEquals(List.of(1, 2, 3), listedIds());
		final View mail = mGallery.getSelectedView();
		// Mail's 80x60 thumbnail gets the landscape layout with its text hidden. Maps, with no
		// thumbnail, gets the portrait layout with its text shown.
		assertEquals(R.id.task_gallery_item_land, mail.getId());
		assertEquals(View.GONE, mail.findViewById(R.id.text).getVisibility());
		// Without show_close_button the close button is invisible.
		assertEquals(View.INVISIBLE, mail.findViewById(R.id.btn_close).getVisibility());
		final View maps = mGallery.getAdapter().getView(1, null, mGallery);
		assertEquals(R.id.task_gallery_item_port, maps.getId());
		assertEquals(View.VISIBLE, maps.findViewById(R.id.text).getVisibility());

		mController.get().findViewById(R.id.btn_preferences).performClick();
		assertEquals(PreferenceActivity.class.getName(), shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());
		// Opening the preferences also finishes the switcher.
		assertTrue(mController.get().isFinishing());
	}

	@Test
	public void overlayHidesWhileSwitcherIsUp() throws Exception {
		// The service is already running from setUp, so committing the alignment makes it add its
		// tab. The tab is then the last view the window manager holds.
		mPrefs.edit().putInt("system_overlay_align", 3).commit();
		final WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		final List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		final View overlay = windows.get(windows.size() - 1);
		start(3);
		// The tab is hidden while the switcher is resumed and shows again once it pauses.
		assertEquals(View.GONE, overlay.getVisibility());
		mController.pause();
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	@Test
	public void filtersOwnInCallResolverGoneAndNotRunningTasks() throws Exception {
		final ComponentName own = new ComponentName(RuntimeEnvironment.getApplication(), PreferenceActivity.class);
		final ComponentName inCall = Host.installActivity("com.android.phone", "com.android.phone.InCallScreen", Intent.ACTION_MAIN);
		final ComponentName resolver = Host.installActivity("android", "com.android.internal.app.ResolverActivity", Intent.ACTION_MAIN);
		// Only mail, maps and notes out of the seven recent tasks are listed. The app's own task,
		// the in-call screen, the resolver and the uninstalled package are filtered out.
		Host.tasks(new ActivityManager.RecentTaskInfo[] { Host.recent(4, own), Host.recent(1, mMail), Host.recent(5, inCall),
				Host.recent(6, resolver), Host.recent(7, new ComponentName("com.example.gone", "com.example.gone.Main")),
				Host.recent(2, mMaps), Host.recent(3, mNotes) },
				Host.running(4, own, null), Host.running(1, mMail, null), Host.running(5, inCall, null), Host.running(2, mMaps, null));
		start(3);
		assertEquals(List.of(1, 2, 3), listedIds());

		// The preference changes while the activity runs. Notes then drops out because it is not
		// running.
		mPrefs.edit().putBoolean("show_only_running", true).commit();
		Host.await(() -> mGallery.getCount() == 2);
		assertEquals(List.of(1, 2), listedIds());
	}

	@Test
	public void noOtherTaskStartsDefaultLauncher() throws Exception {
		final ComponentName home = storeDefaultLauncher();
		final ComponentName own = new ComponentName(RuntimeEnvironment.getApplication(), ChooseTaskActivity.class);
		// The only recent task is the app's own, so there is nothing to list. The activity starts
		// the stored launcher and finishes.
		Host.tasks(new ActivityManager.RecentTaskInfo[] { Host.recent(4, own) }, Host.running(4, own, null));
		final ChooseTaskActivity activity = Robolectric.buildActivity(ChooseTaskActivity.class).setup().get();
		assertEquals(home, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapSwitchesToTask() throws Exception {
		final ChooseTaskActivity activity = start(3);
		final View mail = mGallery.getSelectedView();
		// A point 30 px right of the selected mail item lands on the next item, maps, and a tap
		// there switches to it.
		final float x = mail.getRight() + 30, y = mail.getTop() + mail.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling a second lets delayed work run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(mMaps, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listChangesOnlyOnTheUiThread() throws Exception {
		start(3);
		final Object mail = mGallery.getItemAtPosition(0);
		Host.tasks(new ActivityManager.RecentTaskInfo[] { Host.recent(2, mMaps), Host.recent(1, mMail) }, Host.running(2, mMaps, null));
		Thread.sleep(2500); // passes of the update thread, with the UI thread not idled
		// The update thread has seen the new tasks, yet the gallery still holds the same first
		// item and count. The new list is applied only once the main looper runs.
		assertSame(mail, mGallery.getItemAtPosition(0));
		assertEquals(3, mGallery.getCount());
		Host.await(() -> mGallery.getCount() == 2);
		assertEquals(List.of(2, 1), listedIds());
	}

	@Test
	public void autoSwitchTakesOnlyTheItemThatStaysSelected() throws Exception {
		mPrefs.edit().putBoolean("auto_switch", true).commit();
		final ChooseTaskActivity activity = start(3);
		mGallery.setSelection(1);
		// Maps stays selected for 2 s, then notes for 2.5 s, and nothing has started yet. After 2
		// s more, 4.5 s on notes in all, notes starts. A selection that moves away never switches.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mGallery.setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(mNotes, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void closeButtonRestartsPackageAndDropsTask() throws Exception {
		mPrefs.edit().putBoolean("show_close_button", true).commit();
		start(3);
		final View close = mGallery.getSelectedView().findViewById(R.id.btn_close);
		// With show_close_button set, the selected item shows its close button.
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		// Closing mail kills its package's background processes, and task 1 leaves the list.
		assertEquals("com.example.mail", backgroundPackage());
		Host.await(() -> mGallery.getCount() == 2);
		assertEquals(List.of(2, 3), listedIds());
	}

	@Test
	public void dragUpClosesTaskAndShortDragDropsItBack() throws Exception {
		start(3);
		// 30 px up stays under half the item's height, so the item is dropped back, no package is
		// killed, and it remains visible.
		drag(mGallery.getSelectedView(), 0, -30);
		assertNull(backgroundPackage());
		assertEquals(View.VISIBLE, mGallery.getSelectedView().getVisibility());

		// 100 px up passes half the height, which closes mail just as the close button does.
		drag(mGallery.getSelectedView(), 0, -100);
		assertEquals("com.example.mail", backgroundPackage());
		Host.await(() -> mGallery.getCount() == 2);
		assertEquals(List.of(2, 3), listedIds());
	}

	@Test
	public void secondHomePressStartsDefaultLauncher() throws Exception {
		final ComponentName home = storeDefaultLauncher();
		final ChooseTaskActivity activity = start(3);
		// A home intent delivered to the running switcher starts the stored launcher.
		mController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		assertEquals(home, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void hintsTakeTurnsOrAreGone() throws Exception {
		final ChooseTaskActivity activity = start(3);
		final View switchHint = activity.findViewById(R.id.hint_switch_task), closeHint = activity.findViewById(R.id.hint_close_task);
		// At 1.6 s the switch hint is showing. 8 s later the close hint has replaced it, and 8 s
		// after that the switch hint is back, so the two alternate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(View.VISIBLE, switchHint.getVisibility());
		assertEquals(View.GONE, closeHint.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		assertEquals(View.GONE, switchHint.getVisibility());
		assertEquals(View.VISIBLE, closeHint.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		assertEquals(View.VISIBLE, switchHint.getVisibility());
		mController.pause().stop().destroy();

		// With show_hints off, neither hint appears even after 20 s.
		mPrefs.edit().putBoolean("show_hints", false).commit();
		final ChooseTaskActivity quiet = start(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(View.GONE, quiet.findViewById(R.id.hint_switch_task).getVisibility());
		assertEquals(View.GONE, quiet.findViewById(R.id.hint_close_task).getVisibility());
	}

	@Test
	public void adStandInShowsAfterDelayedLoad() throws Exception {
		mPrefs.edit().putBoolean("show_ads", true).commit();
		final ChooseTaskActivity activity = start(3);
		final ViewGroup container = activity.findViewById(R.id.container);
		final int views = container.getChildCount();
		// With show_ads set, about 3 s after start one GoogleAdView is appended after the
		// container's existing children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(views + 1, container.getChildCount());
		assertTrue(container.getChildAt(views) instanceof GoogleAdView);
	}
}
