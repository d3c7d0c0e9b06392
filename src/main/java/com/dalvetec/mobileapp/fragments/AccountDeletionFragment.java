/*
 * Builds a preference-screen form for an account deletion request and copies each entry into a
 * JSON request. It checks that request, then deletes the account, sends an analytics event and
 * logs the user out. onCreatePreferences builds the fields, stores a starting value for every
 * request key, and loads the main and specific reasons from a bundled asset. The shared-preference
 * listener then copies each edit into the request and fills or hides the specific-reason list.
 * accountdelete checks the request and asks for confirmation; performAccountDelete sends a pro
 * account through AccountDeletionTask and a free one through a direct native call. The plan and
 * seat count sent with the event are fetched on a background thread started from onStart.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.AccountDeletionTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.MixpanelEventTracker.MixpanelEventTracker;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.AccountDeletionActivity;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.models.DeleteReason;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.UploadUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the form reached through AccountDeleteInterface and as the listener that
 * AccountDeletionTask reports its result to.
 */
public class AccountDeletionFragment extends PreferenceFragmentCompat
        implements AccountDeletionActivity.AccountDeleteInterface,
        AccountDeletionTask.AccountDeletionListener {
    private String TAG = "AccountDeletionFragment";
    /**
     * Each key names both a preference in the form and the matching field of the request JSON, so
     * the listener can copy a changed value straight across under the same key.
     */
    private static final String reqNameKey = "z_name";
    private static final String reqemailKey = "z_requester";
    private static final String reqReasonKey = "z_subject";
    private static final String reqSpecificReasonKey = "z_specific_reason";
    private static final String reqDetailsKey = "z_description";
    /**
     * Holds only the raw feedback text, so validation can check it for blankness apart from the
     * formatted text stored under reqDetailsKey.
     */
    private static final String reqMainDetailKey = "z_main_detail";

    ProgressDialog mProgresDialog;
    /**
     * Taken once when the fragment object is built; it may be null, which onCreatePreferences
     * checks before building the form.
     */
    UserConf conf = UserConf.getLatestInstance();
    /**
     * Set in onAttach, which runs before onCreate, so onCreate and later callbacks can use it.
     */
    private Activity mActivity;
    private Context mContext;

    /**
     * Request body handed to AccountDeletionTask; every key is given a starting value in
     * onCreatePreferences and then rewritten by the listener, and validation and the analytics
     * event read it back.
     */
    private JSONObject mAccoundDeleteReq = new JSONObject();
    /**
     * Parsed from the asset file; each entry's specific list begins with the placeholder text.
     */
    List<DeleteReason> deleteReasons = new ArrayList<>();
    /**
     * Placeholder first, then each main reason; the list serves as both entries and values, so the
     * stored value is the shown text and can be compared with string resources.
     */
    List<String> mainReasons = new ArrayList<>();
    /**
     * Tracks whether the specific-reason list is shown; validation demands a specific reason only
     * while this is true.
     */
    private boolean isSpecificReasonVisible = false;
    private static final String PLAN_FREE = "free";

    /**
     * Written by getSKU on a background thread; stays empty and zero until that finishes, and is
     * reset to these values if it fails.
     */
    private String userPlan = "";
    private int userSeats = 0;

    public static AccountDeletionFragment newInstance() {
        AccountDeletionFragment fragment = new AccountDeletionFragment();
        return fragment;
    }

    /**
     * Copies each edited form value into the request and keeps the dependent fields consistent;
     * the key decides which preference type is cast to, so each case must match the type the
     * preference was built with.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    Preference preference = findPreference(key);
                    EditTextPreference detailsPreference =  findPreference(reqDetailsKey);
                    ListPreference specificReasonPreference = findPreference(reqSpecificReasonKey);
                    // Inputs are only validated upon form submission.

                    // Only update the request while the fragment is attached to an activity.
                    if (isAdded()) {
                        switch (key) {
                            case reqNameKey:
                                EditTextPreference editTextPreference = (EditTextPreference) preference;
                                // A null text leaves both the summary and the request unchanged.
                                if (editTextPreference.getText() != null) {
                                    String namevalue = editTextPreference.getText();
                                    preference.setSummary(namevalue);
                                    setReqKeyValue(reqNameKey, namevalue);
                                }
                                break;
                            case reqemailKey:
                                EditTextPreference emailPreference = (EditTextPreference) preference;
                                if (emailPreference.getText() != null) {
                                    String email = emailPreference.getText();
                                    preference.setSummary(email);
                                    setReqKeyValue(reqemailKey, email);
                                }
                                break;
                            case reqReasonKey:
                                String mainReasongSelected = ((ListPreference) preference).getValue();
                                preference.setSummary(mainReasongSelected);
                                setReqKeyValue(reqReasonKey, mainReasongSelected);
                                // A new main reason discards any earlier specific reason and
                                // feedback in the request, so a choice made under another main
                                // reason can't be sent. The placeholder must be stored before
                                // formatReqDetails runs, because that method reads it back and
                                // then picks the format without a specific reason.
                                setReqKeyValue(reqSpecificReasonKey, getString(R.string.accountdelete_reason_default));
                                setReqKeyValue(reqDetailsKey, formatReqDetails(conf.getUserId(), ""));
                                setReqKeyValue(reqMainDetailKey,"");
                                // Show specific reason based on reason selected
                                if(getString(R.string.accountdelete_reason_default).equals(mainReasongSelected)
                                ||
                                getString(R.string.accountdelete_reason_other).equals(mainReasongSelected)){
                                    // The placeholder and the 'other' choice have no specific
                                    // list, so the field is hidden and validation skips it.
                                    specificReasonPreference.setVisible(false);
                                    isSpecificReasonVisible = false;
                                }
                                else {
                                    specificReasonPreference.setVisible(true);
                                    isSpecificReasonVisible = true;
                                    // Loads the list of the first reason whose main text matches
                                    // the selection; with no match the list keeps its previous
                                    // entries.
                                    for(DeleteReason deleteReason : deleteReasons){
                                        if (deleteReason.getMainReason().equals(mainReasongSelected)){
                                            List<String> specificReason = deleteReason.getSpecificReason();
                                            CharSequence[] charSequenceSpecificReason = specificReason.toArray(new CharSequence[0]);
                                            specificReasonPreference.setEntries(charSequenceSpecificReason);
                                            specificReasonPreference.setEntryValues(charSequenceSpecificReason);
                                            // The summary goes back to the placeholder, matching
                                            // the placeholder just stored in the request.
                                            specificReasonPreference.setSummary(getString(R.string.accountdelete_reason_default));
                                            break;
                                        }
                                    }
                                }

                                // Feedback preference highlighting and default val
                                if(getString(R.string.accountdelete_reason_other).equals(mainReasongSelected)){
                                    // The 'other' choice makes feedback required, which
                                    // validateDeleteReq enforces; this summary only tells the
                                    // user.
                                    detailsPreference.setSummary(R.string.accountdelete_detail_placeholder_mandatory);
                                }
                                else {
                                    detailsPreference.setSummary(R.string.accountdelete_detail_placeholder_optional);
                                }
                                break;

                            case reqDetailsKey:
                                EditTextPreference feedbackPreference = (EditTextPreference) preference;
                                if (feedbackPreference.getText() != null) {
                                    String feedback = feedbackPreference.getText();
                                    preference.setSummary(feedback);
                                    // The details text is rebuilt with the current specific reason
                                    // on every edit, while the raw feedback is kept apart for the
                                    // blank check.
                                    setReqKeyValue(reqDetailsKey, formatReqDetails(conf.getUserId(), feedback));
                                    setReqKeyValue(reqMainDetailKey,feedback);
                                }
                                break;

                            case reqSpecificReasonKey:
                                String specificReasongSelected = ((ListPreference) preference).getValue();
                                preference.setSummary(specificReasongSelected);
                                // Stored before formatReqDetails, which reads it back, so a chosen
                                // specific reason goes into the details text. For example, picking
                                // any entry other than the placeholder makes it use the
                                // three-argument format. Earlier feedback is cleared from the
                                // request.
                                setReqKeyValue(reqSpecificReasonKey,specificReasongSelected);
                                setReqKeyValue(reqDetailsKey, formatReqDetails(conf.getUserId(), ""));
                                setReqKeyValue(reqMainDetailKey,"");
                                // Feedback preference highlighting and default val
                                if(getString(R.string.accountdelete_reason_other).equals(specificReasongSelected)){
                                    // The 'other' choice in the specific list also makes feedback
                                    // required, which validation checks only while the list is
                                    // visible.
                                    detailsPreference.setSummary(R.string.accountdelete_detail_placeholder_mandatory);
                                }
                                else {
                                    detailsPreference.setSummary(R.string.accountdelete_detail_placeholder_optional);
                                }
                                break;

                            default:
                                break;

                        }
                        Log.d(TAG, "OnSharedPreferenceChangeListener : " + key);
                    }else{
                        SyncApplication.logwrite(TAG, "Activity is not attached.");
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide mainActivity stuff from accountDeletion view
        // Hide floating action button
        FloatingActionButton fab = mActivity.findViewById(R.id.fab);
        // Uses mActivity, already set by onAttach, to hide the host's floating button and remove
        // its click handler while this form is shown.
        if(fab != null) {
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the plan and seat count on each start; the values arrive later on another
        // thread.
        getSKU();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.mContext = context;
        // The host must be an Activity, or this cast throws.
        this.mActivity = (Activity) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        // Stores the form's values in a separate preference file named AccountDelete, apart from
        // the default preferences that doLogout clears.
        getPreferenceManager().setSharedPreferencesName("AccountDelete");

        // Without user data the form stays empty and no request keys or listener are set; a later
        // validation then finds the keys missing and reports the general failure message.
        if (conf == null ){
            Toast.makeText(mActivity, R.string.error_userconf_fail, Toast.LENGTH_LONG).show();
            return;
        }

        // Set title
        ActionBar supportActionbar = ((AppCompatActivity) mActivity).getSupportActionBar();
        if(supportActionbar != null) {
            supportActionbar.setTitle(R.string.pref_app_account_delete_account_title);
        }


        // Starts from an empty preference layout and adds every field in code.
        addPreferencesFromResource(R.xml.pref_empty);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Profile Preference
        PreferenceCategory profileCategory = new PreferenceCategory(preferenceScreen.getContext());
        profileCategory.setTitle(R.string.accountdelete_profile);

        EditTextPreference nameText = new EditTextPreference(preferenceScreen.getContext());
        nameText.setKey(reqNameKey);
        nameText.setTitle(R.string.accountdelete_name_title);
        nameText.setDialogTitle(R.string.accountdelete_name_title);
        nameText.setDefaultValue(conf.getDisplayName());
        nameText.setSummary(conf.getDisplayName());
        nameText.setVisible(true);
        // Each field's starting value is also written into the request, since the listener only
        // reacts to later changes.
        setReqKeyValue(reqNameKey, conf.getDisplayName());

        EditTextPreference emailText = new EditTextPreference(preferenceScreen.getContext());
        emailText.setKey(reqemailKey);
        emailText.setTitle(R.string.accountdelete_email_title);
        emailText.setDialogTitle(R.string.accountdelete_email_title);
        emailText.setDefaultValue(conf.getUsername());
        emailText.setSummary(conf.getUsername());
        emailText.setVisible(true);
        setReqKeyValue(reqemailKey, conf.getUsername());

        // Add PreferenceCategory to PreferenceScreen
        preferenceScreen.addPreference(profileCategory);

        // Add preferences to top level
        profileCategory.addPreference(nameText);
        profileCategory.addPreference(emailText);

        //Reason preference
        PreferenceCategory reasonCategory = new PreferenceCategory(preferenceScreen.getContext());
        reasonCategory.setTitle(R.string.accountdelete_reason_category);
        preferenceScreen.addPreference(reasonCategory);

        //Main Reason
        deleteReasons = loadReasonsFromAssets(getPreferenceManager().getContext());
        mainReasons.add(0, getString(R.string.accountdelete_reason_default));
        for (DeleteReason deleteReason : deleteReasons) {
            mainReasons.add(deleteReason.getMainReason());
        }

        ListPreference reasonfirst = new ListPreference(preferenceScreen.getContext());
        reasonfirst.setTitle(R.string.accountdelete_main_reason_title);
        reasonfirst.setKey(reqReasonKey);
        reasonfirst.setEntries(mainReasons.toArray(new CharSequence[0]));
        reasonfirst.setEntryValues(mainReasons.toArray(new CharSequence[0]));
        reasonfirst.setDefaultValue("0");
        reasonfirst.setSummary(getString(R.string.accountdelete_reason_default));
        reasonfirst.setPersistent(true);
        // The request starts on the placeholder, so submitting without picking a reason fails the
        // missing-reason check.
        setReqKeyValue(reqReasonKey, getString(R.string.accountdelete_reason_default));

        reasonCategory.addPreference(reasonfirst);

        //Specific Reason
        ListPreference specificReasonPreference = new ListPreference(preferenceScreen.getContext());
        specificReasonPreference.setTitle(R.string.accountdelete_specific_reason_title);
        specificReasonPreference.setKey(reqSpecificReasonKey);
        specificReasonPreference.setDefaultValue("0");
        specificReasonPreference.setSummary(getString(R.string.accountdelete_reason_default));
        specificReasonPreference.setPersistent(true);
        // Hidden until a main reason with its own list is chosen; its entries are filled by the
        // listener.
        specificReasonPreference.setVisible(false);

        // Storing the placeholder here makes formatReqDetails below use the shorter format.
        setReqKeyValue(reqSpecificReasonKey, getString(R.string.accountdelete_reason_default));


        reasonCategory.addPreference(specificReasonPreference);

        //Feedback
        EditTextPreference feedbackText = new EditTextPreference(preferenceScreen.getContext());
        feedbackText.setKey(reqDetailsKey);
        feedbackText.setTitle(R.string.accountdelete_detail_title);
        feedbackText.setSummary(R.string.accountdelete_detail_placeholder_optional);
        feedbackText.setSingleLineTitle(false);
        feedbackText.setVisible(true);
        // With the placeholder specific reason stored, formatReqDetails picks the two-argument
        // format with empty feedback.
        setReqKeyValue(reqDetailsKey, formatReqDetails(conf.getUserId(), ""));
        setReqKeyValue(reqMainDetailKey,"");

        reasonCategory.addPreference(feedbackText);
        // The listener is registered once the preferences are added, so the defaults they store
        // on a first open are not taken for the user's edits; later edits are all caught.
        preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    /**
     * Writes one request field; a JSONException is logged and the field keeps its previous value.
     */
    private void setReqKeyValue(String key, String value) {
        try {
            mAccoundDeleteReq.put(key, value);
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to set request. " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the text stored under the details key from the user id and feedback, adding the
     * specific reason only when one has been chosen. It reads the specific reason from the
     * request, so callers must store it first. With specific reason 'X' and feedback 'hi', format2
     * is filled with the id, 'X' and 'hi'; with the placeholder or an empty value, the shorter
     * format gets the id and 'hi'.
     */
    private String formatReqDetails(long userId, String feedback) {
        String specificReason = "";
        try {
            specificReason = mAccoundDeleteReq.getString(reqSpecificReasonKey);
        } catch (JSONException e) {
            SyncApplication.log(TAG, "JSONException: ", e);
        }
        if (specificReason != null && !specificReason.isEmpty() &&
                !specificReason.equals(getString(R.string.accountdelete_reason_default))) {

            return String.format(getString(R.string.accountdelete_details_format2), userId, specificReason, feedback);

        } else {
            return String.format(getString(R.string.accountdelete_details_format), userId, feedback);
        }
    }

    @Override
    public void accountdelete() {
        // A zero result means the request passed; any other value is the string resource of the
        // first problem found, shown in an error dialog.
        int msg = validateDeleteReq();
        if (msg == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setTitle("Delete account");
            alertDialog.setMessage(getString(R.string.accountdelete_missing_confirm_msg));

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm",
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Only Confirm starts the deletion; Cancel leaves the form and the
                            // request as they are.
                            performAccountDelete();
                        } });
            alertDialog.show();
        } else {
            showErrorDialog("Error", getString(msg));
        }
    }

    /**
     * Deletes a pro account through the background task and a free account with a direct call,
     * then reports success or failure.
     */
    private void performAccountDelete() {
        // The task is given this request object as it stands, so it carries everything the
        // listener stored.
        AccountDeletionTask mDeleteTask = new AccountDeletionTask(mAccoundDeleteReq);
        mDeleteTask.setListener(this);
        // The progress dialog is shown before either path; it is closed in accountdeletecompleted
        // for the task, or right after the direct call for a free account.
        mProgresDialog = ProgressDialog.show(mContext, "Processing", "Deleting account...", true);
        // A getIspro value of 1 selects the task, whose result comes back through
        // accountdeletecompleted; any other value takes the free path.
        if (conf.getIspro() == 1) {
            mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Free
            Boolean failed = false;
            // A JSONException while building the request, or an error code from
            // deleteFreeAccount, marks the free path as failed.
            try {
                JSONObject requestJson = new JSONObject();
                requestJson.put("source", PLAN_FREE);
                // Call DeleteAccount
                failed = NativeApi.deleteFreeAccount(requestJson).getInt("errcode") > 0;
            } catch (JSONException e) {
                failed = true;
            }
            mProgresDialog.dismiss();
            if (failed) {
                showErrorDialog("Error", getString(R.string.accountdelete_failed));
            } else {
                // On success the analytics event is sent before doLogout, because logout closes
                // the activities and restarts the app.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            String mainReason = mAccoundDeleteReq.getString(reqReasonKey);
                            String specificSeason = mAccoundDeleteReq.getString(reqSpecificReasonKey);
                            syncDeleteAccountEvent(mainReason, specificSeason, userPlan, userSeats);
                        } catch (JSONException e) {
                            SyncApplication.log(TAG, "Exception in getting mainReason and specificSeason: ", e);
                        }
                        doLogout();
                    }
                });
            }

        }
    }

    private void showErrorDialog(String title, String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        // A single Close button dismisses the dialog; nothing else changes.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Close",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    } });
        alertDialog.show();
    }

    /**
     * Checks the request in a fixed order and returns the message resource of the first rule
     * broken, or 0 when all pass. Name, email and main reason must be set, and a specific reason
     * is needed only while its list is shown. Feedback must be non-blank when either reason is
     * 'other'. For example, main reason 'other' with feedback '  ' trims to empty and returns the
     * missing-detail message.
     */
    private int validateDeleteReq() {
        try {
            if (mAccoundDeleteReq.getString(reqNameKey).isEmpty()) {
                return R.string.accountdelete_missing_name;
            }
            if (mAccoundDeleteReq.getString(reqemailKey).isEmpty()) {
                return R.string.accountdelete_missing_email;
            }
            if (mAccoundDeleteReq.getString(reqReasonKey).equals(getString(R.string.accountdelete_reason_default))) {
                return R.string.accountdelete_missing_reason;
            }
            if (mAccoundDeleteReq.getString(reqSpecificReasonKey).equals(getString(R.string.accountdelete_reason_default)) &&
            isSpecificReasonVisible) {
                return R.string.accountdelete_missing_specific_reason;
            }
            // check main reason other
            if (mAccoundDeleteReq.getString(reqReasonKey).equals(getString(R.string.accountdelete_reason_other)) &&
                    mAccoundDeleteReq.getString(reqMainDetailKey).trim().isEmpty()){
                return R.string.accountdelete_missing_detail;
            }
            //check specific reason other
            if (mAccoundDeleteReq.getString(reqSpecificReasonKey).equals(getString(R.string.accountdelete_reason_other)) &&
                    mAccoundDeleteReq.getString(reqMainDetailKey).trim().isEmpty() && isSpecificReasonVisible){
                return R.string.accountdelete_missing_detail;
            }

        } catch (JSONException e) {
            // A key missing from the request makes getString throw, which is reported as the
            // general failure message.
            SyncApplication.logwrite(TAG, e.getLocalizedMessage());
            return R.string.accountdelete_failed;
        }
        return 0;
    }

    @Override
    public void accountdeletecompleted(int success) {
        if (mProgresDialog != null) {
            mProgresDialog.dismiss();
        }
        // The progress dialog is closed first; the rest runs on the UI thread because it shows
        // dialogs or starts activities.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (success == 1) {
                    try {
                        String mainReason = mAccoundDeleteReq.getString(reqReasonKey);
                        String specificSeason = mAccoundDeleteReq.getString(reqSpecificReasonKey);
                        syncDeleteAccountEvent(mainReason, specificSeason, userPlan, userSeats);
                    } catch (JSONException e) {
                        SyncApplication.log(TAG, "Exception in getting mainReason and specificSeason: ", e);
                    }
                    doLogout();
                } else {
                    showErrorDialog("Error", getString(R.string.accountdelete_failed));
                }
            }
        });
    }

    /**
     * Logs out in steps that each must succeed before the next runs: clear the default
     * preferences, clear the auto-upload history, then run the native shutdown calls and restart.
     * A failed step is logged and stops the rest.
     */
    private void doLogout() {
        SyncApplication.log(TAG, "Logging user out");
        Boolean up = PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
        if (!up) {
            SyncApplication.logwrite(TAG, "Failed to logout");
            return;
        }

        Boolean success = UploadUtils.clearAutouploadHistory(mContext);
        if (success) {

            try {
                Log.d(TAG, "TRY");

                // Stops transfers and auto-upload work before unprovisioning, then clears offline
                // files and the cache; a JSONException from any call skips the remaining calls and
                // the restart.
                NativeApi.abortDownloadNow();
                Log.d(TAG, "abortDownloadNow()");
                NativeApi.abortRefreshPaths();
                Log.d(TAG, "abortRefreshPaths()");
                NativeApi.abortUploadNow();
                Log.d(TAG, "abortUploadNow()");
                NativeApi.pauseBackgroundAutoUploadThread(true);
                Log.d(TAG, "pauseBackgroundAutoUploadThread()");
                NativeApi.uploadPurgeBatch("action_send_multi");
                Log.d(TAG, "uploadPurgeBatch()");
                NativeApi.autoUploadPurgeAll();
                Log.d(TAG, "autoUploadPurgeAll()");
                NativeApi.spawnBackgroundAutoUploadThread(null);
                Log.d(TAG, "spawnBackgroundAutoUploadThread()");
                Log.d(TAG, "spawnBackgroundUploadThread()");
                NativeApi.unwatchAll();
                Log.d(TAG, "unwatchAll()");
                NativeApi.unprovision();
                Log.d(TAG, "unprovision()");
                NativeApi.clearallofflines(null);
                NativeApi.clearcache(null);
                // Closes every activity in this task, then opens MainActivity with the EXIT extra
                // and the CLEAR_TOP flag.
                mActivity.finishAffinity();
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                mActivity.startActivity(intent);
            } catch (JSONException e) {
                SyncApplication.log(TAG, "Exception attempting to unprovision acct", e);
            }
        } else {
            SyncApplication.logwrite(TAG, "Failed to clear preference. Failed to log out.");
        }


    }

    /**
     * Sends the delete-account analytics event with the reasons, plan and seats, then logs the
     * tracker out. The placeholder specific reason is sent as an empty string, so a hidden or
     * unused list doesn't report placeholder text.
     */
    private void syncDeleteAccountEvent(String mainReason, String specificReason, String userPlan, int userSeats) {
        if (specificReason.equals(getString(R.string.accountdelete_reason_default))) {
            specificReason = "";
        }
        try {
            JSONObject delAccountEvt = new JSONObject();
            delAccountEvt.put("reason", mainReason);
            delAccountEvt.put("specific_reason", specificReason);
            delAccountEvt.put("selections", "2024-update");
            delAccountEvt.put("plan", userPlan);
            delAccountEvt.put("seats", userSeats);
            MixpanelEventTracker.getInstance().trackEvent(getResources().getString(R.string.event_delete_account), delAccountEvt);
            // Logout from mixpanel
            MixpanelEventTracker.getInstance().logout();

        } catch (JSONException e) {
            SyncApplication.log(TAG, "Mixpanel files view landing event: ", e);
        }
    }

    /**
     * Reads deleteReasons.json into one buffer sized by available(), decodes it as UTF-8 and
     * parses it; a read error is logged and null is returned instead of a list.
     */
    public List<DeleteReason> loadReasonsFromAssets(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("deleteReasons.json");

            // Read the file into a byte stream
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            // Convert the byte stream into a string
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            SyncApplication.log(TAG, "IOException: ", ex);
            return null;
        }

        // Parse the JSON string into a list of DeleteReason objects
        return parseReasonsFromJson(json);
    }

    /**
     * Expects an object with a 'reasons' array whose items hold 'mainReason' and a
     * 'specificReason' array; each specific list gets the placeholder first. A JSONException stops
     * parsing and returns the reasons parsed so far, possibly none.
     */
    private List<DeleteReason> parseReasonsFromJson(String json) {
        List<DeleteReason> reasons = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray reasonsArray = jsonObject.getJSONArray("reasons");

            for (int i = 0; i < reasonsArray.length(); i++) {
                JSONObject reasonObject = reasonsArray.getJSONObject(i);
                String mainReason = reasonObject.getString("mainReason");

                JSONArray specificReasonsArray = reasonObject.getJSONArray("specificReason");
                List<String> specificReasonsList = new ArrayList<>();
                specificReasonsList.add(0, getString(R.string.accountdelete_reason_default));

                for (int j = 0; j < specificReasonsArray.length(); j++) {
                    specificReasonsList.add(specificReasonsArray.getString(j));
                }

                DeleteReason deleteReason = new DeleteReason();
                deleteReason.setMainReason(mainReason);
                deleteReason.setSpecificReason(specificReasonsList);

                reasons.add(deleteReason);
            }

        } catch (JSONException e) {
            SyncApplication.log(TAG, "JSONException: ", e);
        }

        return reasons;
    }

    /**
     * Runs the native refresh on a new thread so the caller isn't blocked, then stores the plan
     * and seat count in the fields read by syncDeleteAccountEvent.
     */
    private void getSKU() {
        Thread callThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject myReq = new JSONObject();
                    myReq.put("api_version", 1);
                    myReq.put("servtime", System.currentTimeMillis());
                    JSONObject jobj2 = NativeApi.manualRefresh(myReq).getJSONObject("output");

                    if(jobj2 == null) {
                        return;// Error
                    }
                    // Scans updates_kv for the first 'sku' entry. A non-empty value is
                    // base64-decoded into the plan and its seat count parsed; an empty value means
                    // the free plan with 1 seat. With no sku entry the fields keep their earlier
                    // values.
                    JSONArray rray = jobj2.getJSONArray("updates_kv");

                    for (int i = 0; i < rray.length(); i++) {
                        JSONObject myReq3 = rray.getJSONObject(i);
                        String key = myReq3.getString("key");
                        String val = myReq3.optString("val");

                        if("sku".equals(key) && val != null) {
                            if(!val.isEmpty()) {
                                userPlan = Utils.base64DecodedString(val);
                                userSeats = extractSeats(userPlan);

                            } else {
                                // Default free settings for blank plans
                                userPlan = PLAN_FREE;
                                userSeats = 1;

                            }
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including a missing output or array, resets the plan and seats
                    // to empty and 0.
                    SyncApplication.log(TAG,"Exception while getting SKU credentials: ", e);
                    userPlan = "";
                    userSeats = 0;
                }
            }
        });
        callThread.start();
    }

    // Extract number of seats
    public static int extractSeats(String userPlan) {
        // Returns the number after a hyphen at the very end of the plan text, or 0 without one.
        // For example, 'team-12' gives 12 and 'free' gives 0. Digits too large for an int make
        // parseInt throw, and a null plan makes the matcher throw; both also give 0.
        try {
            // Trailing "-" followed by digits
            Pattern pattern = Pattern.compile("-(\\d+)$");

            // Match the pattern against the input string
            Matcher matcher = pattern.matcher(userPlan);

            // Find the first match
            if (matcher.find()) {
                // Extract the matched group (the number after "-")
                String numberStr = matcher.group(1); // group(1) corresponds to the first capture group
                int numberExtracted = Integer.parseInt(numberStr);  // Convert the string to an integer and return
                return numberExtracted;
            } else {
                return 0; // No match found, return 0
            }
        } catch (Exception ex) {
            return 0;
        }
    }
}
