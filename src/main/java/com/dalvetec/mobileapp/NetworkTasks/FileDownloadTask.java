/*
 * Downloads one synced item's encrypted file over HTTP into a "-raw" file, has NativeApi decrypt
 * it into a cache path, then copies the decrypted file to the saved path. If the cache file
 * already exists, the download and decryption are skipped and only the copy runs. Progress comes
 * from three places and is merged by getProgress: download percent via
 * publishProgress/onProgressUpdate, decrypt percent via the DecryptFileCallback, and copy percent
 * inside copy. doInBackground returns null on success or an error message, and onPostExecute turns
 * that into the single FileDownloadCompleted call.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.os.Build;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.DecryptFileCallback;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadTask extends AsyncTask<String, Integer, String> implements DecryptFileCallback.DecryptFileListener {
    private String TAG = getClass().getSimpleName();
    /**
     * Must be assigned before execute: doInBackground, copy and the progress callbacks call it
     * with no null check.
     */
    public FileDownloadListener listener;
    private WebPath mitem;
    private String mMode;
    /**
     * Set to the saved path before any download or copy work, and reported to the listener only on
     * success.
     */
    private String downloadedFilePath;
    /**
     * Size of the raw encrypted file, set just before decryption starts; while it is zero
     * decryptProgress leaves decryptprogress unchanged.
     */
    private long decryptLength = 0;
    /**
     * Each phase percentage runs 0 to 100 and feeds the weighted total in getProgress.
     */
    private int downloadprogress = 0;
    private int decryptprogress = 0;
    private int copyprogress = 0;

    // Timeout bounds on the underlying socket, so a stalled download
    // doesn't block the worker thread on `read()` forever.
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final int DOWNLOAD_BUFFER_SIZE = 8192;
    private static final int COPY_BUFFER_SIZE = 8192;

    /**
     * The mode string is never interpreted here; it is handed back unchanged in every listener
     * callback.
     */
    public FileDownloadTask(WebPath webPath, String mode) {
        mitem = webPath;
        mMode = mode;
        downloadedFilePath = "";
    }

    /**
     * Called through DecryptFileCallback with the bytes decrypted so far, e.g. len 500 of
     * decryptLength 2000 gives decryptprogress 25, then the combined total is pushed to the
     * listener.
     */
    @Override
    public void decryptProgress(long len) {
        SyncApplication.logwrite(TAG, "decrypt completed " + len);
        if (decryptLength > 0) {
            decryptprogress = (int)((len * 100) / decryptLength);
        }
        listener.updateProgress(mitem.getSyncId(), getProgress(), mMode);
    }

    public interface FileDownloadListener {
        void FileDownloadCompleted(String decryptedFilePath,
                                   long newSyncID,
                                   boolean isSuccessfull,
                                   String mode,
                                   String message);
        void updateProgress(long syncID, int progress, String mode);
        void startCopying(long syncID, int progress);
    }

    @Override
    protected String doInBackground(String... strings) {
        String resultErr = null;
        HttpURLConnection httpConnection = null;
        InputStream input = null;
        OutputStream output = null;
        String rawpath = "";
        String cachePath = "";
        String savedPath = "";

        try {
            // NativeApi supplies both locations; the raw download path is always the cache path
            // with "-raw" appended.
            JSONObject result = NativeApi.getCachedPath(mitem.getSyncId());
            cachePath = result.getString("cachedpath");
            rawpath = result.getString("cachedpath") + "-raw";
            savedPath = result.getString("savedpath");

        } catch (JSONException e) {
            // Fallback paths: a random UUID name under the restored directory for the cache, and
            // the item's own name under the saved directory.
            SyncApplication.logwrite(TAG, "Failed to get the cached path for " + mitem.getSyncId());
            cachePath = new File(Utils.getrestoredpath(), UUID.randomUUID().toString()).getPath();
            rawpath = cachePath + "-raw";

            savedPath = new File(Utils.getsavedpath(), mitem.getName()).getPath();
        }
        try {
            File savedFile = new File(savedPath);
            File cacheFile = new File(cachePath);

            SyncApplication.logwrite(TAG, "savedpath `" + savedPath + "` cache " + cachePath);

            downloadedFilePath = savedFile.getPath();

            // Does file exists at cache.
            if (cacheFile.exists()) {
                try {
                    listener.startCopying(mitem.getSyncId(), 0);
                    downloadprogress = 100;
                    decryptprogress = 100;

                    // copy the file.
                    copy(cacheFile, savedFile);

                    SyncApplication.logwrite(TAG, "File has already been downloaded.");
                    return null;
                } catch (IOException ex) {
                    // A failed copy falls through to a full re-download rather than ending the
                    // task.
                    SyncApplication.logwrite(TAG, "Copy file failed. Re-download file");
                }
            }
            String downloadurl = NativeApi.fileproviderDownloadURL(mitem.getSyncId()).getString("downloadurl");
            // Fetch the whole encrypted file
            String fetchURL = downloadurl + "&wholefile=1";
            URL url = new URL(fetchURL);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpConnection.connect();

            int responseCode = httpConnection.getResponseCode();
            // Both 200 and 206 are treated as a usable body; any other code ends with the error
            // "failed".
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                long fileLength;
                // getContentLengthLong exists only from API 24 (N); both return -1 when the server
                // sends no length.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    fileLength = httpConnection.getContentLength();
                } else {
                    fileLength = httpConnection.getContentLengthLong();
                }
                SyncApplication.logwrite(TAG, "file length " + fileLength);

                input = httpConnection.getInputStream();
                output = SentryFileOutputStream.Factory.create(new FileOutputStream(rawpath), rawpath);

                byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // publishProgress hands the value to onProgressUpdate on the UI thread,
                        // which is where downloadprogress is actually stored.
                        publishProgress((int)((total * 100) / fileLength));
                    }

                    output.write(data, 0, count);
                }
                output.close();
                // Nulled so the finally block does not close it a second time.
                output = null;

                SyncApplication.logwrite(TAG, "downloaded " + total + " bytes (expected " + fileLength + ")");

                // Sanity check: if the server promised a specific length and
                // we didn't get all of it, don't try to decrypt a partial file.
                if (fileLength > 0 && total != fileLength) {
                    SyncApplication.logwrite(TAG, "Download incomplete: got " + total + " of " + fileLength + " bytes");
                    // Best-effort cleanup of the partial raw file
                    new File(rawpath).delete();
                    return "Download incomplete: received " + total + " of " + fileLength + " bytes";
                }

                if (isCancelled()) {
                    return null;
                }

                File rawFile = new File(rawpath);
                // Must be set before decryption starts so decryptProgress can turn byte counts
                // into a percentage.
                decryptLength = rawFile.length();
                // Returns only once decryption is finished; DecryptFileCallback forwards progress
                // to decryptProgress while it runs.
                JSONObject obj = NativeApi.fileproviderDecryptFileWithCallback(mitem.getSyncId(), rawpath, cachePath, new DecryptFileCallback(this));

                // Let's update the percentage of decryption completed
                decryptprogress = 100;

                boolean decryptionSucceeded = false;
                String decryptionError = null;
                // A missing errcode or an errcode of 0 counts as success, but the decrypted file
                // must still exist at the cache path.
                if (obj.has("errcode") && obj.getInt("errcode") != 0) {
                    // Decryption itself reported an error.
                    SyncApplication.logwrite(TAG, "Decryption failed: " + obj.toString());
                    decryptionError = "Decryption failed";
                } else {
                    if (isCancelled()) {
                        return null;
                    }
                    if (!cacheFile.exists()) {
                        SyncApplication.logwrite(TAG, "Decrypted file does not exist at " + cachePath);
                        decryptionError = "Decryption produced no output file";
                    } else {
                        // we will copy the file data.
                        copy(cacheFile, savedFile);
                        SyncApplication.logwrite(TAG, "decrypt completed " + obj.toString());
                        decryptionSucceeded = true;

                        // We can remove the data.
                        rawFile.delete();
                    }
                }

                if (input != null) {
                    try { input.close(); } catch (IOException ignore) { }
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                // Success returns null; otherwise the decryption error text becomes the listener's
                // message.
                return decryptionSucceeded ? null : decryptionError;

            } else {
                SyncApplication.logwrite(TAG, "Server returned HTTP " + responseCode + " " + httpConnection.getResponseMessage());
                resultErr = "failed";
            }

        } catch (Exception ae) {
            SyncApplication.logwrite(TAG, "File download failed. " + ae.toString());
            resultErr = ae.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) {
            }

            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return resultErr;
    }

    /**
     * Streams src into dst through Sentry-instrumented file streams, reporting copy progress to
     * the listener before each chunk is written. copyprogress counts only bytes written before the
     * current chunk, e.g. three 8192-byte chunks of 24576 report 0, 33 and 66. When cancelled it
     * deletes dst and stops, but returns normally rather than throwing.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = SentryFileInputStream.Factory.create(new FileInputStream(src), src);
        long total = src.length();
        try {
            OutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(dst), dst);
            try {
                byte[] buf = new byte[COPY_BUFFER_SIZE];
                int len;
                long complete = 0;
                while ((len = in.read(buf)) > 0) {
                    if (total > 0) {
                        copyprogress = (int)((complete * 100) / total);
                    }
                    listener.startCopying(0, getProgress());

                    if (isCancelled()) {
                        SyncApplication.logwrite(TAG, "copy stopped. User cancelled");
                        // let's delete the file.
                        dst.delete();
                        break;
                    }
                    out.write(buf, 0, len);
                    complete += len;
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Weights are 60% download, 20% decrypt and 20% copy, e.g. 100, 50 and 0 give 60 + 10 + 0 =
     * 70.
     */
    public int getProgress() {
        return (int)(downloadprogress * 0.6 + decryptprogress * 0.2 + copyprogress * 0.2);
    }

    /**
     * Only asks the native layer to abort decryption; AsyncTask cancellation, which the download
     * and copy loops check, has to be requested separately.
     */
    public void setCancel() {
        try {
            NativeApi.abortDecryptFile();
        } catch (JSONException ex) {
            SyncApplication.logwrite(TAG, "Failed to cancel decryption");
        }
    }

    /**
     * Runs on the UI thread; progress[0] is the download percentage passed to publishProgress.
     */
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        downloadprogress = progress[0];
        listener.updateProgress(mitem.getSyncId(), getProgress(), mMode);

        SyncApplication.logwrite(TAG, "total progress " + getProgress());
    }

    /**
     * A null result means success and reports the saved path; any other string is passed on as the
     * failure message.
     */
    protected void onPostExecute(String string) {
        if (string != null) {
            SyncApplication.logwrite(TAG, "File download failed: " + string);
            listener.FileDownloadCompleted("", mitem.getSyncId(), false, mMode, string);
        } else {
            SyncApplication.logwrite(TAG, "File download succeeded");
            listener.FileDownloadCompleted(downloadedFilePath, mitem.getSyncId(), true, mMode, null);
        }
    }

}
