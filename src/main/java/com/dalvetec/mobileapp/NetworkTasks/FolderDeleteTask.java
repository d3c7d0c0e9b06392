/*
 * Deletes a folder on the server in the background. NativeApi turns the sync id given to execute
 * into a delete URL and a payload, which are POSTed, and the "success" field of the JSON reply
 * decides the outcome. A failed attempt recurses with a higher retry count, for at most ten
 * requests in all. The outcome reaches only the optional listener, as 1 for success or 0 for
 * failure, and the task's own result string is always null.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderDeleteTask extends AsyncTask<String,Void,String>{

    private String TAG = getClass().getSimpleName();
    /**
     * Stays null unless setonCompleteListener gets a fragment that implements the interface; every
     * callback checks for null, so the task still runs without a listener.
     */
    FolderDeleteCompleteListener listener;
    public FolderDeleteTask() {

    }

    public interface FolderDeleteCompleteListener{
        void folderDeleteCompleted(int success);
    }

    /**
     * A fragment that does not implement the interface only causes a log line and leaves the
     * listener as it was. Returns this so that execute can be chained onto the call.
     */
    public FolderDeleteTask setonCompleteListener(DialogFragment fragment){
        Log.d(TAG,"attach fragment ");
        try{

            this.listener = (FolderDeleteCompleteListener) fragment;
        }
        catch(ClassCastException e){
            Log.d(TAG, "failed to cast fragment to sharemanage");
        }

        return this;
    }

    @Override
    protected String doInBackground(String... strings) {
        // strings[0] must be a decimal sync id; only IOException is caught here.
        try {
            return batchDelete(Long.parseLong(strings[0]),0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String data) {
        super.onPostExecute(data);
    }

    /**
     * Gives 0 when the key is absent or is not an int, so a reply without a usable "success" field
     * counts as a failed attempt.
     */
    public Integer getIntWrapper(JSONObject object,String key){
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * readLine drops line terminators, so a body spread over several lines is joined into one,
     * which JSON parsing accepts.
     */
    private String convertToString(InputStreamReader inputStreamReader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String tempStr;
        StringBuilder builder = new StringBuilder();

        while( (tempStr = bufferedReader.readLine()) != null ){
            builder.append(tempStr);
        }

        bufferedReader.close();

        return new String(builder);
    }

    private String batchDelete(long syncid,int retry) throws IOException{

        Log.d(TAG,"=================preparing to call delete================== retry " +retry);
        // Retries count from 0, so attempts 0 through 9 send a request, and the call with retry 10
        // sends nothing and reports failure.
        if(retry >= 10){
            // This code runs inside doInBackground, so listeners receive every callback on the
            // worker thread, not the main thread.
            if(listener != null)
                listener.folderDeleteCompleted(0);
            return null;
        }

        boolean success = false;

        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader reader = null;

        OutputStream os = null;
        OutputStreamWriter writer = null;

        try {

            JSONObject obj = NativeApi.batchDeleteInfo(syncid);

            String url = obj.getString("deleteurl");
            String data = obj.getString("payload");

            Log.d(TAG,"url " + url + " data " + data);
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Connection","close");

                os = conn.getOutputStream();
                writer = new OutputStreamWriter(os);

                writer.write(data);
                writer.flush();

                int status = conn.getResponseCode();

                // Any 2xx status is read as a reply; any other status goes to a retry without the
                // body being read.
                if((status >= 200) && (status <= 299) ){
                    is = conn.getInputStream();
                    reader = new InputStreamReader(is);
                    String json = convertToString(reader);

                    obj = new JSONObject(json);

                    int resultz = getIntWrapper(obj,"success");

                    if(resultz == 1){
                        Log.d(TAG,"===========BatchDelete Succeeded===========");
                        if(listener != null)
                            listener.folderDeleteCompleted(1);

                        success = true;
                    }else{
                        Log.d(TAG, "===========BatchDelete failed===========");
                        success = false;
                    }

                }else{
                    Log.d(TAG,"===========BatchDelete failed===========");
                    success = false;
                }

            }finally{
                Log.d(TAG,"finally");
                if(is != null) is.close();
                if(writer != null) writer.close();
                if(os != null) os.close();
                if(reader != null) reader.close();

                // Errors thrown by the request itself are dropped here and the request is retried
                if(success){
                    return null;
                }else{
                    return batchDelete(syncid,retry+1);
                }
            }

        }catch(JSONException je){
            // Reached only when fetching the info from NativeApi or reading its deleteurl or
            // payload keys fails, because the return in the finally swallows JSON errors raised
            // during the request; this path reports failure at once, with no retry.
            SentryLogcatAdapter.e(TAG,"Batch Delete Json error", je);

            if(listener != null)
                listener.folderDeleteCompleted(0);

            return null;

        }

    }
}
