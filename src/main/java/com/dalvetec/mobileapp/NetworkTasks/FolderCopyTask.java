/*
 * Asks NativeApi for a batch-copy URL and payload for a source and destination entry, POSTs the
 * payload, and reads a JSON reply whose success flag and new_sync_id are passed to the listener. A
 * non-2xx status, a success value other than 1, or a socket timeout starts another attempt by
 * recursion with a higher retry count, up to ten attempts, after which the listener receives
 * folderCopyCompleted(0, 0, 0). JSON errors report that same failure with no retry. The listener
 * is the only way results come out, because every path returns null to onPostExecute.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderCopyTask extends AsyncTask<String, Void, String> {
    private String TAG = getClass().getSimpleName();
    FolderCopyCompleteListener listener;

    // Bound both connect and read so a stalled connection doesn't block forever.
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    /**
     * Returns this so setup can be chained, e.g. new
     * FolderCopyTask().setOnCompleteListener(l).execute(src, dst).
     */
    public FolderCopyTask setOnCompleteListener(FolderCopyCompleteListener listener) {
        Log.d(TAG, "attach listener");
        this.listener = listener;
        return this;
    }

    /**
     * strings[0] and strings[1] are the source and destination entry ids as decimal longs; an
     * IOException from closing streams in batchCopy ends here and is reported as a failure.
     */
    @Override
    protected String doInBackground(String... strings) {
        try {
            long srcEntryID = Long.parseLong(strings[0]);
            long dstEntryID = Long.parseLong(strings[1]);
            return batchCopy(srcEntryID, dstEntryID, 0);
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.folderCopyCompleted(0, 0, 0);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);
    }
    public interface FolderCopyCompleteListener {
        void folderCopyCompleted(int success, long newSyncID, long oldSyncID);
    }

    /**
     * Falls back to 0 when the key is missing or not an int, so a reply with no success field
     * counts as a failed copy.
     */
    public Integer getIntWrapper(JSONObject object, String key) {
        try {
            return object.getInt(key);
        } catch (JSONException ex) {
        }
        return 0;
    }

    /**
     * Concatenates lines without their line breaks, which is harmless for a JSON body; closing the
     * BufferedReader also closes the wrapped reader and stream.
     */
    private String convertToString(InputStreamReader in) throws IOException {
        BufferedReader  reader = new BufferedReader(in);
        StringBuilder   sb = new StringBuilder();
        String          line;

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return new String(sb);
    }

    /**
     * retry counts the attempts already made, so calls with retry 0 through 9 are the ten allowed
     * attempts.
     */
    private String batchCopy(long srcEntryID, long dstEntryID, int retry) throws IOException {
        Log.d(TAG, "=================preparing to call copy================== retry " + retry);

        // Cap retries and report failure to the listener.
        if (retry >= 10) {
            if (listener != null) {
                listener.folderCopyCompleted(0, 0, 0);
            }
            return null;
        }

        boolean shouldRetry = false;
        InputStream in = null;
        OutputStream os = null;
        OutputStreamWriter writer = null;
        InputStreamReader reader = null;

        try {
            JSONObject obj = NativeApi.batchCopyInfo(srcEntryID, dstEntryID);
            String urlstr = obj.getString("copyurl");
            String data = obj.getString("payload");
            String strResult = "";
            Log.d(TAG, "url " + urlstr + " data " + data);

            URL url = new URL(urlstr);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);

            // Asks the server not to keep the connection alive after this one request.
            httpURLConnection.setRequestProperty ( "Connection", "close" );
            os = httpURLConnection.getOutputStream();
            writer = new OutputStreamWriter(os);
            writer.write(data);
            writer.flush();
            // Sends the written payload and blocks until the status line arrives or the read
            // timeout expires.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode < HttpURLConnection.HTTP_OK ||
                    responseCode > 299) {
                // non-success status
                Log.d(TAG, "===========BatchCopy failed===========");
                shouldRetry = true;
            } else {
                in = httpURLConnection.getInputStream();
                reader = new InputStreamReader(in);
                strResult = convertToString(reader);

                JSONObject json = new JSONObject(strResult);

                int success = getIntWrapper(json, "success");
                // Read even when success is not 1, so a reply missing new_sync_id goes to the JSON
                // error path and is not retried.
                long newsyncid = json.getLong("new_sync_id");
                if (success == 1) {
                    Log.d(TAG, "===========BatchCopy Succeeded===========");
                    // notify listener.
                    if (listener != null) {
                        listener.folderCopyCompleted(1, newsyncid, srcEntryID);
                    }
                } else {
                    Log.d(TAG, "===========BatchCopy failed===========");
                    shouldRetry = true;
                }
            }
        } catch (SocketTimeoutException ex) {
            // Connect or read timed out: retry up to a small cap, then
            // report failure to the listener.
            SentryLogcatAdapter.w(TAG, "Batch copy timed out (retry " + retry + ")", ex);
            // The timeout path retries only while retry is below 9, which gives the same
            // ten-attempt limit as the general retry path.
            if (retry < 9) {
                return batchCopy(srcEntryID, dstEntryID, retry + 1);
            }
            if (listener != null) {
                listener.folderCopyCompleted(0, 0, 0);
            }
            return null;
        } catch (JSONException ex) {
            // Malformed JSON from NativeApi or from the server is treated as final, with no retry.
            SentryLogcatAdapter.e(TAG, "Batch copy Json error", ex);
            if (listener != null) {
                listener.folderCopyCompleted(0, 0, 0);
            }
            return null;
        } finally {
            // On the shouldRetry path these streams are closed before the next attempt starts
            // below.
            Log.d(TAG, "finally");
            if (in != null)
                in.close();
            if (writer != null)
                writer.close();
            if (os != null)
                os.close();
            if (reader != null)
                reader.close();
        }

        // Retry happens only after finally has released this attempt's streams.
        if (shouldRetry) {
            return batchCopy(srcEntryID, dstEntryID, retry + 1);
        }

        return null;
    }
}
