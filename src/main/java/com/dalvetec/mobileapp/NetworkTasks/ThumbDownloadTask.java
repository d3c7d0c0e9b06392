package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;

import com.dalvetec.mobileapp.SyncApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Posts the thumbnail request that native code prepared to its URL and hands the whole binary reply
 * (the thumbnails and their footer) to the listener, or null when the fetch failed.
 */
public class ThumbDownloadTask extends AsyncTask<String, Void, byte[]> {
    private String TAG = getClass().getSimpleName();
    private final String mPostInput;
    private final String mUrl;
    private final JSONArray mDownloadList;

    public ThumbDownloadListener listener;

    public interface ThumbDownloadListener {
        void thumbDownloadComplete(byte[] data, JSONArray downloadList);
    }

    public ThumbDownloadTask(String postInput, String url, JSONArray downloadList) {
        mPostInput = postInput;
        mUrl = url;
        mDownloadList = downloadList;
    }

    @Override
    protected byte[] doInBackground(String... strings) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(mPostInput.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                SyncApplication.logwrite(TAG, "Server returned HTTP " + code + " " + conn.getResponseMessage());
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int numRead;
                while ((numRead = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, numRead);
                }
            }
            return baos.toByteArray();
        } catch (Exception e) {
            SyncApplication.logwrite(TAG, "Failed to download thumbnails " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] data) {
        if (listener != null) {
            listener.thumbDownloadComplete(data, mDownloadList);
        }
    }
}
