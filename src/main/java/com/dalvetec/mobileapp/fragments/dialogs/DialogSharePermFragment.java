/*
 * Shows one share member's permissions as checkboxes in an alert dialog and sends each toggle to
 * NativeApi as a JSON request. newInstance packs the member and share id into arguments, onCreate
 * reads them back, and onCreateDialog builds the views from them. Each toggle disables the
 * checkboxes through allsetEnabled(false) and passes a SharePermChangeCallback, which turns them
 * back on when the request ends or fails and shows errors inside the dialog. Any toggle sets
 * permChanged, and the close button reads it to decide whether to notify the listener that
 * setonDismissListener stored.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.models.SharePeople;
import com.dalvetec.mobileapp.models.UserConf;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSharePermFragment extends DialogFragment {
    private String TAG = getClass().getSimpleName();

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "sharepeople";
    private static final String ARG_PARAM2 = "shareid";
    /**
     * Set only in onCreate from the arguments; onCreateDialog reads it without a null check, so
     * the fragment needs to be created through newInstance.
     */
    private SharePeople msharepeople;
    private long mshareid;


    private AlertDialog mdialog;
    private CheckBox mViewCheck;
    private CheckBox mEditCheck;
    private CheckBox mInviteCheck;
    private CheckBox mSeeothersCheck;
    private Button mNagbutton;

    /**
     * Set to true whenever a listener builds a request, whatever the result, and never set back to
     * false; the close button notifies the listener only when it is true.
     */
    private boolean permChanged = false;
    /**
     * Implemented by the fragment that hosts the dialog, so it can reload the member list after
     * permissions change.
     */
    public interface onDismissListener {
        // call refresh or rerender where fragment is attached
        public void dismissClicked();
    }

    /**
     * Stays null until setonDismissListener gets a fragment that implements the interface.
     */
    private onDismissListener monDismissListener;

    public DialogSharePermFragment() {

    }

    /**
     * The member is stored as a Parcelable and the share id as a long, so a fragment the system
     * recreates gets both back in onCreate.
     */
    public static DialogSharePermFragment newInstance(SharePeople psharepeople, long shareid) {
        DialogSharePermFragment fragment = new DialogSharePermFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, psharepeople);
        args.putLong(ARG_PARAM2, shareid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            msharepeople = (SharePeople) getArguments().getParcelable(ARG_PARAM1);
            mshareid = getArguments().getLong(ARG_PARAM2);
        }
    }

    /**
     * Each checkbox field is null until onCreateDialog assigns it, so the checks let this run at
     * any time. Edit follows the plan too: with status true, plan id 1 leaves it disabled, while
     * plan id 2 enables it.
     */
    public void allsetEnabled(boolean status) {
        UserConf uConf = UserConf.getLatestInstance();
        // view permission is always granted and never editable
        if (mViewCheck != null) {
            mViewCheck.setEnabled(false);
        }
        if (mEditCheck != null) {
            mEditCheck.setEnabled(status&&uConf.getPlanId()>1);
        }
        if (mInviteCheck != null) {
            mInviteCheck.setEnabled(status);
        }
        if (mSeeothersCheck != null) {
            mSeeothersCheck.setEnabled(status);
        }
    }

    /**
     * If the fragment does not implement onDismissListener, the ClassCastException is caught and
     * logged, and the previous listener stays in place.
     */
    public void setonDismissListener(Fragment frag) {
        Log.d(TAG,"attach fragment ");
        try {
            monDismissListener = (onDismissListener) frag;
        } catch (ClassCastException e) {
            Log.d(TAG,"failed to cast fragment to dialogsharepermfragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because the AlertDialog gives the view its own container through
        // setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_perm_checkbox, null);
        View errMsg = v.findViewById(R.id.error_message);
        if (errMsg != null) {
            errMsg.setVisibility(View.GONE);
        }

        // Hide unused
        TextView prompt = (TextView) v.findViewById(R.id.dialog_share_perm_prompt);
        prompt.setVisibility(View.GONE);

        TextView usernameDisplay = (TextView) v.findViewById(R.id.dialog_share_perm_username);
        usernameDisplay.setText(msharepeople.getDisplayname());
        usernameDisplay.setVisibility(View.VISIBLE);

        View progress = v.findViewById(R.id.share_perm_spinner);
        progress.setVisibility(View.GONE);

        // Index 1 is edit, 2 is invite and 3 is see-others; index 0 is not read here because the
        // view box is always checked.
        boolean[] permArray = msharepeople.getPermissionsArray();
        UserConf uConf = UserConf.getLatestInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.dialog_change_perms_title)));
        builder.setNegativeButton(R.string.button_close, null);
        builder.setView(v);
        // Kept final so the listeners and callbacks below can capture it; mdialog keeps the same
        // reference on the fragment.
        final AlertDialog dialog = builder.create();
        mdialog = dialog;

        // handle visibility levels, etc.
        mViewCheck = (CheckBox) v.findViewById(R.id.view_checkbox);
        mViewCheck.setChecked(true);
        mViewCheck.setEnabled(false);

        mEditCheck = (CheckBox) v.findViewById(R.id.edit_checkbox);
        // The checked state is set before any listener is attached, so showing the stored value
        // never sends a request.
        mEditCheck.setChecked(permArray[1]);
        // On plan id 1 or lower, the stored edit state is shown but the box is disabled and gets
        // no listener, so it cannot be changed from here.
        if (uConf.getPlanId() <= 1) {
            mEditCheck.setEnabled(false);
            TextView editTitle = (TextView) v.findViewById(R.id.edit_title);
            editTitle.setText(getString(R.string.pref_shareperm_edit_nonpro));
        } else {
            mEditCheck.setEnabled(true);
            TextView editTitle = (TextView) v.findViewById(R.id.edit_title);
            editTitle.setText(getString(R.string.pref_shareperm_edit_pro));

            // Add in dialog listener
            mEditCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    permChanged = true;
                    // call nativeAPI permission change here
                    JSONObject jsonpayload = new JSONObject();
                    try {
                        jsonpayload.put("api_version", 1);
                        jsonpayload.put("servtime", System.currentTimeMillis());
                        jsonpayload.put("uniqid", msharepeople.getUniqid());
                        jsonpayload.put("share_id", mshareid);
                        jsonpayload.put("permission", "perUPLOAD");
                        // Sends the new state as a number: checking the box sends value 1 for
                        // perUPLOAD, and unchecking sends 0.
                        jsonpayload.put("value", isChecked?1:0);
                        allsetEnabled(false);
                        NativeApi.sharepermchange(jsonpayload, new SharePermChangeCallback(getContext(), dialog));
                    } catch (JSONException err) {
                        SentryLogcatAdapter.e(TAG, "JSON Error creating changepermission request", err);
                    }
                }
            });
        }

        mInviteCheck = (CheckBox) v.findViewById(R.id.invite_checkbox);
        // Only members whose status is exactly "Active" get the invite option; any other status
        // hides both its title and its checkbox.
        if (msharepeople.getStatus().equals("Active")) {
            // As with edit, the stored state is applied before the listener so it does not trigger
            // a request.
            mInviteCheck.setChecked(permArray[2]);
            // Add in dialog listener
            mInviteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        try {
                            permChanged = true;
                            // Granting invite goes through a different request. An invite password
                            // is fetched for this share and the member's public key, then sent
                            // with "50:" in front through sharepermAddInvite.
                            JSONObject invjson = NativeApi.shareGetInvitePassword(mshareid, msharepeople.getPubkey());
                            String enc_password = invjson.getString("enc_password");
                            JSONObject jsonpayload = new JSONObject();
                            jsonpayload.put("api_version", 1);
                            jsonpayload.put("servtime", System.currentTimeMillis());
                            jsonpayload.put("uniqid", msharepeople.getUniqid());
                            jsonpayload.put("share_id", mshareid);
                            jsonpayload.put("enc_password", "50:" + enc_password);
                            allsetEnabled(false);
                            NativeApi.sharepermAddInvite(jsonpayload, new SharePermChangeCallback(getContext(), dialog));
                        } catch (JSONException err) {
                            SentryLogcatAdapter.e(TAG, "JSON Error creating changepermission request", err);
                        }
                    } else {
                        // Here isChecked is always false, so revoking sends the generic change
                        // with perINVITE and value 0.
                        JSONObject jsonpayload = new JSONObject();
                        try {
                            permChanged = true;
                            jsonpayload.put("api_version", 1);
                            jsonpayload.put("servtime", System.currentTimeMillis());
                            jsonpayload.put("uniqid", msharepeople.getUniqid());
                            jsonpayload.put("share_id", mshareid);
                            jsonpayload.put("permission", "perINVITE");
                            jsonpayload.put("value", isChecked?1:0);
                            allsetEnabled(false);
                            NativeApi.sharepermchange(jsonpayload, new SharePermChangeCallback(getContext(), dialog));
                        } catch (JSONException err) {
                            SentryLogcatAdapter.e(TAG, "JSON Error creating changepermission request", err);
                        }
                    }
                }
            });
        } else
        {
            // Hide the invite option for members that are not active
            TextView invTitle = (TextView) v.findViewById(R.id.invite_title);
            invTitle.setVisibility(View.GONE);
            mInviteCheck.setVisibility(View.GONE);
        }
        mSeeothersCheck = (CheckBox) v.findViewById(R.id.seeothers_checkbox);
        // The stored state is applied before the listener is attached, so opening the dialog does
        // not send a change.
        mSeeothersCheck.setChecked(permArray[3]);
        // Add in dialog listener
        mSeeothersCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject jsonpayload = new JSONObject();
                try {
                    permChanged = true;
                    jsonpayload.put("api_version", 1);
                    jsonpayload.put("servtime", System.currentTimeMillis());
                    jsonpayload.put("uniqid", msharepeople.getUniqid());
                    jsonpayload.put("share_id", mshareid);
                    jsonpayload.put("permission", "perSEEOTHERS");
                    jsonpayload.put("value", isChecked?1:0);
                    allsetEnabled(false);
                    NativeApi.sharepermchange(jsonpayload, new SharePermChangeCallback(getContext(), dialog));
                } catch (JSONException err) {
                    SentryLogcatAdapter.e(TAG, "JSON Error creating changepermission request", err);
                }
            }
        });


        // AlertDialog creates its buttons only when shown, so show() must come before getButton or
        // the close button would be null.
        dialog.show();
        mNagbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (mNagbutton != null) {
            // Replacing the button's click handler takes over its default dismissal, which is why
            // cancel() is called here.
            mNagbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // call refresh or rerender, the attached fragment must implement this interface
                    if (monDismissListener != null && permChanged) {
                        monDismissListener.dismissClicked();
                    } else {
                        SentryLogcatAdapter.e(TAG, "monDismissListener is null");
                    }
                    dialog.cancel();
                }
            });
        } else {
            // Without the button the close handler cannot be attached, so the user sees a generic
            // error instead.
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        }

        // Touching outside would close the dialog without the close handler, so the host would not
        // hear about changes.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * An inner class, so it can call the fragment's allsetEnabled and getString and look up views
     * in the dialog it was built with.
     */
    private class SharePermChangeCallback extends NativeSimpleCallback {
        AlertDialog mDialog;

        SharePermChangeCallback(Context context, AlertDialog dialog) {
            super(context);
            mDialog = dialog;
        }

        @Override
        protected void onError(ErrCode error, String errMsg) {
            // An empty server message is replaced by a string that holds the error code, so the
            // user always sees something.
            if (errMsg.isEmpty()) {
                errMsg = getString(R.string.error_with_code, error.toString());
            }
            renderErrMsg(errMsg);
            // The checkboxes unlock again, so the user can undo the toggle or try once more.
            allsetEnabled(true);
        }

        @Override
        protected void renderErrMsg(String errMsg) {
            // The error section belongs to the dialog's inflated view; if it cannot be found, the
            // superclass's renderErrMsg handles the message instead.
            View errSection = mDialog.findViewById(R.id.error_message);
            if (errSection != null) {
                // Render error section
                errSection.setVisibility(View.VISIBLE);

                // turn off spinner when rendering error message
                View progressView = mDialog.findViewById(R.id.share_perm_spinner);
                progressView.setVisibility(View.GONE);

                TextView txtView = (TextView) errSection.findViewById(R.id.error_message_text);
                if (txtView != null) {
                    txtView.setText(errMsg);
                }
            } else {
                // Can't render inline, fall back to the default handling
                super.renderErrMsg(errMsg);
            }
        }


        @Override
        protected void onEnd(JSONObject result) throws JSONException {
            // Success only needs the spinner hidden; the checkbox already shows the new state
            // because the user changed it.
            View progressView = mDialog.findViewById(R.id.share_perm_spinner);
            progressView.setVisibility(View.GONE);
            // The checkboxes unlock again for the next toggle.
            allsetEnabled(true);

            // Only give feedback while the fragment is still attached
            if (getActivity() != null && isAdded()) {
                Toast.makeText(mContext, R.string.feedback_share_permchange_success, Toast.LENGTH_LONG).show();
            }
        }
    }
}
