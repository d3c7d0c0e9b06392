/*
 * Notified when an auto-save starts and again when it completes.
 */
package com.dalvetec.mobileapp.interfaces;

public interface AutoSaveListener {
    void onAutoSaveCompleted();

    void onAutoSaveStart();
}
