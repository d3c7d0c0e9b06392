/*
 * Shows a dialog for renaming a share's label. Save trims the text and closes the dialog without a
 * request when the label is unchanged. Otherwise it encodes the label with
 * Utils.base64EncodedString and checks the encoded length. It then sends the share id and label
 * through the blocking NativeApi.upstreamWait on a worker thread, closes the dialog, and notifies
 * the ShareLabelChangeDialogInterface set with setmListener.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogShareLabelChangeFragment extends DialogFragment {

    /**
     * Bundle key under which the ShareItem travels.
     */
    private static final String ARG_PARAM1 = "webpath";
    private String TAG = getClass().getSimpleName();

    private ShareItem mShareItem;
    /**
     * Kept so the Save handler can show the spinner while the request runs.
     */
    private View mSpinnerView;

    private ShareLabelChangeDialogInterface mListener;

    public interface ShareLabelChangeDialogInterface{
        void sharelabelChangeCompleted();
    }

    public void setmListener(ShareLabelChangeDialogInterface listener){
        mListener = listener;
    }

    /**
     * Passes the share through the arguments Bundle; onCreate reads it back, and onCreateDialog
     * needs it for the current label and share id.
     */
    public static DialogShareLabelChangeFragment newInstance(ShareItem shareItem){
        DialogShareLabelChangeFragment fragment = new DialogShareLabelChangeFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, shareItem);
        fragment.setArguments((args));
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShareItem = getArguments().getParcelable(ARG_PARAM1);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_label_change, null);
        View errorView = dialogView.findViewById(R.id.error_message);
        if(errorView != null){
            errorView.setVisibility(View.GONE);
        }

        View spinnerView = dialogView.findViewById(R.id.sharelabel_spinner);
        mSpinnerView = spinnerView;

        TextView ptv = (TextView) dialogView.findViewById(R.id.dialog_share_label_change_prompt);
        final EditText edittxt =  dialogView.findViewById(R.id.share_label_txt);
        edittxt.setVisibility(View.VISIBLE);
        // Starts with the current label fully selected, so typing replaces it.
        edittxt.setText(mShareItem.getLabel(), TextView.BufferType.EDITABLE);
        edittxt.selectAll();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.dialog_sharelabel_title)));
        // Null listeners; the real handlers are set on the buttons after show(), which also keeps
        // Save from closing the dialog on its own.
        builder.setPositiveButton(R.string.button_save, null);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        dialog.show();
        Button bpositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (bpositive == null) {
            Toast.makeText(getContext(), R.string.error_unhandled,
                    Toast.LENGTH_SHORT).show();
        }else{
            bpositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so repeated taps cannot send a second request; it is turned
                    // back on only when the label is rejected as too long.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    String newLabel = edittxt.getText().toString().trim();
                    // The trimmed text is compared, so adding only spaces around the current label
                    // counts as unchanged and sends nothing.
                    if(newLabel.equals(mShareItem.getLabel())){
                        dialog.cancel();
                    }else{
                        try{
                            JSONObject data = new JSONObject();
                            data.put("share_id", mShareItem.getShare_id());
                            // The encoded form is both what is sent and what the length check
                            // measures.
                            String newlabelenc = Utils.base64EncodedString(newLabel);
                            if(shareLabelIsValid(newlabelenc)) {
                                data.put("label", newlabelenc);
                                mSpinnerView.setVisibility(View.VISIBLE);
                                // upstreamWait blocks, so it runs off the main thread; the dialog
                                // closes and the listener is told on the main thread once it
                                // returns.
                                new Thread(() -> {
                                    try {
                                        // A JSONException here is logged, and the dialog still
                                        // closes and the listener is still told below.
                                        NativeApi.upstreamWait("sharelabel", data );
                                    } catch (JSONException e) {
                                        SentryLogcatAdapter.e(TAG, "Error change share label", e);
                                    }
                                    v.post(() -> {
                                        dialog.cancel();
                                        // A dialog recreated after a screen turn has no listener.
                                        if (mListener != null) {
                                            mListener.sharelabelChangeCompleted();
                                        } else {
                                            SentryLogcatAdapter.e(TAG, "mListener is null");
                                        }
                                    });
                                }).start();

                            }else{
                                // Too long: Save is re-enabled and the dialog stays open for
                                // another try, after shareLabelIsValid has shown its toast.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }catch (JSONException e) {
                            SentryLogcatAdapter.e(TAG, "Error change share label", e);
                            return;
                        }
                    }
                }
            });
        }

        // Cancel closes the dialog without sending a request.
        Button cancelbtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(cancelbtn == null){
            Toast.makeText(getContext(), R.string.error_unhandled,
                    Toast.LENGTH_SHORT).show();
        }else{
            cancelbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Rejects values whose length is at or above Utils.MAX_SHARELABEL_LENGTH, so a length exactly
     * equal to the limit already fails, and shows a toast; the caller passes the encoded label.
     */
    public Boolean shareLabelIsValid(String value){

        if(value.length() >= Utils.MAX_SHARELABEL_LENGTH){
            SentryLogcatAdapter.w(TAG, "Change share label failed. Share label is too long");
            Toast.makeText(getContext(), R.string.error_sharelabel_too_long_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
