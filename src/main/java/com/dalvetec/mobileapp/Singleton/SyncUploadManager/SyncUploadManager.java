package com.dalvetec.mobileapp.Singleton.SyncUploadManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.SyncUploadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.services.BackgroundUploadWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each task is keyed by its file's absolute path in one of three states: running, error or
 * waiting. Each state has a map plus a key list. The list gives the order that index-based lookups
 * and adapter positions depend on. Any change that touches both a map and its list must hold
 * mTaskLock so the two stay in step.
 */
public class SyncUploadManager implements SyncUploadTask.SyncFileUploadListener  {
    private String TAG = this.getClass().getSimpleName();

    // Singleton instance of SyncUploadManager
    private static SyncUploadManager INSTANCE;

    // Application context
    private Context ctx;

    private static String uploadTempDirName = "upload-payload";
    private File uploadTempDir;

    // Progress of the upload in percentage, with the complete path of
    // the file as the key. Currently only used when notification is shown
    // for upload.
    private ConcurrentHashMap<String, Integer> mUploadProgress =
            new ConcurrentHashMap<String, Integer>();

    // Running upload tasks, with the complete path of the file as the
    // key
    private ConcurrentHashMap<String, SyncUploadTask> mRunningTasks =
            new ConcurrentHashMap<String, SyncUploadTask>();
    private ConcurrentHashMap<String, SyncUploadTask> mErrorTasks =
            new ConcurrentHashMap<String, SyncUploadTask>();

    /**
     * The key lists keep the tasks in a fixed order, so that a task can be
     * looked up by its list index.
     */
    private List<String> mRunningKeys = Collections.synchronizedList(new ArrayList<String>());
    private List<String> mErrorKeys = Collections.synchronizedList(new ArrayList<String>());

    // Waiting tasks, with the complete path of the file as the key.
    // For more information on its usage, see taskWaiting().
    private ConcurrentHashMap<String, SyncUploadTask> mWaitingTasks =
            new ConcurrentHashMap<String, SyncUploadTask>();
    private List<String> mWaitingKeys = Collections.synchronizedList(new ArrayList<String>());

    // To keep track of upload retry counts, with the complete path of the file as the key.
    private ConcurrentHashMap<String, Integer> mRetryCountMap =
            new ConcurrentHashMap<String, Integer>();

    // To sync/protect a series of these tasks' group operation. For operations on a single
    // ConcurrentHashMap, using it alone should be okay.
    private final Object mTaskLock = new Object();

    // Task executor service for the upload tasks.
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private ExecutorService mExecutorService;
    private static final int KEEP_ALIVE_TIME = 3;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int MAX_RETRY_COUNT = 3;
    private final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<Runnable>();

    // Upload notification builder and listener
    private Notification.Builder mUploadNotificationBuilder;
    private NotificationManager mNotificationManager;
    private SyncUploadNotificationListener mNotificationlistener;
    private SyncUploadManagerAdapterListener mAdapterListener;

    private String NOTIFICATION_CHANNEL_ID = "BGUpChannel";

    // The intent to be invoked when the upload notification is clicked
    private Intent mNotificationClickedIntent;


    // Used for delayed uploads
    private Date mUploadsPauseBefore = new Date();
    // In seconds.
    private int mUploadPauseTime = 2;


    /**
     * Get the instance of SyncUploadManager
     *
     * @return An instance of SyncUploadManager.
     */
    public synchronized static SyncUploadManager getInstance() {
        if ( INSTANCE == null ) {
            INSTANCE = new SyncUploadManager();
            INSTANCE.setUploadTempDir();
            INSTANCE.setExecutor();
        }
        return INSTANCE;
    }

    /**
     * Set the executor for the task execution.
     */
    private void setExecutor() {
        // With an unbounded LinkedBlockingQueue the pool never grows past the core size. Extra
        // tasks queue instead of starting threads up to the maximum.
        mExecutorService = new ThreadPoolExecutor(
                NUMBER_OF_CORES,       // Initial pool size
                NUMBER_OF_CORES * 2,   // Max pool size (handles bursts)
                KEEP_ALIVE_TIME,       // Keep-alive time for idle threads
                KEEP_ALIVE_TIME_UNIT,  // Time unit
                mTaskQueue             // Task queue to hold pending tasks
        );
    }

    /**
     * Set the application context.
     * @param context The context.
     */
    public void setCtx(Context context){
        this.ctx = context;
        setNotification();
    }

    /**
     * Set the notification
     */
    private void setNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Sync Upload Service", NotificationManager.IMPORTANCE_DEFAULT);
            // Passing null sound silences notifications on this channel.
            notificationChannel.setSound(null,null);
            mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mUploadNotificationBuilder = new Notification.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle("Uploading...")
                    .setStyle(new Notification.BigTextStyle())
                    .setContentText("");

            // Set the intent to be invoked when the notification is clicked,
            // which opens MainActivity.
            mNotificationClickedIntent = new Intent(ctx, MainActivity.class);
            mNotificationClickedIntent.putExtra("from_notification", true);
            mNotificationClickedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            // Android 12+ requires the mutability flag to be set explicitly.
            int flag;
            // S and newer get FLAG_MUTABLE; older versions use FLAG_ONE_SHOT, so the intent there
            // can be used only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flag = PendingIntent.FLAG_MUTABLE;
            else
                flag = PendingIntent.FLAG_ONE_SHOT;

            PendingIntent contentIntent =
                    PendingIntent.getActivity(ctx, 0,
                            mNotificationClickedIntent, flag);
            mUploadNotificationBuilder.setContentIntent(contentIntent);

            mUploadNotificationBuilder.build();
        }
    }

    public Notification.Builder getNotificationBuilder(){
        return mUploadNotificationBuilder;
    }

    public NotificationManager getNotificationManager(){
        return mNotificationManager;
    }

    public Intent getNotificationClickedIntent(){
        return mNotificationClickedIntent;
    }

    /**
     * Callback when an upload completes.
     * @param realFile The complete path of the file.
     */
    @Override
    public void UploadCompleted(String realFile) {
        boolean isAllUploaded = false;

        // Remove the upload task once it is completed.
        synchronized (mTaskLock) {
            mRunningTasks.remove(realFile);
            mRunningKeys.remove(realFile);

            if ( mRunningTasks.size() == 0 ) {
                isAllUploaded = true;
            }
        }


        // Update the upload notification progress, and inform the
        // adapter.
        if ( mNotificationlistener != null ) {
            mNotificationlistener.updateProgress();
            if ( isAllUploaded ) {
                mNotificationlistener.uploadAllCompleted();
            }
        }


        if ( mAdapterListener != null ) {
            mAdapterListener.taskCompleted();
        }

        SyncApplication.logwrite(TAG, "task done `" + realFile + "` remove real file");

        File fileToRemove = new File(realFile);
        fileToRemove.delete();
    }

    /**
     * Callback to update the upload progress of a task.
     * @param realFile The complete path of the file.
     * @param percentage The upload progress.
     */
    @Override
    public void updateProgress(String realFile, int percentage) {
        // Progress is recorded only while a notification listener exists. getProgress then throws
        // a NullPointerException for a key that was never recorded.
        if ( mNotificationlistener != null ) {
            mUploadProgress.put(realFile, percentage);
        }

        // Update the current upload fragment, if exists.
        if ( mAdapterListener != null ) {
            // The index is -1 if the task has already left the running list.
            int taskIndex = mRunningKeys.indexOf(realFile);
            mAdapterListener.updateProgress(taskIndex);
        }
    }

    /**
     * Inform the manager that the notification listener has changed.
     */
    public void setUploadNotificationListener(SyncUploadNotificationListener listener) {
        mNotificationlistener = listener;
    }

    /**
     * Inform the manager that the adapter listener has changed.
     */
    public void setUploadAdapterListener(SyncUploadManagerAdapterListener listener) {
        mAdapterListener = listener;
    }

    /**
     * Get the upload temp directory.
     * @return The upload temp directory.
     */
    public File getTempDir() {
        return uploadTempDir;
    }

    /**
     * Only deletes temp files whose paths are not a key in any task state. The check runs under
     * mTaskLock so no task can change state partway through the scan.
     */
    public void clearCache() {
        final File[] files = uploadTempDir.listFiles();
        if (files == null) {
            return;
        }

        synchronized (mTaskLock) {
            for (final File file : files) {
                String realFile = file.getAbsolutePath();
                if (!mRunningTasks.containsKey(realFile) &&
                    !mWaitingTasks.containsKey(realFile) &&
                    !mErrorTasks.containsKey(realFile)) {
                    Log.d(TAG, "Clear upload temp file " + realFile);
                    file.delete();
                } else {
                    Log.d(TAG, "Skip clearing in-use upload temp file " + realFile);
                }
            }
        }
    }

    /**
     * Set up the upload temp directory.
     */
    private void setUploadTempDir() {
        try {
            JSONObject results =  NativeApi.getCachePath();

            String cache_dir = results.getString("cachedir");
            uploadTempDir = new File(cache_dir, uploadTempDirName);
            // mkdirs returns false when the directory already exists too, so this message also
            // appears on every later start.
            if ( !uploadTempDir.mkdirs()) {
                SyncApplication.logwrite(TAG, "Failed to make upload temp dir.");
            }
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to set upload temp dir. " + e.toString());
        }
    }

    public int getRunningCount(){
        return mRunningTasks.size();
    }
    public int getErrorCount(){
        return mErrorTasks.size();
    }
    public int getWaitingCount(){
        return mWaitingTasks.size();
    }
    public int getAllCount(){
        // Waiting tasks are left out of this total.
        return getErrorCount() + getRunningCount();
    }

    public void clearAllErrorTasks(){
        synchronized (mTaskLock) {
            mErrorKeys.clear();
            mErrorTasks.clear();
        }
    }

    /**
     * restartErrorTask removes the entry from mErrorTasks while the loop iterates over it.
     * ConcurrentHashMap iterators tolerate that change without throwing.
     */
    public void restartAllErrorTasks(){
        for (SyncUploadTask task : mErrorTasks.values()) {
            restartErrorTask(task);
        }
    }

    public void clearAllWaitingTasks(){
        synchronized (mTaskLock) {
            mWaitingKeys.clear();
            mWaitingTasks.clear();
        }


    }


    /**
     * Inform the manager that this task has failed.
     * @param realFile The complete path of the file of this task.
     */
    public void taskFailed(String realFile, String errMsg) {
        synchronized (mTaskLock) {
            SyncUploadTask task = mRunningTasks.get(realFile);
            if ( task != null ) {
                mRunningTasks.remove(realFile);
                mRunningKeys.remove(realFile);
                mErrorKeys.add(realFile);
                mErrorTasks.put(realFile, task);
            }
        }

        // Let the adapter know and show the error message
        if ( mAdapterListener != null ) {
            mAdapterListener.taskCompleted();
            mAdapterListener.showErrmsg(errMsg);
        }
    }

    /**
     * The old task is cancelled and removed under the lock. Its file, label and pid are copied
     * first so a new task can be created after the lock is released. A path that is not running is
     * ignored.
     */
    public void restartMissingBlobChunkTask(String realFile) {
        SyncUploadTask task = null;
        String fname, bname;
        long deployment_pid;

        synchronized (mTaskLock) {
            task = mRunningTasks.get(realFile);
            if (task == null) {
                return;
            }
            task.cancelTask();
            mRunningTasks.remove(realFile);
            mRunningKeys.remove(realFile);
            mUploadProgress.remove(realFile);

            fname = task.getRealFile();
            bname = task.getLabel();
            deployment_pid = task.getPid();
        }

        // Start the upload again with a new task.
        createUploadTask(fname, bname, deployment_pid);
    }

    /**
     * Inform the manager that this task should be put into the waiting
     * queue.
     *
     * This typically happens when the upload server is overloaded.
     *
     * @param realFile The complete path of the file of this task.
     */
    public void taskWaiting(String realFile) {
        synchronized (mTaskLock) {
            SyncUploadTask task = mRunningTasks.get(realFile);
            if ( task != null ) {
                mRunningTasks.remove(realFile);
                mRunningKeys.remove(realFile);
                mWaitingKeys.add(realFile);
                mWaitingTasks.put(realFile, task);
            }
        }

        if ( mAdapterListener != null ) {

            mAdapterListener.taskCompleted();
        }
    }

    /**
     * Remove a specific error task from the error task list.
     * @param realFile The complete path of the file of this task.
     */
    public void removeErrorTask(String realFile) {
        synchronized (mTaskLock) {
            mErrorTasks.remove(realFile);
            mErrorKeys.remove(realFile);
        }

        if ( mAdapterListener != null ) {
            mAdapterListener.taskCompleted();
        }
    }

    /**
     * Restart a specific error task.
     * @param task The error upload task
     */
    public void restartErrorTask(SyncUploadTask task) {
        // Fields are read and the entry removed under the lock. createUploadTask takes the lock
        // again itself, so it is called after this block ends.
        String fname, bname;
        long deployment_pid;
        synchronized (mTaskLock) {
            fname =  task.getRealFile();
            bname = task.getLabel();
            deployment_pid = task.getPid();
            mErrorTasks.remove(fname);
            mErrorKeys.remove(fname);
        }

        // Start the upload again with a new task.
        createUploadTask(fname, bname, deployment_pid );

        if ( mAdapterListener != null ) {
            mAdapterListener.taskCompleted();
        }
    }

    /**
     * Restart a specific waiting task.
     * @param task The waiting upload task
     */
    public void restartWaitingTask(SyncUploadTask task) {
        String fname, bname;
        long deployment_pid;
        synchronized (mTaskLock) {
            fname =  task.getRealFile();
            bname = task.getLabel();
            deployment_pid = task.getPid();
            mWaitingTasks.remove(fname);
            mWaitingKeys.remove(fname);
        }

        // Start the upload again with a new task.
        createUploadTask(fname, bname, deployment_pid );

        if ( mAdapterListener != null ) {
            mAdapterListener.taskCompleted();
        }
    }

    /**
     * Get a specific upload task from the running task list.
     * @param index The index of the running task.
     * @return The upload task.
     */
    public SyncUploadTask getRunningTask(int index) {
        synchronized (mTaskLock) {
            if ((index >= 0) && (index < mRunningKeys.size())) {
                String key = mRunningKeys.get(index);
                return mRunningTasks.get(key);
            }

            return null;
        }
    }

    /**
     * Get a specific upload task from the error task list.
     * @param index The index of the error task.
     * @return The upload task.
     */
    public SyncUploadTask getErrorTask(int index) {
        synchronized (mTaskLock) {
            if ((index >= 0) && (index < mErrorKeys.size())) {
                String key = mErrorKeys.get(index);
                return mErrorTasks.get(key);
            }

            return null;
        }
    }

    /**
     * Get a specific upload task from the waiting task list.
     * @param index The index of the waiting task.
     * @return The upload task.
     */
    public SyncUploadTask getWaitingTask(int index) {
        synchronized (mTaskLock) {
            if ((index >= 0) && (index < mWaitingKeys.size())) {
                String key = mWaitingKeys.get(index);
                return mWaitingTasks.get(key);
            }
            return null;
        }
    }

    /**
     * Get a specific upload task from the running or error task list.
     * @param key The complete path of the file of the task.
     * @return The upload task.
     */
    public SyncUploadTask getTask(String key) {
        // Waiting tasks are never found here.
        SyncUploadTask task = mRunningTasks.get(key);
        if ( task == null ) {
            task = mErrorTasks.get(key);
        }

        return task;
    }


    /**
     * Get the upload progress of a specific upload task.
     * @param key The complete path of the file of the task.
     * @return The upload progress, in percentage.
     */
    public int getProgress(String key) {
        return mUploadProgress.get(key).intValue();
    }

    /**
     * Cancel a specific task.
     * @param key The complete path of the file of the task.
     */
    public void cancelTask(String key) {
        synchronized (mTaskLock) {
            SyncUploadTask task = mRunningTasks.get(key);
            if ( task != null ) {
                task.cancelTask();
                mRunningTasks.remove(key);
                mRunningKeys.remove(key);
                mUploadProgress.remove(key);
            }

            // Error entries are removed even when no running task matched. Waiting entries are
            // left in place.
            mErrorKeys.remove(key);
            mErrorTasks.remove(key);
        }
        if ( mAdapterListener != null ) {
            mAdapterListener.taskCompleted();
        }
    }

    /**
     * Put the upload task into the upload queue.
     *
     * @param realFile       The complete path of the file to upload
     * @param label          The label of the upload
     * @param deployment_pid The pid passed to the upload task
     */
    public void createUploadTask(String realFile, String label, long deployment_pid) {
        // Registering an existing path overwrites its map entry, but the key list gains a second
        // copy of it.
        SyncUploadTask task = new SyncUploadTask(realFile, label, deployment_pid);
        task.setUploadListener(this);
        synchronized (mTaskLock) {
            mRunningTasks.put(realFile, task);
            mRunningKeys.add(realFile);
        }

        if ( mNotificationlistener != null ) {
            mNotificationlistener.updateProgress();
        }
        if ( mAdapterListener != null ) {
            mAdapterListener.taskCompleted();
        }

        // The task is registered before it is executed, so its callbacks always find it in the
        // running state.
        task.executeOnExecutor(mExecutorService);
    }

    public void createBackgroundUploadWorks(ArrayList<UploadItem> list) {
        try {
            ArrayList<String> shortJsonList = new ArrayList<>();
            for (UploadItem item : list) {
                shortJsonList.add(item.toShortJSON());
            }
            // Each item goes in as its short JSON string. WorkManager rejects input Data above its
            // size limit with IllegalStateException; the list is then split into halves, and a
            // single item that still does not fit is only logged.
            String[] items = shortJsonList.toArray(new String[shortJsonList.size()]);
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putStringArray(BackgroundUploadWorker.PARA_ITEMS, items);
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackgroundUploadWorker.class)
                    .setInputData(dataBuilder.build())
                    .build();
            WorkManager.getInstance(ctx).enqueue(workRequest);
        } catch (IllegalStateException e) {
            SyncApplication.log(TAG, "Work manager process: IllegalStateException", e);
            if (list.size() < 2) {
                return;
            }
            int half = list.size() / 2;
            createBackgroundUploadWorks(new ArrayList<>(list.subList(0, half)));
            createBackgroundUploadWorks(new ArrayList<>(list.subList(half, list.size())));
        }
    }

    /**
     * Sets the pause deadline to now plus mUploadPauseTime * 2^(retryCount-1) seconds. With the
     * default of 2, retryCount 1 gives 2s and 6 gives 64s. retryCount 0 makes the shift count -1,
     * which Java masks to 31, so the shift yields a negative int and the deadline lands in the
     * past.
     */
    private void delayUploadsDueToServerOverload(int retryCount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, mUploadPauseTime << (retryCount - 1));
        mUploadsPauseBefore = calendar.getTime();
    }

    private boolean needsToDelayUpload() {
        Date currentTime = Calendar.getInstance().getTime();
        return mUploadsPauseBefore.after(currentTime);
    }

    /**
     * Codes 525/526 set the longest pause, 504 the shortest, and 220-229 scale the pause by how
     * far the code is above 220. Any other code leaves an earlier deadline in place, so a task can
     * still be moved to waiting while that pause lasts.
     */
    public void handleUploadResponseCode(int responseCode, String realFile) {
        if(responseCode == 525 || responseCode == 526) {
            delayUploadsDueToServerOverload(6);
        } else if (responseCode == 504) {
            delayUploadsDueToServerOverload(1);
        } else if (responseCode >= 220 && responseCode < 230) {
            delayUploadsDueToServerOverload(responseCode - 220);
        }

        // Put this task into the waiting queue.
        if (needsToDelayUpload()) {
            taskWaiting(realFile);
        }
    }

    /*
    * Called before a task is to be retried.
    *
    * Return true if the retry count doesn't exceed the maximum.
    * Otherwise return false.
    * */
    public boolean shouldRetry(String newRealFile) {
        Integer retryCount = 0;
        if (mRetryCountMap.get(newRealFile) != null) {
            retryCount = mRetryCountMap.get(newRealFile);
        }

        SyncApplication.log(TAG, newRealFile + " upload retry count: " + retryCount);

        if (retryCount < MAX_RETRY_COUNT) {
            ++retryCount;
            mRetryCountMap.put(newRealFile, retryCount);
            return true;
        } else {
            mRetryCountMap.remove(newRealFile);
            return false;
        }
    }

    public interface SyncUploadManagerAdapterListener {
        void updateProgress(int taskIndex);
        void taskCompleted();
        void showErrmsg(String title);
    }

    /**
     * The listener for the upload notification.
     * The upload task runs in the background.
     */
    public interface SyncUploadNotificationListener {
        /**
         * Inform the listener that updating of the progress is needed.
         */
        void updateProgress();

        /**
         * Inform the listener that all the upload tasks are completed.
         */
        void uploadAllCompleted();

        /**
         * Inform the listener that the upload task is failed.
         */
        void uploadFailed();
    }
}
