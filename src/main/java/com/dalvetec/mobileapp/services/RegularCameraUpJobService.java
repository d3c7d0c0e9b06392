/*
 * Job that triggers camera upload work on each run and then schedules itself again, so runs repeat
 * at least 15 minutes apart. Each run starts one-time camera upload work and organizes or reverts
 * the camera upload folder as the native flags say. It then schedules the next job under
 * SyncApplication.MY_BACKGROUND_REG_CAMUP and marks itself finished.
 */
package com.dalvetec.mobileapp.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.SyncApplication;

public class RegularCameraUpJobService extends JobService {

    private String TAG = this.getClass().getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        SyncApplication.log(TAG, "Regular Camera upload job is waken up every 15 minutes.");

        AutoUploadManager.getInstance().startBackgroundOneTimeWorkCameraUpload();

        if (NativeApi.organize_cameraupload()) {
            SyncApplication.log(TAG, "start running organize camera upload folder.");
            CameraUploadOrganizer.getInstance().organizeCameraUploadFolder();
        }
        else if (NativeApi.revert_cameraupload()){
            SyncApplication.log(TAG, "start running de-organize camera upload folder.");
            CameraUploadOrganizer.getInstance().unorganizeCameraUploadFolder();
        }

        /*
        * schedule the next job in 15 minutes.
        * */
        scheduleNextJob();
        // jobFinished with false ends this run without asking for a retry; the next run comes only
        // from scheduleNextJob.
        jobFinished(jobParameters, false);

        return true;
    }

    @SuppressLint("MissingPermission")
    private void scheduleNextJob() {
        //schedule the job 15 minutes later
        long interval = 15 * 60 * 1000;

        JobScheduler mJobScheduler = (JobScheduler)
                getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Reusing the same job id replaces any pending job with that id, so only one next run is
        // queued; setPersisted keeps it across reboots.
        JobInfo.Builder builder = new JobInfo.Builder(SyncApplication.MY_BACKGROUND_REG_CAMUP,
                new ComponentName(this, RegularCameraUpJobService.class))
                .setMinimumLatency(interval)
                .setRequiresCharging(false)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // setRequiresBatteryNotLow exists only from API 26, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(false);
        }

        int ret = mJobScheduler.schedule(builder.build());
        if (ret == JobScheduler.RESULT_SUCCESS) {
            SyncApplication.log(TAG, "Regular camera Job scheduled in jobservice");
        } else {
            SyncApplication.log(TAG, "Regular camera Job is not scheduled in jobservice");
        }
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        SyncApplication.log(TAG, "Camera upload job finshes its job.");

        // Returning false asks the scheduler not to reschedule a stopped run.
        return false;
    }


}
