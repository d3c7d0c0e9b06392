/*
 * Forwards thumbnail results from the native progress stream to one listener. Start and end
 * messages are ignored, and errors fall through to the base class toast.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the "eventGetThumb" object ({"idthumbarray": [{syncid, thumbpath}]}) from progress to
 * the listener.
 */
public class EventsThumbsCallback extends NativeStatusCallback {

    public interface EventThumbListener {
        void updateEventsThumbs(JSONObject res);
    }

    private EventThumbListener mListener;

    public EventsThumbsCallback(Context context, EventThumbListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onStart(JSONObject res) {}

    @Override
    protected void onProgress(JSONObject res) throws JSONException {
        // getJSONObject throws when the key is absent; the dispatcher logs it and the listener is
        // not called.
        mListener.updateEventsThumbs(res.getJSONObject("eventGetThumb"));
    }

    @Override
    protected void onEnd(JSONObject res) {}
}
