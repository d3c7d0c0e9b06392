/*
 * Relays publink results from native status events to a PublinkListener. onProgress picks the
 * listener method from the action field and passes on the nested publink object. Errors from
 * onError, and a nonzero final errcode in onEnd, go to updatePublinklist as objects with errcode
 * 1.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.models.PublinkItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PublinkListCallback extends NativeStatusCallback {

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onStart(JSONObject metadata) {}

    public interface PublinkListener {
        void updatePublinklist(JSONObject res);
        public void pathdatainfo(JSONObject res, PublinkItem mItem);
    }

    private PublinkListener mWatcher;
    /**
     * Item handed back unchanged with each pathdata result; it is null when the two-argument
     * constructor is used.
     */
    private PublinkItem mitem;

    public PublinkListCallback(Context context, PublinkListener watcher) {
        super(context);
        mWatcher = watcher;
    }

    public PublinkListCallback(Context context, PublinkListener watcher,PublinkItem item) {
        super(context);
        mWatcher = watcher;
        mitem=item;
    }


    @Override
    protected void onProgress(JSONObject res) throws JSONException {
        JSONObject data = res.getJSONObject("publink");
        final  String action=res.getString("action");
        // Only linkpathlist and pathdata reach the listener; any other action is ignored.
        if (action.equals("linkpathlist")) {
            mWatcher.updatePublinklist(data);
        }
        else if(action.equals("pathdata"))
        {
            mWatcher.pathdatainfo(data, mitem);
        }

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
        mWatcher.updatePublinklist(res);
    }

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        int errCode = res.getInt("errcode");
        // A zero errcode sends nothing here; otherwise the listener gets only errcode 1, without
        // the native error message.
        if (errCode != 0) {
            res = new JSONObject()
                    .put("errcode", 1);
            mWatcher.updatePublinklist(res);
        }
    }
}
