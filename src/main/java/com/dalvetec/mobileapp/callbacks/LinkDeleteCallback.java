/*
 * Shows an indeterminate spinner during a native link deletion and closes it on end or error. The
 * end reply must carry cmdout with success 1; otherwise that object is treated as an error object.
 * Progress messages are ignored.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.activities.LinkManageActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a link deletion: progress, then the feedback and onDeleted (when not null), or the error. The
 * manage screen of the deleted link is closed.
 */
public class LinkDeleteCallback extends NativeStatusCallback {

    private final Activity mActivity;
    private final Runnable mOnDeleted;
    private ProgressDialog mProgDialog;

    public LinkDeleteCallback(Activity activity, Runnable onDeleted) {
        super(activity);
        mActivity = activity;
        mOnDeleted = onDeleted;
    }

    @Override
    protected void onStart(JSONObject res) {
        // Indeterminate (true), because onProgress reports nothing to show.
        mProgDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.progress_link_delete), true);
    }

    @Override
    protected void onProgress(JSONObject res) {}

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        dismiss();
        JSONObject cmdout = res.optJSONObject("cmdout");
        if (cmdout == null || cmdout.optInt("success") != 1) {
            onError(cmdout == null ? res : cmdout);
            return;
        }
        Toast.makeText(mActivity, R.string.feedback_link_delete_success, Toast.LENGTH_SHORT).show();
        // onDeleted runs before the activity is asked to finish.
        if (mOnDeleted != null) {
            mOnDeleted.run();
        }
        // Only the manage screen is closed; any other activity stays open after the deletion.
        if (mActivity instanceof LinkManageActivity) {
            mActivity.finish();
        }
    }

    @Override
    protected void onError(ErrCode errCode, String message) {
        dismiss();
        // Every error, whatever its code, shows the same delete-failed toast.
        renderErrMsg(mActivity.getString(R.string.error_link_delete));
    }

    private void dismiss() {
        if (mProgDialog != null && mProgDialog.isShowing()) {
            mProgDialog.dismiss();
        }
    }
}
