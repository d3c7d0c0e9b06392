/*
 * Runs the native dirty process once on a background thread with a callback whose progress reports
 * are ignored, and logs a JSON failure instead of propagating it.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import org.json.JSONException;

public class DirtyTask extends AsyncTask<String, Void, String> {

    private String TAG = getClass().getSimpleName();

    @Override
    protected String doInBackground(String... params) {
        Log.d(TAG,"AsyncTask is calling dirty");
        try {
            NativeApi.dirtyProcess(new NativeCallback() {
                @Override
                public int progress(String s) {
                    // Every progress message gets 0 back.
                    return 0;
                }
            });
        } catch (JSONException e) {
            SyncApplication.log(TAG, "Dirty process json error");
        }

        // The result is empty whether or not the native call succeeded.
        return "";
    }


    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
    }
}
