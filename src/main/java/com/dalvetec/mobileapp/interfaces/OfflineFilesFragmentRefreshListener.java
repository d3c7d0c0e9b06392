/*
 * Single callback that asks the implementer to refresh offline files.
 */
package com.dalvetec.mobileapp.interfaces;

public interface OfflineFilesFragmentRefreshListener {
    void OfflineFilesFragmentRefresh();
}
