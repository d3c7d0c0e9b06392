/*
 * Receives progress as a string and returns an int to the caller.
 */
package com.dalvetec.mobileapp.interfaces;

public interface NativeCallback {

    public abstract int progress(String value);
}
