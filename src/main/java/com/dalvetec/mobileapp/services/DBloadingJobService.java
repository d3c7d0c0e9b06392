package com.dalvetec.mobileapp.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;

import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.Singleton.SearchManager.MySearchManager;
import com.dalvetec.mobileapp.SyncApplication;

/**
 * JobService that loads the search DB, refreshes offline folder data and then schedules itself
 * again as job id 4.
 */
public class DBloadingJobService extends JobService {
    private String TAG = this.getClass().getSimpleName();


    @Override
    public boolean onStartJob(final JobParameters params) {
        SyncApplication.log(TAG, "loading DB job started");
        startWorkOnNewThread(params); // Services do NOT run on a separate thread

        // Returning true says work is still running on the new thread;
        // jobFinished is called from that thread later.
        return true;
    }

    private  void startWorkOnNewThread(final JobParameters jobParameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doWork(jobParameters);
            }
        }).start();
    }

    private void doWork(JobParameters jobParameters) {
        SyncApplication.log(TAG,"Loading db Job is running!");
        MySearchManager.getInstance().loadingDB();

        SyncApplication.log(TAG, "Loading db job is triggering offline update");
        FolderOfflineManagerFactory.getInstance().updateParentOfflineFoldersCountAndSize();
        FolderOfflineManagerFactory.getInstance().updateOfflineFilesByOfflineFilesTable();
        // Rescheduling before jobFinished keeps the chain going: each run queues the next one at
        // least 15 minutes later.
        scheduleLoading();
        // did what this job was meant to do
        jobFinished(jobParameters, false);
    }

    private void scheduleLoading() {
        ComponentName componentName = new ComponentName(this, DBloadingJobService.class);
        JobInfo info = null;
        // setRequiresBatteryNotLow exists only from API 26, so older versions build the same job
        // without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           info = new JobInfo.Builder(SyncApplication.MY_BACKGROUND_LOADINGDB, componentName)
                    .setMinimumLatency(15 * 60 * 1000) // wait at least 15 minutes
                    .setRequiresCharging(false) // don't require plugging in
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresBatteryNotLow(false) // don't require not low battery
                    .build();
        }
        else {
            info = new JobInfo.Builder(SyncApplication.MY_BACKGROUND_LOADINGDB, componentName)
                    .setMinimumLatency(15 * 60 * 1000) // wait at least 15 minutes
                    .setRequiresCharging(false) // don't require plugging in
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
        }

            JobScheduler scheduler = (JobScheduler) getApplicationContext()
                    .getSystemService(JOB_SCHEDULER_SERVICE);

        // Scheduling id 4 again replaces any pending job with the same id, so only one load is
        // ever queued.
        int resultCode = scheduler.schedule(info);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            SyncApplication.log(TAG,"Job scheduled!");
        } else {
            SyncApplication.logwrite(TAG, "Loading DB Job is not scheduled");
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        //true will give it a retry
        return false;
    }
}
