/*
 * Boots the app process and holds process-wide state that other components read back. onCreate
 * sets up Sentry and the PIN lock, stores the static context, starts the native layer and the
 * upload managers, and then starts services and receivers. It ends by handing a chain of one-time
 * maintenance calls to a background thread. Activity resume and pause callbacks track whether the
 * app is in the foreground or background, and entering the foreground syncs the app's night mode
 * with the device. The remaining methods are throttles (counters and timestamps) that callers poll
 * to decide whether refresh, dirty-check and share-list work should run now.
 */
package com.dalvetec.mobileapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.dalvetec.mobileapp.NetworkTasks.DirtyTask;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.NetworkStatusManager.NetworkStatusManager;
import com.dalvetec.mobileapp.Singleton.OfflineChangesMonitor.OfflineChangesMonitor;
import com.dalvetec.mobileapp.Singleton.SearchManager.MySearchManager;
import com.dalvetec.mobileapp.Singleton.SentryConfigurator.SentryConfigurator;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.activities.SyncPinActivity;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.services.DBloadingJobService;
import com.dalvetec.mobileapp.services.DirtyJobService;
import com.dalvetec.mobileapp.services.EncTaskAlarmReceiver;
import com.dalvetec.mobileapp.services.PowerConnectionReceiver;
import com.dalvetec.mobileapp.services.RegularCameraUpJobService;
import com.dalvetec.mobileapp.services.UploadIntentService;
import com.dalvetec.mobileapp.services.WakeUpCameraUpJobService;
import com.dalvetec.mobileapp.services.WifiBroadcastReceiver;
import com.dalvetec.mobileapp.utils.UploadUtils;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.android.core.performance.AppStartMetrics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncApplication extends Application implements Application.ActivityLifecycleCallbacks, Configuration.Provider {

    // Context used to get resource strings and other application specific things
    private static Context context;
    /**
     * An instance field using getClass(), so a subclass would log under its own simple name.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Starts true so the very first activity resume is treated as entering the foreground, which
     * runs the initial night-mode sync.
     */
    private static final AtomicBoolean applicationBackgrounded = new AtomicBoolean(true);
    /**
     * Milliseconds to wait after a pause before declaring the app backgrounded, so a switch
     * between two of the app's own activities does not count as leaving the app.
     */
    private static final long INTERVAL_BACKGROUND_STATE_CHANGE = 750;
    /**
     * Weak, so a paused activity is not kept alive by this field. It is null between
     * onActivityPaused and the next onActivityResumed.
     */
    private static WeakReference<Activity> currentActivityReference;
    /**
     * Only the night bits of the device's current uiMode, as masked in onEnterForeground.
     */
    private static int deviceDarkModeFlag;
    /**
     * Night mode last applied by toggleDarkMode. The value 0 means none has been applied yet, and
     * in that case no activity is recreated.
     */
    private static int activatedMode = 0;
    /**
     * Starts at the maximum so the first callRefresh call can return true right away.
     */
    private long RefreshCfgCounter = 4;
    final static long MaxRefreshCounter = 4;
    /**
     * Starts at the maximum so the first callDirty call returns true.
     */
    private long DirtyCounter = 2;
    final static long MaxDirtyCounter = 2;
    /**
     * Both timestamps start at the epoch, so the first elapsed-time check always passes.
     */
    private Date lastDirty = new Date(0);
    private Date lastShareList = new Date(0);
    private ArrayList<ShareItem> mShareReqsList = new ArrayList<ShareItem>();

    /**
     * Set only through setCallDirty, not by the lifecycle callbacks below. toCallDirty reads it as
     * its gate.
     */
    private Boolean mForeground = false;

    /**
     * JobScheduler job ids. Scheduling again with the same id replaces the pending job instead of
     * adding a second one.
     */
    public static final int MY_BACKGROUND_WAKENUP_CAMUP    = 0;
    public static final int MY_BACKGROUND_REG_CAMUP    = 1;
    public static final int MY_BACKGROUND_DIRTY    = 2;
    public static final int MY_BACKGROUND_OFFLINECHANGE    = 3;
    public static final int MY_BACKGROUND_LOADINGDB = 4;

    /**
     * Returns null until onCreate has assigned the context.
     */
    public static Context getAppContext() {
        return SyncApplication.context;
    }

    /**
     * Writes to the native log first and then to logcat. If the native call throws, the logcat
     * line is skipped, and the failure and message go to Sentry's logcat adapter instead.
     */
    public static void log(String Component, String Message) {
        try {
            NativeApi.logMessage(Component + ": " + Message);
            Log.d(Component, Message);
        }catch (JSONException e) {
            SentryLogcatAdapter.e("NativeApi", "logFailed: " + Component + ": " + Message, e);
        }
    }

    /**
     * Same as log, except that a null component or message is swapped for a default text before
     * any string is built.
     */
    public static void logwrite(String Component, String Message) {
        try {
            if (Component == null)
                Component = "SyncApplication";
            if (Message == null)
                Message = "Message value found null";
            NativeApi.logMessage(Component + ": " + Message);
            Log.d(Component, Message);
        }catch (JSONException e) {
            SentryLogcatAdapter.e("NativeApi", "logFailed: " + Component + ": " + Message, e);
        }
    }

    /**
     * Exception must not be null, because its stack trace is read at once. Message and stack trace
     * go out as two separate log entries, and then the exception itself goes to Sentry.
     */
    public static void log(String Component, String Message, Throwable Exception) {
        StringWriter stringWriter = new StringWriter();
        Exception.printStackTrace(new PrintWriter(stringWriter));
        String stacktrace = stringWriter.toString();
        log(Component, Message);
        log(Component, stacktrace);
        SentryLogcatAdapter.e(Component, Message, Exception);
    }

    // wake up camera upload when new images or videos appear in the media store
    public static void scheduleWakenUpCameraUpJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Triggered by changes under the image and video content URIs. FLAG_NOTIFY_FOR_DESCENDANTS
        // also fires for changes to individual item URIs below them.
        JobInfo.Builder builder = new JobInfo.Builder(MY_BACKGROUND_WAKENUP_CAMUP, new ComponentName(context, WakeUpCameraUpJobService.class));
        logwrite("SyncApplication", "content uri " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        scheduler.schedule(builder.build());
    }

    @Override
    public void onCreate() {
        // Called before super.onCreate, and paired with onApplicationPostCreate at the end, so the
        // measured start time covers this whole method.
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();

        // Sentry is set up first so failures in the steps below can be reported.
        SentryConfigurator.init(this);

        LockManager<SyncPinActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, SyncPinActivity.class);
        lockManager.getAppLock().setLogoId(R.mipmap.icon);
        // Only time spent in the background counts toward the lock timeout.
        lockManager.getAppLock().setOnlyBackgroundTimeout(true);
        lockManager.getAppLock().setTimeout(500);

        // Assigned only after the lock and Sentry setup. Anything that calls getAppContext earlier
        // gets null.
        SyncApplication.context = getApplicationContext();
        registerActivityLifecycleCallbacks(this);

        NetworkStatusManager.setContext(SyncApplication.context);

        log(TAG, "Sync Application initialized");
        try {
            // A JSONException here is only logged, and start-up goes on with the later steps.
            NativeApi.init(this, NativeApi.InitMode.INIT_FOR_USER);
        }catch (JSONException e) {
            log(TAG, "Error init, die", e);
        }
        log(TAG, "Sync Application initialized");
        logwrite(TAG, "Android SDK Version " + Build.VERSION.SDK_INT + " is running");
        // The upload managers get their context before startServices, which may call
        // AutoUploadManager.
        AutoUploadManager.getInstance().setCtx(this);
        SyncUploadManager.getInstance().setCtx(this);
        NativeApi.spawnWatcherThread();
        startServices();
        registerPowerReceiver();
        registerWifiReceiver();

        MySearchManager.getInstance().runDumpquickForce();

        // Runs off the main thread, one step at a time. A JSONException from any step skips all
        // the steps after it. checkRewindLastHistid and wipeout_isVault do their work only once
        // per install because of their preference flags.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    NativeApi.autoUploadMoveIOBatch();
                    NativeApi.clearoldcache();
                    NativeApi.dumpquickhistid();
                    checkRewindLastHistid();
                    wipeout_isVault();
                    NativeApi.refreshCfgWait();
                } catch (JSONException e) {
                    log(TAG, "Error init, die", e);
                }
            }
        };
        AsyncTask.THREAD_POOL_EXECUTOR.execute(r);

        AppStartMetrics.onApplicationPostCreate(this);
    }

    /**
     * Enables the app lock before reading it, so the answer does not depend on onCreate having run
     * first. isFingerPrintSet below does not do this.
     */
    public Boolean isPasscodeSet() {
        LockManager<SyncPinActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, SyncPinActivity.class);
        return lockManager.getAppLock().isPasscodeSet();
    }

    public Boolean isFingerPrintSet() {
        LockManager<SyncPinActivity> lockManager = LockManager.getInstance();
        return lockManager.getAppLock().isFingerprintAuthEnabled();
    }

    /**
     * A one-time action. The flag defaults to true and is written false after the attempt even
     * when the native call threw, so a failed rewind is never retried. apply() saves the flag
     * asynchronously.
     */
    public void checkRewindLastHistid() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "OFFLINE_LASTHISTID_REWIND", Context.MODE_PRIVATE);
        Boolean isRewind = sharedPreferences.getBoolean("OFFLINE_LASTHISTID_REWIND", true);
        if (isRewind) {
            try {
                NativeApi.rewindLastHistid(200000);
            } catch (JSONException e) {
                logwrite(TAG, "Failed to rewind lasthistid for dumpquick");
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("OFFLINE_LASTHISTID_REWIND", false);
            editor.apply();
        }
    }

    /**
     * The same one-time flag pattern as checkRewindLastHistid, using its own preference file and
     * key.
     */
    public void wipeout_isVault() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "WIPE_OUT_ISVAULT", Context.MODE_PRIVATE);
        Boolean isRewind = sharedPreferences.getBoolean("WIPE_OUT_ISVAULT", true);
        if (isRewind) {
            try {
                log(TAG, "Going to wipe out isvault");
                NativeApi.zeroIsvault();
            } catch (JSONException e) {
                logwrite(TAG, "Failed to rewind lasthistid for dumpquick");
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("WIPE_OUT_ISVAULT", false);
            editor.apply();
        }
    }

    /**
     * Any JSON error, including a missing "isProvisioned" key, is reported as not provisioned.
     */
    public boolean isProvisioned() {
        try {
            JSONObject isProvisionedData = NativeApi.isProvisioned();
            return isProvisionedData.getBoolean("isProvisioned");
        } catch (JSONException e) {
            log(TAG, "Json Exception isProvisioned", e);
            return false;
        }
    }

    /**
     * Same as isProvisioned, but calls the native refresh variant.
     */
    public boolean isProvisionedRefresh() {
        try {
            JSONObject isProvisionedData = NativeApi.isProvisionedRefresh();
            return isProvisionedData.getBoolean("isProvisioned");
        } catch (JSONException e) {
            log(TAG, "Json Exception isProvisioned", e);
            return false;
        }
    }

    public void startAutoUploadService() {
        // The continue flag is set before either start path runs.
        UploadIntentService.setShouldContinue(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutoUploadManager.getInstance().startBackgroundAlbumMonitorCamUpload();
            createPeriodicCameraUploadWork();
        } else {
            startService(new Intent(this, UploadIntentService.class));
        }
    }

    /**
     * Nothing starts unless the account is provisioned. Camera upload also needs its setting
     * enabled, but the offline-changes monitor and the dirty and database jobs do not. On Android
     * O and later these use JobScheduler jobs; older versions use a repeating alarm.
     */
    public void startServices() {
        if (isProvisioned()) {
            log(TAG, "attempting to start autoupload service");
            if (UploadUtils.isCameraUploadEnabled(getApplicationContext())) {
                startAutoUploadService();
            } else {
                log(TAG, "camera upload is not enabled, skipping start service");
            }
            OfflineChangesMonitor.getInstance().setContext(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                schedulerDirtyJob();
                MySearchManager.getInstance().loadingDB();
                schedulerLoadingDBJob();
            } else {
                scheduleAlarm();
            }
        } else {
            log(TAG, "Skipping services because we're not provisioned");
        }
    }

    /**
     * Registered at runtime with this application as its context. ACTION_BATTERY_CHANGED is a
     * sticky broadcast, which can only be received by a receiver registered this way.
     */
    public void registerPowerReceiver() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        PowerConnectionReceiver br = new PowerConnectionReceiver();
        br.setContext(this);
        registerReceiver(br, ifilter);
    }

    /**
     * Receives CONNECTIVITY_ACTION broadcasts for this application's context.
     */
    public void registerWifiReceiver() {
        WifiBroadcastReceiver br = new WifiBroadcastReceiver();
        br.setContext(this);
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(br, ifilter);
    }

    private void scheduleAlarm() {
        Intent intent = new Intent(this.getApplicationContext(), EncTaskAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT with a fixed request code reuses the same PendingIntent. Calling
        // this again therefore replaces the alarm instead of adding another one.
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, EncTaskAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long firstMillis = System.currentTimeMillis(); // alarm is set right away
        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // First parameter is the type: ELAPSED_REALTIME, ELAPSED_REALTIME_WAKEUP, RTC_WAKEUP
        // Interval can be INTERVAL_FIFTEEN_MINUTES, INTERVAL_HALF_HOUR, INTERVAL_HOUR, INTERVAL_DAY
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
    }

    /**
     * A one-shot job held back at least 15*60*1000 = 900000 ms (15 minutes), with no charging or
     * battery condition, that needs any network. Its fixed id replaces any pending dirty job. The
     * schedule result is only logged.
     */
    public void schedulerDirtyJob() {
        ComponentName componentName = new ComponentName(this, DirtyJobService.class );
        JobInfo info = new  JobInfo.Builder(MY_BACKGROUND_DIRTY, componentName)
                .setMinimumLatency(15*60*1000)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        JobScheduler scheduler = (JobScheduler) getSystemService( Context.JOB_SCHEDULER_SERVICE );
        if(scheduler.schedule( info ) == JobScheduler.RESULT_SUCCESS )
            Log.d(TAG, "Job scheduled!");
        else
            Log.d(TAG, "Job not scheduled");
    }

    /**
     * Follows the same pattern and timing as schedulerDirtyJob, under its own job id.
     */
    public void schedulerLoadingDBJob() {
        ComponentName componentName = new ComponentName(this, DBloadingJobService.class );
        JobInfo info = new  JobInfo.Builder(MY_BACKGROUND_LOADINGDB, componentName)
                .setMinimumLatency(15*60*1000)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        JobScheduler scheduler = (JobScheduler) getSystemService( Context.JOB_SCHEDULER_SERVICE );
        if(scheduler.schedule( info ) == JobScheduler.RESULT_SUCCESS )
            Log.d(TAG, "Job loadingdb scheduled!");
        else
            Log.d(TAG, "Job loadingdb not scheduled");
    }

    // schedule automatic periodic camera upload task
    private void createPeriodicCameraUploadWork() {
        AutoUploadManager.getInstance().startBackgroundPeriodicCamUpload();
    }

    /**
     * Unlike the two jobs above, this one repeats every 15 minutes and is persisted, so it
     * survives a device reboot.
     */
    private void schedulerRegularCameraUploadJob() {
        ComponentName componentName = new ComponentName(this, RegularCameraUpJobService.class );
        JobInfo info = new  JobInfo.Builder(MY_BACKGROUND_REG_CAMUP, componentName)
                .setPeriodic(15*60*1000)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(false)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        JobScheduler scheduler = (JobScheduler) getSystemService( Context.JOB_SCHEDULER_SERVICE );
        if(scheduler.schedule( info ) == JobScheduler.RESULT_SUCCESS )
            Log.d(TAG, "camera upload schedulerRegularCameraUploadJob Job scheduled!");
        else
            Log.d(TAG, "camera upload schedulerRegularCameraUploadJob Job not scheduled");
    }

    /**
     * When provisioned, this returns true on every fifth call. Trace from 4: the call at 4 returns
     * true and resets the counter to 0, calls at 0, 1, 2 and 3 return false and count up, then the
     * call at 4 returns true again. While the account is not provisioned the counter keeps growing
     * past 4, so the first call after provisioning returns true.
     */
    public boolean callRefresh() {
        if ((RefreshCfgCounter >= MaxRefreshCounter) && isProvisioned()) {
            RefreshCfgCounter = 0;
            return true;
        } else {
            Log.d(TAG, "refresh counter" + RefreshCfgCounter);
            RefreshCfgCounter++;
            return false;
        }
    }

    /**
     * Returns true on every third call. Trace from 2: the call at 2 returns true and resets the
     * counter to 0, then calls at 0 and 1 return false, then the call at 2 returns true.
     */
    public boolean callDirty() {
        Log.d(TAG, "dirty counter" + DirtyCounter);
        if (DirtyCounter >= MaxDirtyCounter) {
            DirtyCounter = 0;
            return true;
        } else {
            DirtyCounter++;
            return false;
        }
    }

    public boolean callSharelist() {
        Date now = new Date();
        // Despite its name, this holds milliseconds. It is turned into whole seconds below.
        long seconds = now.getTime() - lastShareList.getTime();
        // toSeconds truncates, so 61 full seconds must pass since the last true result. For
        // example, 60999 ms gives 60, which is not greater than 60.
        if (TimeUnit.MILLISECONDS.toSeconds(seconds) > 60) {
            lastShareList = now;
            return true;
        }
        return false;
    }

    public void resetCallShareList() {
        // Resetting to the epoch makes the next callSharelist call return true.
        lastShareList = new Date(0);
    }

    public ArrayList<ShareItem> getShareList() {
        // Returns the stored list itself, so callers' edits change it. setShareList, by contrast,
        // copies its argument.
        return mShareReqsList;
    }

    public void setShareList(ArrayList<ShareItem> list) {
        mShareReqsList = new ArrayList<ShareItem>(list);
    }

    public boolean isForeground() {
        return mForeground;
    }

    /**
     * Sets the flag that toCallDirty checks and changes the native watcher interval: 60 when true,
     * 1800 when false. The native call runs on a new thread rather than the caller's.
     */
    public void setCallDirty(Boolean value) {
        mForeground = value;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                NativeApi.setWatcherInterval(value ? 60 : 1800);
            }
        };
        new Thread(r).start();
    }

    public void toCallDirty() {
        Log.d(TAG, "call dirty? check time, allow call dirty " + mForeground);
        Date now = new Date();
        long seconds = now.getTime() - lastDirty.getTime();
        // Both conditions must hold: the flag from setCallDirty is true, and at least 31 whole
        // seconds have passed since the last run. Only then is lastDirty moved forward and one
        // DirtyTask started on the shared thread pool.
        if (TimeUnit.MILLISECONDS.toSeconds(seconds) > 30 && mForeground) {
            logwrite(TAG, "call dirty!");
            lastDirty = now;
            new DirtyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log(TAG, "LOW MEMORY WARNING RECEIVED");
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Stored before the foreground check, so toggleDarkMode can reach this activity when it
        // needs to recreate it.
        currentActivityReference = new WeakReference<>(activity);
        determineForegroundStatus();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared first so the delayed background check can see whether any activity resumed in
        // the meantime.
        currentActivityReference = null;
        determineBackgroundStatus();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * Acts only on a change from background to foreground. Further resumes while already in the
     * foreground do nothing.
     */
    private void determineForegroundStatus() {
        if (applicationBackgrounded.get()) {
            onEnterForeground();
            applicationBackgrounded.set(false);
        }
    }

    private void determineBackgroundStatus() {
        // new Handler() uses the calling thread's looper, which for lifecycle callbacks is the
        // main thread. Example: activity A pauses and activity B resumes 100 ms later. The
        // reference is no longer null after 750 ms, so no background event fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!applicationBackgrounded.get() && currentActivityReference == null) {
                    applicationBackgrounded.set(true);
                    onEnterBackground();
                }
            }
        }, INTERVAL_BACKGROUND_STATE_CHANGE);
    }

    /**
     * context must already be set. If the device's night bits differ from the last applied mode,
     * the mode is toggled. UI_MODE_NIGHT_UNDEFINED is 0 and equals the initial activatedMode, so
     * it causes no change.
     */
    public static void onEnterForeground() {
        deviceDarkModeFlag = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (deviceDarkModeFlag != activatedMode) toggleDarkMode();
    }

    public static void onEnterBackground() {
    }

    /**
     * Sets the app-wide night mode. An activity is recreated only when a mode was applied before,
     * that is, when activatedMode is not 0. On the first sync the newly resuming activity already
     * uses the new default. Other mode values leave everything unchanged.
     */
    public static void toggleDarkMode() {
        switch (deviceDarkModeFlag) {
            case android.content.res.Configuration.UI_MODE_NIGHT_YES:
                // dark mode
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                if (activatedMode != 0) currentActivityReference.get().recreate();
                activatedMode = android.content.res.Configuration.UI_MODE_NIGHT_YES;
                break;
            case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                // light mode
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                if (activatedMode != 0) currentActivityReference.get().recreate();
                activatedMode = android.content.res.Configuration.UI_MODE_NIGHT_NO;
                break;
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }
}
