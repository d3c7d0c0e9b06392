/*
 * Turns JSON progress messages from the native camera upload into one system notification and into
 * updates to AutoUploadManager and CameraUploadOrganizer. progress first checks whether
 * UploadIntentService was told to stop. If so, it aborts the native upload and returns 1.
 * Otherwise it dispatches on the "status" field to updateState, batchFinished or batchError and
 * returns 0. The builder and notification manager are either taken from the caller or created in
 * the constructor, and every update reposts the same notification id.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.NativeCallback;
import com.dalvetec.mobileapp.services.UploadIntentService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUploadCallback implements NativeCallback {
    private NotificationManager mNotificationManager;
    /**
     * Fixed notification id, so each notify call replaces the previous camera upload notification
     * instead of adding a new one.
     */
    private final int mId = 1;
    private Notification.Builder mBuilder =null;
    private Context mContext;
    private String TAG = getClass().getSimpleName();

    public AutoUploadCallback(Context context, Notification.Builder builder, NotificationManager notificationManager) {
        mContext = context;
        // The caller's builder and manager are used only when both are given; if either is null,
        // both are created here.
        if (builder != null && notificationManager != null) {
            mBuilder = builder;
            mNotificationManager = notificationManager;
            return;
        }

        // The content intent wraps an empty Intent, and setAutoCancel removes the notification
        // when it is tapped.
        Intent intent = new Intent();
        PendingIntent pd = PendingIntent.getActivity(context, 0, intent, 0);
        mBuilder = new Notification.Builder(context, "AutoUpChannel")
                .setSmallIcon(R.drawable.notification)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setAutoCancel(true)
                .setContentIntent(pd);

        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int progress(String msg) {
        // Checked before parsing, so once a stop is requested no message is processed; the
        // returned 1 tells the native caller to stop, as the log line states.
        if (UploadIntentService.shouldStop()) {
            SyncApplication.log(TAG, "The service was told to stop, return a non-zero for progress callback");
            mBuilder.setOngoing(false);
            try {
                NativeApi.abortCameraUpload();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 1;
        }
        try {
            JSONObject json = new JSONObject(msg);
            String status = json.getString("status");
            // Any other status is ignored and parse errors are only logged; both cases still
            // return 0, so the upload continues.
            switch (status) {
                case "inprog":
                    updateState(json);   // in progress
                    break;
                case "end":
                    batchFinished(json);   // completed
                    break;
                case "error":
                    batchError(json);
                    break;
            }
        } catch (JSONException e) {
            SyncApplication.log(TAG, "Progress json exception", e);

        }
        return 0;

    }

    private void batchError(JSONObject json) throws JSONException {
        // turn off spinning wheels
        mBuilder.setOngoing(false);

        mBuilder.setContentText(mContext.getString(R.string.error_cameraupload_unknown));
        mBuilder.setOngoing(false);
        mNotificationManager.notify(mId, mBuilder.build());

        // Clears the manager's running entries and resets the camera status with an empty label
        // and thumbnail, so neither keeps showing the failed batch.
        AutoUploadManager.getInstance().removeAllFromRunning();

        SyncApplication.log(TAG, "Camera upload encountered an error" + json.toString());

        CameraUploadOrganizer.getInstance().updateCameraStatus("","");
    }


    private void batchFinished(JSONObject json) throws JSONException {
        int filesDone = json.getInt("batch_files_done");
        SyncApplication.log(TAG,"Camera Upload batchFinished " +filesDone);
        // The notification and purge happen only when at least one file finished; the camera
        // status is reset in both cases.
        if (filesDone > 0) {
            mBuilder.setContentTitle(mContext.getString(R.string.feedback_cameraupload_done_title,filesDone));
            mBuilder.setContentText(mContext.getString(R.string.feedback_cameraupload_done));
            mBuilder.setProgress(100, 100, false);
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mId, mBuilder.build());

            NativeApi.autoUploadPurgeDoneJobs();

            AutoUploadManager.getInstance().removeAllFromRunning();
        } else {
            Log.d(TAG,"Finished with 0 items or user has cancelled notification");
        }
        CameraUploadOrganizer.getInstance().updateCameraStatus("","");
    }

    private void updateState(JSONObject json) throws JSONException {
        // Despite its name, this is the batch total of done, to-do and failed files. With 3 done,
        // 5 to do and 1 failed it is 9, and the title shows file 4 of 9 because the file in
        // transfer is counted as done + 1.
        int doneCount = json.getInt("batch_files_done")+
                json.getInt("batch_files_todo") +
                json.getInt("batch_files_err");

        long total_bytes = json.getLong("total_bytes");
        long got = json.getLong("got_bytes");

        String thumbPath  = json.getString("thumbpath");
        String label = json.getString("label");

        File imgFile  = new File(thumbPath);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The thumbnail at thumbpath is decoded here and shown below as the notification's big
        // picture.
        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmOptions);

        // Hack to avoid android progressbar restrictions of int only
        if (total_bytes > 2000000000) {
            total_bytes = total_bytes/100000;
            got = got/100000;
        }

        // Runs before the total check, so the camera status follows the current file even when the
        // batch total is 0.
        CameraUploadOrganizer.getInstance().updateCameraStatus(label, thumbPath);
        SyncApplication.log(TAG, mContext.getString(R.string.progress_cameraupload_title,json.getInt("batch_files_done"),doneCount));

        if (doneCount > 0) {
            mBuilder.setContentTitle(mContext.getString(R.string.progress_cameraupload_title,json.getInt("batch_files_done")+1,doneCount));
            mBuilder.setContentText(mContext.getString(R.string.progress_cameraupload_msg, json.getString("label")));
            mBuilder.setProgress((int)total_bytes, (int)got, false);
            mBuilder.setOngoing(false);
            mBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(myBitmap));
            mNotificationManager.notify(mId, mBuilder.build());

            // The manager's current entry is updated only together with a shown notification.
            AutoUploadManager.getInstance().updateCurrentWrapper(json);
        } else {
            Log.d(TAG,"Update state with total of 0, cancel");
        }
    }

}
