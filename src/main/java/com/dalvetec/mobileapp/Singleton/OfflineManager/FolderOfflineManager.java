/*
 * Tracks one offline folder, identified by a sync id: which of its files are stored offline, their
 * count and total size, which downloads are running or have failed, and a status for the table and
 * dialog views. Managers form a tree through pid, which is looked up in the factory's
 * mManagerCollection, and most changes (running tasks, failures, count deltas, status refreshes,
 * completions) are repeated up that parent chain. loadAllExistingOfflinesInDir fills the
 * known-file map and sets the loaded flag, which folderOfflineUpdate needs before it lists the
 * folder and queues FolderOfflineDownloadTask instances. Tasks report back through the listener
 * callbacks at the end of the class. Server file counts are fetched on a background thread and
 * cached in a file, so completeness can still be judged while the device is offline.
 */
package com.dalvetec.mobileapp.Singleton.OfflineManager;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.NetworkStatusManager.NetworkStatusManager;
import com.dalvetec.mobileapp.Singleton.OfflineChangesMonitor.OfflineChangesMonitor;
import com.dalvetec.mobileapp.Singleton.OfflineManager.OfflineDownloadTasks.FolderOfflineDownloadTask;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderOfflineFragment;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the download listener for every task it creates, so task callbacks arrive at the manager
 * of the folder that queued the file.
 */
public class FolderOfflineManager implements FolderOfflineDownloadTask.FolderDownloadListener {

    /**
     * Static, so a single lock guards the known-file maps of all managers at once, not just this
     * instance's map.
     */
    private static final Object ExistingOfflinesLock = new Object();
    /**
     * Loading is sticky for most transitions: setPreparing, task creation and
     * offlineFolderTasksStart keep it, while setLoading, unsetLoading, setTerminated and
     * updateStatus replace it.
     */
    public enum FolderOfflineStatus {
        Preparing,
        Running,
        Completed,
        Error,
        Terminated,
        Loading,
        ExceedLimit,
        NetworkIssue,
    }

    /**
     * Receives the sync id of the row that changed and of its parent; callers pass true for the
     * last flag only when this folder's pid is 0.
     */
    public interface OfflineFolderListener {
        public void folderOfflineUpdateProgress(long syncid, long parentsyncid, boolean refereshRoot);
    }

    private String TAG = this.getClass().getSimpleName();
    private long syncid;
    /**
     * Parent folder's sync id, used as the key into the factory's manager collection to find the
     * parent manager; a pid of 0 is reported to listeners as a root refresh.
     */
    private long pid = 0;
    /**
     * Local totals, which updateFileCount rebuilds from this folder's own files plus every child
     * manager's totals.
     */
    private long totalsize = 0;
    private long totalfilecount = 0;
    private long serverTotalSize = -1; //size got from Server
    /**
     * Stays -1 until the server reply or the cached file supplies it; isCompleted then always
     * holds, because any count is >= -1.
     */
    private long serverFilecount = -1;
    private OfflineFolderListener mAdapterlistener;
    private DialogFolderOfflineFragment.AdapterListener mDialogUpdateListener;
    private FolderOfflineManagerFactory mFactory;
    /**
     * Starts as Completed, so a new manager reads as done until a task or updateStatus changes it.
     */
    private FolderOfflineStatus mStatus = FolderOfflineStatus.Completed;
    /**
     * Keyed by file sync id and guarded by the static ExistingOfflinesLock; updateFileCount uses
     * its size as the folder's own file count.
     */
    private Map<Long, WebPath> mExistingOfflines = new HashMap<>();

    /**
     * Values are reasons: "overlimit" for this folder's own file, "childoverlimit" when passed up
     * from a child, and "failed" for a failed download.
     */
    private ConcurrentHashMap<Long, String> mFailedOfflines = new ConcurrentHashMap<>();
    /**
     * addToRunning also stores every descendant folder's tasks here, so runningCount and the
     * status checks cover the whole subtree.
     */
    private ConcurrentHashMap<Long, FolderOfflineDownloadTask> mRunningTasks = new ConcurrentHashMap<>();
    /**
     * Percent per file, stored only for this folder's own files; descendants' tasks get no entry
     * here.
     */
    private ConcurrentHashMap<Long, Integer> mProgress = new ConcurrentHashMap<>();

    /**
     * Final so it can also serve as its own lock; callers that iterate take a copy under that
     * lock.
     */
    private final ArrayList<FolderOfflineManager> mChildManagers = new ArrayList<>();
    private boolean mExceedsLimit = false;
    /**
     * Set just before the background fetch thread starts and cleared after a successful fetch, so
     * a second call does not start another thread.
     */
    private boolean mStartUpdatingServerCount = false;
    /**
     * When true, updateFileCountAndSizeFromServer fetches even if the server values are already
     * known.
     */
    private boolean mNeedUpdateServerCount = false;
    /**
     * Epoch start, so the first progress report always passes the throttle in updateProgress.
     */
    private Date mLastUpdateTime = new Date(0);
    /**
     * Keeps folderOfflineUpdate from running a second listing scan while one is in progress;
     * cleared in its finally block.
     */
    private boolean mIsUpdating = false;
    /**
     * folderOfflineUpdate skips its work until this is true; loadAllExistingOfflinesInDir sets it
     * after a full pass.
     */
    private boolean mIsLoaded = false;

    public FolderOfflineManager(long syncid) {
        this.syncid = syncid;
        // The factory singleton is cached here and used for capacity checks, the executor and
        // lookups of the parent manager.
        mFactory = FolderOfflineManagerFactory.getInstance();
    }

    /**
     *  Set listener for UI update
     *  @param listener Update offline status on table view
     */
    public void setListener(OfflineFolderListener listener) {
        mAdapterlistener = listener;
    }

    /**
     * Set listener for UI update
     * @param listener Update offline status on dialog view
     */
    public void setUpdateListener(DialogFolderOfflineFragment.AdapterListener listener) {
        mDialogUpdateListener = listener;
    }

    public void setmIsLoaded(boolean loaded) {
        mIsLoaded = loaded;
    }

    /**
     * When true it blocks new downloads and makes updateStatus report ExceedLimit before any other
     * status.
     */
    public void setmExceedsLimit(boolean exceed) {
        mExceedsLimit = exceed;
    }

    public void setmNeedUpdateServerCount(boolean needUpdate) { mNeedUpdateServerCount = needUpdate; }

    public void setPreparing() {
        // Leaves Loading in place; any other status, Terminated included, becomes Preparing.
        this.mStatus = this.mStatus == FolderOfflineStatus.Loading ? FolderOfflineStatus.Loading : FolderOfflineStatus.Preparing;
    }

    public void setLoading() {
        this.mStatus = FolderOfflineStatus.Loading;
    }

    public void unsetLoading() {
        // Always goes to Preparing, whatever the status was, not only when it was Loading.
        this.mStatus = FolderOfflineStatus.Preparing;
    }

    public void setTerminated(){
        this.mStatus = FolderOfflineStatus.Terminated;
    }

    public boolean isTerminated() {
        return this.mStatus == FolderOfflineStatus.Terminated;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public long getPid() {
        return pid;
    }

    public long getSyncid() {
        return syncid;
    }

    public long getSize() {
        return totalsize;
    }

    public long getCount() {
        return totalfilecount;
    }

    public long getServerFilecount() {
        // Falls back to the local count when the server value is unknown (-1) or 0; e.g. server -1
        // with 5 local files returns 5.
        long filecount = serverFilecount > 0 ? serverFilecount : totalfilecount;
        return filecount;
    }

    /**
     * Example: 5 local against 7 on the server is false; any local count against -1 is true.
     */
    private boolean isCompleted() {
        return totalfilecount >= serverFilecount;
    }


    public FolderOfflineStatus getmStatus() {
        return mStatus;
    }

    public int failedCount() {
        // Includes failures passed up from descendant folders, since those are also stored in this
        // map.
        return mFailedOfflines.keySet().size();
    }

    private Boolean checkOfflineExists(long syncid) {
        synchronized (ExistingOfflinesLock) {
            return mExistingOfflines.containsKey(syncid);
        }
    }

    private void offlineFilePutLocked(long syncid, WebPath webpath) {
        synchronized (ExistingOfflinesLock) {
            mExistingOfflines.put(syncid, webpath);
        }
    }

    private void offlineFileRemoveLocked(long syncid) {
        synchronized (ExistingOfflinesLock) {
            mExistingOfflines.remove(syncid);
        }
    }

    private WebPath getOfflineFileLocked(long syncid) {
        synchronized (ExistingOfflinesLock) {
            return mExistingOfflines.get(syncid);
        }
    }

    public ArrayList<FolderOfflineManager> getmChildManagers() {
        // Returns a copy, so callers can iterate while children are added concurrently.
        return new ArrayList<>(mChildManagers);
    }

    private Boolean childManagerExists(FolderOfflineManager manager) {
        synchronized (mChildManagers) {
            return mChildManagers.contains(manager);
        }
    }

    private void childManagersAddLocked(FolderOfflineManager manager) {
        synchronized (mChildManagers) {
            mChildManagers.add(manager);
        }
    }

    /**
     * Throttles dialog refreshes per sync id with the factory's timestamp map; toSeconds
     * truncates, so 1500 ms gives 1 and is skipped while 2100 ms gives 2 and refreshes, unless
     * isForced.
     */
    private void updateWrapper(long syncid, boolean isForced) {
        Date currdate = new Date();
        Date lastupdatedate = mFactory.getLastUpdateTimeForSyncid(syncid);
        long diff = currdate.getTime() - lastupdatedate.getTime();
        if (TimeUnit.MILLISECONDS.toSeconds(diff) > 1 || isForced) {
            mFactory.setLastUpdateTimeForSyncid(syncid, currdate);
            if (mDialogUpdateListener != null) {
                mDialogUpdateListener.updateFolderView(syncid);
            }
        }
    }

    /**
     * Blocking call; updateFileCountAndSizeFromServer runs it on a new thread. Offline it only
     * reloads the cached count; online it stores the server count and size, clears the in-progress
     * flag, caches the count, restarts tasks as a top-level folder and recomputes status.
     */
    public void forceUpdateFileCountAndSizeWait() {
        if (!NetworkStatusManager.getInstance().isOnline()) {
            getLastServerInfo();
            return;
        }

        try {
            JSONObject args = new JSONObject();
            args.put("api_version",1);
            args.put("servtime", System.currentTimeMillis());
            args.put("sync_pid", syncid);

            // Only the "output" object of the reply is read; a missing key throws JSONException
            // and leaves both server values unchanged.
            JSONObject dirInfo = NativeApi.getDirInfo(args).getJSONObject("output");
            serverFilecount = dirInfo.getLong("file_count");
            serverTotalSize = dirInfo.getLong("bytes");
            mStartUpdatingServerCount = false;
            writeLastServerInfo(serverFilecount);
            offlineFolderTasksStart(false);
            updateStatus();
        }catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to check offline folder size and file count when update file count and size. " + e.toString());
        }
    }

    public void updateFileCountAndSizeFromServer() {
        if (!NetworkStatusManager.getInstance().isOnline()) {
            getLastServerInfo();
            return;
        }

        // && binds tighter than ||, so this fetches when no fetch has started and either server
        // value is unknown, or whenever a refresh was requested, even while a fetch is running.
        if (!mStartUpdatingServerCount && (serverFilecount == -1 || serverTotalSize == -1) || mNeedUpdateServerCount){
            // The request flag is cleared before the thread starts, so later calls do not fetch
            // again for the same request.
            setmNeedUpdateServerCount(false);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    forceUpdateFileCountAndSizeWait();
                }
            };
            // Set before the thread starts, so a call arriving during the fetch sees it and skips.
            mStartUpdatingServerCount = true;
            Thread thread = new Thread(r);
            thread.start();
        }
    }

    /**
     * Overwrites .lastServerInfo in the folder's cache directory with the count as decimal text;
     * the size is not cached.
     */
    private void writeLastServerInfo(long fileCount) {
        // write local cache so that even if we are offline we can compare count
        File offlineFolder = getOfflineCacheDir();
        if (offlineFolder != null) {
            File lastConfig = new File(offlineFolder, ".lastServerInfo");
            try {
                FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(lastConfig),lastConfig);
                fos.write(String.valueOf(fileCount).getBytes());
                fos.close();
            } catch (IOException e) {
                SyncApplication.logwrite(TAG,"Failed to write offline folder server info" + e.toString());
            }

        }
    }

    /**
     * Restores only serverFilecount; serverTotalSize keeps its current value. If the file is
     * absent or unparsable, the count is left as it was.
     */
    private void getLastServerInfo() {
        File offlineFolder = getOfflineCacheDir();
        if (offlineFolder != null) {
            File lastConfig = new File(offlineFolder, ".lastServerInfo");
            if (lastConfig.exists()) {
                // The buffer is sized to the file's length, so the whole cached text is read in
                // one call.
                byte[] data = new byte[(int) lastConfig.length()];
                try {
                    FileInputStream configInputStream = null;
                    try{
                        configInputStream = SentryFileInputStream.Factory.create(new FileInputStream(lastConfig),lastConfig);
                    } catch (FileNotFoundException e) {

                    }

                    configInputStream.read(data);
                    configInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Example: the text "42" sets serverFilecount to 42.
                    this.serverFilecount = Long.parseLong(new String(data));
                } catch (NumberFormatException e) {
                    SyncApplication.logwrite(TAG, "Failed to read offline folder server info " + e.toString());
                }
            }

        }

    }

    /**
     * Builds <offlinedir>/offline/<syncid> from the native offline root; returns null when the
     * reply lacks "offlinedir". The directory is not created here.
     */
    private File getOfflineCacheDir() {
        File offlineDir = null;
        try {
            JSONObject obj = NativeApi.getofflineDir();
            String offlinePath = obj.getString("offlinedir");
            offlineDir = new File(offlinePath, "offline");
            offlineDir = new File(offlineDir, String.valueOf(syncid));
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to get offline cache dir " + syncid);

        }
        return offlineDir;

    }

    public void addChildManager(FolderOfflineManager manager) {
        if (childManagerExists(manager)) {
            Log.d(TAG, "Child Manager already existed, skip");
            return;
        }

        // Totals are added before the child is recorded, and a child already in the list returns
        // early, so its totals are never counted twice here.
        updateCountSize(manager.totalfilecount, manager.totalsize);
        childManagersAddLocked(manager);

    }

    /**
     * Refreshes this folder's dialog row, then each ancestor refreshes its own sync id with the
     * same force flag, walking the pid chain to the top.
     */
    public void updatetoParent(long syncid, boolean isForced) {
        updateWrapper(syncid, isForced);

        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        FolderOfflineManager parentManager = factory.mManagerCollection.get(pid);
        if (parentManager != null) {
            parentManager.updatetoParent(parentManager.syncid, isForced);
        }
    }

    /**
     * The Runnable is run directly, so this blocks the caller. Every listed file is registered
     * with the changes monitor and stored in the map, replacing an older WebPath; only files not
     * yet known are counted and, when newLoad is true, inserted natively.
     */
    public void loadAllExistingOfflinesInDir(long dirsyncid, boolean newLoad) {
        Runnable r = new Runnable() {
            @Override

            public void run() {
                try {

                    JSONObject jobj = NativeApi.getOfflineFilesInDir(dirsyncid);
                    JSONArray jarr = jobj.getJSONArray("offlinefiles");
                    WebPath webpath = null;
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject obj = jarr.getJSONObject(i);
                        webpath = new WebPath(obj, "offline");
                        if (!checkOfflineExists(webpath.getSyncId())) {
                            if (newLoad) {
                                NativeApi.insertOfflineFile(webpath.getSyncId());
                            }
                            totalfilecount ++;
                            totalsize += webpath.getSize();
                        }

                        OfflineChangesMonitor monitor = OfflineChangesMonitor.getInstance();
                        monitor.addOfflineFileInFolderObserver(webpath.getSyncId(), dirsyncid);
                        offlineFilePutLocked(webpath.getSyncId(), webpath);
                        // This calls updateFileCount, which rebuilds totals from the map and
                        // children, so the increments just above are replaced at once by the
                        // recomputed values.
                        updateStatusToParent();
                    }
                    // Reached only after the full list is processed; on a JSONException the flag
                    // stays false and folderOfflineUpdate keeps skipping this folder.
                    mIsLoaded = true;
                    SyncApplication.logwrite(TAG,"Finished loading offline folder " + dirsyncid + " totalfilecount " + totalfilecount);
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG,e.toString());
                }
            }
        };
        r.run();

    }

    public WebPath getExistingOfflineInDirBySyncid(long fileSyncid){
        try {
            JSONObject jobj = NativeApi.getDirOfflinePathBySyncid(syncid, fileSyncid);
            JSONObject jobj2 = jobj.getJSONObject("offlinefile");
            // Throws JSONException when the entry has no "syncid", so such a reply makes the
            // method return null instead of a path.
            jobj2.getLong("syncid");
            WebPath path = new WebPath(jobj2, "offline");
            return path;
        } catch(JSONException e) {
            SyncApplication.logwrite(TAG,e.toString());
        }

        return null;
    }

    /**
     * Rebuilds totals from scratch: own file count plus child counts, and child sizes plus own
     * file sizes. Example: own files of 10, 20 and 30 bytes and one child with 4 files and 100
     * bytes give count 7 and size 160.
     */
    private void updateFileCount() {
        synchronized (ExistingOfflinesLock) {
            totalfilecount = mExistingOfflines.size();
            totalsize = 0;
            ArrayList<FolderOfflineManager> manangers;
            synchronized (mChildManagers) {
                manangers = new ArrayList<>(mChildManagers);
            }
            for (FolderOfflineManager manager : manangers){
                totalfilecount += manager.totalfilecount;
                totalsize += manager.totalsize;
            }
            for (WebPath path : mExistingOfflines.values()){
                totalsize += path.getSize();
            }
        }
    }

    /**
     * Counts descendants' tasks too, since addToRunning registers them here.
     */
    public int runningCount() {
        return mRunningTasks.keySet().size();
    }

    /**
     * Same value as getCount: local files plus descendants' files.
     */
    public long existingCount() {
        return totalfilecount;
    }

    /**
     * Returns 0 for a file with no entry, including files of descendant folders.
     */
    public int getProgress(long fileSyncid) {
        int res = 0;
        if (mProgress.containsKey(fileSyncid)) {
            res = mProgress.get(fileSyncid);
        }
        return res;
    }

    public Boolean isDownloading(long fileSyncid) {
        return mRunningTasks.keySet().contains(fileSyncid);
    }

    public Boolean isFailed(long fileSyncid) {
        return mFailedOfflines.keySet().contains(fileSyncid);
    }

    /**
     * Collects the entries recorded as "overlimit", the reason addToFailed uses for this folder's
     * own files, and removes them here and up the parent chain.
     */
    public void clearMyFailedOfflines() {
        ArrayList<Long> todelete = new ArrayList<Long>();
        for (long fileSyncid : mFailedOfflines.keySet()) {
            String error = mFailedOfflines.get(fileSyncid);
            if (error != null && error == "overlimit") {
                todelete.add(fileSyncid);
            }
        }

        removeAllFailedOfflines(todelete);
    }

    /**
     * True only when the file is known locally and the native check reports islatest 1; an unknown
     * file or a JSON error gives false.
     */
    public Boolean folderOfflineIsLatest(long fileSyncid) {
        WebPath filepath = getOfflineFileLocked(fileSyncid);
        if (filepath != null) {
            try {
                JSONObject resp = NativeApi.fileproviderIsLatest(fileSyncid, filepath.getFilepath());
                Integer latest = resp.getInt("islatest");
                return latest == 1 ? true : false;
            } catch (JSONException e){
                SyncApplication.logwrite(TAG,e.toString());
            }
        }

        return false;
    }

    public Boolean isFolderOfflineAllDownloaded() {
        // True when the status is anything but Preparing and no task is running anywhere in the
        // subtree.
        return this.mStatus != FolderOfflineStatus.Preparing && mRunningTasks.keySet().size() == 0;
    }

    /**
     * Own tasks start at progress 0; each ancestor gets the same task object with isChild true, so
     * it tracks the task without a progress entry.
     */
    private void addToRunning(long fileSyncid, FolderOfflineDownloadTask task, Boolean isChild) {
        mRunningTasks.put(fileSyncid, task);
        if (!isChild) {
            mProgress.put(fileSyncid, 0);
        }
        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        FolderOfflineManager parentManager = factory.mManagerCollection.get(pid);
        if (parentManager != null) {
            parentManager.addToRunning(fileSyncid, task, true);
        }
    }

    /**
     * Records "overlimit" here and "childoverlimit" in each ancestor, so each level can tell its
     * own failures from those below it.
     */
    private void addToFailed(long fileSyncid, Boolean isChild) {
        if (isChild) {
            mFailedOfflines.put(fileSyncid, "childoverlimit");
        } else {
            mFailedOfflines.put(fileSyncid, "overlimit");
        }

        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        FolderOfflineManager parentManager = factory.mManagerCollection.get(pid);
        if (parentManager != null) {
            parentManager.addToFailed(fileSyncid, true);
        }
    }

    private Boolean canDownloadOffline(long fileSyncid) {
        boolean fileOfflineExist = checkOfflineExists(fileSyncid);
        // Both checks make calls before any test runs, so the native latest check happens even
        // when a later reason refuses the download.
        boolean isfolderOfflineLatest = folderOfflineIsLatest(fileSyncid);
        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        boolean folderExceedsLimit = factory.checkFolderExceedsLimitWithoutAPI(syncid, pid);

        // A current local copy is refused, but its digest is recorded and it is inserted natively
        // again, keeping native records in step with the file.
        if (fileOfflineExist && isfolderOfflineLatest) {
            SyncApplication.log(TAG, "Offline file failed to download, already exist and is latest " + fileSyncid);
            WebPath webpath = getOfflineFileLocked(fileSyncid);
            try {
                NativeApi.recordOfflineDigest(webpath.getFilepath());
                NativeApi.insertOfflineFile(webpath.getSyncId());
            } catch (JSONException e) {
                SyncApplication.log(TAG,"Failed to record offline digest " + e.toString());
            }

            return false;
        }

        if (this.mStatus == FolderOfflineStatus.Terminated) {
            SyncApplication.log(TAG,"offline file failed to download, offline folder is terminated");
            return false;
        }

        if (isDownloading(fileSyncid)) {
            SyncApplication.log(TAG,"stop creating duplicate offline download task, task exist " + fileSyncid);
            return false;
        }

        if (mExceedsLimit) {
            SyncApplication.log(TAG,"stop downloading new offline file, exceed limit");
            return false;
        }

        if (folderExceedsLimit) {
            SyncApplication.log(TAG,"stop downloading offline file, exceed folder limit");
            return false;
        }

        return true;
    }

    /**
     * Check used while scanning a listing: it looks at the listed file's syncid in the running
     * map, so a file that is still downloading gets no second task.
     */
    private Boolean canDownload(long fileSyncid) {
        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        // Same refusals as canDownloadOffline except the existing-and-latest check;
        // folderOfflineUpdate tests existence separately.
        return this.mStatus != FolderOfflineStatus.Terminated
                && !mRunningTasks.keySet().contains(fileSyncid)
                && !mExceedsLimit
                && !factory.checkFolderExceedsLimitWithoutAPI(syncid, pid);
    }

    /**
     * For an update, the old entry is removed and totals recomputed first, so canDownloadOffline
     * no longer refuses the file as existing and latest.
     */
    public void folderFileOfflineUpdate(long fileSyncid, boolean isUpdate) {
        if (isUpdate) {
            offlineFileRemoveLocked(fileSyncid);
            updateFileCount();
        }

        if (canDownloadOffline(fileSyncid) == false) {
            SyncApplication.log(TAG, String.format("Cannot download offline file %d", fileSyncid));
            // A refusal still refreshes status, so for example a folder over its limit moves to
            // ExceedLimit.
            updateStatus();
            return;
        }

        FolderOfflineDownloadTask task;

        // Factory-wide capacity check; when it fails, the file is neither queued nor marked as
        // failed.
        if (mFactory.canOfflineMoreNoStatus()) {
            task = new FolderOfflineDownloadTask(fileSyncid, isUpdate);
            task.listener = this;
            // Loading and Running are kept; any other status becomes Preparing.
            this.mStatus = this.mStatus == FolderOfflineStatus.Loading ? FolderOfflineStatus.Loading
                    : this.mStatus == FolderOfflineStatus.Running ? FolderOfflineStatus.Running : FolderOfflineStatus.Preparing;
            // Registered before starting, so a repeated call for the same file sees it as running
            // and is refused.
            addToRunning(fileSyncid, task, false);
            SyncApplication.log(TAG, String.format("Going to offline file %d", fileSyncid));
            singleOfflineTaskStart(task);
        } else {
            SyncApplication.log(TAG, "Offline file is downloading or existed");
        }
    }

    /**
     * Rescans the folder's listing. It returns early when the factory does not list the folder as
     * offline, when it is terminated, mid-update or not yet loaded. With resumeTasks false, new
     * tasks are only registered, and offlineFolderTasksStart starts them later.
     */
    public void folderOfflineUpdate(long dirsyncid, boolean resumeTasks, boolean updateFolder) {
        boolean isOffline = FolderOfflineManagerFactory.getInstance().isFolderOffline(dirsyncid);
        if (!isOffline || isTerminated())
            return;

        if (mIsUpdating || !mIsLoaded) {
            SyncApplication.logwrite(TAG,"Skip updating offline folder " + dirsyncid + ". The folder is being updated or loaded.");
            return;
        }
        mIsUpdating = true;
        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        FolderOfflineDownloadTask task;
        try {
            if (updateFolder) {
                NativeApi.fileproviderRefreshPath(dirsyncid);
            }
            // Preloads and then reads the listing with the same arguments, so the read uses the
            // preloaded data.
            NativeApi.preloadListing(dirsyncid,32L,NativeApi.ORDER_DEFAULT);
            ArrayList<WebPath> files = NativeApi.getItemsInDir(dirsyncid,32L,NativeApi.ORDER_DEFAULT);

            for (WebPath path:files) {
                if (isTerminated()) {
                    Log.d(TAG,"Offline folder terminated. Skip updating");
                    break;
                }

                if (canDownload(path.getSyncId()) && !checkOfflineExists(path.getSyncId())) {
                    task = new FolderOfflineDownloadTask(path.getSyncId());
                    task.listener = this;
                    this.mStatus = this.mStatus == FolderOfflineStatus.Loading ? FolderOfflineStatus.Loading
                            : this.mStatus == FolderOfflineStatus.Running ? FolderOfflineStatus.Running : FolderOfflineStatus.Preparing;
                    // A task is registered, and with resumeTasks started, only while the factory
                    // allows more offline files.
                    if (factory.canOfflineMoreNoStatus() && !isTerminated()) {
                        addToRunning(path.getSyncId(), task, false);
                        if (resumeTasks) {
                            singleOfflineTaskStart(task);
                        }
                    }
                } else {
                    // Files that are already known or blocked still trigger a status refresh.
                    updateStatus();
                }
            }
            // Forced, so the dialog rows of this folder and every ancestor refresh without the
            // two-second throttle.
            updatetoParent(syncid, true);
            updateExistingFiles();
            updateExistingFolders();
            updateFileCount();
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG,e.toString());
        } finally {
            // In finally, so a JSONException mid-scan does not leave the folder blocked from later
            // updates.
            mIsUpdating = false;
        }

    }

    /**
     * Unavailable files are collected under the lock and removed afterwards, because
     * removeFileInFolder deletes from the map being iterated.
     */
    private void updateExistingFiles() {
        ArrayList<WebPath> todeletes = new ArrayList<>();
        synchronized (ExistingOfflinesLock) {
            for (WebPath offlinefile : mExistingOfflines.values()) {
                try {
                    boolean fileavailable = NativeApi.fileCheckAvailable(offlinefile.getSyncId());
                    if (fileavailable == false) {
                        todeletes.add(offlinefile);
                    }
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, e.toString());
                }

            }
        }

        for (WebPath path : todeletes) {
            removeFileInFolder(path);
        }

    }

    /**
     * Works on a copy of the child list. For a child folder no longer available, the factory
     * unsets it and its totals are subtracted from its parent, both only when that parent manager
     * is found.
     */
    private void updateExistingFolders() {
        ArrayList<FolderOfflineManager> manangers;
        synchronized (mChildManagers) {
            manangers = new ArrayList<>(mChildManagers);
        }

        for (FolderOfflineManager manager : manangers) {
            try {
                if (manager.getmStatus() == FolderOfflineStatus.Terminated) {
                    continue;
                }
                boolean folderAvailable = NativeApi.fileCheckAvailable(manager.syncid);
                if (folderAvailable == false){
                    long removecount = manager.totalfilecount;
                    long removesize = manager.totalsize;

                    FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
                    FolderOfflineManager parentManager = factory.mManagerCollection.get(manager.getPid());
                    if (parentManager != null) {
                        factory.unsetFolderOffline(manager.syncid);
                        parentManager.updateCountSize(-removecount, -removesize);
                    }
                }
            } catch (JSONException e) {
                SyncApplication.logwrite(TAG, e.toString());
            }
        }
    }

    /**
     * Renames this folder's cache directory to offline/<current millis>.trash and returns the new
     * path, or null when the rename or the native lookup fails.
     */
    private File moveOfflineFolderToTrash(long syncid) {
        try {
            //move whole offline folder to trash
            JSONObject obj = NativeApi.getofflineDir();
            String offlinepath = obj.getString("offlinedir");
            File offlinedir = new File(offlinepath, "offline");
            String timestamp = Long.valueOf(System.currentTimeMillis()).toString();
            File offlinetrash = new File(offlinedir, timestamp + ".trash");
            File thisofflinedir = getOfflineCacheDir();
            SyncApplication.logwrite(TAG,"rename folder " + thisofflinedir.toString() + "to " + offlinetrash.toString());
            if (!thisofflinedir.renameTo(offlinetrash)) {
                SyncApplication.logwrite(TAG,"Failed to rename folder to " + offlinetrash.toString());
                return null;
            }
            return offlinetrash;
        } catch (JSONException e){
            SyncApplication.logwrite(TAG,"Failed to get offline cache folder");
            return null;
        }

    }

    /**
     * Cancels every task in the running map, descendants' included, then marks all offline entries
     * under this folder inactive on AsyncTask's background executor. Maps, counts and status are
     * left unchanged.
     */
    public void removeFolderOffline() {
        //cancel running tasks
        for (FolderOfflineDownloadTask task : mRunningTasks.values()){
            task.cancel(true);
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NativeApi.setAllOfflineInactiveByPid(syncid);
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, e.toString());
                }
            }
        });

    }

    /**
     * Cancels the first running task for the file. A known file is deleted at its native path and
     * its count and size are subtracted up the chain; otherwise a recorded failure is cleared here
     * and in the ancestors.
     */
    public void removeFileInFolder(WebPath offlinefile) {
        for(FolderOfflineDownloadTask task: mRunningTasks.values()){
            if (task.getmSyncid() == offlinefile.getSyncId()) {
                task.cancel(true);
                break;
            }
        }
        if (checkOfflineExists(offlinefile.getSyncId())) {
            try {
                JSONObject deleteobj = NativeApi.getDirOfflinePath(offlinefile.getSyncId(), false);
                String deleteoflinefile = deleteobj.getString("offlinepath");
                new File(deleteoflinefile).delete();
                updateCountSize(-1, -offlinefile.getSize());
                offlineFileRemoveLocked(offlinefile.getSyncId());
            } catch (JSONException e) {
                SyncApplication.logwrite(TAG, e.toString());
            }
        } else if (mFailedOfflines.containsKey(offlinefile.getSyncId())) {
            ArrayList<Long> todelete = new ArrayList<Long>();
            todelete.add(offlinefile.getSyncId());
            removeAllFailedOfflines(todelete);
        }

    }

    /**
     * Removes the same ids here and in each ancestor; ids with no entry are ignored.
     */
    private void removeAllFailedOfflines(ArrayList<Long> todelete) {
        for (Long syncid: todelete) {
            mFailedOfflines.remove(syncid);
        }
        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        FolderOfflineManager manager = factory.mManagerCollection.get(pid);
        if (manager != null) {
            manager.removeAllFailedOfflines(todelete);
        }

    }

    /**
     * Example: removing one 500-byte file applies (-1, -500) here and in each ancestor. The chain
     * stops at the first parent that does not list this manager as a child.
     */
    public void updateCountSize(long countdelta, long sizedelta) {
        totalsize += sizedelta;
        totalfilecount += countdelta;
        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        FolderOfflineManager parentManager = factory.mManagerCollection.get(pid);
        if (parentManager != null && parentManager.childManagerExists(this)) {
            parentManager.updateCountSize(countdelta,sizedelta);
        }

    }

    /**
     * With isParent false, this folder's own file finished. With isParent true, a descendant's
     * file finished, parentsyncid is the reporting child, and a filesize of -1 means failure.
     */
    private void offlineFileInDirDownloadCompleted(long fileSyncid, boolean isParent, long parentsyncid, long filesize, boolean newDownload) {
        if (isParent) {
            mRunningTasks.remove(fileSyncid);
            mFailedOfflines.remove(fileSyncid);
            if (filesize == -1) {
                mFailedOfflines.put(fileSyncid, "failed"); //failed for other reason
            } else {
                if (newDownload) {
                    totalsize += filesize;
                    totalfilecount ++;
                    // Raises a stale server count, e.g. server 10 and local now 11 gives 11, so
                    // isCompleted does not stay false.
                    if (serverFilecount != -1 && totalfilecount > serverFilecount) {
                        serverFilecount = totalfilecount;
                    }
                }
            }
            if (mAdapterlistener != null) {
                // Two notifications: one for this folder's row under its parent, one for the
                // reporting child's row under this folder.
                mAdapterlistener.folderOfflineUpdateProgress(syncid, pid, pid == 0 ? true : false);
                mAdapterlistener.folderOfflineUpdateProgress(parentsyncid, syncid, pid == 0 ? true : false);
            }
            // Recomputes totals from the map and children, replacing the increments made above.
            updateFileCount();
            updateStatus();
            FolderOfflineManager parentmanager = mFactory.mManagerCollection.get(pid);
            if (parentmanager != null) {
                parentmanager.offlineFileInDirDownloadCompleted(fileSyncid, true, syncid, filesize, newDownload);
            }

        } else {
            mRunningTasks.remove(fileSyncid);
            mFailedOfflines.remove(fileSyncid);
            mProgress.remove(fileSyncid);

            // Asks native for the stored copy; no copy means the download is treated as failed.
            WebPath offlinefile = getExistingOfflineInDirBySyncid(fileSyncid);
            if (offlinefile != null) {
                if (!checkOfflineExists(fileSyncid)) {
                    offlineFilePutLocked(fileSyncid, offlinefile);
                    totalfilecount++;
                    totalsize += offlinefile.getSize();
                    if (serverFilecount != -1 && totalfilecount > serverFilecount) {
                        serverFilecount = totalfilecount;
                    }
                }
                if (mAdapterlistener != null) {
                    mAdapterlistener.folderOfflineUpdateProgress(fileSyncid, syncid, false);
                    mAdapterlistener.folderOfflineUpdateProgress(syncid, pid, pid == 0 ? true:false);
                }
            } else {
                mFailedOfflines.put(fileSyncid,"failed");
                SyncApplication.logwrite(TAG, "Failed to get offline file with syncid " + fileSyncid);
            }
            updateFileCount();
            updateStatus();
            FolderOfflineManager parentmanager = mFactory.mManagerCollection.get(pid);
            if (parentmanager != null) {
                // A found file is in the map by now, so the last argument is false and ancestors
                // skip their own increments, taking totals from updateFileCount. A missing file
                // sends -1, which ancestors record as a failure.
                parentmanager.offlineFileInDirDownloadCompleted(fileSyncid, true, syncid, offlinefile != null ? offlinefile.getSize() : -1 , !checkOfflineExists(fileSyncid));
            }
        }
    }

    /**
     * Order matters: limit flag, then complete with no failures, then Error when nothing runs but
     * failures exist, then Running while local is below server, else Preparing. Example: server
     * 10, local 8, nothing running, one failure gives Error. This replaces any status, Loading and
     * Terminated included.
     */
    private void updateStatus() {
        if (mExceedsLimit) {
            this.mStatus = FolderOfflineStatus.ExceedLimit;
        } else if (isCompleted() && mFailedOfflines.keySet().size() == 0){
            this.mStatus = FolderOfflineStatus.Completed;
        } else if (mRunningTasks.keySet().size() == 0 && mFailedOfflines.keySet().size() != 0) {
            this.mStatus = FolderOfflineStatus.Error;
        } else if (!isCompleted()) {
            this.mStatus = FolderOfflineStatus.Running;
        } else {
            this.mStatus = FolderOfflineStatus.Preparing;
        }
    }

    /**
     * Example: stored Completed, online, server 12 and local 10 gives Running; offline with any
     * shortfall gives NetworkIssue. Preparing and Loading are never replaced by Running here.
     */
    public FolderOfflineStatus getStatusForTableView() {

         if (!NetworkStatusManager.getInstance().isOnline() && !isCompleted()) {
             return FolderOfflineStatus.NetworkIssue;
        } else if ((mRunningTasks.keySet().size() > 0 || serverFilecount > totalfilecount) && !(this.mStatus == FolderOfflineStatus.Preparing || this.mStatus == FolderOfflineStatus.Loading)) {
            return FolderOfflineStatus.Running;
        }
        return this.mStatus;
    }

    /**
     * Each ancestor recomputes after its child, so totals and status update bottom-up.
     */
    public void updateStatusToParent() {
        updateFileCount();
        updateStatus();
        FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
        FolderOfflineManager parentManager = factory.mManagerCollection.get(pid);
        if (parentManager != null) {
            parentManager.updateStatusToParent();
        }
    }

    /**
     * An AsyncTask can be executed only once, so only PENDING tasks are started; tasks left
     * pending while offline start on a later call.
     */
    private void singleOfflineTaskStart(FolderOfflineDownloadTask task) {
        NetworkStatusManager networkStatus = NetworkStatusManager.getInstance();
        if (networkStatus.isOnline() && task.getStatus() == AsyncTask.Status.PENDING) {
            task.executeOnExecutor(mFactory.mExecutorService);
        }
    }

    /**
     * The top-level call, with isChild false, starts every task in its running map, descendants'
     * tasks included; children get isChild true and only update status and their dialog rows.
     */
    public void offlineFolderTasksStart(Boolean isChild) {
        //resume download for all running tasks
        if (!(this.mStatus == FolderOfflineStatus.Terminated)) {
            if (mRunningTasks.size() > 0) {
                // Running while tasks are registered, Completed otherwise; Loading is kept either
                // way.
                this.mStatus = this.mStatus == FolderOfflineStatus.Loading ? FolderOfflineStatus.Loading : FolderOfflineStatus.Running;
            } else {
                this.mStatus = this.mStatus == FolderOfflineStatus.Loading ? FolderOfflineStatus.Loading : FolderOfflineStatus.Completed;
            }

            // Unforced, so repeated starts refresh the dialog row at most once per throttle
            // window.
            updateWrapper(syncid,false);
            if (!isChild) {
                for (FolderOfflineDownloadTask task : mRunningTasks.values()) {
                    singleOfflineTaskStart(task);
                }

                // Nothing left to download: mark as Completed unless still Loading
                if (mRunningTasks.keySet().size() == 0) {
                    this.mStatus = this.mStatus == FolderOfflineStatus.Loading ? FolderOfflineStatus.Loading : FolderOfflineStatus.Completed;
                }

            }

            // Children are only told to update status, since their tasks are already in this map
            // and started above.
            for (FolderOfflineManager manager : mChildManagers) {
                manager.offlineFolderTasksStart(true);
            }
        }
    }

    @Override
    public void folderFileDownloadCompleted(final long fileSyncid, final boolean isUpdate, boolean result) {
        // On success the bookkeeping runs off the caller's thread because it makes native calls.
        // A failure is recorded as a failed file, here and in the folders above, so the folder can
        // reach Error; a later folder update tries the file again.
        if (result == true) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // isParent is false, so the parent id and size arguments are not read in that
                    // branch.
                    offlineFileInDirDownloadCompleted(fileSyncid, false, 0, 0, isUpdate);
                }
            };
            AsyncTask.execute(r);
        }
        else {
            SyncApplication.logwrite(TAG,"Offline folder failed downloading file " + fileSyncid);
            // The failure path runs on the caller's thread; ancestors receive a size of -1 and
            // record the file as failed.
            mRunningTasks.remove(fileSyncid);
            mProgress.remove(fileSyncid);
            mFailedOfflines.put(fileSyncid, "failed");
            updateFileCount();
            updateStatus();
            FolderOfflineManager parentmanager = mFactory.mManagerCollection.get(pid);
            if (parentmanager != null) {
                parentmanager.offlineFileInDirDownloadCompleted(fileSyncid, true, syncid, -1, false);
            }
        }
    }

    @Override
    public void updateProgress(long syncId, int progress) {
        // Progress is always stored, but the listener is told only after more than one whole
        // second (2000 ms or more) or at 100. The timestamp is shared by all files of this folder,
        // so one file's report can hold back another's.
        mProgress.put(syncId, progress);
        Date currdate = new Date();
        long diff = currdate.getTime() - mLastUpdateTime.getTime();
        if (mAdapterlistener != null && (TimeUnit.MILLISECONDS.toSeconds(diff) > 1 || progress == 100)) {
            mLastUpdateTime = currdate;
            mAdapterlistener.folderOfflineUpdateProgress(syncId, syncid, false);
        }
    }
}
