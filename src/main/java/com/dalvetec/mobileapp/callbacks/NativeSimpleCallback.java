/*
 * Gives start and progress messages empty handlers, so subclasses implement only onEnd and may
 * override onError; dispatch stays in NativeStatusCallback.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;

import org.json.JSONObject;

/**
 * A NativeStatusCallback for callers that only care about the end result or an error.
 */
public abstract class NativeSimpleCallback extends NativeStatusCallback {

    public NativeSimpleCallback(Context context) {
        super(context);
    }

    @Override
    protected void onStart(JSONObject res) {
    }

    @Override
    protected void onProgress(JSONObject res) {
    }
}
