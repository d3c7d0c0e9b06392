/*
 * Shows a received share invitation as a preference screen and lets the user accept or decline it.
 * newInstance stores the invitation in the arguments. onCreatePreferences runs from
 * super.onCreate: it reads that invitation and the latest UserConf, then shows the inviter's
 * message and a loading row. onCreate then asks NativeApi for the full invite. When
 * updateSharelist gets the reply, it reveals the folder name, display name and save-to rows. Their
 * values, plus the parent id chosen through onFolderSelection, collect in the shared
 * mShareSettings JSON, which onAccept and onDecline read before opening a
 * DialogShareActionFragment.
 */
package com.dalvetec.mobileapp.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.ShareInvitationActivity;
import com.dalvetec.mobileapp.callbacks.SharelistCallback;
import com.dalvetec.mobileapp.fragments.dialogs.DialogShareActionFragment;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.UserConf;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareInvitationFragment extends PreferenceFragmentCompat implements
        SharelistCallback.SharelistListener,
        ChooseShareFragment.OnFolderSelectionListener, ShareInvitationActivity.ShareReqsActions {

    private String TAG = getClass().getSimpleName();

    /**
     * Set in updateSharelist so the anonymous save-to click listener can reach the fragment, since
     * inside that listener this names the listener.
     */
    private ShareInvitationFragment mSelf;

    private ShareItem mInitialShareItem;
    private ShareItem mLoadedShareItem;
    private UserConf mUserConf;
    /**
     * Parent sync id the share is saved under; starts as the user's root id in onCreatePreferences
     * and is replaced by onFolderSelection.
     */
    private long mSavedPid;
    /**
     * Collects ___enc_name, ___displayname and sync_pid from the screen, plus accept, uniqid,
     * api_version and servtime added by onAccept or onDecline.
     */
    private JSONObject mShareSettings = new JSONObject();
    /**
     * Set through setHomeidentifier and forwarded unchanged to the action dialog.
     */
    int mhomeFragmentIdentifier;

    /**
     * Kept in a field because SharedPreferences holds only weak references to its listeners; a
     * local instance could be collected and stop receiving edits.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            final Preference preference = findPreference(key);

            try {
                Log.d(TAG, "onshared pref change for " + key);
                // Keys other than the two text rows fall through and change nothing.
                switch (key) {
                    case "pref_foldername":
                        if (((EditTextPreference) preference).getText() != null) {
                            preference.setSummary(((EditTextPreference) preference).getText());
                            mShareSettings.put("___enc_name", ((EditTextPreference) preference).getText());
                        }
                        break;

                    case "pref_displayname":
                        if (((EditTextPreference) preference).getText() != null) {
                            String name = ((EditTextPreference) preference).getText();
                            // An empty name is still stored in mShareSettings, where onAccept
                            // rejects it; only the summary shows the placeholder text.
                            preference.setSummary((name.isEmpty()) ? (getString(R.string.share_reqs_no_displayname)) : name);
                            mShareSettings.put("___displayname", ((EditTextPreference) preference).getText());
                        }
                        break;

                }
                Log.d(TAG, "OnSharedPreferenceChangeListener : " + key);

            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "JSON exception setting value for " + key, e);
            }

        }
    };

    public static ShareInvitationFragment newInstance(ShareItem sharereq) {
        ShareInvitationFragment inst = new ShareInvitationFragment();

        Bundle args = new Bundle();
        // onCreatePreferences reads the item back under this same key.
        args.putParcelable("initialitem", sharereq);
        inst.setArguments(args);

        return inst;
    }

    public void setHomeidentifier(int frameId) {
        mhomeFragmentIdentifier = frameId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a user configuration onCreatePreferences added no rows, so nothing is fetched.
        if (mUserConf == null) {
            return;
        }
        // Request body: API version, current time in milliseconds, and the invitation's cache key
        // as invite_id.
        JSONObject json = new JSONObject();
        try {
            json.put("api_version", 1);
            json.put("servtime", System.currentTimeMillis());
            json.put("invite_id", mInitialShareItem.getCachekey());
            // The fragment itself is handed in as the listener that receives the reply.
            NativeApi.getShareInvite(json, new SharelistCallback(getContext(), this));
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting share invitation", e);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mUserConf = UserConf.getLatestInstance();
        if (getArguments() != null) {
            mInitialShareItem = getArguments().getParcelable("initialitem");
        }

        // Set before the XML is inflated, so the text rows persist into their own shareInvitation
        // file.
        getPreferenceManager().setSharedPreferencesName("shareInvitation");

        if (mUserConf == null) {
            Toast.makeText(getActivity(), R.string.error_userconf_fail, Toast.LENGTH_LONG).show();
            return;
        }
        // Default save location until the user picks a folder.
        mSavedPid = mUserConf.getRootSyncId();

        addPreferencesFromResource(R.xml.pref_share_invitation);  // This preferences xml holds the static message from the server
        final Preference staticmessage = findPreference("pref_static_sharemsg");
        staticmessage.setVisible(true);
        staticmessage.setTitle(R.string.share_reqs_static_msg_title);
        // The inviter's username and the invitation message fill the format's two placeholders in
        // that order.
        staticmessage.setSummary(String.format(getString(R.string.share_reqs_static_msg),
                mInitialShareItem.getInviter_username(),
                mInitialShareItem.getMsg()));

        final Preference loadingMessage = findPreference("pref_info_loading");
        loadingMessage.setVisible(true);

        // Editable rows stay hidden until updateSharelist has the server's answer.
        findPreference("pref_foldername").setVisible(false);
        findPreference("pref_displayname").setVisible(false);
        findPreference("pref_saveto").setVisible(false);

        // Registered already here so edits during setup are seen; onResume registers it again
        // after each onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    }



    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionbar != null)
            actionbar.setTitle(R.string.drawer_title_shareinvitation);

        // The screen is null when onCreatePreferences returned early without a user configuration.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChangeListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
        }
    }


    @Override
    public void updateSharelist(JSONObject json) {
        // The reply can arrive after the fragment has left its activity, when getString and the
        // preference rows can't be used.
        if (!isAdded() || getActivity() == null) {
            SyncApplication.logwrite(TAG, "share invitation, activity not available");
            return;
        }

        mLoadedShareItem = new ShareItem(json);

        final Preference loadingPref = findPreference("pref_info_loading");
        loadingPref.setVisible(false);

        final Preference staticmessage = findPreference("pref_static_sharemsg");
        // The inviter still comes from the initial item, but the message is now the one the server
        // returned.
        staticmessage.setSummary(String.format(getString(R.string.share_reqs_static_msg),
                mInitialShareItem.getInviter_username(),
                mLoadedShareItem.getMsg()));

        final Preference foldername = findPreference("pref_foldername");
        try {
            // The folder name defaults to the invitation's label until the user edits it.
            mShareSettings.put("___enc_name", mInitialShareItem.getLabel());
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Failed to put ___enc_name into the json");
        }
        foldername.setDefaultValue(mInitialShareItem.getLabel());
        foldername.setSummary(mInitialShareItem.getLabel());
        ((EditTextPreference) foldername).setText(mInitialShareItem.getLabel());
        foldername.setVisible(true);

        final Preference displayname = findPreference("pref_displayname");
        try {
            mShareSettings.put("___displayname", mLoadedShareItem.getDisplayname());
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Failed to put ___displayname into the json");
        }
        Log.d(TAG, "display name is " + mLoadedShareItem.getDisplayname());
        displayname.setDefaultValue(mLoadedShareItem.getDisplayname());
        // An empty display name from the server shows the placeholder but leaves the empty string
        // in mShareSettings.
        displayname.setSummary(mLoadedShareItem.getDisplayname().isEmpty() ? (getString(R.string.share_reqs_no_displayname)) : mLoadedShareItem.getDisplayname());
        displayname.setVisible(true);

        mSelf = this;
        final Preference saveTo = findPreference("pref_saveto");
        saveTo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                Fragment fragment = ChooseShareFragment.newInstance(mUserConf.getRootSyncId()); // get the root folder of this user
                try {
                    // The footer is hidden while the folder picker is on screen; onFolderSelection
                    // shows it again.
                    AppCompatActivity mainActivity = (AppCompatActivity) getContext();
                    if (mainActivity != null && mainActivity instanceof ShareInvitationActivity) {
                        ((ShareInvitationActivity) mainActivity).setFooterVisibility(false);
                    }

                    // Because the transaction is added to the back stack, commit returns its back
                    // stack identifier, which the picker gets as its home identifier.
                    int transactId = mainActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                            .replace(R.id.share_invitation_content, fragment, "current_fragment")
                            .addToBackStack(fragment.getClass().getSimpleName())
                            .commit();

                    ((ChooseShareFragment)fragment).setHomeFragmentIdentifier(transactId);
                    ((ChooseShareFragment)fragment).onAttachToParentFragment(mSelf);  // to get the folder selection event

                } catch (ClassCastException e) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
                return true;
            }
        });
        saveTo.setVisible(true);

        // Add sync_pid to the json
        try {
            // Root id as default, matching the initial mSavedPid, so accepting without picking a
            // folder saves under the root.
            mShareSettings.put("sync_pid", mUserConf.getRootSyncId());
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Failed to add pid to sharesetting");
        }

    }

    // ChooseShareFragment sends this back when user selects a folder
    public void onFolderSelection(long pid, String foldername) {
        Log.d(TAG, "User selected pid, foldername" + pid + foldername);
        mSavedPid = pid; // save the currently selected pid
        // getContext is the hosting activity, which must be an AppCompatActivity for this cast.
        AppCompatActivity mainActivity = (AppCompatActivity) getContext();
        if (mainActivity != null && mainActivity instanceof ShareInvitationActivity) {
            ((ShareInvitationActivity) mainActivity).setFooterVisibility(true);
        }
        // Add sync_pid to the json
        try {
            mShareSettings.put("sync_pid", mSavedPid);
            final Preference saveToPref = findPreference("pref_saveto");
            saveToPref.setSummary(foldername);
            if (pid == mUserConf.getRootSyncId()) { //selected the root folder
                // The root folder shows a fixed label instead of the name the picker passed.
                saveToPref.setSummary("Sync Folder");
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Failed to add pid to sharesetting");
        }
    }

    @Override
    public void onAccept() {
        try {
            SyncApplication app = (SyncApplication) getActivity().getApplicationContext();
            app.resetCallShareList();

            // Called only for its check: getLong throws JSONException when sync_pid is absent, so
            // before the invite has loaded nothing is shown and only a log line is written.
            mShareSettings.getLong("sync_pid");
            String displayName = mShareSettings.getString("___displayname");
            String encFolderName = mShareSettings.getString("___enc_name");

            // For example, a display name left blank in the dialog stops here with a toast, and no
            // request dialog is opened.
            if (displayName.isEmpty()) {
                SentryLogcatAdapter.e(TAG, "displayName field empty");
                Toast.makeText(getActivity(), R.string.error_sharereq_displayname_missing, Toast.LENGTH_LONG).show();
                return;
            }

            if (encFolderName.isEmpty()) {
                SentryLogcatAdapter.e(TAG, "enc_name field empty");
                Toast.makeText(getActivity(), R.string.error_sharereq_foldername_missing, Toast.LENGTH_LONG).show();
                return;
            }

            mShareSettings.put("accept", 1);
            mShareSettings.put("uniqid",  mInitialShareItem.getUniqid());
            mShareSettings.put("api_version", 1);
            mShareSettings.put("servtime", System.currentTimeMillis());

            // The 1 marks acceptance; the dialog gets the pid, names and uniqid directly, not the
            // mShareSettings object.
            DialogFragment pf = DialogShareActionFragment.newInstance(mSavedPid, displayName, encFolderName, 1, mInitialShareItem.getUniqid());
            ((DialogShareActionFragment) pf).setHomeidentifier(mhomeFragmentIdentifier);
            pf.show(getActivity().getSupportFragmentManager(), "dialogShareAction");

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "sharesetting json error");
            return;
        }
    }

    @Override
    public void onDecline() {
        try {
            SyncApplication app = (SyncApplication) getActivity().getApplicationContext();
            app.resetCallShareList();


            // Declining skips the empty checks but still needs all three keys, so it also does
            // nothing until updateSharelist has run.
            mShareSettings.getLong("sync_pid");
            String displayName = mShareSettings.getString("___displayname");
            String encFolderName = mShareSettings.getString("___enc_name");

            mShareSettings.put("accept", 0);
            mShareSettings.put("uniqid",  mInitialShareItem.getUniqid());
            mShareSettings.put("api_version", 1);
            mShareSettings.put("servtime", System.currentTimeMillis());

            // Same dialog as onAccept, with 0 marking the decline.
            DialogFragment pf = DialogShareActionFragment.newInstance(mSavedPid, displayName, encFolderName, 0, mInitialShareItem.getUniqid());
            ((DialogShareActionFragment) pf).setHomeidentifier(mhomeFragmentIdentifier);
            pf.show(getActivity().getSupportFragmentManager(), "dialogShareAction");

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "sharesetting json error");
            return;
        }
    }
}
