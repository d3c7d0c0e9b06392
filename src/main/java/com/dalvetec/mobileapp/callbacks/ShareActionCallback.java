/*
 * Delivers share results from native status events to a ShareActionListener, passing back the
 * AlertDialog it was built with on every call. Success and failure reach the same
 * performShareAction method and are told apart by the errcode field: 0 for data, and 8027 or 1 for
 * errors.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.AlertDialog;
import android.content.Context;

import com.dalvetec.mobileapp.ErrCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActionCallback extends NativeStatusCallback {

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onStart(JSONObject metadata) {}

    public interface ShareActionListener {
        void performShareAction(JSONObject res, AlertDialog dialog);
    }

    private ShareActionListener mWatcher;
    AlertDialog mDialog;

    public ShareActionCallback(Context context, AlertDialog dialog, ShareActionListener watcher) {
        super(context);
        mDialog = dialog;
        mWatcher = watcher;
    }

    @Override
    protected void onProgress(JSONObject res) throws JSONException {
        JSONObject data = res.getJSONObject("share");
        int code = 0;
        // Marking the share object with errcode 0 lets the listener read success and error objects
        // the same way.
        data.put("errcode", code);
        mWatcher.performShareAction(data, mDialog);
    }

    @Override
    protected void onError(ErrCode errCode, String err) {
        JSONObject res = null;
        int result = 1;
        try {
            // Example: an error for which errCode.API(8027) is true is reported with errcode 8027;
            // any other error uses 1.
            if(errCode.API(8027))
                result = 8027;

            res = new JSONObject()
                    .put("errcode", result)
                    .put("error_msg", err);
        } catch (JSONException e) {
            ;
        }
        mWatcher.performShareAction(res, mDialog);
    }

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        int errCode = res.getInt("errcode");
        if (errCode != 0) {
            res = new JSONObject()
                    .put("errcode", 1);
            mWatcher.performShareAction(res, mDialog);
        }
    }
}
