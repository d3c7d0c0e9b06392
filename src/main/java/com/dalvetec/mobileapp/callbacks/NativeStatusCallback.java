/*
 * Base of the native callbacks. progress parses each JSON message once on the calling thread, then
 * runs the matching handler on the main looper, directly when it is already there. Subclasses
 * implement the three status handlers and override one onError form. The JSONObject form maps
 * errcode, errdesc and errdetail onto the typed forms. Errors are shown by renderErrMsg as a long
 * toast, which needs a Context; with the no-argument constructor the context is null and nothing
 * is shown.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.NativeCallback;
import com.dalvetec.mobileapp.models.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the native progress messages into handler calls on the main thread: status "start" goes
 * to onStart, "inprog" to onProgress, "end" to onEnd and "error" to onError(JSONObject).
 */
public abstract class NativeStatusCallback implements NativeCallback {
    private static final String TAG = "NativeStatusCallback";

    protected Context mContext;
    // Set once an error message was shown, so a later one does not overwrite it.
    protected boolean mIsRendered = false;

    public NativeStatusCallback() {
    }

    public NativeStatusCallback(Context context) {
        mContext = context;
    }

    protected abstract void onStart(JSONObject res) throws JSONException;

    protected abstract void onProgress(JSONObject res) throws JSONException;

    protected abstract void onEnd(JSONObject res) throws JSONException;

    protected void onError(ErrCode errCode, String message) {
        // An empty message falls back to the code's own text.
        String text = message.isEmpty() ? errCode.toString() : message;
        // The code and the fallback text go to ErrorHandler, and the string it returns is what is
        // shown.
        renderErrMsg(ErrorHandler.getInstance().handleErrorCode(errCode, text, mContext));
    }

    protected void onError(ErrCode errCode, String message, String detail) {
        // The detail is dropped by default; subclasses that need it override this form.
        onError(errCode, message);
    }

    protected void onError(JSONObject errorJson) {
        // A missing errcode becomes 1 and missing strings become empty, so the typed forms get
        // non-null text.
        ErrCode errCode = new ErrCode(errorJson.optInt("errcode", 1));
        String message = errorJson.optString("errdesc", "");
        String detail = errorJson.optString("errdetail", "");
        // Only the cross-region share code carries its detail through to the three-argument form.
        if (errCode.NET_API_CROSSREGIONSHARE()) {
            onError(errCode, message, detail);
        } else {
            onError(errCode, message);
        }
    }

    protected void renderErrMsg(String message) {
        // Without a Context nothing is shown and mIsRendered stays false.
        if (mContext != null) {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            mIsRendered = true;
        }
    }

    protected void renderErrCodeAndErrMsg(ErrCode errCode, String message, String detail) {
        // detail is unused here; only the message or the code's text is shown.
        renderErrMsg(message.isEmpty() ? errCode.toString() : message);
    }

    @Override
    public int progress(String msg) {
        final JSONObject json;
        try {
            // Parsing happens before the thread hop, so malformed input is rejected on the calling
            // thread.
            json = new JSONObject(msg);
        } catch (JSONException e) {
            SyncApplication.log(TAG, "Progress json exception", e);
            // An unparseable message is logged and answered with 0, like every other message.
            return 0;
        }
        Runnable dispatch = () -> {
            try {
                // optString gives an empty string when status is missing, which matches no case,
                // so the message is dropped.
                switch (json.optString("status")) {
                    case "start":
                        onStart(json);
                        break;
                    case "inprog":
                        onProgress(json);
                        break;
                    case "end":
                        onEnd(json);
                        break;
                    case "error":
                        onError(json);
                        break;
                }
            } catch (JSONException e) {
                // A JSONException from a handler is logged and not rethrown.
                SyncApplication.log(TAG, "Progress json exception", e);
            }
        };
        // On the main thread the handler finishes before progress returns. From any other thread
        // it is posted and runs later, after 0 has already been returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dispatch);
        }
        // The return value depends neither on the message nor on what the handler did.
        return 0;
    }
}
