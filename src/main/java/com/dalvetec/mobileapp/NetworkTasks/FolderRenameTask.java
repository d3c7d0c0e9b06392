/*
 * Renames a folder on the server in the background and passes a conflict behaviour through to
 * NativeApi, which builds the rename URL and payload. The payload is POSTed, and the JSON reply
 * holds the success flag together with the new sync id, parent id and metaname. Failed attempts
 * retry recursively, for up to ten requests. The outcome reaches only the optional listener: on
 * success it gets the new ids, the old sync id and the new name, and on failure it gets zeros and
 * an empty name. The task result is always null.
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

public class FolderRenameTask extends AsyncTask<String,Void,String>{

    private String TAG = getClass().getSimpleName();
    /**
     * Stays null unless a fragment that implements the interface is attached; every callback
     * checks for null first.
     */
    FolderRenameCompleteListener listener;

    public interface FolderRenameCompleteListener{
        void folderRenameCompleted(int success, long newsyncid, long oldsyncid, long newsyncpid, String newmetaname);
    }

    /**
     * A fragment that does not implement the listener interface is only logged and is otherwise
     * ignored. Returns this so that execute can be chained onto the call.
     */
    public FolderRenameTask setonCompleteListener(DialogFragment activity){
        Log.d(TAG,"attach fragment ");
        try{

            this.listener = (FolderRenameCompleteListener) activity;
        }
        catch(ClassCastException e){
            Log.d(TAG, "failed to cast fragment to foldercopy");
        }

        return this;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Arguments in order are the sync id, the parent id, the new name and the conflict
            // behaviour. The ids and the behaviour must parse as decimal numbers.
            return batchRenameCopy(Long.parseLong(strings[0]),Long.parseLong(strings[1]),strings[2],Integer.parseInt(strings[3]),0);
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
     * Gives 0 when "success" is missing or not an int, so such a reply counts as a failed attempt.
     */
    public Integer getIntWrapper(JSONObject object,String key){
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * readLine drops line terminators, so the body is joined into one line before it is parsed as
     * JSON.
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

    private String batchRenameCopy(long syncid, long pid, String newname, int conflictbehavior, int retry) throws IOException{

        Log.d(TAG,"=================preparing to call rename copy ================== retry " +retry);
        // Retries start at 0, so attempts 0 through 9 send a request and the call with retry 10
        // reports failure without sending one.
        if(retry >= 10){
            // Called from doInBackground, so the listener runs on the worker thread.
            if(listener != null)
                listener.folderRenameCompleted(0, 0, 0, 0, "");
            return null;
        }

        boolean success = false;

        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader reader = null;

        OutputStream os = null;
        OutputStreamWriter writer = null;

        try {

            JSONObject obj = NativeApi.renameFolderInfo(syncid,pid,conflictbehavior,newname);
            String url = obj.getString("renameurl");
            String payload = obj.getString("payload");

            Log.d(TAG,"url " + url + " data " + payload);

            try {
                conn = (HttpURLConnection) new URL(url).openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Connection","close");

                os = conn.getOutputStream();
                writer = new OutputStreamWriter(os);

                writer.write(payload);
                writer.flush();

                int status = conn.getResponseCode();

                // Only a 2xx status leads to the body being read; any other status is a failed
                // attempt.
                if((status >= 200) && (status <= 299) ){

                    is = conn.getInputStream();
                    reader = new InputStreamReader(is);
                    String json = convertToString(reader);
                    obj = new JSONObject(json);

                    int resultz = getIntWrapper(obj,"success");
                    // These three keys are read before the success flag is checked. A reply that
                    // lacks any of them throws here, and the finally turns that into a retry even
                    // when success is 1.
                    long newsyncid = obj.getLong("new_sync_id");
                    long newsyncpid = obj.getLong("new_sync_pid");
                    String metaname = obj.getString("new_metaname");

                    if(resultz == 1){
                        Log.d(TAG,"===========batchRenameCopy Succeeded===========");
                        if(listener != null)
                            listener.folderRenameCompleted(1, newsyncid, syncid, newsyncpid, metaname);

                        success = true;
                    }else{
                        Log.d(TAG, "===========batchRenameCopy failed===========");
                        success = false;
                    }

                }else{
                    Log.d(TAG,"===========batchRenameCopy failed===========");
                    success = false;
                }

            }finally{

                Log.d(TAG,"finally");
                if(is != null) is.close();
                if(writer != null) writer.close();
                if(os != null) os.close();
                if(reader != null) reader.close();

                // Errors thrown by the request itself are dropped here and retried like any other failure
                if(success){
                    return null;
                }else{
                    return batchRenameCopy(syncid,pid,newname,conflictbehavior,retry+1);
                }
            }

        }catch(JSONException je){
            // Only JSON errors from getting the rename info or its renameurl and payload keys
            // reach this point. They report failure at once, with no retry.
            SentryLogcatAdapter.e(TAG,"batchRenameCopy Json error", je);

            if(listener != null)
                listener.folderRenameCompleted(0, 0, 0, 0, "");

            return null;
        }
    }
}
