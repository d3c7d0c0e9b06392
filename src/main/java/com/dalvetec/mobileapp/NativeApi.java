/*
 * Wraps a native sync library behind static methods: each one builds a JSON request that names an
 * "action" and its parameters, then hands it to the inherited call or spawnThread helpers. Most
 * methods pass a null callback to call and use the returned reply directly. spawnThread runs the
 * request on a worker tagged with a ThreadedNativeCall kind and reports through the callback. init
 * must succeed before the rest is meaningful. Folder listings are cached per folder, filter and
 * sort in the inherited PATH_ITEMS_CACHE map, and is_starred_nav switches every cache key and data
 * source to the starred set; background download, upload, camera-upload and watcher threads are
 * started once and then reused.
 */
package com.dalvetec.mobileapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.interfaces.NativeCallback;
import com.dalvetec.mobileapp.models.CachedPathItems;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Thumbnail;
import com.dalvetec.mobileapp.utils.UploadUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* call SDK functions through this */
public class NativeApi extends NativeApiHelper {
    /**
     * Filter bits sent as whereflags. They are distinct powers of two, so several can be OR-ed
     * together, and 0 asks for the plain listing. Each distinct combination gets its own cache
     * entry, because the value is part of every listing cache key.
     */
    public static final int WHERE_DEFAULT_LIST = 0;
    public static final int WHERE_HAS_THUMB1 = 1; /* thumbnail available */
    public static final int WHERE_HAS_THUMB2 = 2; /* larger thumbnail */
    public static final int WHERE_HAS_THUMB2_OR_IMG_EXT = 8;
    public static final int WHERE_SHOW_DELETED = 4;
    public static final int WHERE_FILE_ONLY = 32;
    public static final int WHERE_DIR_ONLY = 16;


    /**
     * Gallery listings filter only on the larger-thumbnail bit, value 2.
     */
    public static final int WHERE_DEFAULT_GALLERY = WHERE_HAS_THUMB2;
    /**
     * Thumbnail kind values; watchListing stores the chosen one as the watched thumbnail type.
     */
    public static final int BTYPE_LOCALONLY = 0;
    public static final int BTYPE_THUMB1 = 4;
    public static final int BTYPE_THUMB2 = 8;
    public static int GALLERY_PID = -2;

    /**
     * Sort bits sent as orderflags. The low values pick the sort key, and the high bits 32768,
     * 65536 and 131072 are independent modifiers OR-ed on top. ORDER_DEFAULT is 1 | 131072 | 65536
     * = 196609, which is the orderflags part of a cache key such as "42:0:196609".
     */
    public static int ORDER_BY_NAME = 1;
    public static int ORDER_BY_DATE = 2;
    public static int ORDER_DESCEND = 32768;
    public static int ORDER_NOCASE = 65536;
    public static int ORDER_FOLDERS_FIRST = 131072;
    public static int ORDER_DEFAULT = ORDER_BY_NAME | ORDER_FOLDERS_FIRST | ORDER_NOCASE;

    /**
     * Global switch read by every listing-cache method. When true, cache keys gain a ":starred"
     * suffix and numPathItems counts cached items instead of asking the native side. Items are
     * also fetched with gettagitems and indexed by their position in the returned array rather
     * than by the native "index" field.
     */
    public static boolean is_starred_nav = false;
    /**
     * Seconds the watcher thread sleeps after a pass that reports no further work.
     * setWatcherInterval changes it, and the loop reads it again before each sleep.
     */
    private static int WATCH_INTERVAL_SEC = 60;
    /**
     * Set by init and sent to the native side as overrideversion; it stays empty until init has
     * run.
     */
    public static String PSEUDO_VERSION = "";

    private static final String TAG = "NativeApi";

    static {
        // Loads the native library during class initialization, before any static method here can
        // run, so every call and spawnThread finds the native code present; if the library is
        // missing, class initialization fails.
        System.loadLibrary("syncus");
    }

    /**
     * Sends any request object unchanged with no callback and returns the reply serialized by
     * toString, which suits logging or a debug console.
     */
    public static String debugCall(JSONObject input) throws JSONException {
        return call(input, null).toString();
    }

    /**
     * Brings up the native library once per process. The class lock keeps concurrent callers from
     * running it twice, and once IS_INIT is set, later calls return errcode 0 without doing
     * anything. A failure to create a directory or to copy a seed asset returns errcode 1 with an
     * errdesc and leaves IS_INIT false, so a later call starts again from the beginning.
     */
    public static synchronized JSONObject init(Context context, InitMode mode,
                                               String subdirname) throws JSONException {
        if (IS_INIT) {
            return new JSONObject().put("errcode", 0);
        }
        // Keeps the application context rather than the caller's context, so the stored reference
        // outlives any single screen; getContext and the preference helpers read it.
        APP_CONTEXT = context.getApplicationContext();
        FolderOfflineManagerFactory.getInstance().setAppContext(context);
        AssetManager asset_mgr = context.getResources().getAssets();

        // getDir creates the private home directory itself. docdir and cachedir sit on external
        // storage under the same subdirname, and the offline store is the app's internal files
        // directory.
        File homedir = context.getDir(subdirname, Context.MODE_PRIVATE);
        File docdir = new File(context.getExternalFilesDir(null), subdirname);
        File cachedir = new File(context.getExternalCacheDir(), subdirname);
        File offlinedir = context.getFilesDir();

        // mkdir creates only the last path element, so each parent must already exist. cachedir is
        // not in this list, so it is passed to the native side whether or not it exists.
        for (File dir : Arrays.asList(homedir, docdir, offlinedir)) {
            if (!dir.isDirectory() && !dir.mkdir()) {
                log("mkdirs " + dir + " failed");
                return new JSONObject()
                    .put("errdesc", "mkdir '"+dir+"' failed")
                    .put("errcode", 1);
            }
        }

        /* Copy seed files */
        PSEUDO_VERSION = "3.8.55";
        // Seed files are copied from the app's assets into homedir in this order; the first
        // failure returns at once, so the later assets are not attempted.
        for (String asset : Arrays.asList("stats.db", "cfg.db", "cacert.pem", "state.db")) {
            if (!copyAssetToDir(asset, asset_mgr, homedir)) {
                log("failed to copy asset " + asset + " to " + homedir);
                return new JSONObject()
                    .put("errdesc", "failed to copy " + asset + " to " + homedir)
                    .put("errcode", 1);
            }
        }

        // The returned path may be null. putOpt then leaves system_ca_path out of the request
        // entirely instead of sending a null value.
        String system_ca_path = writeSystemCAs(homedir);

        // Runs synchronously because the errcode is needed straight away to set IS_INIT.
        JSONObject response = call(new JSONObject()
                                   .put("action",          "init")
                                   .put("overrideversion", PSEUDO_VERSION)
                                   .put("homedir",         homedir.toString())
                                   .put("docdir",          docdir.toString())
                                   .put("offlinecache",    offlinedir.toString())
                                   .put("cachedir",        cachedir.toString())
                                   .putOpt("system_ca_path", system_ca_path),
                                   /* all other params default */
                                   null); /* do not spawn a thread, it is immediate */
        // Only a zero errcode marks the library as initialized; a reply with no errcode throws
        // JSONException out of init before the camera-upload step.
        IS_INIT = response.getInt("errcode") == 0;

        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
        // Camera-upload layout is reconciled after every init that gets this far, whatever the
        // errcode. Enabled and organized calls organizeCameraUploadFolder; enabled but not
        // organized calls unorganizeCameraUploadFolder. When camera upload is off, neither is
        // called. Both preferences default to false here.
        Boolean organized_cu = prefs.getBoolean("pref_app_organized_cameraupload",false);
        Boolean enabled_cu = prefs.getBoolean("pref_app_cameraupload_enable",false);
        if (enabled_cu&&organized_cu) {
            CameraUploadOrganizer.getInstance().organizeCameraUploadFolder();
        } else if (enabled_cu&&!organized_cu) {
            CameraUploadOrganizer.getInstance().unorganizeCameraUploadFolder();
        }
        return response;
    }

    public static Context getContext() {
        return APP_CONTEXT;
    }


    /**
     * Uses the "default" subdirectory. It also locks the class, and because Java monitors are
     * reentrant, the nested synchronized init call does not block.
     */
    public static synchronized JSONObject init(Context context, InitMode mode) throws JSONException {
        return init(context, mode, "default");
    }

    /**
     * Returns false when there is no active network; otherwise it compares only the active
     * network's type, so a device with several links reports just the one in use.
     */
    public static boolean isWifi(Context context) {
        // check network type (WIFI/MOBILE)
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Same rule as isWifi, but it tests for a mobile data connection.
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static JSONObject abortRefreshPaths() throws JSONException {
        return call("abortRefreshPaths", null);
    }

    /**
     * Starts a background refresh of one folder on a REFRESH_PATHS worker with maxiter 100 and
     * onlyifolderthan 0. fileproviderRefreshPath and refreshpathHasChanges send the same tunables
     * synchronously.
     */
    public static synchronized JSONObject refreshPaths(long pid, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.REFRESH_PATHS, new JSONObject()
                           .put("action",         "refreshPaths")
                           .put("pid",            pid)
                           // refresh iters, tunables
                           .put("maxiter",        100)
                           .put("onlyifolderthan", 0),
                           cb);
    }

    /**
     * clearcache and clearallofflines reuse the REFRESH_PATHS thread kind and deliver their result
     * through cb.
     */
    public static synchronized JSONObject clearcache(final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.REFRESH_PATHS, new JSONObject()
                           .put("action", "clearcache")
                           , cb);
    }

    /**
     * Synchronous, unlike clearcache; the caller blocks until the native side answers.
     */
    public static synchronized JSONObject clearoldcache() throws JSONException {
        return call("clearoldcache" , null);
    }

    public static synchronized JSONObject clearallofflines(final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.REFRESH_PATHS, new JSONObject()
                           .put("action", "clearallofflines")
                           , cb);
    }
    public static synchronized JSONObject getoffline(long syncid) throws JSONException {
        return call(new JSONObject().put("action","getofflinefile").put("syncid",syncid),null);
    }

    public static synchronized JSONObject getofflineDir() throws JSONException {
        return call(new JSONObject().put("action","getofflineDir"),null);
    }

    public static synchronized JSONObject createOffline(long syncid) throws JSONException {
        return call(new JSONObject().put("action","createOfflinePath").put("syncid",syncid),null);
    }

    public static synchronized JSONObject deleteFreeAccount(JSONObject cmdin) throws JSONException {
        return call(new JSONObject().put("action","deleteFreeAccount").put("cmdname","acctcancel").put("cmdin",cmdin),null);
    }

    public static synchronized JSONObject fileproviderDownloadURL(long syncid) throws JSONException {
        return call(new JSONObject().put("action","fileproviderDownloadURL").put("syncid",syncid),null);
    }

    public static synchronized JSONObject canDownload(long syncid) throws JSONException {
        return call(new JSONObject().put("action","filecandownload").put("syncid",syncid),null);
    }

    /**
     * getOfflineFilesInDir and getOfflineFiles both send needupdate as 0.
     */
    public static synchronized JSONObject getOfflineFilesInDir(long dirsyncid) throws JSONException {
        return call(new JSONObject()
                .put("action","getAllOfflinesInDir")
                .put("needupdate",0)
                .put("dirsyncid",dirsyncid),null);
    }

    public static synchronized JSONObject getDirOfflinePathBySyncid(long dirsyncid,long syncid) throws JSONException {
        return call(new JSONObject()
                    .put("action", "getOfflineInDirBySyncid")
                    .put("syncid", syncid)
                    .put("dirsyncid", dirsyncid),null);
    }

    public static synchronized JSONObject fileproviderIsLatest(long syncid,String cryptedPath) throws JSONException {
        return call(new JSONObject()
                    .put("action", "fileproviderIsLatest")
                    .put("syncid", syncid)
                    .put("filepath",cryptedPath),null);
    }

    public static synchronized JSONObject offlineFileSetMtime(long syncid,String cryptedPath) throws JSONException {
        return call(new JSONObject()
                    .put("action", "offlineFileSetMtime")
                    .put("syncid", syncid)
                    .put("filepath",cryptedPath),null);
    }


    public static synchronized JSONObject getOfflineFiles() throws JSONException {
        return call(new JSONObject()
                    .put("action","getOfflines")
                    .put("needupdate",0),null);

    }

    public static synchronized JSONObject getCachedPath(long syncid) throws JSONException {
        return call(new JSONObject()
                .put("action", "getCachedPath")
                .put("syncid", syncid),null);
    }

    public static synchronized JSONObject getCachePath() throws JSONException {
        return call(new JSONObject()
                    .put("action", "getcachepath"),null);
    }


    /**
     * create carries the caller's boolean, so the same action can either look up the folder's
     * offline path or create it.
     */
    public static synchronized JSONObject getDirOfflinePath(long syncid,boolean creatediroffline) throws JSONException {
        return call(new JSONObject()
                    .put("action", "getOfflinePathIndir")
                    .put("syncid", syncid)
                    .put("create",creatediroffline), null);
    }

    public static synchronized JSONObject publinkDecryptFile(String cryptedkeyb64, String cryptedPath, String decryptedPath,String sharerelated) throws JSONException{
        return call(new JSONObject()
                    .put("action", "publinkdecryptfile")
                    .put("encdatakey", cryptedkeyb64)
                    .put("sharekeyb64",sharerelated)
                    .put("cryptedpath",cryptedPath)
                    .put("outpath", decryptedPath),null);
    }

    /**
     * Decrypts synchronously into decryptedpath; success or failure is known only from the
     * returned JSON.
     */
    public static synchronized JSONObject fileproviderDecryptFile(long syncid, String cryptedPath, String decryptedpath) throws JSONException {
        return call(new JSONObject()
                    .put("action", "fileproviderdecryptfile")
                    .put("syncid", syncid)
                    .put("cryptedpath", cryptedPath)
                    .put("outpath", decryptedpath),null);
    }

    /**
     * Same request keys as fileproviderDecryptFile, but under its own action name, and cb is
     * passed to call instead of null.
     */
    public static synchronized JSONObject fileproviderDecryptFileWithCallback(long syncid,String cryptedPath,String decryptedpath,final NativeCallback cb) throws JSONException {
        return call(new JSONObject()
                    .put("action", "fileproviderdecryptfilewithcb")
                    .put("syncid", syncid)
                    .put("cryptedpath", cryptedPath)
                    .put("outpath", decryptedpath),cb);
    }

    /**
     * Builds only the larger thumbnail here, square at thumb2size and compressed at thumb2quality,
     * both read from the native thumbnail parameters. The small thumbnail must already exist and
     * is passed in as thumb1Path. The original path and erpath travel as separate fields, oripath
     * and payloadpath.
     */
    public static JSONObject multiUploadInfo(long pid,String path,String erpath,String filename,String thumb1Path) throws JSONException {
        JSONObject thumbparams = getThumbParams();
        int thumb2size = thumbparams.getInt("thumb2size");
        int thumb2quality = thumbparams.getInt("thumb2quality");
        String thumb2path = Thumbnail.make(path, thumb2size, thumb2size, false,thumb2quality);

       JSONObject mult = new JSONObject().put("action","multichunkUploadinfo")
                        .put("pid",pid)
                       .put("oripath",path)
                       .put("payloadpath",erpath)
                       .put("label",filename)
                       .put("thumb1",thumb1Path)
                       .put("thumb2",thumb2path);
       return call(mult,null);
    }

    public static synchronized JSONObject isProvisionedRefresh() throws JSONException {
        return call("fileproviderisProvisioned", null);
    }

    public static synchronized JSONObject multichunkPutInfo() throws JSONException {
        return call(new JSONObject()
                    .put("action","multichunkUploadPutUrl"), null);
    }

    public static synchronized JSONObject createOfflineDir(long syncid) throws JSONException {
        return call(new JSONObject().put("action","createOfflineDir").put("syncid",syncid),null);
    }

    public static synchronized JSONObject recordOfflineDigest(String offlinePath) throws JSONException {
        return call(new JSONObject().put("action","recordOfflineDigest").put("offlinepath",offlinePath),null);
    }

    public static synchronized JSONObject getOutDatedOfflineFiles() throws JSONException {
        return call(new JSONObject().put("action","getOutdatedOfflineFiles"),null);
    }

    public static synchronized JSONObject getRemovedOfflineFiles() throws JSONException {
        return call(new JSONObject().put("action","getRemovedOfflineFiles"),null);
    }

    public static synchronized JSONObject rewindLastHistid(int value) throws JSONException {
        return call(new JSONObject().put("action","dumpquickRewind").put("rewindvalue",value),null);
    }

    public static synchronized JSONObject getAncestorid(long syncid) throws JSONException {
        return call(new JSONObject().put("action","getAncestorid").put("syncid",syncid),null);
    }
    public static synchronized JSONObject zeroIsvault() throws JSONException {
        return call(new JSONObject().put("action","zeroIsVault"),null);
    }
    public static synchronized JSONObject getNewAddedOfflineFiles(long pid) throws JSONException {
        return call(new JSONObject().put("action","getNewAddedOfflineFiles").put("pid",pid),null);
    }
    public static synchronized JSONObject setAllOfflineInactiveByPid(long pid) throws JSONException {
        return call(new JSONObject().put("action","setallofflineInactiveByPid").put("pid",pid),null);
    }
    public static synchronized JSONObject setAllOfflineInactive() throws JSONException {
        return call(new JSONObject().put("action","setallofflineInactive"),null);
    }
    public static synchronized JSONObject insertOfflineFile(long syncid) throws JSONException {
        return call(new JSONObject().put("action","insertoffline").put("syncid",syncid),null);
    }

    /**
     * getCfg reads the stored configuration. refreshCfgWait blocks until a refreshCfg action
     * finishes, while refreshCfg sends the same action on a REFRESH_CONF worker and replies
     * through cb.
     */
    public static JSONObject getCfg() throws JSONException {
        return call("getCfg" , null);
    }

    public static JSONObject refreshCfgWait() throws JSONException {
        return call("refreshCfg", null);
    }

    public static JSONObject refreshCfg(final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.REFRESH_CONF, new JSONObject()
                           .put("action", "refreshCfg")
                           , cb);
    }

    /**
     * Returns the native thumbnail tunables. uploadAddToQueue and multiUploadInfo read thumb1size,
     * thumb1quality, thumb2size and thumb2quality from it, so each of those uploads makes one
     * extra native call first.
     */
    public static JSONObject getThumbParams() throws JSONException {
        return call("getThumbParams", null);
    }

    /**
     * Only records the listing parameters and callback in inherited static fields, replacing any
     * earlier watch, and returns errcode 0 at once. No native call is made and nothing is fetched
     * here.
     */
    public static JSONObject watchListing(long pid, long whereFlags, long orderFlags, long btype, long numAbove, long numBelow, final NativeCallback cb) throws JSONException {
        log("watch listing callled: " + numAbove);
        WATCHED_PID          = pid;
        WATCHED_WHEREFLAGS   = whereFlags;
        WATCHED_ORDERFLAGS   = orderFlags;
        WATCHED_THUMBTYPE    = btype;
        WATCHED_NUM_ABOVE    = numAbove;
        WATCHED_NUM_BELOW    = numBelow;
        WATCHER_CB           = cb;
        return new JSONObject().put("errcode", 0);
    }

    /**
     * Clears the callback and resets the watched folder to 0; the other watched fields keep their
     * last values.
     */
    public static void unwatchAll() {
        WATCHER_CB  = null;
        WATCHED_PID = 0;
    }

    /**
     * Starts the download loop thread at most once per process; later calls only swap the
     * callback, and a null cb clears it. The class lock covers the null check, so two callers
     * cannot both create a thread.
     */
    public static synchronized void spawnBackgroundDownloadThread(final NativeCallback cb) {
        if (BG_DOWNLOAD_THREAD == null) {
            Runnable r= new Runnable(){
                public void run() {
                    runBackgroundDownloadLoop();
                }
            };
            BG_DOWNLOAD_THREAD = new Thread(r);
            BG_DOWNLOAD_THREAD.start();
        }
        BG_DOWNLOAD_CB = cb;
    }

    /**
     * Same start-once rule as the download spawner, for the upload loop; a null cb again clears
     * the registered callback.
     */
    public static synchronized void spawnBackgroundUploadThread(final NativeCallback cb) {
        if (BG_UPLOAD_THREAD == null) {
            Runnable r = new Runnable() {
                public void run() {
                    runBackgroundUploadLoop();
                }
            };
            BG_UPLOAD_THREAD = new Thread(r);
            BG_UPLOAD_THREAD.start();
        }
        BG_UPLOAD_CB = cb;
    }

    /**
     * Two differences from the other spawners: an existing thread is woken with wakeAutoUpload so
     * pending camera-upload work runs now, and a null cb keeps the previously registered callback
     * instead of clearing it.
     */
    public static synchronized void spawnBackgroundAutoUploadThread(final NativeCallback cb) {
        if (BG_AUTOUPLOAD_THREAD == null) {
            Runnable r = new Runnable() {
                public void run() {
                    runBackgroundAutoUploadLoop();
                }
            };
            BG_AUTOUPLOAD_THREAD = new Thread(r);
            BG_AUTOUPLOAD_THREAD.start();
        } else {
            SyncApplication.logwrite(TAG, "wake up camera upload");
            wakeAutoUpload();
        }
        if (cb != null) {
            BG_AUTOUPLOAD_CB = cb;
        }
    }

    public static synchronized void pauseBackgroundAutoUploadThread(boolean b) {
    }

    /*  Wake up the watcher thread to re-draw the screen right-away. */
    public static synchronized JSONObject nudgeWatcherThread() throws JSONException {
        // Returns errcode 0 whether or not a watcher thread has been started.
        wakeWatcher(); // ensure does not go into long sleep after this
        return new JSONObject().put("errcode", 0);
    }

    /**
     * Starts the view watcher thread once, and its loop never exits. When updateView returns true
     * the loop runs again with no delay. Otherwise it sleeps WATCH_INTERVAL_SEC seconds, 60000 ms
     * at the default of 60. An interrupt only ends the sleep early; the loop then carries on with
     * the next pass.
     */
    public static synchronized void spawnWatcherThread() {
        if (BG_WATCHER_THREAD == null) {
            Runnable r = new Runnable() {
                public void run() {
                    boolean continued = false;
                    while (true) {
                        continued = updateView(continued);
                        long sleepMilli = 0;
                        if(!continued) {
                            sleepMilli = WATCH_INTERVAL_SEC * 1000;
                        }
                        Log.d(TAG, "watcher loop " + sleepMilli + " - contiued" + continued);
                        if (sleepMilli > 0) {
                            try {
                                Thread.sleep(sleepMilli);
                            }
                            catch (InterruptedException ie) {
                                Log.d("Sync.com", "watcher thread woken up");
                            }
                        }
                        Log.d("Sync.com", "WATCH_INTERVAL_SEC" + WATCH_INTERVAL_SEC);
                    }
                }
            };

            BG_WATCHER_THREAD = new Thread(r);
            BG_WATCHER_THREAD.start();
        }
    }


    /**
     * Takes effect at the watcher's next sleep; a sleep already under way keeps its old length
     * unless the thread is woken.
     */
    public static synchronized void setWatcherInterval(int interval) {
        WATCH_INTERVAL_SEC = interval;
        Log.d(TAG, "Changing watcherinterval to " + interval + " now " +
        WATCH_INTERVAL_SEC);
    }

    /**
     * Resets one cached listing in place. The entry object stays in the map, but its item and
     * index maps are emptied and isloaded drops to false, so the next isCacheLoaded returns false.
     * The key takes the starred suffix when is_starred_nav is set, so only the listing of the
     * current mode is touched.
     */
    public static void clearPathCache(long pid, long whereFlags,
                                      long orderFlag) {
        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems> (100);
        }
        String cacheKey = "";
        if (is_starred_nav) {
            cacheKey = pid + ":" + whereFlags + ":"
                + orderFlag + ":starred";
        } else {
            cacheKey = pid + ":" + whereFlags + ":"
                + orderFlag;
        }
        if(PATH_ITEMS_CACHE.get(cacheKey) != null) {
            CachedPathItems pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);
            pathItemCache.items.clear();
            pathItemCache.indexes.clear();
            pathItemCache.isloaded = false;
        }
    }

    /**
     * Clears every cached listing of one folder, whatever its filter, sort or starred suffix. The
     * trailing colon in the prefix keeps folder 12 from matching a key of folder 123 such as
     * "123:0:196609". The entries are emptied but stay in the map.
     */
    public static void clearPathCacheBySyncID(long pid) {
        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems> (100);
        }
        String folderSyncidStr = String.valueOf(pid);
        for (String cacheKey: PATH_ITEMS_CACHE.keySet()) {
            // keys are "pid:whereflags:orderflags[:starred]"
            if (cacheKey.startsWith(folderSyncidStr + ":")) {
                CachedPathItems pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);
                pathItemCache.items.clear();
                pathItemCache.indexes.clear();
                pathItemCache.isloaded = false;
            }
        }
    }

    /**
     * Asks the native side to prepare the listing, then fills the cache with a window of items
     * around the entry's current index. The native reply is returned to the caller, but its
     * errcode does not stop the cache load.
     */
    public static JSONObject preloadListing(long pid, long whereFlags,
                                            long orderFlags) throws JSONException {
        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems> (100);
        }
        String cacheKey = "";
        if (is_starred_nav) {
            cacheKey = pid + ":" + whereFlags + ":"
                + orderFlags + ":starred";
        } else {
            cacheKey = pid + ":" + whereFlags + ":"
                + orderFlags;
        }
        if (PATH_ITEMS_CACHE.get(cacheKey) == null) {
            Log.d(TAG, "preloadlisting empty cache");
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
        }

        JSONObject input = new JSONObject()
            .put("action", "preloadListing")
            .put("pid", pid)
            .put("orderflags", orderFlags)
            .put("whereflags", whereFlags);

        JSONObject output = call(input,  null);

        loadAllItemsInCache(pid, whereFlags, orderFlags);
        return output;

    }

    /**
     * Has a side effect: a missing entry is created empty and false is returned, so callers can
     * take false as the cue to preload. isloading is not checked, so an entry counts as loaded
     * even while a fetch is under way.
     */
    public static boolean isCacheLoaded(long pid, long whereFlags,
                                        long orderFlags) {

        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems> (100);
        }

        String cacheKey;
        if (is_starred_nav) {
            cacheKey = pid + ":" + whereFlags + ":"
                + orderFlags + ":starred";
        } else {
            cacheKey = pid + ":" + whereFlags + ":" + orderFlags;
        }
        if(PATH_ITEMS_CACHE.get(cacheKey) == null) {
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
            return false;
        } else {
            return PATH_ITEMS_CACHE.get(cacheKey).isloaded;
        }
    }

    /**
     * Answers purely from the cache and never calls native code. It returns -1 when the cache map
     * is absent or the entry is missing, not yet loaded, currently loading, or lacks syncid; it
     * does not create entries.
     */
    public static int getPathIndex(long pid, long syncid, long whereFlags,
                                   long orderFlag, boolean syncCache) {
        String cacheKey = "";
        if (is_starred_nav) {
            cacheKey = pid + ":" + whereFlags + ":" + orderFlag
                + ":starred";
        } else {
            cacheKey = pid + ":" + whereFlags + ":" + orderFlag;
        }
        CachedPathItems pathItemIndex;
        if (PATH_ITEMS_CACHE != null) {
            pathItemIndex = PATH_ITEMS_CACHE.get(cacheKey);
            if (pathItemIndex != null && pathItemIndex.isloaded && !pathItemIndex.isloading) {
                if (pathItemIndex.indexes.containsKey(syncid)) {
                    return pathItemIndex.indexes.get(syncid);
                }
            }
        }
        return -1;
    }


    /**
     * In starred mode the count is the number of items held in the cache, 0 when nothing is
     * cached. Otherwise the native side counts the folder under the given filter and sort.
     */
    public static JSONObject numPathItems(long pid, long whereFlags,
                                          long orderFlags) throws JSONException {

        if (is_starred_nav) {
            String cacheKey = pid + ":" + whereFlags + ":"
                + orderFlags + ":starred";
            CachedPathItems pathItemIndex;
            if (PATH_ITEMS_CACHE != null) {
                pathItemIndex = PATH_ITEMS_CACHE.get(cacheKey);
                if (pathItemIndex != null ) {
                    return new JSONObject().put("count", pathItemIndex.items.size());
                } else {
                    return new JSONObject().put("count", 0);
                }
            }
            return new JSONObject().put("count", 0);
        }
        return call(new JSONObject()
                    .put("action",     "numPathItems")
                    .put("pid",        pid)
                    .put("orderflags", orderFlags)
                    .put("whereflags", whereFlags),
                    null);
    }

    /**
     * Fetches the folder in one synchronous call with no caching and wraps each element of the
     * reply's range array in a WebPath; a reply without range throws JSONException.
     */
    public static ArrayList<WebPath> getItemsInDir(long pid, long whereFlags,
                                                   long orderFlags)
        throws JSONException {
        JSONObject output = call(new JSONObject()
                                 .put("action",     "getItemsInDir")
                                 .put("pid",        pid)
                                 .put("orderflags", orderFlags)
                                 .put("whereflags", whereFlags),
                                 null);
        JSONArray outarr = output.getJSONArray("range");
        ArrayList<WebPath> webpaths = new ArrayList<WebPath>();
        for (int i = 0; i < outarr.length(); i++) {
            JSONObject output_item = outarr.getJSONObject(i);
            webpaths.add(new WebPath(output_item));
        }
        return webpaths;
    }


    /**
     * Replaces the entry's maps wholesale with a window of 200 items on each side of curidx, the
     * index last requested through getPathItem; curidx 500, for example, asks for about 300 to
     * 700. Anything cached outside that window is dropped. Starred mode instead loads the whole
     * tagged list and numbers it 0, 1, 2 by array position.
     */
    private static void loadAllItemsInCache(long pid, long whereFlags,
                                            long orderFlags) throws JSONException{
        String cacheKey;
        if (is_starred_nav) {
            cacheKey = pid + ":" + whereFlags + ":"
                + orderFlags + ":starred";
        } else {
            cacheKey = pid + ":" + whereFlags + ":" + orderFlags;
        }

        JSONObject output;
        Log.d(TAG, "calling loadallitems start loading");
        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems> (100);
        }

        if(PATH_ITEMS_CACHE.get(cacheKey) == null) {
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
        }

        CachedPathItems pathItemCache = null;
        pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);

        if(is_starred_nav) {
            output = getTagItems();
        } else {
            output = call(new JSONObject()
                                      .put("action",  "getPathItem")
                                      .put("pid",     pid)
                                      .put("idx", pathItemCache.curidx)
                                      .put("numbefore", 200)
                                      .put("numafter", 200)
                                      .put("whereflags", whereFlags)
                                      .put("orderflags", orderFlags),
                                      null);
        }

        // New maps are built first and assigned only when complete, so the old maps stay in use
        // until then. Each item is tagged with errcode 0 and servedFromCache before WebPath wraps
        // it.
        Map<Integer,WebPath> items = new HashMap<Integer,WebPath>();
        Map<Long,Integer> indexes = new HashMap<Long,Integer>();
        JSONArray outarr = output.getJSONArray("range");
        for (int i = 0; i < outarr.length(); i++) {
            JSONObject output_item = outarr.getJSONObject(i);
            output_item.put("errcode", 0);
            output_item.put("servedFromCache" , true);
            int index = 0;
            if (is_starred_nav) {
                index = i;
            } else {
                index = output_item.getInt("index");
            }

            WebPath item = new WebPath(output_item);
            items.put(index, item);
            // The reverse map lets getPathIndex find a position by syncid; if a syncid appears
            // twice, the later index wins.
            indexes.put(item.getSyncId(), index);
        }

        pathItemCache.items = items;
        pathItemCache.indexes = indexes;
        pathItemCache.isloaded = true;

    }

    public static JSONObject searchKeywordInSync(String keyword) throws JSONException {

        JSONObject input = new JSONObject()
            .put("action", "searchFileName")
            .put("keyword",keyword);

        return call(input,null);
    }

    public static JSONObject dumpmobile(Long pid) throws JSONException {

        JSONObject input = new JSONObject()
            .put("action", "mobiledump")
            .put("pid",pid);

        return call(input,null);
    }

    public static JSONObject removeOfflineFile(long syncid) throws JSONException {

        JSONObject input = new JSONObject()
            .put("action", "removeoffline")
            .put("syncid", syncid);
        return call(input,null);
    }

    /**
     * Serves one row from the cache and keeps the cache ahead of scrolling. On a hit whose entry
     * at idx+100 is still empty, one background fetch starts, centred on idx+100 with 50 items
     * each side; idx 120, for example, prefetches about 170 to 270. On a miss, 50 items on each
     * side of idx are fetched synchronously on the caller's thread, and the item is returned if
     * that fetch produced it, otherwise null.
     */
    public static WebPath getPathItem(final long pid, final long idx,
                                      final long whereflags, final long orderflags) throws JSONException {

        CachedPathItems pathItemCache;
        if (SCROLLING_IN_PROGRESS_COUNTER == null) {
            SCROLLING_IN_PROGRESS_COUNTER = new AtomicInteger(0);
        }
        String cacheKey = "";
        if (is_starred_nav) {
            cacheKey = pid + ":" + whereflags + ":"
                + orderflags + ":starred";
        } else {
            cacheKey = pid + ":" + whereflags + ":"
                + orderflags;
        }

        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems> (100);
        }
        pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);

        if (PATH_ITEMS_CACHE.get(cacheKey) == null) {
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
            pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);
        }

        // Recording the requested index makes a later loadAllItemsInCache centre its window on the
        // position most recently viewed.
        pathItemCache.curidx = (int) idx;

        WebPath item = pathItemCache.items.get((int) idx);

        if (item != null) {
            if (!pathItemCache.isloading) {
                if (pathItemCache.items.get((int) idx + 100) == null) {
                    // isloading is set before the task is queued, so rows served in the meantime
                    // do not queue more prefetches; fetchPathItems clears it again.
                    pathItemCache.isloading = true;

                    // prefetch the next block in the background
                    AsyncTask.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    fetchPathItems(pid, (int) idx + 100, whereflags, orderflags, 50,50);
                                } catch (JSONException e) {
                                    SyncApplication.logwrite(TAG, "pre-fetching items failed");
                                }
                            }
                        });
                }
            }
        } else {
            SentryLogcatAdapter.e(TAG, "Cached item is returning null");
            pathItemCache.curidx = (int) idx;
            fetchPathItems(pid, pathItemCache.curidx, whereflags, orderflags, 50,50);
            item = pathItemCache.items.get((int) idx);

        }

        return item;
    }

    /**
     * Merges a window of items into the existing maps, unlike loadAllItemsInCache, which replaces
     * them, so earlier windows stay cached. In starred mode the index and window size are ignored,
     * and the full tagged list is merged at positions 0 upward.
     */
    public static void fetchPathItems(long pid, int index,
                                      long whereflags, long orderflags,int numbefore, int numafter ) throws JSONException{

        CachedPathItems pathItemCache;
        String cacheKey = "";
        if (is_starred_nav) {
            cacheKey = pid + ":" + whereflags + ":" + orderflags
                + ":starred";
        } else {
            cacheKey = pid + ":" + whereflags + ":" + orderflags;
        }

        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems> (100);
        }
        pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);

        if (PATH_ITEMS_CACHE.get(cacheKey) == null) {
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
            pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);
        }
        JSONObject output;

        // An index below 0 or above the item count returns after clearing isloading; an index
        // equal to the count still fetches. In normal mode this costs one more native call per
        // fetch, and in starred mode it reads the cached size.
        if (index > (int) numPathItems(pid, whereflags, orderflags).getLong("count") || index < 0) {
            pathItemCache.isloading = false;
            return;
        }
        if(is_starred_nav) {
            output = getTagItems();
        } else {
            output = call(new JSONObject()
                                      .put("action",  "getPathItem")
                                      .put("pid",     pid)
                                      .put("idx", index)
                                      .put("numbefore", numbefore)
                                      .put("numafter", numafter)
                                      .put("whereflags", whereflags)
                                      .put("orderflags", orderflags),
                                      null);
        }
        JSONArray outarr = output.getJSONArray("range");
        for (int i = 0; i < outarr.length(); i++) {
            JSONObject output_item = outarr.getJSONObject(i);
            output_item.put("errcode", 0);
            output_item.put("servedFromCache" , true);
            int tempindex = 0;
            if (is_starred_nav) {
                tempindex = i;
            } else {
                tempindex = output_item.getInt("index");
            }

            WebPath item = new WebPath(output_item);
            pathItemCache.items.put(tempindex, item);
            pathItemCache.indexes.put(item.getSyncId(), tempindex);
        }
        // Clearing isloading lets the next cache hit in getPathItem schedule another prefetch.
        pathItemCache.isloading = false;
    }

    public static JSONObject getThumbPath(long syncid) throws JSONException {
        return call(new JSONObject().put("action", "getthumbpath")
                    .put("syncid", syncid), null);
    }


    /**
     * Native counterpart of the cached getPathIndex overload. It asks the native side directly, so
     * it answers even before any cache is loaded.
     */
    public static JSONObject getPathIndex(long pid, long syncid,
                                          long whereFlags, long orderFlags) throws JSONException {
        return call(new JSONObject()
                    .put("action",    "getPathIndex")
                    .put("pid",        pid)
                    .put("syncid",     syncid)
                    .put("whereflags", whereFlags)
                    .put("orderflags", orderFlags),
                    null);
    }


    /* API for android FileProvider */
    public static JSONObject fileproviderDelete(long pid, long syncid) throws JSONException {
        // Synchronous; the pid and syncid of the item are both sent.
        return call(new JSONObject()
                    .put("action",    "newfileproviderdelete")
                    .put("pid", pid)
                    .put("syncid",     syncid),
                    null);
    }

    public static JSONObject fileproviderRefreshPath(long pid) throws JSONException {
        return call(new JSONObject()
                    .put("action",    "fileproviderRefreshPaths")
                    .put("pid", pid)
                    .put("onlyifolderthan", 0)
                    .put("maxiter", 100),
                    null);
    }

    /**
     * Returns the complete tagged list in one reply. The starred cache methods call it, and index
     * each element by its position in range.
     */
    public static JSONObject getTagItems() throws JSONException {
        return call(new JSONObject()
                    .put("action", "gettagitems"), null);
    }

    public static JSONObject updateTagFiles(long syncid) throws JSONException {
        return call(new JSONObject()
                    .put("action", "updatetags")
                    .put("syncid", syncid), null);
    }

    /**
     * Matches the starred branch of the other listing methods, so both sets of methods share
     * entries. For example, pid 7, whereFlags 2 and orderFlags 1 give "7:2:1:starred".
     */
    private static String getStarredCacheKey(long pid, long whereFlags, long orderFlags) {
        return pid + ":" + whereFlags + ":" + orderFlags + ":starred";
    }

    /**
     * Starred variant of preloadListing. It always uses the starred key, whatever is_starred_nav
     * says, ignores the native preload reply, and returns errcode 0 once the tagged items are
     * loaded.
     */
    public static JSONObject preloadStarredListing(long pid, long whereFlags, long orderFlags) throws JSONException {
        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems>(100);
        }
        String cacheKey = getStarredCacheKey(pid, whereFlags, orderFlags);
        if (PATH_ITEMS_CACHE.get(cacheKey) == null) {
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
        }
    
        JSONObject input = new JSONObject()
            .put("action", "preloadListing")
            .put("pid", pid)
            .put("orderflags", orderFlags)
            .put("whereflags", whereFlags);
        
        call(input, null);
    
        loadAllStarredItemsInCache(pid, whereFlags, orderFlags);

        return new JSONObject().put("errcode", 0);
    }
    
    /**
     * Same create-on-miss behaviour as isCacheLoaded, but isloaded is read while holding the
     * entry's monitor, the lock that loadAllStarredItemsInCache and clearStarredCache take when
     * they change it.
     */
    public static boolean isStarredCacheLoaded(long pid, long whereFlags, long orderFlags) {
        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems>(100);
        }
        String cacheKey = getStarredCacheKey(pid, whereFlags, orderFlags);
        CachedPathItems pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);
        if (pathItemCache == null) {
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
            return false;
        }
        synchronized(pathItemCache) {
            return pathItemCache.isloaded;
        }
    }
    
    /**
     * Counts cached starred items only; it never calls the native side, does not create an entry,
     * and returns 0 when none exists.
     */
    public static JSONObject numStarredItems(long pid, long whereFlags, long orderFlags) throws JSONException {
        String cacheKey = getStarredCacheKey(pid, whereFlags, orderFlags);
        if (PATH_ITEMS_CACHE != null && PATH_ITEMS_CACHE.get(cacheKey) != null) {
            CachedPathItems pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);
            synchronized(pathItemCache) {
                return new JSONObject().put("count", pathItemCache.items.size());
            }
        }
        return new JSONObject().put("count", 0);
    }
    
    /**
     * Resets the starred entry under its own lock. The entry stays in the map, so a later preload
     * refills the same object.
     */
    public static void clearStarredCache(long pid, long whereFlags, long orderFlags) {
        if (PATH_ITEMS_CACHE != null) {
            String cacheKey = getStarredCacheKey(pid, whereFlags, orderFlags);
            CachedPathItems pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);
            if (pathItemCache != null) {
                synchronized(pathItemCache) {
                    pathItemCache.items.clear();
                    pathItemCache.indexes.clear();
                    pathItemCache.isloaded = false;
                }
            }
        }
    }
    

    /**
     * Always loads the whole tagged list and numbers items by position. The maps are built without
     * holding the lock and swapped in under it, so a reader taking the same lock sees either the
     * old set or the new complete set.
     */
    private static void loadAllStarredItemsInCache(long pid, long whereFlags, long orderFlags) throws JSONException {

        if (PATH_ITEMS_CACHE == null) {
            PATH_ITEMS_CACHE = new Hashtable<String, CachedPathItems>(100);
        }
        String cacheKey = getStarredCacheKey(pid, whereFlags, orderFlags);
        if (PATH_ITEMS_CACHE.get(cacheKey) == null) {
            PATH_ITEMS_CACHE.put(cacheKey, new CachedPathItems());
        }
        CachedPathItems pathItemCache = PATH_ITEMS_CACHE.get(cacheKey);

        JSONObject output = getTagItems();
        
        Map<Integer, WebPath> items = new HashMap<Integer, WebPath>();
        Map<Long, Integer> indexes = new HashMap<Long, Integer>();
        JSONArray outarr = output.getJSONArray("range");
        for (int i = 0; i < outarr.length(); i++) {
            JSONObject output_item = outarr.getJSONObject(i);
            output_item.put("errcode", 0);
            output_item.put("servedFromCache", true);
            WebPath item = new WebPath(output_item);
            items.put(i, item);
            indexes.put(item.getSyncId(), i);
        }
        
        synchronized(pathItemCache) {
            pathItemCache.items = items;
            pathItemCache.indexes = indexes;
            pathItemCache.isloaded = true;
        }
    }
    

    public static JSONObject addStarredTag(JSONObject cmdIn, long syncId, long userId) throws JSONException {
        return call(new JSONObject()
                    .put("action", "addtag")
                    .put("syncid", syncId)
                    .put("userid", userId)
                    .put("cmdin", cmdIn)
                    , null);
    }

    public static JSONObject removeStarredTag(JSONObject cmdIn, long syncId) throws JSONException {
        return call(new JSONObject()
                .put("action", "removetag")
                .put("syncid", syncId)
                .put("cmdin", cmdIn)
                , null);
    }

    /**
     * refresh and stateRefresh send bare actions synchronously and return the native reply
     * unchanged.
     */
    public static JSONObject refresh() throws JSONException {
        return call(new JSONObject()
                .put("action", "refresh")
                , null);
    }

    public static JSONObject stateRefresh() throws JSONException {
        return call(new JSONObject()
                .put("action", "staterefresh")
                , null);
    }

    /**
     * Synchronous forced refresh of one folder with maxiter 100; unlike refreshPaths, the caller
     * waits for the reply.
     */
    public static JSONObject refreshpathForce(long pid) throws JSONException {
        return call(new JSONObject()
                .put("action", "refreshpathForce")
                .put("pid", pid)
                .put("maxiter", 100) /* maxiter: tunable */
                , null);
    }

    /**
     * thumb_size travels under the key thumb1 together with the list of sync ids.
     */
    public static JSONObject getThumbnailDownloadInput(JSONArray syncids, long thumb_size) throws JSONException {
        return call(new JSONObject()
                .put("action", "fetchThumbGetInput")
                .put("thumb1", thumb_size)
                .put("listofsyncid", syncids)
                , null);
    }

    /**
     * mobile_app_rated is 1 when isRated is true and 2 otherwise; the caller's cmdIn and user id
     * go along unchanged.
     */
    public static JSONObject rateApp(JSONObject cmdIn, long userId, boolean isRated) throws JSONException {
        JSONObject db_record = new JSONObject();
        db_record.put("action", "rateapp");
        db_record.put("userid", userId);
        db_record.put("cmdin", cmdIn);
        if (isRated) {
            db_record.put("mobile_app_rated", 1);
        } else {
            db_record.put("mobile_app_rated", 2);
        }
        return call(db_record, null);
    }

    public static JSONObject updateMixpanelUserProfile(JSONObject profile) throws JSONException {
        return call(new JSONObject()
                .put("action", "updateblend")
                .put("cmdin", profile)
                , null);
    }

    /**
     * Sends the same tunables as refreshPaths, but waits for the native answer instead of spawning
     * a worker.
     */
    public static JSONObject refreshpathHasChanges(long pid) throws JSONException {
        return call(new JSONObject()
                .put("action", "refreshpathsCheckChange")
                .put("pid", pid)
                .put("onlyifolderthan", 0)
                .put("maxiter", 100) /* maxiter: tunable */
                , null);
    }

    public static JSONObject duplicateNameCheck(JSONArray sync_ids, String destination_id) throws JSONException {
        return call(new JSONObject()
                .put("action", "duplicatenamecheck")
                .put("sync_ids", sync_ids)
                .put("destination_id", destination_id)
                , null);
    }

    public static JSONObject eventCheckAvailable(long syncid) throws JSONException {
        return call(new JSONObject()
                .put("action", "eventCheckAvailable")
                .put("syncid", syncid)
                , null);
    }

    public static JSONObject fileprovidergetpathinfo(long syncid) throws JSONException {
        return call(new JSONObject()
                .put("action", "getPathInfo")
                .put("syncid", syncid)
                .put("provider", 1)
                , null);
    }

    /**
     * One-argument, synchronous form of eventsFetchThumbs; provider is always 1.
     */
    public static JSONObject eventsFetchThumbs(JSONArray syncids) throws JSONException {
        return call(new JSONObject()
                .put("action", "eventGetThumb")
                .put("listofsyncid", syncids)
                .put("provider", 1)
                , null);
    }

    /**
     * Refreshes the parent folder first so the check sees current data. A refresh error is only
     * logged, and the check still runs on the stored data. Returns true when available is
     * non-zero; a reply without available throws JSONException.
     */
    public static boolean eventCheckAvailable(long syncid,long pid) throws JSONException{
        JSONObject jsonObject = fileproviderRefreshPath(pid);
        // even it was failed to refresh, we still need to check the available based on db
        int result = jsonObject.getInt("errcode");
        if (result != 0) {
            SyncApplication.logwrite(TAG,
                    "Failed to make network call to check file exists, using db info.");
        }
        JSONObject responseJsonO = call(new JSONObject()
                .put("action", "eventCheckAvailable")
                .put("syncid", syncid)
                , null);
        return responseJsonO.getInt("available") != 0;
    }

    /**
     * Sends the same eventCheckAvailable request as the two-argument check, without the refresh,
     * so it relies on whatever data is already stored.
     */
    public static boolean offlineCheckAvailable(long syncid) throws JSONException{
        JSONObject json_result = call(new JSONObject()
                .put("action", "eventCheckAvailable")
                .put("syncid", syncid)
                , null);
        return json_result.getInt("available") != 0;
    }

    public static void dumpquickhistid() throws JSONException {
        call(new JSONObject()
                .put("action", "printdumpquickhistid")
                , null);
    }

    public static JSONObject dumpquickinput() throws JSONException {
        return call(new JSONObject()
                .put("action", "dumpquickinput")
                , null);
    }
    public static JSONObject dumpquickprocess(JSONObject result) throws JSONException {
        return call(new JSONObject()
                .put("action", "dumpquickprocess")
                .put("response", result)
                , null);
    }

    /**
     * Identical request and rule to offlineCheckAvailable: non-zero available means true.
     */
    public static boolean fileCheckAvailable(long syncid) throws JSONException {
        JSONObject json_result = call(new JSONObject()
                .put("action", "eventCheckAvailable")
                .put("syncid", syncid)
                , null);
        return json_result.getInt("available") != 0;
    }

    public static JSONObject changePassword(String newpassword, final NativeCallback cb) throws JSONException {
        return call(new JSONObject()
                .put("action", "passwordchange")
                .put("newpass",newpassword)
                .put("currentpass", "dummy"),
                cb);
    }

    public static JSONObject getPathInfo(long syncid) throws JSONException {
        return call(new JSONObject()
                .put("action","getPathInfo")
                .put("syncid", syncid), null);
    }

    /**
     * Runs the native test for maxiter rounds with pausemilli between them, blocking the caller
     * for the whole time.
     */
    public static JSONObject concurrencyTest(long maxiter, long pausemilli) throws JSONException {
        return call(new JSONObject()
                .put("action", "concurrencyTest")
                .put("maxiter", maxiter)
                .put("pausemilli", pausemilli),
                null); /* do not spawn a thread, but sync a c function */
    }

    public static JSONObject getPopularFiles() throws JSONException {
        return call(new JSONObject()
                .put("action", "getPopularFiles"),
                null); /* do not spawn a thread, but sync a c function */
    }

    public static JSONObject setLastUsedDate(long syncid) throws JSONException {
        return call(new JSONObject()
                .put("action", "setLastusedtime")
                .put("syncid", syncid),
                null);
    }

    /**
     * Runs on an UPLOAD_NOW worker; pathname is the local file and filename the label it is given
     * in folder pid.
     */
    public static synchronized JSONObject uploadNow(String pathname, String filename, long pid,
                                                    final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.UPLOAD_NOW, new JSONObject()
                           .put("action", "uploadNow")
                           .put("pid", pid)
                           .put("path", pathname)
                           .put("label", filename)
                           , cb);
    }

    public static JSONObject logMessage(String message) throws JSONException {
        return call(new JSONObject()
                .put("action", "logMessage")
                .put("message", message)
                , null);
    }

    /**
     * The callback is not handed to call here; the reply comes back synchronously.
     */
    public static JSONObject sendLogs(final NativeCallback cb) throws JSONException {
        return call("sendLogs", null);
    }

    public static JSONObject abortUploadNow() throws JSONException {
        return call("abortUploadNow", null);
    }

    /**
     * availbytes is measured once, when the request is built, before the worker starts.
     */
    public static JSONObject downloadNow(long syncid, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.DOWNLOAD_NOW, new JSONObject()
                           .put("action",     "downloadNow")
                           .put("syncid",     syncid)
                           .put("availbytes", availSpaceOnExtStorage())
                           , cb);
    }

    /**
     * Checks a label in folder pid with no filter bits and name ordering.
     */
    public static JSONObject filenameExist(String filename,long pid) throws JSONException{
        JSONObject input=new JSONObject()
                  .put("action","filenameexists")
                  .put("label",filename)
                  .put("pid",pid)
                  .put("whereflags",0)
                  .put("orderflags", ORDER_BY_NAME);
        return call(input, null);
    }

    /**
     * copywait and movewaitskipexist block for the result, whereas copyto runs the same kind of
     * work on a COPYTO worker.
     */
    public static JSONObject copywait(JSONArray infolist, long pid) throws JSONException {
        return call(new JSONObject()
                    .put("action", "copytowait")
                    .put("infolist", infolist)
                    .put("pid", pid)
                    , null);
    }

    public static JSONObject movewaitskipexist(JSONArray infolist, long pid) throws JSONException {
        return call(new JSONObject()
                    .put("action", "movetoskipexistwait")
                    .put("infolist", infolist)
                    .put("pid", pid)
                    , null);
    }

    public static JSONObject cloudFilesMoveRename(JSONArray infolist, long pid) throws JSONException {
        return call(new JSONObject()
                    .put("action", "cloudfilesmove")
                    .put("infolist", infolist)
                    .put("pid", pid)
                    , null);
    }


    public static JSONObject shareGetInvitePassword(long share_id, String recipicentPublicKey) throws JSONException {
        JSONObject db_record = new JSONObject();
        db_record.put("action", "share_get_invite_password");
        db_record.put("share_id", share_id);
        db_record.put("user_pubkey", recipicentPublicKey);
        return call(db_record, null);
    }

    /**
     * Runs on a RENAME worker; both the parent pid and the item's syncid are sent with the new
     * label.
     */
    public static JSONObject rename(String newname, long pid, long syncid,
                                    final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.RENAME, new JSONObject()
                           .put("action", "rename")
                           .put("label", newname)
                           .put("pid", pid)
                           .put("syncid", syncid)
                           , cb);
    }

    public static JSONObject copyto(JSONArray infolist, long pid,
                                    final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.COPYTO, new JSONObject()
                           .put("action", "copyto")
                           .put("infolist", infolist)
                           .put("pid", pid)
                           , cb);
    }

    /**
     * Same request as the two-argument downloadNow plus offline, sent as 1 or 0.
     */
    public static JSONObject downloadNow(long syncid,final NativeCallback cb,boolean offline) throws JSONException{
        return spawnThread(ThreadedNativeCall.DOWNLOAD_NOW, new JSONObject()
                           .put("action",     "downloadNow")
                           .put("offline",    offline?1:0)
                           .put("syncid",     syncid)
                           .put("availbytes", availSpaceOnExtStorage())
                           , cb);
    }

    public static JSONObject abortDownloadNow() throws JSONException {
        return call("abortDownloadNow", null);
    }

    public static JSONObject abortDecryptFile() throws JSONException {
        return call("abortDecryptFile", null);
    }

    /**
     * Aborts one background download by syncid, synchronously.
     */
    public static  JSONObject abortBGDownloadSyncid(long syncId) throws JSONException {
        return call(new JSONObject()
        .put("action", "abortBGDownloadSyncid")
        .put("syncid", syncId), null);
    }

    /**
     * Sends abortBGDownload, while resumeCameraUpload sends resumeBGDownload; both are
     * synchronous.
     */
    public static  JSONObject abortCameraUpload() throws JSONException {
        return call(new JSONObject()
           .put("action", "abortBGDownload"), null);
    }

    public static JSONObject resumeCameraUpload() throws JSONException {
        return call(new JSONObject()
        .put("action", "resumeBGDownload"), null);
    }
    //Thread.interrupt only works with thread call, make sure BG_DOWNLOAD_THREAD is not null
    public synchronized static JSONObject downloadAddToQueue(long syncid,String batchid) throws  JSONException{
        // The job is queued synchronously before the interrupt, so the download loop finds it when
        // it wakes; if no loop thread has been started, no interrupt is sent.
        JSONObject jobj =  new JSONObject()
                .put("action",     "downloadAddToQueue")
                .put("batchid",    batchid)
                .put("syncid",     syncid)
                .put("availbytes", availSpaceOnExtStorage());
        JSONObject output = call(jobj,null);

        if(BG_DOWNLOAD_THREAD  != null){ BG_DOWNLOAD_THREAD.interrupt();}

        return output;
    }

    /**
     * downloadPurgeBatch and uploadPurgeBatch send the same purgeIOBatch action and differ only in
     * the queue type, downqueue or upqueue.
     */
    public static JSONObject downloadPurgeBatch(String batchid) throws JSONException {
        JSONObject jobj = new JSONObject()
                .put("action", "purgeIOBatch")
                .put("type", "downqueue")
                .put("batchid", batchid);
        return call(jobj, null);
    }

    public static JSONObject uploadPurgeBatch(String batchid) throws JSONException{
        JSONObject jobj = new JSONObject()
                .put("action", "purgeIOBatch")
                .put("type", "upqueue")
                .put("batchid", batchid);
        return call(jobj, null);
    }

    /**
     * cb goes straight to call instead of through spawnThread.
     */
    public static JSONObject updateCamDir(final NativeCallback cb) throws JSONException {
        return call(new JSONObject()
                    .put("action", "updateCamUpload")
                    ,cb);
    }

    /**
     * All camera-upload queue operations address the single batch "main" of the autoupqueue type.
     */
    public static JSONObject autoUploadPurgeIOBatch() throws JSONException {
        JSONObject jobj = new JSONObject()
            .put("action", "purgeIOBatch")
            .put("type", "autoupqueue")
            .put("batchid", "main");
        return call(jobj,  null);
    }

    public static JSONObject autoUploadPurgeDoneJobs() throws JSONException {
        JSONObject jobj = new JSONObject()
            .put("action", "autoUploadPurgeDone")
            .put("type", "autoupqueue")
            .put("batchid", "main");
        return call(jobj,  null);
    }

    public static JSONObject autoUploadMoveIOBatch() throws JSONException{
        JSONObject jobj = new JSONObject()
                .put("action", "moveIOBatch")
                .put("type", "autoupqueue")
                .put("batchid", "main");
        return call(jobj, null);
    }

    /**
     * autoUploadStop is sent with mode 1 here and mode 2 in autoUploadPurgePending.
     */
    public static JSONObject autoUploadPurgeAll() throws JSONException {
        JSONObject jobj = new JSONObject()
            .put("action", "autoUploadStop")
            .put("mode", 1);
        return call(jobj, null);
    }

    public static JSONObject autoUploadPurgePending() throws JSONException {
        JSONObject jobj = new JSONObject()
            .put("action", "autoUploadStop")
            .put("mode", 2);
        return call(jobj, null);
    }

    /**
     * Returns the native queue status unchanged.
     */
    public static JSONObject autoUploadgetStatus() throws JSONException {
        JSONObject jobj = new JSONObject()
            .put("action", "autoUploadStatus");
        return call(jobj, null);
    }

    /**
     * True only when camera upload is enabled and organized, both defaulting to false; this
     * matches the condition under which init calls organizeCameraUploadFolder.
     */
    public static Boolean organize_cameraupload(){
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
        Boolean organized_cu = prefs.getBoolean("pref_app_organized_cameraupload",false);
        Boolean enabled_cu = prefs.getBoolean("pref_app_cameraupload_enable",false);
        if (enabled_cu&&organized_cu)
            return true;
        return false;
    }
    /**
     * Defaults to true when the preference was never written, unlike organize_cameraupload, which
     * treats a missing value as false.
     */
    public static Boolean get_organize_cameraupload(){
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
        Boolean organized_cu = prefs.getBoolean("pref_app_organized_cameraupload",true);
        return organized_cu;
    }
    /**
     * apply writes to disk in the background, but later reads through SharedPreferences already
     * see the new value.
     */
    public static void set_organize_cameraupload(boolean organized){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
        pref.edit().putBoolean("pref_app_organized_cameraupload", organized).apply();
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    public static Boolean default_cameraupload(){
        return PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT)
                .getBoolean("pref_app_cameraupload_default",true);
    }
    /**
     * Mirrors init's revert branch: true only when camera upload is enabled but not organized.
     */
    public static Boolean revert_cameraupload(){
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
        Boolean organized_cu = prefs.getBoolean("pref_app_organized_cameraupload",false);
        Boolean enabled_cu = prefs.getBoolean("pref_app_cameraupload_enable",false);
        if (!organized_cu&& enabled_cu)
            return true;
        return false;
    }

    /**
     * Any JSONException, including a reply without camuploadid, yields 0 instead of an exception;
     * the secondary id and setCameraUploadName follow the same rule.
     */
    public static long camuploadid() {
        try {
            return call(new JSONObject()
                        .put("action", "CamUploadid")
                        , null)
                .getLong("camuploadid");
        } catch (JSONException e) {
            return 0;
        }
    }

    public static long Secondarycamuploadid() {
        try {
            return call(new JSONObject()
                        .put("action", "SecondaryCamUploadid")
                        , null)
                .getLong("camuploadid");
        } catch (JSONException e) {
            return 0;
        }
    }

    public static long setCameraUploadName(String customName) {
        try {
            return call(new JSONObject()
                        .put("action", "setCameraUpload")
                        .put("label", customName)
                        , null)
                .getLong("camuploadid");
        } catch (JSONException e) {
            return 0;
        }
    }
    /**
     * Falls back to the literal "Camera Upload" when building the request or reading cameraupName
     * throws.
     */
    public static String getCameraUploadName() {
        try {
            return call(new JSONObject()
                        .put("action", "getCameraUpload")
                        , null).getString("cameraupName");
        }  catch (JSONException e) {
            return "Camera Upload";
        }
    }

    /**
     * Synchronous folder creation for the file provider, unlike mkdir, which uses an MKDIR worker.
     */
    public static JSONObject fileprovidermkdir(String label,long pid) throws JSONException {
        JSONObject jsonInput = new JSONObject()
            .put("action", "fileprovidermkdir")
            .put("label", label)
            .put("pid", pid)
            ;

        return call(jsonInput, null);
    }

    // Calls into native code.
    public synchronized static JSONObject autoUploadAddToQueue(
                                                final String path,
                                                final String addTime,
                                                final String mimetype,
                                                final long hpc_parent_id,
                                                final String batchid)
        throws JSONException {
        // Skips files older than the stored start time: with a start time of 1700 and addTime
        // 1650, the error is returned and nothing is queued. addTime must parse as a long,
        // otherwise NumberFormatException escapes this method.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NativeApi.getContext());
        long autouploadStartTime = pref.getLong("pref_app_cameraupload_starttime", 0);
        long autouploadAddTime = Long.parseLong(addTime);
        if (autouploadStartTime > autouploadAddTime) {
            SyncApplication.logwrite(TAG, "start Time is greater than file mtime, skip");
            return error(1157627906);
        }
        File file = new File(path);
        String auoUploadFilePath = Uri.fromFile(file).toString();
        SyncApplication.logwrite(TAG,"auto upload reading file from `"+file.getAbsolutePath()+"` path: `"+path+"`");
        // A missing or unreadable file is only logged; the task is still queued.
        if (!file.exists()) {
            SyncApplication.logwrite(TAG, "Could not auto upload " + path + " Not exist,  but still add task to todo file");
        } else if (!file.canRead()) {
            SyncApplication.logwrite(TAG, "Could not auto upload " + path + " Cannot read, but still add task to todo file");
        }
        // Deduplicates by the file: URI string, so each path is queued at most once.
        if (UploadUtils.isAutoUploaded(NativeApi.getContext(),auoUploadFilePath)) {
            return error(1157627906);
        }
        boolean uploadvideo = pref.getBoolean("pref_app_cameraupload_video", true);
        long numvideo = uploadvideo?1:0;
        SyncApplication.logwrite(TAG, "start time " + autouploadStartTime + " filemtime " +
                                 autouploadAddTime);
        // The start time moves to this file's addTime, which the check above guarantees is not
        // earlier, so the stored value never decreases and older files are skipped from then on.
        // The path is marked before the native call, so a later attempt on the same path is
        // rejected whatever that call returns.
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("pref_app_cameraupload_starttime", autouploadAddTime);
        Log.d(TAG, "Timestamp is set " + autouploadAddTime + " > " + autouploadStartTime);
        editor.apply();
        UploadUtils.markFileAutoUploaded(NativeApi.getContext(), auoUploadFilePath);
        String filename = file.getName();

        // batchid is sent both as fileid and as mediaid, and the video preference travels as
        // isdefault, 1 or 0.
        JSONObject response = call(new JSONObject()
                                   .put("action",     "autoUploadAddToQueue")
                                   .put("fileid", batchid)
                                   .put("dateadded", addTime)
                                   .put("name", filename)
                                   .put("mime", mimetype)
                                   .put("isdefault", numvideo)
                                   .put("uploadtoid", hpc_parent_id)
                                   .put("mediaid",  batchid)
            , null);
        return response;
    }

    /**
     * pid -1 and maxiter 20 are fixed; cb is passed to call directly rather than through
     * spawnThread.
     */
    public static JSONObject dirtyProcess(final NativeCallback cb) throws JSONException {
        return call(new JSONObject()
                    .put("action",     "dirtyProcess")
                    .put("pid",        -1)
                    .put("maxiter",    20)
                    , cb);
    }

    public static JSONObject batchDeleteInfo(long syncid) throws JSONException{
        JSONObject input = new JSONObject()
                           .put("action","fileproviderDeleteinfo")
                           .put("syncid", syncid);
        return call(input, null);

    }

    public static JSONObject batchCopyInfo(long syncid,long syncpid) throws JSONException{
        JSONObject input = new JSONObject()
                           .put("action","fileproviderCopyinfo")
                           .put("syncpid" , syncpid)
                           .put("syncid", syncid);
        return call(input, null);
    }

    /**
     * isparent is passed through as an int, alongside the new label.
     */
    public static JSONObject renameFolderInfo(long syncid,long syncpid,int isparent,String newname) throws JSONException{
        JSONObject input = new JSONObject()
                .put("action","folderRenameInfo")
                .put("syncpid", syncpid)
                .put("syncid" , syncid)
                .put("newlabel", newname)
                .put("isparent",isparent);
        return call(input, null);
    }

    /**
     * Generic blocking form of upstreamAPI: the same cmdname and cmdin pair, answered in the
     * return value instead of through a callback.
     */
    public static JSONObject upstreamWait(String cmdname, JSONObject cmdin) throws JSONException {
        JSONObject jObj = new JSONObject().put("action", "upstreamwait")
                .put("cmdname", cmdname)
                .put("cmdin", cmdin);
        return call(jObj, null);
    }
    public static JSONObject dumpdir(long syncid, String active) throws JSONException {
        JSONObject jObj = new JSONObject().put("action", "batchdumpdir")
                .put("active_level", active)
                .put("syncid", syncid);
        return call(jObj, null);

    }

    /* Calls into java code. Should be called a different function. */
    public synchronized static int autoUploadAddToQueue(final Cursor cursor) throws JSONException {
        // Reads one row of a media cursor the caller has already positioned. It returns 1 only
        // when there is no _data column; every other outcome, including a skipped old file or a
        // failed queue call, returns 0.
        int dataIndex = cursor.getColumnIndex("_data");
        int mimeIndex = cursor.getColumnIndex("mime_type");
        int dateModifiedIndex    = cursor.getColumnIndex("date_modified");
        int dateAddedIndex    = cursor.getColumnIndex("date_added");
        int idIndex    = cursor.getColumnIndex("_id");
        if (dataIndex < 0 ) {
            SyncApplication.logwrite(TAG, "autoupload add to queue failed. cursor does not have DATA column");
            return 1;
        }
        String path = cursor.getString(dataIndex);
        String dateAdded = "";
        String mimetype = "";
        // date_modified is preferred over date_added. When neither is found, dateAdded stays empty
        // and Long.parseLong below throws NumberFormatException.
        if (dateModifiedIndex > 0) {
            dateAdded =  cursor.getString(dateModifiedIndex);
        } else if (dateAddedIndex > 0) {
            dateAdded =  cursor.getString(dateAddedIndex);
        }
        if (mimeIndex >= 0) {
            mimetype =  cursor.getString(mimeIndex);
        }

        String media_id =  cursor.getString(idIndex);
        SyncApplication.log(TAG, "camera upload add to queue " +  media_id );
        // check if start Time is greater than date modified
        // if so, skip
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        long startTime = pref.getLong("pref_app_cameraupload_starttime", 0);
        long fileMtime = Long.parseLong(dateAdded);
        if (startTime > fileMtime) {
            SyncApplication.log(TAG, "start Time is greater than file mtime, skip");
        } else {
            // The destination folder id comes from the date string via UploadUtils, and the String
            // overload then repeats the start-time check and does the actual queueing.
            long hpc_parent_id = UploadUtils.syncidtoAutoUpload(dateAdded);
            try {
                SyncApplication.logwrite(TAG, "auto upload to queue "+media_id);
                NativeApi.autoUploadAddToQueue(path, dateAdded, mimetype, hpc_parent_id, media_id);
                // The pause comes before the organizer status update; an interrupt during it is
                // logged and the status update is skipped.
                Thread.sleep(100);
                CameraUploadOrganizer.getInstance().updateCameraStatus("", "");
            } catch (JSONException e) {
                SyncApplication.log(TAG, "Autoupload add to queue failed.");
            } catch (InterruptedException e) {
                SyncApplication.log(TAG, "Autoupload add to queue sleep failed");
            }
        }
        return 0;
    }

    /**
     * Builds both thumbnails from the source file before queueing: thumb1 with the boolean
     * argument true and thumb2 with false, each square at its configured size and quality. The
     * upload thread is interrupted only after the job is queued, and only while an upload callback
     * is registered.
     */
    public synchronized static JSONObject uploadAddToQueue(String thumb1path,String label,String batchid,long pid) throws JSONException{
        JSONObject thumbParam = getThumbParams();
        String thumb1Path = Thumbnail.make(thumb1path, thumbParam.getInt("thumb1size"), thumbParam.getInt("thumb1size"), true,thumbParam.getInt("thumb1quality"));
        String thumb2Path = Thumbnail.make(thumb1path, thumbParam.getInt("thumb2size"), thumbParam.getInt("thumb2size"), false,thumbParam.getInt("thumb2quality"));

        long provider_pid = pid;
        JSONObject jObj = new JSONObject().put("action", "uploadAddToQueue")
                .put("batchid",batchid)
                .put("pid",provider_pid)
                .put("path", thumb1path)
                .put("label", label)
                .put("thumb1", thumb1Path)
                .put("thumb2",thumb2Path);
        JSONObject output = call(jObj, null);

        if(BG_UPLOAD_CB  != null) BG_UPLOAD_THREAD.interrupt();

        return output;

    }

    /**
     * Non-blocking counterpart of upstreamWait; the reply goes to cb from an UPSTREAM_API worker.
     */
    public static JSONObject upstreamAPI(String cmdname, JSONObject cmdin,
                                         final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.UPSTREAM_API, new JSONObject()
                           .put("action", "upstreamAPI")
                           .put("cmdname", cmdname)
                           .put("cmdin", cmdin)
                           , cb);
    }

    /**
     * Runs on an UPSTREAM_API worker with no callback, so the caller gets only what spawnThread
     * returns immediately.
     */
    public static JSONObject multidelete(JSONArray infolist) throws JSONException{
        return spawnThread(ThreadedNativeCall.UPSTREAM_API, new JSONObject()
                           .put("action", "multidelete")
                           .put("infolist", infolist)
                           , null);
    }

    /**
     * The password travels in the label field, and isFolder is sent as compat, 1 or 0.
     */
    public static JSONObject createPublink(long syncid, String password, boolean isFolder,
                                           final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.CREATE_PUBLINK, new JSONObject()
                           .put("action", "createPublink")
                           .put("syncid", syncid)
                           .put("label", password)
                           .put("compat", isFolder ? 1 : 0)
                           , cb);
    }

    public static JSONObject mkdir(String label, long pid,
                                   final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.MKDIR, new JSONObject()
                           .put("action", "mkdir")
                           .put("pid", pid)
                           .put("label", label)
                           , cb);
    }

    /**
     * Sends the batchdelete action for a single syncid on a DELETE worker.
     */
    public static JSONObject delete(long syncid, long pid, final NativeCallback cb)
        throws JSONException {
        return spawnThread(ThreadedNativeCall.DELETE, new JSONObject()
                           .put("action", "batchdelete")
                           .put("pid", pid)
                           .put("syncid", syncid)
                           , cb);
    }
    public static JSONObject getEvents(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.GETEVENTS, new JSONObject()
                           .put("action", "getevents")
                           .put("cmdname", "eventslist")
                           .put("cmdin", cmdin)
                           , cb);
    }

    /**
     * The share and sharewait actions carry the same cmdname and cmdin: the share forms run on
     * SHARE workers and reply through cb, and the sharewait forms block and return the reply.
     */
    public static JSONObject getShareList(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                           .put("action", "share")
                           .put("cmdname", "sharelist")
                           .put("cmdin", cmdin)
                           , cb);
    }

    public static JSONObject getShareListWait(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "sharewait")
                    .put("cmdname", "sharelist")
                    .put("cmdin", cmdin)
                    , null);
    }

    public static JSONObject getPasswordSalt(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "getPasswordSalt")
                    .put("cmdname", "getloginsalt")
                    .put("cmdin", cmdin)
                    , null);
    }

    public static JSONObject authTwoFA(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "authtwofa")
                    .put("cmdname", "sessionnew")
                    .put("cmdin", cmdin)
                    , null);
    }

    /**
     * The hash is computed on the native side from the plain password and the salt; nothing is
     * hashed in Java.
     */
    public static JSONObject getPasswordHash(String password, String salt_b64) throws JSONException {
        return call(new JSONObject()
                    .put("action", "getPasswordHash")
                    .put("password", password)
                    .put("salt", salt_b64)
                    , null);
    }
    /**
     * getDirInfo, manualRefresh and userinfoset are fixed-cmdname shortcuts for the blocking
     * upstreamwait action.
     */
    public static JSONObject getDirInfo(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "upstreamwait")
                    .put("cmdname", "getdirusage")
                    .put("cmdin", cmdin)
                    , null);
    }
    public static JSONObject manualRefresh(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "upstreamwait")
                    .put("cmdname", "refresh")
                    .put("cmdin", cmdin)
                    , null);
    }
    public static JSONObject userinfoset(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "upstreamwait")
                    .put("cmdname", "userinfoset")
                    .put("cmdin", cmdin)
                    , null);
    }

    public static JSONObject generateWebAuthURL() throws JSONException {
        return call(new JSONObject()
                    .put("action", "webauth_url")
                    , null);
    }

    /**
     * Any exception, including a JSONException from building or sending the request, is swallowed
     * and null returned, so callers must check for null.
     */
    public static JSONObject validateWebAuthDeepLink(String raw_deeplink, String timestamp_str, String binary_secret_b64, String local_signature) {
        try {
            return call(new JSONObject()
                    .put("action", "validate_webauth_deeplink")
                    .put("deeplink", raw_deeplink)
                    .put("timestamp_str", timestamp_str)
                    .put("secret_enc", binary_secret_b64)
                    .put("signature", local_signature)
                    , null);
        }catch (Exception ex) {
        }

        return null;
    }
    public static JSONObject leaveShareWait(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "sharewait")
                    .put("cmdname", "sharememberleave")
                    .put("cmdin", cmdin)
                    , null);
    }
    public static JSONObject acceptShareWait(JSONObject cmdin) throws JSONException {

        return call(new JSONObject()
                .put("action", "sharewait")
                .put("cmdname", "shareaccept")
                .put("cmdin", cmdin)
                , null);
    }
    /**
     * Same request as getShareList, but on the SHAREFILE thread kind instead of SHARE.
     */
    public static JSONObject getShareListFilesFragment(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHAREFILE, new JSONObject()
                .put("action", "share")
                .put("cmdname", "sharelist")
                .put("cmdin", cmdin)
                , cb);
    }
    public static JSONObject getShareInvite(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "share")
                .put("cmdname", "shareinvite")
                .put("cmdin", cmdin)
                , cb);
    }

    public static JSONObject sharecheck(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                    .put("action", "share")
                    .put("cmdname", "sharecheck")
                    .put("cmdin", cmdin)
                    , cb);
    }

    /**
     * sharecreate, shareuserdel and sharememberadd are actions of their own rather than cmdnames
     * under share.
     */
    public static JSONObject shareCreate(JSONObject cmdin,final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "sharecreate")
                .put("cmdin", cmdin)
          ,cb);
    }

    public static JSONObject shareAccpet(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "share")
                .put("cmdname", "shareaccept")
                .put("cmdin", cmdin)
                , cb);
    }
    public static JSONObject shareDisable(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "share")
                .put("cmdname", "sharestop")
                .put("cmdin", cmdin)
                , cb);
    }
    public static JSONObject shareDisableWait(JSONObject cmdin) throws JSONException{
        return call(new JSONObject()
                .put("action", "sharewait")
                .put("cmdname", "sharestop")
                .put("cmdin", cmdin)
                , null);
    }

    public static JSONObject shareLeave(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "share")
                .put("cmdname", "sharememberleave")
                .put("cmdin", cmdin)
                , cb);
    }

    public static JSONObject shareRemoveUsers(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "shareuserdel")
                .put("cmdin", cmdin)
                , cb);
    }

    public static JSONObject shareAddMember(JSONObject cmdin, long share_id, final NativeCallback cb)
        throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                           .put("action", "sharememberadd")
                           .put("share_id", share_id)
                           .put("cmdin", cmdin)
                           , cb);
    }

    public static JSONObject getShare(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                           .put("action", "share")
                           .put("cmdname", "shareget")
                           .put("cmdin", cmdin)
                           , cb);
    }
    public static JSONObject getShareWait(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "sharewait")
                    .put("cmdname", "shareget")
                    .put("cmdin", cmdin)
                    , null);
    }

    public static JSONObject sharepermchange(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "share")
                .put("cmdname", "sharememberpermission")
                .put("cmdin", cmdin)
                , cb);
    }
    public static JSONObject sharepermAddInvite(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.SHARE, new JSONObject()
                .put("action", "share")
                .put("cmdname", "grantinvitepermission")
                .put("cmdin", cmdin)
                , cb);
    }

    /**
     * Threaded overload; the one-argument eventsFetchThumbs sends the same request synchronously.
     */
    public static JSONObject eventsFetchThumbs(JSONArray syncids,
                                               final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.EVENTSTHUMBS, new JSONObject()
                .put("action", "eventGetThumb")
                .put("listofsyncid", syncids)
                .put("provider", 1)
                , cb);
    }


    /**
     * Both publink requests run on PUBLINK workers and differ only in cmdname.
     */
    public static JSONObject publinkget(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.PUBLINK, new JSONObject()
                           .put("action", "publink")
                           .put("cmdname", "linkpathlist")
                           .put("cmdin", cmdin)
                           , cb);
    }

    public static JSONObject publinkpathdata(JSONObject cmdin, final NativeCallback cb) throws JSONException {
        return spawnThread(ThreadedNativeCall.PUBLINK, new JSONObject()
                           .put("action", "publink")
                           .put("cmdname", "pathdata")
                           .put("cmdin", cmdin)
                           , cb);
    }

    /**
     * The earlier publink reply is passed back as a serialized string, not as a nested object,
     * together with the password.
     */
    public static JSONObject publinkpathlist(JSONObject respone, String password)
        throws JSONException {
        return call(new JSONObject()
                    .put("action", "getPubLinkPathList")
                    .put("response", respone.toString())
                    .put("password", password)
                    ,  null);
    }


    /**
     * Mode argument accepted by both init overloads.
     */
    public static enum InitMode {
        INIT_FOR_USER,
        INIT_FOR_AUTOUPLOAD
    }

    /**
     * Signs up through provision with empty first and last names; here the sixth argument is the
     * share_setup boolean, whereas attach passes a device name string.
     */
    public synchronized static JSONObject signup(String email, String password, boolean share_setup,
                                                 final NativeCallback cb) throws JSONException {
        return provision(email, "" /* firstname */, "" /* last name */,
                         password, true /* is_signup */,
                         share_setup,
                         cb);
    }

    public synchronized static JSONObject attach(String email, String password, String devicename,
                                                 final NativeCallback cb) throws JSONException {
        return provision(email, "" /* firstname */, "" /* last name */,
                         password, false /* is_signup */,
                         devicename,
                         cb);
    }

    /**
     * unprovision and isProvisioned hold the class lock like signup and attach, so none of them
     * overlaps with init or with each other.
     */
    public synchronized static JSONObject unprovision() throws JSONException {
        return call("unprovision", null);
    }

    public synchronized static JSONObject isProvisioned() throws JSONException {
        return call("isProvisioned", null);
    }

    /**
     * Any exception from processWormhole is logged and turned into the fixed reply {"errcode" : 1
     * }, so callers always receive a JSON string.
     */
    public synchronized static String wormhole(String hashcash) {
        try {
            return processWormhole(hashcash);
        } catch (Exception ex) {
            log("wormhole exception: ", ex);
            return "{\"errcode\" : 1 }";
        }
    }

    /**
     * Fetches the preview URL synchronously on the caller's thread.
     */
    public static JSONObject previewDownloadURL(long syncid) throws JSONException {
        return call(new JSONObject()
                    .put("action", "previewDownloadURL")
                    .put("syncid", syncid)
                    , null /* spawnthread; not long enough to be a thread */
                    );
    }


    /**
     * userVerifyPassword and userGet are fixed-cmdname forms of the blocking upstreamwait action.
     */
    public static JSONObject userVerifyPassword(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "upstreamwait")
                    .put("cmdname", "userverifypassword")
                    .put("cmdin", cmdin)
                    , null);
    }

    public static JSONObject userGet(JSONObject cmdin) throws JSONException {
        return call(new JSONObject()
                    .put("action", "upstreamwait")
                    .put("cmdname", "userget")
                    .put("cmdin", cmdin)
                    , null);
    }

    /**
     * Passes every argument unchanged to provisionWebAuth while holding the class lock.
     */
    public synchronized static JSONObject attachWebAuth(String email, String password, long provision_time,
                                                        long request_id, String machine_secret_b64,
                                                        String hmacsignature, String protocol,
                                                        long timestamp, String client_devicename,
                                                        final NativeCallback cb) throws JSONException {
        return provisionWebAuth(email, password, provision_time, request_id,
                machine_secret_b64, hmacsignature, protocol, timestamp, client_devicename, cb);
    }
}
