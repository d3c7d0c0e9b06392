/*
 * WorkManager worker that logs its start, calls startCamUpload on the AutoUploadManager singleton
 * and returns success; the result only means that call returned without throwing, not that any
 * upload finished.
 */
package com.dalvetec.mobileapp.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.SyncApplication;

public class BackgroundCameraUploadWorker extends Worker {
    private String TAG = this.getClass().getSimpleName();

    public BackgroundCameraUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SyncApplication.logwrite(TAG, "Camera Upload worker is running");
        AutoUploadManager.getInstance().startCamUpload();

        return Result.success();
    }

}
