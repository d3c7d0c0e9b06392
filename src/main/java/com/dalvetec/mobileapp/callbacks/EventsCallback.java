/*
 * Forwards a native event-listing run to one EventListener. The start message is ignored, and each
 * progress message passes its nested object along. Failures reach the same listener as a JSON
 * object with errcode 1.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;

import com.dalvetec.mobileapp.ErrCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the "eventslist" object from progress to the listener; errors arrive as errcode 1 with
 * error_msg.
 */
public class EventsCallback extends NativeStatusCallback {

    public interface EventListener {
        void updateEvents(JSONObject res);
    }

    private EventListener mListener;

    public EventsCallback(Context context, EventListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onStart(JSONObject res) {}

    @Override
    protected void onProgress(JSONObject res) throws JSONException {
        mListener.updateEvents(res.getJSONObject("eventslist"));
    }

    @Override
    protected void onError(ErrCode errCode, String err) {
        JSONObject res = null;
        try {
            // If put throws, res stays null and the listener receives null.
            res = new JSONObject().put("errcode", 1).put("error_msg", err);
        } catch (JSONException e) {
            ;
        }
        mListener.updateEvents(res);
    }

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        // A nonzero end code is reported as errcode 1 with no message. A zero code sends nothing,
        // because the data already arrived through progress. getInt throws when errcode is
        // missing, and the dispatcher only logs that.
        if (res.getInt("errcode") != 0) {
            mListener.updateEvents(new JSONObject().put("errcode", 1));
        }
    }
}
