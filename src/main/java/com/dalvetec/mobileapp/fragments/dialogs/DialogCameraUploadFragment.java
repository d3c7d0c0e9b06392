/*
 * Asks whether camera upload should cover all existing photos or only those taken from now on,
 * then configures and starts it. Each button records the choice in the default SharedPreferences
 * (start time 0 for all, current epoch seconds for new), clears the auto-upload history, tells the
 * native layer to purge its IO batch and resume, and starts background camera upload through
 * AutoUploadManager. A worker thread then asks the native layer to update the camera directory,
 * and UpdateCamDirCallback closes the dialog and starts media fetching and the auto-upload service
 * when the reply comes. The chosen mode is saved in the instance state and replayed when the
 * dialog is recreated.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.CameraUploadOrganizer.CameraUploadOrganizer;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.utils.UploadUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment used to set up camera upload
 */
public class DialogCameraUploadFragment extends DialogFragment {
    private String TAG = getClass().getSimpleName();
    /**
     * The buttons and spinner are kept so either upload path can disable both choices and show
     * progress while setup runs.
     */
    private Button mUpallBtn;
    private Button mUpnewBtn;
    /**
     * Held so UpdateCamDirCallback can cancel the dialog once the native reply arrives.
     */
    private AlertDialog mdialog;
    private View mSpinnerView;

    private static final int MODE_ALL = 1;
    private static final int MODE_NEW = 2;

    /**
     * Zero means no choice has been made yet; each upload path sets MODE_ALL or MODE_NEW at its
     * start, and onSaveInstanceState stores the value.
     */
    private int modeSelected = 0;
    private static final String STATE_PARAM1 = "modeselected";

    /**
     * Optional receiver of status updates; when it is unset, updateCameraStatus falls back to the
     * CameraUploadOrganizer singleton.
     */
    CameraUploadOrganizer.ImageSettingsListener mCameraUploadStatusListener;

    public void setCameraUploadStatusListener(CameraUploadOrganizer.ImageSettingsListener listener){
        mCameraUploadStatusListener = listener;
    }

    public void updateCameraStatus(String fileFile, String statusMessage) {
        if (mCameraUploadStatusListener != null) {
            mCameraUploadStatusListener.updateCameraUploadStatus(fileFile, statusMessage);
        }
        else {
            // The fallback always passes empty strings, whatever arguments were given.
            CameraUploadOrganizer.getInstance().updateCameraStatus("", "");
        }
    }

    public static DialogCameraUploadFragment newInstance() {
        DialogCameraUploadFragment fragment = new DialogCameraUploadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the dialog from dialog_cameraupload and shows it here; when there is saved state, it
     * then reruns the upload path for the mode recorded before recreation.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view=getActivity().getLayoutInflater().inflate(R.layout.dialog_cameraupload, null);
        // The error area is optional in the layout and is hidden only when it is present.
        View hlayout = view.findViewById(R.id.error_message);
        if (hlayout != null) {
            hlayout.setVisibility(View.GONE);
        }

        TextView prompt = (TextView) view.findViewById(R.id.dialog_camupload_prompt);
        prompt.setGravity(Gravity.CENTER);
        mSpinnerView = view.findViewById(R.id.camupload_spinner);
        mSpinnerView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Enable camera upload");
        // Back presses and outside touches cannot close the dialog, so after a choice it closes
        // only through the callback.
        builder.setCancelable(false);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        mdialog = dialog;
        Button b = (Button) view.findViewById(R.id.dialog_camupload_uploadall);
        b.setText(this.getString(R.string.dialog_camera_upload_all_btn));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadAll();
            }
        });
        mUpallBtn = b;

        b = (Button) view.findViewById(R.id.dialog_camupload_uploadnew);
        b.setText(this.getString(R.string.dialog_camera_upload_new_btn));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadNew();
            }
        });
        mUpnewBtn = b;

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        // Replaying a choice repeats the whole setup: the preferences are rewritten and the native
        // calls and the update thread run again.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            modeSelected = savedInstanceState.getInt(STATE_PARAM1, 0);
            if (modeSelected == MODE_ALL) {
                uploadAll();
            }
            else if (modeSelected == MODE_NEW) {
                uploadNew();
            }
        }

        return dialog;
    }

    private void uploadAll() {
        // UI changes are skipped once the fragment is detached; runOnUiThread runs the block at
        // once when already on the main thread and posts it otherwise.
        if (isAdded()) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mUpallBtn.setEnabled(false);
                            mUpnewBtn.setEnabled(false);
                            mSpinnerView.setVisibility(View.VISIBLE);
                        }
                    }
            );
        }

        modeSelected = MODE_ALL;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // A start time of 0 makes every existing photo eligible, whereas uploadNew stores the
        // current time.
        editor.putLong("pref_app_cameraupload_starttime",0);

        // The history is cleared so files recorded earlier are considered again under the new
        // mode.
        UploadUtils.clearAutouploadHistory(getContext());

        String display = getString(R.string.pref_app_cameraupload_mode_all);
        editor.putString("pref_app_cameraupload_mode_display", display);
        // Both modes store the same mode value; they differ only in the stored start time and the
        // display text.
        String key = "string";
        editor.putString("pref_app_cameraupload_mode", key);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        updateCameraStatus("", "");

        // If a native call throws, the error is only logged and the rest of the setup still runs.
        try {
            NativeApi.autoUploadPurgeIOBatch();
            NativeApi.resumeCameraUpload();

        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to resume camera upload.");
        }

        SyncApplication.log(TAG, "Camera upload start time set to 0");
        AutoUploadManager.getInstance().startCamUploadBackground();
        AutoUploadManager.getInstance().setCamUpAllowed(true);

        // updateCamDir runs off the main thread; UpdateCamDirCallback handles its reply and
        // finishes the dialog.
        Thread reloadthread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NativeApi.updateCamDir(new UpdateCamDirCallback(getContext()));
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "JSONException", e);
                    // The toast is posted to the main looper because this catch block runs on the
                    // worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
        reloadthread.start();
    }

    /**
     * Same steps as uploadAll, except that the stored start time is the current time in seconds
     * and the display text includes that date.
     */
    private void uploadNew() {
        if (isAdded()) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mUpallBtn.setEnabled(false);
                            mUpnewBtn.setEnabled(false);
                            mSpinnerView.setVisibility(View.VISIBLE );
                        }
                    }
            );
        }

        modeSelected = MODE_NEW;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Seconds since the epoch: 5,000,999 ms becomes 5,000 s, and the sub-second part is
        // dropped.
        long currentTime = System.currentTimeMillis() / 1000;

        editor.putLong("pref_app_cameraupload_starttime", currentTime);
        UploadUtils.clearAutouploadHistory(getContext());

        // Multiplied back to milliseconds for Date: 5,000 s becomes 5,000,000 ms, so the shown
        // date matches the stored seconds.
        Date date = new Date(currentTime * 1000);
        DateFormat fmt = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

        SyncApplication.log(TAG, "Camera upload start time set to " + currentTime + " fmt: " + fmt.format(date));
        // The date, formatted as "MMM dd, yyyy" in the default locale, is inserted into the
        // display string resource.
        String display = getString(R.string.pref_app_cameraupload_mode_now, fmt.format(date));
        editor.putString("pref_app_cameraupload_mode_display", display);
        String key = "string";
        editor.putString("pref_app_cameraupload_mode", key);
        editor.apply();
        // Unlike in uploadAll, a failure here is reported through the Sentry logcat adapter, and
        // updateCameraStatus runs after the native calls rather than before them.
        try {
            NativeApi.autoUploadPurgeIOBatch();
            NativeApi.resumeCameraUpload();

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException", e);
        }

        updateCameraStatus("", "");
        AutoUploadManager.getInstance().startCamUploadBackground();
        AutoUploadManager.getInstance().setCamUpAllowed(true);

        Thread reloadthread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NativeApi.updateCamDir(new UpdateCamDirCallback(getContext()));

                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "JSONException", e);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

        reloadthread.start();

    }

    /**
     * Saved so onCreateDialog can replay the chosen mode after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Going to save cam upload dialog state");
        // Save the selected upload mode
        outState.putInt(STATE_PARAM1, modeSelected);
    }

    /**
     * Reply handler for updateCamDir; as an inner class it reaches the fragment's dialog, activity
     * and dismiss methods.
     */
    private class UpdateCamDirCallback extends NativeSimpleCallback {

        UpdateCamDirCallback(Context context) {
            super(context);
        }

        /**
         * On success, media fetching starts even if the fragment is already gone; the dialog
         * closes and the auto-upload service starts only while the fragment is still attached to
         * an activity.
         */
        @Override
        protected void onEnd(JSONObject reply) throws JSONException {
            SyncApplication.log(TAG, "Update Cam Dir callback onend");
            Activity activity = getActivity();
            AutoUploadManager.getInstance().startFetchingFilesFromMedia();
            if (activity != null && isAdded()) {
                mdialog.cancel();
                if (activity.getApplication() != null) {
                    Toast.makeText(mContext, R.string.feedback_cameraupload_ready, Toast.LENGTH_SHORT).show();
                    try {
                        ((SyncApplication) activity.getApplication()).startAutoUploadService();
                    }
                    catch (java.lang.ClassCastException e) {
                        // Without a SyncApplication, starting the service is skipped and only
                        // logged.
                        SyncApplication.log(TAG, "Application failed cast to SyncApplication, skip startAutoUploadService");
                    }

                    // dismissAllowingStateLoss does not throw if the fragment's state was already
                    // saved.
                    dismissAllowingStateLoss();
                }
            }
        }

        /**
         * Error path with a code: handled like success, including the same ready message.
         */
        @Override
        protected void onError(ErrCode err, String errMessage) {
            Activity activity = getActivity();
            AutoUploadManager.getInstance().startFetchingFilesFromMedia();
            if (activity != null && isAdded()) {
                mdialog.cancel();
                if (activity.getApplication() != null) {
                    Toast.makeText(mContext, R.string.feedback_cameraupload_ready, Toast.LENGTH_SHORT).show();
                    try {
                        ((SyncApplication) activity.getApplication()).startAutoUploadService();
                    }
                    catch (java.lang.ClassCastException e) {
                        SyncApplication.logwrite(TAG, "Application failed cast to SyncApplication, skip startAutoUploadService");
                    }
                    SyncApplication.log(TAG, "Update Cam Dir callback onerror");
                    dismissAllowingStateLoss();
                }
            }

        }

        /**
         * Error path with a JSON reply: unlike the other two paths it skips
         * startFetchingFilesFromMedia, restarts background camera upload and passes the reply to
         * the base class, and it does all of this only while the fragment is attached.
         */
        @Override
        protected void onError(JSONObject errorReply) {
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
                mdialog.cancel();
                if (activity.getApplication() != null) {
                    Toast.makeText(mContext, R.string.feedback_cameraupload_ready, Toast.LENGTH_SHORT).show();
                    try {
                        ((SyncApplication) activity.getApplication()).startAutoUploadService();
                    }
                    catch (java.lang.ClassCastException e) {
                        SyncApplication.logwrite(TAG, "Application failed cast to SyncApplication, skip startAutoUploadService");
                    }
                    AutoUploadManager.getInstance().startCamUploadBackground();
                    super.onError(errorReply);
                    SyncApplication.log(TAG, "Update Cam Dir callback onerror");
                    dismissAllowingStateLoss();
                }
            }
        }
    }

}
