/*
 * Forces a refresh of the local search database. It takes a URL and request input from the native
 * layer, switches the URL to its force variant, sends the input, and passes a 200 or 206 JSON
 * reply to the native dumpquick processor. The background work records its outcome in the
 * responseData, error and finished fields rather than in the returned string, and onPostExecute
 * reads those fields on the UI thread. Without a completion runnable, a successful run sets the
 * search manager's database-latest flag from finished; with one, only that runnable is started.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.SearchManager.MySearchManager;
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

public class DumpquickForceTask extends AsyncTask<String, String, String> {

    private String responseData;
    private String TAG = getClass().getSimpleName();
    private int finished = 0;
    private boolean error = false;
    private Runnable onFinish = null;

    public DumpquickForceTask() {
    }

    public DumpquickForceTask(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    @Override
    protected String doInBackground(String... strings) {

        SyncApplication.logwrite(TAG, "Dumpquick-Force started.");

        try {
            JSONObject dumpquickInput = NativeApi.dumpquickinput();
            String retVal = dumpquickInput.getString("url");
            String input = dumpquickInput.getString("input");

            // String.replace changes every occurrence, so a URL containing "dumpquick" twice gets
            // "dumpquickforce" in both places.
            retVal = retVal.replace("dumpquick", "dumpquickforce");

            URL url = new URL(retVal);

            Log.d(TAG, "dumpquick-force url " + retVal);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer =
                    new BufferedWriter(
                            new OutputStreamWriter(out, "UTF-8")
                    );
            // The input string is sent as the request body, encoded as UTF-8.
            writer.write(input);

            writer.flush();
            writer.close();
            out.close();
            // The connection is already open after getOutputStream, and URLConnection ignores
            // connect on an open connection.
            conn.connect();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK ||
                    code == HttpURLConnection.HTTP_PARTIAL) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int numRead;
                while ((numRead = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, numRead);
                }

                // Decodes the collected bytes with the platform default charset.
                responseData = baos.toString();
                Log.d(TAG, "dumpquickforce response " + responseData);
                try {
                    JSONObject json = new JSONObject(responseData);
                    //Do the dumpquick process binding!
                    JSONObject processResult = NativeApi.dumpquickprocess(json);

                    // A processed result without an integer "finished" throws here, so error is
                    // set and finished stays 0.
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

        // Only the non-2xx path reaches this; onPostExecute ignores the returned string either
        // way.
        return "failed";
    }

    @Override
    protected void onPostExecute(String result) {

        // With a runnable supplied, it runs off the UI thread, and the outcome is neither checked
        // nor applied to the search manager.
        if (onFinish != null) {
            SyncApplication.logwrite(TAG, "offline update dumpquick db is done.");
            (new Thread(onFinish)).start();
            return;
        }

        if (responseData == null || error) {
            SyncApplication.logwrite(TAG, "Dumpquick-force failed.");
            return;
        }

        SyncApplication.logwrite(TAG, "Dumpquick-force finished " + finished);
        // Only finished equal to 1 marks the database as latest; for example, finished 0 sets the
        // flag to false.
        MySearchManager.getInstance().setDbisLatest(finished == 1);
    }
}
