/*
 * Every progress message is discarded without parsing, and the constant 0 is the same value
 * NativeStatusCallback returns for every message.
 */
package com.dalvetec.mobileapp.callbacks;

import com.dalvetec.mobileapp.interfaces.NativeCallback;

/**
 * Handed to native code in place of a null callback: ignores every message and never asks to stop.
 */
public class DummyNativeCallback implements NativeCallback {

    public DummyNativeCallback() {
    }

    @Override
    public int progress(String msg) {
        return 0;
    }
}
