/*
 * Shows a progress dialog while a shared-folder invitation is accepted or declined, and reports
 * the result. onCreateDialog builds the dialog from the arguments given to newInstance. When
 * accepting, it first checks the target folder for an item with the same name and stops with an
 * error if one exists. Otherwise, on first creation only, it sends the request through
 * NativeApi.shareAccpet with a ShareActionCallback that holds this dialog and this fragment.
 * performShareAction takes the reply, shows success or an error, and pops the support back stack
 * to the entry set through setHomeidentifier.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.callbacks.ShareActionCallback;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogShareActionFragment extends DialogFragment implements ShareActionCallback.ShareActionListener {
    private String TAG = this.getClass().getSimpleName();

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "pid";
    private static final String ARG_PARAM2 = "displayname";
    private static final String ARG_PARAM3 = "foldername";
    private static final String ARG_PARAM4 = "accept";
    private static final String ARG_PARAM5 = "uniqid";

    /**
     * Copied from the arguments in onCreate. mIsAccept is 1 to accept, and any other value
     * declines.
     */
    private long mPid;
    private String mDisplayname;
    private String mFoldername;
    private int mIsAccept;
    private long mUniqid;
    private Button NagetiveButton;
    /**
     * Back stack id to pop to after the action ends. It is set only through setHomeidentifier and
     * is not kept in the arguments, so it is 0 unless that setter ran on this instance.
     */
    private int mhomeFragmentIdentifier;


    // constructor
    public DialogShareActionFragment() {

    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment DialogShareActionFragment.
     */
    public static DialogShareActionFragment newInstance(long SyncPid, String displayName, String foldername, int isAccept, long uniqid) {
        // Packs all five values into the arguments bundle so they survive recreation of the
        // fragment.
        DialogShareActionFragment fragment = new DialogShareActionFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, SyncPid);
        args.putString(ARG_PARAM2, displayName);
        args.putString(ARG_PARAM3, foldername);
        args.putInt(ARG_PARAM4, isAccept);
        args.putLong(ARG_PARAM5, uniqid);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            mPid = getArguments().getLong(ARG_PARAM1);
            mDisplayname = getArguments().getString(ARG_PARAM2);
            mFoldername = getArguments().getString(ARG_PARAM3);
            mIsAccept = getArguments().getInt(ARG_PARAM4);
            mUniqid = getArguments().getLong(ARG_PARAM5);
        }
    }

    /**
     * Sets the back stack id that performShareAction pops to; it is read when the reply is
     * handled.
     */
    public void setHomeidentifier(int identifier){
        this.mhomeFragmentIdentifier = identifier;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View copytoView = getActivity().getLayoutInflater().inflate(R.layout.dialog_copyto, null);
        final View errorMessageView = copytoView.findViewById(R.id.error_message);

        // Hides the error message view
        if (errorMessageView != null) {
            errorMessageView.setVisibility(View.GONE);
        }
        TextView prompt = (TextView) copytoView.findViewById(R.id.dialog_copyto_prompt);
        // Reuses the copy-to layout and shows its spinner at once, with the accept or decline
        // title as the spinner message.
        copytoView.findViewById(R.id.copyto_spinner).setVisibility(View.VISIBLE);
        TextView CopytoSpinnerMsg = (TextView) copytoView.findViewById(R.id.copyto_spinner_msg);

                // Build the accept/decline progress dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                // The title and spinner text both follow mIsAccept: 1 uses the accept title, and
                // any other value uses the decline title.
                if (mIsAccept == 1) {
                    dialogBuilder.setTitle(String.format(getString(R.string.dialog_share_accept_title)));
                    CopytoSpinnerMsg.setText(String.format(getString(R.string.dialog_share_accept_title)));
                } else {
                    dialogBuilder.setTitle(String.format(getString(R.string.dialog_share_decline_title)));
                    CopytoSpinnerMsg.setText(String.format(getString(R.string.dialog_share_decline_title)));
                }

                // Only a Cancel button is set; it dismisses with the default behaviour until an
                // error branch replaces its listener.
                dialogBuilder.setNegativeButton(R.string.button_cancel, null);
                dialogBuilder.setView(copytoView);
                final AlertDialog finaldlg = dialogBuilder.create();
                // Shown here so that getButton can return the negative button in the error
                // branches.
                finaldlg.show();

                try {
                    // When accepting, check for a folder name conflict in the target directory
                    // and show an error if one is found.
                    int checkFileDoesExist = 0;
                    // When declining, the name check is skipped, checkFileDoesExist stays 0 and
                    // the request is sent. When accepting, the code loads the parent listing in
                    // name order and asks whether mFoldername is already there.
                    if (mIsAccept == 1) {
                        NativeApi.preloadListing(mPid, 0, NativeApi.ORDER_BY_NAME);
                        JSONObject res = NativeApi.filenameExist(mFoldername, mPid);
                        checkFileDoesExist = res.getInt("exists");
                    }

                    // A name clash ends the flow here: the spinner and prompt are hidden, the
                    // fixed English error text is set, and the button becomes Close, which only
                    // dismisses.
                    if (checkFileDoesExist > 0) {
                        final View errormsgView = copytoView.findViewById(R.id.error_message);
                        if (errormsgView != null) {
                            errormsgView.setVisibility(View.VISIBLE);
                            copytoView.findViewById(R.id.copyto_spinner).setVisibility(View.GONE);
                            copytoView.findViewById(R.id.dialog_copyto_prompt).setVisibility(View.GONE);
                            TextView errMsg = (TextView) errormsgView.findViewById(R.id.error_message_text);
                            if (errMsg != null){
                                errMsg.setText("A folder named " + mFoldername + " already exists. Please enter a new name.");
                            }
                            Button btn = finaldlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                            if (btn != null) {
                                btn.setText("Close");
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finaldlg.dismiss();
                                    }
                                });
                            }
                        }
                    } else if (savedInstanceState == null) {

                        // Send the accept/decline request for the share
                        JSONObject obj = new JSONObject();
                        // The body carries the accept flag, the share id, api_version 1, the
                        // current time in milliseconds, the folder and display names and the
                        // parent pid.
                        obj.put("accept", mIsAccept);
                        obj.put("uniqid", mUniqid);
                        obj.put("api_version", 1);
                        obj.put("servtime", System.currentTimeMillis());
                        obj.put("___enc_name", mFoldername);
                        obj.put("___displayname", mDisplayname);
                        obj.put("sync_pid", mPid);

                        // Pops the platform FragmentManager's back stack, not the support manager
                        // used in performShareAction, before the request goes out.
                        getActivity().getFragmentManager().popBackStack();
                        // The callback receives the context, the shown dialog and this fragment;
                        // this fragment's ShareActionListener method is performShareAction, which
                        // takes a reply and that dialog.
                        NativeApi.shareAccpet(obj, new ShareActionCallback(getContext(), finaldlg, this));
                    }
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "JSONException", e);
                }

        // Taps outside the dialog do not close it.
        finaldlg.setCanceledOnTouchOutside(false);

        return finaldlg;
    }

    @Override
    public void performShareAction(JSONObject res, AlertDialog finaldlg){
        // Reads errcode from the reply: 0 means success, and any other value shows the join or
        // decline error text. A reply without errcode throws JSONException, which is logged and
        // leaves the dialog unchanged.
        try {
            if (res.getInt("errcode") == 0) {
                if (mIsAccept == 1) {
                    Toast.makeText(getActivity(), "Joined shared folder successfully.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Declined successfully.", Toast.LENGTH_LONG).show();
                }
                // On success the dialog is dismissed, the support back stack is popped to the home
                // entry (flags 0 keeps that entry), and onBackPressed is then called on the
                // activity.
                finaldlg.dismiss();
                getActivity().getSupportFragmentManager().popBackStack(mhomeFragmentIdentifier, 0);
                getActivity().onBackPressed();
            } else {
                final View errormsgView = finaldlg.findViewById(R.id.error_message);
                if (errormsgView != null) {
                    errormsgView.setVisibility(View.VISIBLE);
                    finaldlg.findViewById(R.id.copyto_spinner).setVisibility(View.GONE);
                    finaldlg.findViewById(R.id.dialog_copyto_prompt).setVisibility(View.GONE);
                    TextView errMsg = (TextView) errormsgView.findViewById(R.id.error_message_text);
                    if (errMsg != null){
                        errMsg.setText((mIsAccept == 1) ? R.string.error_join_share : R.string.error_decline_share);
                    }
                    // The error button becomes Close and, besides dismissing, runs the same
                    // back-stack pop and back press as the success path.
                    Button btn = finaldlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (btn != null) {
                        btn.setText(R.string.button_close);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finaldlg.dismiss();
                                getActivity().getSupportFragmentManager().popBackStack(mhomeFragmentIdentifier, 0);
                                getActivity().onBackPressed();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Failed to perform share Action");
        }

    }

}
