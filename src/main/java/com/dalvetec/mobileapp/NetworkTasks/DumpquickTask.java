/*
 * Downloads and applies the regular database dump. The native layer supplies a URL and request
 * input, the input is sent as the body, and a 200 or 206 JSON reply goes to the native dumpquick
 * processor, whose "finished" value is kept. Results travel through the responseData, error and
 * finished fields, which onPostExecute reads on the UI thread. There, a completion runnable, if
 * given, is started on a new thread and nothing else happens; otherwise the listener receives
 * finished together with a success flag.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DumpquickTask extends AsyncTask<String, String, String> {

    private String responseData;
    private String TAG = getClass().getSimpleName();
    private int finished = 0;
    private boolean error = false;

    /**
     * Public and assigned directly; when it is null and no runnable was given, the result is only
     * logged as an error.
     */
    public DumpquickListener listener;
    private Runnable onFinish = null;

    public interface DumpquickListener {
        /**
         * finished carries the processor's value on success and 0 when processing never produced
         * one; success is false on any recorded error.
         */
        void dumpquickComplete(int finished, Boolean success);
    }

    public DumpquickTask() {
    }

    public DumpquickTask(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    @Override
    protected String doInBackground(String... strings) {

        Log.d(TAG, "Loading db started.");

        try {
            // Any exception from here to the end of the try, including network and JSON failures,
            // sets error and returns null.
            JSONObject dumpquickInput = NativeApi.dumpquickinput();
            String retVal = dumpquickInput.getString("url");
            String input = dumpquickInput.getString("input");

            URL url = new URL(retVal);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer =
                    new BufferedWriter(
                            new OutputStreamWriter(out, "UTF-8")
                    );
            // Written as UTF-8 in the request body; the writer and stream are closed before the
            // status is read.
            writer.write(input);

            writer.flush();
            writer.close();
            out.close();
            conn.connect();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK ||
                    code == HttpURLConnection.HTTP_PARTIAL) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int numRead;
                // Copies the body in 4096-byte chunks until read returns -1 at end of stream.
                while ((numRead = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, numRead);
                }

                responseData = baos.toString();
                try {
                    JSONObject json = new JSONObject(responseData);
                    //Do the dumpquick process binding!
                    JSONObject processResult = NativeApi.dumpquickprocess(json);

                    // If the processed result lacks an integer "finished", the JSONException below
                    // sets error and finished remains 0.
                    finished = processResult.getInt("finished");
                    Log.d(TAG, "dumpquick response " + processResult.toString());
                    return null;

                } catch (JSONException e) {
                    error = true;
                    Log.d(TAG, "Failed to convert dumpquick response to json");
                    return null;
                }
            } else {
                SyncApplication.logwrite(TAG, "Server returned HTTP " + code + " " + conn.getResponseMessage());
                error = true;
            }
        } catch (Exception e) {
            error = true;
            Log.d(TAG, "Failed to call dumpquick " + e.toString());
            return null;
        } finally {
            Log.d(TAG, "Loading db finished.");
        }

        // Reached only after a non-2xx status; onPostExecute does not use the returned string.
        return "failed";
    }

    @Override
    protected void onPostExecute(String result) {

        if (onFinish != null) {
            SyncApplication.logwrite(TAG, "offline update dumpquick db is done.");
            (new Thread(onFinish)).start();
            return;
        }

        if (listener == null) {
            SyncApplication.logwrite(TAG, "dumpquick task listener is null. Error");
            return;
        }

        // responseData is null when the request failed before the body was read; error also covers
        // a body that was read but not processed.
        if (responseData == null || error) {
            Log.d(TAG, "Failed to get response Data");
            listener.dumpquickComplete(finished, false);
            return;
        }

        listener.dumpquickComplete(finished, true);
    }

    public void CallAPI() {
    }
}
