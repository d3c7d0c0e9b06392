/*
 * Drives the camera-upload settings screen. It inflates the preference XML, then fills the status
 * row and the folder and mode summaries from the native upload status and the user's plan. While
 * resumed, it registers itself with the CameraUploadOrganizer singleton for organize-state and
 * per-file progress callbacks, and registers a SharedPreferences listener that onPause removes.
 * Switching camera upload on checks file permission and opens the camera-upload dialog; switching
 * it off stops pending tasks, the notification and the upload service loop. Folder choice goes
 * through ChooseCameraUploadFragment, which reports back through onFolderSelection, and the chosen
 * name is stored through NativeApi.
 */
package com.dalvetec.mobileapp.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.ShareInvitationActivity;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCameraUploadFragment;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.services.UploadIntentService;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.UploadUtils;
import com.dalvetec.mobileapp.widgets.CameraUploadStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for CameraUploadOrganizer's organize-state and upload-progress callbacks,
 * and for the folder chooser's selection callback.
 */
public class ImageSettingsFragment extends BasePreferenceFragmentCompat implements CameraUploadOrganizer.SettingsListener, ChooseCameraUploadFragment.OnCameraFolderSelectionListener, CameraUploadOrganizer.ImageSettingsListener {

    /**
     * Set to this in onResume so the anonymous listeners below can pass the fragment to the dialog
     * and the chooser; it stays null until the first resume.
     */
    private ImageSettingsFragment mself;
    private String TAG = getClass().getSimpleName();

    /**
     * Keys of the shared preferences behind the switches and rows of pref_imagesettings; the same
     * keys come back as the key argument of the change listener.
     */
    public final static String PREF_CAMERAUPLOAD_FIELD = "pref_app_cameraupload_enable";
    public final static String PREF_CAMERAUPLOAD_MODE_FIELD = "pref_app_cameraupload_mode";
    /**
     * Holds the text shown as the mode summary; every read falls back to the
     * pref_app_cameraupload_mode_all string.
     */
    public final static String PREF_CAMERAUPLOAD_MODE_DISPLAY = "pref_app_cameraupload_mode_display";
    public final static String PREF_CAMERAUPLOAD_DEFAULT_FIELD = "pref_app_cameraupload_default";
    public final static String PREF_CAMERAUPLOAD_VIDEO_FIELD = "pref_app_cameraupload_video";
    public final static String PREF_CAMERAUPLOAD_ORGANIZE = "pref_app_organized_cameraupload";
    public final static String PREF_CAMERAUPLOAD_WIFI_FIELD = "pref_app_cameraupload_wifionly";
    public final static String PREF_CAMERAUPLOAD_FOLDERNAME = "pref_app_cameraupload_foldername";
    public final static  String PREF_CAMERAUPLOAD_STARTTIME = "pref_app_cameraupload_starttime";
    /**
     * Key of the CameraUploadStatus row that shows the current file, thumbnail, mode and batch
     * progress.
     */
    public final static String PREF_CAMERAUPLOAD_STATUS_ROW = "pref_camup_status_row";
    /**
     * Filled in setDefaults; its plan id decides whether the folder-name row is offered.
     */
    protected UserConf mUserConf;

    public static ImageSettingsFragment newInstance() {
        return new ImageSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the host activity's floating button when the layout has one, so it does not cover
        // the settings list.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null)
            fab.setVisibility(View.GONE);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.drawer_title_settings);

        // The XML must be loaded before setDefaults, because setDefaults looks every row up by key
        // and findPreference finds nothing on an empty screen.
        setPreferencesFromResource(R.xml.pref_imagesettings, rootKey);

        setDefaults();
    }


    /**
     * Runs for each progress callback from the organizer, so the caller may be off the UI thread.
     * The counts are read and computed here, and only the view updates are posted through
     * runOnUiThread. Both strings must be non-null because isEmpty is called on them.
     */
    private void refreshAutouploadStatus(String currentUpload, String thumbnailPath)
    {
        // Returns without touching the row once the fragment is detached.
        if (getContext() == null )
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        CameraUploadStatus prefCamStatusRow = (CameraUploadStatus) findPreference(PREF_CAMERAUPLOAD_STATUS_ROW);

        String mode = prefs.getString(PREF_CAMERAUPLOAD_MODE_DISPLAY, getString(R.string.pref_app_cameraupload_mode_all));
        try {
            JSONObject jsonObject = NativeApi.autoUploadgetStatus();
            int batch_todo = jsonObject.getInt("batch_files_todo");
            int batch_done = jsonObject.getInt("batch_files_done");
            int total = batch_todo + batch_done;
            String txt="Idle"; int prog = (int) (batch_done/(double) total *100);
            if (batch_done != total)
                txt = batch_done +" / "+total;

            final String progtxt = txt;
            final int progress = prog;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Visibility is re-read on every refresh, so the row hides as soon as camera
                    // upload is disabled.
                    prefCamStatusRow.setVisible(UploadUtils.isCameraUploadEnabled(getContext()));
                    // An empty file name shows the generic title, and an empty thumbnail path
                    // shows the default image.
                    if (!currentUpload.isEmpty())
                        prefCamStatusRow.setCameraUploadTitle("Uploading "+currentUpload);
                    else
                        prefCamStatusRow.setCameraUploadTitle("Camera Upload");
                    if (!thumbnailPath.isEmpty())
                        prefCamStatusRow.setCameraUploadThumbnail(thumbnailPath);
                    else
                        prefCamStatusRow.setCameraUploadDefaultThumbnail();
                    prefCamStatusRow.setCameraUploadMode(mode);

                    prefCamStatusRow.setCameraUploadProgresstxt(progtxt);
                    prefCamStatusRow.setCameraUploadProgress(progress);

                }
            });

        }catch(JSONException e){}

    }
    /**
     * Builds the initial screen state. It repeats the progress computation synchronously; if
     * reading the status JSON throws, the row keeps prog 0 and "Idle".
     */
    private void setDefaults() {
        if (getContext() == null )
            return;
        mUserConf = UserConf.getLatestInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        CameraUploadStatus prefCamStatusRow = (CameraUploadStatus) findPreference(PREF_CAMERAUPLOAD_STATUS_ROW);

        String mode = prefs.getString(PREF_CAMERAUPLOAD_MODE_DISPLAY, getString(R.string.pref_app_cameraupload_mode_all));

        int prog=0;String txt ="Idle";
        try {
            JSONObject jsonObject = NativeApi.autoUploadgetStatus();
            int batch_todo = jsonObject.getInt("batch_files_todo");
            int batch_done = jsonObject.getInt("batch_files_done");
            SyncApplication.log(TAG, "camera upload todo: "+batch_todo+" done: "+batch_done);
            int total = batch_todo + batch_done;
            prog = (int)(batch_done /(double) total * 100);
            if (batch_done != total) {
                txt = batch_done +" / "+total;
            }
        }catch(JSONException e){}

        // The row gets its values first and its visibility after, from the same enabled check used
        // in refreshAutouploadStatus.
        prefCamStatusRow.setInitValues("Camera Upload", mode, txt, prog);
        prefCamStatusRow.setVisible(UploadUtils.isCameraUploadEnabled(getContext()));

        Preference cameraUpFoldernamePref = findPreference(PREF_CAMERAUPLOAD_FOLDERNAME);
        if (cameraUpFoldernamePref != null){
            // Plans with an id above 1 see the folder-name row, with the current native name as
            // summary and a click that opens the chooser. Any other plan has the name reset to
            // "Camera Upload" and the row hidden.
            Boolean hasCameraOptions = mUserConf.getPlanId() > 1;
            if(hasCameraOptions) {
                cameraUpFoldernamePref.setSummary(NativeApi.getCameraUploadName());
                cameraUpFoldernamePref.setOnPreferenceClickListener(cameraUpFoldernameClickListener);
            }else{
                NativeApi.setCameraUploadName("Camera Upload");
                cameraUpFoldernamePref.setVisible(false);
            }
        }

        Preference cameraUpModePref = findPreference(PREF_CAMERAUPLOAD_MODE_FIELD);
        if (cameraUpModePref != null){

            SwitchPreference cameraUpSwitchPreference = (SwitchPreference) findPreference(PREF_CAMERAUPLOAD_FIELD);
            // The stored mode text is shown only while the enable switch is on; otherwise the
            // summary reads as disabled. The same rule is applied again in the change listener.
            if (cameraUpSwitchPreference != null && cameraUpSwitchPreference.isChecked())
                cameraUpModePref.setSummary(prefs.getString(PREF_CAMERAUPLOAD_MODE_DISPLAY, getString(R.string.pref_app_cameraupload_mode_all)));
            else
                cameraUpModePref.setSummary(R.string.pref_app_cameraupload_mode_disabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming setting sfraghment");
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.drawer_title_settings);

        // Both organizer callbacks point at this instance, and the status request that follows
        // makes the organizer push the current organize state into updateOragnizeCameraUpload.
        CameraUploadOrganizer.getInstance().setListener(this);
        CameraUploadOrganizer.getInstance().setCameraUploadStatusListener(this);
        CameraUploadOrganizer.getInstance().updateOrganizeCameraUploadStatus();

        mself = this;
        // The listener is registered on every resume, and onPause unregisters it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChangeListener);
        SwitchPreference organizeCamUpload = (SwitchPreference) findPreference(PREF_CAMERAUPLOAD_ORGANIZE);
        // The click handler is attached on every resume. The cast result is used without a null
        // check, so the organize key must be present in the XML.
        organizeCamUpload.setOnPreferenceClickListener(cameraUpOrganizeClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so preference edits made while paused do not
        // reach this fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    /**
     * Called by ChooseCameraUploadFragment after a folder is picked. It updates the visible
     * summary and stores the title as the camera-upload name in native code.
     */
    @Override
    public void onFolderSelection(long parentSyncId, String selectedFolderTitle) {
        Preference cameraupFolderNamePreference = findPreference(PREF_CAMERAUPLOAD_FOLDERNAME);
        if (cameraupFolderNamePreference != null) {
            cameraupFolderNamePreference.setSummary(selectedFolderTitle);
        }
        NativeApi.setCameraUploadName(selectedFolderTitle);
    }

    @Override
    public void updateOragnizeCameraUpload(boolean organizestatus) {
        // The organizer can call back after the fragment is detached; the switch is then left
        // alone. Otherwise the switch is set on the UI thread.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SwitchPreference organizeCamUpload = (SwitchPreference) findPreference(PREF_CAMERAUPLOAD_ORGANIZE);
                organizeCamUpload.setChecked(organizestatus);

            }
        });

    }

    @Override
    public void updateCameraUploadStatus(String currentFileName, String thumbnailPath) {
           // Forwards the organizer's per-file progress to the status row refresh.
           refreshAutouploadStatus(currentFileName, thumbnailPath);
    }

//= Preference change listener =========================================
private Preference.OnPreferenceClickListener cameraUpOrganizeClickListener= new Preference.OnPreferenceClickListener(){

    // By the time this listener runs, the switch preference has already flipped its own state, so
    // isChecked means the user is turning organizing on. The switch is put back to off until the
    // dialog is answered. Yes checks it, records true and organizes the folder; No records false
    // and unorganizes. Turning it off skips the dialog. Returning true marks the click handled.
    @Override
    public boolean onPreferenceClick(Preference preference) {
        SwitchPreference organizeCamUpload = (SwitchPreference) preference;
        if (organizeCamUpload.isChecked()) {
            organizeCamUpload.setChecked(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.pref_app_cameraupload_organize_title))
                    .setMessage(getString(R.string.pref_app_cameraupload_organize_description))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            organizeCamUpload.setChecked(true);
                            CameraUploadOrganizer.getInstance().setOrganizeCameraUploadStatus(true);
                            CameraUploadOrganizer.getInstance().organizeCameraUploadFolder();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            organizeCamUpload.setChecked(false);
                            CameraUploadOrganizer.getInstance().setOrganizeCameraUploadStatus(false);
                            CameraUploadOrganizer.getInstance().unorganizeCameraUploadFolder();
                        }
                    }).show();
        } else {
            CameraUploadOrganizer.getInstance().setOrganizeCameraUploadStatus(false);
            CameraUploadOrganizer.getInstance().unorganizeCameraUploadFolder();
        }
        return true;
    }

};

    /**
     * Handles changes to three keys: the enable switch, the Wi-Fi-only switch and the stored mode
     * text. Other keys fall through every branch.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            try {

                // If enabling finds no file permission, the switch is set back to off. That write
                // changes the stored value, so this listener runs again with the switch off and
                // takes the stop branch below.
                if (key != null && key.equals(PREF_CAMERAUPLOAD_FIELD)) {
                    SwitchPreference cameraUpSwitchPreference = (SwitchPreference) findPreference(PREF_CAMERAUPLOAD_FIELD);
                    CameraUploadStatus prefCamStatusRow = (CameraUploadStatus) findPreference(PREF_CAMERAUPLOAD_STATUS_ROW);

                    if (cameraUpSwitchPreference.isChecked() && getActivity() != null) {
                        if (FileUtils.checkPermission(getActivity()) == false) {
                            cameraUpSwitchPreference.setChecked(false);
                            AutoUploadManager.getInstance().setCamUpAllowed(false);
                        }else{
                            // The dialog gets mself as its status listener, and the status row is
                            // shown right away.
                            DialogCameraUploadFragment dialog = DialogCameraUploadFragment.newInstance();
                            dialog.setCameraUploadStatusListener(mself);
                            dialog.show(getFragmentManager(), "dlgcameraupload");
                            prefCamStatusRow.setVisible(true);
                        }
                    } else {
                        // Disabling stops pending tasks, forbids camera upload, removes the
                        // notification, tells UploadIntentService not to continue, hides the row
                        // and sets the mode summary to disabled on the UI thread.
                        SyncApplication.log(TAG, "Stop auto upload service");
                        AutoUploadManager.getInstance().stopCameraUploadPendingTasks();
                        AutoUploadManager.getInstance().setCamUpAllowed(false);
                        AutoUploadManager.getInstance().stopNotification();
                        UploadIntentService.setShouldContinue(false);
                        Preference cameraUpModePref = findPreference(PREF_CAMERAUPLOAD_MODE_FIELD);
                        prefCamStatusRow.setVisible(false);

                        if (cameraUpModePref != null)
                            getActivity().runOnUiThread(() -> cameraUpModePref.setSummary(R.string.pref_app_cameraupload_mode_disabled));
                    }
                }

                if (key != null && key.equals(PREF_CAMERAUPLOAD_WIFI_FIELD)) {
                    SwitchPreference autoUploadPreference = (SwitchPreference) findPreference(PREF_CAMERAUPLOAD_WIFI_FIELD);
                    // Passes the Wi-Fi-only switch state straight to AutoUploadManager.
                    AutoUploadManager.getInstance().setCamWifiAllowed(autoUploadPreference.isChecked());
                    Log.d(TAG, "set camera upload wifi " + autoUploadPreference.isChecked());
                }

                // Applies the same summary rule as setDefaults. A null context here returns from
                // the whole listener.
                if (key != null && key.equals(PREF_CAMERAUPLOAD_MODE_DISPLAY)) {
                    Preference cameraUpModePref = findPreference(PREF_CAMERAUPLOAD_MODE_FIELD);
                    if (getContext() == null)
                        return;
                    SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SwitchPreference enablePref = (SwitchPreference) findPreference(PREF_CAMERAUPLOAD_FIELD);
                    if (enablePref != null && enablePref.isChecked()) {
                        if (cameraUpModePref != null)
                            cameraUpModePref.setSummary(prefs2.getString(PREF_CAMERAUPLOAD_MODE_DISPLAY, getString(R.string.pref_app_cameraupload_mode_all)));
                    } else
                        if (cameraUpModePref != null)
                          cameraUpModePref.setSummary(R.string.pref_app_cameraupload_mode_disabled);
                }
            } catch (NullPointerException e) {
                // A NullPointerException from any lookup above is logged and shown as the generic
                // unhandled-error toast instead of propagating.
                SyncApplication.log(TAG, "NullPointerException ", e);
                Toast.makeText(getActivity(), R.string.error_unhandled, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Opens ChooseCameraUploadFragment in content_frame on the back stack, and hides the footer
     * first when the host is a ShareInvitationActivity. A host that is not an AppCompatActivity
     * throws ClassCastException, which is only logged.
     */
    private Preference.OnPreferenceClickListener cameraUpFoldernameClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            ChooseCameraUploadFragment fragment = ChooseCameraUploadFragment.newInstance();
            try {
                AppCompatActivity localContext = (AppCompatActivity) getContext();
                if (localContext != null) {
                    if (localContext instanceof ShareInvitationActivity) {
                        ShareInvitationActivity share = (ShareInvitationActivity) localContext;
                        share.setFooterVisibility(false);
                    }
                }
                // Because addToBackStack is used, commit returns this entry's back-stack id. The
                // id is handed to the chooser so it can pop back to this point, and mself is
                // attached as the chooser's parent for onFolderSelection.
                int id = localContext.getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                            .replace(R.id.content_frame, fragment, "current_fragment")
                            .addToBackStack(fragment.getClass().getSimpleName())
                            .commit();

                fragment.setHomeFragmentIdentifier(id);
                fragment.onAttachToParentFragment(mself);
            } catch (ClassCastException cce) {
                Log.d(TAG, "Can't get the fragment manager with this");
            }

            return true;
        }
    };


}
