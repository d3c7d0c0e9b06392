/*
 * Downloads one file that belongs to a folder being taken offline, decrypts it into the folder's
 * offline path, records it, and reports the result to a listener. It uses the same download
 * pipeline as the single-file task, but the target comes from getDirOfflinePath. Decryption runs
 * only while the FolderOfflineManager registered under the file's parent id exists and is not
 * terminated. doInBackground returns null for success and a message otherwise, and onPostExecute
 * turns that into the boolean it passes to folderFileDownloadCompleted, along with the isUpdating
 * flag given at construction.
 */
package com.dalvetec.mobileapp.Singleton.OfflineManager.OfflineDownloadTasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class FolderOfflineDownloadTask extends AsyncTask<String, Integer, String> {

    private String TAG = this.getClass().getSimpleName();

    private static final int DOWNLOAD_BUFFER_SIZE = 8192;
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Must be assigned before execute, because both main-thread callbacks call it with no null
     * check.
     */
    public FolderDownloadListener listener;
    private long mSyncid;
    /**
     * Plays no part in the download and is only passed back through the completion callback; the
     * one-argument constructor leaves it false.
     */
    private boolean mIsUpdating = false;
    /**
     * Last published percent (0–100), read by getProgress.
     */
    private int progress = 0;

    public FolderOfflineDownloadTask(long syncid, boolean isUpdating) {
        mSyncid = syncid;
        mIsUpdating = isUpdating;
    }

    public FolderOfflineDownloadTask(long syncid) {
        mSyncid = syncid;
    }

    public int getProgress() {
        return progress;
    }

    public long getmSyncid() {
        return mSyncid;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        String filepath;
        JSONObject offinfo;
        String offlinepath;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // Encrypted bytes go to the cached path plus "-offline", e.g. ".../abc" becomes
            // ".../abc-offline".
            filepath = NativeApi.getCachedPath(mSyncid).getString("cachedpath") + "-offline";
            offinfo = NativeApi.getDirOfflinePath(mSyncid, true);
            offlinepath = filepath.substring(0, filepath.lastIndexOf(File.separator));
            File milestoneFolder = new File(offlinepath);

            // When the manager refuses, null is returned, so onPostExecute reports success even
            // though nothing was downloaded.
            if (!FolderOfflineManagerFactory.getInstance().canOfflineMoreNoStatus()
                    || !FolderOfflineManagerFactory.getInstance().canProceed())
                return null;

            JSONObject download = NativeApi.fileproviderDownloadURL(mSyncid);
            // Request the whole file in a single response
            String downloadurl = download.getString("downloadurl") + "&wholefile=1";
            Log.d(TAG, "offline folder download url " + downloadurl);

            java.net.URL url = new java.net.URL(downloadurl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Both 200 and 206 are accepted; anything else fails before the local file is opened.
            if (responseCode != HttpURLConnection.HTTP_OK &&
                    responseCode != HttpURLConnection.HTTP_PARTIAL) {
                SyncApplication.log(TAG, "Server returned HTTP " + responseCode + " " + connection.getResponseMessage());
                return "failed";
            }

            long expectedLength;
            // getContentLengthLong needs API 24; both forms return -1 when the length is unknown,
            // which turns off progress and the length check below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                expectedLength = connection.getContentLengthLong();
            } else {
                expectedLength = connection.getContentLength();
            }

            input = connection.getInputStream();
            output = SentryFileOutputStream.Factory.create(new FileOutputStream(filepath), filepath);

            byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
            long total = 0;
            int count;
            int lastProgress = -1;
            while ((count = input.read(data)) != -1) {
                // Checked once per chunk; a cancelled task gets onCancelled from AsyncTask rather
                // than onPostExecute, so the listener receives no completion.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // Publishes only when the whole percent changes, e.g. 6000 of 24000 bytes gives
                // 25.
                if (expectedLength > 0) {
                    int downloadProgress = (int) (total * 100 / expectedLength);
                    if (downloadProgress != lastProgress) {
                        lastProgress = downloadProgress;
                        publishProgress(downloadProgress);
                    }
                }
                output.write(data, 0, count);
            }
            output.close();
            SyncApplication.log(TAG, "downloaded " + total + " bytes (expected " + expectedLength + ")");

            // A body shorter or longer than the declared length deletes the encrypted file and
            // fails.
            if (expectedLength > 0 && total != expectedLength) {
                SyncApplication.log(TAG, "Download incomplete: got " + total + " of " + expectedLength + " bytes");
                new File(filepath).delete();
                return "Download incomplete: received " + total + " of " + expectedLength + " bytes";
            }

            String newpath = offinfo.getString("offlinepath");
            String originalfilename = newpath.substring(newpath.lastIndexOf(File.separator) + 1);
            // A leading dot is dropped from the target name, e.g. "/dir/.notes.txt" becomes
            // "/dir/notes.txt"; an empty name makes charAt throw, and the catch below handles it.
            if (originalfilename.charAt(0) == '.') {
                String processedFileName = originalfilename.substring(1);
                newpath = newpath.substring(0, newpath.lastIndexOf(File.separator) + 1) +
                        processedFileName;
            }

            // The parent id from the path info picks the folder's manager out of the factory's
            // collection; if that manager is missing or terminated, decryption is skipped and the
            // task fails.
            JSONObject parentFolderInfo = NativeApi.getPathInfo(mSyncid);
            WebPath parentFolderPath = new WebPath(parentFolderInfo);
            FolderOfflineManager manager =
                    FolderOfflineManagerFactory.getInstance().mManagerCollection
                            .get(parentFolderPath.getPid());

            if (manager != null && !manager.isTerminated()) {
                File entrypted = new File(filepath);
                // Here a missing encrypted file fails the task before decryption is attempted,
                // while the single-file task only logs it.
                if (!entrypted.exists()) {
                    SyncApplication.log(TAG, "downloaded file not exist");
                    return "failed";
                }

                JSONObject obj = NativeApi.fileproviderDecryptFile(mSyncid, filepath, newpath);
                Log.d(TAG, "decrypt completed " + obj.toString());

                // A nonzero errcode deletes the encrypted copy and fails; a reply without errcode
                // moves on to the existence check.
                if (obj.has("errcode") && obj.getInt("errcode") != 0) {
                    SyncApplication.log(TAG, "Decryption failed: " + obj.toString());
                    File encryptedFile = new File(filepath);
                    encryptedFile.delete();
                    return "Decryption failed";
                }

                File decryptedFile = new File(newpath);
                // The digest and database row are recorded before the encrypted copy is removed;
                // no mtime is set on this path.
                if (decryptedFile.exists()) {
                    NativeApi.recordOfflineDigest(newpath);
                    NativeApi.insertOfflineFile(mSyncid);
                    File encryptedFile = new File(filepath);
                    encryptedFile.delete();
                } else {
                    SyncApplication.log(TAG, "decrypted offline file not found");
                    return "failed";
                }
            } else {
                SyncApplication.log(TAG, "Offline folder not exist or terminated, skip decryption.");
                return "failed";
            }
        } catch (Exception e) {
            SyncApplication.log(TAG, "Offline download failed " + mSyncid + " " + e.toString());
            return e.toString();
        } finally {
            // Runs on every exit, including early returns, so the streams and the connection are
            // released; errors while closing are ignored.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }

            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        this.progress = progress[0];
        listener.updateProgress(mSyncid, progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Any non-null message maps to op=false, and null, including the return when the limit is
        // reached, maps to true.
        if (result != null) {
            SyncApplication.log(TAG, "Folder Offline download failed " + mSyncid);
            listener.folderFileDownloadCompleted(mSyncid, mIsUpdating, false);
        } else {
            SyncApplication.log(TAG, "Folder Offline download succeeded " + mSyncid);
            listener.folderFileDownloadCompleted(mSyncid, mIsUpdating, true);
        }
    }

    public interface FolderDownloadListener {
        void folderFileDownloadCompleted(long cloudNodeId, boolean isUpdating, boolean op);
        void updateProgress(long cloudNodeId, int progress);
    }
}
