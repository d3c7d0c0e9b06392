/*
 * Shows an email-verification prompt with Resend and Cancel buttons. Resend sends the
 * "userverifyemailresend" call through NativeApi.upstreamAPI with an empty JSON body, and
 * ResendVerifyCallback shows a confirmation toast and closes the dialog when the call ends. Cancel
 * closes the dialog at once.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogEmailVerifyFragment extends DialogFragment {
    private String TAG = getClass().getSimpleName();

    public static DialogEmailVerifyFragment newInstance() {
        // The fragment takes no parameters, so the Bundle it sets is empty.
        DialogEmailVerifyFragment frag = new DialogEmailVerifyFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_email_verify_msg)
                .setTitle(R.string.dialog_email_verify_title)
                .setPositiveButton(R.string.button_resend, null)
                .setNegativeButton(R.string.button_cancel, mCancelListener)
                .setCancelable(true);
        final AlertDialog dialog = builder.create();
        // The dialog is shown here so that getButton returns the positive button, which does not
        // exist before show.
        dialog.show();

        // Overriding the handler immediately after show is a workaround to prevent auto dismiss
        Button dismissButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (dismissButton == null) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            // Each tap sends a new request. The dialog stays open until the callback's onEnd
            // closes it, so repeated taps can each send a resend.
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "On click was called for success");
                    try {
                        NativeApi.upstreamAPI("userverifyemailresend", new JSONObject(), new ResendVerifyCallback(getContext()));
                    } catch (JSONException e) {
                        // A JSON failure is only logged, and the dialog stays open with no
                        // feedback.
                        SyncApplication.log(TAG, "Error upstreamApi(userverifyemailresent)", e);
                    }

                }
            });
        }
        return dialog;
    }

    private class ResendVerifyCallback extends NativeSimpleCallback {
        ResendVerifyCallback(Context c) {
            super(c);
        }

        @Override
        protected void onEnd(JSONObject jsonObject) throws JSONException {
            // Uses the context captured when the callback was created. dismiss() needs the
            // fragment to still be attached to its manager, which a screen turn takes away.
            Toast.makeText(mContext,R.string.dialog_email_verify_feedback, Toast.LENGTH_SHORT).show();
            if (isAdded()) {
                dismiss();
            }
        }
    }

    /**
     * The builder wires this to the negative button. dismiss() here removes the fragment together
     * with the dialog.
     */
    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dismiss();
        }
    };

}
