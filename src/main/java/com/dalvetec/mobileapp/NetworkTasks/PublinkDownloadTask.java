/*
 * Downloads the item behind a public link as one encrypted piece and saves it as a RAW-prefixed
 * file in a folder for that item. NativeApi then decrypts it into a file that has the item's name,
 * and the raw copy is removed. doInBackground returns null on success or a message that describes
 * the failure, and onPostExecute turns that into a boolean for the listener. Percentages published
 * during the copy loop are stored in progress and passed to the listener on the main thread.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.PublinkItem;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PublinkDownloadTask extends AsyncTask<String,Integer,String>{

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final int DOWNLOAD_BUFFER_SIZE = 8 * 1024;

    /**
     * The constructor sets these; menc_datakey and mSharekeyb64 go unchanged to
     * publinkDecryptFile, and mDownloadURL is the prefix of the request URL.
     */
    private String menc_datakey;
    private String mDownloadURL;
    private String mSharekeyb64;

    private String TAG = getClass().getSimpleName();

    private PublinkItem mitem;

    public PublinkDownloadListener listener;

    /**
     * Holds the last percentage seen by onProgressUpdate and stays 0 until the first update.
     */
    private int progress = 0;


    public interface PublinkDownloadListener{
        void PublinkDownloadCompleted(long syncid, boolean success);
        void updateProgress(long syncid, int progress);
    }

    public PublinkDownloadTask(PublinkItem item, String enc_datakey, String url, String sharekeyb64){
        this.mitem = item;
        this.menc_datakey = enc_datakey;
        this.mDownloadURL = url;
        this.mSharekeyb64 = sharekeyb64;
    }

    public int getProgress(){ return progress; }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires the directory
     * path plus a separator as a prefix. For the directory /a/b, the file /a/bc/x is rejected and
     * /a/b/x passes.
     */
    private static boolean isWithinDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    @Override
    protected String doInBackground(String... strings) {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;

        try{
            String saveddir = NativeApi.getCachePath().getString("saveddir");
            File sd = new File(saveddir);
            // The publink folder sits beside saveddir, inside its parent, with one subfolder for
            // each sync id.
            File pl = new File(sd.getParent(), "publink");
            File dNdir = new File(pl, String.valueOf(mitem.getSyncid()));
            dNdir.mkdirs();
            File raw = new File(dNdir, "RAW" + mitem.getFilename());
            // The raw name and the final name are both checked, because a file name that holds
            // separators or ".." could place either file outside the item folder.
            if (!isWithinDir(dNdir, raw) || !isWithinDir(dNdir, new File(dNdir, mitem.getFilename()))) {
                SyncApplication.logwrite(TAG, "Invalid file name for publink download: " + mitem.getFilename());
                return "Invalid file name";
            }
            // Nothing is inserted between mDownloadURL and the added text, so the prefix must
            // already end where the download parameters begin. The request asks for the whole
            // piece from offset 0, using the cache key and the encrypted size.
            StringBuilder downloadURLBuilder = new StringBuilder(mDownloadURL);
            downloadURLBuilder.append("download&wholefile=1&offset=0&piece_id=");
            downloadURLBuilder.append(mitem.getCachekey());
            downloadURLBuilder.append("&length=");
            downloadURLBuilder.append(mitem.getEnc_piece_bytes());
            conn = (HttpURLConnection) new URL(downloadURLBuilder.toString()).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.connect();

            int responseCode = conn.getResponseCode();
            // 200 and 206 are accepted; any other status returns a failure message before a file
            // is opened.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                SyncApplication.logwrite(TAG, "Server returned HTTP " + responseCode + " " + conn.getResponseMessage());
                return "failed";
            }

            // getContentLengthLong is used from API 24 on. Both calls give -1 when the length is
            // unknown, which turns off progress updates and the completeness check below.
            long totalsize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? conn.getContentLengthLong()
                    : conn.getContentLength();

            is = conn.getInputStream();
            os = SentryFileOutputStream.Factory.create(new FileOutputStream(raw), raw);

            byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
            long total = 0;
            int count;
            while ((count = is.read(data)) != -1) {

                // After a cancel, AsyncTask runs onCancelled rather than onPostExecute, so the
                // listener gets no completion call.
                if(isCancelled()){
                    is.close();
                    return null;
                }

                total += count;
                if (totalsize > 0) {
                    // Example: 4096 of 16384 bytes gives 4096*100/16384 = 25. The product is
                    // worked out in long, so large files do not overflow.
                    publishProgress((int) (total * 100 / totalsize));
                }

                os.write(data, 0, count);
            }

            // The file is closed before decryption so that every byte is written. Clearing the
            // reference stops the finally from closing it a second time.
            os.close();
            os = null;

            String msg = null;

            SyncApplication.logwrite(TAG, "downloaded " + total + " bytes (expected " + totalsize + ")");
            // Example: if 1000 bytes are expected and 900 arrive, the raw file is deleted and a
            // message is returned instead of decrypting.
            if (totalsize > 0 && total != totalsize) {
                SyncApplication.logwrite(TAG, "Download incomplete: got " + total + " of " + totalsize + " bytes");
                raw.delete();
                msg = "Download incomplete: received " + total + " of " + totalsize + " bytes";
            } else {
                File decrypted = new File(dNdir, mitem.getFilename());
                JSONObject decryptResult = NativeApi.publinkDecryptFile(
                        menc_datakey,
                        raw.getAbsolutePath(),
                        decrypted.getAbsolutePath(),
                        mSharekeyb64);
                Log.d(TAG, "decrypt completed " + decryptResult.toString());
                // Only an errcode that is present and nonzero counts as an error; a result without
                // errcode goes on to the existence check.
                if (decryptResult.has("errcode") && decryptResult.getInt("errcode") != 0) {
                    SyncApplication.logwrite(TAG, "Decryption failed: " + decryptResult.toString());
                    raw.delete();
                    msg = "Decryption failed";
                } else if (!decrypted.exists()) {
                    SyncApplication.logwrite(TAG, "Decrypted file does not exist at " + decrypted.getAbsolutePath());
                    raw.delete();
                    msg = "Decryption produced no output file";
                } else {
                    raw.delete();
                }
            }

            return msg;
        }catch (Exception e){
            String msg = e.toString();
            return msg;
        }
        finally {

            // Errors from closing are ignored here so that disconnect still runs.
            try {
                if(os != null) os.close();
                if(is != null) is.close();
            }catch(IOException je){}

            if(conn != null){
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        this.progress = values[0];
        // listener is not null-checked here or in onPostExecute, so the starter assigns it
        // before the task runs.
        listener.updateProgress(mitem.getSyncid(),values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // null means success, since every failure path in doInBackground returns a message.
        if (result != null) {
            SyncApplication.logwrite(TAG, "Publink download failed: " + result);
            listener.PublinkDownloadCompleted(mitem.getSyncid(), false);
        } else {
            Log.d(TAG, "Publink download succeeded");
            listener.PublinkDownloadCompleted(mitem.getSyncid(), true);
        }
    }

}
