/*
 * Runs one background sync pass per start intent on the IntentService worker thread. If the
 * application reports a pending dirty pass, the native dirty process runs with a callback that can
 * halt it when off wifi, and a hasmore value of 1 queues another pass. A pending config refresh
 * runs after that, and the service stops itself when the pass ends.
 */
package com.dalvetec.mobileapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class EncTaskService extends IntentService {
    private String TAG = this.getClass().getSimpleName();

    public EncTaskService() {
        super("task-enctasks");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d(TAG, "Job scheduler is calling dirty");
            boolean callDirty;
            JSONObject jsonResponse;

            // A ClassCastException, when the application is not SyncApplication, skips both steps;
            // a JSONException from reading hasmore also skips the refresh step, because its catch
            // sits outside both.
            try {
                callDirty = ((SyncApplication) getApplication()).callDirty();
                if (callDirty) {
                    jsonResponse = NativeApi.dirtyProcess(new DirtyCallback());
                    if (jsonResponse.has("hasmore")) {
                        // Only a hasmore of exactly 1 calls toCallDirty; any other value, or a
                        // missing key, leaves it uncalled.
                        if (jsonResponse.getInt("hasmore") == 1) {
                            ((SyncApplication) getApplication()).toCallDirty();
                        }
                    }
                    Log.d(TAG, jsonResponse.toString());
                }
                boolean callRefresh = ((SyncApplication) getApplication()).callRefresh();
                if (callRefresh) {
                    Log.d(TAG, "Job scheduler is calling refresh");
                    NativeApi.refreshCfg(new DirtyCallback());
                }
            }
            catch (ClassCastException cce) {
                SyncApplication.logwrite(TAG, "Application failed cast to SyncApplication, skip dirty call");
            }


        }
        catch (JSONException je) {
            SyncApplication.log(TAG, "Dirty process json error");
        }

        stopSelf();
    }


    /**
     * Checks whether the task should stop because the device is not on wifi.
     *
     * @return 1 if job should be cancelled, else 0.
     */
    private int canProceed(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean proceedOnMobileNet = prefs.getBoolean("pref_app_net_background_task", true);

        // The preference defaults to true, so the task halts only when the user turned it off and
        // the device is not on wifi; for example, preference false on mobile data gives 1.
        if (!proceedOnMobileNet && !NativeApi.isWifi(ctx)) {
            return 1;
        }
        else {
            return 0;
        }
    }

    private class DirtyCallback implements NativeCallback {

        /**
         * Callback from the native process asking whether the running task should be halted.
         * Returns 1 if it should be halted, else 0 if it should continue.
         *
         * @param name : Not used.
         * @return 1 if job should be cancelled, else 0.
         */
        @Override
        public int progress(String name) {
            return canProceed(getApplicationContext());

        }

    }
}
