package com.dalvetec.mobileapp.callbacks;

import android.util.Log;

import com.dalvetec.mobileapp.interfaces.NativeCallback;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each native progress message to the callback registered under its "callbackkey" field and
 * returns that callback's result. Unparsable messages return 1, and messages whose key has no
 * registered callback return 0.
 */
public class BackgroundNativeCallback implements NativeCallback {

    private Hashtable<String, NativeCallback> mListeners = new Hashtable<>();

    public BackgroundNativeCallback() {
    }

    /**
     * A later registration with the same key replaces the earlier callback.
     */
    public synchronized void register(String key, NativeCallback callback) {
        Log.d("Sync.com", "register callback for "+ key);
        mListeners.put(key, callback);
    }

    public synchronized void deregisterAll() {
        mListeners.clear();
    }

    /**
     * Not synchronized itself, but Hashtable.get is, so lookups stay consistent while register or
     * deregisterAll run.
     */
    public int progress(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String key = json.getString("callbackkey");

            NativeCallback nc = mListeners.get(key);

            if (nc != null) {
                Log.d("Sync.com", "found registered callback for " + key);
                return nc.progress(msg);
            } else {
                Log.d("Sync.com", "no registered callback for " + key);
            }

        } catch (JSONException e) {
            SentryLogcatAdapter.e("Sync.com", "Could not parse jsonstr "+msg, e);
            return 1;
        }

        return 0;
    }
}
