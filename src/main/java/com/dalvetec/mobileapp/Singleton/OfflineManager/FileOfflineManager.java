/*
 * Keeps an in-memory registry of files kept offline, keyed by sync id, together with running
 * download tasks, their progress and markers for uploads in flight. downloadOfflineFile registers
 * a FileOfflineDownloadTask and becomes its listener. On completion, item info is reloaded from
 * NativeApi on a single background thread, then posted to the main thread, which records the item,
 * starts a change observer through OfflineChangesMonitor and notifies the progress listener.
 * checkOfflineFileIsLatest compares the local copy with the remote one in the background and then
 * clears the upload marker, downloads again, or uploads the local copy. A file count and total
 * size are kept alongside, changed only by loadOfflineFile and removeofflineFile.
 */
package com.dalvetec.mobileapp.Singleton.OfflineManager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.OfflineChangesMonitor.OfflineChangesMonitor;
import com.dalvetec.mobileapp.Singleton.OfflineManager.OfflineDownloadTasks.FileOfflineDownloadTask;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.WebPath;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FileOfflineManager implements FileOfflineDownloadTask.OfflineFileDownloadListener{

    private String TAG = getClass().getSimpleName();
    /**
     * Raised in loadOfflineFile for ids not yet present and lowered in removeofflineFile for ids
     * that are present.
     */
    private long totalsize = 0;
    private long totalfilecount = 0;
    private static FileOfflineManager INSTANCE;
    /**
     * offlineFileDownloadComplete is also sent after a cancel or a removal, not only after a
     * finished download.
     */
    public interface OfflineFileDownloadProgressListener{
        public void offlineFileDownloadComplete(long syncId);
        public void offlineFileDownloadFailed(long syncId);
        public void offlineFileUpdateProgress(long syncId, int progress);
    }
    OfflineFileDownloadProgressListener listener;

    /**
     * A single thread, so background checks and completion lookups run one at a time in submission
     * order; results go back through sMainHandler to the main looper.
     */
    private static final ExecutorService sBackgroundExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
    private Map<Long, WebPath> mExistingOfflines = new HashMap<>();
    private Map<Long, FileOfflineDownloadTask> mRunningTasks = new HashMap<>();

    private Map<Long, Integer> mProgress = new HashMap<>();
    /**
     * Only the presence of the key matters. It is set when a check finds the local copy newer and
     * an upload starts, and cleared when a later check reports the copy as latest.
     */
    private Map<Long, String> mUploadingOfflines = new HashMap<>();

    public static synchronized FileOfflineManager getInstance(){
        if(INSTANCE == null){
            INSTANCE = new FileOfflineManager();
        }

        return INSTANCE;
    }

    public void setProgressListener(OfflineFileDownloadProgressListener listener){
        this.listener = listener;
    }

    /**
     * Counts only ids not already present. Loading id 5 with size 100 twice leaves a count of 1
     * and a size of 100, and the second call just replaces the stored item.
     */
    public void loadOfflineFile(long syncId, WebPath item){
        if(!mExistingOfflines.keySet().contains(syncId) ){
            totalfilecount+=1;
            totalsize += item.getSize();
        }
        mExistingOfflines.put(syncId, item);
    }

    public boolean isFileOffline(long syncId){
        return mExistingOfflines.containsKey(syncId);
    }

    public boolean isFileOfflineRunning(long syncId){
        return mRunningTasks.containsKey(syncId);
    }

    /**
     * Returns 1 if offline, 2 if a download is running and 0 otherwise; an id in both maps reports
     * 1.
     */
    public int getOfflineStatus(long syncId){
        if(isFileOffline(syncId)){
            return 1;
        } else if(isFileOfflineRunning(syncId)){
            return 2;
        }
        return 0;
    }

    /**
     * Clears the task and progress even when no task exists, and reports through the same callback
     * a finished download uses.
     */
    public void cancelOfflineDownload(long syncId){
        FileOfflineDownloadTask task = mRunningTasks.get(syncId);
        if(task != null){
            task.cancel(true);
        }
        mRunningTasks.remove(syncId);
        mProgress.remove(syncId);
        if(listener != null){
            listener.offlineFileDownloadComplete(syncId);
        }
    }

    /**
     * Collects ids first and removes them afterwards, because removeofflineFile changes
     * mExistingOfflines and removing while iterating its values would throw. A failed check leaves
     * available false, so that entry is removed.
     */
    public void updatingExistingFiles(){
        ArrayList<Long> removingIds = new ArrayList<>();
        for (WebPath item : mExistingOfflines.values()){
            boolean available = false;
            try {
                available = NativeApi.offlineCheckAvailable(item.getSyncId());
            } catch (JSONException ignore) {}

            if(!available){
                removingIds.add(item.getSyncId());
            }
        }
        for (long removeid : removingIds){
            removeofflineFile(removeid);
            try {
                NativeApi.removeOfflineFile(removeid);
            } catch (JSONException ignore) { }
        }
    }

    public ArrayList<WebPath> getAllOfflineFiles(){
        ArrayList<WebPath> items = new ArrayList<>();
        for(WebPath item : mExistingOfflines.values()){
            items.add(item);
        }
        return items;
    }

    /**
     * Ignores items that are not registered. islatest 1 means current, 0 means the remote copy is
     * newer, and -1 means the local copy is newer.
     */
    public void checkOfflineFileIsLatest(final WebPath item){
        if(!mExistingOfflines.containsKey(item.getSyncId())) {
            Log.d(TAG, "Offline File not exist. " + item.getSyncId() );
            return;
        }

        sBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject offlineInfoObject = NativeApi.getoffline(item.getSyncId());
                    String offlineFilePath = offlineInfoObject.getString("offlinepath");
                    JSONObject offlineState = NativeApi.fileproviderIsLatest(item.getSyncId(), offlineFilePath);
                    int islatest = offlineState.getInt("islatest");
                    switch (islatest){
                        case 1:
                            // Clearing the marker lets a later -1 result start a new upload.
                            mUploadingOfflines.remove(item.getSyncId());
                            break;
                        case 0:
                            SyncApplication.logwrite(TAG, "Offline file is not latest, going to update");
                            // The native record is removed here on the background thread, while
                            // the map change and the new download are posted to the main thread.
                            NativeApi.removeOfflineFile(item.getSyncId());
                            sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mExistingOfflines.remove(item.getSyncId());
                                    downloadOfflineFile(item);
                                }
                            });
                            break;
                        case -1:
                            // Local offline file is newer than the remote one.
                            if(!mUploadingOfflines.containsKey(item.getSyncId())) {
                                SyncApplication.logwrite(TAG, "Local Offline file is newer than the remote one. Upload and overwrite the server version!");
                                JSONObject localOfflineInfoObject = NativeApi.getoffline(item.getSyncId());
                                String localOfflineFilePath = localOfflineInfoObject.getString("offlinepath");
                                File localOfflineFile = new File(localOfflineFilePath);
                                mUploadingOfflines.put(item.getSyncId(), "Dummy");
                                OfflineChangesMonitor.getInstance().updateOfflineFile(item, localOfflineFile);

                            }
                            break;
                    }
                } catch (JSONException err) {
                    // Any JSON failure treats the entry as stale: native state is removed, and the
                    // item is dropped and downloaded again unless a download for it is already
                    // running.
                    SyncApplication.logwrite(TAG, "Failed to check offline item is latest, clearing stale entry. " +
                            "syncId=" + item.getSyncId() + " err=" + err.getMessage());
                    try {
                        NativeApi.removeOfflineFile(item.getSyncId());
                    } catch (JSONException removeErr) {
                        SyncApplication.logwrite(TAG, "Failed to remove native offline state for syncId=" +
                                item.getSyncId() + " err=" + removeErr.getMessage());
                    }
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mExistingOfflines.remove(item.getSyncId());
                            if (!mRunningTasks.containsKey(item.getSyncId())) {
                                downloadOfflineFile(item);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Returns an empty string when the native lookup throws.
     */
    public String getofflineFilePath(long syncId){
        String offlinePath = "";
        try {
            JSONObject offlineinfoObject = NativeApi.getoffline(syncId);
            offlinePath = offlineinfoObject.getString("offlinepath");
        } catch (JSONException ignore) { }

        return offlinePath;
    }

    /**
     * Totals change only if the id was registered. Native removal is tried in any case, and the
     * listener is told the id is complete.
     */
    public void removeofflineFile(long syncId){
        if(mExistingOfflines.containsKey(syncId)){
            WebPath item = mExistingOfflines.get(syncId);
            totalsize -= item.getSize();
            totalfilecount-= 1;
        }
        try {
            NativeApi.removeOfflineFile(syncId);
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to remove offline file");
        }
        mExistingOfflines.remove(syncId);
        mRunningTasks.remove(syncId);
        if(listener != null){
            listener.offlineFileDownloadComplete(syncId);
        }
    }

    /**
     * Tasks are cancelled first; then the keys are copied, because removeofflineFile removes
     * entries from the map being walked.
     */
    public void removeAllOfflineFiles(){
        for(FileOfflineDownloadTask task : mRunningTasks.values()){
            task.cancel(true);
        }
        mRunningTasks.clear();

        ArrayList<Long> removingTasks = new ArrayList<>(mExistingOfflines.keySet());
        for (Long item : removingTasks){
            removeofflineFile(item);
        }
    }

    /**
     * Unlike loadOfflineFile, this leaves the count and size totals unchanged.
     */
    public void addOfflineFile(WebPath item){
        String offlinePath = getofflineFilePath(item.getSyncId());
        item.setFilepath(offlinePath);
        mExistingOfflines.put(item.getSyncId(), item);
        // create offline folder file observer
        OfflineChangesMonitor.getInstance().addOfflineFileObserver(item.getSyncId());
    }

    public void downloadOfflineFile(final WebPath item){

        FileOfflineDownloadTask offlineDownloadTask = new FileOfflineDownloadTask(item.getSyncId());
        offlineDownloadTask.listener = this;
        // Registered before the task starts, so getOfflineStatus reports 2 right away, and the
        // listener gets an initial progress of 0.
        mRunningTasks.put(item.getSyncId(), offlineDownloadTask);
        if(listener != null) {
            listener.offlineFileUpdateProgress(item.getSyncId(), 0);
        }
        offlineDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void OfflineFileDownloadCompleted(final long syncId) {
        sBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

                WebPath loadedItem = null;
                try {
                    JSONObject itemobj = NativeApi.getPathInfo(syncId);
                    WebPath item = new WebPath(itemobj);
                    item.setFilepath(getofflineFilePath(item.getSyncId()));
                    loadedItem = item;
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to get offline item.");
                }
                final WebPath offlineItem = loadedItem;

                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(offlineItem != null) {
                            mExistingOfflines.put(offlineItem.getSyncId(), offlineItem);
                            // create offline folder file observer
                            OfflineChangesMonitor.getInstance().addOfflineFileObserver(offlineItem.getSyncId());
                        }
                        mProgress.remove(syncId);
                        mRunningTasks.remove(syncId);
                        if(listener != null) {
                            listener.offlineFileDownloadComplete(syncId);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void updateProgress(long syncId, int progress) {
        // Keeps only the latest percentage per id; it is cleared on completion, failure or cancel.
        mProgress.put(syncId, progress);
        if(listener != null){
            listener.offlineFileUpdateProgress(syncId, progress);
        }
    }

    @Override
    public void OfflineFileDownloadFailed(long syncId) {
        mProgress.remove(syncId);
        mRunningTasks.remove(syncId);
        SyncApplication.logwrite(TAG, "Offline File failed " + syncId);
        if(listener != null){
            listener.offlineFileDownloadFailed(syncId);
        }
    }
}
