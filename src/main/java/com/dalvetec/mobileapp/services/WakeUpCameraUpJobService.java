package com.dalvetec.mobileapp.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.SyncApplication;

/**
 * Content-URI triggers fire only once per scheduled job, so each run schedules the next to keep
 * listening.
 */
@TargetApi(Build.VERSION_CODES.N)
public class WakeUpCameraUpJobService extends JobService {
    private String TAG = getClass().getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        SyncApplication.log(TAG, "New Photos or videos triggered Camera upload job.");
        AutoUploadManager.getInstance().startBackgroundOneTimeWorkCameraUpload();

        // must create a new job before finishing current job.
        scheduleNextCameraUploadJob();

        // finish last job
        jobFinished(jobParams, false);

        // job is done, so no need to worry about stopping.
        return  false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        SyncApplication.log(TAG, "Camera upload job finshes its job.");
        // not required to stop.
        return false;
    }

    // new job with new photos or modified photos
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void scheduleNextCameraUploadJob() {
        JobScheduler js = (JobScheduler)getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);

        // If a job with the same id already exists, the job scheduler replaces it.
        ComponentName thisComponent = new ComponentName(getApplicationContext(), WakeUpCameraUpJobService.class);

        // Fixed job id 0: rescheduling replaces the pending job rather than adding a second one.
        JobInfo.Builder builder = new  JobInfo.Builder(SyncApplication.MY_BACKGROUND_WAKENUP_CAMUP, thisComponent);

        // listen to photos
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

        // listen to videos
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

        JobInfo jobInfo = builder.build();
        // No other constraints are set, so the job runs as soon as either media URI changes.
        js.schedule(jobInfo);
    }
}
