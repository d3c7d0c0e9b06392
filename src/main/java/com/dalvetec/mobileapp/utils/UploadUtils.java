/*
 * Helpers for automatic camera upload: they check settings and network, record which media items
 * were uploaded or failed, and queue new items. Upload and failure marks are kept in two private
 * preference stores. Their key is the hex string of the content ID's hashCode, so two IDs with the
 * same hash share one mark. getListInService runs a media query on a background executor and
 * passes the cursor to processCursor, which queues the rows on a second executor.
 * syncidtoAutoUpload picks the destination folder and creates a year-month subfolder when
 * organizing is on.
 */
package com.dalvetec.mobileapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.CameraUploadQuery;
import com.dalvetec.mobileapp.models.DefaultExecutorSupplier;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadUtils {

    private static String TAG = "UploadUtils";

    //Will return true if wifionly camera upload setting allows upload
    public static boolean canProceed(Context context) {
        //Abort early if given null context
        if (context == null){
            return false;
        }
        // Upload-enabled defaults to false and wifi-only defaults to true. With nothing saved this
        // returns false, and once upload is enabled it still needs wifi until the user turns
        // wifi-only off.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        //Check for camera upload enabled option
        if (sharedPref.getBoolean("pref_app_cameraupload_enable", false)) {
            //Check wifi only camera upload setting
            if (sharedPref.getBoolean("pref_app_cameraupload_wifionly", true)) {
                if (NativeApi.isWifi(context)) {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the item appears in either the uploaded or the failed store, so a failed
     * item is not tried again until the history is cleared. Keys come from Integer.toHexString, so
     * a hashCode of -1 becomes "ffffffff".
     */
    public static boolean isAutoUploaded(Context context, String contentID) {
        SharedPreferences sharedPreferenceslist = context.getSharedPreferences("autouploadlist", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesfaillist = context.getSharedPreferences("autouploadfail", Context.MODE_PRIVATE);
        String hex = Integer.toHexString(contentID.hashCode());

        return sharedPreferenceslist.getBoolean(hex,false) || sharedPreferencesfaillist.getBoolean(hex,false);
    }

    public static void markFileAutoUploaded(Context context, String contentID) {
        SharedPreferences sharedPreferencesprefs = context.getSharedPreferences("autouploadlist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesprefs.edit();
        String hex = Integer.toHexString(contentID.hashCode());
        editor.putBoolean(hex, true);
        editor.apply();
    }

    /**
     * Failures go to their own store so clearAutouploadHistory can wipe them along with the
     * success marks, while isAutoUploaded counts both as handled.
     */
    public static void markFileAutoUploadFailed(Context context, String contentID) {
        SharedPreferences sharedPreferencesprefs = context.getSharedPreferences("autouploadfail", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesprefs.edit();
        String hex = Integer.toHexString(contentID.hashCode());
        editor.putBoolean(hex, true);
        editor.apply();
    }

    public static boolean clearAutouploadHistory(Context context){
        SyncApplication.log(TAG,
                "Clearing auto upload history");

        // Both clears always run. commit writes synchronously and reports success, unlike the
        // apply calls in the mark methods, so the method returns true only if both stores were
        // really emptied.
        Boolean result1 = context.getSharedPreferences("autouploadlist",
                Context.MODE_PRIVATE).edit().clear().commit();

        Boolean result2 = context.getSharedPreferences("autouploadfail",
                Context.MODE_PRIVATE).edit().clear().commit();

        return (result1  && result2);
    }

    //Returns true only if the camera upload preference is enabled and permissions are granted
    public static boolean isCameraUploadEnabled(Context context) {
        if (context == null){
            return false;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if(sharedPref.getBoolean("pref_app_cameraupload_enable", false) && FileUtils.checkPermission(context)) {
            return true;
        }
        return false;
    }

    /**
     * Walks the cursor on the camera-task executor and adds each row to the native upload queue.
     * The walk stops early if camera upload is switched off. The runnable closes the cursor in
     * finally, so the caller hands it over and must not close it. The status update at the end
     * runs as soon as the walk is scheduled, not when it finishes.
     */
    private static synchronized void processCursor(Context context, final Cursor cursor) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();

        Runnable standbyUploadsRunner = new Runnable(){
            @Override
            public void run(){
                int processed = 0;
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        NativeApi.autoUploadAddToQueue(cursor);
                        processed++;
                        // Triggering every 50 rows lets uploads start before a long cursor is
                        // fully queued. With 120 rows the queue is triggered at 50, at 100 and
                        // once more after the loop.
                        if (processed % 50 == 0) {
                            SyncApplication.log(TAG, "50 camera upload tasks have been added. Trigger camera upload.");
                            AutoUploadManager.getInstance().triggerCamUploadQueue();
                        }
                        // stop adding tasks if camera upload has been disabled
                        if (!AutoUploadManager.getInstance().isCameraUploadEnabled()) {
                            SyncApplication.log(TAG, "Camera upload is disabled. Stop adding tasks.");
                            break;
                        }
                        cursor.moveToNext();
                    }
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "JSON Exception autoUploadAddToQueue", e);
                } finally {
                    cursor.close();
                }

                Log.d("UploadUtils", " Found " + processed);
                AutoUploadManager.getInstance().triggerCamUploadQueue();
            }
        };

        DefaultExecutorSupplier.getInstance().forAddingCameraTasks().execute(standbyUploadsRunner);


        CameraUploadOrganizer.getInstance().updateCameraStatus("", "");
    }

    /**
     * Returns the folder ID for an item, where timestamp is in seconds as a decimal string.
     * Without organizing it is the default or secondary camera-upload folder. With organizing it
     * is that folder's year-month subfolder, created if missing. A JSON error falls back to the
     * base folder, and a non-numeric timestamp throws NumberFormatException.
     */
    public static long syncidtoAutoUpload(String timestamp) {
        long autoUploadID;
        if (NativeApi.default_cameraupload()) {
            autoUploadID = NativeApi.camuploadid();
            //check if default organize is enabled
            if(!NativeApi.organize_cameraupload()) {
                return autoUploadID;
            }
        } else {
            autoUploadID = NativeApi.Secondarycamuploadid();
            if(!NativeApi.organize_cameraupload()) {
                return autoUploadID;
            }
        }
        //get date in yyyy-MM from the timestamp (in seconds)
        long timestampToProcess = Long.parseLong(timestamp) * 1000;
        // The seconds are multiplied by 1000 to get milliseconds, and DateFormat formats them in
        // the device's default time zone. An item taken near a month boundary can therefore land
        // in different folders on devices in different zones.
        String dateToProcess = DateFormat.format("yyyy-MM", new Date(timestampToProcess)).toString();

        JSONObject response;
        //check if we need to create a new sub-folder (YYYY-MM)
        try {
            //check if sub-folder exists
            //filenameExist returns 0 is folder does not exist
            //filenameExist returns 1 if exists and returns folder ID
            response = NativeApi.filenameExist(dateToProcess, autoUploadID);
            int exists = response.getInt("exists");
            long syncId = response.getLong("syncid");
            // The syncid from the existence check is used only when the folder exists. Otherwise
            // it is replaced by the ID of the new folder.
            if (exists == 0) {
                response = NativeApi.fileprovidermkdir(dateToProcess, autoUploadID);
                syncId = response.getLong("syncid");
            }
            return syncId;
        } catch (JSONException e) {
            return autoUploadID;
        }
    }

    /**
     * Runs the camera-upload media query on the background executor and passes a non-null cursor
     * to processCursor, which then owns and closes it. synchronized only guards the scheduling,
     * because the query itself runs later on another thread.
     */
    public static synchronized void getListInService(final Context ctx) {
        Runnable r = new Runnable() {
            public void run() {

                try {
                    CameraUploadQuery localQuery = CameraUploadQuery.get(ctx);

                    Cursor cursor =ctx.getContentResolver().query(
                            localQuery.getQueryUri(),
                            localQuery.getProjection(),
                            localQuery.getSelection(),
                            localQuery.getmSelectionArgs(),
                            localQuery.getSort());

                    if (cursor != null) {
                        UploadUtils.processCursor(ctx, cursor);
                    }
                }
                catch (IllegalArgumentException e) {
                    SyncApplication.log(TAG, "getListInService is catching IllegalArgumentException: " + e.toString());
                }
            }
        };
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(r);
    }

    /**
     * Queries media by content ID and returns the DATA column of the last matching row. It returns
     * null when no row matches, the cursor is null or the column is missing. The cursor is closed
     * in finally even if reading throws.
     */
    public static synchronized String getUploadContentByID(Context context, String contentID) {

        CameraUploadQuery localQuery = CameraUploadQuery.getByID(context, contentID);

        String filepath = null;
        Cursor cursor =context.getContentResolver().query(
                localQuery.getQueryUri(),
                localQuery.getProjection(),
                localQuery.getSelection(),
                localQuery.getmSelectionArgs(),
                localQuery.getSort());


        if (cursor != null) {

            try {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    int filePathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (filePathIndex < 0) {
                        SyncApplication.logwrite(TAG, "Failed to get AutoUpload file path, pathindex invalid");
                    } else {
                        filepath = cursor.getString(filePathIndex);
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return filepath;
    }

}
