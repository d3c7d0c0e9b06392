package com.dalvetec.mobileapp.Singleton.NetworkStatusManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The context is set once at start-up.
 */
public class NetworkStatusManager {
    private static Context mContext;
    private static NetworkStatusManager INSTANCE;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static synchronized NetworkStatusManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new NetworkStatusManager();
        return INSTANCE;
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
