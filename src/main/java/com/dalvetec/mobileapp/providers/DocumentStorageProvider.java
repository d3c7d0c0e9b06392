/*
 * Exposes the signed-in user's synced files to the Android document picker as a DocumentsProvider.
 * Each incoming document id is turned into a numeric sync id by
 * DocumentProviderManager.parseSyncid, and the value -10 stands for a virtual root folder that is
 * answered locally. Other data comes from NativeApi as JSON, is wrapped in WebPath, and is written
 * into MatrixCursor rows. The "pref_app_security_nobypass_passcode" preference blocks most calls,
 * which then return an empty cursor, return null or throw FileNotFoundException. Folder listings
 * show cached items while a server refresh runs, tracked through DocumentProviderManager's
 * refreshing and completed states. Thumbnail completion notifies the folder recorded by the most
 * recent non-root listing.
 */
package com.dalvetec.mobileapp.providers;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.DocumentProviderManager.DocumentProviderManager;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.android.core.performance.AppStartMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ThumbManagerListener so that ThumbnailManager can call thumbnailsDownloadComplete
 * once this provider registers itself in openDocumentThumbnail.
 */
public class DocumentStorageProvider extends DocumentsProvider implements ThumbnailManager.ThumbManagerListener {
    /**
     * Taken from the runtime class, so a subclass would log under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Used only when the caller passes a null projection, which the resolve helpers below turn
     * into this full column set.
     */
    private final static String[] DEFAULT_ROOT_PROJECTION =
            new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES,
                    Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE,
                    Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID,
                    Root.COLUMN_AVAILABLE_BYTES};

    private final static String[] DEFAULT_DOCUMENT_PROJECTION =
            new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_ICON, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
                    Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private int mId = 10;
    private File mFile;



    /**
     * Both sides of each check are boxed Long values, so the code compares them with equals rather
     * than reference equality.
     */
    private final Long ROOT_ID = (long) -10; //special id for the root folder. Must be negative, can't be sync id
    /**
     * Written only by queryChildDocuments for non-root folders and read by
     * thumbnailsDownloadComplete, so it stays null until a non-root folder has been listed.
     */
    private String mLastParentDocumentId;

    /**
     * Publishes at most one root. An empty cursor, returned when there is no context or no
     * logged-in user, makes the root disappear from the picker.
     */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {

            Log.d(TAG, "queryRoots");


            final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));

            if (getContext() == null) {
                Log.d(TAG, "context is null");
                return result;
            }

            final UserConf conf = UserConf.getLatestInstance();
            if (conf == null) {
                Log.d(TAG, "conf is null");
                return result;
            }
            // The root's document id is ROOT_ID, so the picker later passes that id back to
            // queryDocument and queryChildDocuments, where it is recognised and handled locally.
            final MatrixCursor.RowBuilder row = result.newRow();
            row.add(Root.COLUMN_ROOT_ID, "root");
            row.add(Root.COLUMN_ICON, R.mipmap.icon);
            row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
            row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID);  //special root directory
            Log.d(TAG, "set column document id = " + ROOT_ID);
            row.add(Root.COLUMN_SUMMARY, conf.getUsername()); //set the current user in the root storage
            // FLAG_SUPPORTS_RECENTS makes the system call queryRecentDocuments, and
            // FLAG_SUPPORTS_CREATE allows createDocument calls against this root.
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_CREATE);

            // For example, a limit of 10,000,000 bytes with 2,500,000 used reports 7,500,000
            // available bytes.
            row.add(Root.COLUMN_AVAILABLE_BYTES, conf.getDiskLimitBytes() - conf.getDiskUsageBytes()); //show free space, not used space
            Log.d(TAG, "done work");
            return result;

    }

    /**
     * Answers the root id with a synthetic directory row and asks DocumentProviderManager to fill
     * the row for any other id. The passcode check runs only on the non-root path, so the root can
     * still describe itself while the passcode is enforced.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {

        Log.d(TAG, "queryDocument" + documentId + projection);
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        //parse the doc id to get the sync id
        Long filesyncpid =  DocumentProviderManager.getInstance().parseSyncid(documentId);

        if (filesyncpid.equals(ROOT_ID)) {
            //assign manual document with the special root identifier
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, ROOT_ID);
            row.add(Document.COLUMN_DISPLAY_NAME, "files");
            row.add(Document.COLUMN_FLAGS, null);
            row.add(Document.COLUMN_SIZE, null);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_LAST_MODIFIED, null);
            row.add(Document.COLUMN_ICON, R.drawable.ic_files);
        } else {
            if (isPasscodeEnforced()) {
                return result;
            }
            // Add the row for the child file
            DocumentProviderManager.getInstance().loadDocument(result, filesyncpid);
        }
        return result;
    }

    /**
     * Lists the server's popular files as recents. A JSONException ends the loop, and the cursor
     * is returned with the rows added before the failure.
     */
    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection)
            throws FileNotFoundException {

        MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        Log.d(TAG, "get Recent files");
        if (isPasscodeEnforced()) {
            return result;
        }
        try {
            JSONArray docs = NativeApi.getPopularFiles().getJSONArray("range");

            for(int i=0; i < docs.length(); ++i){
                JSONObject obj = docs.getJSONObject(i);
                WebPath note = new WebPath(obj);

                MatrixCursor.RowBuilder row = result.newRow();
                // These columns are required
                row.add(Document.COLUMN_DOCUMENT_ID, note.getSyncId());
                row.add(Document.COLUMN_DISPLAY_NAME, note.getName());
                row.add(Document.COLUMN_SIZE, note.getSize());
                row.add(Document.COLUMN_MIME_TYPE, getTypeForWebPath(note));
                row.add(Document.COLUMN_ICON, note.getIconId());
                // The long literal keeps the product in long arithmetic while converting seconds
                // to the milliseconds the contract expects, so 1,000 s becomes 1,000,000 ms.
                row.add(Document.COLUMN_LAST_MODIFIED, note.getDate()*1000l);

                // Folders only allow creating children. Files with a thumbnail allow delete, write
                // and thumbnail requests, while files without one allow only delete.
                if (!note.isFile()){
                    row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                } else {
                    if (note.hasThumb1()) {
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_THUMBNAIL);
                    } else {
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
                    }
                }

            }
        } catch (JSONException e) {
            Log.d(TAG, "Failed get Recent files");
        }
        return result;
    }

    /**
     * Lists a folder in one of three ways: root items through DocumentProviderManager, a fresh
     * server load when no cache exists, or cached rows with an optional refresh. A loading flag
     * tells the picker that more rows are coming.
     */
    @Override
    public Cursor queryChildDocuments(
            String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {

        Log.d(TAG, "queryChildDocuments" + parentDocumentId);
        final Long parentSyncId =  DocumentProviderManager.getInstance().parseSyncid(parentDocumentId);
        WebPath parentNote = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String[] proj = resolveDocumentProjection(projection);

        final MatrixCursor result = new MatrixCursor(proj);
        //load files using get
        if (getContext() != null){

            try {
                // The parent's info is used only for the log line. A failure is logged and listing
                // continues, because the later steps need only parentSyncId.
                JSONObject obj = NativeApi.getPathInfo(parentSyncId);
                parentNote = new WebPath(obj);
                Log.d(TAG, "Query child documents in " + parentNote.getName());

            } catch (JSONException e) {
                //not return, try to continue :)
                SyncApplication.logwrite(TAG, "Failed to get parent item " + parentSyncId + e.toString());
            }

            // Root contents are built by loadRootDocuments after two checks: a user must be logged
            // in and the passcode must not be enforced.
            if (parentSyncId.equals(ROOT_ID)) {
                Log.d(TAG, "Sync pid is correct");

                UserConf latestInstance = UserConf.getLatestInstance();
                if (latestInstance == null) {

                    Log.d(TAG, "conf is null");

                    //No user logged in - show empty root directory
                    return result;
                }


                // Reads the same preference that isPasscodeEnforced reads, here through the
                // sharedPref instance already fetched above.
                if(sharedPref.getBoolean("pref_app_security_nobypass_passcode",false)) {
                    return result;
                }

                DocumentProviderManager.getInstance().loadRootDocuments(getContext(), result);

            } else {


                if(sharedPref.getBoolean("pref_app_security_nobypass_passcode",false)) {
                    return result;
                }
                //load child documents
                mLastParentDocumentId = parentDocumentId;


                // With no cache, the cursor may hold nothing yet. It is marked as loading, tied to
                // the folder's URI so the picker can requery on a change for that URI, and the
                // folder is registered as refreshing before the server load begins.
                if (!NativeApi.isCacheLoaded(parentSyncId, 0, NativeApi.ORDER_DEFAULT)) {
                    //no cache loaded

                    final Bundle bundle = new Bundle();
                    bundle.putBoolean(DocumentsContract.EXTRA_LOADING, true);
                    // Cursor.setExtras exists only from API 23, so on older versions the loading
                    // indicator is not sent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result.setExtras(bundle);
                    }

                    // Uses the same authority string as every other document URI built in this
                    // provider, so notifications and listeners match on the same URI.
                    Uri uri = DocumentsContract.buildDocumentUri("com.dalvetec.mobileapp.documents",  parentDocumentId);
                    result.setNotificationUri(getContext().getContentResolver(), uri);

                    //add refreshing document id into refreshing doc list
                    DocumentProviderManager.getInstance().addRefreshing(parentSyncId);

                    //go to refresh cache
                    DocumentProviderManager.getInstance().UpdateServerChildDocumentsInCursor(getContext(),result, parentSyncId, 0, NativeApi.ORDER_DEFAULT);
                } else {
                    Log.d(TAG, "Query Child. Cache is loaded.");

                    try {
                        // cache is loaded, get num of file
                        JSONObject pathInfoRet = NativeApi.numPathItems(parentSyncId, 0, NativeApi.ORDER_DEFAULT);
                        // The item count from the cache tells loadCacheChildDocumentsInCursor how
                        // many cached rows to load for this folder.
                        long filecount = pathInfoRet.getLong("count");
                        // if it is refreshing
                        if(DocumentProviderManager.getInstance().isRefreshing(parentSyncId)) {

                            Log.d(TAG, "Child Documents is refreshing. Keep refreshing. " + parentSyncId);
                            final Bundle bundle = new Bundle();
                            bundle.putBoolean(DocumentsContract.EXTRA_LOADING, true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                result.setExtras(bundle);
                            }
                            // if it is is refreshing, continue to display thumbnail cache
                            DocumentProviderManager.getInstance().loadCacheChildDocumentsInCursor(result, filecount, parentSyncId, 0, NativeApi.ORDER_DEFAULT);
                        } else {

                            if(DocumentProviderManager.getInstance().hasExistingRefreshCompleted(parentSyncId)){
                                Log.d(TAG, "Child Documents is not refreshing and the previous refreshing completed. "  + parentSyncId);
                                // if it has refreshing completed, keep displaying thumbnails cache
                                DocumentProviderManager.getInstance().loadCacheChildDocumentsInCursor(result, filecount, parentSyncId, 0, NativeApi.ORDER_DEFAULT);
                                // clean status of existing refresh completed
                                DocumentProviderManager.getInstance().removeRefreshComplete(parentSyncId);
                            }
                            else {
                                //if it is not refreshing and no refreshing completed ( in other words, it has not the thumbnail cache), refresh now
                                Log.d(TAG, "Child Documents is not refreshing and there is no completed refreshing. Going to refresh "  + parentSyncId);
                                final Bundle bundle = new Bundle();
                                bundle.putBoolean(DocumentsContract.EXTRA_LOADING, true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    result.setExtras(bundle);
                                }
                                // show the cached child documents meanwhile
                                DocumentProviderManager.getInstance().loadCacheChildDocumentsInCursor(result, filecount, parentSyncId, 0, NativeApi.ORDER_DEFAULT);

                                //listen for changes of the parent document
                                Uri uri = DocumentsContract.buildDocumentUri("com.dalvetec.mobileapp.documents",  parentDocumentId);
                                result.setNotificationUri(getContext().getContentResolver(), uri);

                                //add refreshing document id into refreshing doc list
                                DocumentProviderManager.getInstance().addRefreshing(parentSyncId);

                                //go to refresh cache
                                DocumentProviderManager.getInstance().UpdateServerChildDocumentsInCursor(getContext(),result, parentSyncId, 0, NativeApi.ORDER_DEFAULT);
                            }
                        }
                    } catch (JSONException e) {
                        SyncApplication.logwrite(TAG,"Failed to get number of items "  + e.toString());
                        // Returns a new empty cursor, so any rows or extras already put into
                        // result are discarded.
                        return new MatrixCursor(proj);
                    }
                }



            }
        }

        return result;
    }

    /**
     * Creates folders on the server through fileprovidermkdir and files through
     * createAndUploadFile, and returns the new sync id as the document id, for example syncid 1234
     * gives "1234". Creation is refused at the virtual root and while the passcode is enforced.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {

        Long parentSyncId =  DocumentProviderManager.getInstance().parseSyncid(parentDocumentId);
        if (isPasscodeEnforced()) {
            throw new FileNotFoundException("Failed to create document with name "+displayName+" and documentId "+parentDocumentId);
        }
        if (parentSyncId.equals(ROOT_ID)) {
            SyncApplication.logwrite(TAG, "Document Provider cannot create file in root directory");
            throw new FileNotFoundException("Failed to create document with name "+displayName+" and documentId "+parentDocumentId);
        } else {
            String docid;
            // A folder is made on the server itself; only a file is created locally and uploaded.
            if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                try {
                    docid = String.valueOf(NativeApi.fileprovidermkdir(displayName, parentSyncId).getLong("syncid"));
                } catch (JSONException e) {
                    docid = null;
                }
            } else {
                docid = DocumentProviderManager.getInstance().createAndUploadFile(getContext(), parentSyncId, displayName);
            }
            // A null id from the mkdir or the upload means creation failed, and the contract
            // reports that with FileNotFoundException.
            if (docid == null ) {
                throw new FileNotFoundException("Failed to create document with name "+displayName+" and documentId "+parentDocumentId);
            }

            return docid;
        }

    }

    /**
     * Looks the item up first to learn its parent id, because fileproviderDelete needs both ids. A
     * positive errcode or a JSON failure is reported as FileNotFoundException.
     */
    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        long filesyncpid =  DocumentProviderManager.getInstance().parseSyncid(documentId);
        Log.d(TAG, "Document Provider: Going to delete file "+documentId);
        if (isPasscodeEnforced()) {
            throw new FileNotFoundException("Failed to delete file ");
        }
        try {
            JSONObject obj = NativeApi.getPathInfo(filesyncpid);
            int errcode = obj.getInt("errcode");
            if (errcode > 0) {
                SyncApplication.logwrite(TAG, "Document Provider failed to delete file. Failed to get information for file ");
                throw new FileNotFoundException("Failed to delete file ");
            }
            WebPath m_file = new WebPath(obj);
            NativeApi.fileproviderDelete(m_file.getPid(), m_file.getSyncId()); //call delete with parent id and file id


            // The notification goes to the parent folder's URI, so an open listing of that folder
            // can requery and drop the deleted item.
            final Uri selfUri = DocumentsContract.buildDocumentUri("com.dalvetec.mobileapp.documents",
                    m_file.getPid().toString());

            Objects.requireNonNull(getContext()).getContentResolver().notifyChange(selfUri, null);

        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Document Provider failed to delete file. Failed to get information for file "+documentId);

            throw new FileNotFoundException("File is not found.");
        }
    }

    /**
     * Unlike deleteDocument, this takes the parent id from the caller and skips the lookup. It
     * then notifies the removed document's own URI rather than the parent's.
     */
    @Override
    public void removeDocument(String parentDocumentId, String documentId) throws FileNotFoundException {
        long filesyncpid =  DocumentProviderManager.getInstance().parseSyncid(parentDocumentId);
        long filesyncid =  DocumentProviderManager.getInstance().parseSyncid(documentId);
        if (isPasscodeEnforced()) {
            throw new FileNotFoundException("File is not found.");
        }
        try {

            NativeApi.fileproviderDelete(filesyncpid, filesyncid); //call delete with parent id and file id


            final Uri selfUri = DocumentsContract.buildDocumentUri("com.dalvetec.mobileapp.documents",
                    documentId);

            Objects.requireNonNull(getContext()).getContentResolver().notifyChange(selfUri, null);

        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Document Provider failed to delete file. Failed to get information for file "+parentDocumentId);

            throw new FileNotFoundException("File is not found.");
        }
    }

    /**
     * Resolves the item and its parent, has DocumentProviderManager fetch or locate the local
     * copy, and opens it in the requested mode. Writable modes get a close listener that uploads
     * the edited file. Every failure is reported as FileNotFoundException, apart from a missing
     * context, which returns null.
     */
    @Override
    public ParcelFileDescriptor openDocument(final String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        final Long syncid =  DocumentProviderManager.getInstance().parseSyncid(documentId);
        // Converts the contract's mode string to ParcelFileDescriptor flags, for example "r" to
        // read-only and "rw" to read-write.
        int imode = ParcelFileDescriptor.parseMode(mode);  //convert to correct mode for getfile
        final Long pid;
        File file;
        SyncApplication.logwrite(TAG, "Document Provider open file mode " + mode + " docid: " + documentId);

        // Returns before the passcode check, so with no context the call yields null rather than
        // an exception.
        if (getContext() == null) {
            return null;
        }

        if (isPasscodeEnforced()) {
            throw new FileNotFoundException("Cannot load the file");
        }

        try {

            JSONObject obj = NativeApi.getPathInfo(syncid);
            WebPath note = new WebPath(obj);
            // Kept in a final local so that the anonymous close listener below can pass the parent
            // id to the upload.
            pid = note.getPid();

            NativeApi.fileproviderRefreshPath(pid); //refresh the parent path
            NativeApi.setLastUsedDate(syncid);



            // The cached path is only logged here; the descriptor is opened on the path that
            // getFile returns below.
            String fileName = NativeApi.getCachedPath(syncid).getString("savedpath");
            file = new File(fileName);
            SyncApplication.logwrite(TAG, "Existing document file having length " + file.length());

        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to get file info " + syncid);
            throw new FileNotFoundException("Cannot load the file");
        }


        // The cancellation signal is handed on so a cancelled request can stop the fetch. An empty
        // result marks failure, checked next.
        String filepath = DocumentProviderManager.getInstance().getFile(getContext(), syncid, signal);




        if (filepath.isEmpty()) {
            SyncApplication.logwrite(TAG, "Failed to load the file " + syncid);
            throw new FileNotFoundException("Cannot load the file");
        }

        final File documentFile = new File(filepath);

        // An existing but unreadable file is reported the same way as a failed fetch.
        if (!documentFile.canRead()) {
            SyncApplication.logwrite(TAG, "File is invalid, can't read " + syncid);
            throw new FileNotFoundException("Cannot load the file");
        }

        SyncApplication.logwrite(TAG, "open file " + documentFile.getAbsolutePath() + " length "+documentFile.length());

        //file downloaded. Also need to upload if a change was made
        if (mode.contains("w")) {


            //ok, its writable file. We will upload changes when file saving complete

            try {


                //listener uploads the file once it is closed
                ParcelFileDescriptor parcelFileDescriptor =  ParcelFileDescriptor.open(documentFile, imode, new Handler(getContext().getMainLooper()),  new ParcelFileDescriptor.OnCloseListener() {
                    @Override
                    public void onClose(IOException e) {
                        //upload the updated file
                        DocumentProviderManager.getInstance().uploadUpdatedFile(getContext(), documentFile, pid, syncid);
                    }
                });
                return parcelFileDescriptor;
            } catch (IOException e) {
                throw new FileNotFoundException("Failed to open document with id " + documentId + " and mode " + mode);
            }
        } else {
            // Read-only opens need no listener, because nothing has to be uploaded afterwards.
            return ParcelFileDescriptor.open(documentFile, imode);
        }
    }

    /**
     * Returns null when the passcode is enforced, when no thumbnail path is available, or when the
     * item cannot be read, and otherwise the whole thumbnail file as an AssetFileDescriptor.
     */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        long syncPid =  DocumentProviderManager.getInstance().parseSyncid(documentId);
        SyncApplication.logwrite(TAG, "Document Provider going to get thumb for " + documentId);

        if (isPasscodeEnforced()) {
            return null;
        }

        // Registers this provider each time a thumbnail is requested, so a later finished download
        // batch calls back into thumbnailsDownloadComplete.
        ThumbnailManager.getInstance().setThumbManagerListener(this);


        try {
            JSONObject obj = NativeApi.getPathInfo(syncPid);
            WebPath note = new WebPath(obj);
            String thumbPath = ThumbnailManager.getInstance().getThumbnail(note);
            if (thumbPath == null) {
                return null;
            }
            // Parsing and then taking the path accepts either a file URI or a plain path, since
            // both give the filesystem path from getPath.
            Uri uri = Uri.parse(thumbPath);

            File file = new File(uri.getPath());

            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open
                    (file, ParcelFileDescriptor.MODE_READ_ONLY);
            // Offset 0 with the file's full length exposes the whole thumbnail file.
            AssetFileDescriptor afd = new AssetFileDescriptor(parcelFileDescriptor, 0, file.length());

            return afd;

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException", e);

            return null;
        }

    }//openDocumentThumbnail


    /**
     * Starts the native layer in user mode when the provider is created. The AppStartMetrics calls
     * bracket this work so Sentry can time provider start-up.
     */
    @Override
    public boolean onCreate() {
        AppStartMetrics.onContentProviderCreate(this);
        Log.d(TAG, "onCreate");
        try {
            if (getContext() == null) {
                Log.d(TAG, "context is null onCreate");
            }

            // Called even after a null context has been logged. A JSONException from init is only
            // reported, and the method still returns true so the provider stays available.
            NativeApi.init(getContext(), NativeApi.InitMode.INIT_FOR_USER);

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error init, die", e);
        }
        AppStartMetrics.onContentProviderPostCreate(this);
        return true;
    }

    /**
     * Resolve the provided root projection, falling back to the default
     * projection if unspecified.
     */
    private static String[] resolveRootProjection(String[] projection) {
        // A null projection means the caller wants all columns, so the defaults are used.
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    /**
     * Same fallback as resolveRootProjection, using the document column set.
     */
    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * Returns false when there is no context, so in that case calls go ahead as if no passcode
     * were set.
     */
    private boolean isPasscodeEnforced() {
        if (getContext() == null) {
            return false;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPref.getBoolean("pref_app_security_nobypass_passcode", false);
    }

    /**
     * Files take a MIME type derived from their name through FileUtils. Folders get the literal
     * directory type, the same string as Document.MIME_TYPE_DIR.
     */
    private String getTypeForWebPath(WebPath note) {
        if (note.isFile()) {
            String file_type = FileUtils.getTypeForName(note.getName());
            return file_type;
        } else {
            return "vnd.android.document/directory";
        }
    }


    /**
     * The list of downloaded ids is not consulted. The whole folder recorded in
     * mLastParentDocumentId is notified, so the picker requeries it and shows the new thumbnails.
     */
    @Override
    public void thumbnailsDownloadComplete(ArrayList<Long> dids ) {

        Uri originalUri = DocumentsContract.buildDocumentUri("com.dalvetec.mobileapp.documents", mLastParentDocumentId);  //notify main list
        if (getContext() != null) {
            SyncApplication.logwrite(TAG, "Thumbnails downloaded " + mLastParentDocumentId);
            getContext().getContentResolver().notifyChange(originalUri, null);
        }

    }

}
