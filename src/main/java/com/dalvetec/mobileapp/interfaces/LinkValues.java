package com.dalvetec.mobileapp.interfaces;

/**
 * Read-only view of a shared link's settings and counters; the expiry time and sync id are boxed
 * and may be null.
 */
public interface LinkValues {
    /**
     * @return link cache key
     */
    String getLinkCachekey();

    /**
     * @return link label
     */
    String getLabel();

    /**
     * @return link download count
     */
    int getDownloadCount();

    /**
     * @return link download limit
     */
    int getDownloadLimit();

    /**
     * @return link email notification setting
     */
    int getEmailNotification();

    /**
     * @return link expiry server time
     */
    Long getExpServtime();

    /**
     * @return link upload setting
     */
    int getUpload();

    /**
     * @return link suspended state
     */
    int getIsSuspended();

    /**
     * @return link sync id
     */
    Long getSyncId();
}
