/*
 * Lets the user change the permission labels for a pending invite, and hands the edited list to a
 * ShareAddUserPermDismissListener when Set is pressed. The list arrives through the arguments
 * Bundle. The Edit and See Others checkboxes add or remove their labels as they are toggled, while
 * View is shown checked and locked and Invite is hidden. Whether Edit can be changed depends on
 * the user's plan id from UserConf.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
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

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.UserConf;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

public class DialogShareAddUserPermFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "permissionList";
    private String TAG = getClass().getSimpleName();

    /**
     * Receives the edited label list when Set is pressed.
     */
    public interface ShareAddUserPermDismissListener{
        public void shareAddUserPermdismissClicked(ArrayList<String> permissionList);
    }


    private Button mNagbutton;

    private CheckBox mViewCheck;
    private CheckBox mEditCheck;
    private CheckBox mInviteCheck;
    private CheckBox mSeeothersCheck;

    /**
     * Labels such as "Edit" and "See Others"; the checkbox listeners change this list in place,
     * and the same list is handed to the listener.
     */
    private ArrayList<String> mPermissionList;

    private AlertDialog mdialog;

    private ShareAddUserPermDismissListener monDismissListener;
    /**
     * The list travels in the arguments Bundle and is read back in onCreate.
     */
    public static DialogShareAddUserPermFragment newInstance(ArrayList<String> permissionList) {
        DialogShareAddUserPermFragment fragment = new DialogShareAddUserPermFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PARAM1, permissionList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPermissionList = getArguments().getStringArrayList(ARG_PARAM1);
        }
    }

    /**
     * A fragment that does not implement ShareAddUserPermDismissListener is only logged and leaves
     * the previous listener in place.
     */
    public void setonDismissListener(Fragment fragment){
        Log.d(TAG, "attach fragment ");
        try {
            monDismissListener = (ShareAddUserPermDismissListener) fragment;
        } catch (ClassCastException e) {
            Log.d(TAG, "failed to cast fragment to dialogsharepermfragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_perm_checkbox, null);
        View errorView = dialogView.findViewById(R.id.error_message);
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        TextView ptv = (TextView) dialogView.findViewById(R.id.dialog_share_perm_prompt);
        View spinner = dialogView.findViewById(R.id.share_perm_spinner);
        spinner.setVisibility(View.GONE);
        TextView unameTV = (TextView) dialogView.findViewById(R.id.dialog_share_perm_username);
        unameTV.setVisibility(View.GONE);

        UserConf userConf = UserConf.getLatestInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.dialog_change_perms_title)));
        // The only button is the negative one, labelled Set; its handler is attached after show().
        builder.setNegativeButton(R.string.button_set, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        mdialog = dialog;

        CheckBox viewcheck = dialogView.findViewById(R.id.view_checkbox);
        mViewCheck = viewcheck;
        // View is always shown as granted and cannot be unchecked; this dialog never adds it to or
        // removes it from the list.
        viewcheck.setChecked(true);
        viewcheck.setEnabled(false);


        CheckBox editcheck = dialogView.findViewById(R.id.edit_checkbox);
        mEditCheck = editcheck;
        int planid = userConf.getPlanId();
        // Plan ids above 1 may toggle Edit; on plan 1, for example, Edit shows checked and locked
        // and the list is left as it came.
        if(planid > 1){
            editcheck.setEnabled(true);
            // The checked state is set before the listener is attached, so this initial setChecked
            // does not change the list.
            editcheck.setChecked(mPermissionList.contains("Edit") ? true : false );

            editcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The contains checks keep each label in the list at most once.
                    if(isChecked && !mPermissionList.contains("Edit")){
                        mPermissionList.add("Edit");
                    }else if(!isChecked && mPermissionList.contains("Edit")){
                        mPermissionList.remove("Edit");
                    }
                }
            });

        }else{
            editcheck.setChecked(true);
            editcheck.setEnabled(false);
        }

        CheckBox invitecheck = dialogView.findViewById(R.id.invite_checkbox);
        TextView tinvite = dialogView.findViewById(R.id.invite_title);
        mInviteCheck = invitecheck;
        // Invite is hidden, so this dialog never adds its label.
        invitecheck.setVisibility(View.GONE);
        tinvite.setVisibility(View.GONE);

        CheckBox seeotherscheck = dialogView.findViewById(R.id.seeothers_checkbox);
        mSeeothersCheck = seeotherscheck;
        // Unlike Edit, See Others can be toggled on any plan.
        seeotherscheck.setChecked(mPermissionList.contains("See Others") ? true : false);

        seeotherscheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked && !mPermissionList.contains("See Others")) {
                    mPermissionList.add("See Others");
                }else if(!isChecked && mPermissionList.contains("See Others") ){
                    mPermissionList.remove("See Others");
                }
            }
        });


        // show() comes before getButton, which returns null until the buttons exist.
        dialog.show();

        Button nagbtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        mNagbutton = nagbtn;
        if (nagbtn == null) {
            Toast.makeText(getContext(), R.string.error_unhandled,
                    Toast.LENGTH_SHORT).show();
        }else{
            // Replacing the button's click handler leaves the closing to the cancel() below, which
            // runs after the list is handed over.
            nagbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(monDismissListener != null){
                        monDismissListener.shareAddUserPermdismissClicked(mPermissionList);
                    }else {
                        // Without a listener only an error is logged, and the dialog still closes.
                        SentryLogcatAdapter.e(TAG, "monDismissListener is null");
                    }
                    dialog.cancel();
                }
            });
        }

        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
