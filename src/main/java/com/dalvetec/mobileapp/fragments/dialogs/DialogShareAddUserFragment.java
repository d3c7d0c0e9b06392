/*
 * Shows a dialog for inviting one user, by email, to a share, with an optional message of up to
 * 300 characters and a set of permissions picked in DialogShareAddUserPermFragment. The permission
 * labels start as Edit, View and See Others. The child dialog hands its list back through
 * shareAddUserPermdismissClicked, which also refreshes the button text. On Add, the email is
 * checked, and a JSON request is built from the ShareItem, the user's display name and the
 * permission flags, then sent with NativeApi.shareAddMember. The ShareAddUserCallback then shows
 * any error, or on success closes the dialog and tells the listener set with setonDismissListener.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission dialog's listener so it can register itself, through mSelf, as the
 * receiver of the edited permission list.
 */
public class DialogShareAddUserFragment extends DialogFragment implements DialogShareAddUserPermFragment.ShareAddUserPermDismissListener {
    private static final String ARG_PARAM1 = "shareitem";
    /**
     * Fixed order in which permission keys are written into the request; each key is sent with 1
     * when its label is in adduserPermission and 0 otherwise.
     */
    private static final String[] allpermissions = new String[]{"View", "Edit", "See Others"};

    private String TAG = getClass().getSimpleName();

    private TextInputEditText mUserEmail;
    private TextInputEditText mUserMsg;

    /**
     * Readable labels currently chosen; reassigned to whatever list the permission dialog hands
     * back, and read when the request is built.
     */
    private ArrayList<String> adduserPermission = new ArrayList<>();
    private TextView mSetPermissionButton;

    private ShareItem mshareitem;

    private AlertDialog mdialog;
    private UserConf mUserConf;

    /**
     * Kept so anonymous click listeners, where this means the listener itself, can register this
     * fragment with the permission dialog.
     */
    private DialogShareAddUserFragment mSelf;

    /**
     * Told with index 1 after a successful add; stays null when setonDismissListener was not
     * called or got a fragment that does not implement the interface.
     */
    private onShareAddDismissListener monDismissListener;
    public interface onShareAddDismissListener{
        public void ShareAddDismissClicked(int index);
    }

    /**
     * Passes the share through the arguments Bundle so onCreate can read it back, also when the
     * system recreates the fragment.
     */
    public static DialogShareAddUserFragment newInstance(ShareItem shareItem) {
        DialogShareAddUserFragment fragment = new DialogShareAddUserFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, shareItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mshareitem = getArguments().getParcelable(ARG_PARAM1);

        }
    }

    @Override
    public void shareAddUserPermdismissClicked(ArrayList<String> permissionList) {
        // Replaces the list rather than copying into it, so later reads use the list the
        // permission dialog returned; two labels show as, for example, "Edit, View".
        adduserPermission = permissionList;
        mSetPermissionButton.setText(TextUtils.join(", ", adduserPermission));
    }

    /**
     * A failed cast is only logged and leaves the previous listener in place.
     */
    public void setonDismissListener(Fragment fragment){
        Log.d(TAG, "attach fragment ");
        try {
            monDismissListener = (onShareAddDismissListener) fragment;
        } catch (ClassCastException e) {
            Log.d(TAG, "failed to cast fragment to dialogsharepermfragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_adduser, null);
        // Read once here; the Add click uses it for the self-invite check and the display name.
        mUserConf = UserConf.getLatestInstance();
        mSelf = this;
        View errorView = dialogView.findViewById(R.id.error_message);
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        View spinner = dialogView.findViewById(R.id.share_adduser_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }

        TextInputEditText inputET = dialogView.findViewById(R.id.shareadduser_email);
        // mutate() gives this background its own drawable state, so the tint does not spread to
        // other views that use the same drawable.
        inputET.getBackground().mutate().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        inputET.setMaxLines(1);
        mUserEmail = inputET;


        // Default permission set, shown before the user opens the permission dialog.
        adduserPermission.add("Edit");
        adduserPermission.add("View");
        adduserPermission.add("See Others");

        TextView permbutton = dialogView.findViewById(R.id.share_adduser_permissions_button);
        mSetPermissionButton = permbutton;


        permbutton.setText(TextUtils.join(", ", adduserPermission));
        permbutton.setTextColor(getResources().getColor(com.github.omadahealth.lollipin.lib.R.color.dark_gray));
        // The button and the title below both open the permission dialog with the current list and
        // register this fragment for the result.
        permbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogShareAddUserPermFragment perm = DialogShareAddUserPermFragment.newInstance(adduserPermission);
                perm.setonDismissListener(mSelf);
                perm.show(getActivity().getSupportFragmentManager(), "dialogaddusersetperm");
            }
        });

        TextView permtitle = dialogView.findViewById(R.id.share_adduser_permissions_title);

        permtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               DialogShareAddUserPermFragment perm = DialogShareAddUserPermFragment.newInstance(adduserPermission);
               perm.setonDismissListener(mSelf);
                perm.show(getActivity().getSupportFragmentManager(), "dialogaddusersetperm");
            }
        });

        TextInputEditText textMessage = dialogView.findViewById(R.id.share_adduser_msg);
        textMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});

        mUserMsg = textMessage;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.dialog_share_adduser_title)));
        // Null listeners here; the real handlers are attached to the buttons after show().
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_add_user, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        mdialog = dialog;
        // show() must come before getButton, which returns null until the dialog's buttons exist.
        dialog.show();

        Button nagbtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (nagbtn == null) {
            Toast.makeText(getContext(), R.string.error_unhandled,
                    Toast.LENGTH_SHORT).show();
        }else{
            nagbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        // Setting the button's own OnClickListener replaces AlertDialog's click handling, which
        // would dismiss the dialog, so an invalid email keeps the form open.
        Button posbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (posbutton == null) {
            Toast.makeText(getContext(), R.string.error_unhandled,
                    Toast.LENGTH_SHORT).show();
        } else {
                posbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String email = mUserEmail.getText().toString();
                        String usrMsg = mUserMsg.getText().toString();
                        // Falls back to the username when the display name is empty.
                        String disp = mUserConf.getDisplayName().isEmpty() ? mUserConf.getUsername() : mUserConf.getDisplayName();
                        String errorstr = "";
                        boolean iserror = false;
                        boolean isSelf = email.trim().equals(mUserConf.getUsername().trim());
                        // When choosing the message, a self-invite takes precedence, even for
                        // input that would also fail the email check.
                        if(isSelf || !isValidEmail(email)){
                            iserror = true;
                            errorstr = isSelf ? getString(R.string.dialog_share_adduser_yourselfemail_error) : getString(R.string.dialog_share_adduser_email_error);
                        }
                        if(iserror){
                            // The error alert's Close dismisses only the alert; the add dialog
                            // stays open for correction.
                            AlertDialog alerterr = new AlertDialog.Builder(getContext()).create();
                            alerterr.setTitle("Error");
                            alerterr.setMessage(errorstr);
                            alerterr.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alerterr.show();
                        }else {
                            try {
                                JSONObject data = new JSONObject();
                                data.put("api_version", 1);
                                data.put("servtime", System.currentTimeMillis());
                                data.put("share_id", mshareitem.getShare_id());
                                data.put("___pm_b64", usrMsg);
                                // The list always holds exactly the one address entered.
                                data.put("emaillist", new JSONArray().put(email));
                                data.put("displayname", disp);
                                data.put("sync_id", mshareitem.getSync_id());
                                JSONObject permsobj = new JSONObject();
                                // For example, with [View, See Others] chosen this yields
                                // perDOWNLOAD 1, perUPLOAD 0 and perSEEOTHERS 1.
                                for (String perm : allpermissions) {
                                    permsobj.put(readableTOPermission(perm), adduserPermission.contains(perm) ? 1 : 0);
                                }

                                data.put("permissions", permsobj);
                                // The spinner shows and both buttons are disabled, so the request
                                // cannot be sent twice or the dialog cancelled with Cancel while
                                // it runs; the callback closes the dialog afterwards.
                                spinner.setVisibility(View.VISIBLE);
                                posbutton.setEnabled(false);
                                nagbtn.setEnabled(false);
                                NativeApi.shareAddMember(data, mshareitem.getShare_id(), new ShareAddUserCallback(getContext(), mdialog));
                            } catch (JSONException e) {
                                SentryLogcatAdapter.e(TAG, "Error creating share add user request", e);
                                return;
                            }
                        }
                    }
                });
        }
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Maps readable labels, ignoring case, to the request's permission keys; Invite has a key too,
     * and any other label yields an empty string.
     */
    public String readableTOPermission(String permission){
       if(permission.equalsIgnoreCase("View")){
            return "perDOWNLOAD";
       }else if(permission.equalsIgnoreCase("Edit")){
            return "perUPLOAD";
       }else if(permission.equalsIgnoreCase("See Others")){
           return "perSEEOTHERS";
       }else if(permission.equalsIgnoreCase("Invite")){
           return "perINVITE";
       }

       return "";
    }

    /**
     * Routes the shareAddMember result back into this dialog: errors are shown to the user, and
     * success closes the dialog and notifies the listener.
     */
    private class ShareAddUserCallback extends NativeSimpleCallback {

        /**
         * The add dialog, which this callback closes on success or on error.
         */
        AlertDialog mDialog;
        ShareAddUserCallback(Context appContext, AlertDialog dialog) {
            super(appContext);
            mDialog = dialog;
        }

        @Override
        protected void onError(ErrCode errorCode, String message) {
            Log.d(TAG, "add user on error is called");
           // An empty message is replaced by the generic text carrying the error code.
           renderErrMsg(message.isEmpty() ? getString(R.string.error_with_code, errorCode.toString()): message);
        }


        @Override
        protected void onError(ErrCode errorCode, String message, String errorDetail){
            renderErrCodeAndErrMsg(errorCode, message, errorDetail);
        }

        @Override
        protected void renderErrMsg(String e) {
            AlertDialog alerterr = new AlertDialog.Builder(getContext()).create();
            alerterr.setTitle("Error");
            alerterr.setMessage(e);
            alerterr.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mDialog.dismiss();
                }
            });
            alerterr.show();
        }

        @Override
        protected void renderErrCodeAndErrMsg(ErrCode errorCode, String message, String errorDetail){
            // The add dialog is dismissed first when still showing; the error detail is then shown
            // by Utils.showCrossRegionInviteError.
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
            Utils.showCrossRegionInviteError(getContext(), errorDetail);

        }

        @Override
        protected void onEnd(JSONObject response) throws JSONException {
            // The spinner is hidden even when the fragment is no longer attached; dismissing and
            // notifying happen only while it is attached.
            mDialog.findViewById(R.id.share_adduser_spinner).setVisibility(View.GONE);
            if (getActivity() != null && isAdded()) {
                mDialog.dismiss();
                if(monDismissListener != null) {
                    monDismissListener.ShareAddDismissClicked(1);
                }
            }
        }
    }
    /**
     * Empty or null input is rejected before the whole string is matched against Android's
     * EMAIL_ADDRESS pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
