/*
 * Shows the device's recent tasks in a horizontally scrolling gallery, and switches to or closes
 * the one the user picks. A bound task-switcher service supplies the task list. A single-thread
 * scheduler polls it every second off the UI thread, filters it, and hands each new list to the
 * adapter on the UI thread. The schedule and the binding exist only between onResume and onPause,
 * while settings are cached in fields and re-read on change or after a pause. When no other task
 * runs at start-up, or a HOME intent arrives while this app is the default home, control passes to
 * a stored or user-chosen launcher.
 */
package org.belrarel.android.taskswitcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.belrarel.android.common.ui.DragDropGallery;
import org.belrarel.android.common.ui.DragListener;
import org.belrarel.android.common.ui.DropListener;
import org.belrarel.android.common.ui.RemoveListener;

public class ChooseTaskActivity extends Activity implements ServiceConnection,
        SharedPreferences.OnSharedPreferenceChangeListener, DragListener, RemoveListener, DropListener {
    /**
     * Delay between a gallery item becoming selected and the automatic switch to it, when
     * auto-switching is enabled.
     */
    private static final long AUTO_SWITCH_DELAY = 3000; // ms
    /**
     * Upper bound handed to getRunningTasks when counting other tasks at start-up.
     */
    private static final int MAX_RECENT_TASKS = 9;

    private static final String LOG_TAG = ChooseTaskActivity.class.getSimpleName();

    /**
     * Hint timings in milliseconds; initHints derives every hint delay from these two values.
     */
    private final static int HINTS_SHOW_AFTER = 1500;
    private final static int HINTS_HIDE_AFTER = 8000;

    /**
     * Tasks whose top activity matches any of these filters are never shown or counted: every
     * activity of this app's own package (class "*" matches any class), the in-call screen and the
     * system resolver activity.
     */
    @SuppressWarnings("deprecation")
    static final ComponentName[] sComponentFilter = new ComponentName[] {
            new ComponentName(R.class.getPackage().getName(), "*"),
            new ComponentName("com.android.phone", "com.android.phone.InCallScreen"),
            new ComponentName("android", "com.android.internal.app.ResolverActivity"), };

    /**
     * Non-null only while the service is connected: null before onServiceConnected and again after
     * onServiceDisconnected.
     */
    private ITaskSwitcherService mTaskSwitcherService = null;
    private ActivityManager mActivityManager;
    private PackageManager mPackageManager;
    /**
     * Result of the last bindService call; unbindService clears it, so each bind is undone at most
     * once.
     */
    private boolean mIsBound;
    private Gallery mGallery;
    private TaskListAdapter mTaskListAdapter;
    private LayoutInflater mLayoutInflater;
    private SharedPreferences mSharedPrefs;
    private AdSenseSpec mAdSenseSpec;
    private GoogleAdView mAdView;
    private boolean mShowOnlyRunning;
    private boolean mAutoSwitch;
    private boolean mShowCloseButton;
    private boolean mShowAds;
    /**
     * Set in onPause so that onResume re-reads settings that may have changed meanwhile; cleared
     * by updateFromSharedPreferences.
     */
    private boolean mSharedPrefsNeedUpdate;
    private Tracker mTracker;

    /**
     * Platform thumbnail size in pixels as read by checkDeviceCapabilities; both are -1 when the
     * platform defines no such dimensions.
     */
    private int mThumbWidth;
    private int mThumbHeight;

    /**
     * The one auto-switch callback currently posted, if any; each new selection removes it before
     * posting a replacement.
     */
    private Runnable mPendingAutoSwitch;
    private Handler mHandler;
    private boolean mShowHints;

    /**
     * Implicit intent whose action is the service interface name; it is used both to start and to
     * bind the service.
     */
    static final Intent sTaskSwitcherServiceIntent = new Intent(ITaskSwitcherService.class.getName());
    /**
     * HOME intent used to find which activity currently resolves as the home screen, and to start
     * it with a new task.
     */
    static final Intent sDefaultLauncherIntent = new Intent(Intent.ACTION_MAIN);
    static {
        sDefaultLauncherIntent.addCategory(Intent.CATEGORY_HOME);
        sDefaultLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * A tap switches at once, while a mere selection only starts the auto-switch countdown.
     */
    private final AdapterView.OnItemClickListener mOnGalleryItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TaskListEntry task = mTaskListAdapter.getItem(position);
            onSwitchToTask(parent, task);
        }
    };

    private final AdapterView.OnItemSelectedListener mOnGalleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TaskListEntry task = mTaskListAdapter.getItem(position);
            onTaskSelected(parent, task);
        }

        // With nothing selected there is no target, so any running countdown is cancelled.
        public void onNothingSelected(AdapterView<?> parent) {
            if (mPendingAutoSwitch != null) {
                mHandler.removeCallbacks(mPendingAutoSwitch);
            }
        }
    };

    private final View.OnClickListener mOnBtnPreferencesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onBtnPreferencesClicked();
        }
    };

    private final Runnable mDelayedLoadRunnable = new Runnable() {
        public void run() {
            onDelayedLoad();
        }
    };

    /**
     * Sets things up in the order later steps need. Preferences are loaded before initHints reads
     * mShowHints. The running-task count is taken before the gallery is built, so the activity can
     * hand over to the launcher when nothing else runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate() started.");
        super.onCreate(savedInstanceState);

        mActivityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        mPackageManager = getPackageManager();
        mLayoutInflater = getLayoutInflater();
        // The handler is created on the UI thread, so every runnable posted to it runs on that
        // thread: the delayed load, auto-switch countdowns and switch checks.
        mHandler = new Handler();

        // start timer that will execute delayed initialization code after the activity has been loaded
        mHandler.postDelayed(mDelayedLoadRunnable, 2500);

        Log.d(LOG_TAG, "Setting content view.");
        setContentView(R.layout.task_switcher);

        Log.d(LOG_TAG, "Loading shared preferences.");
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        updateFromSharedPreferences();

        Log.d(LOG_TAG, "Checking device capabilities.");
        checkDeviceCapabilities();

        Log.d(LOG_TAG, "Initialize analytics tracker.");
        startTracking();

        // Zero means every running task was filtered out or the list was unavailable; then the
        // stored launcher is started, or the chooser dialog is shown.
        if( this.getRunningTasksCount() <= 0 ) {
            startDefaultLauncherActivity();
        }

        Log.d(LOG_TAG, "Initialize views.");
        // initialize adapter
        mTaskListAdapter = new TaskListAdapter();
        // initialize gallery view
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setAdapter(mTaskListAdapter);
        mGallery.setOnItemClickListener(mOnGalleryItemClickListener);
        mGallery.setOnItemSelectedListener(mOnGalleryItemSelectedListener);
        // Drag, remove and drop callbacks exist only when the layout supplies the drag-and-drop
        // gallery; a plain Gallery gets just click and selection handling.
        if (mGallery instanceof DragDropGallery) {
            ((DragDropGallery) mGallery).setDropListener(this);
            ((DragDropGallery) mGallery).setRemoveListener(this);
            ((DragDropGallery) mGallery).setDragListener(this);
        }

        initHints();

        View btnPreferences = findViewById(R.id.btn_preferences);
        btnPreferences.setOnClickListener(mOnBtnPreferencesClickListener);

        Log.d(LOG_TAG, "OnCreate() finished.");
    }

    /**
     * Runs 2.5 seconds after onCreate, on the UI thread, so tracking and ad setup happen after the
     * content view exists rather than during creation.
     */
    private void onDelayedLoad() {
        ViewGroup rootView = (ViewGroup) findViewById(R.id.container);

        // track screen view
        if (mTracker != null) {
            // Each delayed load reports one screen view plus two events carrying the thumbnail
            // size: one keyed by maker/model/release, one by the build display string.
            mTracker.trackPageView(this);

            // pertain some device information
            String mainCat = "General: Thumbnails";
            String deviceCat = new StringBuilder().append(Build.MANUFACTURER).append("/").append(Build.MODEL)
                    .append("/").append(Build.VERSION.RELEASE).toString();
            String buildCat = Build.DISPLAY;

            // Maps the values left by checkDeviceCapabilities. For example, 160 and 120 report
            // "160x120". The -1/-1 pair from missing resources reports "n/a", and any zero
            // dimension reports "disabled".
            if (mThumbWidth > 0 && mThumbHeight > 0) {
                String value = new StringBuffer().append(mThumbWidth).append("x").append(mThumbHeight).toString();
                mTracker.trackEvent(mainCat, deviceCat, value, 0);
                mTracker.trackEvent(mainCat, buildCat, value, 0);
            } else if (mThumbWidth != 0 && mThumbHeight != 0) {
                mTracker.trackEvent(mainCat, deviceCat, "n/a", 0);
                mTracker.trackEvent(mainCat, buildCat, "n/a", 0);
            } else {
                mTracker.trackEvent(mainCat, deviceCat, "disabled", 0);
                mTracker.trackEvent(mainCat, buildCat, "disabled", 0);
            }
        }

        // Ads are created only here, from the setting at this moment; if it is off now, mAdView
        // stays null and updateAdsDisplay later has nothing to show or hide.
        if (mShowAds) {
            // initialize ads
            Log.d(LOG_TAG, "Initialize Google AdSense.");
            // The spec is kept in a field because updateAdsDisplay reuses it when ads are turned
            // back on.
            mAdSenseSpec = new AdSenseSpec("ca-mb-app-pub-0000000000000000").setCompanyName("Example Company")
                    .setChannel("0000000000").setAppName(getString(R.string.app_name))
                    .setExpandDirection(AdSenseSpec.ExpandDirection.TOP).setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
                    .setAdTestEnabled(false);

            mAdView = new GoogleAdView(this);

            // Pins the ad view to the bottom centre of the root container, wrapping its content
            // size.
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootView.addView(mAdView, layout);

            mAdView.setVisibility(View.VISIBLE);
            mAdView.showAds(mAdSenseSpec);
        }
    }

    private void initHints() {
        HintView viewCloseTask = (HintView) findViewById(R.id.hint_close_task);
        HintView viewSwitchTask = (HintView) findViewById(R.id.hint_switch_task);

        // A layout lacking either hint view gets no hint setup at all.
        if( viewCloseTask != null && viewSwitchTask != null ) {
            if( mShowHints ) {
                // With these constants the switch hint appears at 1500 ms and the close hint at
                // 1500 + 8000 = 9500 ms. Both repeat every 16000 ms, so the two hints alternate
                // half a period apart.
                int repeatAfter = 2*HINTS_HIDE_AFTER;
                viewSwitchTask.setShowAfter(HINTS_SHOW_AFTER);
                viewSwitchTask.setHideAfter(HINTS_HIDE_AFTER);
                viewSwitchTask.setRepeatAfter(repeatAfter);
        
                viewCloseTask.setShowAfter(HINTS_SHOW_AFTER+(repeatAfter/2));
                viewCloseTask.setHideAfter(2*HINTS_HIDE_AFTER);
                viewCloseTask.setRepeatAfter(repeatAfter);
            }
            else {
                // Hints turned off in settings are hidden entirely and take no layout space.
                viewCloseTask.setVisibility(View.GONE);
                viewSwitchTask.setVisibility(View.GONE);
            }
        }
    }

    private void startTracking() {
        mTracker = Tracker.getInstance();
        mTracker.start(this);
    }

    /**
     * Counts tasks other than the filtered ones among at most nine running tasks. Example: four
     * tasks returned, one topped by this app and one by the in-call screen, give 4 - 2 = 2. A null
     * list gives 0.
     */
    private int getRunningTasksCount() {
        int numRunningTasks = 0;

        List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(MAX_RECENT_TASKS);

        if (runningTasks != null) {
            int skippedTasks = 0;

            for (ActivityManager.RunningTaskInfo task : runningTasks) {
                // The break makes a task that matches several filters count as skipped only once.
                for (ComponentName componentFilter : sComponentFilter) {
                    if (matchesComponentFilter(task.topActivity, componentFilter)) {
                        ++skippedTasks;
                        break;
                    }
                }
            }

            numRunningTasks = runningTasks.size() - skippedTasks;
        }

        return numRunningTasks;
    }

    /**
     * True when the HOME intent currently resolves to an activity of this package, meaning this
     * app is the home screen in effect.
     */
    private boolean isSetAsDefaultLauncher() {
        final ComponentName defaultLauncher = sDefaultLauncherIntent.resolveActivity(getPackageManager());

        return defaultLauncher != null
                && TextUtils.equals(defaultLauncher.getPackageName(), getComponentName().getPackageName());
    }

    /**
     * Looks up the platform's thumbnail dimensions by name at run time; getIdentifier returns 0
     * for a resource that does not exist.
     */
    private void checkDeviceCapabilities() {
        Resources res = getResources();
        int resThumbnailWidth = res.getIdentifier("android:dimen/thumbnail_width", null, null);
        int resThumbnailHeight = res.getIdentifier("android:dimen/thumbnail_height", null, null);

        if (resThumbnailWidth != 0 && resThumbnailHeight != 0) {
            mThumbWidth = res.getDimensionPixelSize(resThumbnailWidth);
            mThumbHeight = res.getDimensionPixelSize(resThumbnailHeight);

            if (mThumbWidth > 0 && mThumbHeight > 0) {
                String thumbnailSize = new StringBuffer().append(mThumbWidth).append("x").append(mThumbHeight).toString();

                Log.i(LOG_TAG, new StringBuffer("Thumbnails enabled. Size is ").append(thumbnailSize).toString());
            } else {
                Log.w(LOG_TAG, "Thumbnails disabled by plaform.");
            }
        } else {
            // -1 rather than 0 lets onDelayedLoad tell a missing size ("n/a") apart from a
            // disabled one.
            mThumbHeight = mThumbWidth = -1;

            Log.e(LOG_TAG, "Thumbnail size not found in resources.");
        }
    }

    /**
     * A HOME intent reaching this existing instance means the home key was pressed while the
     * switcher was already showing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // getCategories returns null for an intent without categories, hence the null check before
        // contains.
        if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_HOME)) {
            onHomePressed();
        }
    }

    /**
     * Hands over only when this app is the default home; otherwise the extra home press is
     * ignored.
     */
    private void onHomePressed() {
        if (isSetAsDefaultLauncher()) {
            mTracker.trackEvent(getClass().getSimpleName(), "onHomePressed", null, 0);
            Log.i(LOG_TAG, "Home button pressed a second time. Starting default launcher...");

            startDefaultLauncherActivity();
        }
    }

    /**
     * Prefers the launcher intent stored in preferences. With none stored, the user chooses one in
     * a dialog. The activity finishes as soon as a launcher has started.
     */
    private void startDefaultLauncherActivity() {
        final Intent intent = PreferenceActivity.getDefaultLauncherIntent(mSharedPrefs);

        if (intent == null) {
            chooseAndStartDefaultLauncherActivity();
        } else {
            Log.i(LOG_TAG, "Starting default launcher activity...");

            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException ex) {
                Log.e(LOG_TAG, "Failed to start launcher activity: " + intent);

                // The stored intent no longer starts anything, so it is cleared before asking the
                // user, and later calls don't retry it.
                PreferenceActivity.setDefaultLauncherIntent(mSharedPrefs, null);

                chooseAndStartDefaultLauncherActivity();
            }
        }
    }

    /**
     * The choice is persisted when the dialog is dismissed, so later calls to
     * startDefaultLauncherActivity start it directly without the dialog.
     */
    private void chooseAndStartDefaultLauncherActivity() {
        final Dialog dialog = new ChooseLauncherDialog(this);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                final Intent intent = ((ChooseLauncherDialog) dialog).getSelectedIntent();

                PreferenceActivity.setDefaultLauncherIntent(mSharedPrefs, intent);

                Log.i(LOG_TAG, "Starting default launcher activity...");

                try {
                    startActivity(intent);
                    finish();
                } catch (ActivityNotFoundException ex) {
                    Log.e(LOG_TAG, "Failed to start launcher activity: " + intent);
                }
            }
        });

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the delayed load covers destruction within 2.5 seconds of creation, before it
        // has run.
        mHandler.removeCallbacks(mDelayedLoadRunnable);
        // Paired with the registration in onCreate.
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        if (mTracker != null) {
            mTracker.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // show system overlay again
        try {
            // The overlay hidden in onServiceConnected is restored through the service, so this
            // call has to come before unbindService.
            if (mTaskSwitcherService != null) {
                mTaskSwitcherService.showSystemOverlay();
            }
        } catch (RemoteException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }

        // unbind service
        unbindService();

        // stop executor service
        mExecutor.shutdownNow();

        // remove auto-switch execution
        if (mPendingAutoSwitch != null) {
            // A countdown left posted would switch tasks after the user has already left the
            // switcher.
            mHandler.removeCallbacks(mPendingAutoSwitch);
        }

        // prefs may have changed
        mSharedPrefsNeedUpdate = true;
    }

    /**
     * onResume creates a new executor each time because a shut-down executor accepts no further
     * tasks. mScheduledUpdate holds the single periodic update so it can be cancelled before
     * rescheduling.
     */
    private ScheduledExecutorService mExecutor;
    private ScheduledFuture<?> mScheduledUpdate;

    /**
     * The schedule starts before the service is bound. Early passes find no service and hand the
     * adapter a null list, which it shows as empty. onServiceConnected then reschedules so a real
     * fetch runs at once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // load shared prefs again if needed
        if (mSharedPrefsNeedUpdate) {
            Log.d(LOG_TAG, "Reloading shared preferences.");

            updateFromSharedPreferences();
        }

        // start timer that updates the task list
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduleUpdateTasks();

        // start and bind service
        startAndBindService();

        // update ads "live"
        updateAdsDisplay();
    }

    /**
     * Period of the task-list poll.
     */
    private static final long UPDATE_INTERVAL = 1000; // 1000ms

    /**
     * Stores the service proxy, hides the system overlay while the switcher is in front, and
     * restarts polling now that tasks can be fetched.
     */
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        mTaskSwitcherService = ITaskSwitcherService.Stub.asInterface(service);

        // hide system overlay
        try {
            mTaskSwitcherService.hideSystemOverlay();
        } catch (RemoteException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }

        // start timer that updates the task list
        try {
            // Rescheduling restarts the poll with zero delay, so the first real list appears
            // without waiting for the next tick.
            scheduleUpdateTasks();
        } catch (IllegalStateException ex) {
            Log.w(LOG_TAG, "Failed to start timer. Are we shutting down already?");
        }
    }

    /**
     * With the service gone, polling stops until onServiceConnected or another call to
     * scheduleUpdateTasks starts it again.
     */
    public void onServiceDisconnected(final ComponentName className) {
        mTaskSwitcherService = null;

        stopUpdateTasks();
    }

    /**
     * Every change reloads all cached settings, then refreshes only the UI parts affected by the
     * changed key.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateFromSharedPreferences();

        if (TextUtils.equals(key, "show_only_running")) {
            // Redraws the current list; the running-only filter itself is applied by the next
            // update pass, within about a second.
            mTaskListAdapter.notifyDataSetChanged();
        }

        if (TextUtils.equals(key, "show_ads")) {
            updateAdsDisplay();
        }
    }

    /**
     * Only toggles an ad view that already exists; it never creates one.
     */
    private void updateAdsDisplay() {
        if (mAdView != null) {
            if (mShowAds) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.showAds(mAdSenseSpec);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Defaults: every option is off except hints, which are on when the key was never set.
     */
    private void updateFromSharedPreferences() {
        mShowOnlyRunning = mSharedPrefs.getBoolean("show_only_running", false);
        mAutoSwitch = mSharedPrefs.getBoolean("auto_switch", false);
        mShowAds = mSharedPrefs.getBoolean("show_ads", false);
        mShowCloseButton = mSharedPrefs.getBoolean("show_close_button", false);
        mShowHints = mSharedPrefs.getBoolean("show_hints", true);
        mSharedPrefsNeedUpdate = false;
    }

    /**
     * Cancelling first keeps at most one periodic update alive per executor. The first run is
     * immediate, and later runs follow every second. A schedule rejected because onPause already
     * shut the executor down is only logged.
     */
    private void scheduleUpdateTasks() {
        stopUpdateTasks();

        try {
            mScheduledUpdate = mExecutor.scheduleAtFixedRate(new UpdateTasks(), 0, UPDATE_INTERVAL,
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            Log.w(LOG_TAG, "Failed to schedule update task. Are we shutting down?");
        }
    }

    private void stopUpdateTasks() {
        if (mScheduledUpdate != null) {
            // Passing true interrupts a pass that is already in progress.
            mScheduledUpdate.cancel(true);
        }
    }

    /**
     * Runs on the executor thread. It reads fields written on the UI thread and touches the
     * adapter only through runOnUiThread.
     */
    private class UpdateTasks implements Runnable {
        /**
         * Returns the filtered list, or null when the service is not bound or the fetch fails. A
         * task is dropped when it is marked ignored or removed, or not running while the
         * running-only setting is on. It is also dropped when its top activity matches a component
         * filter.
         */
        private ArrayList<TaskListEntry> getTasks() {
            ArrayList<TaskListEntry> result = null;

            if (mIsBound && mTaskSwitcherService != null) {
                try {
                    List<TaskListEntry> runningTasks = mTaskSwitcherService.getTasks();
                    // The setting is read once, so a preference change during a pass cannot filter
                    // part of the list differently.
                    boolean showOnlyRunning = mShowOnlyRunning;
                    boolean skip;

                    // Each pass fills a new list: the adapter keeps reading the one it was handed.
                    final ArrayList<TaskListEntry> taskList = new ArrayList<TaskListEntry>();

                    Log.d(LOG_TAG, "Updating tasks...");

                    for (TaskListEntry task : runningTasks) {
                        skip = task.ignored || task.removed;

                        // only add running task if "only show running tasks"
                        // is enabled
                        if (showOnlyRunning && !task.running) {
                            skip = true;
                        }

                        if (!skip) {

                            for (ComponentName componentFilter : sComponentFilter) {
                                if (matchesComponentFilter(task.topActivity, componentFilter)) {
                                    skip = true;
                                    break;
                                }
                            }

                            if (!skip) {
                                // Icons are loaded here, off the UI thread, and stored on the
                                // entry so that getView only reads them.
                                if (task.icon == null) {
                                    task.icon = task.applicationInfo.loadIcon(mPackageManager);
                                }

                                taskList.add(task);
                            }
                        }
                    }

                    result = taskList;

                    Log.d(LOG_TAG, "Updating tasks done.");
                } catch (RemoteException ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Unhandled exception: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }

            return result;
        }

        public void run() {
            final List<TaskListEntry> tasks = getTasks();

            // The adapter and its views belong to the UI thread, so the new list is handed over
            // there; a null list empties the gallery.
            runOnUiThread(new Runnable() {
                public void run() {
                    mTaskListAdapter.updateTaskList(tasks);
                }
            });
        }
    }

    /**
     * Flag 0 means the bind does not create the service by itself, so the preceding startService
     * call is what brings it up.
     */
    private void startAndBindService() {
        startService(sTaskSwitcherServiceIntent);

        // bind to TaskSwitcherService
        mIsBound = bindService(sTaskSwitcherServiceIntent, this, 0);

        if (!mIsBound) {
            Log.e(LOG_TAG, "Failed to bind to service!");
        }
    }

    private void unbindService() {
        if (mIsBound) {
            unbindService(this);
            mIsBound = false;
        }
    }

    /**
     * Each selection restarts the 3-second countdown. The switch happens only if no other item
     * gets selected in that time and the activity is not finishing by then.
     */
    private void onTaskSelected(final AdapterView<?> parent, final TaskListEntry task) {
        if (mAutoSwitch) {
            if (mPendingAutoSwitch != null) {
                mHandler.removeCallbacks(mPendingAutoSwitch);
            }

            mPendingAutoSwitch = new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        Log.d(LOG_TAG,
                                new StringBuffer().append("Auto-switching to task #").append(task.id).toString());
                        onSwitchToTask(parent, task);
                    }
                }
            };
            mHandler.postDelayed(mPendingAutoSwitch, AUTO_SWITCH_DELAY);
        }
    }

    /**
     * The switch waits for the launch animation on the given view to end, while the whole window
     * plays the disappear animation; with a null view nothing happens.
     */
    protected void onSwitchToTask(final View view, final TaskListEntry task) {
        if (view != null) {
            Animation animLaunch = AnimationUtils.loadAnimation(this, R.anim.launch_task);
            Animation animExit = AnimationUtils.loadAnimation(this, R.anim.disappear);

            view.startAnimation(animLaunch);
            getWindow().getDecorView().startAnimation(animExit);

            animLaunch.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    if (task != null) {
                        Log.i(LOG_TAG, new StringBuffer().append("Switching to task #").append(task.id).toString());

                        switchToTask(task);
                    }
                }
            });
        }
    }

    /**
     * Starts the intent with NEW_TASK and RESET_TASK_IF_NEEDED, finishes this activity with the
     * disappear animation and returns true. Any exception yields false, so the caller can try its
     * next intent.
     */
    protected boolean switchToTask(Intent intent) {
        boolean result = false;

        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            finish();
            // Called right after finish so that the exit animation applies to this activity's
            // closing.
            safeOverridePendingTransition(0, R.anim.disappear);

            if (mTracker != null) {
                mTracker.trackEvent(getClass().getSimpleName(), "switchToTask", intent.toString(), 1);
            }

            result = true;
        } catch (Exception ex) {
            Log.i(LOG_TAG, "Failed to resume tasks using intent " + intent);
        }

        return result;
    }

    /**
     * Asks the activity manager to bring the task forward, then checks 250 ms later whether it is
     * on top. If it is not, four intents are tried in turn until one starts.
     */
    @SuppressWarnings("deprecation")
    protected void switchToTask(TaskListEntry task) {
        // move task to front
        try {
            mActivityManager.moveTaskToFront(task.id, 0);
        } catch (Exception ex) {
            Log.e(LOG_TAG, new StringBuffer().append("Failed to move task #").append(task.id).append(" to front: ")
                    .append(ex.getMessage()).toString());
        }

        // Copied into finals because the delayed runnable captures them.
        final String packageName = task.baseActivity.getPackageName();
        final String className = task.baseActivity.getClassName();
        final int taskId = task.id;

        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Only the single top task is needed to confirm the switch.
                List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(1);
                // Example: if task 12 was requested and the top task's id is 12, moveTaskToFront
                // worked and no intent is sent.
                if (runningTasks != null && runningTasks.size() >= 1 && runningTasks.get(0) != null
                        && runningTasks.get(0).id != taskId) {

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClassName(packageName, className);

                    // first try with simple intent
                    if (!switchToTask(intent)) {
                        // second, try to launch by package name only
                        intent = mPackageManager.getLaunchIntentForPackage(packageName);

                        // A package without a launch intent skips straight to the third attempt.
                        if (intent == null || !switchToTask(intent)) {
                            // third try, force start activity by explicitly
                            // setting package name and class name
                            intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setComponent(new ComponentName(packageName, className));

                            if (!switchToTask(intent)) {
                                // fourth try: use the intent from the
                                // application intent list
                                intent = IntentList.getIntent(mPackageManager, packageName);

                                if (intent != null) {
                                    // cloneFilter keeps only the action, data, type, component and
                                    // categories, dropping extras and flags before switchToTask
                                    // adds its launch flags.
                                    intent = intent.cloneFilter();

                                    if (switchToTask(intent)) {
                                        return;
                                    }
                                }

                                // Reached only when the fourth attempt also fails or finds no
                                // intent.
                                Log.e(LOG_TAG,
                                        new StringBuffer().append("Failed to resume activity ").append(className)
                                                .toString());
                            }
                        }
                    }
                }
            }
        }, 250);
    }

    protected void killTask(TaskListEntry task) {
        // This app's own task is never killed. A running task has its package restarted before the
        // entry is removed from the service's list.
        if (task != null && !task.topActivity.getPackageName().equals(getPackageName())) {
            Log.i(LOG_TAG, new StringBuffer().append("Killing task #").append(task.id).toString());

            // track event
            if (mTracker != null) {
                // Running tasks are reported as closed; others are reported as merely removed from
                // the list.
                if (task.running) {
                    mTracker.trackEvent(getClass().getSimpleName(), "closeTask", task.topActivity.toShortString(), 1);
                } else {
                    mTracker.trackEvent(getClass().getSimpleName(), "removeTask", task.topActivity.toShortString(), 1);
                }
            }

            if (task.running) {
                try {
                    // Stops the package that owns the task's top activity. A failure is only
                    // logged, and the entry is still removed from the service's list.
                    mActivityManager.restartPackage(task.topActivity.getPackageName());
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Failed to kill task #" + task.id + ": " + ex.getMessage(), ex);
                }
            }

            try {
                mTaskSwitcherService.removeTask(task.id);
                // Rescheduling fetches the list at once, so the closed task disappears without
                // waiting for the next tick.
                scheduleUpdateTasks();
            } catch (RemoteException ex) {
                Log.e(LOG_TAG, "Failed to remove task #" + task.id + ": " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Opens the preference screen in a new task and finishes the switcher, so the preferences
     * replace it on screen.
     */
    private void onBtnPreferencesClicked() {
        Intent intent = new Intent(this, PreferenceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        finish();
    }

    /**
     * Caches the child views of one gallery item so that getView skips findViewById on reuse; any
     * of them is null when the layout lacks it.
     */
    private class ViewHolder {
        ImageView thumbnail;
        ImageView appIcon;
        ImageView btnClose;
        TextView text;
    }

    /**
     * Holds the list last delivered by UpdateTasks. That list may be null, which every accessor
     * treats as empty.
     */
    private class TaskListAdapter extends BaseAdapter {
        private List<TaskListEntry> mTaskList = new ArrayList<TaskListEntry>();

        public TaskListAdapter() {
        }

        public int getCount() {
            return mTaskList != null ? mTaskList.size() : 0;
        }

        public TaskListEntry getItem(int position) {
            // An out-of-range position or a missing list gives null, which callers such as
            // killTask ignore.
            return mTaskList != null && position >= 0 && position < mTaskList.size() ? mTaskList.get(position) : null;
        }

        public long getItemId(int position) {
            return mTaskList != null && position >= 0 && position < mTaskList.size() ? mTaskList.get(position).id : 0;
        }

        /**
         * Item ids are task ids, so they stay the same for a task across list refreshes.
         */
        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final TaskListEntry task = getItem(position);
            final boolean isLandscape;
            final ViewHolder viewHolder;

            // figure out the desired orientation
            if (task != null) {
                // An undefined orientation follows the device's current orientation; every other
                // value is drawn as portrait.
                if (task.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLandscape = true;
                } else if (task.orientation == Configuration.ORIENTATION_UNDEFINED) {
                    isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                } else {
                    isLandscape = false;
                }
            } else {
                isLandscape = false;
            }

            // try and reuse row view
            if (convertView == null
                    || (convertView.getId() == R.id.task_gallery_item_land && !isLandscape)
                    || (convertView.getId() == R.id.task_gallery_item_port && isLandscape)) {
                // A recycled view is reused only when its root id matches the needed orientation.
                // For example, a landscape task handed a recycled portrait item gets a freshly
                // inflated landscape one.
                if (isLandscape) {
                    convertView = mLayoutInflater.inflate(R.layout.task_gallery_item_land, null);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.task_gallery_item_port, null);
                }

                viewHolder = new ViewHolder();

                viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumb);
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.appicon);
                viewHolder.text = (TextView) convertView.findViewById(R.id.text);
                viewHolder.btnClose = (ImageView) convertView.findViewById(R.id.btn_close);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (task != null) {
                final Drawable activityIcon = task.icon;

                if (viewHolder.appIcon != null) {
                    viewHolder.appIcon.setImageDrawable(activityIcon);
                }

                // With a thumbnail, the image stretches to fill and the label hides. Without one,
                // the app icon is centred and the label is shown.
                if (task.thumbnail != null) { // thumbnail available
                    if (viewHolder.thumbnail != null) {
                        viewHolder.thumbnail.setImageBitmap(task.thumbnail);
                        viewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    if (viewHolder.text != null) {
                        viewHolder.text.setVisibility(View.GONE);
                    }
                } else { // no thumbnail available; show app icon instead
                    if (viewHolder.thumbnail != null) {
                        viewHolder.thumbnail.setImageDrawable(activityIcon);
                        viewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    if (viewHolder.text != null) {
                        viewHolder.text.setVisibility(View.VISIBLE);
                    }
                }

                if (viewHolder.btnClose != null) {
                    if (mShowCloseButton) {
                        viewHolder.btnClose.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the item layout the same whether or not
                        // the button shows.
                        viewHolder.btnClose.setVisibility(View.INVISIBLE);
                    }
                    // The listener is replaced on every bind, so a recycled view closes the task
                    // it currently shows.
                    viewHolder.btnClose.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            killTask(task);
                        }
                    });
                }
            }

            return convertView;
        }

        /**
         * Adopts the given list as is, since UpdateTasks builds a new one each pass; called on the
         * UI thread.
         */
        public void updateTaskList(List<TaskListEntry> tasks) {
            mTaskList = tasks;

            notifyDataSetChanged();
        }

    }

    public void onDrop(int from, int to) {

    }

    /**
     * A drag-to-remove gesture closes the task at that position; an out-of-range position yields
     * null, which killTask ignores.
     */
    public void onRemove(int which) {
        TaskListEntry task = mTaskListAdapter.getItem(which);

        killTask(task);
    }

    /**
     * Freezing the poll keeps the list and positions stable while an item is dragged; any
     * auto-switch countdown is cancelled too.
     */
    public void onStartDrag(View itemView) {
        stopUpdateTasks();

        if (mPendingAutoSwitch != null) {
            mHandler.removeCallbacks(mPendingAutoSwitch);
        }

        itemView.setVisibility(View.INVISIBLE);

        // set view as "selected"
        Drawable bg = getResources().getDrawable(android.R.drawable.list_selector_background);
        // The selector drawable is put into its enabled, focused, window-focused state, and its
        // current layer becomes the background, so the dragged item looks selected.
        bg.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused,
                android.R.attr.state_window_focused });
        itemView.setBackgroundDrawable(bg.getCurrent());
    }

    public void onDrag(int x, int y, ListView listView) {

    }

    public void onStopDrag(View itemView) {
        // Reverses the hiding and highlighting done in onStartDrag.
        itemView.setVisibility(View.VISIBLE);
        itemView.setBackgroundDrawable(null);

        // Updates stopped at drag start run again; a removal reschedules them once more.
        scheduleUpdateTasks();
    }

    /**
     * Package names must match exactly, and a filter class of "*" matches any class. Example: any
     * activity of this app's package matches the first filter, while com.android.phone with a
     * class other than InCallScreen matches none.
     */
    private static boolean matchesComponentFilter(final ComponentName componentName, final ComponentName componentFilter) {
        return componentName.getPackageName().equals(componentFilter.getPackageName())
                && (componentFilter.getClassName().equals("*") || componentName.getClassName().equals(
                        componentFilter.getClassName()));
    }

    /**
     * Calls overridePendingTransition through reflection, and only on API level ECLAIR or later.
     * Any failure is printed, and the transition is left unchanged.
     */
    @SuppressWarnings("deprecation")
    public void safeOverridePendingTransition(int enterAnim, int exitAnim) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Method method = getClass().getMethod("overridePendingTransition", new Class[] { int.class,
                        int.class });
                if (method != null) {
                    method.invoke(this, enterAnim, exitAnim);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
