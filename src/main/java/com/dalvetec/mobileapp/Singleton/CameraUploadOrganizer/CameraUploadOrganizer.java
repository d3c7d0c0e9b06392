/*
 * Keeps the user's "organize camera upload" setting in step with the native layer and rearranges
 * the camera upload folder to match it. Reading the setting happens either on a private serial
 * executor, so listener callbacks arrive one at a time in submission order, or synchronously,
 * returning a boolean that the folder passes use to abort. organizeCameraUploadFolder moves
 * date-ordered items into yyyy-MM subfolders. unorganizeCameraUploadFolder moves items out of
 * folders with that name shape back into the upload folder and then deletes each emptied folder.
 * Both passes run on the shared background executor, move at most about 400 items per native call,
 * and recheck the setting between batches so a change by the user stops them.
 */
package com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer;

import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FolderDeleteTask;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.DefaultExecutorSupplier;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraUploadOrganizer {
    private String TAG = this.getClass().getSimpleName();
    private static CameraUploadOrganizer INSTANCE = null;
    private boolean canProceed = true;

    public static synchronized CameraUploadOrganizer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CameraUploadOrganizer();
        }
        return INSTANCE;
    }

    /**
     * Receives the organize flag after it has been reread from the latest user config.
     */
    public interface SettingsListener  {
        public void updateOragnizeCameraUpload(boolean status);
    }

    /**
     * Receives the status and detail strings passed to updateCameraStatus.
     */
    public interface ImageSettingsListener {
        public void updateCameraUploadStatus(String status, String detail);
    }

    SettingsListener listener;
    ImageSettingsListener mCameraUploadStatusListener;

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    public void setCameraUploadStatusListener(ImageSettingsListener listener) {
        mCameraUploadStatusListener = listener;
    }

    /**
     * Does nothing when no status listener has been registered.
     */
    public void updateCameraStatus(String status, String detail) {
        if (mCameraUploadStatusListener != null)
            mCameraUploadStatusListener.updateCameraUploadStatus(status, detail);
    }

    /**
     * Runs submitted tasks one at a time, in order, on the wrapped executor. Each task is wrapped
     * so that scheduleNext runs in finally even if the task throws, and a null active means
     * nothing is running.
     */
    class SerialExecutor implements Executor {
        final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
        final Executor executor;
        Runnable active;

        SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        public synchronized void execute(final Runnable task) {
            tasks.add(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts work only when idle; otherwise the finally block of the running task picks up
            // this one.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the queue is empty, poll returns null and active is cleared, which marks the
            // executor idle for the next execute call.
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }

    private SerialExecutor mExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    /**
     * Asynchronous read of the setting; when the config is null the task returns early, so the
     * listener is not called.
     */
    public void updateOrganizeCameraUploadStatus() {
        Runnable r = () -> {
            NativeApi.get_organize_cameraupload();

            try {
                NativeApi.refreshCfgWait();
                UserConf cfg = UserConf.getLatestInstance();
                if (cfg == null) {
                    SyncApplication.logwrite(TAG, "failed to get userCFG");
                    return;
                }
                boolean isOrganize = cfg.isOrganizeCam();
                if (listener != null)
                    listener.updateOragnizeCameraUpload(isOrganize);
            } catch (JSONException e) {
                SyncApplication.logwrite(TAG, "failed to set organize camera upload field");
            }

        };

        mExecutor.execute(r);
    }

    /**
     * Blocks the calling thread. It rereads the config, writes the flag back through
     * set_organize_cameraupload and notifies the listener. It returns false on a null config or a
     * JSON error, which makes both folder passes stop.
     */
    public boolean updateOrganizeCameraUploadStatusWait() {
        NativeApi.get_organize_cameraupload();

        try {
            NativeApi.refreshCfgWait();
            UserConf cfg = UserConf.getLatestInstance();
            if (cfg  != null) {
                boolean isOrganize = cfg.isOrganizeCam();
                NativeApi.set_organize_cameraupload(isOrganize);
                if (listener != null)
                    listener.updateOragnizeCameraUpload(isOrganize);
                return true;
            } else {
                SyncApplication.logwrite(TAG, "failed to get userCFG");
                return false;
            }
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "failed to set organize camera upload field");
           return false;
        }

    }
    /**
     * Sends the flag as 1 or 0, with the current time in milliseconds; the returned output is not
     * used and JSON errors are only logged.
     */
    public void setOrganizeCameraUploadStatus(Boolean enabled) {
        try {

            JSONObject param = new JSONObject();
            param.put("api_version", 1);
            param.put("servtime", System.currentTimeMillis());
            param.put("organizecamera", enabled ? 1 : 0);
            JSONObject result = NativeApi.userinfoset(param).getJSONObject("output");
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "failed to set organize camera upload field");
        }
    }

    /**
     * Returns immediately and does all the work on the background executor. The pass ends early
     * when the status reread fails or revert_cameraupload reports false before a folder.
     */
    public void unorganizeCameraUploadFolder() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                long camFolder = NativeApi.camuploadid();
                try {
                    if (!updateOrganizeCameraUploadStatusWait())
                        return;
                    // we need find the year and month folder in cameraUpload folder and move them
                    int MAXLENGTH = 400;

                    // refresh the camfolder

                    NativeApi.fileproviderRefreshPath(camFolder);
                    // Lists the upload folder's entries with the 16L filter sorted by name, after
                    // a refresh so the listing is current.
                    NativeApi.preloadListing(camFolder, 16L, NativeApi.ORDER_BY_NAME);
                    ArrayList<WebPath> listOfFolders = NativeApi.getItemsInDir(camFolder, 16L, NativeApi.ORDER_BY_NAME);
                    JSONArray allFiles = new JSONArray();

                    for (WebPath folder : listOfFolders) {
                        // check organize status
                        if (!updateOrganizeCameraUploadStatusWait())
                            return;
                        if (!NativeApi.revert_cameraupload()) {
                            SyncApplication.logwrite(TAG, "user enabled organize cameraupload folder");
                            break;
                        }

                        String folderName = folder.getName();

                        // check if the folder name is format of 2019-01;  if not skip this
                        Pattern p = Pattern.compile("[0-9]{4}-[0-9]{2}");
                        Matcher m = p.matcher(folderName);

                        if (!m.matches()) {
                            Log.d(TAG, "deorganize camera upload found invalid folder " + folder.getName());
                            continue;
                        }

                        // get the files in the month folder
                        NativeApi.fileproviderRefreshPath(folder.getSyncId());
                        NativeApi.preloadListing(folder.getSyncId(), 32L, NativeApi.ORDER_BY_NAME);
                        ArrayList<WebPath> images = NativeApi.getItemsInDir(folder.getSyncId(), 32L, NativeApi.ORDER_BY_NAME);

                        // Holds the errcode of the last move for this folder; the folder is
                        // deleted only when it is 0, which includes a folder with no items.
                        int moveResult = 0;

                        for (WebPath webPath : images) {

                            JSONObject imageFile = new JSONObject().put("syncid", webPath.getSyncId())
                                    .put("label", webPath.getName());
                            allFiles.put(imageFile);

                            // The batch is flushed once it exceeds 400, that is, at 401 items, and
                            // is then reset.
                            if (allFiles.length() >MAXLENGTH) {
                                NativeApi.fileproviderRefreshPath(camFolder);
                                JSONObject result = NativeApi.movewaitskipexist(allFiles, camFolder);
                                moveResult = result.getInt("errcode");
                                allFiles = new JSONArray();
                                // A non-zero errcode stops moving this folder's items; the batch
                                // was already reset, so the flush below is skipped and the folder
                                // is kept.
                                if (moveResult > 0)
                                    break;
                            }
                        }

                        if (allFiles.length() > 0) {
                            NativeApi.fileproviderRefreshPath(camFolder);
                            JSONObject result = NativeApi.movewaitskipexist(allFiles, camFolder);
                            moveResult = result.getInt("errcode");
                            allFiles = new JSONArray();
                        }

                        if (moveResult == 0) {

                            // Skips deletion for an id of 0 or less, or an empty name.
                            if (folder.getSyncId() > 0 && !folder.getName().isEmpty()) {
                                FolderDeleteTask deleteTask = new FolderDeleteTask();
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder.getSyncId().toString());
                            }
                        }
                    }


                } catch (JSONException e) {
                }
            }
        };

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(r);
    }

    /**
     * Returns immediately and does the work on the background executor. Items come back sorted by
     * date, so each month forms one contiguous run that is split into batches of at most 400. The
     * per-item check against organize_cameraupload lets the user cancel between items.
     */
    public void organizeCameraUploadFolder() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                long camFolder = NativeApi.camuploadid();
                try {
                    if (!updateOrganizeCameraUploadStatusWait())
                        return;

                    // group the files in cameraUpload folder into year-month folders
                    int MAXLENGTH = 400;

                    // refresh the camfolder

                    NativeApi.fileproviderRefreshPath(camFolder);
                    NativeApi.preloadListing(camFolder, 32L, NativeApi.ORDER_BY_DATE);
                    ArrayList<WebPath> images = NativeApi.getItemsInDir(camFolder, 32L, NativeApi.ORDER_BY_DATE);
                    JSONArray filesIds = new JSONArray();
                    String lastDate = "";
                    for (WebPath webPath : images) {

                        if (!NativeApi.organize_cameraupload()) {
                            SyncApplication.logwrite(TAG, "user cancelled organize cameraupload folder");
                            return;
                        }

                        // getDate is in seconds and is multiplied to milliseconds; the month is
                        // formatted in the device's default time zone, in the same shape the
                        // flatten pass matches.
                        String currPathDate = DateFormat.format("yyyy-MM", new Date(webPath.getDate() * 1000)).toString();

                        // The first item seeds lastDate so that it starts a batch instead of
                        // causing a flush.
                        if (lastDate.isEmpty())
                            lastDate = currPathDate;

                        JSONObject imageFile = new JSONObject().put("syncid", webPath.getSyncId())
                                .put("label", webPath.getName());

                        // An item joins the batch while its month is unchanged and the batch holds
                        // fewer than 400. Otherwise the batch is moved to lastDate's folder and
                        // this item starts a new batch, so a month with 401 items lands in the
                        // same folder over two moves.
                        if (lastDate.equals(currPathDate) && filesIds.length() < MAXLENGTH) {
                            filesIds.put(imageFile);
                            continue;
                        }

                        // we need check if the file folder is set to unOrganize at the very end in <=MAXLENGTH
                        if (!updateOrganizeCameraUploadStatusWait())
                            return;

                        // Looks up a folder named after the batch month inside the upload folder;
                        // when exists is 0 a new folder is created and its id used instead.
                        JSONObject folderResult = NativeApi.filenameExist(lastDate, camFolder);
                        int existInt = folderResult.getInt("exists");
                        long newFolderId = folderResult.getLong("syncid");

                        // if the folder not exist, create the folder
                        if (existInt == 0) {
                            JSONObject fObj = NativeApi.fileprovidermkdir(lastDate, camFolder);
                            newFolderId = fObj.getLong("syncid");
                        }
                        Log.d(TAG, "Moving file " + webPath.getName() + " to folder " + currPathDate );
                        // move the files in

                        NativeApi.fileproviderRefreshPath(newFolderId);
                        // The move's result is not checked, so a failed move does not stop the
                        // loop.
                        NativeApi.movewaitskipexist(filesIds, newFolderId);

                        filesIds = new JSONArray();
                        filesIds.put(imageFile);
                        lastDate = currPathDate;

                    }

                    // The loop flushes only when a later item differs or the batch is full, so the
                    // last batch always remains here; this flush does not reread the setting
                    // first.
                    if (filesIds.length() > 0) {
                        JSONObject folderResult = NativeApi.filenameExist(lastDate, camFolder);
                        int existInt = folderResult.getInt("exists");
                        long newFolderId = folderResult.getLong("syncid");

                        // if the folder not exist, create the folder
                        if (existInt == 0) {
                            JSONObject fObj = NativeApi.fileprovidermkdir(lastDate, camFolder);
                            newFolderId = fObj.getLong("syncid");
                        }
                        Log.d(TAG, "Moving files to folder " + lastDate );
                        // move the files in

                        NativeApi.fileproviderRefreshPath(newFolderId);
                        NativeApi.movewaitskipexist(filesIds, newFolderId);
                    }

                } catch (JSONException e) {

                }

            }
        };

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(r);
    }

}
