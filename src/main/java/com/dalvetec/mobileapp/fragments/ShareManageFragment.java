/*
 * Shows and edits the sharing settings of one synced folder, picked by the sync id passed to
 * newInstance, as a preference screen with a share-label category, an actions category and a users
 * category. onCreatePreferences builds the empty categories with a loading row, and onResume then
 * calls NativeApi.getShareList, whose reply comes back through SharelistCallback into
 * updateSharelist. When a matching entry is found, that method runs twice per load. The list reply
 * is searched for the matching sync id and triggers NativeApi.getShare, and the single-share reply
 * fills the three categories. The dialogs opened from those rows report back through the listener
 * methods at the end, which clear rows and start the same two-step load again. Disabling or
 * leaving a share goes through ShareDisableCallback instead and leaves the screen on success.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.callbacks.SharelistCallback;
import com.dalvetec.mobileapp.fragments.dialogs.DialogShareAddUserFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogShareLabelChangeFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogSharePermFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogShareRemoveUsersFragment;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.SharePeople;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the share-list callback and for the four dialog fragments it opens, so each of their
 * completions lands back in this instance.
 */
public class ShareManageFragment extends PreferenceFragmentCompat implements
        SharelistCallback.SharelistListener,
        DialogSharePermFragment.onDismissListener,
        DialogShareAddUserFragment.onShareAddDismissListener,
        DialogShareRemoveUsersFragment.shareRemoveUsersDissmiss,
        DialogShareLabelChangeFragment.ShareLabelChangeDialogInterface {

    /**
     * Log tag taken from the runtime class name, used for logcat, Sentry and
     * SyncApplication.logwrite entries.
     */
    private String TAG = getClass().getSimpleName();
    private JSONObject mShareSettings = new JSONObject();
    /**
     * Handles the reply to both the disable-share and the leave-share request. It holds the
     * progress dialog shown while the request runs, so it can close it on success or when the
     * error alert is dismissed.
     */
    private class ShareDisableCallback extends NativeSimpleCallback {
        ProgressDialog mDialog;
        ShareDisableCallback(Context context, ProgressDialog dialog) {
            super(context);
            mDialog = dialog;
        }
        /**
         * Shows the error in an alert whose Close button dismisses the alert and then the progress
         * dialog, so the spinner stays up until the user has read the message.
         */
        @Override
        protected void renderErrMsg(String errMsg) {
            AlertDialog dialog = new AlertDialog.Builder(ShareManageFragment.this.getContext()).create();
            dialog.setTitle("Error");
            dialog.setMessage(errMsg);
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDialog.dismiss();
                    }
                });
            dialog.show();
        }
        @Override
        protected void onError(ErrCode code, String errMsg) {
            // Falls back to a generic message carrying the error code when the native layer gives
            // empty text, so the alert does not show an empty body.
            String msg = errMsg;
            if (msg.isEmpty()) {
                msg = ShareManageFragment.this.getString(R.string.error_with_code, code.toString());
            }
            renderErrMsg(msg);
        }
        /**
         * On success, does nothing when the fragment has been detached meanwhile, since the steps
         * below need its activity to navigate back.
         */
        @Override
        protected void onEnd(JSONObject jresj) throws JSONException {
            Activity activity = ShareManageFragment.this.getActivity();
            if (activity != null && ShareManageFragment.this.isAdded()) {
              mDialog.dismiss();
              // Code 1 tells the listener set by setonDismissListener that the share was disabled
              // or left; with no listener registered this step is skipped.
              if (monDismissListener != null) {
                  monDismissListener.shareManageDismissClicked(1);
              }
              // Pops back out of this screen once the request has succeeded.
              activity.onBackPressed();
            }
        }
   }

    /**
     * Refers to this fragment from inside the anonymous click listeners below, where this would
     * mean the listener object; it is handed to the dialogs as their dismiss listener.
     */
    private ShareManageFragment mSelf;
    /**
     * Share from the latest getShare reply; most click handlers read it at click time, so they act
     * on whatever was loaded last.
     */
    private ShareItem mLoadedShareItem;
    /**
     * User config captured when the preferences are created; its user id marks the current user in
     * the people list.
     */
    private UserConf mUserConf;
    /**
     * Sync id from the arguments; updateSharelist looks for the list entry whose sync id equals
     * it.
     */
    private long msyncid;
    /**
     * True when opened for a hidden share; it switches the title to the create string and hides
     * the remove-users and disable-share actions.
     */
    private boolean mIsHidden;
    /**
     * Users category: one row per share member, or a single no-permission row.
     */
    private PreferenceCategory mPreferenceCategory;
    /**
     * Actions category: add, remove, disable or leave rows, rebuilt on each load.
     */
    private PreferenceCategory mPreferenceCategoryAction;
    /**
     * Share category: holds the loading row until a share arrives, then the label row.
     */
    private PreferenceCategory mPreferenceCategoryShare;
    /**
     * Set last in onCreatePreferences; null means the screen was never built, which onResume uses
     * to skip loading.
     */
    private PreferenceScreen mPreferenceScreen;
    /**
     * Loading row kept across reloads so it can be put back into the share category.
     */
    private Preference mLoadingPreference;
    int mhomeFragmentIdentifier;

    /**
     * Notified with code 1 by ShareDisableCallback after a successful disable or leave; stays null
     * unless setonDismissListener got a fragment of the right type.
     */
    private shareManageDismissListener monDismissListener;

    /**
     * Called when the label dialog finishes. All three categories are emptied and the loading row
     * is put back before the list is fetched again, so no stale label, user or action rows stay
     * visible while loading.
     */
    @Override
    public void sharelabelChangeCompleted()
    {
      mPreferenceCategoryShare.removeAll();
      mPreferenceCategory.removeAll();
      mPreferenceCategoryAction.removeAll();

      mPreferenceCategoryShare.addPreference(mLoadingPreference);
      mLoadingPreference.setVisible(true);

          try {
              JSONObject jobj = new JSONObject();
              jobj.put("api_version", 1);
              jobj.put("servtime", System.currentTimeMillis());
              // Starts the same two-step load as onResume: list reply first, then a getShare for
              // the matching entry, both delivered to updateSharelist.
              NativeApi.getShareList(jobj,
                      new SharelistCallback(getContext(), this));
          } catch (JSONException e) {
              SentryLogcatAdapter.e(TAG, "Error getting share manage", e);
          }

    }

    /**
     * Implemented by the fragment that wants to know when this screen closed after a disable or
     * leave.
     */
    public interface shareManageDismissListener {
        public void shareManageDismissClicked (int code);
    }
    /**
     * Registers the caller if it implements shareManageDismissListener. Otherwise the cast fails,
     * a debug line is logged and the previous listener, initially null, is kept.
     */
    public void setonDismissListener(Fragment hf) {
        Log.d(TAG, "attach fragment ");
        try {
            this.monDismissListener = (shareManageDismissListener) hf;
        } catch (ClassCastException e) {
            Log.d(TAG, "failed to cast fragment to sharemanage");
        }
    }

    /**
     * Stores the sync id and hidden flag as fragment arguments; onCreatePreferences reads them
     * back under the same keys.
     */
    public static ShareManageFragment newInstance(long syncid, boolean isHidden) {
        ShareManageFragment fragment = new ShareManageFragment();
        Bundle args = new Bundle();
        args.putLong("syncid", syncid);
        args.putBoolean("isHidden", isHidden);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        // Hides the host activity's floating button and drops its click handler while this screen
        // is open.
        FloatingActionButton fab = ((FloatingActionButton) getActivity().findViewById(R.id.fab));
        if (fab != null) {
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(null);
        }
        mSelf = this;
        setHasOptionsMenu(true);
    }
    @Override
    public void onViewCreated (View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }
    /**
     * Builds the screen skeleton in display order: share category with the loading row, then
     * actions, then users. Arguments are read before the user-config check, so msyncid and
     * mIsHidden are set even when the screen stays empty.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // When there is no user config, the method returns early below. The categories then stay
        // unset, and onResume fetches nothing.
        mUserConf = UserConf.getLatestInstance();
        if (getArguments() != null) {
            msyncid = getArguments().getLong("syncid");
            mIsHidden = getArguments().getBoolean("isHidden", false);
        }
        // Keeps any values saved by these preferences in their own file instead of the default
        // shared preferences.
        getPreferenceManager().setSharedPreferencesName("shareManage");
        if (UserConf.getLatestInstance() == null) {
            Toast.makeText(getActivity(), R.string.error_userconf_fail, Toast.LENGTH_LONG).show();
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mIsHidden?R.string.pref_cat_share_create:R.string.pref_cat_share_manage);
        }
        // This first inflation sets the preference screen, so getPreferenceScreen below returns it
        // rather than null.
        addPreferencesFromResource(R.xml.pref_empty);
        PreferenceScreen screen = this.getPreferenceScreen();
        PreferenceCategory mPref = new PreferenceCategory(screen.getContext());
        mPref.setTitle(R.string.share_share);
        mLoadingPreference = new Preference(screen.getContext());
        mLoadingPreference.setTitle(R.string.share_manage_loading);
        mLoadingPreference.setVisible(true);
        screen.addPreference(mPref);
        mPref.addPreference(mLoadingPreference);
        mPreferenceCategoryShare = mPref;
        addPreferencesFromResource(R.xml.pref_empty);
        addPreferencesFromResource(R.xml.pref_empty);
        PreferenceCategory preferenceCategoryAction = new PreferenceCategory(screen.getContext());
        preferenceCategoryAction.setTitle(R.string.share_manage_shareaction);
        screen.addPreference(preferenceCategoryAction);
        mPreferenceCategoryAction = preferenceCategoryAction;

        PreferenceCategory preferenceCategorySU = new PreferenceCategory(screen.getContext());
        preferenceCategorySU.setTitle(R.string.share_manage_shareusers);
        screen.addPreference(preferenceCategorySU);
        mPreferenceCategory = preferenceCategorySU;
        // Assigned after every category field is set, so onResume only loads into a complete
        // screen.
        mPreferenceScreen = screen;
    }
    /**
     * The share data is fetched again on every resume once the screen is built, so changes made
     * elsewhere show up when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        FloatingActionButton fab = ((FloatingActionButton) getActivity().findViewById(R.id.fab));
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        if (mPreferenceScreen == null) {
            return;
        }
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("api_version", 1);
            jobj.put("servtime", System.currentTimeMillis());
            NativeApi.getShareList(jobj,
                new SharelistCallback(getContext(), this));
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting share manage", e);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Handles both reply shapes. A list reply carries apps, active and hidden arrays and no share
     * object; a getShare reply carries share. Each missing field is logged and left at its
     * default, an empty array or null, so a list reply without hidden is still searched.
     */
    @Override
    public void updateSharelist(JSONObject jresj) {
        // Drops the reply when the fragment is no longer attached, since the steps below need its
        // activity, context and string resources.
        if (!isAdded() || getActivity() == null) {
          SyncApplication.logwrite(TAG, "share manage, activity not available");
          return;
        }
        JSONArray appsarray = new JSONArray();
        JSONArray hiddenarray = new JSONArray();
        JSONArray activearray = new JSONArray();
        JSONObject shareobj = null;
        try {
          appsarray = jresj.getJSONArray("apps");
        } catch (JSONException jse){
          SyncApplication.logwrite(TAG, "Missing field \"apps\" in getshare api call");
        }
        try {
          hiddenarray = jresj.getJSONArray("hidden");
        } catch (JSONException jse){
          SyncApplication.logwrite(TAG, "Missing field \"hidden\" in getshare api call");
        }
        try {
          activearray = jresj.getJSONArray("active");
        } catch (JSONException jse){
          SyncApplication.logwrite(TAG, "Missing field \"active\" in getshare api call");
        }
        try {
          shareobj = jresj.getJSONObject("share");
        } catch (JSONException jse){
          SyncApplication.logwrite(TAG, "Missing field \"share\" in getshare api call");
        }
        // Entries from all three lists are combined so the target folder is found whichever list
        // it is in.
        JSONArray jsonArrayList = Utils.mergeMultiJsonArray(appsarray, activearray, hiddenarray);
        // List phase, run only when no share object came back. Example: with msyncid 42 and
        // entries whose sync ids are 7 and 42, the second entry matches, its share id goes into a
        // getShare request and the method returns. That reply re-enters here with share set and
        // skips this branch.
        if (jsonArrayList != null && shareobj == null) {
            for (int i = 0 ; i < jsonArrayList.length(); i++) {
                try {
                    JSONObject obj = jsonArrayList.getJSONObject(i);
                    ShareItem shareItem = new ShareItem(obj);
                    SyncApplication.logwrite(TAG,"share syncid "+shareItem.getSync_id());
                    SyncApplication.logwrite(TAG,"msyncid "+msyncid);
                    if (shareItem.getSync_id() == msyncid) {
                        JSONObject sendobjshareget = new JSONObject();
                        try {
                            sendobjshareget.put("api_version", 1);
                            sendobjshareget.put("servtime", System.currentTimeMillis());
                            sendobjshareget.put("share_id", shareItem.getShare_id());
                            NativeApi.getShare(sendobjshareget,
                                new SharelistCallback(getContext(), this));
                        } catch (JSONException e) {
                            SentryLogcatAdapter.e(TAG, "Error getting share manage", e);
                        }
                        // Returns after the first match; later entries with the same sync id are
                        // not looked at.
                        return;
                    }
                } catch (JSONException e) {
                    // A malformed entry is logged and skipped; the search goes on with the next
                    // one.
                    Log.d(TAG, "failed to get " + i + "th item in activearray." );
                }
            }
            // Reached only when no entry matched; the loading row stays on screen behind the
            // alert.
            new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Error")
                    .setMessage("Shared folder is not found.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            return;
        }
        // Also reached when the merged list is null and no share object came back.
        if (shareobj == null) {
            // something went wrong.
            SyncApplication.logwrite(TAG, "loading share information failed");
            return;
        }
        // Replaces the loaded share, which the click handlers built on earlier loads also read
        // when tapped.
        mLoadedShareItem = new ShareItem(shareobj);
        mLoadingPreference.setVisible(false);
        {
            Preference labelpref = new Preference(mPreferenceScreen.getContext());
            labelpref.setTitle(R.string.share_manage_label);
            labelpref.setSummary(mLoadedShareItem.getLabel());
            labelpref.setVisible(true);
            // Clearing the category also removes the hidden loading row; sharelabelChangeCompleted
            // adds it back before the next load.
            mPreferenceCategoryShare.removeAll();

            // The label dialog is created now with this share, not on click, so a later click
            // shows the share as it was at this load.
            final DialogShareLabelChangeFragment newFragment = DialogShareLabelChangeFragment.newInstance(mLoadedShareItem);
            newFragment.setmListener(this);
            labelpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    newFragment.show(getActivity().getSupportFragmentManager(), "DialogShareLabelChangeFragment");
                    return true;
                }
            });
            mPreferenceCategoryShare.addPreference(labelpref);
        }
        ArrayList<SharePeople> splist = mLoadedShareItem.getPeopleList();
        mPreferenceCategory.removeAll();
        // Members are listed only when is_seeothers equals 1; any other value shows one
        // no-permission row instead.
        if (mLoadedShareItem.getIs_seeothers() == 1) {
            for ( int i = 0 ; i < splist.size(); i++) {
                SharePeople sp = splist.get(i);
                Preference spref = new Preference(mPreferenceScreen.getContext());
                // Title arguments: "You" when the member's user id equals the current user's, else
                // the display name, plus " (Admin)" for an owner. Example: the current user who
                // owns the share gets "You" and " (Admin)".
                spref.setTitle(String.format(getString(R.string.share_manage_user_title), sp.getUserid() == mUserConf.getUserId()?"You":sp.getDisplayname(), sp.isOwner()?" (Admin)":"" ));
                // Owners get only their status; other members also get their readable permissions
                // joined with commas.
                if(!sp.isOwner()) { // you can do nothing with owner share
                    spref.setSummary( sp.getStatus() +
                            String.format(getString(R.string.share_manage_user_permissions_text),
                                    TextUtils.join(", ", sp.getPermissionsReadableArray()) ));
                } else
                    spref.setSummary(sp.getStatus());

                if(mLoadedShareItem.isOwner() && !sp.isOwner()) { // only owner can do modify others
                    spref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The dialog gets this member and the share id; closing it calls
                            // dismissClicked, which reloads the share.
                            DialogSharePermFragment newFragment = DialogSharePermFragment.newInstance(sp, mLoadedShareItem.getShare_id());
                            newFragment.setonDismissListener(mSelf);
                            newFragment.show(getActivity().getSupportFragmentManager(), "dialogpermchange");
                            return true;
                        }
                    });
                }
                mPreferenceCategory.addPreference(spref);
            }
        } else {
            Preference naview = new Preference(mPreferenceScreen.getContext());
            naview.setTitle(getString(R.string.share_manage_nopermission_see_title));
            mPreferenceCategory.addPreference(naview);
        }
        // Actions are rebuilt from the loaded share's flags on every load, so a changed role adds
        // or drops rows.
        mPreferenceCategoryAction.removeAll();
        // The add-user row depends only on the invite flag, so it also shows for non-owners
        // allowed to invite and for hidden shares.
        if (mLoadedShareItem.caninvite()) {
            Preference apref = new Preference(mPreferenceScreen.getContext());
            apref.setTitle(getString(R.string.share_manage_adduser_title));
            apref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogShareAddUserFragment newFragment = DialogShareAddUserFragment.newInstance(mLoadedShareItem);
                    newFragment.setonDismissListener(mSelf);
                    newFragment.show(getActivity().getSupportFragmentManager(), "dialogshareadduser");
                    return true;
                }
            });
            mPreferenceCategoryAction.addPreference(apref);
        }
        // Remove-users and disable rows need ownership and a share that is not hidden; a non-owner
        // gets the leave row instead.
        if (mLoadedShareItem.isOwner() && !mIsHidden) {
            Preference apref = new Preference(mPreferenceScreen.getContext());
            apref.setTitle(getString(R.string.share_manage_removeuser_title));
            apref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogShareRemoveUsersFragment
                            newFragment = DialogShareRemoveUsersFragment.newInstance(mLoadedShareItem);
                    newFragment.setonDismissListener(mSelf);
                    newFragment.show(getActivity().getSupportFragmentManager(), "dialogshareremoveuser");
                    return true;
                }
            });
            mPreferenceCategoryAction.addPreference(apref);
        }
        if (mLoadedShareItem.isOwner() && !mIsHidden) {
            Preference apref = new Preference(mPreferenceScreen.getContext());
            apref.setTitle(getString(R.string.share_manage_disableshare_title));
            apref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The request is built when the row is tapped, before the confirm dialog
                    // appears. sharemember_id is the current user's member id; if several members
                    // match the last one wins, and with no match the key is left out.
                    JSONObject cmdin = new JSONObject();
                    try {
                        for (SharePeople p : mLoadedShareItem.getPeopleList()) {
                            if( p.getUserid() == mUserConf.getUserId() ) {
                                cmdin.put("sharemember_id", p.getUniqid());
                            }
                        }
                        cmdin.put("api_version", 1);
                        cmdin.put("servtime", System.currentTimeMillis());
                        cmdin.put("share_id", mLoadedShareItem.getShare_id());
                        // Purge starts true to match the pre-ticked Remote wipe box below.
                        cmdin.put("purge", true);
                    } catch (JSONException e) {
                        SentryLogcatAdapter.e(TAG, "Error creating leave share request", e);
                    }
                    // One box, pre-ticked. Example: unticking it calls the handler with which 0
                    // and isChecked false, which writes purge false into the same request the
                    // disable button sends.
                    boolean[] checked = {true};
                    CharSequence[] shareCopt= {"Remote wipe"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareManageFragment.this.getContext());
                    builder.setTitle(R.string.dialog_share_disableshare_warnning);
                    builder
                        .setMultiChoiceItems(shareCopt, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                try {
                                    cmdin.put("purge", isChecked);
                                } catch (JSONException e) {
                                    SentryLogcatAdapter.e(TAG, "Error running leave share", e);
                                }
                            }
                        });
                    // Shows a spinner that ShareDisableCallback closes after success while the
                    // fragment is attached, or once its error alert is closed.
                    builder.setPositiveButton(getString(R.string.dialog_share_disableshare_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ProgressDialog progress = ProgressDialog.show(getContext(), "", "Disabling Share...", true);
                                progress.show();
                                NativeApi.shareDisable(cmdin, new ShareDisableCallback(getContext(), progress));
                            } catch (JSONException e) {
                                SentryLogcatAdapter.e(TAG, "Error running leave share", e);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });
            mPreferenceCategoryAction.addPreference(apref);
        }
        // Non-owners can only leave. The request has the same fields as disable but no purge key,
        // and goes to NativeApi.shareLeave.
        if (!mLoadedShareItem.isOwner() ) {
            Preference apref = new Preference(mPreferenceScreen.getContext());
            apref.setTitle(getString(R.string.share_manage_leaveshare_title));
            apref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    JSONObject cmdin = new JSONObject();
                    try {
                        for (SharePeople p : mLoadedShareItem.getPeopleList()) {
                            if( p.getUserid() == mUserConf.getUserId() ) {
                                cmdin.put("sharemember_id", p.getUniqid());
                            }
                        }
                        cmdin.put("api_version", 1);
                        cmdin.put("servtime", System.currentTimeMillis());
                        cmdin.put("share_id", mLoadedShareItem.getShare_id());

                    } catch (JSONException e) {
                        SentryLogcatAdapter.e(TAG, "Error creating leave share request", e);
                    }
                    AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                    dialog.setTitle("Leave Share");
                    dialog.setMessage(getString(R.string.dialog_share_leaveshare_warnning));
                    // Leave sits on the negative button so it can be colored red below; Cancel
                    // uses the neutral slot.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Leave",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    ProgressDialog progress = ProgressDialog.show(getContext(), "", "Leaving Share...", true);
                                    progress.show();
                                    NativeApi.shareLeave(cmdin, new ShareDisableCallback(getContext(), progress));
                                } catch (JSONException e) {
                                    SentryLogcatAdapter.e(TAG, "Error running leave share", e);
                                }
                            }
                        });
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    dialog.show();
                    // AlertDialog creates its buttons when shown, so the button is fetched only
                    // after show.
                    Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btn.setTextColor(Color.RED);
                    return true;
                }
            });
            mPreferenceCategoryAction.addPreference(apref);
        }
    }
    /**
     * Called when the permission dialog closes. Only the users category is swapped for a loading
     * row, and the whole list-then-share load runs again, rebuilding every category.
     */
    @Override
    public void dismissClicked() {
        mPreferenceCategory.removeAll();
        Preference apref = new Preference(mPreferenceScreen.getContext());
        apref.setTitle("Share is loading...");
        mPreferenceCategory.addPreference(apref);

        try {
            JSONObject jobj = new JSONObject();
            jobj.put("api_version", 1);
            jobj.put("servtime", System.currentTimeMillis());
            NativeApi.getShareList(jobj,
                new SharelistCallback(getContext(), this));
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting share manage", e);
        }
    }
    @Override
    public void ShareAddDismissClicked(int retav) {
        // Only a result of 1 counts as a user added and triggers the toast and reload; any other
        // value leaves the screen unchanged.
        if (retav == 1) {
            Log.d(TAG, "shareadd on dissmiss is clicked.");
            // Notify user
            Toast.makeText(getContext(), R.string.feedback_share_adduser_success,
                    Toast.LENGTH_SHORT).show();
            mPreferenceCategory.removeAll();
            Preference apref = new Preference(mPreferenceScreen.getContext());
            apref.setTitle("Share information is loading...");
            mPreferenceCategory.addPreference(apref);

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("api_version", 1);
                jobj.put("servtime", System.currentTimeMillis());
                NativeApi.getShareList(jobj,
                        new SharelistCallback(getContext(), this));
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error getting share manage", e);
            }
        }
    }
    @Override
    public void shareRemoveUsersdismissClicked(int retav) {
        // Same flow as ShareAddDismissClicked with the remove-user message: only a result of 1
        // refreshes.
        if (retav == 1) {
            Log.d(TAG, "shareremoveuser on dissmiss is clicked.");
            // Notify user
            Toast.makeText(getContext(), R.string.feedback_share_removeuser_success,
                    Toast.LENGTH_SHORT).show();
            mPreferenceCategory.removeAll();
            Preference apref = new Preference(mPreferenceScreen.getContext());
            apref.setTitle("Share information is loading...");
            mPreferenceCategory.addPreference(apref);

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("api_version", 1);
                jobj.put("servtime", System.currentTimeMillis());
                NativeApi.getShareList(jobj,
                        new SharelistCallback(getContext(), this));
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error getting share manage", e);
            }
        }
    }
}
