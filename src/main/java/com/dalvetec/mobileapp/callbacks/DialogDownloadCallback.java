/*
 * Drives a ProgressDialog through a native download. The positive button is disabled at start and
 * progress is shown as a percentage. On end, the file path from the JSON is handed to the listener
 * with the chosen completion action before the dialog closes. A missing path or an error leaves
 * the dialog open with a message.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogDownloadCallback extends NativeStatusCallback {

    private ProgressDialog mProgressDialog;
    private DialogDownloadFragment.DialogDownloadListener mListener;
    /**
     * Reset at start and set from the end message, so it stays empty until a download ends.
     */
    private String mFilePath = "";
    private DownloadCompleteAction mOnCompleteType;
    private String TAG = getClass().getSimpleName();

    public DialogDownloadCallback(Context context, ProgressDialog progressDialog,
                                  DialogDownloadFragment.DialogDownloadListener listener,
                                  DownloadCompleteAction onCompleteType) {
        super(context);
        mListener = listener;
        mProgressDialog = progressDialog;
        mFilePath = "";
        mOnCompleteType = onCompleteType;
    }

    @Override
    protected void onStart(JSONObject json) {
        mFilePath = "";
        mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    protected void onError(ErrCode err, String msg) {
        // The error message is written only while the inherited mIsRendered flag is false.
        if(!mIsRendered)
            renderErrMsg(mContext.getString(R.string.error_download) + msg);
    }

    @Override
    protected void renderErrMsg(String errmsg) { mProgressDialog.setMessage(errmsg); }

    @Override
    protected void onProgress(JSONObject json) throws JSONException {
        // Percent rounded from bytes: 512 of 2048 bytes gives round(25.0) = 25. At exactly 100 the
        // text switches to the processing message.
        int progress = (int)Math.round(100. * json.getLong("got_bytes")/json.getLong("total_bytes"));
        mProgressDialog.setProgress(progress);
        if (progress == 100) {
            mProgressDialog.setMessage(mContext.getString(R.string.progress_processing));
        }
    }

    @Override
    protected void onEnd(JSONObject json) throws JSONException {
        mProgressDialog.setProgress(100);
        mProgressDialog.setMessage(mContext.getString(R.string.progress_completed));
        mFilePath = json.getString("path");
        // An empty path keeps the dialog open with an error and the positive button disabled, and
        // the listener is not called.
        if (mFilePath.isEmpty()) {
            Log.d(TAG,"File path was empty");
            mProgressDialog.setMessage(mContext.getString(R.string.error_download_no_path));
        } else {
            // The button is enabled and the listener notified before the dialog is dismissed.
            mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            mListener.onDialogDownloadSuccess(mFilePath, mOnCompleteType);
            mProgressDialog.dismiss();
        }
    }
}
