/*
 * Drives a determinate progress dialog for the native link-creation run, then reports the outcome.
 * onStart creates the dialog and onProgress updates it from total and done. onEnd and onError
 * dismiss it before giving feedback. A reply with no cmdout, or a success other than 1, goes
 * through the base onError(JSONObject), so its errcode decides between the limit dialog and the
 * generic toast.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.WebPath;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the progress of creating a link for a path item, then the success feedback or the error; the
 * link-limit error gets its own dialog.
 */
public class LinkCreateCallback extends NativeStatusCallback {

    private final WebPath mWebPath;
    private ProgressDialog mProgDialog;

    public LinkCreateCallback(Context context, WebPath webpath) {
        super(context);
        mWebPath = webpath;
    }

    @Override
    protected void onStart(JSONObject res) {
        mProgDialog = new ProgressDialog(mContext);
        mProgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgDialog.setMessage(mContext.getString(R.string.progress_link_create, mWebPath.getName()));
        mProgDialog.setCancelable(false);
        mProgDialog.show();
    }

    @Override
    protected void onProgress(JSONObject res) throws JSONException {
        // A progress message that arrives before start finds no dialog and is dropped.
        if (mProgDialog != null) {
            // Max is set first so that done is measured against this message's total, e.g. total 4
            // and done 3 show three of four steps.
            mProgDialog.setMax(res.getInt("total"));
            mProgDialog.setProgress(res.getInt("done"));
        }
    }

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        dismiss();
        JSONObject cmdout = res.optJSONObject("cmdout");
        // optInt yields 0 when success is absent, so a missing flag counts as a failure.
        if (cmdout == null || cmdout.optInt("success") != 1) {
            // An error object inside cmdout is preferred; the outer reply is used only when cmdout
            // is missing.
            onError(cmdout == null ? res : cmdout);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.feedback_link_create_success, mWebPath.getName()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onError(ErrCode errCode, String message) {
        dismiss();
        // Only the link-limit code gets the dialog. Every other code shows one generic toast that
        // names the item, and the message argument is ignored.
        if (!errCode.NET_API_HITLINKLIMIT()) {
            renderErrMsg(mContext.getString(R.string.error_link_create, mWebPath.getName()));
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_link_limit_title)
                .setMessage(R.string.dialog_link_limit_msg)
                .setPositiveButton(R.string.dialog_link_limit_learnmore_btn, (dialog, which) -> mContext.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.url_cp_account)))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void dismiss() {
        // Guarded so that a call before onStart, or a second call from onEnd followed by onError,
        // does nothing.
        if (mProgDialog != null && mProgDialog.isShowing()) {
            mProgDialog.dismiss();
        }
    }
}
