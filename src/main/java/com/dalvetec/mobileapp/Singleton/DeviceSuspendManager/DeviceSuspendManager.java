/*
 * Holds a username and password set by callers and turns them into a salted password hash through
 * the native layer, or passes them with a PIN to a native attach call. getPasswordHash first
 * requires both values, then calls setSalt, which base64-encodes the UTF-8 username, asks
 * NativeApi for the salt and stores it, and then sends the password and that salt to NativeApi's
 * hash call. The single shared instance keeps these values between calls, so the setters must run
 * before hashing or authCode.
 */
package com.dalvetec.mobileapp.Singleton.DeviceSuspendManager;

import android.util.Base64;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.DeviceDisabledActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSuspendManager {
    private static DeviceSuspendManager INSTANCE = null;
    private String TAG = getClass().getSimpleName();
    private String savedUsername;
    private String savedPassword;
    private String savedSalt;

    /**
     * Lazily creates the shared instance; the synchronized modifier makes concurrent first calls
     * produce a single object.
     */
    public static synchronized DeviceSuspendManager getInstance() {
        if(null == INSTANCE) {
            INSTANCE = new DeviceSuspendManager();
        }
        return INSTANCE;
    }

    public void setSavedPassword(String password) {
        savedPassword = password;
    }

    public void setSavedUsername(String username) {
        savedUsername = username;
    }

    private boolean pwdset() {
        return savedPassword != null;
    }

    private boolean usrnameset() {
        return savedUsername != null;
    }

    /**
     * Returns false without a username, or when encoding or the salt reply fails; on success the
     * stored salt is replaced, so each hash uses a freshly fetched salt.
     */
    public boolean setSalt() {
        if (!usrnameset())
            return false;
        try {
            // Base64.DEFAULT wraps long output and ends it with a newline, so the native side
            // receives that exact form.
            String username_b64 = Base64.encodeToString(savedUsername.getBytes("UTF-8"), Base64.DEFAULT);
            JSONObject in = new JSONObject();
            in.put("username_b64", username_b64);
            JSONObject out = NativeApi.getPasswordSalt(in);
            savedSalt = out.getString("salt");
            return true;
        } catch (UnsupportedEncodingException e) {
            SyncApplication.logwrite(this.TAG, "Failed to convert username to b64 "+e.toString());
        } catch (JSONException e) {
            SyncApplication.logwrite(this.TAG, "Failed to get salt"+e.toString());
        }
        return false;
    }

    /**
     * Returns null when either credential is missing, when the salt lookup fails or when the reply
     * has no "passwordhash".
     */
    public String getPasswordHash() {
        if (!pwdset() || !usrnameset())
            return null;
        if (! setSalt())
            return null;

        try {
            JSONObject out = NativeApi.getPasswordHash(savedPassword, savedSalt);
            return out.getString("passwordhash");
        } catch (JSONException e) {
            SyncApplication.logwrite(this.TAG, "Failed to get password hash"+e.toString());
        }
        return null;
    }

    public enum twoFactorStatus {success, wrongcode, noPWDorUSR, unknown}
    public twoFactorStatus authCode(String pin, DeviceDisabledActivity.LoginCallback callback) {
        // The native attach is skipped when either stored credential is missing; otherwise the PIN
        // and callback are handed to NativeApi.attach with the stored username and password.
        if (!pwdset() || !usrnameset())
            return twoFactorStatus.noPWDorUSR;

        try {
            NativeApi.attach(savedUsername, savedPassword, pin, callback);

        } catch (JSONException e) {
        }

        return twoFactorStatus.noPWDorUSR;
    }
}
