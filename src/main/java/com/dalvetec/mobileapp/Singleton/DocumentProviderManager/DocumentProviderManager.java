/*
 * Serves a document provider for a sync service: it fills MatrixCursor rows for the two roots, for
 * a single document and for a cached folder listing, refreshes folders in the background,
 * downloads files for opening and uploads new or edited files. Slow work runs on other threads and
 * reports back through callbacks that write into shared maps keyed by syncid or into
 * mCreateUploadingSyncid, while the calling thread sleeps and polls those values in getFile and
 * createAndUploadFile. Callers set a folder's refresh flag with addRefreshing; the background
 * refresh clears it and notifies the folder's document URI. All of this shared state lives in
 * plain HashMaps and fields on the single instance.
 */
package com.dalvetec.mobileapp.Singleton.DocumentProviderManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FileDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeStatusCallback;
import com.dalvetec.mobileapp.interfaces.NativeCallback;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentProviderManager implements FileDownloadTask.FileDownloadListener {

    private static DocumentProviderManager INSTANCE = null;
    private String TAG = getClass().getSimpleName();
    /**
     * Keys are folder syncids whose last background refresh succeeded; the value is a random int
     * and only the key's presence is checked.
     */
    private HashMap<Long, Integer> mRefreshingComplete = new HashMap<>();
    /**
     * Presence of a syncid marks a folder refresh in flight; the stored value is always 1.
     */
    private HashMap<Long, Integer> mIsRefreshing =  new HashMap<>();
    /**
     * Syncids with an update upload under way; entries leave through removeUploadingTask or an
     * uploadUpdate callback's onEnd.
     */
    private HashMap<Long, Integer> mUpdateUploadingTasks = new HashMap<>();
    /**
     * Download result per syncid: a local path on success, "" on failure, no entry while pending;
     * getFile removes the entry before each download.
     */
    private HashMap<Long, String> mDownloadedFile = new HashMap<>();
    /**
     * Result slot for createAndUploadFile: 0 while waiting, the new syncid once onEnd reports it,
     * -1 when the reply has no syncid.
     */
    private Long mCreateUploadingSyncid = 0L;
    private Notification.Builder mBuilder;
    /**
     * Notification id for download progress; isCancelled cancels the same id through the literal
     * 4.
     */
    private final int mId = 4;
    private String CHANNEL_ID = "DocumentProviderDownload";
    private NotificationManager mNotificationManager;
    /**
     * Maps syncids created by createAndUploadFile to their local temp file, which getFile returns
     * while the server copy still has size 0.
     */
    private HashMap<Long, String> mTmpFileCache = new HashMap<>();

    public static synchronized DocumentProviderManager getInstance() {
        if(null == INSTANCE) {
            INSTANCE = new DocumentProviderManager();
        }
        return INSTANCE;
    }

    /**
     * Creates an empty file named displayName in the native cache directory, uploads it into
     * folder documentId and blocks the caller until onEnd reports a syncid or about ten seconds
     * pass. Returns the syncid as a string, or null on a rejected name, IO or JSON failure,
     * interruption, timeout or a failed upload. Example: if onEnd sets 1234 during the third
     * sleep, the loop exits after that sleep and "1234" is returned.
     */
    public String createAndUploadFile(Context ctx, Long documentId, String displayName) {
        try {
            String basePath = NativeApi.getCachePath().getString("cachedir");
            File tmpFile = new File(basePath, displayName);
            try {
                // Rejects names such as "../x" whose canonical path falls outside the cache
                // directory.
                if (!isInsideFolder(basePath, tmpFile)) {
                    SyncApplication.logwrite(this.TAG, "createAndUploadFile rejected file name " + displayName);
                    return null;
                }
                // An older file with the same name is removed first; otherwise createNewFile would
                // return false and no upload would start.
                tmpFile.delete();
                // Cleared before the upload starts so an id left by an earlier call is not read as
                // this upload's result.
                mCreateUploadingSyncid = 0L;
                if (tmpFile.createNewFile()) {
                    if (tmpFile.setReadable(true)&& tmpFile.setWritable(true)) {
                        SyncApplication.logwrite(this.TAG, "createAndUploadFile created file at " + tmpFile.getAbsolutePath());
                        NativeApi.uploadNow(tmpFile.getAbsolutePath(), displayName, documentId, new DocumentProviderUploadCallback(ctx, UploadingType.createAndUpload));
                    }
                }
                // Wait up to ten seconds for the upload callback to report the new syncid
                int count = 0;
                // When creating the file or setting its permissions fails, no upload is started,
                // so the loop waits the full ten seconds and null is returned.
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return null;
                    }
                    count++;
                    Log.d(TAG, "waiting");
                } while (mCreateUploadingSyncid.equals(0L) && count < 10);
                // A -1 from a failed onEnd also ends the wait early and lands in the null branch.
                if (mCreateUploadingSyncid > 0) {
                    SyncApplication.logwrite(this.TAG, "createAndUploadFile succeeded syncid " + mCreateUploadingSyncid.toString());
                    mTmpFileCache.put(mCreateUploadingSyncid, tmpFile.getAbsolutePath());
                    return mCreateUploadingSyncid.toString();
                } else {
                    return null;
                }
            } catch (IOException e) {
                SyncApplication.logwrite(this.TAG, "createAndUploadFile failed to create file at " + tmpFile.getAbsolutePath()+ " "+e.getLocalizedMessage());
            }
        } catch (JSONException e) {
            SyncApplication.logwrite(this.TAG, "createAndUploadFile failed to get cachepath "+e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * keeps a sibling such as "/cache2/x" from matching base "/cache". Example:
     * "/data/cache/../etc" becomes "/data/etc", which does not start with "/data/cache/", so the
     * result is false. IOException from canonicalisation propagates to the caller.
     */
    private static boolean isInsideFolder(String basePath, File file) throws IOException {
        String base = new File(basePath, ".").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * A zero-length file is refused with a toast so the server copy is not replaced by empty
     * content; otherwise one "multi-upload" item is queued as background work through
     * SyncUploadManager. syncId appears only in the log line.
     */
    public void uploadUpdatedFile(Context ctx, File updatedFile, Long closedIdentifier, Long syncId) {
        SyncApplication.logwrite(this.TAG, "DocumentProvider upload updated file "+updatedFile);
        if (updatedFile.length() == 0) {
            SyncApplication.logwrite(this.TAG, "Overwriting existing file with 0 byte file. Stop it. " + updatedFile.getAbsolutePath());
            Toast.makeText(ctx, updatedFile.getName() + " is not valid.", Toast.LENGTH_SHORT).show();
        } else {
            UploadItem uploadItem = new UploadItem(updatedFile, "multi-upload", closedIdentifier);
            ArrayList<UploadItem> uploadItems = new ArrayList<>();
            uploadItems.add(uploadItem);
            SyncUploadManager.getInstance().createBackgroundUploadWorks(uploadItems);
            Toast.makeText(ctx, "Upload has been queued", Toast.LENGTH_SHORT).show();
        }
        Log.d(TAG, "A file with id " + syncId +" has been closed!  " +
                "Time to update the server.");
    }

    private void addUploadingFiletoList(Long syncId) {
        mUpdateUploadingTasks.put(syncId, 1);
    }

    public boolean isUploading(Long syncId) {
         return mUpdateUploadingTasks.containsKey(syncId);
   }


    public void removeUploadingTask(Long syncId) {
        mUpdateUploadingTasks.remove(syncId);
    }

    /**
     * Adds exactly two rows, the Files and Vault roots, with ids taken from the latest UserConf;
     * requireNonNull throws NullPointerException when there is none. Both rows let the user create
     * children.
     */
    public void loadRootDocuments(Context ctx, MatrixCursor result) {
        UserConf userConf = UserConf.getLatestInstance();
        // Add Files Root
        MatrixCursor.RowBuilder row = result.newRow();
        // These columns are required
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, Objects.requireNonNull(userConf).getRootSyncId());
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, ctx.getString(R.string.drawer_title_files));
        row.add(DocumentsContract.Document.COLUMN_SIZE, null);
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, null);
        row.add(DocumentsContract.Document.COLUMN_FLAGS,
                DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
        // add Vault Root
        row = result.newRow();
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, userConf.getVaultSyncId());
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, ctx.getString(R.string.drawer_title_vault));
        row.add(DocumentsContract.Document.COLUMN_SIZE, null);
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, null);
        row.add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
    }


    /**
     * Takes the first whitespace-separated token as a long: "123 extra" gives 123. A leading space
     * makes the first token "", so " 12" throws NumberFormatException, as does any non-numeric
     * token.
     */
    public long parseSyncid(String documentId) {
        return Long.parseLong(documentId.split("\\s+")[0]);
    }

    /**
     * Reads count entries by index from the native cached listing of parentSyncid in the requested
     * sort order; result must be a MatrixCursor because of the cast. An entry whose lookup throws
     * JSONException is logged and skipped, so the cursor can end up with fewer than count rows.
     */
    public void loadCacheChildDocumentsInCursor(Cursor result, Long count, Long parentSyncid, int sortby, int order) {
        for (Long i=0L; i < count; i++) {
            try {
                WebPath webpath = NativeApi.getPathItem(parentSyncid, i, sortby, order);
                MatrixCursor.RowBuilder row = ((MatrixCursor) result).newRow();
                // These columns are required
                row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, webpath.getSyncId());
                row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, webpath.getName());
                row.add(DocumentsContract.Document.COLUMN_SIZE, webpath.getSize());
                row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, getTypeForWebPath(webpath));
                row.add(DocumentsContract.Document.COLUMN_ICON, webpath.getIconId());
                // Stored dates are in seconds and the cursor expects milliseconds, e.g. 1000
                // becomes 1000000.
                row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, webpath.getDate() * 1000);
                // Folders allow creating children; files allow write and delete, plus thumbnails
                // only when hasThumb1 is true.
                if (!webpath.isFile()) {
                    row.add(DocumentsContract.Document.COLUMN_FLAGS,
                            DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
                } else {
                    if (webpath.hasThumb1()) {
                        row.add(DocumentsContract.Document.COLUMN_FLAGS,
                                DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL
                                        | DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                                        | DocumentsContract.Document.FLAG_SUPPORTS_DELETE);
                    } else {
                        row.add(DocumentsContract.Document.COLUMN_FLAGS,
                                DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                                        | DocumentsContract.Document.FLAG_SUPPORTS_DELETE);
                    }
                }
            } catch (JSONException e) {
                SyncApplication.logwrite(this.TAG, "DocumentProviderManager failed to get webpath from "
                        +parentSyncid);
            }
        }
    }

    public void UpdateServerChildDocumentsInCursor(Context ctx, Cursor result, Long syncPid, int sortby, int order) {
        // AsyncTask.execute runs the task on AsyncTask's serial executor, so refreshes queued here
        // run one after another.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Refreshing folder " + syncPid);
                    JSONObject ret = NativeApi.refreshpathHasChanges(syncPid);
                    // Only the presence of "change" is checked: getInt throws when it is missing,
                    // which skips the preload and the completion mark.
                    ret.getInt("change");
                    Log.d(TAG, "Refreshing completed " + ret.toString());
                    NativeApi.preloadListing(syncPid, 0, NativeApi.ORDER_DEFAULT);
                    // The random value is never read; only the key's presence matters to
                    // hasExistingRefreshCompleted.
                    mRefreshingComplete.put(syncPid, new Random().nextInt());
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Document Provider folder refresh failed for "
                            + syncPid + ": " + e.toString());
                } finally {
                    // Runs after success and failure alike, so the refresh flag is always cleared
                    // and observers of the folder's document URI are notified either way.
                    removeRefreshing(syncPid);
                    Uri uri = DocumentsContract.buildDocumentUri("com.dalvetec.mobileapp.documents", syncPid.toString());
                    ctx.getContentResolver().notifyChange(uri, null);
                }
            }
        });
    }

    /**
     * Blocks the caller until the file is available locally and returns its path, or "" when the
     * file is unavailable, a JSON call fails, the signal is cancelled or the download fails. On
     * API 26 and above it first builds the notification channel and builder. It clears any earlier
     * result, deletes the file at the cached path and, for a zero-size file created through
     * createAndUploadFile, returns the local temp file instead of downloading. Otherwise it starts
     * a FileDownloadTask with this object as listener and polls mDownloadedFile.
     */
    public String getFile( Context ctx, Long syncId, CancellationSignal signal) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = "Sync Upload Service";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setSound(null, null);
                // Register the channel with the system. You can"t change the importance
                // or other notification behaviors after this.
                mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
                mBuilder = new Notification.Builder(ctx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle("Sync Download")
                        .setStyle(new Notification.BigTextStyle())
                        .setContentText("");
            }
            // Dropping the earlier result keeps a previous download's outcome from ending this
            // wait at once.
            mDownloadedFile.remove(syncId);

            if (!NativeApi.fileCheckAvailable(syncId)) {
                SyncApplication.logwrite(TAG, "File Not available " + syncId.toString());
                return "";
            }
            JSONObject ret = NativeApi.getCachedPath(syncId);
            String savedpath = ret.getString("savedpath");

            File file = new File(savedpath);

            if (file.exists()) {
                file.delete();
            }

            JSONObject retobj = NativeApi.getPathInfo(syncId);
            WebPath ext = new WebPath(retobj);
            SyncApplication.logwrite(TAG, String.format("getfile name %s, size %s", ext.getName(), ext.getFileSizeHuman()));
            // A file just created by createAndUploadFile still has size 0 on the server, so its
            // cached local file is returned without a download.
            if (ext.getSize() == 0 && mTmpFileCache.containsKey(ext.getSyncId())) {
                return mTmpFileCache.get(ext.getSyncId());
            }
            FileDownloadTask fildwn = new FileDownloadTask(ext, "documentprovider");
            fildwn.listener = this;
            fildwn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Document provider failed to download file " + syncId.toString() + " " + e.toString());
            return "";
        }

        // Poll once per second until the download finishes or is cancelled
        while (!isCancelled(signal)) {
            Log.d(TAG, "waiting downloading " + syncId);
            if (isDownloadCompleted(syncId) || isCancelled(signal)) {
                String downloadedPath = mDownloadedFile.get(syncId);
                // An empty string here is the failure marker written by FileDownloadCompleted or
                // DownloadExportCallback.
                if (downloadedPath != null && !downloadedPath.isEmpty()) {
                    SyncApplication.logwrite(TAG, "Document Provider completed downloading file " + downloadedPath);
                    return downloadedPath;
                }
                return "";
            }
        }
        SyncApplication.logwrite(TAG, "Document Provider failed to download. Cancelled or error.");
        return "";
    }


    /**
     * Any stored value counts as completed, including "" for a failed download.
     */
    private boolean isDownloadCompleted(Long syncId) {
        boolean isCompleted = mDownloadedFile.get(syncId) != null;
        return isCompleted;
    }

    /**
     * Adds one row for syncid from the native path info. A positive errcode throws
     * FileNotFoundException; a JSONException is only logged, and because newRow comes after every
     * JSON read, the cursor is left without a row. Folders here also carry FLAG_SUPPORTS_WRITE,
     * unlike folder rows in the cached listing.
     */
    public void loadDocument(MatrixCursor result, Long syncid) throws FileNotFoundException {
        JSONObject retobj;
        try {
            retobj = NativeApi.getPathInfo(syncid);
            int errcode = retobj.getInt("errcode");
            if (errcode > 0) {
                throw new FileNotFoundException("Failed to create document with name "
                        + " and documentId " + syncid.toString());
            }
            WebPath ext = new WebPath(retobj);

            MatrixCursor.RowBuilder row = result.newRow();
            // These columns are required
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, ext.getSyncId());
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, ext.getName());
            if (ext.isFile()) {
                row.add(DocumentsContract.Document.COLUMN_SIZE, ext.getSize());
                // The MIME type comes from the name's extension through FileUtils.getMimetype,
                // while listing rows use FileUtils.getTypeForName.
                row.add(DocumentsContract.Document.COLUMN_MIME_TYPE,
                        FileUtils.getMimetype(FileUtils.getExtensionFromString(ext.getName())));
                row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, ext.getDate() * 1000);
                if (ext.hasThumb1()) {
                    row.add(DocumentsContract.Document.COLUMN_FLAGS,
                            DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL
                                    | DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                                    | DocumentsContract.Document.FLAG_SUPPORTS_DELETE);
                } else {
                    row.add(DocumentsContract.Document.COLUMN_FLAGS,
                            DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                                    | DocumentsContract.Document.FLAG_SUPPORTS_DELETE);
                }
            } else {
                row.add(DocumentsContract.Document.COLUMN_SIZE, null);
                row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
                row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, null);
                row.add(DocumentsContract.Document.COLUMN_FLAGS,
                        DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE | DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
            }
            row.add(DocumentsContract.Document.COLUMN_ICON, ext.getIconId());
        } catch (JSONException e) {
            SentryLogcatAdapter.e(this.TAG, "JSONException", e);
        }

    }

    public Boolean isRefreshing(Long syncId) {
        return mIsRefreshing.containsKey(syncId);
    }


    public void addRefreshing(Long syncId) {
        mIsRefreshing.put(syncId, 1);
    }

    public void removeRefreshing(Long syncId) {
        mIsRefreshing.remove(syncId);
    }

    public void removeRefreshComplete(Long syncId) {
        mRefreshingComplete.remove(syncId);
    }

    public Boolean hasExistingRefreshCompleted(Long syncId) {
        return mRefreshingComplete.containsKey(syncId);
    }

    /**
     * A failure is only written to the debug log, so the caller is not told.
     */
    public void addFileToRecents(Long lastViewedid) {
        try {
            NativeApi.setLastUsedDate(lastViewedid);
        } catch (JSONException e) {
            Log.d(TAG, "Failed to add file " + lastViewedid + " to Recents.");
        }
    }

    private String getTypeForWebPath(WebPath wePath) {
        if (wePath.isFile()) {
            return FileUtils.getTypeForName(wePath.getName());
        } else {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
    }

    @Override
    public void startCopying(long syncid, int progressbar_id) {

    }

    @Override
    public void updateProgress(long syncid, int progress, String qradr) {
    }

    /**
     * Records either the path or "" so that getFile's poll sees completion for failed downloads as
     * well.
     */
    @Override
    public void FileDownloadCompleted(String tmppath, long syncid, boolean successful, String logtext, String postscript) {
        if(!successful) {
            mDownloadedFile.put(syncid, "");
        } else {
            mDownloadedFile.put(syncid, tmppath);
        }
    }

    /**
     * Doubles as the poll delay by sleeping one second on each call, and treats an interrupted
     * sleep as cancellation. When the signal is cancelled it also removes the download
     * notification, which is the same id as mId.
     */
    private boolean isCancelled(CancellationSignal signal) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            return true;
        }
        if (signal != null && signal.isCanceled()) {
            // mNotificationManager is set only on API 26 and above in getFile, so it may be null
            // here.
            if (mNotificationManager != null) {
                mNotificationManager.cancel(4);
            }
            return true;
        }
        return false;
    }

    /**
     * Turns native download progress JSON into notification updates and a result in
     * mDownloadedFile: "inprog" updates the progress bar, "end" stores the path, and "error"
     * cancels the signal and stores "".
     */
    private class DownloadExportCallback implements NativeCallback {
        private CancellationSignal mSignal;
        private Context mContext;
        private long mSyncid;

        DownloadExportCallback(Context ctx, Long downloadId, CancellationSignal signal) {
            mSignal = signal;
            mContext = ctx;
            mSyncid = downloadId;
        }

        @Override
        public int progress(String response) {
            try {
                JSONObject json = new JSONObject(response);
                Log.d(TAG, "Download progress = " + response);
                String state = json.getString("status");
                switch (state) {
                    case "inprog":
                        // Percentage of bytes received, e.g. 512 of 2048 gives 0.25 × 100 = 25.
                        int progress = (int) Math.round((double) json.getLong("got_bytes") / json.getLong("total_bytes") * 100.0);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // mBuilder and mNotificationManager are built only by getFile on API
                            // 26 and above, so this branch needs getFile to have run first.
                            mBuilder.setContentTitle(mContext.getString(R.string.progress_download));
                            mBuilder.setProgress(100, progress, false);
                            mBuilder.setOngoing(false);
                            mNotificationManager.notify(mId, mBuilder.build());
                        }
                        break;
                    case "end":
                        String path = json.getString("path");
                        mDownloadedFile.put(mSyncid, path);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            mNotificationManager.cancel(mId);
                        }
                        Log.d(TAG, "END RECEIVED");
                        break;
                    case "error":
                        Log.d(TAG, "ERROR RECEIVED");
                        // Cancelling the signal makes getFile's isCancelled return true and end
                        // the wait.
                        if (mSignal != null) {
                            mSignal.cancel();
                        }
                        mDownloadedFile.put(mSyncid,"");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            try {
                                // A missing errcode or one equal to 0 leaves the notification text
                                // unchanged.
                                if (json.has("errcode") && json.getInt("errcode") != 0) {
                                    ErrCode errCode = new ErrCode(json.getInt("errcode"));
                                    mBuilder.setContentText(mContext.getString(R.string.error_with_code, errCode));
                                }
                            } catch (JSONException e) {
                                mBuilder.setContentTitle(mContext.getString(R.string.error_upload_multi_unknown));
                            }

                            mBuilder.setProgress(0, 100, false);
                            mBuilder.setOngoing(false);
                            mNotificationManager.notify(mId, mBuilder.build());
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                // A reply that cannot be parsed also cancels the signal, so getFile stops waiting.
                if (mSignal != null) {
                    mSignal.cancel();
                }
            }
            return 0;
        }
    }

    /**
     * Selects which shared field an upload callback's onEnd updates.
     */
    enum UploadingType {
        createAndUpload, uploadUpdate
    }

    /**
     * Declared as an inner class so its callbacks can write the enclosing manager's
     * mCreateUploadingSyncid and mUpdateUploadingTasks.
     */
    public class DocumentProviderUploadCallback extends NativeStatusCallback {

        private String TAG = getClass().getSimpleName();
        private UploadingType mType;

        public DocumentProviderUploadCallback(Context ctx, UploadingType uploadingType) {
            super(ctx);
            mType = uploadingType;
        }

        @Override
        protected void renderErrMsg(String msg) {

        }

        @Override
        protected void onStart(JSONObject json) {

        }

        @Override
        protected void onProgress(JSONObject json) {
            try {
                // The percentage is computed only for the debug log.
                double progress = (((double) json.getLong("got_bytes") / (double) json.getLong("total_bytes")) * 100);
                Log.d(TAG, "got bytes " + json.getLong("got_bytes") + " total " + json.getLong("total_bytes") + "progress " + progress);
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Unable to define progress", e);
            }
        }

        @Override
        protected void onEnd(JSONObject json) {
            SyncApplication.logwrite(TAG, "Document Provider upload completed "+json.toString());
            // createAndUpload stores the new syncid, or -1 when it is missing, which ends the wait
            // in createAndUploadFile.
            if(mType == UploadingType.createAndUpload) {
                try {
                    mCreateUploadingSyncid = json.getLong("syncid");
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to upload file");
                    mCreateUploadingSyncid = -1L;
                }
                return;
            }
            // uploadUpdate clears the reported syncid from the uploading set, so isUploading
            // returns false for it afterwards.
            if(mType == UploadingType.uploadUpdate) {
                try {
                    Long syncid = json.getLong("syncid");
                    mUpdateUploadingTasks.remove(syncid);
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to upload file");
                }
                return;
            }
        }

        @Override
        protected void onError(ErrCode errCode, String defMsg) {
            SyncApplication.logwrite(TAG, "Document Provider upload failed");
            // Uses the supplied message unless it is empty, otherwise a generic message with the
            // error code; renderErrMsg is empty here, so the error only reaches the log.
            String msg = defMsg.isEmpty() ? mContext.getString(R.string.error_with_code, errCode.toString()) : defMsg;
            renderErrMsg(msg);

        }
    }
}
