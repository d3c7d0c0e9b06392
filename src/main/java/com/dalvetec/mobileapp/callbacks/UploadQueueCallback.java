/*
 * Shows native upload queue status as a system notification and signals completion through
 * OnComplete. Each onStart moves to a fresh notification id. onProgress, onEnd and renderErrMsg
 * then keep posting to that id through one shared builder, so fields set earlier stay on later
 * posts unless overwritten. On success onEnd purges the finished batch and nudges the watcher
 * thread; on error only the completion handler runs.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadQueueCallback extends NativeStatusCallback {

    private final String TAG = getClass().getSimpleName();

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyMgr;

    public interface OnComplete {
        void onComplete();
    }

    /**
     * Last notification id used; it starts at 1, so the first onStart posts under 2.
     */
    private int mNotifyId = 1;
    private OnComplete mHandler;

    public UploadQueueCallback(Context ctx, OnComplete listener) {
        super(ctx);
        mHandler = listener;
        Log.d(TAG, "UploadQueueCallback instantiated");
        mBuilder =
                new NotificationCompat.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notification);
        mBuilder.setOngoing(false);
        mNotifyId = 1;
        mNotifyMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onStart(JSONObject metadata) {
        mBuilder.setProgress(100, 0, false);
        mBuilder.setTicker("Queued upload to Sync");
        // The pre-increment stores the new id in mNotifyId, which the later calls for this batch
        // reuse.
        int notificationId = ++mNotifyId;

        mNotifyMgr.notify(notificationId, mBuilder.build());
        Log.d(TAG, "onStart called " + metadata.toString());
    }

    @Override
    protected void onProgress(JSONObject metadata) throws JSONException {
        long total_bytes = metadata.getLong("total_bytes");
        long got_bytes = metadata.getLong("got_bytes");
        // The product is computed in long before the cast. Example: 50 of 200 bytes gives 5000 /
        // 200 = 25 percent. A zero total shows 0 instead of dividing by zero.
        int percent = total_bytes > 0 ? (int)(100 * got_bytes / total_bytes) : 0;

        mBuilder.setProgress(100, percent, false);

        int files_todo = metadata.getInt("batch_files_todo");
        int files_done = metadata.getInt("batch_files_done");
        int totalfiles = files_done + files_todo;

        mBuilder.setContentTitle("Uploading " + totalfiles + " files");
        // One-based number of the file in progress: with 3 done and 2 to do, the text reads Batch
        // files 4 / 5.
        int count = files_done + 1;
        mBuilder.setContentText("Batch files " + count + " / " + totalfiles);
        mNotifyMgr.notify(mNotifyId, mBuilder.build());
    }

    @Override
    protected void onEnd(JSONObject metadata) throws JSONException {
        int files_todo = metadata.getInt("batch_files_todo");
        int files_done = metadata.getInt("batch_files_done");
        mBuilder.setContentText("Batch files " + (files_done) + " / " + (files_done + files_todo));
        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentTitle("Completed upload of " + metadata.getInt("batch_files_done"));
        mBuilder.setContentText("Done");
        mNotifyMgr.notify(mNotifyId, mBuilder.build());
        String batchname = metadata.getString("batchname");
        // clean up the batch
        NativeApi.uploadPurgeBatch(batchname);

        Log.d(TAG, "onEnd called " + metadata.toString());
        // The handler runs after the purge call and before nudgeWatcherThread.
        mHandler.onComplete();
        NativeApi.nudgeWatcherThread();
    }

    @Override
    protected void onError(ErrCode errCode, String err) {
        mHandler.onComplete();
    }


   @Override
    protected void renderErrMsg(String errMsg) {
       mBuilder.setContentTitle("An error occurred upload.");
       mBuilder.setContentText(errMsg);
       mNotifyMgr.notify(mNotifyId, mBuilder.build());
   }
}
