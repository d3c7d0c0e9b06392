/*
 * Coordinates automatic camera upload as a single shared instance. setCtx must run first: it
 * stores the context, builds the notification channel and builder on Android O and later, and
 * loads the upload and wifi-only flags from default preferences. Scans are started on the caller
 * thread, on the background executor, from a repeating Timer, or as WorkManager jobs. Each scan
 * refreshes the media list and then hands the native upload queue a callback, but only while the
 * flags and the current network allow it. Progress reports become wrappers in a concurrent map
 * that an adapter listener reads by index.
 */
package com.dalvetec.mobileapp.Singleton.AutoUploadManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.SyncUploadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.AutoUploadCallback;
import com.dalvetec.mobileapp.callbacks.AutoUploadOldCallback;
import com.dalvetec.mobileapp.interfaces.NativeCallback;
import com.dalvetec.mobileapp.models.DefaultExecutorSupplier;
import com.dalvetec.mobileapp.services.BackgroundCameraUploadWorker;
import com.dalvetec.mobileapp.utils.UploadUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUploadManager {
    private String TAG = this.getClass().getSimpleName();
    private static AutoUploadManager INSTANCE = null;

    /**
     * Creates the instance on first use; being synchronized, concurrent first calls still end up
     * sharing one object.
     */
    public static synchronized AutoUploadManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AutoUploadManager();
        }
        return INSTANCE;
    }

    private Notification.Builder mAutoUploadNotificationBuilder;
    private NotificationManager mNotificationManager;
    private Context ctx;

    /**
     * stopNotification passes this id to notify, so each call replaces the same notification
     * instead of adding a new one.
     */
    private final int mId = 1;

    /**
     * Keyed by each wrapper's getRealFile(), so adding a wrapper whose key is already present
     * replaces the older entry.
     */
    private ConcurrentHashMap<String, SyncUploadTask> mRunningTasks = new ConcurrentHashMap<>();

    private SyncUploadManager.SyncUploadManagerAdapterListener mAdapterListener;

    // if enable camera upload allowed
    private Boolean camUpAllowed = false;
    // if only run the process on wifi
    private Boolean onlyonwifi = true;

    /**
     * ctx must be assigned before these two calls because both read it; calling setCtx again
     * reloads the flags from preferences and discards values set through the two setters below.
     */
    public void setCtx(Context c) {
        ctx = c;
        setNotification();
        updateCamSettings();
    }

    /**
     * With no stored preferences, camera upload is off and wifi-only is on.
     */
    private void updateCamSettings() {
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(ctx);
        camUpAllowed = sharePref.getBoolean("pref_app_cameraupload_enable", false);
        onlyonwifi = sharePref.getBoolean("pref_app_cameraupload_wifionly", true);
    }

    /**
     * Changes only the in-memory flag, which cameraUploadAllowed reads; preferences are not
     * written.
     */
    public void setCamUpAllowed(Boolean upAllowed) {
        camUpAllowed = upAllowed;
    }

    public void setCamWifiAllowed(Boolean x) {
        onlyonwifi = x;
    }

    /**
     * Below Android O nothing is assigned, so the builder and manager stay null, and the methods
     * that use them only do so behind the same version check.
     */
    private void setNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "AutoUpChannel";
            // The user-visible name of the channel.
            CharSequence name = "Sync Camera Upload Service";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // A null sound makes the low-importance channel silent.
            mChannel.setSound(null, null);

            mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            mAutoUploadNotificationBuilder = new Notification.Builder(ctx, "AutoUpChannel")
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle("Sync Camera Upload")
                    .setContentText("Camera Upload");

            Notification not = mAutoUploadNotificationBuilder.build();
        }
    }

    /**
     * Posts a final, non-ongoing notification with a cleared progress bar; on Android O and later
     * it relies on setNotification having run through setCtx.
     */
    public void stopNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAutoUploadNotificationBuilder.setContentTitle(ctx.getString(R.string.feedback_cameraupload_disabled));
            mAutoUploadNotificationBuilder.setContentText(ctx.getString(R.string.feedback_cameraupload_disabled));
            mAutoUploadNotificationBuilder.setProgress(0, 0, false);
            mAutoUploadNotificationBuilder.setOngoing(false);
            mNotificationManager.notify(mId, mAutoUploadNotificationBuilder.build());
        }
    }


    public void setUploadAdapterListener(SyncUploadManager.SyncUploadManagerAdapterListener l) {
        mAdapterListener = l;
    }

    /**
     * 120000 ms, so the loop fires every two minutes.
     */
    private int CAMERA_UPLOAD_LOOP_INTERVAL = 120000;

    /**
     * Each call creates its own Timer, so calling it twice runs two loops. The first run starts at
     * once (delay 0). Each tick only hands the scan to the background executor, so a slow scan
     * does not hold up the timer thread.
     */
    public void startCameraUploadLoop() {
        Timer timer = new Timer ();
        SyncApplication.log(TAG, "Start the camera upload loop. It will call processCameraUpload in interval." );
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        SyncApplication.log(TAG, "Run processCameraUpload from startCameraUploadLoop");
                        startCamUploadBackground();
                    }
                }, 0, CAMERA_UPLOAD_LOOP_INTERVAL
        );
    }

    /**
     * Runs on the caller's thread. The media list is refreshed before the queue is triggered, so
     * the native queue sees newly found files.
     */
    private void scanAndStartCamUpload() {
        if (ctx == null) {
            SyncApplication.log(TAG, "ctx not available. Skip scanAndStartCamUpload");
            return;
        }
        if (UploadUtils.isCameraUploadEnabled(ctx )) {
            // start get the list in service
            UploadUtils.getListInService(ctx);
            triggerCamUploadQueue();
        } else {
            SyncApplication.log(TAG, "Camera Upload is not enabled. Skip start camera Upload loop.");
        }
    }

    /**
     * Enqueues a one-off run of BackgroundCameraUploadWorker with no constraints; each call adds
     * another request.
     */
    public void startBackgroundOneTimeWorkCameraUpload() {

        OneTimeWorkRequest wrkRequest = new OneTimeWorkRequest.Builder(BackgroundCameraUploadWorker.class).build();
        SyncApplication.logwrite(TAG, "start onetimeBackgroundUpload");

        WorkManager
                .getInstance(ctx)
                .enqueue(wrkRequest);
    }

    public void startCamUploadBackground() {
        Runnable r = () -> {
            scanAndStartCamUpload();
        };
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(r);
    }

    public void startCamUpload() {
        scanAndStartCamUpload();
    }

    public void startBackgroundPeriodicCamUpload() {

        Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(false)
                .build();

        // Asks for a 5-minute period with a 1-minute flex window, which WorkManager raises to its
        // minimums (15 minutes and 5 minutes). The enqueue is not unique, so repeated calls stack
        // extra periodic jobs.
        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(BackgroundCameraUploadWorker.class, 5, TimeUnit.MINUTES, 1, TimeUnit.MINUTES).setConstraints(constraints)
                        .build();

        WorkManager.getInstance(ctx).enqueue(periodicWorkRequest);


    }

    public void startBackgroundAlbumMonitorCamUpload() {

        // Both content URI triggers watch descendants, so the job runs once after any change under
        // external images or videos; being one-time, it fires only once per enqueue.
        Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(false)
                .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackgroundCameraUploadWorker.class)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(ctx).enqueue(request);


    }

    public boolean isCameraUploadEnabled() {
        return UploadUtils.isCameraUploadEnabled(ctx);
    }


    /**
     * Picks the callback that updates the shared notification on Android O and later, and the
     * older callback otherwise; the queue is processed only if cameraUploadAllowed passes at this
     * moment.
     */
    public void triggerCamUploadQueue() {
        NativeCallback callback = new AutoUploadOldCallback(ctx);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            callback = new AutoUploadCallback(ctx, mAutoUploadNotificationBuilder, mNotificationManager);
        }
        SyncApplication.log(TAG, "trigger camera upload in triggerCamUploadQueue");
        if (cameraUploadAllowed()) {
            NativeApi.processCameraUploadQueue(callback);
        } else {
            SyncApplication.logwrite(TAG, "Camera upload is not allowed. iswifi " + NativeApi.isWifi(ctx));
        }
    }

    /**
     * For example, with upload enabled and wifi-only set, a phone on mobile data gets false; with
     * wifi-only cleared the same phone gets true. When upload is disabled the result is always
     * false.
     */
    public boolean cameraUploadAllowed() {
        if (onlyonwifi)
            return camUpAllowed && NativeApi.isWifi(ctx);
        else {
            return (camUpAllowed && (NativeApi.isWifi(ctx) || NativeApi.isMobileNetwork(ctx)));
        }
    }

    public void startFetchingFilesFromMedia() {
        if (ctx == null) {
            SyncApplication.log(TAG, "ctx not available. Skip startFetchingFilesFromMedia");
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                UploadUtils.getListInService(ctx);

            }
        };
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(r);
    }

    /**
     * Needs setUploadAdapterListener to have been called. A missing JSON key is caught and logged,
     * and then no wrapper is added and the listener is not notified.
     */
    public void updateCurrentWrapper(JSONObject progress) {
        try {
            long total =  progress.getLong("total_bytes");
            long got = progress.getLong("got_bytes");
                // if the file is too large, the progress bar will not move
            if (total > 2000000000) {
                total = total/100000;
                got  = got/100000;

            }
            int progressPercent = (int) (got/(double)total*100);

            String path = progress.getString("thumbpath");
            String label = progress.getString("label");
            Log.d(TAG, "Auto upload update task " + label +" progress " + progressPercent);
            SyncUploadTask wrapper = new SyncUploadTask("", label, 0);
            wrapper.setProgress(progressPercent);
            wrapper.setThumb1(path);
            addWrapperToRunning(wrapper);
            mAdapterListener.updateProgress(0);
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG,"Failed to update auto upload task status. " + e.toString());
        }
    }

    /**
     * clear the upload or processing queue that on waiting
     */
    public void stopCameraUploadPendingTasks() {
        // Clears both waiting camera queues; work that has already started is not touched here.
        DefaultExecutorSupplier.getInstance().clearAddingCameraTasksQueue();
        DefaultExecutorSupplier.getInstance().clearProcessingCameraQueue();
    }


    public int getWrapperCount() {
        return mRunningTasks.size();
    }

    private void addWrapperToRunning(SyncUploadTask wrapper) {
        mRunningTasks.put(wrapper.getRealFile(), wrapper);
    }

    /**
     * Removes the entry by its key and then asks the adapter to refresh.
     */
    public void removeWrapperFromRunning(String id) {
        mRunningTasks.remove(id);
        mAdapterListener.updateProgress(0);
    }

    public void removeAllFromRunning() {
        mRunningTasks.clear();
        mAdapterListener.updateProgress(0);
    }

    /**
     * Indexes a snapshot of the keys, whose order in the map is unspecified; an index at or above
     * the size throws, and an entry removed between the snapshot and the lookup yields null.
     */
    public SyncUploadTask getAutoUploadWrapper(int index) {
        Object obj = mRunningTasks.keySet().toArray()[index];
        return mRunningTasks.get(obj);
    }

}
