/*
 * Foreground service that takes a list of UploadItem objects from the "items" extra and hands each
 * one to the SyncUploadManager singleton as an upload task. It registers itself as that manager's
 * notification listener in onCreate, so updateProgress, uploadAllCompleted and uploadFailed
 * rewrite one shared notification builder and pending intent. The run ends with a completion or
 * failure notice that outlives the service. If the system refuses the foreground start on API 31
 * and up, onStartCommand passes the items to background upload works instead and stops.
 */
package com.dalvetec.mobileapp.services;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.models.UploadItem;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class NewBackgroundUpload extends Service implements SyncUploadManager.SyncUploadNotificationListener {


    public static final String ACTION_STOP = "ACTION_STOP";

    /**
     * Built only on API 26 and up in startUploadForeground, so it stays null on older versions;
     * every listener method checks it before use.
     */
    private android.app.Notification.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * One Intent object reused for every pending intent; the listener methods change its
     * from_notification_syncid extra in place before wrapping it again.
     */
    private Intent mPendingIntent;

    private String TAG = this.getClass().getSimpleName();

    /**
     * Static and volatile so a write from another thread or component is seen; onCreate and
     * onDestroy both reset it to true.
     */
    public static volatile boolean shouldContinue = true;

    private Context mContext;
    private boolean mCompleted = false; // True if the background upload completes or errors out.

    /**
     * Set when startForeground is refused on API 31 and up; onStartCommand then hands the items to
     * WorkManager instead of uploading here.
     */
    private boolean mStartForegroundFailed = false;
    /* Marker flags for startForeground */
    private final int mId = 3; // The id of the most recent notification, tracked seperately as it
    // should remain if upload completes, errors or still ongoing.
    private final int mProgressID = 1234; // Static ID for the progress notification.
    /**
     * Sync id of the last item queued by onStartCommand, overwritten per item and per start; the
     * completion and failure notifications put it in the tap intent.
     */
    private long mLastPid = 0;

    /**
     * Channel id for the low importance, silent upload channel created in startUploadForeground.
     */
    String CHANNEL_ID = "BGUpChannel";

    public NewBackgroundUpload() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "On Create called");
        super.onCreate();
        shouldContinue = true;
        // mContext must be set before startUploadForeground, which uses it for the channel,
        // notification and pending intent; the listener is registered first so manager callbacks
        // reach this instance.
        mContext = getApplicationContext();
        SyncUploadManager.getInstance().setUploadNotificationListener(this);

        /* Foreground service */
        startUploadForeground();
    }

    private void startUploadForeground() {
        // Below API 26 no channel, notification or foreground start happens, so the service runs
        // as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Sync Upload Service",
                    NotificationManager.IMPORTANCE_LOW
                    // Channel with a low importance.
            );
            // A null sound and null audio attributes keep the channel silent.
            channel.setSound(null, null);
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);

            /* Creates a generic notification to satisfy the foreground service.
             * Android architecture states a foreground service created with startForegroundService
             * must provide a public notification that a service is running.
             */
            mBuilder = new Notification.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle("Uploading...")
                    .setStyle(new Notification.BigTextStyle())
                    .setContentText("")
                    .setOngoing(true);

            /* Pending intent for clicking notification */
            mPendingIntent = new Intent(mContext, MainActivity.class);
            mPendingIntent.putExtra("from_notification", true);
            mPendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            PendingIntent pendingIntent;
            // From API 31 a pending intent must state its mutability, so FLAG_MUTABLE is given;
            // older versions use FLAG_ONE_SHOT, which lets the intent be sent once.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(
                        mContext,
                        0,
                        mPendingIntent,
                        PendingIntent.FLAG_MUTABLE
                );
            } else {
                pendingIntent = PendingIntent.getActivity(
                        mContext,
                        0,
                        mPendingIntent,
                        PendingIntent.FLAG_ONE_SHOT
                );
            }
            mBuilder.setContentIntent(pendingIntent);

            // API 34 and up requires a foreground service type. From API 31 the start can throw
            // when the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    startForeground(mProgressID, mBuilder.build(),
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (ForegroundServiceStartNotAllowedException fsnae) {
                    SentryLogcatAdapter.w(TAG, "startForeground denied; will re-enqueue via WorkManager", fsnae);
                    mStartForegroundFailed = true;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    startForeground(mProgressID, mBuilder.build());
                } catch (ForegroundServiceStartNotAllowedException fsnae) {
                    SentryLogcatAdapter.w(TAG, "startForeground denied; will re-enqueue via WorkManager", fsnae);
                    mStartForegroundFailed = true;
                }
            } else {
                // Below API 31 the call is not wrapped, as
                // ForegroundServiceStartNotAllowedException only exists from API 31.
                startForeground(mProgressID, mBuilder.build());
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "On start command");

        // After a refused foreground start the service cannot upload here, so any items go to
        // createBackgroundUploadWorks and the service stops; a null intent or an empty list just
        // stops it.
        if (mStartForegroundFailed) {
            ArrayList<UploadItem> pending = intent != null
                    ? intent.getParcelableArrayListExtra("items")
                    : null;
            if (pending != null && !pending.isEmpty()) {
                SyncUploadManager.getInstance().createBackgroundUploadWorks(pending);
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // A START_STICKY restart by the system delivers a null intent; START_NOT_STICKY then keeps
        // the system from restarting it again.
        if (intent == null) {
            String log_msg = "Null intent passed to service";
            SyncApplication.log(TAG, log_msg);
            stopSelf();
            return START_NOT_STICKY;
        }

        ArrayList<UploadItem> items = intent.getParcelableArrayListExtra("items");
        if (items != null && items.size() != 0) {
            /* Check if notificationbuilder exists before allocating Notification to start service. */
            if (SyncUploadManager.getInstance().getNotificationBuilder() == null) {
                SyncUploadManager.getInstance().setCtx(mContext);
            }
            for (int i = 0; i < items.size(); i++) {
                // Get upload task details and pass to singleton SyncUploadManager to start the upload.
                UploadItem item = items.get(i);
                // The path is passed through File so name is an absolute path even if the item
                // held a relative one; relativePath comes from the item's name.
                File items_to_upload = new File(item.getAbsolutePath());
                String name = items_to_upload.getAbsolutePath();
                Log.d(TAG, "NewBackgroundupload item name " + name);

                String relativePath = item.getName();
                long pid = item.getSyncId();
                SyncUploadManager.getInstance().createUploadTask(name,
                        relativePath, pid);
                // Items with sync ids 5, 9 and 12 leave mLastPid at 12, the id the completion
                // notification will carry.
                mLastPid = item.getSyncId();
            }
        }
        else {
            String log_msg = "No items passed to service";
            SyncApplication.log(TAG, log_msg);
            stopSelf();
            return START_NOT_STICKY;
        }

        // START_STICKY asks the system to recreate the service if it is killed while uploads run;
        // that restart comes with a null intent, which is handled above.
        return START_STICKY;
    }

    /* Purges the multi-upload batch and stops the foreground service. */
    public void stopService() {
        try {
            NativeApi.uploadPurgeBatch("multi-upload");
        } catch (JSONException je) {
            SentryLogcatAdapter.e(TAG, "Jsonexception purge upload batch", je);
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d(TAG, "On Destroy");
        // Resets the static flag so a false value left by this instance does not reach the next
        // one.
        shouldContinue = true;
        mCompleted = false;

    }

    /* Listener implementations - notification handler */

    @Override
    public void uploadAllCompleted() {
        // On API 26 and up the foreground state is dropped with STOP_FOREGROUND_DETACH, so the
        // notification is not removed with it. The progress notification is then cancelled and a
        // completion notice is posted under mId, which stays after stopSelf. Below API 26 the
        // service only stops.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            SyncApplication.logwrite(TAG, "upload all completed.");
            stopForeground(Service.STOP_FOREGROUND_DETACH);
            mCompleted = true;
            if (mBuilder != null && mNotificationManager != null) {
                mBuilder.setContentText(mContext.getString(R.string.progress_upload_manager_text));
                mBuilder.setContentTitle(mContext.getString(R.string.progress_upload_multi_completed_title));
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
                /* Update notification pendingintent to navigate directly to the file viewed. */
                mPendingIntent.putExtra("from_notification_syncid", mLastPid);
                PendingIntent pendingIntent;
                // FLAG_UPDATE_CURRENT is needed because request code 0 and the same Intent match
                // the pending intent made earlier; without it the old extras, with an older sync
                // id, would be kept.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            mPendingIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                } else {
                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            mPendingIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                }
                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager.cancel(mProgressID);
                mNotificationManager.notify(mId, mBuilder.build());
            }
        }
        stopSelf();
    }

    /* If the upload ends with an error, show the failure notification, set mCompleted and
     * stop the service.
     */
    @Override
    public void uploadFailed() {
        // Same notification flow as uploadAllCompleted, but with the failure title, and mCompleted
        // is set on every API level before the service stops.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopForeground(Service.STOP_FOREGROUND_DETACH);
            if (mBuilder != null && mNotificationManager != null) {
                mBuilder.setContentText(mContext.getString(R.string.progress_upload_manager_text));
                mBuilder.setContentTitle(mContext.getString(R.string.progress_upload_multi_failed_title));
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);

                /* Update notification pending intent to navigate directly to the file viewed. */
                mPendingIntent.putExtra("from_notification_syncid", mLastPid);
                PendingIntent pendingIntent;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            mPendingIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                } else {
                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            mPendingIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                }
                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager.cancel(mProgressID);
                mNotificationManager.notify(mId, mBuilder.build());
            }
        }
        mCompleted = true;
        stopSelf();
    }

    /* Updates notification with upload statistics */
    @Override
    public void updateProgress() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (mBuilder != null && mNotificationManager != null) {
                // The title string is formatted with the running upload count from the manager;
                // for example, 3 running uploads fills its format argument with 3.
                int numUploads = SyncUploadManager.getInstance().getRunningCount();

                mBuilder.setContentTitle(mContext.getString(R.string.progress_upload_manager_title,
                        numUploads));
                mBuilder.setContentText(mContext.getString(R.string.progress_upload_manager_text));
                mBuilder.setOngoing(true);
                // The shared intent's sync id is set back to 0 while uploads run, replacing any id
                // left by an earlier completion.
                mPendingIntent.putExtra("from_notification_syncid", 0);
                PendingIntent pendingIntent;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            mPendingIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                } else {
                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            mPendingIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                }
                mBuilder.setContentIntent(pendingIntent);


                // Posting under mProgressID replaces the foreground notification in place instead
                // of adding a second one.
                mNotificationManager.notify(mProgressID, mBuilder.build());
            }
        }
    }


}
