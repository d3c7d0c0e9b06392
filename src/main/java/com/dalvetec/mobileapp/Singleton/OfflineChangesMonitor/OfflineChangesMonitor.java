/*
 * Watches the folders of files kept offline and, when a name ending in "tmp" is deleted inside
 * one, reloads that item from NativeApi and queues an upload of the file named after it. Observers
 * are kept in two maps keyed by file sync id. One map is for observers added by
 * addOfflineFileObserver and the other for those added by addOfflineFileInFolderObserver.
 * Registration and every start or stop of watching run as tasks on one SerialExecutor, so they
 * happen one at a time in the order they were submitted. Uploads go through SyncUploadManager on
 * Android O and later, and otherwise through a started service, which needs setContext to have
 * been called first.
 */
package com.dalvetec.mobileapp.Singleton.OfflineChangesMonitor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.BackgroundUpload;
import com.dalvetec.mobileapp.services.NewBackgroundUpload;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class OfflineChangesMonitor {

    private String TAG = getClass().getSimpleName();
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static OfflineChangesMonitor INSTANCE;
    /**
     * Holds observers of the folder <offlinedir>/offline/<fileSyncid>, and is the map that
     * startMonitoringOfflineFiles and stopMonitoringOfflineFiles iterate.
     */
    private Map<Long, FileObserver> mOfflineFileObservers = new HashMap<>();
    /**
     * Holds observers of <offlinedir>/offline/<parentSyncid>/<fileSyncid>, keyed by the file's
     * sync id.
     */
    private Map<Long, FileObserver> mOfflineFolderObservers = new HashMap<>();
    /**
     * Map writes and map iteration both happen inside tasks on this queue, so they never run at
     * the same time as each other.
     */
    private SerialExecutor mProcessingQueue = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    private Context mContext;

    /**
     * Synchronized so that two threads making the first call at the same moment still get one
     * instance.
     */
    public static synchronized OfflineChangesMonitor getInstance(){
        if(INSTANCE == null){
            INSTANCE = new OfflineChangesMonitor();
        }
        return INSTANCE;
    }

    public void setContext(Context context){
        mContext = context;
    }

    /**
     * Queued behind earlier registrations, so observers added just before this call are already in
     * the map when it runs.
     */
    public void startMonitoringOfflineFiles(){
        mProcessingQueue.execute(new Runnable() {
            @Override
            public void run() {
                for(FileObserver observer : mOfflineFileObservers.values()){
                    observer.startWatching();
                }
            }
        });
    }

    public void stopMonitoringOfflineFiles(){
        mProcessingQueue.execute(new Runnable() {
            @Override
            public void run() {
                for(FileObserver observer : mOfflineFileObservers.values()){
                    observer.stopWatching();
                }
            }
        });
    }

    /**
     * Wraps the file in a one-item list tagged "multi-upload" with the item's parent id, which is
     * the shape both upload paths take.
     */
    public void updateOfflineFile(WebPath item, File uploadPath){
        UploadItem updatedItem = new UploadItem(uploadPath, "multi-upload", item.getPid());
        ArrayList<UploadItem> itt = new ArrayList<>();
        itt.add(updatedItem);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SyncUploadManager.getInstance().createBackgroundUploadWorks(itt);
        } else {
            Intent intent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(mContext, NewBackgroundUpload.class);
            } else {
                intent = new Intent(mContext, BackgroundUpload.class);
            }
            intent.putParcelableArrayListExtra("items", itt);

            // Uses mContext, so on these versions setContext must have run before this call.
            mContext.startService(intent);
        }
    }

    /**
     * For example, with offlinedir "/d", parent 12 and file 34, this watches /d/offline/12/34.
     * Deleting "a.tmp" there then uploads /d/offline/12/34/<item name>.
     */
    public void addOfflineFileInFolderObserver(final long fileSyncid, final long parentSyncid){
        try {
            // If the native result lacks "offlinedir", a JSONException reaches the outer catch and
            // no observer is registered.
            String offlineRoot = NativeApi.getofflineDir().getString("offlinedir");
            String offlineRootFolder = "offline";
            File offlineFolder = new File(offlineRoot, offlineRootFolder);
            File parentOfflineFolder = new File(offlineFolder, String.valueOf(parentSyncid));
            File offlineFile = new File(parentOfflineFolder, String.valueOf(fileSyncid));
            String topFolderPath = offlineFile.getAbsolutePath();
            FileObserver offlineFileObserver = new FileObserver(topFolderPath) {
                @Override
                public void onEvent(final int event, final String path) {
                    // FileObserver can pass a null path for some events, and those are ignored.
                    if (path != null) {
                        // The event is a bit mask, so DELETE is tested with & rather than ==, and
                        // the name must end in "tmp".
                        if((event & FileObserver.DELETE) != 0 && path.endsWith("tmp")){
                            SyncApplication.logwrite(TAG, "tmp file is deleted. Offline file is saved. Trigger upload." + offlineFile.getAbsolutePath());
                            try {
                                // The item is read fresh from the native store on every event, so
                                // a rename since registration is picked up; an id of 0 or less
                                // skips the upload.
                                WebPath item = new WebPath(NativeApi.getPathInfo(fileSyncid));
                                if(item.getSyncId() > 0){
                                    File newUploadFile = new File(offlineFile, item.getName());
                                    updateOfflineFile(item, newUploadFile);
                                }
                            } catch (JSONException e) {
                                // The return ends only this event; the observer keeps watching.
                                SyncApplication.logwrite(TAG, "Update Offline file failed. File does not exist in db " + fileSyncid);
                                return;
                            }
                        }
                    }
                }
            };
            // The observer is stored under fileSyncid on the serial queue, replacing any earlier
            // entry for that id, and starts watching only when this task runs.
            mProcessingQueue.execute(new Runnable() {
                @Override
                public void run() {
                    mOfflineFolderObservers.put(fileSyncid, offlineFileObserver);
                    offlineFileObserver.startWatching();
                }
            });
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "failed to schedule offline changes job " + e.toString());
        }
    }

    public void addOfflineFileObserver(final long fileSyncid){
        try {
            String offlineDir = NativeApi.getofflineDir().getString("offlinedir");
            String topFolder = "offline";
            File offlineTopFolder = new File(offlineDir, topFolder);
            File offlineFileFolder = new File(offlineTopFolder, String.valueOf(fileSyncid));
            String topFolderPath = offlineFileFolder.getAbsolutePath();
            FileObserver offlineFileObserver = new FileObserver(topFolderPath) {

                @Override
                public void onEvent(final int event, String path) {
                    if (path != null) {
                        // Built from the event path only for the log line; the upload target below
                        // comes from the item's stored name.
                        final File uploadFile = new File(offlineFileFolder, path);
                        if((event & FileObserver.DELETE) != 0 && path.endsWith("tmp")){
                            SyncApplication.logwrite(TAG, "tmp file is deleted. Offline file is saved. Trigger upload." + uploadFile.getAbsolutePath());
                            try {
                                WebPath item = new WebPath(NativeApi.getPathInfo(fileSyncid));
                                if(item.getSyncId() > 0){
                                    File newUploadFile = new File(offlineFileFolder, item.getName());
                                    updateOfflineFile(item, newUploadFile);
                                }
                            } catch (JSONException e) {
                                SyncApplication.logwrite(TAG, "Update Offline file failed. File does not exist in db " + fileSyncid);
                                return;
                            }
                        }
                    }
                }
            };
            mProcessingQueue.execute(new Runnable() {
                @Override
                public void run() {
                    mOfflineFileObservers.put(fileSyncid, offlineFileObserver);
                    offlineFileObserver.startWatching();
                }
            });
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "failed to schedule offline changes job " + e.toString());
        }
    }

    /**
     * Runs submitted tasks one after another on the wrapped executor, with active null meaning
     * nothing is running.
     */
    class SerialExecutor implements Executor {
        final Queue<Runnable> tasks = new ArrayDeque<>();
        final Executor executor;
        Runnable active;

        SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        /**
         * Shares the object lock with scheduleNext, so the queue and active change together. A
         * task submitted while idle starts at once; otherwise it waits its turn.
         */
        public synchronized void execute(final Runnable r) {
            tasks.add(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        // In finally so that a task that throws still hands off to the next one
                        // and the chain does not stall.
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the queue is empty, poll returns null and sets active to null, so the next
            // execute restarts the chain.
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }
}
