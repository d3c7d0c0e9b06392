/*
 * Watches battery status broadcasts and acts only when the charging state changes. On a switch to
 * charging it starts one-time camera upload work, then organizes the camera upload folder, or
 * reverts that organization, as the native flags say, with organize checked first.
 */
package com.dalvetec.mobileapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.SyncApplication;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private String TAG = this.getClass().getSimpleName();

    private Context mcontext;
    /**
     * Last seen charging state, starting false, so the first charging broadcast triggers the work
     * and repeated broadcasts with the same state do nothing.
     */
    private Boolean isCharging = false;

    public void setContext(Context context) {
        mcontext = context;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Are we charging / charged?
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only BATTERY_STATUS_CHARGING counts; a full battery, or a missing extra read as -1, is
        // treated as not charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        // Flag denoting if the plugged device is AC or USB
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        if (this.isCharging.booleanValue() != isCharging) {
            this.isCharging = isCharging;
            if (isCharging) {
                SyncApplication.log(TAG, "device is being chared, prepare to trigger camera upload");
                AutoUploadManager.getInstance().startBackgroundOneTimeWorkCameraUpload();

                if (NativeApi.organize_cameraupload()) {
                    SyncApplication.log(TAG, "start running organize camera upload folder.");
                    CameraUploadOrganizer.getInstance().organizeCameraUploadFolder();
                }
                else if (NativeApi.revert_cameraupload()){
                    SyncApplication.log(TAG, "start running de-organize camera upload folder.");
                    CameraUploadOrganizer.getInstance().unorganizeCameraUploadFolder();
                }

            }
            else {
                // A switch from charging to not charging only logs.
                SyncApplication.logwrite(TAG, "device is not being charged");
            }
        }
    }
}
