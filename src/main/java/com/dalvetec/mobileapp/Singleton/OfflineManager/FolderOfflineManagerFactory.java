/*
 * Keeps one process-wide registry of FolderOfflineManager objects for every folder kept offline,
 * keyed by sync id, and a second map of the top-level offline folders that get refreshed on a
 * timer. getInstance builds the singleton and a thread pool, then starts the initial load and a
 * four-minute refresh loop. The initial load reads offline entries from NativeApi, builds
 * managers, and links child managers to their parents. After the search database loads, it scans
 * for new and outdated files and refreshes each top-level folder. setFolderOffline and
 * unsetFolderOffline add and remove whole folder trees, and removed folders are renamed to
 * ".trash" entries that a background thread deletes. The canOfflineMore checks compare file counts
 * and byte sizes with the static caps and with free storage.
 */
package com.dalvetec.mobileapp.Singleton.OfflineManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.SearchManager.MySearchManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderOfflineFragment;
import com.dalvetec.mobileapp.models.FolderTree;
import com.dalvetec.mobileapp.models.SerialExecutor;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderOfflineManagerFactory{
    /**
     * Created lazily by the synchronized getInstance, so only one factory and one refresh loop
     * exist per process.
     */
    private static FolderOfflineManagerFactory INSTANCE = null;

    //parent folder offline collection, for periodical update
    private ConcurrentHashMap<Long, WebPath> mParentOfflinesCollections;
    private String TAG = this.getClass().getSimpleName();

    /**
     * Guards updateOfflineFilesByOfflineFilesTable against overlapping runs. It is set before the
     * worker thread starts and cleared when that thread finishes both scans.
     */
    private boolean mUploadOfflineFolderByTableIsRunning = false;
    /**
     * True from the moment loadAllOfflineFolders queues its work until that work has filled both
     * maps; isInitialLoading exposes it.
     */
    private boolean mOfflineFolderIsInitialLoading = false;
    public ExecutorService mExecutorService;
    private Handler mPeriodicalUpdateHandler;
    private Runnable mPeriodicalUpdateRunnable;

    /**
     * Holds every offline folder at any depth. Parent links are found through each manager's
     * getPid, and unregistered pids mark a top-level folder.
     */
    public Map<Long, FolderOfflineManager> mManagerCollection;
    /**
     * Compared directly with the value returned by FileUtils.freeSpaceAvailable in canOfflineMore.
     */
    public static long FolderOfflineMinimumStorageRequired = 300;
    public static long MaxFolderOfflineFiles = 100000;
    /**
     * Size caps are in gibibytes because every caller multiplies by 1024*1024*1024 in long
     * arithmetic. For example, 500 becomes 536,870,912,000 bytes and 100 becomes 107,374,182,400
     * bytes.
     */
    public static long MaxFolderOfflineSize = 500;
    public static long MaxSingleFolderOfflineSizeLimit = 100;
    public static long MAXSingleFolderOfflineFiles = 10000;

    /**
     * The checks run in a fixed order: total count, then total byte size, then free storage, and
     * the first failure is returned. Both limits are strict, so 100,000 offline items pass but
     * 100,001 return totalCountExceeds even when size and storage are fine.
     */
    public FolderOfflineStatusCode canOfflineMore(){
        long count = getOfflineCount();
        long size = getOfflineSize();
        if ( count > MaxFolderOfflineFiles ) {
            SyncApplication.logwrite(TAG, "Offline total count exceeds");
            return FolderOfflineStatusCode.totalCountExceeds;
        } else if (size > MaxFolderOfflineSize * 1024 * 1024 * 1024) {
            SyncApplication.logwrite(TAG, "Offline total size exceeds");
            return FolderOfflineStatusCode.totalSizeExceeds;
        }

        Float storage = FileUtils.freeSpaceAvailable();
        if ( storage < FolderOfflineMinimumStorageRequired ) {
            SyncApplication.logwrite(TAG, "Offline no storage");
            return FolderOfflineStatusCode.NoStorage;
        }

        return FolderOfflineStatusCode.Success;
    }

    /**
     * Asks NativeApi.getDirInfo for one folder's byte size and file count. It rejects the folder
     * if either value is strictly above its single-folder cap, for example 10,001 files returns
     * SingleFolderCountExceeds. If the reply cannot be parsed, the folder check is skipped and
     * only the global checks decide.
     */
    public FolderOfflineStatusCode canOfflineMore(long sync_id){
        try {
            JSONObject json = new JSONObject();
            json.put("api_version", 1);
            json.put("servtime", System.currentTimeMillis());
            json.put("sync_pid", sync_id);
            JSONObject folderSizeAndCount = NativeApi.getDirInfo(json).getJSONObject("output");
            long count = folderSizeAndCount.getLong("file_count");
            long size = folderSizeAndCount.getLong("bytes");
            if(size > MaxSingleFolderOfflineSizeLimit * 1024 * 1024 * 1024) {
                return FolderOfflineStatusCode.SingleFolderSizeExceeds;
            } else if (count > MAXSingleFolderOfflineFiles) {
                return FolderOfflineStatusCode.SingleFolderCountExceeds;
            }
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to check offline folder size and file count when offline folder.");
        }

        return canOfflineMore();
    }

    public Boolean canOfflineMoreNoStatus(){
        return canOfflineMore() == FolderOfflineStatusCode.Success;
    }

    /**
     * 1000 * 60 * 4 = 240,000 ms between the end of one periodic pass and the start of the next.
     */
    private static int OfflineFolderUpdateTimeInterval = 1000 * 60 * 4;     // 4 minutes
    /**
     * Core size of the pool. Because mTaskQueue is an unbounded LinkedBlockingQueue,
     * ThreadPoolExecutor queues extra work rather than growing toward NUMBER_OF_CORES * 2 threads.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 3;

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * mExecutor receives the initial-load chain, create-mode folder work and result callbacks.
     * mUpdateExecutor receives the periodic refresh work for existing folders, so the two streams
     * are submitted separately.
     */
    private SerialExecutor mExecutor;
    private SerialExecutor mUpdateExecutor;
    private final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue <>();
    /**
     * Told folderOfflineUpdateProgress(0, 0, false) after the initial load and after a folder tree
     * is unset.
     */
    private FolderOfflineManager.OfflineFolderListener mOfflineViewListener;

    public void setmOfflineViewListener(FolderOfflineManager.OfflineFolderListener listener){
        mOfflineViewListener = listener;
    }

    /**
     * Receives updateFolderView for each top-level folder and FolderOfflineFailed with the status
     * code when a limit check fails.
     */
    private DialogFolderOfflineFragment.AdapterListener mUpdateListener;

    public void setUpdateListener(DialogFolderOfflineFragment.AdapterListener listener){
        mUpdateListener = listener;
    }

    /**
     * Returned by the canOfflineMore overloads and passed to AdapterListener.FolderOfflineFailed.
     * Only Success allows more content to go offline.
     */
    public enum FolderOfflineStatusCode{
        Success,
        SingleFolderCountExceeds,
        SingleFolderSizeExceeds,
        totalSizeExceeds,
        totalCountExceeds,
        NoStorage
    }

    /**
     * Builds the instance in a fixed order: construct, create the pool, start the initial load,
     * then schedule the loop. initialLoad works on other threads, so callers get the instance back
     * before loading finishes and should consult isInitialLoading.
     */
    public static synchronized FolderOfflineManagerFactory getInstance(){
        if(INSTANCE==null){
            INSTANCE = new FolderOfflineManagerFactory();
            INSTANCE.mExecutorService = new ThreadPoolExecutor(
                    NUMBER_OF_CORES,
                    NUMBER_OF_CORES * 2,
                    KEEP_ALIVE_TIME,
                    KEEP_ALIVE_TIME_UNIT,
                    INSTANCE.mTaskQueue
            );
            INSTANCE.initialLoad();
            INSTANCE.startPeriodicalUpdatingLoop();
        }
        return INSTANCE;
    }

    /**
     * Concurrent maps are used because the loader thread, the handler thread and the many ad-hoc
     * threads below all read and write them.
     */
    private FolderOfflineManagerFactory(){
        mManagerCollection = new ConcurrentHashMap<>();
        mParentOfflinesCollections = new ConcurrentHashMap<>();
        mLastUpdateTime = new ConcurrentHashMap<>();
        mExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mUpdateExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        pidsHaveRefreshed = new ArrayList<>();
    }

    /**
     * Read and written only through get/setLastUpdateTimeForSyncid.
     */
    private ConcurrentHashMap<Long, Date> mLastUpdateTime;

    //initial offline task 1st steps
    private void initialLoad(){
        // A stored value of 1, or no value at all, means this is the first run. The flag is
        // flipped to 0 at once, so later launches pass false to loadAllOfflineFolders and skip
        // re-inserting single offline files into NativeApi.
        SharedPreferences preference = NativeApi.getContext().getSharedPreferences("offline_initial_load", Context.MODE_PRIVATE);

        boolean initial_load = preference.getInt("offline_initial_load", 1) == 1;
        if (initial_load) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt("offline_initial_load", 0);
            editor.apply();
        }

        // Runs after the maps are filled, because deleting trash and the per-folder limit check
        // iterate mParentOfflinesCollections. Scanning for new and outdated files is then handed
        // to MySearchManager.loadingDBForOffline, which decides when that last step runs.
        Runnable initialUpdate = new Runnable() {
            @Override
            public void run() {

                deleteTrashOfflines();

                checkOfflineFoldersExceedLimitUsingAPI();

                Runnable initialUpdate = new Runnable() {
                    @Override
                    public void run() {
                        FolderOfflineManagerFactory.this.updateOfflineFilesByOfflineFilesTable();
                        FolderOfflineManagerFactory.this.updateAllOfflineFolders();
                    }
                };

                MySearchManager.getInstance().loadingDBForOffline(initialUpdate);
            }
        };

        // Final copy so the anonymous Runnable below can capture the first-run flag.
        final boolean initial_load2 = initial_load;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FolderOfflineManagerFactory.this.loadAllOfflineFolders(initialUpdate, initial_load2);
            }
        };
        // The plain thread only calls loadAllOfflineFolders, which queues the real work on
        // mExecutor and so keeps getInstance from waiting.
        new Thread(runnable).start();
    }

    //initial offline task 2nd steps
    //get exist offline folders from NativeAPI
    private void loadAllOfflineFolders(final Runnable runnable, final boolean initial_load){
        // First drops entries NativeApi reports as removed, without marking recounts. Each
        // unregistered directory entry becomes a manager with its existing offline content loaded
        // and its state set to loading. Each non-directory entry goes to FileOfflineManager
        // instead.
        Runnable loading = new Runnable() {
            @Override
            public void run() {
                try {
                    removeDeletedOfflineFiles(false);

                    JSONArray array = NativeApi.getOfflineFiles().getJSONArray("offlinefiles");
                    Map<Long, WebPath> folders = new HashMap<>();
                    for(int i=0; i<array.length(); i++){
                        WebPath webPath = new WebPath(array.getJSONObject(i), "offline");
                        // A directory already in mManagerCollection matches neither branch, so
                        // repeated entries are ignored rather than registered twice or treated as
                        // files.
                        if(webPath.getOfflineDir() && !mManagerCollection.containsKey(webPath.getSyncId())){
                            FolderOfflineManager offlineManager = new FolderOfflineManager(webPath.getSyncId());
                            offlineManager.loadAllExistingOfflinesInDir(webPath.getSyncId(), initial_load);
                            offlineManager.setPid(webPath.getPid());
                            offlineManager.setLoading();

                            mManagerCollection.put(webPath.getSyncId(), offlineManager);
                            folders.put(webPath.getSyncId(), webPath);
                        }
                        else if(!webPath.getOfflineDir()){
                            FileOfflineManager.getInstance().addOfflineFile(webPath);
                            if (initial_load) {
                                NativeApi.insertOfflineFile(webPath.getSyncId());
                            }
                        }
                    }
                    // Linking happens in a second pass because a child can appear in the array
                    // before its parent. For example, if B has pid A and A has a pid with no
                    // manager, B becomes A's child and A alone enters mParentOfflinesCollections.
                    for(FolderOfflineManager folderOfflineManager :mManagerCollection.values()){
                        FolderOfflineManager parent;
                        if((parent = mManagerCollection.get(folderOfflineManager.getPid()))!=null){
                            parent.addChildManager(folderOfflineManager);
                        }
                        else{
                            mParentOfflinesCollections.put(folderOfflineManager.getSyncid(), folders.get(folderOfflineManager.getSyncid()));
                        }
                    }

                    // Lets the folder dialog redraw each top-level folder once the tree is known.
                    for(WebPath webPath : mParentOfflinesCollections.values()){
                        if(mUpdateListener != null){
                            mUpdateListener.updateFolderView(webPath.getSyncId());
                        }
                    }

                    // Cleared only after both maps are populated. The follow-up chain is then
                    // queued on the same executor as this task.
                    mOfflineFolderIsInitialLoading = false;

                    if(runnable != null){
                        mExecutor.execute(runnable);
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                // Runs even after a JSONException, so the progress view is reset in both cases.
                if(mOfflineViewListener!=null){
                    mOfflineViewListener.folderOfflineUpdateProgress(0, 0, false);
                }
            }
        };
        // Set before queuing so isInitialLoading already reports true while the task waits in
        // mExecutor.
        mOfflineFolderIsInitialLoading = true;
        mExecutor.execute(loading);
    }

    //start offline task in start app and update every other 4mins
    private void startPeriodicalUpdatingLoop(){
        // The HandlerThread gives the loop its own Looper off the main thread. The runnable
        // reposts itself only at the end of its own steps, so passes do not overlap on this
        // thread, though the steps it calls start further threads.
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        mPeriodicalUpdateHandler = new Handler(handlerThread.getLooper());
        mPeriodicalUpdateRunnable = new Runnable() {
            @Override
            public void run() {

                SyncApplication.logwrite(TAG, "startPeriodicalUpdatingLoop starts at " + new Date());

                // Order per pass: mark folders over the single-folder caps, and drop removed
                // entries while marking their ancestors for recount. Then scan for new and
                // outdated files, and finally refresh the top-level folders.
                checkOfflineFoldersExceedLimitUsingAPI();

                removeDeletedOfflineFiles(true);
                updateOfflineFilesByOfflineFilesTable();
                updateAllOfflineFolders();

                mPeriodicalUpdateHandler.postDelayed(mPeriodicalUpdateRunnable, OfflineFolderUpdateTimeInterval);
            }
        };
        // The first pass fires one interval after startup, because initialLoad already covers the
        // launch.
        mPeriodicalUpdateHandler.postDelayed(mPeriodicalUpdateRunnable, OfflineFolderUpdateTimeInterval);
    }

    //Run when initial load & periodical update
    private void updateAllOfflineFolders(){
        Date now = new Date();
        SyncApplication.logwrite(TAG, "updateAllOfflineFolders starts");
        // Unsets top-level folders that NativeApi says are gone, then recounts each remaining
        // top-level folder. A folder is refreshed only when global limits pass and local existing
        // plus running items are below the server count. For example, 90 + 5 < 100 refreshes it,
        // while 90 + 10 does not.
        Runnable updates = new Runnable() {
            @Override
            public void run() {
                checkOfflineFoldersExistence();
                for (WebPath webPath : mParentOfflinesCollections.values()) {
                    FolderOfflineManager offlineManager = mManagerCollection.get(webPath.getSyncId());

                    // The global status is taken before this folder is recounted on the next line.
                    FolderOfflineStatusCode status = canOfflineMore();

                    offlineManager.forceUpdateFileCountAndSizeWait();

                    boolean needCheck = offlineManager.existingCount() + offlineManager.runningCount() < offlineManager.getServerFilecount();
                    if(status == FolderOfflineStatusCode.Success && needCheck){
                        updateFolderOffline(webPath);
                    }
                }
            }
        };
        new Thread(updates).start();

        // Queued on mExecutor and not ordered with the thread above, so it reports the global
        // limit status as it stands when it runs.
        Runnable checkAndCallback = new Runnable() {
            @Override
            public void run() {
                FolderOfflineStatusCode status = canOfflineMore();
                if(status != FolderOfflineStatusCode.Success && mUpdateListener != null){
                    mUpdateListener.FolderOfflineFailed(status);
                }
            }
        };
        mExecutor.execute(checkAndCallback);
    }

    //update value in offline task, update file size in same folder, download update files
    private void updateOutdatedOfflineFiles(){
        // The list is reset for each outdated-file pass. Each parent directory is refreshed
        // through fileproviderRefreshPath once per pass, however many outdated files it holds.
        pidsHaveRefreshed = new ArrayList<>();
        try{
            JSONArray jsonArray = NativeApi.getOutDatedOfflineFiles().getJSONArray("range");
            for(int i = 0; i< jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                WebPath file = new WebPath(jsonObject);
                if (!pidsHaveRefreshed.contains(file.getPid())) {
                    NativeApi.fileproviderRefreshPath(file.getPid());
                    pidsHaveRefreshed.add(file.getPid());
                }

                // Only files whose direct parent is a registered offline folder are updated, and
                // their status and size are then pushed up the parent chain.
                FolderOfflineManager manager = mManagerCollection.get(file.getPid());
                if(manager!=null){
                    manager.folderFileOfflineUpdate(file.getSyncId(), true);
                    manager.updateStatusToParent();
                    manager.updatetoParent(manager.getSyncid(), false);
                }

            }
        }
        catch (JSONException e){
            SyncApplication.logwrite(TAG, "updateOutdatedOfflineFiles failed due to invalid json");
        }
    }

    //update value in offline task, find new files in offline folders and download them
    private void updateNewaddedOfflineFiles(){
        // Snapshot of the top-level managers, then one thread per top-level folder walks its
        // subtree.
        ArrayList<FolderOfflineManager> managerList = new ArrayList<>();
        for(Long sync_id : mParentOfflinesCollections.keySet()){
            managerList.add(mManagerCollection.get(sync_id));
        }
        for(final FolderOfflineManager manager : managerList){
            Runnable updateChilren = new Runnable() {
                @Override
                public void run() {
                    updatingChildOfflineFolders(manager);
                }
            };
            new Thread(updateChilren).start();
        }
    }

    //update value in offline task, find new folders and files in offline folders and download them
    private void updatingChildOfflineFolders(FolderOfflineManager managers) {
        // mManagerCollection.get can yield null for a top-level id that was just unset.
        if(managers==null) return;

        // Depth-first, children before the folder itself. For a tree A→B→C, C is scanned, then B,
        // then A, so each folder pushes its totals up after its children have done so.
        ArrayList<FolderOfflineManager> mChildManagers = managers.getmChildManagers();

        for(FolderOfflineManager cManager : mChildManagers){
            // a terminated folder stops updating without clearing its loading state
            if (managers.isTerminated()) return;
            updatingChildOfflineFolders(cManager);
        }

        try{
            JSONArray jsonArray = NativeApi.getNewAddedOfflineFiles(managers.getSyncid()).getJSONArray("range");
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                WebPath webPath = new WebPath(jsonObject);

                // For a pid that is not registered, this returns a new detached manager, so the
                // file update still has an object to act on.
                FolderOfflineManager pManager = getFolderOfflineManager(webPath.getPid());

                if(webPath.isFile()){
                    // Operator precedence makes this !canDownload OR (parent not yet refreshed
                    // this pass AND search DB not latest). In either case the parent path is
                    // refreshed and remembered.
                    if (!Utils.canDownload(webPath.getSyncId())
                            || !pidsHaveRefreshed.contains(webPath.getPid()) && !MySearchManager.getInstance().getDBisLatest()) {
                        NativeApi.fileproviderRefreshPath(webPath.getPid());
                        pidsHaveRefreshed.add(webPath.getPid());
                    }
                    SyncApplication.log(TAG, String.format("Found new added file %s %d", webPath.getName(), webPath.getSyncId()));
                    pManager.folderFileOfflineUpdate(webPath.getSyncId(), false);
                    pManager.updateStatusToParent();
                    pManager.updatetoParent(pManager.getSyncid(), false);

                }
                else if(!mManagerCollection.containsKey(webPath.getSyncId())){
                    SyncApplication.log(TAG, "Updating offline folder, new added folder is found. " + webPath.getName());
                    // Checked again because the walk can take long and the folder may have been
                    // unset meanwhile.
                    if (managers.isTerminated()) return;
                    setFolderOffline(webPath, false, false);
                }
            }
        }
        catch (JSONException e){
            SyncApplication.logwrite(TAG, "Failed to updating offline folder" + managers.getSyncid());
        }
        // Runs even after a JSONException, so the folder leaves the loading state and reports
        // upward once its scan ends.
        managers.unsetLoading();
        managers.updateStatusToParent();
        managers.updatetoParent(managers.getSyncid(), true);
    }

    /**
     * A failed check counts as available, so a parse error never unsets a folder.
     * unsetFolderOffline removes entries during this loop, which ConcurrentHashMap's weakly
     * consistent iterator allows without ConcurrentModificationException.
     */
    private void checkOfflineFoldersExistence() { // query api to get if a folder is available
        for (WebPath olwp : mParentOfflinesCollections.values()) {
            boolean avail = false;

            try {
                avail = NativeApi.eventCheckAvailable(olwp.getSyncId(), olwp.getPid());
            } catch (JSONException e) {
                SyncApplication.log(TAG, "checkOfflineFoldersExistence: failed to check existence of offline folder " + olwp.getName());
                avail = true;
            }

            if (!avail) {
                SyncApplication.log(TAG, "checkOfflineFoldersExistence: Remove deleted parent offline folder " + olwp.getName());
                unsetFolderOffline(olwp.getSyncId());
            }
        }
    }

    //update new added and outdated offline files
    public void updateOfflineFilesByOfflineFilesTable() {
        // The flag is set on the calling thread before the worker starts, so a second call made in
        // between already sees it and returns.
        if (mUploadOfflineFolderByTableIsRunning) {
            SyncApplication.logwrite(TAG, "Updating Offline Folder is running. Skip" );
            return;
        }
        Runnable offlineFolderUpdate = new Runnable() {
            @Override
            public void run() {
                // New files are scanned before outdated ones on the same worker thread.
                updateNewaddedOfflineFiles();

                updateOutdatedOfflineFiles();

                mUploadOfflineFolderByTableIsRunning = false;
            }
        };
        mUploadOfflineFolderByTableIsRunning = true;
        new Thread(offlineFolderUpdate).start();
    }

//-------------------------------------------------------Offline Size and Count------------------------------------
    // offline folder more than 100GB or 10000 files

    private void checkOfflineFoldersExceedLimitUsingAPI() {
        // Applies the server-side size and count check to every top-level folder and its subtree.
        for (Long parent : mParentOfflinesCollections.keySet()) {
            checkFolderExceedsLimitUsingAPI(parent);
        }

    }

    private void checkFolderExceedsLimitUsingAPI(long parent) {
        try {
            JSONObject json = new JSONObject();
            json.put("api_version", 1);
            json.put("servtime", System.currentTimeMillis());
            json.put("sync_pid", parent);
            JSONObject numbers = NativeApi.getDirInfo(json).getJSONObject("output");
            long count = numbers.getLong("file_count");
            long size = numbers.getLong("bytes");
            // Here the limits are inclusive, so exactly 107,374,182,400 bytes or exactly 10,000
            // files marks the whole subtree as exceeding. Otherwise the flag is cleared.
            boolean exceeds = (size >= MaxSingleFolderOfflineSizeLimit * 1024*1024*1024  || count >= MAXSingleFolderOfflineFiles);
            setAllChildFolderExceedsLimit(parent, exceeds);
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "checkFolderExceedsLimitUsingAPI: failed to check offline size and count");
        }
    }

    /**
     * Climbs the pid chain while the parent is registered, so for C→B→A where A's pid is
     * unregistered, the check runs on A. The strict local size and count comparison then sets or
     * clears the flag for A's whole subtree and returns whether the limit is hit.
     */
    public Boolean checkFolderExceedsLimitWithoutAPI(long sync_id, long pid){
        while (mManagerCollection.keySet().contains(pid)) {
            sync_id = pid;
            FolderOfflineManager manager1 = mManagerCollection.get(sync_id);
            pid = manager1.getPid();
        }
        FolderOfflineManager manager = mManagerCollection.get(sync_id);
        if (manager != null) {
            boolean sizeCheck = manager.getSize() < MaxSingleFolderOfflineSizeLimit * 1024*1024*1024;
            boolean fileCheck = manager.getCount() < MAXSingleFolderOfflineFiles;
            if (!sizeCheck || !fileCheck) {
                setAllChildFolderExceedsLimit(sync_id, true);
                return true;
            }
        }
        setAllChildFolderExceedsLimit(sync_id, false);
        return false;
    }

    /**
     * Breadth-first walk that uses the list as a queue via remove(0). An unregistered sync id
     * changes nothing.
     */
    private void setAllChildFolderExceedsLimit(long sync_id, boolean exceeds) {
        FolderOfflineManager parent = mManagerCollection.get(sync_id);
        if (parent != null) {
            ArrayList<FolderOfflineManager> children = new ArrayList<>();
            children.add(parent);
            while (children.size() > 0) {
                FolderOfflineManager manager = children.remove(0);
                manager.setmExceedsLimit(exceeds);
                children.addAll(manager.getmChildManagers());
            }
        }
    }

//-------------------------------------------------------Offline Size and Count --------------------------------------
    private static Context APP_CONTEXT = null;
    /**
     * Stored statically and read only by canProceed.
     */
    public void setAppContext(Context context){
        APP_CONTEXT = context;
    }
    /**
     * Returns false until a context is set. The Wi-Fi-only preference defaults to true, so without
     * a stored choice only a Wi-Fi connection lets work proceed.
     */
    public Boolean canProceed(){
        if(APP_CONTEXT !=null){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
            Boolean wifiOnly = sharedPref.getBoolean("pref_app_offline_wifi_only", true);
            return (!wifiOnly || NativeApi.isWifi(APP_CONTEXT));
        }
        return false;
    }

    /**
     * Removes the id from the top-level map first. When a FolderTree can be built, that tree is
     * walked. Otherwise the registered child managers are walked, and each folder's cache is
     * trashed, its manager terminated and removed, and NativeApi marks its entries inactive. Both
     * paths end by deleting trash in the background.
     */
    public void unsetFolderOffline(long sync_id) {
        FolderTree folderTree = new FolderTree(sync_id);
        mParentOfflinesCollections.remove(sync_id);

        SyncApplication.logwrite(TAG, "Offline folder " + sync_id + " is going to be unset.");

        if (folderTree.root != null) {
            unsetFolderOffline(folderTree);
        } else {
            ArrayList<FolderOfflineManager> children = new ArrayList<>();

            // getFolderOfflineManager returns a fresh manager for an unregistered id, so the walk
            // still visits that one folder.
            children.add(getFolderOfflineManager(sync_id));
            while (children.size() > 0) {
                FolderOfflineManager manager = children.remove(0);
                if (manager != null) {
                    moveOfflineFolderToTrash(manager.getSyncid());
                    // Terminated before removal so running walks that check isTerminated stop for
                    // this folder.
                    manager.setTerminated();
                    manager.removeFolderOffline();
                    mManagerCollection.remove(manager.getSyncid());
                    if(isParentFolderOffline(manager.getSyncid())){
                        mParentOfflinesCollections.remove(manager.getSyncid());
                    }

                    try {
                        NativeApi.setAllOfflineInactiveByPid(manager.getSyncid());
                    } catch (JSONException e) {
                        SyncApplication.logwrite(TAG, "Failed to make offline folder inactive");
                    }

                    children.addAll(manager.getmChildManagers());
                }
            }

            if (mOfflineViewListener != null) {
                mOfflineViewListener.folderOfflineUpdateProgress(0, 0, false);
            }
        }
        deleteTrashOfflines();
    }

    /**
     * Breadth-first over tree nodes. A node's children are queued only when that node had a
     * registered manager, so an unregistered branch is skipped entirely. Afterwards the progress
     * view is reset and NativeApi's watcher thread is nudged.
     */
    public void unsetFolderOffline(FolderTree folderTree) {

        ArrayList<FolderTree.Node> children = new ArrayList<>();
        children.add(folderTree.root);

        while(children.size() > 0) {
            FolderTree.Node child = children.remove(0);

            FolderOfflineManager fm = mManagerCollection.get(child.getSyncID());

            if (fm != null) {
                moveOfflineFolderToTrash(fm.getSyncid());
                fm.setTerminated();
                fm.removeFolderOffline();
                mManagerCollection.remove(fm.getSyncid());
                if(isParentFolderOffline(fm.getSyncid())){
                    mParentOfflinesCollections.remove(fm.getSyncid());
                }
                children.addAll(child.getChild());
            }
        }

        if(mOfflineViewListener!=null){
            mOfflineViewListener.folderOfflineUpdateProgress(0,0,false);
        }

        try {
            NativeApi.nudgeWatcherThread();
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, e.toString());
        }

    }

    /**
     * After the rename, the folder's cache path <offlinedir>/offline/<sync_id> no longer exists.
     * Its contents wait under a .trash name in the same directory until deleteTrashOfflines
     * removes them.
     */
    private void moveOfflineFolderToTrash(long sync_id) {
        try {
            String offlinePath = NativeApi.getofflineDir().getString("offlinedir");
            File trashDir = new File(offlinePath, "offline");
            // The trash name is the current time in milliseconds plus the sync id, so folders
            // trashed in the same millisecond get distinct targets. A failed rename is only logged.
            String name = Long.valueOf(System.currentTimeMillis()).toString() + "_" + sync_id;
            File trash = new File(trashDir, name + ".trash");

            File offlineDir = getOfflineCacheDir(sync_id);

            // getOfflineCacheDir returns null only when the offline root cannot be read, and then
            // nothing is moved.
            if (offlineDir != null) {
                if (!offlineDir.renameTo(trash)) {
                    SyncApplication.logwrite(TAG, "Failed to rename folder to " + trash.toString());
                }
            }


        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to get offline cache folder");
        }
    }

    /**
     * Runs on its own thread and deletes only entries in the offline cache root whose names end in
     * ".trash". Live cache folders, named by bare sync id, are left alone.
     */
    private void deleteTrashOfflines() {
        Runnable deleteTrash = new Runnable() {
            @Override
            public void run() {
                try {
                    String offlinePath = NativeApi.getofflineDir().getString("offlinedir");
                    File trashDir = new File(offlinePath, "offline");

                    if (trashDir.exists()) {
                        for (File file : trashDir.listFiles()) {
                            if (file != null && file.getName().endsWith(".trash")) {
                                Utils.deleteRecursive(file);
                            }
                        }
                    }
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to get offline cache dir, skip deleting trash offlines");
                }

            }
        };
        new Thread(deleteTrash).start();
    }

    //-------------------------------------------------------Offline Listen on Delete Event --------------------------------------
    private void removeDeletedOfflineFiles(Boolean edit){
        // Does nothing until the search database reports it is latest. Each removed entry is
        // dropped from NativeApi, and when edit is true its ancestors are marked for a server
        // recount.
        if (!MySearchManager.getInstance().getDBisLatest()) return;
        try{
            JSONArray array = NativeApi.getRemovedOfflineFiles().getJSONArray("range");

            for(int i=0; i<array.length(); i++){
                JSONObject object = array.getJSONObject(i);
                WebPath webPath = new WebPath(object);
                SyncApplication.logwrite(TAG, "found deleted offline item " + webPath.getSyncId());
                NativeApi.removeOfflineFile(webPath.getSyncId());
                if(edit){
                    markOfflineFolderNeedUpdateCount(webPath.getSyncId());
                }
            }
        }
        catch (JSONException e){
            SyncApplication.logwrite(TAG, "removeDeletedOfflineFiles failed due to invalid json.");
        }
    }

    /**
     * Starts from the removed item's own id and climbs registered parents. A removed item with no
     * manager of its own marks nothing.
     */
    private void markOfflineFolderNeedUpdateCount(long sync_id) {
        FolderOfflineManager offlineManager = mManagerCollection.get(sync_id);
        while (offlineManager!=null){
            offlineManager.setmNeedUpdateServerCount(true);
            offlineManager = mManagerCollection.get(offlineManager.getPid());
        }
    }

    /**
     * Needs a buildable FolderTree and a live, non-terminated manager. It relinks the manager to
     * its parent manager when one exists. It then submits to mUpdateExecutor in this sequence: the
     * root refresh, the update-mode child refreshes, and finally the task start.
     */
    private void updateFolderOffline(WebPath webPath){
        final WebPath webpath = webPath;
        final FolderTree folderTree = new FolderTree(webPath.getSyncId());
        if (folderTree.root == null) {
            SyncApplication.logwrite(TAG, "Update Offline Folder failed: folder tree invalid");
            return;
        }

        final FolderOfflineManager faManager = mManagerCollection.get(webPath.getSyncId());
        if(faManager!=null && !faManager.isTerminated()){
            FolderOfflineManager poManager = mManagerCollection.get(webPath.getPid());
            if(poManager != null) {
                faManager.setPid(webPath.getPid());
                poManager.addChildManager(faManager);
            }
            mManagerCollection.put(webPath.getSyncId(), faManager);
        } else {
            SyncApplication.logwrite(TAG, "Offline folder not exist or terminated, skip updating");
            return;
        }

        Runnable fold1 = new Runnable() {
            @Override
            public void run() {
                faManager.folderOfflineUpdate(webpath.getSyncId(), true, true);
                faManager.loadAllExistingOfflinesInDir(webpath.getSyncId(), false);
            }
        };
        mUpdateExecutor.execute(fold1);
        updateOrOfflineChildren(new ArrayList<FolderTree.Node>(folderTree.root.getChild()), false);

        Runnable fold2 = new Runnable() {
            @Override
            public void run() {
                faManager.offlineFolderTasksStart(false);
            }
        };
        mUpdateExecutor.execute(fold2);
    }

    /**
     * Processes the tree level by level: each level is copied, the list cleared, and the next
     * level collected while iterating. For every child it creates the offline dir, registers and
     * links a manager, and queues its refresh. Create mode uses mExecutor and marks each child as
     * preparing, while update mode uses mUpdateExecutor.
     */
    private void updateOrOfflineChildren(ArrayList<FolderTree.Node> children, boolean create_mode){
        Executor executor = create_mode ? mExecutor : mUpdateExecutor;
        while(children.size() > 0){
            ArrayList<FolderTree.Node> currentlevel = new ArrayList<>(children);
            children.clear();
            for(FolderTree.Node child : currentlevel){
                // when only updating, skip children that are no longer offline

                FolderOfflineManager manager = mManagerCollection.get(child.getSyncID());
                if (!create_mode && (manager == null || manager.isTerminated())) {
                    Log.d(TAG, "offline folder not exist or terminated. skip updating");
                    continue;
                }

                try {
                    NativeApi.createOfflineDir(child.getSyncID());
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Creating offline directory failed " + e.toString());
                }

                final long sync_id = child.getSyncID();
                long pid = child.getSyncPID();
                // In create mode the child may be unregistered, so this yields a new manager that
                // is registered just below.
                FolderOfflineManager childFolderManager = getFolderOfflineManager(sync_id);
                childFolderManager.setmIsLoaded(true);
                if(mManagerCollection.containsKey(pid)){
                    mManagerCollection.get(pid).addChildManager(childFolderManager);
                }
                mManagerCollection.put(sync_id, childFolderManager);
                final FolderOfflineManager manager_arg = childFolderManager;
                manager_arg.setPid(pid);
                if (create_mode) manager_arg.setPreparing();
                Runnable current = new Runnable() {
                    @Override
                    public void run() {
                        manager_arg.folderOfflineUpdate(sync_id, true, true);
                    }
                };
                executor.execute(current);
                children.addAll(child.getChild());
            }
        }
    }

    /**
     * Reuses the existing manager or creates one, loads what is already stored, and links it under
     * an offline parent when there is one. Without a parent it becomes top-level only when
     * set_parent is true. The root refresh, child refreshes and final check are submitted to
     * mExecutor in that sequence.
     */
    public void setFolderOffline(WebPath webPath, boolean unset_when_fail, boolean set_parent){
        try {
            NativeApi.createOfflineDir(webPath.getSyncId());
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, e.toString());
        }
        final WebPath webpath = webPath;
        FolderOfflineManager rootManager;
        if(mManagerCollection.containsKey(webPath.getSyncId())){
            rootManager = mManagerCollection.get(webPath.getSyncId());
        }
        else{
            rootManager = new FolderOfflineManager(webPath.getSyncId());
        }
        rootManager.loadAllExistingOfflinesInDir(webPath.getSyncId(), false);

        FolderOfflineManager parentOfflineManager = null;
        if((parentOfflineManager = mManagerCollection.get(webPath.getPid()))!=null){
            rootManager.setPid(webPath.getPid());
            parentOfflineManager.addChildManager(rootManager);
        }

        if(parentOfflineManager==null){			//Set as Parent, kept updating periodically
            if(set_parent)
                mParentOfflinesCollections.put(webPath.getSyncId(), webPath);
        }

        mManagerCollection.put(webPath.getSyncId(), rootManager);
        final FolderOfflineManager rootmanager = rootManager;

        rootManager.setPreparing();

        Runnable offlineLevel0 = new Runnable() {
            @Override
            public void run() {
                rootmanager.folderOfflineUpdate(webpath.getSyncId(), true, true);
            }
        };

        mExecutor.execute(offlineLevel0);
        FolderTree folderTree = new FolderTree(webPath.getSyncId());
        // When the server has no tree for the folder, the root manager stays registered and its
        // root refresh stays queued. No child work or final check is queued.
        if (folderTree.root == null) {
            SyncApplication.logwrite(TAG, "offline folder doesn't exist on server. skip");
            return;
        }

        updateOrOfflineChildren(new ArrayList<>(folderTree.root.getChild()), true);

        Runnable checkAndCallback = new Runnable() {
            @Override
            public void run() {

                rootmanager.offlineFolderTasksStart(false);

                // Once the tasks are started, the global limits are checked. On failure, the
                // folder is unset if the caller asked for that, and the dialog is told to redraw
                // and show the status.
                FolderOfflineStatusCode status = canOfflineMore();
                if(status !=FolderOfflineStatusCode.Success){
                    if(unset_when_fail) {
                        unsetFolderOffline(webpath.getSyncId());
                    }
                    if(mUpdateListener != null){
                        mUpdateListener.updateFolderView(webpath.getSyncId());
                        mUpdateListener.FolderOfflineFailed(status);
                    }

                }
            }
        };
        mExecutor.execute(checkAndCallback);
    }

    /**
     * Starts the download tasks of every top-level folder, passing true where the other callers
     * pass false.
     */
    public void startAllTasks() {
        for (Long sync_id: mParentOfflinesCollections.keySet()) {
            FolderOfflineManager fom = getFolderOfflineManager(sync_id);
            fom.offlineFolderTasksStart(true);
        }
    }

    public void updateParentOfflineFoldersCountAndSize(){
        for(WebPath webPath : mParentOfflinesCollections.values()){
            FolderOfflineManager folderOfflineManager = mManagerCollection.get(webPath.getSyncId());
            folderOfflineManager.forceUpdateFileCountAndSizeWait();
        }
    }

    /**
     * Builds <offlinedir>/offline/<sync_id>, the same location that moveOfflineFolderToTrash
     * renames away.
     */
    private File getOfflineCacheDir(long sync_id) {
        try {
            String offlinePath = NativeApi.getofflineDir().getString("offlinedir");
            File trashDir = new File(offlinePath, "offline");
            File cacheDir = new File(trashDir, String.valueOf(sync_id));
            return cacheDir;
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to get offline cache dir " + sync_id);
            return null;
        }
    }

    /**
     * Sums getSize of each top-level folder's manager only, not of nested managers, plus the byte
     * size of every single offline file.
     */
    public long getOfflineSize() {
        long total = 0;
        for (WebPath parentFolder: mParentOfflinesCollections.values()) {
            FolderOfflineManager parentFolderManager = getFolderOfflineManager(parentFolder.getSyncId());
            if (parentFolderManager != null) {
                total += parentFolderManager.getSize();
            }
        }
        for(WebPath webPath : FileOfflineManager.getInstance().getAllOfflineFiles()){
            total += webPath.getSize();
        }

        return total;
    }

    /**
     * Same walk as getOfflineSize, but each single offline file adds 1 to the count.
     */
    private long getOfflineCount() {
        long total = 0;
        for (WebPath parentFolder: mParentOfflinesCollections.values()) {
            FolderOfflineManager parentFolderManager = getFolderOfflineManager(parentFolder.getSyncId());
            if (parentFolderManager != null) {
                total += parentFolderManager.getCount();
            }
        }
        for(WebPath webPath : FileOfflineManager.getInstance().getAllOfflineFiles()){
            total += 1;
        }
        return total;
    }

    /**
     * Parent ids already refreshed in the current pass, shared by the outdated-file scan and the
     * new-file walks.
     */
    private ArrayList<Long> pidsHaveRefreshed = new ArrayList<>();
    public boolean isInitialLoading() {
        return mOfflineFolderIsInitialLoading;
    }

    /**
     * Returns a new list so callers can iterate without touching the live map.
     */
    public ArrayList<WebPath> getAllParentFolders() {
        ArrayList<WebPath> ret = new ArrayList<>();
        ret.addAll(mParentOfflinesCollections.values());
        return ret;
    }

// ---------------------------------------Global Functions Need to Use -----------------------------------------------

    public FolderOfflineManager getFolderOfflineManager(long sync_id){
        // For an unregistered id it returns a new manager that is not added to mManagerCollection.
        // Callers such as updateOrOfflineChildren and setFolderOffline register it themselves.
        if(isFolderOffline(sync_id)){
            return mManagerCollection.get(sync_id);
        }
        else{
            FolderOfflineManager folderOfflineManager = new FolderOfflineManager(sync_id);
            return folderOfflineManager;
        }
    }

    public boolean isFolderOffline(long sync_id){
        return mManagerCollection.containsKey(sync_id);
    }

    public boolean isParentFolderOffline(long sync_id){
        return mParentOfflinesCollections.containsKey(sync_id);
    }

    /**
     * An id with no recorded time gets the epoch, Date(0), so it compares as older than any real
     * update.
     */
    public Date getLastUpdateTimeForSyncid(long sync_id){
        if(mLastUpdateTime.get(sync_id)==null){
            return new Date(0);
        }
        return mLastUpdateTime.get(sync_id);
    }

    public void setLastUpdateTimeForSyncid(long sync_id, Date date){
        mLastUpdateTime.put(sync_id, date);
    }

    /**
     * Terminates and trashes every registered folder, drops all single offline files, and empties
     * both maps. It does not delete the trash, so the .trash entries stay until the next
     * deleteTrashOfflines run.
     */
    public void clearAllOffline() {
        for (FolderOfflineManager fom: mManagerCollection.values()) {
            fom.setTerminated();
            moveOfflineFolderToTrash(fom.getSyncid());
            fom.removeFolderOffline();
        }

        FileOfflineManager.getInstance().removeAllOfflineFiles();

        mManagerCollection.clear();
        mParentOfflinesCollections.clear();
    }
}
