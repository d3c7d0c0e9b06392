/*
 * Forwards share list results from native status events to a SharelistListener through its single
 * updateSharelist method. onProgress hands over the nested share object as is. onError sends
 * errcode 1 with the native message, and onEnd sends a bare errcode 1 only when the final errcode
 * is nonzero.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;

import com.dalvetec.mobileapp.ErrCode;

import org.json.JSONException;
import org.json.JSONObject;

public class SharelistCallback extends NativeStatusCallback {

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onStart(JSONObject metadata) {}

    public interface SharelistListener {
        void updateSharelist(JSONObject res);
    }

    private SharelistListener mWatcher;

    public SharelistCallback(Context context, SharelistListener watcher) {
        super(context);
        mWatcher = watcher;
    }

    @Override
    protected void onProgress(JSONObject res) throws JSONException {
        JSONObject data = res.getJSONObject("share");
        mWatcher.updateSharelist(data);
    }

    @Override
    protected void onError(ErrCode errCode, String err) {
        JSONObject res = null;
        int result = 1;
        try {
            res = new JSONObject()
                    .put("errcode", result)
                    .put("error_msg", err);
        } catch (JSONException e) {
            ;
        }
        mWatcher.updateSharelist(res);
    }

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        // A missing errcode makes getInt throw JSONException, which leaves this method without
        // notifying the listener.
        int errCode = res.getInt("errcode");
        if (errCode != 0) {
            res = new JSONObject()
                    .put("errcode", 1);
            mWatcher.updateSharelist(res);
        }
    }
}
