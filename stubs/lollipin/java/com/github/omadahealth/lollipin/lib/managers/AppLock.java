// Stand-in for LolliPin's AppLock (com.github.omadahealth:lollipin), written from the app's callers.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/**
 * The app lock: the PIN (a salted SHA-256 in the default SharedPreferences, so preference
 * listeners see it change), the fingerprint flag, and the lifecycle watch that starts the lock
 * screen with UNLOCK_PIN when an activity resumes after the timeout. Times are
 * SystemClock.elapsedRealtime().
 */
public class AppLock implements Application.ActivityLifecycleCallbacks {
    public static final String EXTRA_TYPE = "type";
    public static final int ENABLE_PINLOCK = 0;
    public static final int DISABLE_PINLOCK = 1;
    public static final int UNLOCK_PIN = 4;

    private static final String PREF_HASH = "LOLLIPIN_PASSCODE_HASH";
    private static final String PREF_SALT = "LOLLIPIN_PASSCODE_SALT";
    private static final String PREF_FINGERPRINT = "LOLLIPIN_FINGERPRINT_ENABLED";

    final Application mApp;
    private final SharedPreferences mPrefs;
    private final Set<String> mIgnored = new HashSet<>();
    Class<? extends AppLockActivity> mLockClass;
    private int mLogoId;
    private long mTimeout;
    private boolean mOnlyBackgroundTimeout;
    // A cold start counts as coming back from the background.
    boolean mLocked = true;
    private long mLastActive;

    AppLock(Application app) {
        mApp = app;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    public void setLogoId(int logoId) {
        mLogoId = logoId;
    }

    public int getLogoId() {
        return mLogoId;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /** True: only time with no activity resumed counts; false: time since the last resume. */
    public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout) {
        mOnlyBackgroundTimeout = onlyBackgroundTimeout;
    }

    /** Resumes of this activity class never start the lock screen. */
    public void addIgnoredActivity(Class<?> clazz) {
        mIgnored.add(clazz.getName());
    }

    public boolean isPasscodeSet() {
        return mPrefs.contains(PREF_HASH);
    }

    /** Stores the PIN; null removes it. */
    public void setPasscode(String passcode) {
        if (passcode == null) {
            mPrefs.edit().remove(PREF_HASH).remove(PREF_SALT).apply();
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String salt64 = Base64.getEncoder().encodeToString(salt);
        mPrefs.edit().putString(PREF_SALT, salt64).putString(PREF_HASH, hash(salt64, passcode)).apply();
    }

    public boolean checkPasscode(String passcode) {
        String stored = mPrefs.getString(PREF_HASH, null);
        return stored != null && MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                hash(mPrefs.getString(PREF_SALT, ""), passcode).getBytes(StandardCharsets.UTF_8));
    }

    public void setFingerprintAuthEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(PREF_FINGERPRINT, enabled).apply();
    }

    public boolean isFingerprintAuthEnabled() {
        return mPrefs.getBoolean(PREF_FINGERPRINT, false);
    }

    /** Called by the lock screen once a PIN was accepted: the timeout starts again from now. */
    void unlock() {
        mLocked = false;
        mLastActive = SystemClock.elapsedRealtime();
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(passcode.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof AppLockActivity || mIgnored.contains(activity.getClass().getName()))
            return;
        long now = SystemClock.elapsedRealtime();
        mLocked = isPasscodeSet() && (mLocked || now - mLastActive > mTimeout);
        if (!mOnlyBackgroundTimeout)
            mLastActive = now;
        if (mLocked && mLockClass != null)
            activity.startActivity(new Intent(activity, mLockClass).putExtra(EXTRA_TYPE, UNLOCK_PIN));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mOnlyBackgroundTimeout)
            mLastActive = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
