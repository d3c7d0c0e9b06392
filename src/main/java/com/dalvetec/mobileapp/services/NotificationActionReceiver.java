/*
 * Receives notification action broadcasts and, for the background upload cancel action, sets the
 * static BackgroundUpload.shouldContinue flag to false for the upload code that reads it.
 */
package com.dalvetec.mobileapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvetec.mobileapp.SyncApplication;

public class NotificationActionReceiver extends BroadcastReceiver {

    private String TAG = this.getClass().getSimpleName();

    public final static String ACT_BG_UPLOAD_CANCEL = "com.dalvetec.mobileapp.receiver.BG_UPLOAD_CANCEL";
    public final static int ACT_BG_UPLOAD_CANCEL_REQCODE = 10;

    public final static String ACT_BG_DOWNLOAD_CANCEL = "com.dalvetec.mobileapp.receiver.BG_DOWNLOAD_CANCEL";
    public final static int ACT_BG_DOWNLOAD_CANCEL_REQCODE = 20;


    @Override
    public void onReceive(Context context, Intent intent) {
        SyncApplication.logwrite(TAG, "on Receive is called");

        // Any other action, including the download cancel action declared above, falls through
        // with no effect.
        if (intent.getAction().equals(ACT_BG_UPLOAD_CANCEL)) {
            Log.d(TAG, "intent action = " + ACT_BG_UPLOAD_CANCEL);
            BackgroundUpload.shouldContinue = false;
        }

    }
}
