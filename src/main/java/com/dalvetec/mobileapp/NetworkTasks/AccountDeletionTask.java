/*
 * Sends an account-deletion request as a URL-encoded form POST built from the constructor's JSON
 * object, and reports the outcome through an optional listener as 1 for a 2xx reply and 0
 * otherwise. On AsyncTask's background thread, doInBackground calls callAccountDeletion, which
 * encodes the fields, writes them, checks the status code and then notifies the listener. An
 * IOException instead reaches doInBackground, which reports 0 itself. The listener must be set
 * before execute for any result to be delivered, and the string handed to onPostExecute is always
 * null.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDeletionTask extends AsyncTask<String, Integer, String> {

    String TAG = getClass().getSimpleName();
    /**
     * Request fields; each key with its string value becomes one name=value pair of the form body.
     */
    JSONObject mReq;

    String mAccountDeletionURL = "https://www.cloudvendor.example/support-submit.php";

    /**
     * Optional; if it is never set, neither the success path nor the IOException path reports a
     * result anywhere.
     */
    AccountDeletionListener listener;

    public AccountDeletionTask(JSONObject accountdeletejson) {
        this.mReq = accountdeletejson;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    public void setListener(AccountDeletionTask.AccountDeletionListener listener) {
        this.listener = listener;
    }


    /**
     * The varargs are ignored; all request data comes from the JSON given to the constructor.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            callAccountDeletion();
        } catch (IOException e) {
            e.printStackTrace();
            if(listener!=null)
            listener.accountdeletecompleted(0);
        }
        return null;
    }

    /**
     * The listener is called on the background thread, not the UI thread, and is not called here
     * when the connection or write throws.
     */
    private void callAccountDeletion() throws IOException {

        String data = URLencodeAccountDeleteReq(mReq);
        Log.d(TAG, "url "+mAccountDeletionURL +" data "+data);

        InputStream is = null;


        OutputStream out = null;
        OutputStreamWriter writer = null;
        InputStreamReader resp = null;
        boolean error = false;

        try {
            HttpURLConnection conn =  (HttpURLConnection) (new URL(mAccountDeletionURL).openConnection());

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The encoded string's char count equals its byte count, because URL encoding leaves
            // only ASCII characters.
            conn.setRequestProperty("Content-Length", Integer.toString(data.length()));

            out = conn
                    .getOutputStream();
            writer = new OutputStreamWriter(out);

            writer.write(data);
            writer.flush();

            //get response
            int statusCode = conn.getResponseCode();

            // Any 2xx status counts as success; the body is opened but never read, so only the
            // status code decides the reported result.
            if (statusCode >= 200 && statusCode <= 299) {
                is = conn.getInputStream();
                resp = new InputStreamReader(is);
            } else {
                Log.d(TAG, "Server gave bad response " + statusCode);
                error = true;
            }

        } finally {
            // Streams are closed whether or not the request threw; an IOException from a close
            // here also propagates and skips the listener call below.
            Log.d(TAG, "finally");

            if (is != null) {
                is.close();
            }

            if (writer != null) {
                writer.close();
            }

            if (out != null) {
                out.close();
            }

            if (resp != null) {
                resp.close();
            }
        }

        // only reached when the request itself did not throw
        if(listener!=null)
        listener.accountdeletecompleted(error ? 0 : 1);

    }


    public interface AccountDeletionListener {
        void accountdeletecompleted(int status);
    }

    /**
     * Joins key=value pairs with '&', each side percent-encoded as UTF-8, in the order keys()
     * yields them; for example {"a":"x y","b":"1"} gives a=x+y&b=1. A key whose value lookup
     * throws is skipped.
     */
    private String URLencodeAccountDeleteReq(JSONObject jo) {

        StringBuilder sb = new StringBuilder();

        for (Iterator<String> i = jo.keys(); i.hasNext() ; ) {

            //get key from json key list
            String key = i.next();

            try {
                //get value of key from json
                String value = jo.getString(key);

                //url encode key and value and appnd to output string
                String urlEncodedKey = URLEncoder.encode(key, "UTF-8");
                String urlEncodedValue = URLEncoder.encode(value, "UTF-8");

                sb.append(urlEncodedKey);
                sb.append("=");
                sb.append(urlEncodedValue);

                //append '&' if there are more keys
                if (i.hasNext()) {
                    sb.append("&");
                }


            } catch (JSONException e) {
                //could not find key. move 2 next

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


        }

        //return result
        return sb.toString();
    }
}
