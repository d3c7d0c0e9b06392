/*
 * WorkManager worker that reads a string array of JSON objects from its input data under
 * PARA_ITEMS and, for each, takes path, name and syncid and queues an upload task on the
 * SyncUploadManager singleton. A failing entry is logged and skipped, and the worker returns
 * success either way.
 */
package com.dalvetec.mobileapp.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONObject;

public class BackgroundUploadWorker extends Worker {
    private String TAG = this.getClass().getSimpleName();
    public static String PARA_ITEMS = "items_json";

    private String[] items;


    public BackgroundUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        Data myData = workerParams.getInputData();
        // Read once in the constructor, so doWork uses the input the worker was created with.
        items = myData.getStringArray(PARA_ITEMS);
    }

    @NonNull
    @Override
    public Result doWork() {
        for (String dataAsJson : items) {
            try {
                JSONObject data = new JSONObject(dataAsJson);
                String path = data.getString("path");
                String name = data.getString("name");
                // A well-formed entry looks like
                // {"path":"/sdcard/a.jpg","name":"a.jpg","syncid":42}.
                Long syncid = data.getLong("syncid");
                Log.d(TAG, "Using worker to upload file " + path);
                SyncUploadManager.getInstance().createUploadTask(path, name, syncid);
            }
            catch (Throwable tw) {
                SentryLogcatAdapter.w(TAG, "Could not parse malformed JSON: \"" + dataAsJson + "\"");
            }
        }

        return Result.success();
    }
}
