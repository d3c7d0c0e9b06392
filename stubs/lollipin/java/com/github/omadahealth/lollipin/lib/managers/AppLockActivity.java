// Stand-in for LolliPin's AppLockActivity (com.github.omadahealth:lollipin), written from the app's callers.
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.R;

/**
 * The PIN pad. The "type" extra picks the flow: ENABLE_PINLOCK asks for a new PIN twice and stores
 * it, DISABLE_PINLOCK checks the PIN and removes it, UNLOCK_PIN checks the PIN. Each flow ends with
 * RESULT_OK. Every PIN checked against the stored one counts as an attempt.
 */
public abstract class AppLockActivity extends AppCompatActivity {
    private static final int[] DIGIT_IDS = {R.id.pin_code_button_0, R.id.pin_code_button_1,
            R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4, R.id.pin_code_button_5,
            R.id.pin_code_button_6, R.id.pin_code_button_7, R.id.pin_code_button_8, R.id.pin_code_button_9};

    protected AppLock mAppLock;
    protected int mType;
    private final StringBuilder mPin = new StringBuilder();
    private String mNewPin;
    private int mAttempts;
    private TextView mStepView;
    private TextView mRoundView;

    /** Says what to do when the user taps the "forgot" text. */
    protected abstract void showForgotDialog();

    /** A wrong PIN was entered; attempts counts the PINs checked on this screen. */
    protected abstract void onPinFailure(int attempts);

    /** The right PIN was entered; attempts counts the PINs checked on this screen. */
    protected abstract void onPinSuccess(int attempts);

    protected int getContentView() {
        return R.layout.activity_pin_code;
    }

    protected int getPinLength() {
        return 4;
    }

    /**
     * This PIN pad never reads the fingerprint flag, so no fingerprint prompt appears even when it
     * is enabled, unlike LolliPin, whose lock screen offers fingerprint unlock when that flag is
     * on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        mAppLock = LockManager.getInstance().getAppLock();
        mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        mStepView = findViewById(R.id.pin_code_step_textview);
        mRoundView = findViewById(R.id.pin_code_round_view);
        if (mAppLock.getLogoId() != 0)
            ((ImageView) findViewById(R.id.pin_code_logo_imageview)).setImageResource(mAppLock.getLogoId());
        for (int i = 0; i < DIGIT_IDS.length; i++) {
            final char digit = (char) ('0' + i);
            findViewById(DIGIT_IDS[i]).setOnClickListener(v -> onDigit(digit));
        }
        findViewById(R.id.pin_code_button_clear).setOnClickListener(v -> {
            if (mPin.length() > 0)
                mPin.setLength(mPin.length() - 1);
            showPin();
        });
        View forgot = findViewById(R.id.pin_code_forgot_textview);
        forgot.setVisibility(mType == AppLock.ENABLE_PINLOCK ? View.GONE : View.VISIBLE);
        forgot.setOnClickListener(v -> showForgotDialog());
        mStepView.setText(mType == AppLock.ENABLE_PINLOCK ? R.string.pin_code_step_create
                : mType == AppLock.DISABLE_PINLOCK ? R.string.pin_code_step_disable : R.string.pin_code_step_unlock);
        showPin();
    }

    private void onDigit(char digit) {
        if (mPin.length() >= getPinLength())
            return;
        mPin.append(digit);
        showPin();
        if (mPin.length() < getPinLength())
            return;
        String pin = mPin.toString();
        mPin.setLength(0);
        showPin();
        if (mType == AppLock.ENABLE_PINLOCK) {
            if (mNewPin == null) {
                mNewPin = pin;
                mStepView.setText(R.string.pin_code_step_enable_confirm);
            } else if (mNewPin.equals(pin)) {
                mAppLock.setPasscode(pin);
                done();
            } else {
                mNewPin = null;
                mStepView.setText(R.string.pin_code_step_enable_mismatch);
            }
        } else if (mAppLock.checkPasscode(pin)) {
            onPinSuccess(++mAttempts);
            if (mType == AppLock.DISABLE_PINLOCK)
                mAppLock.setPasscode(null);
            done();
        } else {
            onPinFailure(++mAttempts);
        }
    }

    private void done() {
        mAppLock.unlock();
        setResult(RESULT_OK);
        finish();
    }

    private void showPin() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < getPinLength(); i++)
            dots.append(i < mPin.length() ? '\u25CF' : '\u25CB');
        mRoundView.setText(dots);
    }

    /** The lock the app put up itself sends the app to the back instead of uncovering it. */
    @Override
    public void onBackPressed() {
        if (mType == AppLock.UNLOCK_PIN && mAppLock.mLocked)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }
}
