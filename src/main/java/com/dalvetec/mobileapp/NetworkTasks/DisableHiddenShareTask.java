/*
 * Turns off the hidden share linked to one sync id, using blocking native calls on a background
 * thread. It lists shares, scans the "hidden" array for an entry whose sync id matches the
 * constructor's id, and fetches that share's details. It then takes the current user's member id
 * from the share's people list and asks the native layer to disable the share with purge set. A
 * null result means success and a message means failure, which onPostExecute turns into a boolean
 * for the listener on the UI thread.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.SharePeople;
import com.dalvetec.mobileapp.models.UserConf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class DisableHiddenShareTask extends AsyncTask<String, Integer, String> {

    private long mSyncid;
    private String TAG = getClass().getSimpleName();
    /**
     * Public and assigned directly; it must be set before the task finishes, or the outcome is
     * dropped.
     */
    public DisableHiddenShareListener listener;

    public interface DisableHiddenShareListener {
        void disableShareCompleted(boolean isSuccess);
    }

    public DisableHiddenShareTask(long syncid) {
        super();
        mSyncid = syncid;
    }

    @Override
    protected String doInBackground(String... strings) {

        SyncApplication.logwrite(TAG, "Folder is hidden share. Disable share first.");
        ShareItem share = null;
        JSONObject putParams = new JSONObject();
        try {
            JSONObject param = new JSONObject();

            param.put("api_version", 1);
            param.put("servtime", System.currentTimeMillis());
            // A reply without "output" throws here and lands in the outer catch, which returns a
            // failure message.
            JSONObject output = NativeApi.getShareListWait(param).getJSONObject("output");
            JSONArray bulkarray = new JSONArray();
            try {
                // A missing "hidden" array is only logged; share stays null, so the task then
                // reports the share as not found.
                bulkarray = output.getJSONArray("hidden");
                if (bulkarray != null) {
                    for (int i = 0; i < bulkarray.length(); i++) {
                        JSONObject j = bulkarray.getJSONObject(i);
                        ShareItem candidate = new ShareItem(j);
                        SyncApplication.logwrite(TAG, "share syncid " + candidate.getSync_id());
                        SyncApplication.logwrite(TAG, "msyncid " + mSyncid);

                        // Scanning continues after a match, so if several entries carry the same
                        // sync id, the last one's details are used.
                        if (candidate.getSync_id() == mSyncid) {
                            JSONObject param2 = new JSONObject();
                            param2.put("api_version", 1);
                            param2.put("servtime", System.currentTimeMillis());
                            param2.put("share_id", candidate.getShare_id());

                            JSONObject json = NativeApi.getShareWait(param2).getJSONObject("output");

                            share = new ShareItem(json);
                        }
                    }
                }
            } catch (JSONException e) {
                SyncApplication.logwrite(TAG, "Missing field \"hidden\" in getshare api call");
            }

            // Returning a non-null result here reports failure, since onPostExecute treats only a
            // null result as success.
            if (share == null) {
                SyncApplication.logwrite(TAG, "Hidden share folder is not found.");
                return "Hidden share folder is not found.";
            }

            List<SharePeople> pplist = share.getPeopleList();
            for (SharePeople sp : pplist) {
                // If the current user appears more than once, the last match's id is kept; if the
                // user is absent, the request goes out without sharemember_id.
                if (sp.getUserid() == UserConf.getLatestInstance().getUserId())
                    putParams.put("sharemember_id", sp.getUniqid());
            }

            putParams.put("api_version", 1);
            putParams.put("servtime", System.currentTimeMillis());
            putParams.put("share_id", share.getShare_id());
            putParams.put("purge", true);

            // Success is reported unless this call throws a JSONException; the object it returns
            // is not inspected.
            NativeApi.shareDisableWait(putParams);
            SyncApplication.logwrite(TAG, "hidden share disabled.");
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to disable hidden share " + mSyncid);
            return "Failed to disable hidden share " + mSyncid;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            // doInBackground returns null only on success, so this reports false when the share was
            // not found or a JSON error occurred.
            listener.disableShareCompleted(result == null);
        }
    }
}
