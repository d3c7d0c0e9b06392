/*
 * Runs a one-time migration when the app's version code differs from the one saved in default
 * preferences. handleUpgrade reads the saved code, which is 0 when none was saved. A code below
 * 2100002000 makes it copy the old auto-upload keys into the autouploadlist store. It then saves
 * the current BuildConfig code so the migration does not repeat.
 */
package com.dalvetec.mobileapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvetec.mobileapp.BuildConfig;

import java.util.Map;

public class UpgradeUtils {

    private static String TAG = "UpgradeUtils";

    public static void handleUpgrade(Context context) {

        SharedPreferences sharedPreferencesprefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A fresh install has no saved code, so it reads 0 and takes the legacy port. With an
        // empty "prefs" store that port returns at once.
        int SAVED_CODE = sharedPreferencesprefs.getInt("VERSION_CODE", 0);

        // 2100002801 is the current app version code
        if (SAVED_CODE == BuildConfig.VERSION_CODE) {
            Log.d(TAG, "Version codes match, do nothing");
        } else {

            if(SAVED_CODE < 2100002000) {
                Log.d(TAG, "Upgrading from legacy app");
                portAutoUploadList(context);

            }
            if(SAVED_CODE >= 2100002000) {
                Log.d(TAG, SAVED_CODE +
                        " is being upgraded to Build.Config.VERSION_CODE");
            }

            Log.d(TAG, "Update the new current version code");
            SharedPreferences.Editor editor = sharedPreferencesprefs.edit();
            // The code is written whenever the stored one differs from the current one, so this
            // branch does not run again on later calls.
            if (SAVED_CODE != BuildConfig.VERSION_CODE) {
                editor.putInt("VERSION_CODE", BuildConfig.VERSION_CODE);
                editor.apply();
            }

        }

    }

    /**
     * Copies every key of the old "prefs" store into autouploadlist as true and ignores the old
     * values except for logging them. The old store is left unchanged.
     */
    private static void portAutoUploadList(Context context) {
        Log.d(TAG, "Beginning to port old auto upload list to new location");

        SharedPreferences autoPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        Map <String,?> keys = autoPrefs.getAll();

        if(keys.size() == 0 ){
            Log.d(TAG, "No items to port");
            return;
        }

        SharedPreferences sharedPreferencesprefs = context.getSharedPreferences("autouploadlist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesprefs.edit();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            editor.putBoolean(entry.getKey(), true);
            Log.d(TAG, "put boolean in AutoUpload " + entry.getKey() + ": " + entry.getValue().toString());
        }
        editor.apply();

    }
}
