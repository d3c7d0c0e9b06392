/*
 * Takes a parcelable list of UploadItem objects from each start intent and, on the IntentService
 * worker thread, turns each into an upload task on the SyncUploadManager singleton. The class also
 * implements the queue completion callback, which purges the native multi-upload batch, and the
 * manager's notification listener, which rewrites one notification for progress, success and
 * failure. The builder and notification manager are set only when a start carries items, so the
 * listener methods rely on such a start having run first.
 */
package com.dalvetec.mobileapp.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.UploadQueueCallback;
import com.dalvetec.mobileapp.models.UploadItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * A service that creates upload tasks for the items passed in with the intent.
 */

public class BackgroundUpload extends IntentService implements UploadQueueCallback.OnComplete, SyncUploadManager.SyncUploadNotificationListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * One id for every update, so progress, completion and failure replace the same notification
     * rather than adding new ones.
     */
    private final int mId = 2;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Context mContext;
    /**
     * Cleared at the start of each handled intent and in onDestroy, and set to true by onComplete.
     */
    private boolean mCompleted = false;
    public static String mBGUploadChannelID = "backgroundUploadNotification";
    /**
     * Static and volatile so other threads see updates; onCreate and onDestroy both reset it to
     * true.
     */
    public static volatile boolean shouldContinue = true;

    public BackgroundUpload() {
        // IntentService uses this name for the worker thread that runs onHandleIntent, one intent
        // at a time.
        super("task-upload-queue");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "On Create called");
        super.onCreate();
        shouldContinue = true;
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        Log.d(TAG, "On handle intent");
        mCompleted = false;
        final ArrayList<UploadItem> itemsToUpload = intent.getParcelableArrayListExtra("items");

        // An empty or missing list ends this start before the builder and manager are set, so
        // the notification callbacks must not run for such a start. IntentService stops itself
        // once no start is left, so starts still queued behind it are handled.
        if(itemsToUpload == null || itemsToUpload.size() == 0) {
            SyncApplication.log(TAG, "No items passed to service");
            return;
        }

        mContext = getApplicationContext();
        final Intent foreGroundIntent = new Intent(getApplicationContext(), NotificationActionReceiver.class);
        foreGroundIntent.setAction("com.dalvetec.mobileapp.receiver.BG_UPLOAD_CANCEL");
        // Tapping the notification broadcasts the BG_UPLOAD_CANCEL action to
        // NotificationActionReceiver; with request code 10 and FLAG_UPDATE_CURRENT, each start
        // updates the same PendingIntent.
        final PendingIntent action = PendingIntent.getBroadcast(
                getApplicationContext(),
                10,
                foreGroundIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Each start with items replaces mBuilder, so the listener methods draw on the builder
        // from the latest such start.
        mBuilder = new NotificationCompat.Builder(mContext, mBGUploadChannelID)
                .setSmallIcon(R.drawable.notification)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(action);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        for (int i = 0; i < itemsToUpload.size(); i++) {
            final UploadItem item = itemsToUpload.get(i);
            // Going through File turns a relative path into an absolute one against the working
            // directory.
            File file = new File(item.getAbsolutePath());
            SyncUploadManager.getInstance().createUploadTask(file.getAbsolutePath(), item.getName(), item.getSyncId());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "On Destroy");
        shouldContinue = true;
        mCompleted = false;
        NativeApi.spawnBackgroundUploadThread(null);
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "onComplete");
        mCompleted = true;
        try {
            // A JSONException from the purge is only logged, and mCompleted stays true.
            NativeApi.uploadPurgeBatch("multi-upload");
        } catch(JSONException e) {
            SyncApplication.log(TAG, "Failed to purge batch ", e);
        }

    }

    @Override
    public void uploadAllCompleted() {
        // A full, determinate bar; setOngoing(false) lets the user dismiss the finished
        // notification.
        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentTitle(mContext.getString(R.string.progress_upload_multi_completed_title));
        mBuilder.setOngoing(false);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    @Override
    public void uploadFailed() {
        mBuilder.setProgress(0, 100, false);
        mBuilder.setContentTitle(mContext.getString(R.string.progress_upload_multi_failed_title));
        mBuilder.setOngoing(false);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    @Override
    public void updateProgress() {
        // The title is formatted with the manager's running count at the moment of the call.
        mBuilder.setContentTitle(mContext.getString(R.string.progress_upload_manager_title,
               SyncUploadManager.getInstance().getRunningCount()));
        mBuilder.setContentText(mContext.getString(R.string.progress_upload_manager_text));
        mBuilder.setOngoing(false);

        mNotificationManager.notify(mId, mBuilder.build());
    }
}
