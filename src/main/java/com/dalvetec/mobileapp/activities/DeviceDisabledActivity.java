/*
 * Shows one of two panels, depending on whether the app is provisioned and a latest UserConf
 * exists. The suspended-device panel shows the username and a link that logs out. The two-factor
 * panel has a button that sends the typed code through DeviceSuspendManager. The inner
 * LoginCallback follows that check: onStart shows a blocking progress dialog, and onEnd or onError
 * dismisses it, with onEnd refreshing config and opening MainActivity in a cleared task.
 * FLAG_SECURE is set or cleared from the passcode setting in both onCreate and onPause.
 */
package com.dalvetec.mobileapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.DeviceSuspendManager.DeviceSuspendManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeStatusCallback;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.UploadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDisabledActivity extends BaseActivity {
    private String TAG = this.getClass().getSimpleName();
    private AppCompatButton checkButton;
    private TextView loginLink;
    private View mErrorView;
    private TextInputEditText mcodeView;
    private Context mContext;
    private UserConf mUserConf;
    private TextView mEmail;
    private LinearLayout mLayoutTwoFA, mLayoutDeviceSuspended;

    /**
     * A new LoginCallback is built for each click, and the code text is trimmed before sending.
     * This handler is attached only in the unprovisioned branch of onCreate.
     */
    private View.OnClickListener mCheckHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginCallback callback = new LoginCallback(DeviceDisabledActivity.this.mContext);
            DeviceSuspendManager.getInstance().authCode(mcodeView.getText().toString().trim(), callback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and recent-app thumbnails while a
        // passcode is set. It is applied before the layout is inflated.
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_device_disabled);
        checkButton = findViewById(R.id.btn_check);
        mEmail = findViewById(R.id.email);
        loginLink = findViewById(R.id.link_login);
        mErrorView = findViewById(R.id.error_message);
        mcodeView = findViewById(R.id.twofacode);
        mLayoutTwoFA = findViewById(R.id.layout_2fa);
        mLayoutDeviceSuspended = findViewById(R.id.layout_device_suspended);
        // mContext is set during onCreate, before any click handler or callback that reads it can
        // run.
        mContext = this;

        SyncApplication mApp = (SyncApplication) getApplication();
        mUserConf = UserConf.getLatestInstance();
        // The suspended panel reads the username, so it needs both provisioning and a non-null
        // UserConf. If either is missing, the two-factor panel is shown instead.
        if (mApp.isProvisioned() && mUserConf != null) {
            SyncApplication.logwrite(TAG, "App is provisioned");
            mLayoutTwoFA.setVisibility(View.GONE);
            mLayoutDeviceSuspended.setVisibility(View.VISIBLE);
            mEmail.setText(mUserConf.getUsername());
            if(loginLink != null) {
                loginLink.setOnClickListener(mLoginListener);
            }
        } else {
            SyncApplication.logwrite(TAG, "App is not provisioned");
            mLayoutTwoFA.setVisibility(View.VISIBLE);
            mLayoutDeviceSuspended.setVisibility(View.GONE);
            if(checkButton != null)
                checkButton.setOnClickListener(this.mCheckHandler);
            if(mErrorView != null)
                mErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * The toast shows the given message, but the inline text is always set to the wrong-auth-code
     * string. The code field is cleared only when the error view exists.
     */
    private void showError(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        if (mErrorView != null) {
            mErrorView.setVisibility(View.VISIBLE);
            TextView mErrorMessage = mErrorView.findViewById(R.id.error_message_text);
            if (mErrorMessage != null)
                mErrorMessage.setText(R.string.error_authcode_wrong);
            if (mcodeView != null)
                mcodeView.getText().clear();
        }
    }

    /**
     * Preferences are cleared with commit, which is synchronous and returns a success flag, and
     * then auto-upload history is cleared. A failure in either step shows an error and returns
     * before any native call, so the account stays provisioned. The native steps run in order:
     * abort transfers, pause auto-upload, purge queues, respawn the auto-upload thread, unwatch,
     * unprovision, then clear offline files and cache. A JSONException stops the sequence partway
     * and leaves this activity open.
     */
    private void doLogout(){
        SyncApplication.log(TAG, "Logging user out");
        Boolean success = PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        if(!success){
            showError("Main preferences failed");
            return;
        }

        if(!UploadUtils.clearAutouploadHistory(this)){
            showError("clearAutoUploadCompletion failed");
            return;
        }

        try {
            Log.d(TAG, "TRY");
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

            // This activity finishes, then MainActivity is started from this context, so back does
            // not return here.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }catch (JSONException ex){
            SyncApplication.log(TAG, "Exception attempting to unprovision acct", ex);
            showError("Exception failed");
            return;
        }
    }

    /**
     * This listener is attached only in the provisioned branch, where the login link leads to
     * logout.
     */
    private View.OnClickListener mLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doLogout();
        }
    };

    /**
     * The class is inner, not static, so it can call showError and reach mErrorView, mContext and
     * the outer startActivity. It keeps the progress dialog between onStart and onEnd or onError.
     */
    public class LoginCallback extends NativeStatusCallback {
        private ProgressDialog mProgDialog;
        private String TAG = this.getClass().getSimpleName();

        LoginCallback(Context ctx) {
            super(ctx);
        }

        @Override
        protected void renderErrMsg(String errorMsg) {
            showError(errorMsg);
        }

        @Override
        protected void onStart(JSONObject jsonObject) {
            // A fresh dialog is made on each start. Both cancel options are off, so the user
            // cannot dismiss it while the code is being checked.
            mProgDialog = new ProgressDialog(mContext);
            mProgDialog.setIndeterminate(true);
            mProgDialog.setMessage(mContext.getString(R.string.progress_login));
            mProgDialog.setCancelable(false);
            mProgDialog.setCanceledOnTouchOutside(false);
            mProgDialog.show();

            if (mErrorView != null)
                mErrorView.setVisibility(View.GONE);
        }

        @Override
        protected void onProgress(JSONObject jsonObject) {
            Log.d(TAG, "onProgress is called " + jsonObject.toString());
        }

        @Override
        protected void onEnd(final JSONObject jsonObject) {
            // A failed dismiss is only logged. The finally block always nulls the field, so a
            // later end or error call skips the dismiss.
            try {
                if (mProgDialog != null && mProgDialog.isShowing()) {
                    mProgDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                SyncApplication.log(TAG, "Illegal argument exception ", e);
            } catch (Exception e) {
                SyncApplication.log(TAG, "Unhandled Exception ", e);
            } finally {
                mProgDialog = null;
            }
            // A failed config refresh is only logged, and navigation to MainActivity still
            // happens.
            try {
                NativeApi.refreshCfg(null);
            }
            catch(JSONException ex){
                SyncApplication.logwrite(TAG, "Failed to refresh config on 2fa success.");
            }
            Intent intent = new Intent(mContext, MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task, this activity included, so no
            // finish call is needed and back cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            DeviceDisabledActivity.this.startActivity(intent);

        }

        @Override
        protected void onError(ErrCode errCode, String lastActivity) {
            try {
                if (mProgDialog != null && mProgDialog.isShowing()) {
                    mProgDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                SyncApplication.log(TAG, "Illegal argument exception ", e);
            }  catch (Exception e) {
                SyncApplication.log(TAG, "Unhandled Exception ", e);
            } finally {
                mProgDialog = null;
            }

            // Only these two error codes show a message. Any other error just closes the dialog
            // and leaves the screen as it was.
            if (errCode.APP_PROV_USERNOTEXISTS() || errCode.NET_API_BADUSERPASS()) {
                renderErrMsg(mContext.getString(R.string.error_app_prov_usernotexists));
            }
        }

    }

    /**
     * The passcode setting is checked again on pause, so a change made while this screen was open
     * is reflected in the window flags.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Check if app lock is active
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
