/*
 * Reacts to WiFi network-state broadcasts. When the intent's NetworkInfo reports a WiFi network
 * connecting or connected, it restarts all offline-folder tasks, queues a one-time camera upload,
 * then runs either the organize or the revert pass on the camera upload folder according to two
 * native flags. A missing NetworkInfo extra, another network type or any other state does nothing.
 */
package com.dalvetec.mobileapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    private Context mcontext;
    private String TAG = "WifiBroadcastReceiver";

    public WifiBroadcastReceiver() {}

    public void setContext(Context context) {
        mcontext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Device is connecting or connected to a WiFi network

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI )
        {
            // Both CONNECTING and CONNECTED start the work, so one connection can trigger it more
            // than once as the state passes through both.
            if (networkInfo.getState() == NetworkInfo.State.CONNECTING || networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                FolderOfflineManagerFactory.getInstance().startAllTasks();

                SyncApplication.log(TAG ,"device is being chared, prepare to trigger camera upload" );
                AutoUploadManager.getInstance().startBackgroundOneTimeWorkCameraUpload();

                // prepare auto upload organize camera upload folder.

                if(NativeApi.organize_cameraupload()) {
                    SyncApplication.log(TAG ,"start running organize camera upload folder." );
                    CameraUploadOrganizer.getInstance().organizeCameraUploadFolder();
                } else if(NativeApi.revert_cameraupload()) {
                    SyncApplication.log(TAG, "start running de-organize camera upload folder.");
                    CameraUploadOrganizer.getInstance().unorganizeCameraUploadFolder();
                }
            }
        }
    }
}
