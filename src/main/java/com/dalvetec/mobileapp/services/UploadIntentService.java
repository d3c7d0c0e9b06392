/*
 * Runs camera auto-upload as a long-lived service. onCreate starts a native background upload
 * thread with a callback (a notification-based one and a foreground notification on Android O and
 * above) and registers a MediaStore images observer. onHandleIntent then loops: it asks
 * UploadUtils for the upload list, then waits on the shared Lock for up to a minute or until the
 * observer notifies it. The static shouldContinue flag, set through setShouldContinue, ends the
 * loop. onDestroy unregisters the observer, pauses and clears the native thread, and resets the
 * flag so the next start runs again.
 */
package com.dalvetec.mobileapp.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.AutoUploadCallback;
import com.dalvetec.mobileapp.callbacks.AutoUploadOldCallback;
import com.dalvetec.mobileapp.utils.UploadUtils;

import io.sentry.android.core.SentryLogcatAdapter;

public class UploadIntentService extends IntentService {

    private String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Static and volatile so code outside the service instance can stop the loop; it is read and
     * written through the class-synchronized accessors below.
     */
    private static volatile boolean shouldContinue = true;
    /**
     * Shared monitor: only the worker loop waits on it and only the photo observer notifies it, so
     * a new photo cuts the one-minute wait short.
     */
    private static final Object Lock = new Object();

    /**
     * Instantiates a new IntentService.
     */
    public UploadIntentService() {
        // Used to name the worker thread, important only for debugging.
        super("task-autoupload");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        // The channel and foreground notification exist only on O and above; older versions get a
        // callback built without a notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("AutoUpChannel","Sync Camera Upload Service",NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null,null); // make no sound when notification is sent
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this,"AutoUpChannel")
                .setSmallIcon(R.drawable.notification)
                .setContentTitle("Sync Camera Upload Service")
                .setContentText("Camera Upload");

            // on Android O and above, this will put the service into foreground.
            startForeground(1, builder.build());

            NativeApi.spawnBackgroundAutoUploadThread(new AutoUploadCallback(mContext, builder, notificationManager));
        } else {
            NativeApi.spawnBackgroundAutoUploadThread(new AutoUploadOldCallback(mContext));
        }

        // start observing photos
        mContext.getContentResolver().registerContentObserver(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mPhotoObserver);
        Log.d(TAG, "onCreate");

        // Unpauses the native thread once its callback is installed; onDestroy sets it back to
        // paused before clearing the callback.
        NativeApi.pauseBackgroundAutoUploadThread(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // this will release the wake lock held by wakeful broadcast receiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

        while (!shouldStop()) {
            try {
                SyncApplication.log(TAG, "Auto upload getting list in service");
                UploadUtils.getListInService(mContext);

                // wait up to a minute or until the photo observer signals a change
                synchronized(Lock) {
                    Lock.wait(60*1000);
                }

            } catch (InterruptedException e) {
                // An interrupt returns straight out of the loop, so stopSelf below is not called
                // on this path.
                SentryLogcatAdapter.e(TAG, "InterruptedException", e);
                return;
            }
        }

        SyncApplication.log(TAG, "Should continue returned false, stopping auto upload service");
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister observe photos
        getContentResolver().unregisterContentObserver(mPhotoObserver);

        NativeApi.pauseBackgroundAutoUploadThread(true);
        NativeApi.spawnBackgroundAutoUploadThread(null);

        // Reset to true so a later start of the service does not stop at once because of a false
        // left over from setShouldContinue.
        shouldContinue = true;
        SyncApplication.log(TAG, "on Destroy is called");
    }

    // a private observer for getting notified when new photos are taken.
    private PhotosObserver mPhotoObserver = new PhotosObserver();
    private class PhotosObserver extends ContentObserver {
        PhotosObserver() {
            // A null Handler means onChange is delivered on a binder thread rather than the main
            // thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            synchronized(Lock) {
                Log.d(TAG, "signalling due to change");
                // Wakes the worker if it is waiting; a change that arrives while it is fetching
                // the list is not remembered, so that pass then waits the full minute.
                Lock.notify();
            }
        }
    }

    public synchronized static void setShouldContinue(boolean value) {
        shouldContinue = value;
    }

    public synchronized static boolean shouldStop() {
        return !shouldContinue;
    }

}
