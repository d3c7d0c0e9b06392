package com.dalvetec.mobileapp.services;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job service that runs the dirty pass and, when requested, the config refresh on a worker thread,
 * then reschedules itself on API 26 and up.
 */
public class DirtyJobService extends JobService {

    private String TAG = this.getClass().getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "Dirty job started");
        startWorkOnNewThread(jobParameters);
        // Returning true tells the scheduler work is still pending on the worker thread;
        // jobFinished is called later from that thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * The work calls into native code and must not run on the main thread, where onStartJob is
     * invoked.
     */
    private void startWorkOnNewThread(JobParameters jobParameters) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doWork(jobParameters);
            }
        });
        thread.start();
    }

    private void doWork(JobParameters jobParameters) {

        try {
            Log.d(TAG, "Job scheduler is calling dirty");
            boolean callDirty = false;
            JSONObject jsonResponse = null;

            try {
                callDirty = ((SyncApplication) getApplication()).callDirty();
                if (callDirty) {
                    jsonResponse = NativeApi.dirtyProcess(new DirtyCallback());
                    // A "hasmore" of 1 means the native pass stopped early, so the application is
                    // flagged to run dirty again on a later run.
                    if (jsonResponse.has("hasmore")) {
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
                // proceed to scheduling second job
            }


        }
        catch (JSONException je) {
            SyncApplication.log(TAG, "Dirty process json error");
        }
        Log.d(TAG, "Job finished!");
        // Rescheduling only happens on API 26 and up; on older versions nothing is scheduled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scheduleRefresh();
        }
        jobFinished(jobParameters, false);
    }

    /**
     * Checks whether the job should stop because the device is not on wifi.
     *
     * @return 1 if job should be cancelled, else 0.
     */
    private int canProceed(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean proceedOnMobileNet = prefs.getBoolean("pref_app_net_background_task", true);

        if (!proceedOnMobileNet && !NativeApi.isWifi(ctx)) {
            return 1;
        }
        else {
            return 0;
        }
    }

    @SuppressLint("MissingPermission")
    private void scheduleRefresh() {
        // 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
        long interval = 15 * 60 * 1000;
        JobScheduler mJobScheduler = (JobScheduler)getApplicationContext()
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 12 is fixed, so scheduling again replaces any pending job with that id instead of
        // adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(12, new ComponentName(this, DirtyJobService.class))
                .setMinimumLatency(interval)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        int ret = mJobScheduler.schedule(builder.build());
        if (ret == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Job scheduled!");
        } else {
            Log.d(TAG, "Job not scheduled");
        }
    }

    /**
     * Passed to the native calls, which poll progress() to decide whether to stop partway.
     */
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
