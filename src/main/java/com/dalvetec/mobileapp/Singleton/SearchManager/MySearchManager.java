/*
 * Runs keyword searches against the native sync database and keeps a repeating background reload
 * of that database, all through one shared instance. A search goes from triggerNewSearch to a
 * delayed task on a HandlerThread, then to getSearchedItems and addPartialResult, which merges
 * valid items under resultSharedLock and starts a thread per new item to build its folder path for
 * display. The reload cycle alternates loadingDB, which submits a DumpquickTask with this object
 * as listener, and dumpquickComplete, which waits and calls loadingDB again while
 * loadingDBshouldRun is true. currentKeyword doubles as a cancellation token that searches still
 * in flight check through shouldSearchContinue.
 */
package com.dalvetec.mobileapp.Singleton.SearchManager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NativeApiHelper;
import com.dalvetec.mobileapp.NetworkTasks.DumpquickForceTask;
import com.dalvetec.mobileapp.NetworkTasks.DumpquickTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.NetworkStatusManager.NetworkStatusManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.SerialExecutor;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySearchManager implements DumpquickTask.DumpquickListener {

    /**
     * Holds the instance that getInstance creates on its first call.
     */
    private static MySearchManager INSTANCE = null;
    /**
     * Static lock guarding searchResultList, searchResultHash and currentKeyword in
     * clearSearchResult, getSearchResultItem and addPartialResult.
     */
    private static Object resultSharedLock = new Object();
    private String TAG = this.getClass().getSimpleName();

    /**
     * Result syncids in display order; a position here is the index used by getSearchResultItem
     * and passed to pathtoIDcompleted.
     */
    ArrayList<Long> searchResultList = new ArrayList<>();
    /**
     * Maps each syncid in searchResultList to its item; both are filled and cleared together under
     * resultSharedLock.
     */
    Map<Long, SearchResultItem> searchResultHash = new HashMap<>();

    /**
     * Every dump task this class starts, whether regular, forced or offline, is submitted to this
     * one executor.
     */
    private SerialExecutor mLoadingDBExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    public SearchManagerInterface mSearchManagerInterface;

    private String currentKeyword = "";

    /**
     * True from the moment loadingDB submits a regular dump until dumpquickComplete finishes its
     * wait, so that a second regular dump is not started in between.
     */
    Boolean loadingDBisRunning = false;
    /**
     * Keeps the reload cycle alive; set by loadingDB and cleared by stopLoadingDB.
     */
    Boolean loadingDBshouldRun = false;
    /**
     * Changed only by dumpquickComplete after a timeout.
     */
    Boolean dbisLatest = false;

    /**
     * Concurrent map because each per-item path thread writes to it while pathToString reads it
     * from other threads.
     */
    Map<Long, String> pathToIDCollection = new ConcurrentHashMap<>();


    public String getCurrentKeyword() {
        return this.currentKeyword;
    }

    /// Dump_Quick worker complete
    @Override
    public void dumpquickComplete(int filesize, Boolean timeout) {
        // Called back by the DumpquickTask that loadingDB submits with this object as its
        // listener.
        MySearchManager search = MySearchManager.getInstance();

        // Only a timeout changes the flag: filesize 1 sets it true and any other size sets it
        // false; without a timeout it keeps its value.
        if (timeout == true) {
            search.setDbisLatest(filesize == 1? true:false);
        }

        // Wait 15 seconds after an empty or timed-out dump and 60 seconds otherwise, then call
        // loadingDB again if loading should still run. Since loadingDB registers this object as the
        // listener, this keeps the reload cycle going.
        int waittime = (filesize == 0 || timeout)? 15000:60000;
        // The wait and the next loadingDB call run on a new thread instead of inside this
        // callback.
        Runnable loadDB = new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(waittime);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Failed to sleep");
                }

                // The running flag is cleared first so loadingDB does not skip as already running;
                // if loading should no longer run, the cycle ends here with the flag false.
                setLoadingDBisRunning(false);
                if (dbShouldRun()) {
                    loadingDB();
                }

            }
        };

        Thread loadWorkThread = new Thread(loadDB);
        loadWorkThread.start();
    }


    /// Interface to notify the listener
    public void setmSearchManagerInterface(SearchManagerInterface searchInterface) {
        this.mSearchManagerInterface = searchInterface;
    }

    /// Singleton initializer
    public static synchronized MySearchManager getInstance() {
        // getInstance is synchronized, so two threads making the first call at the same moment
        // still get one instance.
        if(MySearchManager.INSTANCE == null) {
            MySearchManager.INSTANCE = new MySearchManager();
        }
        return  MySearchManager.INSTANCE;
    }

    public MySearchManager() {

    }

    /// Get current search result list count
    public int getSearchResultCount() {
        return searchResultList.size();
    }

    public boolean shouldSearchContinue(String keyword) {
        // Case-sensitive match; a new keyword or clearSearchResult (which resets it to "") makes
        // an older search stop at its next check.
        return this.currentKeyword.equals(keyword);
    }

    ///
    /// Escaping the \, % and _ signs in the keyword, since % and _ are wildcards of "like"
    ///
    private String escapingKeyword(String keyword) {
        String output = keyword;
        // The backslash is replaced first so the backslashes added for % and _ are not doubled
        // again; for example a_b% becomes a\_b\% and a\b becomes a\\b.
        output = output.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return output;
    }

    /// Clear all saved search result
    public void clearSearchResult() {
        synchronized (MySearchManager.resultSharedLock) {
            // Resetting the keyword also makes a search still in progress fail
            // shouldSearchContinue, so its results are dropped.
            this.currentKeyword = "";
            this.searchResultHash.clear();
            this.searchResultList.clear();
        }
        Log.d(TAG, "Search result is cleared.");
    }

    /// If the db is latest
    public boolean getDBisLatest() {
        return dbisLatest;
    }

    public Boolean dbShouldRun() {
        return  loadingDBshouldRun;
    }

    ///
    /// Set if the db should be loading
    /// @parameter: boolean isrun
    ///
    public void setDBshouldRun(boolean isrun) {
        loadingDBshouldRun = isrun;
    }

    public void setDbisLatest(boolean isrunning) {
        dbisLatest = isrunning;
    }

    ///
    /// Set if the db is loading
    /// @parameter: boolean isrunning
    ///
    public void setLoadingDBisRunning(boolean isrunning) {
        loadingDBisRunning = isrunning;
    }

    ///
    /// Loading db for offline
    ///
    public void loadingDBForOffline(Runnable notifyRefresh) {

        Boolean isOnline = NetworkStatusManager.getInstance().isOnline();

        // Online, two dumps run in a row: the runnable handed to the first DumpquickTask creates
        // and submits a second one that is handed notifyRefresh.
        if (isOnline) {
            NativeApiHelper.log("Loading db for offline: Loading db");

            Runnable loadingDBCompletetask = new Runnable() {
                @Override
                public void run() {
                    DumpquickTask workTask = new DumpquickTask(notifyRefresh);
                    workTask.executeOnExecutor(mLoadingDBExecutor);
                }
            };

            DumpquickTask workTask = new DumpquickTask(loadingDBCompletetask);
            workTask.executeOnExecutor(mLoadingDBExecutor);
        } else {
            // Offline, no dump is submitted and notifyRefresh runs on a new thread.
            Thread loadingDBOffline = new Thread(notifyRefresh);
            loadingDBOffline.start();
        }
    }

    ///
    /// Run dump quick force
    ///
    public void runDumpquickForce() {

        if(!Utils.isProvisioned()) {
            Log.d(TAG, "Account is not provisioned, skip loading db.");
            return;
        }

        // No listener is set here, unlike in loadingDB.
        DumpquickForceTask workTask = new DumpquickForceTask();
        workTask.executeOnExecutor(mLoadingDBExecutor);
    }

    ///
    /// Loading DB
    ///
    public void loadingDB() {

        if(!Utils.isProvisioned()) {
            Log.d(TAG, "Account is not provisioned, skip loading db.");
            return;
        }

        // Set before the running check so that a call made while a cycle is pending keeps that
        // cycle going once dumpquickComplete finishes its wait.
        this.loadingDBshouldRun = true;

        // While a cycle is pending, this call does not start another dump; it only marks that the
        // cycle should continue.
        if(!loadingDBisRunning) {

            if (getInstance().dbShouldRun()) {

                getInstance().setLoadingDBisRunning(true);

                NativeApiHelper.log("Regular loading db: Loading db");

                DumpquickTask workTask = new DumpquickTask();
                // Registering this object is what brings dumpquickComplete back, which schedules
                // the next loadingDB.
                workTask.listener = this;
                workTask.executeOnExecutor(mLoadingDBExecutor);
            } else {
                getInstance().setLoadingDBisRunning(false);
            }
        } else {
            Log.d(TAG, "Loading db is already running, skip.");
        }

    }

    ///
    ///  Stop loading DB
    ///
    public void stopLoadingDB() {
        // Does not cancel a dump that is running; the cycle ends at the dbShouldRun check in
        // dumpquickComplete, after its wait.
        this.loadingDBshouldRun = false;
    }

    /// Get search result item by index
    public SearchResultItem getSearchResultItem(int index) {
        synchronized (MySearchManager.resultSharedLock) {
            // An index at or past the end gives null; a negative index is not checked here and
            // goes to ArrayList.get.
            if (index < this.searchResultList.size()) {
                Long syncid = this.searchResultList.get(index);
                return this.searchResultHash.get(syncid);
            }

            return null;
        }
    }

    ///
    /// Add the partial or intermediate search result
    ///
    private void addPartialResult(String keyword, ArrayList<SearchResultItem> result) {

        synchronized (MySearchManager.resultSharedLock) {
            // The whole batch is dropped if the keyword changed while the query ran.
            if (shouldSearchContinue(keyword)) {
                for (SearchResultItem item : result) {
                    // A syncid already listed is skipped, so the first item seen for it is kept;
                    // contains scans the list.
                    if (!searchResultList.contains(item.syncid)) {
                        searchResultList.add(item.syncid);
                        searchResultHash.put(item.syncid, item);

                        // Starts the path lookup for each newly added item on its own thread; that
                        // thread later reads searchResultList to find the item's index.
                        loadPathToID(item.syncid);

                        Log.d(TAG, "Search result add item " + item.syncid);
                    }
                }
            }
        }
    }

    ///
    /// Search the keyword and collect the valid items
    ///
    private ArrayList<SearchResultItem> getSearchedItems(String keyword) {

        ArrayList<SearchResultItem> list = new ArrayList<>();

        String formatKeyword = escapingKeyword(keyword);
        try {
            JSONObject searchResult = NativeApi.searchKeywordInSync(formatKeyword);
            // A missing "range" key or a bad entry throws JSONException, which is logged, and the
            // items collected so far are returned.
            JSONArray items = searchResult.getJSONArray("range");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                SearchResultItem result = new SearchResultItem(item);
                // Items whose syncId is missing or 0 are dropped.
                if (result.isItemValid()) {
                    list.add(result);
                }
            }
        } catch (JSONException err) {
            SyncApplication.logwrite(TAG, "Failed to get searched item using keyword " + keyword + " error:" + err.toString());
        }

        return list;
    }

    ///
    /// Handle the search result and notify the progress and completion handlers.
    ///
    private void startSearching(String keyword, Runnable progressHandler, Runnable completeHandler) {

        Boolean dbLatest = false;
        Log.d(TAG, "The remote path table is not latest. Calling dumpdir and refresh search result");
        // Runs one query on the search HandlerThread.
        ArrayList<SearchResultItem> result = getSearchedItems(keyword);

        dbLatest = getDBisLatest();

        // Only logs; addPartialResult checks the keyword again itself.
        if (!shouldSearchContinue(keyword)) {
            Log.d(TAG, "The current search has been canceled. Break the loop");
        }

        addPartialResult(keyword, result);

        // The progress handler runs even for a cancelled search, while the complete handler runs
        // only if the keyword is still current.
        progressHandler.run();

        if (shouldSearchContinue(keyword)) {
            completeHandler.run();
        }

    }

    /// Path to SyncID
    public ArrayList<WebPath> pathtoSyncid(long syncid) {
        // Walks up from the item through getPid until it reaches the root or vault syncid or a
        // syncid of 0 or less, keeping non-file entries, nearest first; for a file F in folder B
        // inside folder A under the root, the result is [B, A].
        ArrayList<WebPath> paths = new ArrayList<>();

        try {
            final UserConf config = UserConf.getLatestInstance();

            long rootSyncId = config.getRootSyncId();
            long vaultSyncId = config.getVaultSyncId();

            JSONObject pathInfo = NativeApi.getPathInfo(syncid);

            WebPath path = new WebPath(pathInfo);

            // If the item itself is the root or vault, the loop does not run and the list stays
            // empty.
            while (path.getSyncId() != rootSyncId && path.getSyncId() != vaultSyncId && path.getSyncId() > 0) {

                if (!path.isFile()) {
                    paths.add(path);
                }

                pathInfo = NativeApi.getPathInfo(path.getPid());
                path = new WebPath(pathInfo);

                Log.d(TAG, "search getting path to item");
            }

            // If the walk ended on an invalid item, we will discard this result
            if (path.getSyncId() == 0) {
                paths.clear();
            }

        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to build the path to syncid " + syncid);
            // Any JSON failure during the walk gives an empty list.
            paths.clear();
        }

        return paths;
    }

    public String pathToString(long syncid) {
        // Gives "" until the path thread for this syncid has stored its string.
        String searchpath = pathToIDCollection.get(syncid);
        return (searchpath != null)? searchpath:"";
    }


    private void loadPathToID(long syncid) {

        // Save the resulting search result path with syncid. If fails, return empty.

        Runnable pathtoIDRunable = new Runnable() {
            @Override
            public void run() {

                // Runs on its own thread, so the native path lookups stay off the caller of
                // addPartialResult.
                ArrayList<WebPath> remotepaths = pathtoSyncid(syncid);
                Boolean isVault = false;
                int count = 0;

                String searchpath = "";

                // Vault or Sync is decided by the entry nearest the item.
                if (remotepaths.size() > 0) {
                    WebPath path = remotepaths.get(0);

                    if (path != null && path.isVault()) {
                        isVault = true;
                    }
                }

                // Takes at most three names from the end of the list, topmost first; for [D, C, B,
                // A] this builds "A -> B -> C" and leaves [D].
                while(remotepaths.size() > 0) {
                    if (count == 3) break;

                    WebPath lastPath = remotepaths.get(remotepaths.size() - 1);
                    remotepaths.remove(remotepaths.size() - 1);

                    if (searchpath.isEmpty()) {
                        searchpath = lastPath.getName();
                    } else {
                        searchpath = String.format("%1$s -> %2$s", searchpath, lastPath.getName());
                    }

                    count++;
                }

                // With entries left, the first of them (the nearest to the item) goes before the
                // "->...->" marker, giving "D ->...-> A -> B -> C", and the Vault or Sync prefix
                // follows from D; an empty path becomes just "Sync -> ".
                if (remotepaths.size() > 0) {
                    WebPath lastPath = remotepaths.get(0);

                    searchpath = String.format("%1$s ->...-> %2$s", lastPath.getName(), searchpath);

                    if (lastPath.isVault()) {
                        searchpath = String.format("Vault -> %1$s", searchpath);
                    } else {
                        searchpath = String.format("Sync -> %1$s", searchpath);
                    }
                } else {
                    if (isVault) {

                        searchpath = String.format("Vault -> %1$s", searchpath);
                    } else {
                        searchpath = String.format("Sync -> %1$s", searchpath);
                    }
                }

                pathToIDCollection.put(syncid, searchpath);

                // Gives -1 if the results were cleared after this thread started.
                int index = searchResultList.indexOf(syncid);

                // setmSearchManagerInterface must be called before any search adds an item, since
                // the listener is used here without a check.
                mSearchManagerInterface.pathtoIDcompleted(index);
            }
        };

        Thread loadPathToIDThread = new Thread(pathtoIDRunable);
        loadPathToIDThread.start();
    }


    /**
     * Started by the first search and then reused, so each search's delayed task runs on this one
     * looper in posting order.
     */
    private HandlerThread mHandlerThread  = new HandlerThread("SearchThread");

    ///
    /// Trigger the new search
    ///
    public void triggerNewSearch(final String searchName, final Runnable progressHandler, final Runnable completeHandler) {

        // Repeating the current keyword does nothing, and not even progressHandler runs.
        if (searchName.equals(this.currentKeyword)) {
            return;
        }

        this.clearSearchResult();

        // Runs on the caller's thread right after clearing, so the listener sees an empty result
        // list before the new query starts.
        progressHandler.run();

        // Set after clearSearchResult, because that method resets the keyword to "".
        this.currentKeyword = searchName;

        this.loadingDB();

        // MAX_PRIORITY / 2 is 5, the same value as Thread.NORM_PRIORITY.
        mHandlerThread.setPriority(Thread.MAX_PRIORITY / 2);
        if (!mHandlerThread.isAlive()) {
            mHandlerThread.start();
        }

        Handler handler = new Handler(mHandlerThread.getLooper());

        // The 500 ms delay means that if another keyword is typed within that time, this task sees
        // a different currentKeyword and exits without querying.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldSearchContinue(searchName)) {

                    startSearching(searchName, progressHandler, completeHandler);

                } else {
                    Log.d(TAG, "Search has been terminated. Stop");
                }
            }
        }, 500);
    }

    public boolean showSearchIcon() {
        return true;
    }

    public interface SearchManagerInterface {
        public void pathtoIDcompleted(int index);
    }


    public class SearchResultItem {

        private long syncid;
        private String filename;
        private long pid;
        private int syncType;
        private long filesize;
        private long date;

        /**
         * A missing or wrongly typed key becomes 0 or "" through the wrappers rather than
         * throwing; date is read as an int and widened to long.
         */
        public SearchResultItem(JSONObject item) {
            setSyncid(getLongWrapper(item, "syncId")).setFilename(getStringWrapper(item, "name"))
                    .setPid(getLongWrapper(item, "syncPid")).setSyncType(getIntWrapper(item, "syncType"))
                    .setFilesize(getLongWrapper(item, "size")).setDate(getIntWrapper(item, "date"));
        }

        public Boolean isItemValid() {
            return syncid != 0;
        }

        public boolean isVault() {
            // Vault when bit 0x4 is clear; syncType 5 (binary 101) is neither vault nor file,
            // while syncType 0 is both.
            return (syncType & 0x4) == 0;
        }

        public boolean isFile() {
            // File when bit 0x1 is clear.
            return (syncType & 0x1) == 0;
        }

        public int getIconID() {
            if (isFile()) {
                return FileUtils.getFileIconId(this.filename);
            } else {
                // A folder whose name equals the native camera upload name gets the upload icon,
                // and any other folder gets the plain folder icon.
                if (this.filename.equals(NativeApi.getCameraUploadName())) {return R.drawable.mime_dir_upload;}
                else { return R.drawable.mime_dir;} // default drawable
            }
        }

        public long getSyncid() {
            return syncid;
        }

        public SearchResultItem setSyncid(long syncid) {
            this.syncid = syncid;
            return this;
        }

        public String getFilename() {
            return filename;
        }

        public SearchResultItem setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public long getPid() {
            return pid;
        }

        public SearchResultItem setPid(long pid) {
            this.pid = pid;
            return this;
        }

        public int getSyncType() {
            return syncType;
        }

        public SearchResultItem setSyncType(int syncType) {
            this.syncType = syncType;
            return this;
        }

        public long getFilesize() {
            return filesize;
        }

        public SearchResultItem setFilesize(long filesize) {
            this.filesize = filesize;
            return this;
        }

        public long getDate() {
            return date;
        }

        public SearchResultItem setDate(long date) {
            this.date = date;
            return this;
        }

        /**
         * The three wrappers below swallow JSONException and return "" or 0, which is what lets
         * isItemValid reject items without a syncId.
         */
        public String getStringWrapper(JSONObject item, String key) {
            String value = "";
            try {
                value = item.getString(key);
            } catch (JSONException e) {}

            return  value;
        }

        public Integer getIntWrapper(JSONObject item, String key) {
            int value = 0;
            try {
                value = item.getInt(key);
            } catch (JSONException e) {}

            return  value;
        }

        public long getLongWrapper(JSONObject item, String key) {
            long value = 0;
            try {
                value = item.getLong(key);
            } catch (JSONException e) {}

            return  value;
        }
    }
}
