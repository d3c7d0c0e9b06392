package com.dalvetec.mobileapp.enums;

/**
 * Defines the variations of stream decision
 */
public enum StreamDecision {
    /**
     * Whether media plays in the app or is fully downloaded first.
     */
    STREAM_IN_APP, // Stream in application
    DOWNLOAD_AND_OPEN // Download and open
}
