package com.dalvetec.mobileapp.activities;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.fragments.dialogs.DialogLogoutFragment;

/**
 * The app's PIN screen, on the lock library's PIN pad. A forgotten PIN can only be left by logging
 * out, which clears the PIN with the rest of the local state.
 */
public class SyncPinActivity extends AppLockActivity {

    public static void setFingerPrint(boolean enabled) {
        LockManager.getInstance().getAppLock().setFingerprintAuthEnabled(enabled);
    }

    @Override
    public void showForgotDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_passcode_forgot_title)
                .setMessage(R.string.dialog_passcode_msg)
                .setPositiveButton(R.string.button_logout, (dialog, which) ->
                        DialogLogoutFragment.newInstance().show(getSupportFragmentManager(), "logout"))
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public void onPinFailure(int attempts) {
        Toast.makeText(this, R.string.prompt_pin_failure_warn, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPinSuccess(int attempts) {
    }
}
