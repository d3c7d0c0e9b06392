/*
 * Downloads one file's encrypted content to a "-offline" cache path, has NativeApi decrypt it into
 * the offline location, and records it as available offline. doInBackground runs this whole
 * pipeline on a worker thread and returns null on success or a message on failure.
 * onProgressUpdate and onPostExecute run on the main thread and pass percent progress and the
 * outcome to the listener. Success needs both a null result and mOfflineSucceeded, which is set
 * only after the decrypted file exists and has been recorded.
 */
package com.dalvetec.mobileapp.Singleton.OfflineManager.OfflineDownloadTasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class FileOfflineDownloadTask extends AsyncTask<String, Integer, String> {

    private String TAG = this.getClass().getSimpleName();

    private static final int DOWNLOAD_BUFFER_SIZE = 8192;
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Must be assigned before execute, because both main-thread callbacks call it with no null
     * check.
     */
    public OfflineFileDownloadListener listener;
    private long mSyncid;
    /**
     * Last published percent (0–100), read by getProgress; it is not reset when the task ends.
     */
    private int progress = 0;
    private boolean mOfflineSucceeded = false;

    public FileOfflineDownloadTask(long pSyncid) {
        this.mSyncid = pSyncid;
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
            // The encrypted download is written next to the cached file under the same name plus
            // "-offline", e.g. ".../abc" becomes ".../abc-offline".
            filepath = NativeApi.getCachedPath(mSyncid).getString("cachedpath") + "-offline";
            // createOffline is called before the limit check, and its result later supplies the
            // final decrypted path.
            offinfo = NativeApi.createOffline(mSyncid);
            offlinepath = filepath.substring(0, filepath.lastIndexOf(File.separator));
            File milestoneFolder = new File(offlinepath);

            // When the manager refuses, a non-null message is returned so onPostExecute reports a
            // failure.
            if (!FolderOfflineManagerFactory.getInstance().canOfflineMoreNoStatus()
                    || !FolderOfflineManagerFactory.getInstance().canProceed()) {
                SyncApplication.logwrite(TAG, "Cannot offline more files, skipping download");
                return "Offline limit reached";
            }

            JSONObject download = NativeApi.fileproviderDownloadURL(mSyncid);
            // Request the whole file in a single response
            String downloadurl = download.getString("downloadurl") + "&wholefile=1";

            java.net.URL url = new java.net.URL(downloadurl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Both 200 and 206 are accepted; any other code ends the task as "failed" before any
            // local file is opened.
            if (responseCode != HttpURLConnection.HTTP_OK &&
                    responseCode != HttpURLConnection.HTTP_PARTIAL) {
                SyncApplication.logwrite(TAG, "Server returned HTTP " + responseCode + " " + connection.getResponseMessage());
                return "failed";
            }

            long expectedLength;
            // getContentLengthLong exists only from API 24, so older devices fall back to the int
            // form; both give -1 when the server sends no length.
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
                // Cancellation is checked once per chunk; once the task is cancelled, AsyncTask
                // calls onCancelled instead of onPostExecute, so the listener gets no outcome.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // Percent is computed only when the length is known and is published only when it
                // changes. For example, 4096 of 8192 bytes gives 50, and later chunks that still
                // give 50 publish nothing, so there are at most 101 updates.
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
            SyncApplication.logwrite(TAG, "downloaded " + total + " bytes (expected " + expectedLength + ")");

            // A length mismatch deletes the encrypted file and fails; with an unknown length (-1)
            // this check is skipped.
            if (expectedLength > 0 && total != expectedLength) {
                SyncApplication.logwrite(TAG, "Download incomplete: got " + total + " of " + expectedLength + " bytes");
                new File(filepath).delete();
                return "Download incomplete: received " + total + " of " + expectedLength + " bytes";
            }

            String newpath = offinfo.getString("offlinepath");
            String originalfilename = newpath.substring(newpath.lastIndexOf(File.separator) + 1);
            // A leading dot is stripped from the target name, e.g. "/dir/.report.pdf" becomes
            // "/dir/report.pdf"; an empty name makes charAt throw, and the catch returns that as
            // the message.
            if (originalfilename.charAt(0) == '.') {
                String processedFileName = originalfilename.substring(1);
                newpath = newpath.substring(0, newpath.lastIndexOf(File.separator) + 1) +
                        processedFileName;
            }

            File entrypted = new File(filepath);
            // This is only logged; decryption is still attempted, and whether the decrypted file
            // exists decides the outcome.
            if (!entrypted.exists()) SyncApplication.logwrite(TAG, "downloaded file does not exist");

            JSONObject obj = NativeApi.fileproviderDecryptFile(mSyncid, filepath, newpath);
            Log.d(TAG, "decrypt completed " + obj.toString());

            File decryptedFile = new File(newpath);
            if (decryptedFile.exists()) {
                // Mtime, digest and database row are written in this order, and only then is the
                // flag set and the encrypted copy removed.
                NativeApi.offlineFileSetMtime(mSyncid, newpath);
                NativeApi.recordOfflineDigest(newpath);
                NativeApi.insertOfflineFile(mSyncid);
                mOfflineSucceeded = true;
                File encryptedFile = new File(filepath);
                encryptedFile.delete();
            } else {
                SyncApplication.logwrite(TAG, "Offline file not found. skip record it to database.");
                return "Offline file not found after decryption";
            }
        } catch (Exception e) {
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
        // Runs on the main thread with the single value given to publishProgress.
        this.progress = progress[0];
        listener.updateProgress(mSyncid, progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener's progress is cleared to 0 before the outcome is reported, whatever the
        // outcome.
        listener.updateProgress(mSyncid, 0);
        if (result == null && mOfflineSucceeded) {
            listener.OfflineFileDownloadCompleted(mSyncid);
        } else {
            SyncApplication.logwrite(TAG, "file Offline download failed: " + result);
            listener.OfflineFileDownloadFailed(mSyncid);
        }
    }

    public interface OfflineFileDownloadListener {
        void OfflineFileDownloadCompleted(long cloudNodeId);
        void OfflineFileDownloadFailed(long cloudNodeId);
        void updateProgress(long cloudNodeId, int progress);
    }
}
