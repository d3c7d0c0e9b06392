package com.dalvetec.mobileapp.Singleton.MixpanelEventTracker;

import com.dalvetec.mobileapp.SyncApplication;

import org.json.JSONObject;

/**
 * Analytics events. The analytics service is not part of this build, so events go to the app log.
 */
public class MixpanelEventTracker {
    private static final String TAG = "MixpanelEventTracker";
    private static MixpanelEventTracker INSTANCE;

    public static synchronized MixpanelEventTracker getInstance() {
        if (INSTANCE == null)
            INSTANCE = new MixpanelEventTracker();
        return INSTANCE;
    }

    public void trackEvent(String eventName, JSONObject props) {
        SyncApplication.logwrite(TAG, "event " + eventName + (props == null ? "" : " " + props));
    }

    public void logout() {
        SyncApplication.logwrite(TAG, "logout");
    }
}
