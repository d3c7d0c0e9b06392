/*
 * Upload status events are mirrored onto a ProgressDialog that the caller owns: start resets the
 * bar, progress sets a percentage, end fills it and dismisses. An error is written into the
 * dialog's message and the dialog stays open. The inherited mIsRendered flag lets only the first
 * error message through.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the progress of an uploadNow in the upload ProgressDialog and closes it once the file is
 * stored; an error stays on the dialog.
 */
public class DialogUploadCallback extends NativeStatusCallback {

    private ProgressDialog mProgressDialog;

    public DialogUploadCallback(Context context, ProgressDialog progressDialog) {
        super(context);
        mProgressDialog = progressDialog;
    }

    @Override
    protected void onStart(JSONObject json) {
        mProgressDialog.setProgress(0);
    }

    @Override
    protected void onProgress(JSONObject json) throws JSONException {
        long total = json.getLong("total_bytes");
        // A total of zero is shown as 100, so an empty upload never divides by zero. Otherwise the
        // math runs in long before the cast: 250 of 1000 bytes gives 100*250/1000 = 25.
        mProgressDialog.setProgress(total == 0 ? 100 : (int) (100 * json.getLong("got_bytes") / total));
    }

    @Override
    protected void onEnd(JSONObject json) {
        mProgressDialog.setProgress(100);
        mProgressDialog.dismiss();
    }

    @Override
    protected void onError(ErrCode err, String msg) {
        // Once renderErrMsg has set mIsRendered, later errors leave the first message in place.
        if (!mIsRendered)
            renderErrMsg(mContext.getString(R.string.error_upload) + msg);
    }

    @Override
    protected void renderErrMsg(String errmsg) {
        mProgressDialog.setMessage(errmsg);
        mIsRendered = true;
    }
}
