/*
 * Bridges the app's Java side and a native library that takes JSON requests as text and returns
 * JSON responses, reporting progress through a NativeCallback. Every request goes through call,
 * which runs the native method, turns a null result into an error response and adds timing fields.
 * The Locked wrappers share the class monitor, so only one runs at a time, and they turn a
 * positive errcode into an exception. spawnThread runs those wrappers on a new thread and returns
 * {"errcode":0} at once, sending any failure to the callback instead. Endless loops poll the
 * native download, upload and camera-upload queues, updateView rebuilds the watched list window
 * from the shared WATCHED_* fields, and processWormhole answers JSON requests by their action
 * field.
 */
package com.dalvetec.mobileapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.dalvetec.mobileapp.callbacks.DummyNativeCallback;
import com.dalvetec.mobileapp.interfaces.NativeCallback;
import com.dalvetec.mobileapp.models.CachedPathItems;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Retry;
import com.dalvetec.mobileapp.utils.Thumbnail;
import com.dalvetec.mobileapp.utils.UploadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeApiHelper {

    /**
     * Passed as is to the UploadUtils and FileUtils lookups in the auto-upload loop and
     * processWormhole; it stays null until assigned elsewhere.
     */
    protected static Context APP_CONTEXT = null;

    /**
     * Each background loop wraps its callback field in a class that rereads the field on every
     * progress event, so assigning or clearing the field takes effect while a native run is in
     * progress.
     */
    protected static Thread BG_DOWNLOAD_THREAD = null;
    protected static NativeCallback BG_DOWNLOAD_CB = null;

    protected static Thread BG_UPLOAD_THREAD = null;
    protected static NativeCallback BG_UPLOAD_CB = null;

    /**
     * Checked only at the top of each auto-upload loop pass, so setting it stops that loop after
     * the current batch and sleep; it also makes processCameraUploadQueue refuse to start.
     */
    protected static boolean BG_AUTOUPLOAD_PAUSED = false;
    protected static Thread BG_AUTOUPLOAD_THREAD = null;
    /**
     * Marked volatile so that a callback installed by a caller on one thread is seen by the
     * wrapper running the native queue on another.
     */
    protected static volatile NativeCallback BG_AUTOUPLOAD_CB = null;
    /**
     * Ensures at most one camera-upload queue run at a time: compareAndSet claims it on entry and
     * a finally block releases it.
     */
    private final static AtomicBoolean cameraUploadProcessingJob = new AtomicBoolean(false);

    protected static Thread BG_WATCHER_THREAD = null;
    protected static NativeCallback WATCHER_CB = null;

    /**
     * Created lazily by call(req, cb) and shared by every call that passes a null callback through
     * it.
     */
    protected static DummyNativeCallback DEFAULT_DUMMY_CB = null;
    /**
     * Together these describe the view updateView builds: the folder pid, the filter and sort
     * flags passed through to native, the thumbnail type, and how many rows to include before and
     * after the current index. A zero pid disables updateView.
     */
    protected static long WATCHED_PID = 0;
    protected static long WATCHED_WHEREFLAGS = 0;
    protected static long WATCHED_ORDERFLAGS = 0;
    protected static long WATCHED_THUMBTYPE = 0;
    protected static long WATCHED_NUM_ABOVE = 0;
    protected static long WATCHED_NUM_BELOW = 0;
    protected static boolean IS_INIT = false;

    /**
     * Byte caps sent as maxdownload by updateView: the first for ordinary thumbnails, the second
     * when WATCHED_THUMBTYPE is 8.
     */
    protected static int THUMB1_MAX_DOWNLOAD_BYTES = 512000;
    protected static int THUMB2_MAX_DOWNLOAD_BYTES = 1024000;

    // scrolling controls
    protected static int SCROLLING_IN_PROGRESS_COUNTER_MAX = 5;
    protected static int SCROLLING_IN_PROGRESS_SLEEP_MS = 125;

    /**
     * Keyed by "pid:whereflags:orderflags"; updateView reads curidx from the entry to center its
     * view window.
     */
    protected static Hashtable<String, CachedPathItems> PATH_ITEMS_CACHE = null;
    protected static AtomicInteger SCROLLING_IN_PROGRESS_COUNTER = null;

    /**
     * Builds a minimal error response such as {"errcode":5}, the same shape that call returns and
     * throwExceptionIfHasError reads.
     */
    protected static JSONObject error(int errcode) throws JSONException {
        return (new JSONObject()).put("errcode", errcode);
    }

    /**
     * Logs the message together with the exception message and the full stack trace, which is
     * rendered into a string first.
     */
    static public void log(String s, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.d("Sync.com", s + ":" + e.getMessage() + "\n" + sw.toString());
    }

    public static void log(String s) {
        // Index 0 of the trace is this method itself, so index 1 is the caller, whose class and
        // line prefix the message, e.g. "(com.x.Foo, 120) text".
        StackTraceElement[] st = (new Exception()).getStackTrace();
        String name = st[1].getClassName();
        Integer line = st[1].getLineNumber();
        Log.d("Sync.com", "(" + name + ", " + line + ") " + s);
    }

    /**
     * Uses the same caller tagging as log(String), with the JSON serialized by toString.
     */
    public static void log(JSONObject obj) {
        StackTraceElement[] st = (new Exception()).getStackTrace();
        String name = st[1].getClassName();
        Integer line = st[1].getLineNumber();
        Log.d("Sync.com", "(" + name + ", " + line + ") " + obj.toString());
    }

    // this relies on the asset name being the filename, so the path can be the root directory.
    protected static boolean copyAssetToDir(String asset, AssetManager am, File path) {
        // Returns true only if the copy finished and both streams closed; an open, read or write
        // failure leaves it false, and a failed close turns an earlier success into false. An
        // existing file with the same name is overwritten.
        InputStream in = null;
        OutputStream out = null;
        boolean result = false;
        try {
            in = am.open(asset);
            out = new FileOutputStream(new File(path, asset));
            log("copy " + asset + " to " + new File(path, asset).toString());
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; the data is copied in chunks
            // of up to 1024 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            result = true;
        } catch (IOException ex) {
            log("could not copy asset " + asset, ex);
        } finally {
            if (in != null) try {
                in.close();
            } catch (Exception e) {
                log("could not close input", e);
                result = false;
            }
            if (out != null) try {
                out.close();
            } catch (Exception e) {
                log("could not close output", e);
                result = false;
            }
        }
        return result;
    }

    // export the system trust anchors into a PEM file and return its path
    protected static String writeSystemCAs(File path) {
        // Writes one PEM block for each accepted issuer of each X509 trust manager and returns the
        // absolute path. If anything throws, it logs, deletes the partial file and returns null.
        // The file name is fixed, so each export overwrites the previous one.
        File outFile = new File(path, "system-cacerts.pem");
        FileOutputStream fp = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store, so the
            // issuers written are the device's system CA roots.
            tmf.init((KeyStore) null);
            fp = new FileOutputStream(outFile);
            int count = 0;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        fp.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                        // NO_WRAP puts the whole base64 body on one line between the BEGIN and END
                        // markers.
                        fp.write(Base64.encode(c.getEncoded(), Base64.NO_WRAP));
                        fp.write("\n-----END CERTIFICATE-----\n".getBytes());
                        count ++;
                    }
                }
            }
            SyncApplication.logwrite("NativeApiHelper", "writeSystemCAs: wrote "+count+" roots to "+outFile);
            return outFile.getAbsolutePath();
        } catch (Exception ex) {
            SyncApplication.logwrite("NativeApiHelper", "writeSystemCAs failed: "+ex);
            if (fp != null) {
                try {
                    fp.close();
                } catch (IOException e1) {
                    // FIXME: exception has been suppressed.
                }
            }
            outFile.delete();
        } finally {
            if (fp != null) {
                try {
                    fp.close();
                } catch (IOException e1) {
                    // FIXME: exception has been suppressed.
                }
            }
        }
        return null;
    }

    protected static JSONObject call(JSONObject req, NativeCallback cb) throws JSONException {
        // A null callback is replaced by one shared DummyNativeCallback, created on first use, so
        // the native side always receives an object from this overload.
        if (cb == null) {
            if (DEFAULT_DUMMY_CB == null) DEFAULT_DUMMY_CB = new DummyNativeCallback();
            cb = DEFAULT_DUMMY_CB;
        }

        // Separate timestamps bracket the native call and the JSON parse so each can be reported
        // on its own.
        long before = System.nanoTime();
        String res = callNative(req.toString(), cb);
        long mid = System.nanoTime();
        // A null native result becomes an errcode 1 response, so callers and
        // throwExceptionIfHasError see an ordinary error rather than a parse failure.
        if (res == null) {
            // create a null response
            res = "{\"errcode\":1,\"error\":\"native_call_failed\"}";
        }
        // If native returns text that is not a JSON object, the constructor throws JSONException
        // to the caller.
        JSONObject resp = new JSONObject(res);
        long after = System.nanoTime();

        // add processing time to the response
        resp.put("native_call_milli", (double)(mid-before)/1000000.0);
        // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000 ns becomes 2.5.
        resp.put("json_processing_milli", (double)(after-mid)/1000000.0);
        return resp;
    }

    // convenience method
    protected static JSONObject call(JSONObject req) throws JSONException {
        // Works like call(req, cb), except that the callback reaching callNative is null instead
        // of the dummy callback.
        long before = System.nanoTime();
        String res = callNative(req.toString(), null);
        long mid = System.nanoTime();
        if (res == null) {
            // create a null response
            res = "{\"errcode\":1,\"error\":\"native_call_failed\"}";
        }
        JSONObject resp = new JSONObject(res);
        long after = System.nanoTime();

        // add processing time to the response
        resp.put("native_call_milli", (double)(mid-before)/1000000.0);
        resp.put("json_processing_milli", (double)(after-mid)/1000000.0);
        return resp;
    }

    // convenience method
    protected static JSONObject call(String what, NativeCallback cb) throws JSONException {
        // Wraps the action name in a request with no other fields, e.g. call("getThumbParams",
        // null) sends {"action":"getThumbParams"} with the dummy callback.
        return call(new JSONObject().put("action", what), cb);
    }
    // high level functions are the ones obtaining a thread lock and throwing an exception on errors

    protected static void throwExceptionIfHasError(JSONObject resp) throws Exception {
        // Only a positive errcode throws; zero and negative values pass, and a missing errcode
        // makes getInt throw JSONException instead.
        int errcode = resp.getInt("errcode");
        if (errcode > 0) {
            throw new NativeApiHelperException(errcode, "got error code " + errcode);
        }
    }

    /**
     * Being static synchronized, every Locked method here and both synchronized provision methods
     * share the class monitor, so a long native call in one blocks the others until it returns.
     */
    protected static synchronized void refreshPathsLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    /**
     * Uses the same lock and error check as refreshPathsLocked; what the native call does depends
     * only on the action carried in req.
     */
    protected static synchronized void refreshConfLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    // returns true if should be called again
    protected static boolean updateView(boolean iscontinued) {
        try {
            // Does nothing and returns false until a folder is watched and a watcher callback
            // exists.
            if (WATCHED_PID != 0 && WATCHER_CB != null) {
                // On a first pass the path list is refreshed through the locked wrapper, which
                // waits for any other locked call; a failed refresh throws and ends this call with
                // false.
                if (iscontinued == true) {
                    // skip refreshing paths on a continuation
                    log("skipping call to refreshPath is iscontinued is true");
                } else {
                    // always refresh paths if not continuation to get updated path list.
                    refreshPathsLocked(
                        new JSONObject()
                            .put("action", "refreshPaths")
                            .put("maxiter", 1)
                            .put("pid", WATCHED_PID)
                            .put("onlyifolderthan", 0),
                        null);
                }

                // Example: pid 42 with whereflags 1 and orderflags 3 gives key "42:1:3", so the
                // same folder under another filter or sort order keeps its own entry and index.
                String pairKey = "" + WATCHED_PID + ":" + WATCHED_WHEREFLAGS + ":" + WATCHED_ORDERFLAGS;
                CachedPathItems paths = PATH_ITEMS_CACHE.get(pairKey);
                // Without a cache entry the window is centered on index 0.
                int idx = (paths != null) ? paths.curidx : 0;

                // construct the view from idx-numAbove to idx+numBelow
                log("calling updateview on pid-where-order:" + pairKey +
                    " idx:" + idx + " before:" + WATCHED_NUM_ABOVE + " after:" + WATCHED_NUM_BELOW);

                // Up to 1MB per image in a view for thumbnails
                int maxdownload = THUMB1_MAX_DOWNLOAD_BYTES;
                // Thumbnail type 8 gets the larger 1,024,000-byte cap; every other type gets
                // 512,000.
                if (WATCHED_THUMBTYPE == 8) {
                    maxdownload = THUMB2_MAX_DOWNLOAD_BYTES;
                }
                // Computed in long, the window reaches one row past each side of the requested
                // range: idx 10 with 5 above and 20 below gives firstidx 4 and uptoidx 31, and idx
                // 0 gives a negative firstidx that is sent as is.
                long fidx = (long) idx - WATCHED_NUM_ABOVE - 1, tidx = (long) idx + WATCHED_NUM_BELOW + 1;
                // This call takes no lock and uses the dummy callback; the view comes back in the
                // response, not through progress events.
                JSONObject resp = call(
                    (new JSONObject())
                        .put("action", "updateView")
                        .put("mode", -1)
                        .put("pid", WATCHED_PID)
                        .put("thumbtype", WATCHED_THUMBTYPE)
                        .put("whereflags", WATCHED_WHEREFLAGS)
                        .put("orderflags", WATCHED_ORDERFLAGS)
                        .put("maxdownload", maxdownload)
                        .put("firstidx", fidx)
                        .put("uptoidx", tidx),
                    null);

                // we get an updated view from the updateview call that pertains to what is
                // cached in native code, so send to view window
                if (!resp.isNull("numchanges")) {
                    // Only responses with a non-null numchanges are forwarded. The callback is
                    // copied to a local first, so a concurrent clear between the check and the
                    // call cannot cause a null dereference.
                    NativeCallback cb = WATCHER_CB;
                    if (cb != null) {
                        // The whole response goes to the view as JSON text; afterwards a missing
                        // callagain field makes getInt throw, and the catch turns that into false.
                        cb.progress(resp.toString());

                        // repeat if the native code asks to be called again
                        if (resp.getInt("callagain") == 1) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a locked refresh error, is logged and treated as not needing
            // another call.
            Log.d("Sync.com", "updateView had error", e);
        }
        return false;
    }


    public static long availSpaceOnExtStorage() {
        // Free bytes on external storage are the available blocks times the block size, both long,
        // e.g. 1,000 blocks of 4,096 bytes give 4,096,000.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * A manual download waits on the class monitor while another locked call runs; a positive
     * errcode in the response throws.
     */
    protected static synchronized void downloadNowLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static void runBackgroundDownloadLoop() {
        // Forwards native progress to whatever BG_DOWNLOAD_CB holds at that moment. It returns 0
        // when the field is null or the app callback throws, so app failures never reach the
        // native call.
        class BgDlWrapCb implements NativeCallback {
            @Override
            public int progress(String json) {
                try {
                    if (BG_DOWNLOAD_CB == null) {
                        return 0;
                    }
                    int ret=  BG_DOWNLOAD_CB.progress(json);
                    return ret;
                } catch (Exception e) {
                    return 0;
                }
            }
        }

        BgDlWrapCb cb = new BgDlWrapCb();
        // Runs for the life of the thread: each pass lets native process the download queue and
        // then sleeps, and a failed pass is logged without ending the loop.
        while (true) {
            try {
                // let the native code process the download queue
                call("downloadProcessQueue", cb);
            } catch (Exception e) {
                Log.e("Sync.com", "downloadProcessQueue", e);
            }

            // An interrupt cuts the sleep short and the next pass starts at once.
            try {
                // sleep 6 seconds between batches of download
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                Log.d("Sync.com", "bgdownload thread woken up");
            }
        }
    }

    /**
     * Builds both thumbnails before the upload request is sent. Sizes and qualities come from the
     * native getThumbParams response, each thumbnail is square, and thumb1 is made with the flag
     * true and thumb2 with false. The results are added to the caller's req object, and the class
     * monitor is held throughout, including thumbnail generation.
     */
    protected static synchronized void uploadNowLocked(JSONObject req, NativeCallback cb) throws Exception {
        // A response lacking any size or quality field makes getInt throw before anything is
        // uploaded.
        JSONObject thumbparams = call("getThumbParams", null);
        // req must carry "path", or getString throws.
        String pathToFile = req.getString("path");
        String thumb1 = Thumbnail.make(pathToFile,
                thumbparams.getInt("thumb1size"),
                thumbparams.getInt("thumb1size"), true, thumbparams.getInt("thumb1quality"));
        String thumb2 = Thumbnail.make(pathToFile,
                thumbparams.getInt("thumb2size"),
                thumbparams.getInt("thumb2size"), false, thumbparams.getInt("thumb2quality"));

        req.put("thumb1", thumb1);
        req.put("thumb2", thumb2);
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static void runBackgroundUploadLoop() {
        // Forwards progress the same way as the download wrapper, and also logs a debug line on
        // every event.
        class BgUpWrapCb implements NativeCallback {
            @Override
            public int progress(String json) {
                Log.d("Sync.com", "in BgUpWrapCb");
                try {
                    if (BG_UPLOAD_CB == null)
                        return 0;
                    return BG_UPLOAD_CB.progress(json);
                } catch (Exception e) {
                    return 0;
                }
            }
        }

        BgUpWrapCb cb = new BgUpWrapCb();
        // Uses the same endless cycle of processing a queue and then sleeping as the download
        // loop, applied to the upload queue.
        while (true) {
            try {
                // let the native code process the upload queue
                call("uploadProcessQueue", cb);
            } catch (Exception e) {
                Log.e("Sync.com", "uploadProcessQueue", e);
            }

            try {
                // sleep 6 seconds between batches of upload
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                Log.d("Sync.com", "runBackgroundupload thread woken up");
            }
        }
    }

    protected static void runBackgroundAutoUploadLoop() {

        while (BG_AUTOUPLOAD_PAUSED == false) {
            // Each pass first asks UploadUtils whether uploading may proceed; if not, the pass
            // only logs and goes to sleep.
            if (UploadUtils.canProceed(APP_CONTEXT) == false) {
                NativeApiHelper.log("autoupload not allowed to proceed, sleep 20 minutes");
            } else {
                NativeApiHelper.log("Camera upload is going to process the queue");
                // Passing null keeps whatever BG_AUTOUPLOAD_CB already holds, and the run is
                // skipped if processCameraUploadQueue is processing at the same moment.
                processCameraUploadHelper(null);
            }
            // The sleep lasts 300,000 ms; wakeAutoUpload ends it early when BG_AUTOUPLOAD_THREAD
            // refers to this thread.
            try {
                // sleep 5 minutes between batches of upload
                Thread.sleep(1000*60*5);
            } catch (InterruptedException e) {
                Log.d("Sync.com", "runBackgroundAutoUpload thread woken up");
            }
        }
        log("Camera upload is not running: Paused");
        // Clearing the field on exit makes wakeAutoUpload do nothing until another thread is
        // stored there.
        BG_AUTOUPLOAD_THREAD = null;
    }

    /**
     * process the camera upload queue unless another run is already in progress
     */
    private static void processCameraUploadHelper(NativeCallback cb){
        // compareAndSet flips false to true for only one caller; any concurrent caller returns at
        // once, without installing its callback or queueing another run.
        if (!cameraUploadProcessingJob.compareAndSet(false, true))
            return;
        // A non-null cb replaces the shared callback and stays installed after this run; null
        // keeps the previous one.
        if (cb != null) {
            BG_AUTOUPLOAD_CB = cb;
        }

        class BgAutoUpWrapCb implements  NativeCallback {
            @Override
            public int progress(String json) {
                try {
                    if (BG_AUTOUPLOAD_CB == null)
                        return 0;
                    return BG_AUTOUPLOAD_CB.progress(json);
                } catch (Exception e) {
                    return 0;
                }
            }
        }

        // The wrapper rereads BG_AUTOUPLOAD_CB on each event and returns 0 when it is null or
        // throws.
        BgAutoUpWrapCb cb_wrap = new BgAutoUpWrapCb();

        try {
            // let the native code process the camera upload queue
            call("autoUploadProcessQueue", cb_wrap);
        } catch (Exception e) {
            SyncApplication.logwrite("Sync.com", "autoAploadProcessQueue failed "+e.getLocalizedMessage());
            SyncApplication.log("Sync.com", "autoAploadProcessQueue failed "+e.getLocalizedMessage());
        } finally {
            // Released in finally, so a failed native call cannot lock out every later run.
            cameraUploadProcessingJob.set(false);
        }

    }

    public static void processCameraUploadQueue(NativeCallback cb) {
        // Refuses to start while paused. Otherwise it runs the queue on the caller's thread,
        // blocking until native returns, or returns at once if another run is already active.
        if (BG_AUTOUPLOAD_PAUSED == true) {
            SyncApplication.logwrite("Sync.com", "Camera upload is not running: Paused");
            SyncApplication.log("Sync.com", "Camera upload is not running: Paused");
            return;
        }
        SyncApplication.logwrite("Sync.com", "Camera upload is going to process the queue");
        SyncApplication.log("Sync.com", "Camera upload is going to process the queue");

        processCameraUploadHelper(cb);
    }

    protected static synchronized void provisionLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static synchronized void upstreamAPILocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static synchronized void createPublinkLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }


    /**
     * decrypt file
     *
     * @param req json request for REST api
     * @param callback    callback of Native api
     */
    protected static synchronized void decryptLocked(JSONObject req, NativeCallback callback) throws Exception {
        JSONObject resp = call(req, callback);
        throwExceptionIfHasError(resp);
    }

    /**
     * This is public, unlike most wrappers, but uses the same class monitor. spawnThread never
     * calls deleteLocked, because DELETE goes to batchDeleteLocked.
     */
    public static synchronized void mkdirLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    public static synchronized void batchDeleteLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    public static synchronized void deleteLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static synchronized void sendLogsLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }
    protected static synchronized void renameLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }
    protected static synchronized void geteventsLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }
    protected static synchronized void shareLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static synchronized void publinkLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static synchronized void shareFileLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    protected static synchronized void copytoLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }
    protected static synchronized void eventsThumbsLocked(JSONObject req, NativeCallback cb) throws Exception {
        JSONObject resp = call(req, cb);
        throwExceptionIfHasError(resp);
    }

    /**
     * Avoids repeating the maker when the model already starts with it. Maker "acme" with model
     * "acme X1" gives "Acme X1", and with model "X1" it also gives "Acme X1". The check is
     * case-sensitive, so model "Acme X1" with maker "acme" gives "Acme Acme X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Only the first character changes, so "phone" becomes "Phone"; null or empty input gives
        // "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char ch = s.charAt(0);
        if (Character.isUpperCase(ch)) {
            return s;
        } else {
            return Character.toUpperCase(ch) + s.substring(1);
        }
    }

    // builds the request and runs it on a separate thread
    public static synchronized JSONObject provision(String u, String f, String l, String p, boolean n, String t, NativeCallback cb)
            throws JSONException {
        // Sends the two-factor code as twofa and newuser as 1 or 0. The returned {"errcode":0}
        // only means the thread started; the outcome arrives through cb, and the lock is held only
        // while the request is built and the thread started.
        JSONObject json = new JSONObject().put("action", "provision").put("username", u).put("firstname", f).put("lastname", l)
                .put("password", p).put("devicename", getDeviceName()).put("twofa", t).put("newuser", (n == true)?1:0);
        return spawnThread(ThreadedNativeCall.PROVISION, json, cb);
    }

    public static synchronized JSONObject provision(String u, String f, String l, String p, boolean n, boolean passReset, NativeCallback cb)
            throws JSONException {
        // Differs from the overload above by sending passreset as 1 or 0 instead of a twofa field.
        JSONObject json = new JSONObject()
            .put("action", "provision")
            .put("username", u)
            .put("firstname", f)
            .put("lastname", l)
            .put("password", p)
            .put("passreset",passReset==true?1:0)
            .put("devicename", getDeviceName())
            .put("newuser", (n == true)?1:0);

        return spawnThread(ThreadedNativeCall.PROVISION, json, cb);
    }

    public static synchronized JSONObject provisionWebAuth(String accessToken, String accessSecret, long uid,
        long web_device_id, String username_b64,String enc_key, String secretEnc, long timestamp,
        String signature, NativeCallback cb) throws JSONException {
        // Also runs as PROVISION through provisionLocked, so only the action field distinguishes
        // this request from the other provision calls.
        JSONObject json = new JSONObject().put("action", "provision_webauth").put("access_token", accessToken)
                .put("access_secret", accessSecret).put("uid", uid).put("web_device_id", web_device_id)
                .put("username_b64", username_b64).put("enc_key", enc_key).put("secret_enc", secretEnc)
                .put("timestamp", timestamp).put("signature", signature).put("devicename", getDeviceName());

        return spawnThread(ThreadedNativeCall.PROVISION, json, cb);
    }

    /**
     * Carries the native errcode so that sendErrorToCallback can report it; spawnThread uses code
     * 1 for unexpected failures.
     */
    private static class NativeApiHelperException extends Exception {
        private int errcode=0;
        public NativeApiHelperException(int errcode, String errmsg) {
            super(errmsg);
            this.errcode = errcode;
        }
        public int getErrCode() {
            return this.errcode;
        }
    }

    /**
     * Reports a failure as {"status":"error","errcode":n,"exception":text} through progress, the
     * same channel as ordinary progress, so a callback tells errors apart by status. A failure
     * inside the callback is logged and never rethrown.
     */
    private static void sendErrorToCallback(JSONObject req, NativeCallback cb, NativeApiHelperException e) {
        // generate an error and send to callback
        if (cb != null) {
            try {
                JSONObject json = new JSONObject()
                    .put("status", "error")
                    .put("errcode", e.getErrCode())
                    .put("exception", e.toString());
                cb.progress(json.toString());
            } catch (Exception ex) {
                Log.e("Sync.com", "unexpected exception while sending error to callback", ex);
            }
        } else {
            Log.e("Sync.com", "cannot send exception to null callback", e);
        }
    }

    /**
     * Selects which Locked wrapper spawnThread runs. DOWNLOAD_NOW, UPLOAD_NOW, REFRESH_PATHS,
     * CREATE_PUBLINK, MKDIR and DELETE also wake the watcher thread after success.
     */
    protected enum ThreadedNativeCall {
        DOWNLOAD_NOW,
        UPLOAD_NOW,
        REFRESH_PATHS,
        PROVISION,
        UPSTREAM_API,
        CREATE_PUBLINK,
        REFRESH_CONF,
        SEND_LOGS,
        MKDIR,
        DELETE,
        RENAME,
        COPYTO,
        EVENTSTHUMBS,
        GETEVENTS,
        SHARE,
        SHAREFILE,
        PUBLINK,
        DECRYPT,
    }


    // helper to spawn threads for those calls that need to block the main thread
    protected static JSONObject spawnThread(final ThreadedNativeCall calltype, final JSONObject req, NativeCallback callbackParam) throws JSONException {
        // callbackParam is kept unchanged for retries, while cb becomes a new DummyNativeCallback
        // when it is null, so the locked methods and error reports always have a callback.
        final NativeCallback cb = (callbackParam == null)?(new DummyNativeCallback()):callbackParam;
        new Thread(new Runnable() {
            public void run() {
                try {
                    switch (calltype) {
                        case DOWNLOAD_NOW:
                            downloadNowLocked(req, cb);
                            // wakeWatcher runs only after the locked call returns without
                            // throwing, so failed operations do not trigger a refresh.
                            wakeWatcher();
                            break;
                        case UPLOAD_NOW:
                            uploadNowLocked(req, cb);
                            wakeWatcher();
                            break;
                        case REFRESH_PATHS:
                            refreshPathsLocked(req, cb);
                            wakeWatcher();
                            break;
                        case PROVISION:
                            provisionLocked(req, cb);
                            break;
                        case UPSTREAM_API:
                            upstreamAPILocked(req, cb);
                            break;
                        case CREATE_PUBLINK:
                            createPublinkLocked(req, cb);
                            wakeWatcher();
                            break;
                        case REFRESH_CONF:
                            refreshConfLocked(req, cb);
                            break;
                        case SEND_LOGS:
                            sendLogsLocked(req, cb);
                            break;
                        case MKDIR:
                            mkdirLocked(req, cb);
                            wakeWatcher();
                            break;
                        case DELETE:
                            batchDeleteLocked(req, cb);
                            wakeWatcher();
                            break;
                        case RENAME:
                            renameLocked(req, cb);
                            break;
                        case COPYTO:
                            copytoLocked(req, cb);
                            break;
                        case EVENTSTHUMBS:
                            eventsThumbsLocked(req, cb);
                            break;
                        case GETEVENTS:
                            geteventsLocked(req, cb);
                            break;
                        case SHARE:
                            shareLocked(req, cb);
                            break;
                        case SHAREFILE:
                            shareFileLocked(req, cb);
                            break;
                        case PUBLINK:
                            publinkLocked(req, cb);
                            break;
                        case DECRYPT:
                            decryptLocked(req, cb);
                            break;
                        default:
                            throw new Exception("unknown calltype");
                    }
                } catch (NativeApiHelperException e) {
                    // Native errcode failures reach the callback with their original code.
                    sendErrorToCallback(req, cb, e);
                } catch (SocketException e) {
                    // On SocketException the retry helper runs a lambda that spawns a whole new
                    // thread with the same call type, request and original callback parameter; the
                    // lambda returns once that thread has started, not when its call finishes.
                    try {
                        retry.retryImpl(() -> {
                            try {
                                spawnThread(calltype, req, callbackParam);
                            } catch (JSONException ex) {
                                SyncApplication.log("NativeApiHelper", "JSONException", ex);
                            }

                            return null;
                        });
                    } catch (Exception ex) {
                        SyncApplication.log("NativeApiHelper", "Retry Exception", ex);
                    }
                } catch (Exception e) {
                    // Any other exception is reported as errcode 1 with the message "Unexpected";
                    // the original exception text is not passed on.
                    sendErrorToCallback(req, cb, new NativeApiHelperException(1, "Unexpected"));
                }
            }
        }).start();

        // return a json object with status so that this can be passed back to view right away
        return new JSONObject().put("errcode", 0);
    }

    /**
     * Reading the field into a local means a concurrent clear cannot cause a null dereference; a
     * null field means there is no watcher thread, so nothing happens.
     */
    protected static void wakeWatcher() {
        Thread th = BG_WATCHER_THREAD;
        if (th != null) {
            th.interrupt();
        }
    }

    /**
     * Follows the same pattern for the auto-upload thread, whose sleep then ends early.
     */
    public static void wakeAutoUpload() {
        Thread th = BG_AUTOUPLOAD_THREAD;
        if (th != null) {
            th.interrupt();
        }
    }

    /**
     * One instance is shared by every retry started from spawnThread.
     */
    static Retry retry = new Retry(3, 2000);//Retry: 3 Interval: 2 sec
    protected static String processWormhole(String strJSON) throws JSONException {
        // Dispatches on the action field, and every answer is a JSON string with an errcode. A
        // missing action makes getString throw JSONException to the caller.
        JSONObject req = new JSONObject(strJSON);
        String action = req.getString("action");
        switch (action) {
            case "autoUploadCanProceed":
                // Answers continue as 1 or 0 from UploadUtils.canProceed, with errcode 0.
                boolean cont = UploadUtils.canProceed(APP_CONTEXT);
                return (new JSONObject()).put("errcode", 0).put("continue", (cont == true)?1:0).toString();
            case "autoUploadResolve": {
                // The limit is 2,000,000,000 bytes, and a file of exactly this size is rejected.
                final long MAX_DOWNLOAD_FILE_SIZE = 2000000000L;
                String uriPart = req.getString("fileid");
                String fileid = null;
                File fp = null;
                String pathOrig;
                // Resolution has two routes: first FileUtils.getPath on the URI, and when that
                // yields null, UploadUtils.getUploadContentByID on the raw fileid string. Only the
                // first route checks emptiness, size and readability.
                if ((pathOrig = FileUtils.getPath(APP_CONTEXT, Uri.parse(uriPart))) != null) {
                    fileid = pathOrig;
                    log("NativeApiHelper: fileid is old version:" + uriPart);
                    SyncApplication.logwrite("NativeApiHelper", "autoUploadResolve " + uriPart + " got path: " + pathOrig);
                    // An empty path counts as unresolved and is answered with errcode 2.
                    if (fileid.isEmpty())
                    {
                        SyncApplication.logwrite("NativeApiHelper", "autoUploadResolve could not return path from FileUtils");
                        return (new JSONObject()).put("errcode", 2).put("errdesc", "could not resolve uri: " + uriPart).toString();
                    }
                    fp = new File(fileid);
                    // length returns 0 for a missing file, so a missing path passes this check and
                    // is caught by canRead and isFile below.
                    if (fp.length() >= MAX_DOWNLOAD_FILE_SIZE) {
                        SyncApplication.logwrite("NativeApiHelper", "autoUploadResolve file size is too large > 2GB");
                        return (new JSONObject()).put("errcode", 2).put("errdesc", "File size is too large " + uriPart).toString();
                    }
                    if (!fp.canRead() || !fp.isFile()) {
                        SyncApplication.logwrite("NativeApiHelper", "autoUploadResolve cannot read file at " + fp.getAbsolutePath());

                        return (new JSONObject()).put("errcode", 2).put("errdesc", pathOrig + " does not exist").toString();
                    }
                } else {
                    SyncApplication.logwrite("NativeApiHelper", "NativeApiHelper: fileid is new version: " + uriPart);
                    fileid = UploadUtils.getUploadContentByID(APP_CONTEXT, uriPart);
                    if (fileid == null) {
                        SyncApplication.logwrite("NativeApiHelper", "autoUploadResolve cannot read file at " + fileid);
                        return (new JSONObject()).put("errcode", 2).put("errdesc", pathOrig + " does not exist").toString();
                    }
                    fp = new File(fileid);
                }
                // label is the file name, and path is the resolved string exactly as returned.
                String label = fp.getName();
                String path = fileid;
                SyncApplication.logwrite("NativeApiHelper", "resolve autoupload content got `" + fp.getAbsolutePath() + "`");

                // Thumbnail settings come from the latest UserConf when one exists and otherwise
                // from NativeApi.getThumbParams; each size is used for both width and height.
                UserConf conf = UserConf.getLatestInstance();

                int thumb1size, thumb2size, thumb1qual, thumb2qual;
                if (conf != null) {
                    thumb1size = conf.getThumb1Size();
                    thumb2size = conf.getThumb2Size();
                    thumb1qual = conf.getThumb1Quality();
                    thumb2qual = conf.getThumb2Quality();
                } else {
                    JSONObject thumbparams = NativeApi.getThumbParams();
                    thumb1size = thumbparams.getInt("thumb1size");
                    thumb2size = thumbparams.getInt("thumb2size");
                    thumb1qual = thumbparams.getInt("thumb1quality");
                    thumb2qual = thumbparams.getInt("thumb2quality");
                }
                // make the thumbnail
                String thumb1 = Thumbnail.make(path, thumb1size, thumb1size, true, thumb1qual);
                // make the thumbnail
                String thumb2 = Thumbnail.make(path, thumb2size, thumb2size, false, thumb2qual);
                // A success answer carries errcode 0, the label, the path and both thumbnails as
                // returned by Thumbnail.make.
                return (new JSONObject())
                        .put("errcode", 0)
                        .put("label", label)
                        .put("path", path)
                        .put("thumb1", thumb1)
                        .put("thumb2", thumb2)
                        .toString();
            }

            // Unknown actions get a fixed nonzero errcode and the action name in errdesc.
            default:
                return (new JSONObject())
                    .put("errcode", 1124073474)
                    .put("errdesc", "unknow action '"+action+"'")
                    .toString();
        }
    }

    /**
     * Implemented in a native library, it takes the request as JSON text plus a callback that the
     * wrappers above feed with progress during the call. It returns the response text or null, and
     * call turns null into errcode 1.
     */
    private static native String callNative(String req, NativeCallback cb);
}
