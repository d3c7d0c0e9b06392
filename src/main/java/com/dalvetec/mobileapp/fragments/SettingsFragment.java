/*
 * Builds the settings screen from a preference XML resource and fills row summaries (account name,
 * disk usage, cache and offline sizes) from the latest UserConf, filling them again once
 * NativeApi.refreshCfg answers. Clicks on rows arrive in onPreferenceTreeClick, which dispatches
 * by key to helpers that open dialogs, push other fragments into R.id.content_frame, launch
 * external intents, or start SyncPinActivity for passcode changes. The passcode, no-bypass and
 * fingerprint switches are kept in step with application state through onActivityResult and a
 * SharedPreferences listener that is registered in onResume and removed in onPause. Slow work such
 * as log upload and cache clearing runs on a worker thread or through native callbacks, which
 * dismiss the progress dialogs they are given. The host activity must implement
 * BackButtonHandlerInterface, because onAttach casts to it.
 */
package com.dalvetec.mobileapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.ShareInvitationActivity;
import com.dalvetec.mobileapp.activities.SyncPinActivity;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.callbacks.SharelistCallback;
import com.dalvetec.mobileapp.fragments.bottomsheet.ShareReqBottomSheetFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogClearOfflineFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogLogoutFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogPasswordResetFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogTypeInPasswordFragment;
import com.dalvetec.mobileapp.interfaces.BackButtonHandlerInterface;
import com.dalvetec.mobileapp.interfaces.OnBackClickListener;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class SettingsFragment extends BasePreferenceFragmentCompat implements SharelistCallback.SharelistListener, DialogClearOfflineFragment.updateOfflineSize, OnBackClickListener {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name rather than
     * SettingsFragment.
     */
    private String TAG = this.getClass().getSimpleName();


  /* ========== SETTINGS CONSTANTS ============== */

  /* ========== Account GROUP ===============*/

  //Username in Account Group in Settings
  public static final String PREF_USERNAME = "pref_app_account_username";

  //Diskusage in Account Group in Settings
  public static final String PREF_DISKUSAGE = "pref_app_account_diskusage";

  //Version in Account Group in Settings
  public static final String PREF_APPVERSION = "pref_app_account_version";

  //Logout in Account Group in Settings
  public static final String PREF_LOGOUT = "pref_app_account_logout";

  /**
   * Key that onPreferenceTreeClick routes to openDeleteAccountPage, which leaves the app for a web
   * page instead of handling the deletion in-app.
   */
  public static final String PREF_ACCOUNT_DELETE = "pref_app_delete_account";

    //Password Reset in Account Group in Settings
    public static final String PREF_PASSRESET = "pref_app_account_passwordreset";

  /* ========== Storage GROUP ===============*/

  //Preference Item 'Show Upload' in Settings
  public static final String PREF_UPLOAD_SHOW = "pref_app_showupload";

  //Preference Item 'Show Offline' in storage in Settings
  public static final String PREF_OFFLINE_SHOW = "pref_app_storage_showoffline";

  //If Preference SHow Offline Only via Wifi
  public static final String PREF_OFFLINE_WIFI = "pref_app_offline_wifi_only";

  //Preference Item 'Clear Cache' in storage in Settings
  public static final String PREF_CLEARCACHE = "pref_app_storage_clearcache";

  //Preference Item 'Clear Offline Files and Folders' in storage in Settings
  public static final String PREF_CLEAROFFLINE = "pref_app_storage_clearoffline";

  public static final String OFFLINE_INITIAL_LOAD = "offline_initial_load";

  public static final String OFFLINE_LASTHISTID_REWIND = "OFFLINE_LASTHISTID_REWIND";

  public static final String WIPE_OUT_ISVAULT = "WIPE_OUT_ISVAULT";

  /* ========== SECURITY GROUP ===============*/

  //Preference Item 'Enable Passcode Lock' in security settings in Settings
  public static final String PREF_PASSCODELOCK_CONFIGURE = "pref_app_security_passcode_configure";

  //Preference Item 'No Bypass Passcode' in security settings in Settings
  public static final String PREF_PASSCODELOCK_NOBYPASS = "pref_app_security_nobypass_passcode";

  //Preference Format Order By
  public static final String PREF_ORDER_FLAG = "pref_app_order_flag";
  //Preference key for the search count
  public static final String SEARCH_COUNT = "search_count";
  public static final String PREF_WHERE_FLAG = "pref_app_where_flag";

  //Preference Item 'Fingerprint' in security settings in Settings
  public static final String PREF_PASSCODELOCK_FINGERPRINT = "pref_app_security_passcode_fingerprint";

  //Preference Item 'Background Task' in Settings
  public static final String PREF_BACKGROUND_TASK = "pref_app_net_background_task";


  /* ========== CAMERA UPLOAD GROUP ===============*/
  //Preference Item 'CameraUpload Settings' in camera upload group in Settings
  public static final String PREF_CAMERAUPLOAD_SETTINGS = "pref_app_cameraupload_settings";
  
  /* ========== FEEDBACK GROUP ===============*/

  //Preference Item 'Contact Us' in feedback group in settings
  public static final String PREF_CONTACTUS = "pref_app_feedback_contactus";

  //Preference Item 'Rate this App' in reedback group in settings
  public static final String PREF_RATEAPP = "pref_app_feedback_rateapp";

  //Preference Item 'Report a Bug' in reedback group in settings
  public static final String PREF_REPORTBUG = "pref_app_feedback_reportbug";

  //Preference Item 'Dark Mode' in settings
  public static final String PREF_DARK_MODE = "pref_app_dark_mode";

  /**
   * Same string that handleDarkMode writes, but into a separate preferences file named after
   * PREF_DARK_MODE, not into the screen's shared preferences.
   */
  public static final String PREF_IS_DARK_MODE = "is_dark_mode_on";

  /* ========== Request codes for the pin activity ===============*/
  public final int RESULT_PASSCODE_ENABLE = 10;
  /**
   * Request codes for SyncPinActivity; onActivityResult tells the flows apart by these values, so
   * they must stay distinct. Codes 10 and 11 share one branch, while 14 and 15 each have their
   * own.
   */
  public final int RESULT_PASSCODE_DISABLE = 11;
  public final int RESULT_NOBYPASS_ENABLE = 14;
  public final int RESULT_NOBYPASS_DISABLE = 15;

  /*====== Interface for updating the parent UI ===== */
  public interface UpdateUserInfo {
    /**
     * Called by RefreshCfgCallback after a fresh config arrives, and only when the callback's
     * context implements this interface.
     */
    void configureNavigationView();
  }


  /**
   * Share requests that showsharereqs puts in a bottom sheet; with zero entries nothing is shown.
   */
  private ArrayList<ShareItem> ShareReqsList = new ArrayList<>();
  /**
   * Loaded in setDefaults from UserConf.getLatestInstance(); showoffline and contactUs read it, so
   * they depend on setDefaults having run while a context was present.
   */
  protected UserConf mUserConf;

  /**
   * This fragment, handed to child screens and the clear-offline dialog as their callback target.
   * It is assigned only in onResume, so it stays null until the first resume.
   */
  private SettingsFragment mself;

  /**
   * Host activity as cast in onAttach, kept so that onDetach can unregister the same listener.
   */
  private BackButtonHandlerInterface backButtonHandler;

  // Asks for confirmation before organizing the camera upload folder
  private Preference.OnPreferenceClickListener cameraUpOrganizeClickListener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // A checked switch is treated as a request to turn organizing on. The switch is unchecked at
      // once and is checked again only when the user confirms; dismissing the dialog leaves it
      // off.
      final SwitchPreference organizeCamUpload = (SwitchPreference) preference;
      if (organizeCamUpload.isChecked()) {
        organizeCamUpload.setChecked(false);
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.pref_app_cameraupload_organize_title))
                .setMessage(getString(R.string.pref_app_cameraupload_organize_description))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // On confirmation the status is recorded first and the folder reorganized
                    // second, both on the CameraUploadOrganizer singleton.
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
                })
                .show();
      } else {
        // Turning the switch off needs no confirmation and undoes the organization immediately.
        CameraUploadOrganizer.getInstance().setOrganizeCameraUploadStatus(false);
        CameraUploadOrganizer.getInstance().unorganizeCameraUploadFolder();
      }
      return true;
    }
  };

  // Opens the screen for choosing the camera upload folder
  private Preference.OnPreferenceClickListener cameraUpFoldernameClickListener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      ChooseCameraUploadFragment fragment = ChooseCameraUploadFragment.newInstance();
      try {
        // getContext() is cast to AppCompatActivity; a context of another type throws
        // ClassCastException, which the catch below logs, and no chooser screen is opened.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        if (activity != null && activity instanceof ShareInvitationActivity) {
          ((ShareInvitationActivity) activity).setFooterVisibility(false);
        }
        // Because of addToBackStack, commit() returns the id of the new back stack entry. The
        // child receives that id and this fragment, through mself, as its parent.
        int commitId = activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(R.id.content_frame, fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
        fragment.setHomeFragmentIdentifier(commitId);
        fragment.onAttachToParentFragment(mself);
      } catch (ClassCastException e) {
        Log.d(TAG, "Can't get the fragment manager with this");
      }
      return true;
    }
  };

  /**
   * Callback for NativeApi.clearcache: closes the progress dialog on both outcomes but shows the
   * confirming toast only on success; errors reach the user only as the dialog closing.
   */
  private class ClearCacheCallback extends NativeSimpleCallback {

    private ProgressDialog mDialog;

    ClearCacheCallback(Activity context, ProgressDialog dialog) {
      super(context);
      this.mDialog = dialog;
    }

    @Override
    protected void onEnd(final JSONObject results) throws JSONException {
      this.mDialog.dismiss();
      Toast.makeText(this.mContext, "Cache has been cleared...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onError(ErrCode errCode, String errMsg) {
      this.mDialog.dismiss();
    }
  }

  /**
   * Callback for log upload that accepts a null dialog, unlike ClearCacheCallback, which dismisses
   * its dialog without a check.
   */
  private class SendLogsCallback extends NativeSimpleCallback {

    private ProgressDialog mDialog;

    SendLogsCallback(Activity context, ProgressDialog dialog) {
      super(context);
      this.mDialog = dialog;
    }

    @Override
    protected void onEnd(final JSONObject results) throws JSONException {
      if (this.mDialog != null)
        this.mDialog.dismiss();
      Toast.makeText(this.mContext, R.string.feedback_logs_sent, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onError(ErrCode errCode, String errMsg) {
      if (this.mDialog != null)
        this.mDialog.dismiss();
    }
  }

  /**
   * Runs after NativeApi.refreshCfg: reloads summaries from the newest UserConf through
   * setDefaults, then lets the host rebuild its navigation view when it implements UpdateUserInfo.
   */
  private class RefreshCfgCallback extends NativeSimpleCallback {

    RefreshCfgCallback(Context context) {
      super(context);
    }

    @Override
    protected void onEnd(final JSONObject results) throws JSONException {

      setDefaults();

      if (this.mContext instanceof UpdateUserInfo) {
        ((UpdateUserInfo) this.mContext).configureNavigationView();
      }
    }
  }

  public SettingsFragment() {
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @return A new instance of fragment SettingsFragment.
   */
  public static SettingsFragment newInstance() {
    // No arguments are set; everything the screen shows is read later from UserConf and shared
    // preferences.
    SettingsFragment fragment = new SettingsFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Hides the host activity's floating action button while settings are shown; the lookup is by
    // id in the activity, and a layout without that button is tolerated.
    FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
    if (fab != null) fab.setVisibility(View.GONE);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Change Action Bar Title
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null)
      actionBar.setTitle(R.string.drawer_title_settings);

    // Add visualizer preferences, defined in the XML file in res->xml->preferences
    setPreferencesFromResource(R.xml.preferences, rootKey);

    // Fills summaries from the cached config straight away so the screen isn't blank while the
    // refresh below is pending; RefreshCfgCallback then calls setDefaults again with newer data.
    setDefaults();

    try {
      //Refresh userconf to get most update info about account.
      NativeApi.refreshCfg(new RefreshCfgCallback(getContext()));
    } catch (JSONException e) {
      Log.e(TAG, "JSONException", e);
    }
  }

  @Override
  public void setOfflineSize() {
    // Runs from onResume and, through the updateOfflineSize interface, from the clear-offline
    // dialog; it reads the total from the offline manager and writes it, in readable units, as the
    // clear-offline row's summary.
    long cur = FolderOfflineManagerFactory.getInstance().getOfflineSize();
    final String sizeStr;

    if (cur == 0) {
      Log.d(TAG, "no offline file available");
    }
    String suffix;
    int digroup = 0;

    if(cur < 1024){
      sizeStr = cur + " Bytes";
    } else {
      // digroup is floor(log(cur)/log(1024)) and picks a letter from KMGTPE. Example: cur 1536
      // gives a ratio of about 1.06, so digroup 1, suffix K, 1536/1024 = 1.5 and the text "1.5
      // KB"; cur 500 took the branch above and reads "500 Bytes". A long stays below 1024^7, so
      // digroup tops out at 6, the letter E.
      digroup = (int) (Math.log((double) cur)/Math.log(1024));
      suffix = "" + "KMGTPE".charAt(digroup - 1);
      // Locale.getDefault() decides the decimal separator, so some locales show "1,5 KB".
      sizeStr = String.format(Locale.getDefault(), "%.1f "+ "%sB",cur/Math.pow(1024, digroup), suffix);
    }

    // The summary is set inside runOnUiThread so the preference is touched on the main thread
    // whatever thread calls this; the whole update is skipped when the fragment has no context.
    if (getContext() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Preference clearOff = findPreference(PREF_CLEAROFFLINE);
          if (clearOff != null) {
            clearOff.setSummary(sizeStr);
          }
        }
      });
    }
  }

  /**
   * Set default values from UserConf instance
   */
  private void setDefaults() {

    // Everything is skipped when detached, since RefreshCfgCallback may finish after the fragment
    // has left its activity.
    if (getContext() != null) {
      //Get userconfig
      mUserConf = UserConf.getLatestInstance();

      Preference username = findPreference(PREF_USERNAME);
      if (username != null) {
        username.setSummary(mUserConf.getUsername());
      }

      Preference diskusage = findPreference(PREF_DISKUSAGE);
      if (diskusage != null) {
        // An unlimited flag of 1 shows only the space used; any other value shows a percentage
        // together with the limit in readable units.
        if (mUserConf.getIsunlimited() == 1) {
          diskusage.setSummary(String.format(getContext().getString(R.string.pref_app_account_diskusage_summary_unlimited),
                  mUserConf.getDiskUsageString()));
        } else {
          diskusage.setSummary(String.format(getContext().getString(R.string.pref_app_account_diskusage_summary),
                  mUserConf.getDiskUsagePercent(), mUserConf.getDiskLimitBytesHuman(getContext())));
        }
      }

      Preference version = findPreference(PREF_APPVERSION);
      if (version != null) {
        version.setSummary("3.8.55");
      }

      SyncUploadManager suManager = SyncUploadManager.getInstance();
      File uploadCacheDir = suManager.getTempDir();
      // The clear-cache row shows the size of the upload manager's temporary folder only, not of
      // the thumbnail or native caches that clearcache also empties.
      long sizeCache = FileUtils.getFileSize(uploadCacheDir);

      Preference clearCache = findPreference(PREF_CLEARCACHE);
      if (clearCache != null) {
        clearCache.setSummary(FileUtils.getStringSizeLengthFile(sizeCache));
      }

      // The same listener object is registered here and again in onResume; onPause removes it.
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChangeListener);

      /* ============== Passcode setting handling AREA  =======================================*/
      SwitchPreference passcodePref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_CONFIGURE);
      // The switch mirrors the application's passcode state, not the stored preference, so each
      // run of setDefaults corrects it.
      passcodePref.setChecked(((SyncApplication) getContext().getApplicationContext()).isPasscodeSet());

      //NoBypass passcode set to false by default if configure passcode is not set
      if (!passcodePref.isChecked()) {
        // commit() writes synchronously, so later reads in this screen already see no-bypass as
        // false.
        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
        editor.putBoolean(PREF_PASSCODELOCK_NOBYPASS, false);
        SwitchPreference bypassPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_NOBYPASS);
        bypassPref.setChecked(false);
        editor.commit();
      }

      /* ============== Fingerprint setting handling AREA  =======================================*/
      if (supportsFingerprint()) {
        // The fingerprint switch mirrors the application's fingerprint flag, and only on devices
        // that pass supportsFingerprint.
        SwitchPreference fingerprintPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_FINGERPRINT);
        fingerprintPref.setChecked(((SyncApplication) getContext().getApplicationContext()).isFingerPrintSet());
      } else {
        // Elsewhere the row is removed from the security category; it stays removed for this
        // screen instance, so later findPreference calls for it return null.
        SwitchPreference fpPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_FINGERPRINT);
        PreferenceCategory securityPref = (PreferenceCategory) findPreference("pref_cat_app_security");
        if (fpPref != null) {
          securityPref.removePreference(fpPref);
        }
      }

    }
  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    // A row without a key is ignored, and every click, handled or not, reports true to the
    // preference framework.
    if (null == preference.getKey()) return true;
    // Keys are the PREF_ constants above and must match those in the preference XML; a key not
    // listed falls through to default and does nothing.
    switch (preference.getKey()) {
      case PREF_CONTACTUS:
        contactUs();
        break;
      case PREF_RATEAPP:
        rateApp();
        break;
      case PREF_CLEARCACHE:
        clearcache();
        break;
      case PREF_LOGOUT:
        handleLogout();
        break;
      case PREF_REPORTBUG:
        sendLogs();
        break;
      case PREF_CLEAROFFLINE:
        clearoffline();
        break;
      case PREF_OFFLINE_SHOW:
        showoffline();
        break;
      case PREF_UPLOAD_SHOW:
        showupload();
        break;
      case PREF_PASSCODELOCK_CONFIGURE:
        handlePasscode();
        break;
      case PREF_PASSCODELOCK_FINGERPRINT:
        handleFingerprint();
        break;
      case PREF_PASSCODELOCK_NOBYPASS:
        handleBypassPasscode();
        break;
      case PREF_CAMERAUPLOAD_SETTINGS:
        showCameraUploadSettings();
        break;
      case PREF_ACCOUNT_DELETE:
        openDeleteAccountPage();
        break;
      default:
        break;
    }
    return true;
  }

  //TODO: this should be external to activity - somehow
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "onActivityResult settingsfragment");
    Log.d(TAG, "requestCode = " + requestCode);
    Log.d(TAG, "resultCode = " + resultCode);

    // Both passcode request codes share this path. A resultCode of 0 is Activity.RESULT_CANCELED,
    // so a cancelled pin screen changes nothing.
    if ((requestCode == RESULT_PASSCODE_DISABLE) || (requestCode == RESULT_PASSCODE_ENABLE)) {
      SwitchPreference passcodePref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_CONFIGURE);

      if ((resultCode != 0)) {
        //reset the bypass passcode
        SharedPreferences.Editor editorBypass = getPreferenceScreen().getSharedPreferences().edit();
        // Any confirmed passcode change, on or off, turns no-bypass off in storage and on screen,
        // and this happens before the lock check below.
        editorBypass.putBoolean(PREF_PASSCODELOCK_NOBYPASS, false);
        SwitchPreference bypassPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_NOBYPASS);
        bypassPref.setChecked(false);
        editorBypass.commit();

        // Without an app lock the passcode switch is left as it is, although no-bypass has already
        // been reset above.
        LockManager lockManager = LockManager.getInstance();
        if (lockManager == null || lockManager.getAppLock() == null)
          return;
        if (passcodePref != null) {
          if (requestCode == RESULT_PASSCODE_DISABLE) {
            Log.d(TAG, "DISABLE passcode");
            passcodePref.setChecked(false);
            // FLAG_SECURE is cleared when the passcode goes off and set when it comes on, so
            // screenshots and the recent-apps preview are blocked only while a passcode is active.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
          } else {
            Log.d(TAG, "ENABLE passcode");
            passcodePref.setChecked(true);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
          }
        }
      }
      // If the 'requestCode' is the enable bypass passcode then update the bypass passcode preferences
    } else if (requestCode == RESULT_NOBYPASS_ENABLE && resultCode != Activity.RESULT_CANCELED) {
      // Code 14 stores true after any non-cancelled result. Trace: with no-bypass stored true,
      // handleBypassPasscode writes false and requests 14, and a non-cancelled result then writes
      // true again.
      SharedPreferences.Editor editorBypass = getPreferenceScreen().getSharedPreferences().edit();
      editorBypass.putBoolean(PREF_PASSCODELOCK_NOBYPASS, true);
      SwitchPreference bypassPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_NOBYPASS);
      bypassPref.setChecked(true);
      editorBypass.commit();
      // If the 'requestCode' is the disable bypass passcode then update the bypass passcode preferences
    } else if (requestCode == RESULT_NOBYPASS_DISABLE && resultCode != Activity.RESULT_CANCELED) {
      // Code 15 stores false. With no-bypass stored false, handleBypassPasscode writes true and
      // requests 15, so a non-cancelled result returns it to false, while cancelling keeps the
      // true written before launch.
      SharedPreferences.Editor editorBypass = getPreferenceScreen().getSharedPreferences().edit();
      editorBypass.putBoolean(PREF_PASSCODELOCK_NOBYPASS, false);
      SwitchPreference bypassPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_NOBYPASS);
      bypassPref.setChecked(false);
      editorBypass.commit();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.d(TAG, "Resuming setting sfraghment");

    //Change Action Bar Title
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null)
      actionBar.setTitle(R.string.drawer_title_settings);
    // mself is set before setOfflineSize runs and before the user can open a child screen or the
    // clear-offline dialog from this screen.
    mself = this;
    setOfflineSize();

    // Paired with the unregister in onPause, so the listener acts only while the screen is
    // resumed.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChangeListener);

  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
  }

  /**
   * Kept in a field so the same instance can be registered and unregistered. On any preference
   * change it resyncs the passcode and fingerprint switches with application state, so a passcode
   * set elsewhere also shows here.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
      // Set Passcode to enabled if it was set through Lock Screen option menu
      SwitchPreference passcodePref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_CONFIGURE);
      // Each guard returns before any switch is touched: no passcode row, no app lock, or no
      // activity from which to reach the application.
      if (passcodePref == null) return;

      LockManager lockManager = LockManager.getInstance();
      if (lockManager == null || lockManager.getAppLock() == null) return;

      if (getActivity() == null) {
        Log.d(TAG, "MOB-522 Activity is null, return to avoid crashing");
        return;
      }
      passcodePref.setChecked(((SyncApplication) getActivity().getApplicationContext()).isPasscodeSet());

      if (supportsFingerprint()) {
        SwitchPreference fingerprintPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_FINGERPRINT);
        fingerprintPref.setChecked(((SyncApplication) getContext().getApplicationContext()).isFingerPrintSet());
      }
    }
  };

  /**
   * Send the logs in the background while showing a progress dialog
   */
  private void sendLogs() {
    // The dialog is created and shown on the calling UI thread. The upload runs on a new plain
    // thread, and because NativeApi.sendLogs gets no callback, dismissal is handled in the finally
    // block below.
    final ProgressDialog dlg = new ProgressDialog(getContext());
    dlg.setIndeterminate(true);
    dlg.setMessage(getString(R.string.progress_log_send));
    dlg.show();

    Runnable send = new Runnable() {
      @Override
      public void run() {
        try {
          NativeApi.sendLogs(null);
        } catch (JSONException e) {
          SyncApplication.logwrite(TAG, "Failed to send logs " + e.getLocalizedMessage());
        }
        finally {
          // finally runs after success and after a JSONException alike; getActivity() is read at
          // that moment, and with no activity the dismiss is not posted.
          Activity a = getActivity();
          if(a != null) {
            a.runOnUiThread(dlg::dismiss);
          }
        }
      }
    };
    Thread t = new Thread(send);
    t.start();
  }

  /**
   * Clear caches in SDK
   */
  private void clearcache() {

    try {
      // The dialog ignores the back key and outside touches, so it closes only through its cancel
      // button or through ClearCacheCallback.
      ProgressDialog progress = new ProgressDialog(getActivity());
      progress.setIndeterminate(true);
      progress.setMessage("Clear Cache...");
      progress.show();

      progress.setCancelable(false);
      progress.setCanceledOnTouchOutside(false);

      // The cancel button only closes the dialog; the cache clearing started below carries on.
      progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

      progress.show();
      // Thumbnail and upload caches are cleared on their singletons before the native call, whose
      // callback takes care of dismissing the dialog.
      ThumbnailManager.getInstance().clearCache();
      SyncUploadManager.getInstance().clearCache();
      NativeApi.clearcache(new ClearCacheCallback(getActivity(), progress));
    } catch (JSONException e) {
      Log.e(TAG, "Error Clearing cache ", e);
    }

  }


  /**
   * Ask for confirmation and then clear all offline files and folders
   */
  private void clearoffline() {

    // The clearing itself is done by DialogClearOfflineFragment once the user confirms; cancel
    // only dismisses the alert.
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder
            .setTitle("Clear All Offline")
            .setMessage("Do you want to clear all offline files and folders?")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // setAdapter gets this fragment as its updateOfflineSize target, so the dialog can
                // reach setOfflineSize and refresh the row's summary; that relies on mself, set in
                // onResume.
                DialogFragment dlg = DialogClearOfflineFragment.newInstance();

                // Must cast in order for the listener to work.
                ((DialogClearOfflineFragment) dlg).setAdapter(mself);

                getActivity().runOnUiThread(() -> {
                  dlg.show(getActivity().getSupportFragmentManager(), "dialogclearoffline");
                });
              }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
                dialog.dismiss();
              }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();

  }


  private void showCameraUploadSettings() {

    // Same transaction shape as showoffline and showupload: R.id.content_frame is replaced under
    // the tag current_fragment and a back stack entry named after the new fragment's class is
    // added, so back returns to this screen.
    ImageSettingsFragment fragment = ImageSettingsFragment.newInstance();
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
            .replace(R.id.content_frame, fragment, "current_fragment")
            .addToBackStack(fragment.getClass().getSimpleName());
    fragmentTransaction.commit();


  }


  private void showoffline() {

    // Needs mUserConf from setDefaults, because the offline list is created for the account's root
    // sync id.
    OfflineFilesFragment fragment = OfflineFilesFragment.newInstance(mUserConf.getRootSyncId());
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
            .replace(R.id.content_frame, fragment, "current_fragment")
            .addToBackStack(fragment.getClass().getSimpleName());
    fragmentTransaction.commit();


  }

  private void showupload() {

    UploadManagerFragment fragment = UploadManagerFragment.newInstance();

    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
            .replace(R.id.content_frame, fragment, "current_fragment")
            .addToBackStack(fragment.getClass().getSimpleName());
    fragmentTransaction.commit();

  }

  private void showsharereqs() {
    if (ShareReqsList.size() > 0) {
      FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
      ShareReqBottomSheetFragment addPhotoBottomDialogFragment = ShareReqBottomSheetFragment.newInstance(ShareReqsList);
      addPhotoBottomDialogFragment.show(fragmentManager, "fragment_share_reqs");
    }
  }


  /**
   * Empty: share-list updates from SharelistCallback are accepted and dropped here.
   */
  @Override
  public void updateSharelist(JSONObject cmd) {
  }

  /**
   * Handle Logout
   */
  private void handleLogout() {

    // DialogFragment.show() will take care of adding the fragment
    // in a transaction.
    DialogFragment newFragment = DialogLogoutFragment.newInstance();
    // The dialog fragment runs the logout flow; this screen only shows it under the tag dlglogout.
    newFragment.show(getFragmentManager(), "dlglogout");
  }

  /**
   * Ask the user to type in the password
   */
  private void handleTypeInPassword() {

    // DialogFragment.show() will take care of adding the fragment
    // in a transaction.
    DialogFragment newFragment = DialogTypeInPasswordFragment.newInstance();
    newFragment.show(getFragmentManager(), "dlgtypeinpassword");
  }

    private void openDeleteAccountPage() {
        // Returns quietly when detached, because startActivity needs a live context.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.filebox.example/help/mobilecancelflow"));
        context.startActivity(intent);
    }

    /**
   * Reset Password
   */
  private void handlePassReset() {

    // DialogFragment.show() will take care of adding the fragment
    // in a transaction.
    DialogFragment newFragment = DialogPasswordResetFragment.newInstance();
    newFragment.show(getFragmentManager(), "dlgpassreset");

  }


  private void contactUs() {
    // Subject and body are string resources filled with account and device details, so support
    // receives them without the user having to type them.
    String linkSubj = getResources().getString(R.string.contact_help_subject, mUserConf.getUserId());
    String linkBody = getResources().getString(R.string.contact_help_body,
            mUserConf.getUsername(),
            mUserConf.getUserId(),
            "3.8.55",
            mUserConf.getDeviceId(),
            Build.MANUFACTURER,
            Build.MODEL);
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    // Each part goes through Uri.encode, so spaces, ampersands and line breaks in the body can't
    // break the mailto query; ACTION_SENDTO with a mailto URI offers only apps that handle that
    // scheme.
    intent.setData(Uri.parse("mailto:" + Uri.encode(getResources().getString(R.string.contact_help))
            + "?subject=" + Uri.encode(linkSubj)
            + "&body=" + Uri.encode(linkBody)));
    try {
      startActivity(Intent.createChooser(intent, getString(R.string.action_chooser_report_bug)));
    } catch (ActivityNotFoundException e) {
      //No app can handle the e-mail, show a warning!
      Toast.makeText(getActivity()
              , R.string.error_no_app_open_file
              , Toast.LENGTH_LONG).show();
    }

  }


  /**
   * Open the app's store page, falling back to the web page
   */
  private void rateApp() {

    // The store app's market scheme is tried first. ActivityNotFoundException means no app takes
    // it, so the same package id is opened as a web address instead.
    Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
    Intent rate = new Intent(Intent.ACTION_VIEW, uri);
    // FLAG_ACTIVITY_NO_HISTORY stops the store screen from staying in history once the user leaves
    // it.
    rate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    try {
      startActivity(rate);
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
    }
  }

  private void handlePasscode() {
    // The stored switch value picks the pin screen mode: true launches type 1 with
    // RESULT_PASSCODE_DISABLE, and false launches type 0 with RESULT_PASSCODE_ENABLE. The switch
    // is set from the outcome in onActivityResult.
    SharedPreferences sharedPreference = getPreferenceScreen().getSharedPreferences();
    boolean enabled = sharedPreference.getBoolean(PREF_PASSCODELOCK_CONFIGURE, false);

    if (enabled) {
      Log.d(TAG, "PASSCODE_DISABLE IS CALLED");
      Intent intent = new Intent(getContext(), SyncPinActivity.class);
      intent.putExtra("type", 1);
      startActivityForResult(intent,RESULT_PASSCODE_DISABLE);
    } else {
      Log.d(TAG, "PASSCODE_ENABLE IS CALLED");
      Intent intent = new Intent(getContext(), SyncPinActivity.class);
      intent.putExtra("type", 0);
      startActivityForResult(intent,RESULT_PASSCODE_ENABLE);
    }

  }

  private void handleFingerprint() {
    // Does nothing on devices that fail supportsFingerprint. Otherwise a stored true turns
    // fingerprint off through SyncPinActivity.setFingerPrint(false), and a stored false turns it
    // on.
    if (supportsFingerprint()) {
      SharedPreferences sharedPreference = getPreferenceScreen().getSharedPreferences();
      boolean enabled = sharedPreference.getBoolean(PREF_PASSCODELOCK_FINGERPRINT, false);
      if (enabled) {
        Log.d(TAG, "PREF_PASSCODELOCK_FINGERPRINT disable IS CALLED");
        SyncPinActivity.setFingerPrint(false);
      } else {
        Log.d(TAG, "PREF_PASSCODELOCK_FINGERPRINT enable IS CALLED");
        SyncPinActivity.setFingerPrint(true);
      }
    }
  }

  private void handleBypassPasscode() {
    // The type 4 pin screen is used in both cases. The stored value is flipped and committed
    // before launch, and the request code follows the old value: old true writes false and uses
    // RESULT_NOBYPASS_ENABLE, old false writes true and uses RESULT_NOBYPASS_DISABLE;
    // onActivityResult writes the final value.
    SharedPreferences sharedPreference = getPreferenceScreen().getSharedPreferences();
    boolean enabled = sharedPreference.getBoolean(PREF_PASSCODELOCK_NOBYPASS, false);
    Intent intent = new Intent(getContext(), SyncPinActivity.class);
    intent.putExtra("type", 4);
    if (enabled) {
      SharedPreferences.Editor editorBypass = getPreferenceScreen().getSharedPreferences().edit();
      editorBypass.putBoolean(PREF_PASSCODELOCK_NOBYPASS, false);
      SwitchPreference bypassPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_NOBYPASS);
      bypassPref.setChecked(false);
      editorBypass.commit();
      startActivityForResult(intent, RESULT_NOBYPASS_ENABLE);
      Log.d(TAG, "PREF_PASSCODELOCK_NOBYPASS IS CALLED (Enable NoBypass)");
    } else {
      SharedPreferences.Editor editorBypass = getPreferenceScreen().getSharedPreferences().edit();
      editorBypass.putBoolean(PREF_PASSCODELOCK_NOBYPASS, true);
      SwitchPreference bypassPref = (SwitchPreference) findPreference(PREF_PASSCODELOCK_NOBYPASS);
      bypassPref.setChecked(true);
      editorBypass.commit();
      startActivityForResult(intent, RESULT_NOBYPASS_DISABLE);
      Log.d(TAG, "PREF_PASSCODELOCK_NOBYPASS IS CALLED (Disable NOBYPASS)");
    }
  }

  private boolean supportsFingerprint() {
    // Returns true only when all checks hold: API 23 or later, USE_FINGERPRINT granted, a
    // FingerprintManager service present, hardware detected and at least one fingerprint enrolled.
    // FingerprintManager doesn't exist below API 23, so the version check must come first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

      if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
      if (fingerprintManager == null) {
        return false;
      }
      if (!fingerprintManager.isHardwareDetected()) {
        return false;
      } else if (!fingerprintManager.hasEnrolledFingerprints()) {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  private void handleDarkMode() {
    SwitchPreference switchPreference;

    // The choice is stored in a preferences file of its own, named pref_app_dark_mode, under
    // is_dark_mode_on. A change listener is called before the new value is applied, so isChecked()
    // gives the old state and the opposite is written, set on the switch and applied app-wide,
    // after which recreate() rebuilds the activity in the new theme.
    SharedPreferences.Editor editor = getActivity().getSharedPreferences("pref_app_dark_mode",Context.MODE_PRIVATE).edit();
    switchPreference = (SwitchPreference) findPreference("pref_app_dark_mode");

    switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(switchPreference.isChecked()){
          editor.putBoolean("is_dark_mode_on",false);
          editor.commit();
          switchPreference.setChecked(false);
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
          getActivity().recreate();
        }
        else{
          editor.putBoolean("is_dark_mode_on", true);
          editor.commit();
          switchPreference.setChecked(true);
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
          getActivity().recreate();
        }
        return true;
      }
    });

  }

  @Override
  public void onAttach(@NonNull Activity context) {
    super.onAttach(context);
    // The host must implement BackButtonHandlerInterface, or this cast throws ClassCastException
    // during attach; registering here lets onBackClick see the back key while this fragment is
    // attached.
    backButtonHandler = (BackButtonHandlerInterface)context;
    backButtonHandler.addBackClickListener(this);
  }

   @Override
   public void onDetach() {
    super.onDetach();
    // Unregisters from the host and drops the reference, so back key events stop reaching this
    // fragment once it is detached.
    backButtonHandler.removeBackClickListener(this);
    backButtonHandler = null;
   }

  @Override
  public boolean onBackClick() {

    // Returns true: while Settings shows, the host keeps the back key and shows the Files list.
    return true;

  }

}
