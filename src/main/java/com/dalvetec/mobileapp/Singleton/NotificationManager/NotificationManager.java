package com.dalvetec.mobileapp.Singleton.NotificationManager;

import android.content.Context;
import android.os.PowerManager;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.SharelistCallback;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.UserConf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The banner rows above a file listing, in this order: pending share invitations, a low-power
 * warning, storage near or over the limit, and the uploads in progress. The app's own class, not
 * android.app.NotificationManager.
 */
public class NotificationManager implements SharelistCallback.SharelistListener {
    private static final String TAG = "NotificationManager";
    // Usage at or above this percent of the limit shows the storage row.
    private static final int NEAR_LIMIT_PERCENT = 90;
    private static NotificationManager INSTANCE;

    public enum NotificationType { Share, LowPower, Storage, Upload }

    public interface NotificationRefreshInterface {
        void refreshFileListView();
    }

    private NotificationRefreshInterface mFileListInterface;

    public static synchronized NotificationManager getInstance() {
        if (INSTANCE == null) INSTANCE = new NotificationManager();
        return INSTANCE;
    }

    public void setmFileListInterface(NotificationRefreshInterface fileListInterface) {
        mFileListInterface = fileListInterface;
    }

    private ArrayList<ShareItem> shares() {
        return ((SyncApplication) SyncApplication.getAppContext()).getShareList();
    }

    private ArrayList<NotificationType> rows() {
        ArrayList<NotificationType> rows = new ArrayList<>();
        for (int i = 0; i < shares().size(); i++) rows.add(NotificationType.Share);
        PowerManager pm = (PowerManager) SyncApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        if (pm.isPowerSaveMode()) rows.add(NotificationType.LowPower);
        UserConf conf = UserConf.getLatestInstance();
        if (conf != null && conf.getIsunlimited() != 1 && conf.getDiskUsageProgress() >= NEAR_LIMIT_PERCENT) {
            rows.add(NotificationType.Storage);
        }
        if (SyncUploadManager.getInstance().getAllCount() > 0) rows.add(NotificationType.Upload);
        return rows;
    }

    public int getNotificationSize() {
        return rows().size();
    }

    public boolean hasNotification() {
        return getNotificationSize() > 0;
    }

    public NotificationType getNotificationType(int position) {
        return rows().get(position);
    }

    public int getShareReqsListSize() {
        return shares().size();
    }

    public ShareItem getShareItem(int position) {
        return shares().get(position);
    }

    /** Near the limit, not yet over it. */
    public boolean nearLimit() {
        UserConf conf = UserConf.getLatestInstance();
        return conf != null && conf.getDiskUsageProgress() < 100;
    }

    /** Reloads the pending invitations, at most once a minute (SyncApplication.callSharelist). */
    public void refreshSharelist(Context context) {
        SyncApplication app = (SyncApplication) context.getApplicationContext();
        if (!app.callSharelist()) return;
        try {
            NativeApi.getShareListFilesFragment(new JSONObject().put("api_version", 1)
                    .put("servtime", System.currentTimeMillis()), new SharelistCallback(context, this));
        } catch (JSONException e) {
            SyncApplication.log(TAG, "share list request failed", e);
        }
    }

    @Override
    public void updateSharelist(JSONObject share) {
        // An error reply carries errcode instead of the share lists.
        if (share == null || share.has("errcode")) return;
        ArrayList<ShareItem> pending = new ArrayList<>();
        JSONArray active = share.optJSONArray("active");
        for (int i = 0; active != null && i < active.length(); i++) {
            ShareItem item = new ShareItem(active.optJSONObject(i));
            if (item.getIs_pending() == 1) pending.add(item);
        }
        ((SyncApplication) SyncApplication.getAppContext()).setShareList(pending);
        if (mFileListInterface != null) mFileListInterface.refreshFileListView();
    }
}
