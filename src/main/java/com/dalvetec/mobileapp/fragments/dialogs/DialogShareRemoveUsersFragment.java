/*
 * Shows a dialog that lists a share's members with one checkbox each, plus a remote-wipe checkbox,
 * and sends a native request to remove the checked members. Checking or unchecking a member moves
 * it between userRemoved and userRemains, and the red remove button is enabled only while
 * userRemoved is non-empty. Pressing remove builds a JSON command from both lists and the share
 * item, then asks for confirmation in a second dialog. Confirming adds the purge flag and calls
 * NativeApi.shareRemoveUsers with a ShareRemoveUsersCallback. On success the callback closes the
 * dialog and reports code 1 to the listener set through setonDismissListener; on failure it shows
 * an error dialog.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.SharePeople;
import com.dalvetec.mobileapp.models.UserConf;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Fragment to return dialog box to remove users from a share
public class DialogShareRemoveUsersFragment extends DialogFragment{
    /**
     * Bundle key under which newInstance stores the ShareItem and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "shareitem";
    private static final String ARG_PARAM2 = "shareid";
    private String TAG = this.getClass().getSimpleName();
    /**
     * Source of the people list, share id, sequence, salt and iteration count; onCreateDialog
     * dereferences it without a null check, so the fragment needs arguments from newInstance.
     */
    private ShareItem mshareItem;
    private Button mRemoveUsersButton;
    /**
     * Stays null unless setonDismissListener receives a fragment that implements
     * shareRemoveUsersDissmiss; while null, a successful removal only closes the dialog.
     */
    private shareRemoveUsersDissmiss monDismissListener;
    /**
     * Together with userRemains this splits the share's people in two; both lists are created at
     * the end of onCreateDialog and then changed only by the member checkboxes.
     */
    private ArrayList<SharePeople> userRemoved;
    private ArrayList<SharePeople> userRemains;
    private AlertDialog mdialog;
    /**
     * Starts true and is mirrored by the remote-wipe checkbox; it becomes the "purge" value only
     * when the user confirms.
     */
    private Boolean mRemoteWipe = true;
    /**
     * Implemented by the host fragment; ShareRemoveUsersCallback.onEnd calls it with 1 after the
     * native removal finishes.
     */
    public  interface shareRemoveUsersDissmiss{
        void shareRemoveUsersdismissClicked(int code);
    }

    public DialogShareRemoveUsersFragment(){
    }
    public static DialogShareRemoveUsersFragment newInstance(ShareItem shareItem){
        DialogShareRemoveUsersFragment fragment = new DialogShareRemoveUsersFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, shareItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mshareItem = getArguments().getParcelable(ARG_PARAM1);
        }

    }


    /**
     * A failed cast is only logged and leaves the listener unchanged, so the dialog still works
     * but sends no success notice.
     */
    public void setonDismissListener(Fragment context) {
        Log.d(TAG, "attach fragment ");
        try {
            monDismissListener = (shareRemoveUsersDissmiss) context;
        } catch (ClassCastException e) {
            Log.d(TAG , "failed to cast fragment to dialogshareremoveusers");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_removeusers, null);

        View errorView = rootView.findViewById(R.id.error_message);
        if (errorView != null ){
            errorView.setVisibility(View.GONE);
        }
        TextView mprompttext = rootView.findViewById(R.id.dialog_share_removeuser_prompt);
        final View spinner = rootView.findViewById(R.id.share_removeuser_spinner);
        spinner.setVisibility(View.GONE);
        UserConf userConf =  UserConf.getLatestInstance();
        ArrayList<SharePeople> originalpeopleList = mshareItem.getPeopleList();
        // Appends member rows and the remote-wipe row to the inflated root, so the layout's root
        // must be a LinearLayout for this cast.
        addcheckbox((LinearLayout) rootView, originalpeopleList);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.dialog_removeusers_title)));

        // Both buttons get null listeners here; their real click handlers are set after show().
        builder.setNegativeButton(R.string.button_close,null);
        builder.setPositiveButton(R.string.button_remove_shareusers, null);
        builder.setView(rootView);

        final AlertDialog mdialog  = builder.create();
        this.mdialog = mdialog;
        // AlertDialog creates its buttons only when shown, so getButton would return null before
        // this call. Setting click listeners on those buttons afterwards replaces the builder's
        // default handler, which would otherwise close the dialog on every press.
        mdialog.show();
        //***********************Cancel Button , dismiss dialog**********************
        Button mcloseButton = mdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (mcloseButton == null){
                Toast.makeText(getContext(),R.string.error_unhandled, Toast.LENGTH_SHORT).show();

            }else{
                mcloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mdialog.cancel();

                    }
                });

            }
        //***********************Remove Button , confirm and remove the selected users**********************
        Button mRenameButton = mdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Kept so the confirm handler can disable Close while the removal request runs.
        final Button closebtn = mdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        mRemoveUsersButton = mRenameButton;
        mRemoveUsersButton.setTextColor(Color.RED);
        // Stays disabled until a member checkbox is ticked, because there is nothing to remove
        // yet.
        mRemoveUsersButton.setEnabled(false);

        if (mRenameButton == null){

            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        }else{
            mRenameButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    for ( SharePeople u:userRemains) {
                        Log.d(TAG, "remained user " + u.getDisplayname());
                    }
                    for ( SharePeople u:userRemoved) {
                        Log.d(TAG, "removed user " + u.getDisplayname());
                    }
                    // With no member selected, the dialog just closes and no request is built.
                    if ( userRemoved.size() == 0){
                        mdialog.cancel();
                        return;
                    }
                    try {
                        // One entry per member who stays, carrying the share id, sequence, pubkey
                        // table index and key, so the native side knows whose keys remain.
                        final JSONArray pubkeysinput = new JSONArray();
                        for ( SharePeople u:userRemains) {
                            JSONObject pubkeyobject = new JSONObject();
                            pubkeyobject.put("share_id", mshareItem.getShare_id());
                            pubkeyobject.put("share_sequence", mshareItem.getShare_sequence());
                            pubkeyobject.put("id", u.getPubkey_id()); // the index of share pubkey table
                            pubkeyobject.put("key", u.getPubkey());   // the key string from share pubkey table
                            pubkeysinput.put(pubkeyobject);
                        }
                        final JSONArray removeobject = new JSONArray();
                        for (SharePeople u:userRemoved){
                            removeobject.put( u.getUniqid());
                        }
                    // Example: for members A (owner), B and C with only C ticked, pubkeysinput
                    // holds entries for A and B, and removed_user holds C's uniqid.
                    final JSONObject cmdin = new JSONObject();
                    cmdin.put("pubkeysinput",pubkeysinput);
                    cmdin.put("removed_user",removeobject);
                    cmdin.put("share_id",mshareItem.getShare_id());
                    cmdin.put("salt", mshareItem.getSalt());
                    cmdin.put("iterations", mshareItem.getIteration());

                    // A second dialog asks for confirmation. Its neutral Cancel closes only this
                    // confirmation, so the selection in the main dialog is kept.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    AlertDialog commfirm = builder.create();
                    commfirm.setTitle("Remove Users");
                    commfirm.setMessage(getString(R.string.dialog_share_removeuser_warnning));
                    commfirm.setButton(AlertDialog.BUTTON_NEUTRAL,getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    });
                    commfirm.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_removeusers_remote_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Purge is read at confirmation time, so the remote-wipe checkbox
                                // can be changed at any point before this press.
                                cmdin.put("purge",(mRemoteWipe ? 1 : 0));
                                // Both main-dialog buttons are disabled so a second request cannot
                                // be sent while this one is pending. The main dialog stays open
                                // until the callback closes it.
                                mRemoveUsersButton.setEnabled(false);
                                closebtn.setEnabled(false);
                                NativeApi.shareRemoveUsers(cmdin, new ShareRemoveUsersCallback(getContext(), mdialog));
                            } catch (JSONException e) {
                                SentryLogcatAdapter.e(TAG, "Error running remove user", e);
                            }
                            spinner.setVisibility(View.VISIBLE);
                        }
                    });

                    commfirm.show();
                    // The confirming button is shown in red, like the remove button.
                    commfirm.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
                    commfirm.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);


                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "Error creating share remove user request", e);
                }

            }
            });
        }

        // Stops a tap outside the dialog from discarding the selection.
        mdialog.setCanceledOnTouchOutside(false);
        // initialise the member lists
        userRemoved = new ArrayList<>();
        // A copy, so moving members between the lists never changes the share item's own list. The
        // checkboxes were added earlier, but their listeners run only on user taps, after these
        // lists exist.
        userRemains = new ArrayList<>( mshareItem.getPeopleList() );
        return mdialog;
    }

    private void addcheckbox(LinearLayout v, final ArrayList<SharePeople> pubkeysList){
        final ArrayList<SharePeople> originalpeopleList = mshareItem.getPeopleList();
        // Adds one horizontal row per share member: a checkbox cell with weight 5 and a name cell
        // with weight 1.
        for (int i = 0; i<originalpeopleList.size(); i++){
            final SharePeople people = originalpeopleList.get(i);
            LinearLayout innerl = new LinearLayout(getContext());
            LinearLayout.LayoutParams genL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            innerl.setLayoutParams(genL);
            innerl.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout innerboxLL = new LinearLayout(getContext());
            LinearLayout.LayoutParams innerboxLLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            innerboxLLL.weight = 5;
            innerboxLLL.setMargins(20,10, 20, 10);
            innerboxLL.setLayoutParams(innerboxLLL);
            innerboxLL.setGravity(Gravity.LEFT);
            CheckBox boxName = new CheckBox(getContext());
            // The owner's checkbox is disabled, so the owner cannot be ticked, stays in
            // userRemains and is always part of pubkeysinput.
            boxName.setEnabled(!people.isOwner());
            boxName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking moves the person from remains to removed. The contains check keeps
                    // the person from being listed twice.
                    if (isChecked && !userRemoved.contains(people)){
                        userRemoved.add(people);
                        userRemains.remove(people);
                        if ( userRemoved.size() == 0 ){
                            return;
                        }
                        // At least one member is now selected, so removal can proceed.
                        mRemoveUsersButton.setEnabled(true);
                    } else if ( !isChecked && !(userRemains.contains("Invite")) ){
                        // Unticking moves the person back to remains. Once nobody is left in
                        // removed, the remove button is disabled again.
                        userRemains.add(people);
                        userRemoved.remove(people);
                        if ( userRemoved.size() == 0 ){
                            mRemoveUsersButton.setEnabled(false);
                        }
                    }

                }
            });
            innerboxLL.addView(boxName);
            innerl.addView(innerboxLL);

            // text view for recipient name
            TextView tv = new TextView(getContext());
            // The owner's row is labelled "You"; every other row shows the display name.
            String peopleName = (people.isOwner()? "You" : people.getDisplayname());
            tv.setText(peopleName);
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            textViewParams.weight =1;
            textViewParams.setMargins(20,10, 20, 10);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setLayoutParams(textViewParams);
            innerl.addView(tv);

            v.addView(innerl);
        }
        // Adds a last row for the remote-wipe option, with a larger top margin (100) to set it
        // apart from the member rows.
        LinearLayout innerl = new LinearLayout(getContext());
        LinearLayout.LayoutParams genL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        innerl.setLayoutParams(genL);
        innerl.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout innerboxLL = new LinearLayout(getContext());
        LinearLayout.LayoutParams innerboxLLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        innerboxLLL.weight = 5;
        innerboxLLL.setMargins(20,100, 20, 10);
        innerboxLL.setLayoutParams(innerboxLLL);
        innerboxLL.setGravity(Gravity.LEFT);
        final CheckBox boxName = new CheckBox(getContext());
        // Starts from the field's current value, which is true on first display.
        boxName.setChecked(mRemoteWipe);
        boxName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    mRemoteWipe = true;
                } else if ( !isChecked ){
                    mRemoteWipe = false;
                }
            }
        });
        innerboxLL.addView(boxName);
        innerl.addView(innerboxLL);
        // label for the remote wipe option
        TextView tv = new TextView(getContext());
        tv.setText(R.string.dialog_removeusers_remote_wipe);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textViewParams.weight =1;
        textViewParams.setMargins(20,100, 20, 10);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(textViewParams);
        innerl.addView(tv);
        v.addView(innerl);
    }
    /**
     * Handles the result of NativeApi.shareRemoveUsers for this dialog. It holds the main
     * AlertDialog so that both error and success paths can close it.
     */
    private class ShareRemoveUsersCallback extends NativeSimpleCallback
    {
        AlertDialog mDialog;
        ShareRemoveUsersCallback(Context context, AlertDialog dialog){
            super(context);
            mDialog = dialog;
        }
        @Override
        protected void onError(ErrCode code, String msg)
        {
            // An empty message is replaced by a generic text that contains the error code.
            renderErrMsg(msg.isEmpty() ? getString(R.string.error_with_code, code.toString()) : msg);
        }
        @Override
        protected void renderErrMsg(String errMsg)
        {
            // Shows the error in its own dialog. Its Close button dismisses the error dialog and
            // the main dialog, so the user must reopen the dialog to try again.
            AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
            dialog.setTitle("Error");
            dialog.setMessage(errMsg);
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                    ShareRemoveUsersCallback.this.mDialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        protected void onEnd(JSONObject message)throws JSONException
        {
            // If the fragment is no longer attached, the result is dropped: the dialog is not
            // dismissed here and the listener is not notified.
            if (getActivity() == null || !isAdded()) return;
            mDialog.dismiss();
            if (monDismissListener != null) {
                // Code 1 tells the host fragment that the removal finished.
                monDismissListener.shareRemoveUsersdismissClicked(1);
            }

        }

    }

}
