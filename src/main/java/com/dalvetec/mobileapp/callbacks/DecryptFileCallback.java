/*
 * Forwards decryption progress from native status messages to a DecryptFileListener; only the
 * progress hook does work, and the start, end and error hooks ignore their input.
 */
package com.dalvetec.mobileapp.callbacks;

import com.dalvetec.mobileapp.ErrCode;

import org.json.JSONException;
import org.json.JSONObject;

public class DecryptFileCallback extends NativeStatusCallback {
    private DecryptFileListener mListener;
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onStart(JSONObject json) {

    }

    @Override
    protected void onEnd(JSONObject json) throws JSONException {

    }

    @Override
    protected void onProgress(JSONObject json) throws JSONException {
        // The "completed" value is passed on as it is, with no scaling and no total.
        long progress = json.getLong("completed");
        mListener.decryptProgress(progress);
    }

    @Override
    protected void onError(ErrCode err, String msg) {

    }

    @Override
    protected void renderErrMsg(String errmsg) {

    }

    public DecryptFileCallback(DecryptFileListener listener) {
        mListener = listener;
    }

    public interface DecryptFileListener {
        void decryptProgress(long progress);
    }

}
