/*
 * On each alarm broadcast, scans the running services for EncTaskService and returns early if one
 * is found; otherwise it starts that service, but only below API 26, while newer versions only log
 * an error, so nothing runs.
 */
package com.dalvetec.mobileapp.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

public class EncTaskAlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 10000;
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent background = new Intent(context, EncTaskService.class);

        boolean running = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report, and the match
        // is made on the fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (EncTaskService.class.getName().equals(service.service.getClassName())) {
                running = true;
                break;
            }
        }
        if (running) {
            Log.d("EncTaskAlarmReceiver", "Alarm service is already running, skip it now");
            return;
        }
        Log.d("EncTaskAlarmReceiver", "Alarm service starts running");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SentryLogcatAdapter.e("EncTaskAlarmReceiver", "Alarm service is disabled >= API 26");
        }
        else {
            context.startService(background);
        }
    }
}
