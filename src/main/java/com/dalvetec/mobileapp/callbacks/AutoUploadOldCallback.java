/*
 * Reports native camera upload progress as a file-count notification. It handles the same JSON
 * "status" values as AutoUploadCallback but does not touch AutoUploadManager or
 * CameraUploadOrganizer. progress shows a disabled title and returns 1 once UploadIntentService
 * should stop, and returns 0 for every other message, whether it was handled, unknown or
 * unparsable. The compat builder is created in the constructor, and every update reposts
 * notification id 0.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.NativeCallback;
import com.dalvetec.mobileapp.services.UploadIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUploadOldCallback implements NativeCallback {
    private NotificationManager mNotificationManager;
    /**
     * Fixed id 0, so updates replace one notification; it differs from the id AutoUploadCallback
     * uses, so the two notifications do not overwrite each other.
     */
    private final int mId = 0;
    private NotificationCompat.Builder mBuilder;
    private Context mContext;
    private String TAG = getClass().getSimpleName();

    public AutoUploadOldCallback(Context context) {
        mContext = context;
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int progress(String msg) {
        // Stopping here only updates the notification and returns 1; this class does not abort the
        // native upload itself.
        if (UploadIntentService.shouldStop()) {
            SyncApplication.log(TAG, "The service was told to stop, return a non-zero for progress callback");
            mBuilder.setContentTitle(mContext.getString(R.string.feedback_cameraupload_disabled));
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mId, mBuilder.build());
            return 1;
        }
        try {
            JSONObject json = new JSONObject(msg);
            String status = json.getString("status");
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

        SyncApplication.log(TAG, "Camera upload encountered an error" + json.toString());
    }


    private void batchFinished(JSONObject json) throws JSONException {
        int filesDone = json.getInt("batch_files_done");
        Log.d(TAG,"batchFinished " +filesDone);
        // With zero finished files nothing is shown and finished jobs are not purged.
        if (filesDone > 0) {
            mBuilder.setContentTitle(mContext.getString(R.string.feedback_cameraupload_done_title,filesDone));
            mBuilder.setContentText(mContext.getString(R.string.feedback_cameraupload_done));
            mBuilder.setProgress(100, 100, false);
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mId, mBuilder.build());
            NativeApi.autoUploadPurgeDoneJobs();
        } else {
            Log.d(TAG,"Finished with 0 items");
        }
    }

    private void updateState(JSONObject json) throws JSONException {
        // Total files in the batch, done plus to-do plus failed: for example, 2 + 6 + 0 = 8.
        int doneCount = json.getInt("batch_files_done")+
                json.getInt("batch_files_todo") +
                json.getInt("batch_files_err");

        if (doneCount > 0) {
            mBuilder.setContentTitle(mContext.getString(R.string.progress_cameraupload_title,json.getInt("batch_files_done"),doneCount));
            mBuilder.setContentText(mContext.getString(R.string.progress_cameraupload_msg, json.getString("label")));
            // The bar measures files, not bytes: with 2 of 8 done it sits at 2/8, and the title
            // shows 2 of 8 rather than the done + 1 used by AutoUploadCallback.
            mBuilder.setProgress(doneCount, json.getInt("batch_files_done"), false);
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mId, mBuilder.build());
        } else {
            Log.d(TAG,"Update state with total of 0, cancel");
        }
    }

}
