/*
 * Builds the parameters of a MediaStore query over external files: a content Uri, a column
 * projection, a selection string, a sort order and an empty selection-args array, each exposed
 * through a getter. get matches images, plus videos unless the video preference is off, that were
 * modified after a stored start time, oldest first, with an optional row limit. getByID applies
 * the same media-type filter to a single row id. Only the constructor and private setters write
 * the fields. getStorageDirectories is a separate helper that gathers storage root paths from
 * environment variables.
 */
package com.dalvetec.mobileapp.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalvetec.mobileapp.SyncApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraUploadQuery {
    /**
     * Sentinel meaning no LIMIT is added to the sort order; any other value is written into the
     * LIMIT clause as it is.
     */
    private static final int LIMIT_NONE = -1;
    private static String TAG = CameraUploadQuery.class.getSimpleName();
    private Uri mQueryUri;
    private String[] mProjection;
    private String mSelection;
    private String mSort;
    /**
     * Always an empty array, because both factories embed every value directly in mSelection.
     */
    private String[] mSelectionArgs;

    private CameraUploadQuery(Uri uri, String[] projection, String selection, String sort, String[] selectionArgs) {
        setQueryUri(uri);
        setProjection(projection);
        setSelection(selection);
        setSort(sort);
        setmSelectionArgs(selectionArgs);
    }

    /**
     * Same query as get(context, limit), but with no row limit.
     */
    public static synchronized CameraUploadQuery get(Context context) {
        return get(context, LIMIT_NONE);
    }

    /**
     * Synchronized on the class, so concurrent callers build queries one at a time; each call
     * reads the preferences afresh.
     */
    public static synchronized CameraUploadQuery get(Context context, int limit) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.MediaColumns.TITLE
        };
        // Videos are included unless "pref_app_cameraupload_video" is false; the preference
        // defaults to true, so by default images and videos both match.
        String selection = (pref.getBoolean("pref_app_cameraupload_video", true) ?
                "("+MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "="+MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR "+MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "="+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        + ")" :
                "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " )"
        );
        // Add filter
        long time = pref.getLong("pref_app_cameraupload_starttime", 0);
        // MediaStore keeps DATE_MODIFIED in seconds since the epoch, so the stored start time must
        // be in seconds too; the default 0 matches every row, and for example a time of 1000 adds
        // "date_modified > 1000".
        selection = selection + " AND " + MediaStore.MediaColumns.DATE_MODIFIED + " > " + time;

        List<String> arr = new ArrayList<>();
        // The list is empty, so this is a zero-length array; the selection uses no "?"
        // placeholders.
        String[] stringlist = arr.toArray(new String[0]);
        Log.d(TAG, "stringlist" + stringlist.toString());
        Log.d(TAG, "Start time = " + time);
        Uri uri = MediaStore.Files.getContentUri("external");
        // The limit is carried on the sort order string: limit 50 gives "date_modified ASC LIMIT
        // 50", and LIMIT_NONE gives just "date_modified ASC".
        String sort = (limit == LIMIT_NONE ? MediaStore.MediaColumns.DATE_MODIFIED + " ASC" : MediaStore.MediaColumns.DATE_MODIFIED + " ASC LIMIT " + limit);
        SyncApplication.logwrite(TAG,"Upload query selection = " + selection);
        return new CameraUploadQuery(uri, projection, selection, sort, stringlist);
    }

    /**
     * Matches one MediaStore row: the same media-type filter as get, plus _ID equal to id, with no
     * start-time filter and no limit; the id text is inserted as it is, so it must be a plain
     * number for the selection to parse.
     */
    public static synchronized CameraUploadQuery getByID(Context context, String id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.MediaColumns.TITLE
        };
        String selection = (pref.getBoolean("pref_app_cameraupload_video", true) ?
                "("+MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "="+MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR "+MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "="+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        + ")" :
                "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " )"
        );
        // Add filter
        selection = selection + " AND " + MediaStore.MediaColumns._ID + "=" + id;

        List<String> arr = new ArrayList<>();
        String[] stringlist = arr.toArray(new String[0]);
        Log.d(TAG, "stringlist" + stringlist.toString());
        Uri uri = MediaStore.Files.getContentUri("external");
        String sort = MediaStore.MediaColumns.DATE_MODIFIED + " ASC";
        SyncApplication.logwrite(TAG, "Upload query selection by id = " + selection);
        return new CameraUploadQuery(uri, projection, selection, sort, stringlist);
    }

    /**
     * Returns all available SD-Cards in the system (include emulated)
     * <p>
     * Warning: Hack! Because there is no standard way to get it.
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    public static String[] getStorageDirectories() {
        // Final set of paths
        final Set<String> availableDirectoriesPaths = new HashSet<>();
        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // Without an emulated storage target a single primary path is used: EXTERNAL_STORAGE if it
        // is set, otherwise the fixed fallback path.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                availableDirectoriesPaths.add("/storage/sdcard0");
            } else {
                availableDirectoriesPaths.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have userId burned into them.
            final String rawUserId;
            // The user id comes from the last path segment of the primary external storage
            // directory; for example "/storage/emulated/0" yields "0".
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            final String[] folders = path.split("/");
            final String lastFolder = folders[folders.length - 1];
            boolean isDigit = false;
            try {
                // Only whether parsing succeeds matters; a segment that is not an int, or is too
                // large for one, leaves isDigit false and the id empty.
                Integer.valueOf(lastFolder);
                isDigit = true;
            } catch (NumberFormatException ignored) {
            }
            rawUserId = isDigit ? lastFolder : "";
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesPaths.add(rawEmulatedStorageTarget);
            } else {
                // Example: target "/storage/emulated" with id "0" gives "/storage/emulated/0".
                availableDirectoriesPaths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStorage.split(File.pathSeparator);
            // The set drops duplicates, so a secondary path equal to the primary path appears only
            // once.
            Collections.addAll(availableDirectoriesPaths, rawSecondaryStorages);
        }
        // The paths come back in HashSet iteration order, not in the order they were found.
        return availableDirectoriesPaths.toArray(new String[availableDirectoriesPaths.size()]);
    }

    public Uri getQueryUri() {
        return mQueryUri;
    }

    private void setQueryUri(Uri mQueryUri) {
        this.mQueryUri = mQueryUri;
    }

    /**
     * Returns the array itself, not a copy, so any change a caller makes alters this query.
     */
    public String[] getProjection() {
        return mProjection;
    }

    private void setProjection(String[] mProjection) {
        this.mProjection = mProjection;
    }

    public String getSelection() {
        return mSelection;
    }

    private void setSelection(String mSelection) {
        this.mSelection = mSelection;
    }

    public String getSort() {
        return mSort;
    }

    private void setSort(String mSort) {
        this.mSort = mSort;
    }

    private void setmSelectionArgs(String[] mSelectionArgs) {
        this.mSelectionArgs = mSelectionArgs;
    }

    public String[] getmSelectionArgs() {
        return mSelectionArgs;
    }

}
