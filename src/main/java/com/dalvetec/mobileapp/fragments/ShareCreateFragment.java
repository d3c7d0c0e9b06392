/*
 * Builds and submits a request to share one path, shown as a preference screen of editable label,
 * message, display name, permissions and invited emails. onCreatePreferences loads the screen,
 * seeds mShareCreatRequest with defaults, and registers a change listener that copies each
 * committed edit into that JSON. It also starts a share check whose response arrives in
 * performShareAction. When the host activity calls sharecreate, the request is validated, copied,
 * extended with emails, permissions and path data, and sent through NativeApi.shareCreate.
 * ShareCreateCallback then closes the progress dialog, triggers a dirty run and navigates back.
 * sharecreate depends on onCreatePreferences having seeded the JSON keys; without them its
 * getString calls throw and the request is never sent.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.ShareCreateActivity;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.callbacks.ShareActionCallback;
import com.dalvetec.mobileapp.fragments.dialogs.DialogShareAddUserPermFragment;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.EncTaskService;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareCreateFragment extends PreferenceFragmentCompat
                                 implements DialogShareAddUserPermFragment.ShareAddUserPermDismissListener,
                                 ShareActionCallback.ShareActionListener,
                                 ShareCreateActivity.ShareCreate {

    /** Fragment constants */
    private static final String[] allpermissions =
            new String[]{"View", "Edit", "Invite", "See Others"};
    private String TAG = getClass().getSimpleName();
    /**
     * Set in onCreate so the anonymous click listener can hand the fragment itself to the
     * permission dialog, since "this" inside that listener is the listener.
     */
    private ShareCreateFragment mSelf;
    private UserConf mUserConf;
    /** member variables */
    private Preference mPref_permissions;
    private PreferenceCategory mPreferenceCategoryAction;
    private PreferenceScreen mPreferenceScreen;
    private PreferenceCategory mpreferenceCategoryUsers;
    private WebPath mwebpath;
    /**
     * Holds only the user-editable fields "___label", "___pm_b64" and "display_name". It is seeded
     * in onCreatePreferences and overwritten by mPrefChangeListener; sharecreate works on a copy.
     */
    private JSONObject mShareCreatRequest = new JSONObject();
    /**
     * Readable names of the permissions currently granted; replaced as a whole when the permission
     * dialog reports back.
     */
    private ArrayList<String> userPermission = new ArrayList<String>();
    /**
     * Invited emails in the order added, kept one-to-one with the rows in mpreferenceCategoryUsers
     * by addUser and each row's click handler.
     */
    private ArrayList<String> mUsersEmails = new ArrayList<String>();
    private shareCreateDismissListener monDismissListener;
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new
    SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The casts below assume the three handled keys are EditTextPreferences; any other key
            // skips the switch and leaves Pref untouched.
            Preference Pref = findPreference(key);
            FragmentActivity activity = getActivity();
            // getString in the message case needs an attached fragment, so a change arriving while
            // detached is only logged.
            if (isAdded() == false || activity == null) {
                SentryLogcatAdapter.e(TAG, "Activity is not attached.");
                return;
            }
            try {
                Log.d(TAG, "onshared pref change for " + key);
                switch (key) {
                    /**
                     *  Set the text and Summary
                     */
                    case "pref_share_displayname":
                        // A null text means nothing was committed, so neither the summary nor the
                        // request is changed.
                        if (((EditTextPreference) Pref).getText() != null) {
                            Pref.setSummary(((EditTextPreference) Pref).getText());
                            mShareCreatRequest.put("display_name", ((EditTextPreference)
                                                    Pref).getText());
                        }
                        break;
                    case "pref_share_label":
                        if (((EditTextPreference) Pref).getText() != null) {
                            Pref.setSummary(((EditTextPreference) Pref).getText());
                            mShareCreatRequest.put("___label", ((EditTextPreference)
                                                    Pref).getText());
                        }
                        break;
                    case "pref_share_msg":
                        if (((EditTextPreference) Pref).getText() != null) {
                            String shareMessage = ((EditTextPreference) Pref).getText();
                            // An empty message shows the hint as the summary and clears the title,
                            // so the row reads like an empty input field; otherwise the title
                            // names the field and the summary shows the text.
                            Pref.setSummary(shareMessage.isEmpty() ?
                                    getString(R.string.pref_share_msg_hint) : shareMessage);
                            Pref.setTitle(shareMessage.isEmpty() ?
                                    "" : getString(R.string.pref_share_msg) );
                            // The message is stored exactly as typed; nothing in this method
                            // encodes it.
                            mShareCreatRequest.put("___pm_b64", ((EditTextPreference)
                                                    Pref).getText());
                        }
                        break;
                }
                Log.d(TAG, "OnSharedPreferenceChangeListener : " + key);
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "JSON exception setting value for " + key, e);
            }
        }

    };

    /**
     * Methods related to implementing interfaces
     */
    @Override
    public void shareAddUserPermdismissClicked(ArrayList<String> newpermission) {
        // The dialog received userPermission when it opened; its result replaces the reference,
        // and the summary is rebuilt, e.g. "View, Edit".
        userPermission = newpermission;
        mPref_permissions.setSummary(TextUtils.join(", ", newpermission));
    }

    /**
    * called when a response is sent back when creating a share request.
    */
    @Override
    public void performShareAction(JSONObject shareaction_req, AlertDialog alertdialog) {
        String errorMessage = "";

        try {
            boolean error = false;
            // The code comes from the share check started in onCreatePreferences. A missing
            // "errcode" throws and is only logged, so no dialog appears. Zero is success; one
            // specific code picks the limit message; every other value picks the generic message.
            switch (shareaction_req.getInt("errcode")) {
                case 8027:
                    error = true;
                    errorMessage = getString(R.string.error_sharecreate_limit);
                    break;
                case 0:
                    break;
                default:
                    error = true;
                    errorMessage = getString(R.string.error_sharecreate);
            }
            if (error) {
                androidx.appcompat.app.AlertDialog alertDialogErr =
                        new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                alertDialogErr.setTitle("Error");
                alertDialogErr.setMessage(errorMessage);
                // Close dismisses the dialog and then backs out of the screen. getActivity is
                // checked because the fragment may have detached while the dialog was open.
                alertDialogErr.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //end dialog
                                dialog.dismiss();
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            }
                        });
                // Outside taps cannot dismiss it, so the only way out is Close, which also leaves
                // the screen.
                alertDialogErr.setCanceledOnTouchOutside(false);
                alertDialogErr.show();
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Failed to perform share Action");
        }
    }

    /**
    * called when the user clicks create from Sharecreateactivity. Creates a json with
    * create share request
    */
    @Override
    public void sharecreate() {
        String errorMessage = "";
        // Later checks overwrite errorMessage, so the dialog shows the last failure found. For
        // example, no emails plus an empty label shows the label message. The label, length and
        // display-name checks form one else-if chain, so at most one of them sets a message.
        boolean error = false;
        if (mUsersEmails.size() == 0) {
            errorMessage = getString(R.string.pref_share_emailmissing);
            error = true;
        }

        try {
            // Throws if onCreatePreferences never seeded the key, for example when UserConf was
            // null. error is then set, and the dialog shows the email message or an empty one.
            String label = mShareCreatRequest.getString("___label");

            // The length limit is applied to the string returned by Utils.base64EncodedString, not
            // to the raw label. That helper also shows a toast, so a long label produces both a
            // toast and this dialog.
            if (label.isEmpty()) {
                errorMessage = getString(R.string.error_sharereq_label_missing);
                error = true;
            } else if (!shareLabelIsTooLong(Utils.base64EncodedString(label))) {
                // shareLabelIsTooLong returns false when the label exceeds the limit
                errorMessage = getString(R.string.error_sharelabel_too_long_error);
                error = true;
            } else if (mShareCreatRequest.getString("display_name").isEmpty()) {
                errorMessage = getString(R.string.error_sharereq_displayname_missing);
                error = true;
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error creating share create request", e);
            error = true;
        }

        if (error) {
            androidx.appcompat.app.AlertDialog alertDialogErr =
                    new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
            alertDialogErr.setTitle("Error");
            alertDialogErr.setMessage(errorMessage);
            // Close only dismisses, leaving the user on the screen to fix the input.
            alertDialogErr.setButton(DialogInterface.BUTTON_NEUTRAL, "Close",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //end dialog
                    dialog.dismiss();
                }
            });

            alertDialogErr.show();

        } else {

            try {
                // Copying through toString gives an independent object, so none of the keys added
                // below ever lands in mShareCreatRequest.
                JSONObject paramsToPass = new JSONObject(mShareCreatRequest.toString());
                paramsToPass.put("emaillist", new JSONArray(mUsersEmails));
                paramsToPass.put("api_version", 1);
                // Device clock in milliseconds since the epoch.
                paramsToPass.put("servtime", System.currentTimeMillis());
                paramsToPass.put("___enc_name", mwebpath.getName());
                paramsToPass.put("sync_id", mwebpath.getSyncId());
                JSONObject perm = new JSONObject();

                // Every readable name gets a key with 1 or 0. With the defaults Edit, View and See
                // Others this gives perDOWNLOAD 1, perUPLOAD 1, perINVITE 0 and perSEEOTHERS 1.
                for (String perms : allpermissions) {
                    perm.put(readableTOPermission(perms), userPermission.contains(perms) ? 1 : 0);
                }
                paramsToPass.put("permissions", perm);

            // An indeterminate dialog that ShareCreateCallback dismisses in onEnd or in its error
            // paths.
            ProgressDialog MprogressDialog = ProgressDialog.show(getContext(),
                    "", "Creating Share...", true);
            // The callback is an inner class, so it reaches this fragment's context, activity and
            // fragment manager.
            NativeApi.shareCreate(paramsToPass, new ShareCreateCallback(getContext(),
                                                MprogressDialog));
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error creating share create request", e);
            }
        }
    }

    /**
     * Static helper method to create a new fragment and pass it the necessary Arguments
     * webpath specifies which path to share.
     */
    public static ShareCreateFragment newInstance(WebPath webpath) {
        ShareCreateFragment fragment = new ShareCreateFragment();

        Bundle args = new Bundle();
        // Arguments are kept by the framework, so the path is restored when the fragment is
        // recreated.
        args.putParcelable("webpath", webpath);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     *  Callback methods. see {@link Fragment}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the host activity's floating button and clears its handler while this screen is
        // shown. This assumes the fragment is attached to an activity during onCreate.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(null);
        }

        mSelf = this;
        mUserConf = UserConf.getLatestInstance();
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     *  Callback methods. see {@link Fragment}
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        mUserConf = UserConf.getLatestInstance();
        if (getArguments() != null) {
            mwebpath = getArguments().getParcelable("webpath");
        }
            // Binds these preferences to the "shareInvitation" file. It is set before any
            // preferences are inflated, so the texts and the change listener all use that file.
            getPreferenceManager().setSharedPreferencesName("shareInvitation");
        // Without a UserConf only a toast appears. No preferences, defaults, listener or share
        // check are set up, which leaves the request empty for sharecreate.
        if (UserConf.getLatestInstance() == null) {
            Toast.makeText(getActivity(), R.string.error_userconf_fail, Toast.LENGTH_LONG).show();
        } else {
            addPreferencesFromResource(R.xml.pref_share_create);
            try {
                // Defaults written straight into the JSON, matching the texts placed in the
                // preferences below.
                mShareCreatRequest.put("___label", mwebpath.getName());
                mShareCreatRequest.put("___pm_b64", "");
                mShareCreatRequest.put("display_name", mUserConf.getDisplayName());
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error creating default share create request", e);
            }
            Preference shareLabel = findPreference("pref_share_label");
            shareLabel.setVisible(true);
            shareLabel.setTitle(R.string.pref_share_label);
            // The change listener is registered only at the end of this method, so these setText
            // calls never pass through it; that is why the defaults are put into the JSON
            // directly.
            shareLabel.setSummary(mwebpath.getName());
            ((EditTextPreference) shareLabel).setText(mwebpath.getName());

            Preference shareMsg = findPreference("pref_share_msg");
            shareMsg.setVisible(true);
            shareMsg.setTitle(R.string.share_create_message_label);
            ((EditTextPreference) shareMsg).setText("");
            shareMsg.setSummary(getString(R.string.pref_share_msg_hint));

            // get share permission
            Preference sharePermission = findPreference("pref_share_permissions");
            // Kept in a field so shareAddUserPermdismissClicked can refresh its summary. Invite is
            // the one name left out of the defaults.
            sharePermission.setVisible(true);
            mPref_permissions = sharePermission;
            // Default user permissions
            userPermission.add("Edit");
            userPermission.add("View");
            userPermission.add("See Others");
            sharePermission.setSummary(TextUtils.join(", ", userPermission));
            Preference.OnPreferenceClickListener preflistener = new
            Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    /** Show a dialog to manage user permissions */
                    DialogShareAddUserPermFragment newFragment2 = DialogShareAddUserPermFragment.newInstance(
                                                  userPermission);
                    // The dialog reports its result through shareAddUserPermdismissClicked on this
                    // fragment.
                    newFragment2.setonDismissListener(mSelf);
                    newFragment2.show(getActivity().getSupportFragmentManager(),
                            "dialogaddusersetperm");
                    return true;
                }
            };
            sharePermission.setOnPreferenceClickListener(preflistener);
            //Get Displayname
            Preference displayName = findPreference("pref_share_displayname");
            // Pre-filled from UserConf, so display_name is only empty if the user clears it.
            displayName.setVisible(true);
            displayName.setTitle(R.string.share_reqs_displayname);
            displayName.setSummary(mUserConf.getDisplayName());
            ((EditTextPreference) displayName).setText(mUserConf.getDisplayName());
            /**
             * Add a category to display display share actions
             */
            PreferenceScreen preferenceScreen = this.getPreferenceScreen();
            // The categories created below are added to the same screen after the XML preferences,
            // so they appear beneath them.
            mPreferenceScreen = preferenceScreen;
            addPreferencesFromResource(R.xml.pref_empty);
            PreferenceCategory preferenceCategory = new PreferenceCategory(
                                                    preferenceScreen.getContext());
            preferenceCategory.setTitle(R.string.share_manage_shareaction);
            preferenceScreen.addPreference(preferenceCategory);
            mPreferenceCategoryAction = preferenceCategory;

            /***
             * Add a category to display added user.
             */
            addPreferencesFromResource(R.xml.pref_empty);
            PreferenceCategory preferenceCategoryUsers = new PreferenceCategory(
                    preferenceScreen.getContext());
            preferenceCategoryUsers.setTitle(R.string.share_create_users_add_label);
            preferenceScreen.addPreference(preferenceCategoryUsers);
            mpreferenceCategoryUsers = preferenceCategoryUsers;
            /** Add Add_user button **/
            Preference addUser = new Preference(mPreferenceScreen.getContext());
            // The "add user" row sits in the action category, so the growing list of invited users
            // stays in its own category below.
            addUser.setTitle(getString(R.string.share_manage_adduser_title));
            Preference.OnPreferenceClickListener listener = new
            Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    androidx.appcompat.app.AlertDialog.Builder builder =
                            new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_share_adduser_title));
                    final EditText input = new EditText(getContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setHint(R.string.dialog_share_adduser_emailhint);
                    builder.setView(input);
                    builder.setPositiveButton(getString(R.string.button_add),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The text is passed as entered. addUser trims it only for its
                            // comparisons.
                            final String useremail = input.getText().toString();
                            addUser(useremail);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    return true;
                }
            };
            addUser.setOnPreferenceClickListener(listener);
            mPreferenceCategoryAction.addPreference(addUser);

            // Registered after all setText calls, so only edits made by the user reach the
            // listener.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(mPrefChangeListener);
            /** Run a share check for this path */
            final JSONObject reqParams = new JSONObject();
            // Share check for this path's sync_id; its result reaches performShareAction through
            // the ShareActionCallback built with this fragment as listener.
            try {
                reqParams.put("api_version", 1);
                reqParams.put("servtime", System.currentTimeMillis());
                reqParams.put("sync_id", mwebpath.getSyncId());
                AlertDialog progress = null;
                NativeApi.sharecheck(reqParams,
                                     new ShareActionCallback(getContext(), progress, this));
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error creating share check request", e);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes an AppCompatActivity host. Setting the title on resume restores it
        // after the user returns from another screen.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_cat_share_create);
        }
    }

    /**
     * Helper methods
     */

     /**
      * Add user_email to the list of users in this share
      */
    private void addUser(String useremail) {
        String error_msg = "";
        int error = 0;
        if (!useremail.trim().equals(mUserConf.getUsername().trim()) && isValidEmail(useremail)) {
            error = 0;
        } else {
            error = 1;
            error_msg = (useremail.trim().equals(mUserConf.getUsername().trim())) ?
                        getString(R.string.dialog_share_adduser_yourselfemail_error) :
                        getString(R.string.dialog_share_adduser_email_error);
        }
        /** Check if an existing user is already there. **/
        if (mUsersEmails.contains(useremail.trim())) {
            // Runs after the validity check and overwrites its message, so a duplicate always
            // shows the already-exists message.
            error = 1;
            error_msg = getString(R.string.pref_share_emailexist);
        }
        if (error == 1) {
            androidx.appcompat.app.AlertDialog alertDialogErr =
                    new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
            alertDialogErr.setTitle("Error");
            alertDialogErr.setMessage(error_msg);
            alertDialogErr.setButton(DialogInterface.BUTTON_NEUTRAL, "Close",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //end dialog
                    dialog.dismiss();
                }
            });
            alertDialogErr.show();
        } else {
            // Each invited email gets a row whose click removes it from the list again.
            Preference addUser = new Preference(mPreferenceScreen.getContext());
            addUser.setTitle(useremail);
            addUser.setSummary(getString(R.string.pref_share_clicktoremove));
            Preference.OnPreferenceClickListener listener = new
            Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Removes both the row and the captured email. List.remove drops the first
                    // equal entry.
                    mpreferenceCategoryUsers.removePreference(preference);
                    mUsersEmails.remove(useremail);
                    return true;
                }
            };
            addUser.setOnPreferenceClickListener(listener);
            // The list and the row are added together, keeping mUsersEmails and the visible rows
            // one-to-one.
            mUsersEmails.add(useremail);
            mpreferenceCategoryUsers.addPreference(addUser);
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input gives false; anything else must fully match Android's built-in email
        // pattern.
        return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public String readableTOPermission(String permission_name) {
        // Matching ignores case, so "view" also maps. Any name not listed yields an empty string.
        if (permission_name.equalsIgnoreCase("View")) {
            return "perDOWNLOAD";
        } else if (permission_name.equalsIgnoreCase("Edit")) {
            return "perUPLOAD";
        } else if (permission_name.equalsIgnoreCase("See Others")) {
            return "perSEEOTHERS";
        } else if (permission_name.equalsIgnoreCase("Invite")) {
            return "perINVITE";
        } else {
            return "";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns true when the length is below Utils.MAX_SHARELABEL_LENGTH, and false with a toast at
     * or above it. With a limit of 100, a length of 99 gives true and 100 gives false.
     */
    public Boolean shareLabelIsTooLong(String newLabel) {
        if (newLabel.length() >= Utils.MAX_SHARELABEL_LENGTH) {
            SentryLogcatAdapter.w(TAG, "Change share label failed. Share label is too long");
            Toast.makeText(getContext(),
                           R.string.error_sharelabel_too_long_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
    * This is used for displaying a dialog and sending the finish message.
    */
    private class ShareCreateCallback extends NativeSimpleCallback {
        /**
         * The progress dialog shown by sharecreate, closed on success or error.
         */
        ProgressDialog mdialog;

        ShareCreateCallback(Context context, ProgressDialog alertDialog) {
            super(context);
            mdialog = alertDialog;
        }

        @Override
        protected void onError(ErrCode errCode, String err_message) {
            // One API error code gets the nested-share message; otherwise an empty server message
            // is replaced by a generic one containing the code.
            if (errCode.API(1610)) {
                err_message = getString(R.string.error_sharecreate_nested);
            } else if (err_message.isEmpty()) {
                err_message = getString(R.string.error_with_code, errCode.toString());
            }
            renderErrMsg(err_message);
        }

        @Override
        protected void onError(ErrCode errCode, String err_message, String srvrRegion) {
            renderErrCodeAndErrMsg(errCode, err_message, srvrRegion);
        }

        @Override
        protected void renderErrMsg(String err_message) {
            // Shown only while the fragment still has a context. Close dismisses this dialog and
            // the progress dialog, then pops the back stack.
            if (getContext() != null) {
                androidx.appcompat.app.AlertDialog alertDialog =
                        new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(err_message);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Close",
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //end dialog
                        dialog.dismiss();
                        mdialog.dismiss();
                        getFragmentManager().popBackStack();
                    }
                });
                alertDialog.show();
            }
        }

        @Override
        protected void renderErrCodeAndErrMsg(ErrCode errCode, String err_message,
                                              String srvrRegion) {
            // The cross-region path closes the progress dialog and hands the message to Utils,
            // without navigating back.
            if (mdialog != null && mdialog.isShowing()) {
                mdialog.dismiss();
            }
            Utils.showCrossRegionInviteError(getContext(), srvrRegion);
        }

        @Override
        protected void onEnd(JSONObject data) throws JSONException {
            // Returns before any UI work if the fragment is no longer attached.
            Activity activity = getActivity();
            if (activity == null || isAdded() == false) {
                return;
            }

            mdialog.dismiss();

            /**
             * SyncApplication#toCallDirty()
             */
            if (activity.getApplication() != null) {
                // A host application that is not a SyncApplication only causes a log entry and
                // skips the dirty call.
                try {
                    ((SyncApplication) activity.getApplication()).toCallDirty();
                } catch (ClassCastException e) {
                    SyncApplication.logwrite(TAG, "Application failed cast to SyncApplication, skip dirty call");
                }
            }

            // From API level O upward this step only logs. Below O, EncTaskService is started
            // directly, then the screen is left with a back press.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "After creating share, trigger dirty");
            } else {
                if (getContext() != null) {
                    Intent dirtyIntent = new Intent(getContext(), EncTaskService.class);
                    Log.d(TAG, "run dirty");
                    getContext().startService(dirtyIntent);
                }
            }
            /** Now, go back to whichever fragment  **/
            activity.onBackPressed();
        }
    }

    public interface shareCreateDismissListener {
        void shareCreateDismissClicked(int returnval);
    }
}
