/*
 * Builds an editing screen for one shared link's settings, stored in the "link_preferences" shared
 * preferences file and seeded from the LinkItem passed in the arguments. onCreate inflates
 * preference groups chosen by the user's plan and the item type, fills each control from the item,
 * then registers a change listener. Each change copies the new value into a JSON settings object,
 * marks it dirty and restarts a three-second debounce. When the debounce fires, a background
 * thread runs saveLinkSettings, which sends the pending values upstream through NativeApi. The
 * host activity can also call isDirty and saveLinkSettings directly, and hears about autosave
 * start and completion if it implements AutoSaveListener.
 */
package com.dalvetec.mobileapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.LinkManageActivity;
import com.dalvetec.mobileapp.callbacks.LinkUrlCallback;
import com.dalvetec.mobileapp.interfaces.AutoSaveListener;
import com.dalvetec.mobileapp.interfaces.LinkUrlListener;
import com.dalvetec.mobileapp.interfaces.PathItem;
import com.dalvetec.mobileapp.models.LinkItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.LinkActions;
import com.dalvetec.mobileapp.widgets.DatePickerPreference;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkManageFragment extends PreferenceFragment implements LinkManageActivity.LinkManageActions {

    private String TAG = this.getClass().getSimpleName();

    /**
     * The link being edited, read from the "link" argument; onCreate dereferences it, so the
     * arguments must carry it.
     */
    private LinkItem mItem;
    /**
     * Read from the "cwd" argument; its name feeds the preview-only check, and it is the target of
     * the copy, share and delete actions.
     */
    private PathItem mCwd;
    /**
     * Pending edits, created lazily by mkLinkSettingsObj on the first change. Keys are added but
     * never removed, so each save resends every key edited since the fragment was created.
     */
    private JSONObject mLinkSettings;
    /**
     * Set on every change and cleared when saveLinkSettings takes its snapshot; restored if
     * building the snapshot fails.
     */
    private boolean mIsDirty = false;
    /**
     * Tracked apart from mIsDirty so the password call is made only when the password field was
     * edited.
     */
    private boolean mIsPasswordDirty = false;
    /**
     * The most recently posted debounce task; it is replaced on each change and removed on destroy
     * or on a manual save.
     */
    private Runnable autosaveRunnable;
    private static final long AUTOSAVE_DELAY = 3000;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * debounce tasks run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * True while a save started by autosave is running; it suppresses toasts, stops
     * saveLinkSettings from cancelling the debounce, and triggers onAutoSaveCompleted.
     */
    private boolean autosaving = false;
    private AutoSaveListener autoSaveListener;

    /**
     * Packs both items as parcelables under the "link" and "cwd" keys that onCreate reads back.
     */
    public static LinkManageFragment newInstance(LinkItem item, PathItem cwd) {
        LinkManageFragment fragment = new LinkManageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("link", item);
        bundle.putParcelable("cwd", cwd);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The preferences file name is set before any XML is inflated, so every control reads and
     * writes "link_preferences". With no UserConf the method returns before inflating, which
     * leaves no screen and no listener; onResume and onPause null-check the screen for that case.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mItem = getArguments().getParcelable("link");
            mCwd = getArguments().getParcelable("cwd");
        }
        getPreferenceManager().setSharedPreferencesName("link_preferences");

        UserConf conf = UserConf.getLatestInstance();
        if (conf == null) {
            Toast.makeText(getActivity(), R.string.error_userconf_fail, Toast.LENGTH_LONG).show();
            return;
        }

        // main actions and details
        addPreferencesFromResource(R.xml.pref_link_details);

        // security options
        addPreferencesFromResource(R.xml.pref_link_security);

        // options only for plans above the base plan
        if (conf.getPlanId() > 1) {

            // Plan ids above 1 get the extra options. An item of type "file", compared without
            // case, gets the file options; any other type gets the directory options.
            addPreferencesFromResource(R.xml.pref_link_options);

            // file vs dir specific options
            if(mItem.getType().equalsIgnoreCase("file")) {
                addPreferencesFromResource(R.xml.pref_link_options_file);
            } else {
                addPreferencesFromResource(R.xml.pref_link_options_dir);
            }

        }

        // findPreference returns null for keys whose XML was not inflated, for example on a base
        // plan, so every lookup below is guarded.
        Preference pref_copy_ln = findPreference("pref_link_details_copy_url");
        if(pref_copy_ln != null) {
            pref_copy_ln.setOnPreferenceClickListener(mCopyUrlClick);
        }

        Preference pref_share_ln = findPreference("pref_link_details_share");
        if(pref_share_ln != null) {
            pref_share_ln.setOnPreferenceClickListener(mLinkShareClick);
        }

        Preference pref_delete = findPreference("pref_link_details_delete");
        if(pref_delete != null) {
            pref_delete.setOnPreferenceClickListener(mLinkDeleteClick);
        }

        // link security
        SwitchPreference pref_enhanced_priv = (SwitchPreference) findPreference("pref_enhanced_privacy");
        if (pref_enhanced_priv != null) {
            // The switch is the inverse of the item's compat value: it is checked when compat is
            // 0, and the listener writes the inverse back.
            pref_enhanced_priv.setChecked((mItem.getCompat() == 0));
            PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_link_security");

            SyncApplication.logwrite(TAG,"app link " + mItem.getIsAppLink());
            // For app links the privacy switch is removed from its category, which must have been
            // found for the removal to happen.
            if ((mItem.getIsAppLink() == 1) && (cat != null)) {
                cat.removePreference(pref_enhanced_priv);
            }
        }


        // link settings options

        EditTextPreference pref_user_pass = (EditTextPreference) findPreference("pref_password");
        if (pref_user_pass != null) {
            String password = mItem.getPassword();
            Log.d(TAG,"USER PASS PASSWORD loaded");
            // An empty password still writes "", so a value left in the shared file by a
            // previously edited link does not show up.
            if (password.isEmpty()) {
                pref_user_pass.setText("");
                pref_user_pass.setDefaultValue("");
            } else {
                Log.d(TAG,"user pass is NOT empty");
                pref_user_pass.setDefaultValue(password);
                pref_user_pass.setText(password);

            }
        }

        EditTextPreference pref_link_label = (EditTextPreference) findPreference("pref_link_label");
        if (pref_link_label != null) {
            String label = mItem.getLabel();
            if (label.isEmpty()) {
                pref_link_label.setDefaultValue("");
                pref_link_label.setText("");
            } else {
                pref_link_label.setDefaultValue(label);
                pref_link_label.setText(label);
            }
        }

        ListPreference pref_upload = (ListPreference) findPreference("pref_upload");
        if (pref_upload != null) {
            Log.d(TAG,"item upload " + mItem.getUpload());
            // The item's upload number is used as an index into the list entries, so it must fall
            // within the list's range; the listener later stores the entry's value string, not the
            // index.
            pref_upload.setValueIndex(mItem.getUpload());
        }

        SwitchPreference pref_notifications = (SwitchPreference) findPreference("pref_notifications");
        if (pref_notifications != null) {
            pref_notifications.setChecked((mItem.getEmailNotification() == 1));
        }

        SwitchPreference pref_previewonly = (SwitchPreference) findPreference("pref_previewonly");

        if (pref_previewonly != null) {
            pref_previewonly.setChecked((mItem.getPreviewOnly() == 1));
            // Preview-only can be changed when FileUtils.ispreviewonly accepts the cwd name, or
            // when the item is not a file.
            pref_previewonly.setEnabled((FileUtils.ispreviewonly(mCwd.getName()) || !mItem.getType().equalsIgnoreCase("file")));
        }

        DatePickerPreference pref_expiry = (DatePickerPreference) findPreference("pref_link_expiry_date");
        if (pref_expiry != null) {
            // An expiry of 0 means no expiry and only sets the summary; the listener maps a
            // cleared date back to 0.
            if (mItem.getExpServtime() == 0) {
                pref_expiry.setSummary(R.string.pref_link_expiry_date_null);
            } else {
                Log.d(TAG,"prefexpirydate "+mItem.getExpServtime());
                pref_expiry.setDateFromMillitime(mItem.getExpServtime());
                Log.d(TAG,"pref expiry set date");
            }
        }

        EditTextPreference pref_download_limit = (EditTextPreference) findPreference("pref_link_download_limit");
        if (pref_download_limit != null) {
            // A limit of 5 is stored as the text "5". initSummary below replaces this summary with
            // the resource strings, so a limit of 0 shows the no-limit text.
            pref_download_limit.setText(Integer.toString(mItem.getDownloadLimit()));
            pref_download_limit.setDefaultValue(mItem.getDownloadLimit());
            pref_download_limit.setSummary("Download "+mItem.getDownloadLimit() + " times");
        }

        Log.d(TAG,"Plan id = " + conf.getPlanId());

        // Registration comes after all the setText and setChecked calls above, which persist
        // values to the shared preferences. Registering first would treat that seeding as user
        // edits and start an autosave.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChangeListener);
        initSummary(getPreferenceScreen());
    }

    @Override
    public void onResume() {
        // Re-registers the listener after onPause removed it; edits made while the fragment is
        // paused are not captured.
        super.onResume();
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
    public void onDestroy() {
        super.onDestroy();
        if (autosaveRunnable != null) {
            handler.removeCallbacks(autosaveRunnable);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            autoSaveListener = (AutoSaveListener) context;
        } catch (ClassCastException e) {
            autoSaveListener = null;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        autoSaveListener = null;
    }

    /**
     * SharedPreferences keeps only a weak reference to registered listeners, so this field holds
     * the strong one. The listener object is also the lock that saveLinkSettings uses.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
         @Override
         public synchronized void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
             // Keys not handled by the switch add nothing to the settings, but they still mark the
             // screen dirty and restart the debounce.
             Preference pref = findPreference(key);

             // copy the changed value into the settings object and mark dirty for autosave
             try {
                 if (mLinkSettings == null) {
                     mkLinkSettingsObj();
                 }

                 Log.d(TAG, "onshared pref change for " + key);

                 switch (key) {
                     case "pref_link_label":
                         mLinkSettings.put("___label", ((EditTextPreference)pref).getText());
                         break;
                     case "pref_link_download_limit":
                         // handle conversion if string is empty
                         int download_limit = !((EditTextPreference) pref).getText().isEmpty() ? Integer.parseInt(((EditTextPreference) pref).getText()) : 0;
                         mLinkSettings.put("download_limit", download_limit);
                         break;
                     case "pref_password":
                         mLinkSettings.put("___password", ((EditTextPreference) pref).getText());
                         // Only this key sets the password flag, which makes the next save issue
                         // "linksetpassword".
                         mIsPasswordDirty = true;
                         break;
                     case "pref_previewonly":
                         mLinkSettings.put("previewonly", ((SwitchPreference) pref).isChecked() ? 1 : 0);
                         break;
                     case "pref_notifications":
                         mLinkSettings.put("email_notification", ((SwitchPreference) pref).isChecked() ? 1 : 0);
                         break;
                     case "pref_link_expiry_date":
                         DatePickerPreference dpref = (DatePickerPreference) pref;
                         if (dpref.getDateString() == null) {
                             mLinkSettings.put("exp_servtime", 0);
                         } else {
                             // The chosen date is sent as epoch milliseconds, the same unit
                             // onCreate passes to setDateFromMillitime.
                             mLinkSettings.put("exp_servtime", dpref.getDate().getTimeInMillis());
                         }
                         break;
                     case "pref_upload":
                         // Sends the list's value string, not the index that onCreate used to
                         // select it.
                         mLinkSettings.put("upload", ((ListPreference)pref).getValue());
                         break;
                     case "pref_enhanced_privacy":
                         //reverse the bool on this one
                         mLinkSettings.put("compat", ((SwitchPreference) pref).isChecked() ? 0 : 1);
                         break;
                 }

                 Log.d(TAG, "OnSharedPreferenceChangeListener : " + key);

                 // The summary refresh, dirty flag and debounce run only if the switch completed
                 // without a JSON error.
                 updatePrefSummary(findPreference(key));
                 mIsDirty = true;
                 debouncedAutosave();
            } catch (JSONException e) {
                 // On a JSON error the change is logged, but the flag and the debounce are
                 // skipped.
                 SentryLogcatAdapter.e(TAG,"JSON exception setting value for " + key, e);
             }
         }
    };

    @Override
    public boolean isDirty() {
        return mIsDirty;
    }

    @Override
    public void saveLinkSettings() {
        if (!autosaving) {
            if (autosaveRunnable != null) {
                handler.removeCallbacks(autosaveRunnable);
            }
        }

        boolean passwordDirty = false;
        if(mIsDirty){
            try {
                // The password goes through its own call, sent before the options, and only when
                // that field changed. Both calls receive the same copy of mLinkSettings, which
                // holds every edited key.
                JSONObject settings;
                synchronized (mPrefChangeListener) {
                    // The copy is made by a string round trip under the lock, so changes to
                    // mLinkSettings made after this point do not alter what is sent.
                    settings = new JSONObject(mLinkSettings.toString());
                    passwordDirty = mIsPasswordDirty;
                    mIsPasswordDirty = false;
                    mIsDirty = false;
                }
                if (passwordDirty) {
                    NativeApi.upstreamAPI("linksetpassword", settings, null);
                    passwordDirty = false;
                }
                NativeApi.upstreamAPI("linksetoptions", settings, null);
                // The dirty flags are cleared before the upstream calls. A failed save sets them
                // again, so a later save retries.
                showMessage(getString(R.string.pref_link_settings_saved));
                // Only an autosave reports completion; a manual save shows a toast instead,
                // through showMessage.
                if (autosaving && autoSaveListener != null) {
                    autoSaveListener.onAutoSaveCompleted();
                }
                autosaving = false;
            } catch (JSONException e) {
                // The flags are restored under the same lock. passwordDirty is OR-ed in so that a
                // password edit made in the meantime is kept.
                synchronized (mPrefChangeListener) {
                    mIsDirty = true;
                    mIsPasswordDirty |= passwordDirty;
                }
                autosaving = false;
                showMessage(getString(R.string.error_link_settings_save));
            }
        } else {
            // With nothing dirty, no upstream call is made; the reset still clears an autosave
            // run.
            autosaving = false;
            showMessage(getString(R.string.pref_link_settings_no_chnage));
        }
    }

    // For the share menu
    private LinkUrlListener mShareUrl = new LinkUrlListener() {
        @Override
        public void linkUrl(String url) {
            LinkActions.shareLinkText(getActivity(), url);
        }
    };

    /**
     * Asks LinkActions for the cwd's URL and copies it to the clipboard through
     * mCopyClipboardListener. Returning false leaves the click unconsumed, so default handling
     * still runs.
     */
    private Preference.OnPreferenceClickListener mCopyUrlClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.d(TAG,"Copy the URL to the device's clicpboard");
            LinkActions.clickActCopyLink(mCwd, new LinkUrlCallback(getActivity(), mCopyClipboardListener));
            return false;
        }
    };

    // For the clipboard copy
    private LinkUrlListener mCopyClipboardListener = new LinkUrlListener() {
        @Override
        public void linkUrl(String url) {
            LinkActions.copyLinkToClipboard(getActivity(), url);
        }
    };

    /**
     * Resolves the cwd's URL the same way as copy, then shares it through mShareUrl.
     */
    private Preference.OnPreferenceClickListener mLinkShareClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.d(TAG,"Spawning intent with extra text");
            LinkActions.clickActShareLink(mCwd, new LinkUrlCallback(getActivity(), mShareUrl));
            return false;
        }
    };

    /**
     * Hands the delete action for the cwd to LinkActions with the activity.
     */
    private Preference.OnPreferenceClickListener mLinkDeleteClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LinkActions.clickActDeleteLink(getActivity(), mCwd);
            return false;
        }
    };

    /**
     * Posts the toast to the UI thread because saveLinkSettings may run on the autosave thread.
     * Messages are dropped entirely while autosaving.
     */
    public void showMessage(final String m){
        if (!autosaving) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LinkManageFragment.this.getActivity(), m, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Walks groups recursively, so every leaf preference on the screen gets its summary set once
     * at startup.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * A list shows its selected entry label. Edit-text fields are matched by key: the password and
     * label show their text or a placeholder string. A download limit of "" or "0" shows the
     * no-limit text, while "10" is formatted into the amount string.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }

        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            if (p.getKey().equals("pref_password")) {

                if (!editTextPref.getText().isEmpty()) {
                    p.setSummary(editTextPref.getText());
                } else {
                    p.setSummary(R.string.pref_link_password_null);
                }

            } else if (p.getKey().equals("pref_link_label")) {

                if (!editTextPref.getText().isEmpty()) {
                    p.setSummary(editTextPref.getText());
                } else {
                    p.setSummary(R.string.pref_link_label_null);
                }

            } else if (p.getKey().equals("pref_link_download_limit")) {
                if (!editTextPref.getText().isEmpty()) {

                    if (editTextPref.getText().equals("0"))  {
                        p.setSummary(R.string.pref_link_download_limit_null);
                    } else {
                        p.setSummary(getString(R.string.pref_link_download_limit_amt,editTextPref.getText()));
                    }

                } else {
                    p.setSummary(R.string.pref_link_download_limit_null);
                }
            }
        }

        // Date pickers only log here; their summary is set in onCreate.
        if (p instanceof DatePickerPreference) {
            Log.d(TAG, "setting expiry no expiry");
        }

    }

    /**
     * Seeds the ids that identify the link in every upstream call. The label is seeded too, so it
     * is sent even when it was never edited.
     */
    private void mkLinkSettingsObj() throws JSONException {

        mLinkSettings = new JSONObject();

        mLinkSettings.put("share_id", mItem.getShareId());
        mLinkSettings.put("sync_id", mItem.getSyncId());
        mLinkSettings.put("publink_id", mItem.getLinkCachekey());

        // be sure at least init the label with the existing text, so empty text is recorded.
        mLinkSettings.put("___label", mItem.getLabel());

    }

    /**
     * Each change cancels the previous task and posts a new one, so the save runs 3000 ms after
     * the last change; changes at 0 s and 2 s produce one save at 5 s. onAutoSaveStart fires on
     * every change, not once per save.
     */
    private void debouncedAutosave() {
        if (autosaveRunnable != null) {
            handler.removeCallbacks(autosaveRunnable);
        }
        autosaveRunnable = new Runnable() {
            @Override
            public void run() {
                autosave();
            }
        };
        handler.postDelayed(autosaveRunnable, AUTOSAVE_DELAY);
        if (autoSaveListener != null) {
            autoSaveListener.onAutoSaveStart();
        }
    }

    /**
     * Runs the save on a new thread so that the upstream calls stay off the handler's thread.
     * autosaving is set first so that saveLinkSettings takes its autosave path.
     */
    private void autosave() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                autosaving = true;
                saveLinkSettings();
            }
        }).start();
    }

}
