package com.dalvetec.mobileapp.utils;

import com.dalvetec.mobileapp.enums.StreamDecision;
import com.dalvetec.mobileapp.models.WebPath;

// Decides whether a file is streamed in the app or downloaded and opened.
public class FileOpenPolicy {

    public FileOpenPolicy() {
    }

    /**
     * A file opened only once or never is always downloaded. Video streams only from 6 MB up;
     * audio streams except FLAC with decoderVersion below 27.
     */
    public static StreamDecision streamDecision(WebPath webPath, int openCount, long fileSize, int decoderVersion) {
        if (openCount <= 1) {
            return StreamDecision.DOWNLOAD_AND_OPEN;
        }

        if (!webPath.isStreamableVideo()) {
            if (webPath.isStreamableAudio()) {
                if (webPath.isFlac() && decoderVersion < 27) {
                    return StreamDecision.DOWNLOAD_AND_OPEN;
                } else {
                    return StreamDecision.STREAM_IN_APP;
                }
            }

            return StreamDecision.DOWNLOAD_AND_OPEN;
        } // end of !webPath.isStreamableVideo()

        // start of webPath.isStreamableVideo()

        //if size is less than 6MB
        if (fileSize < 6291456) {
            return StreamDecision.DOWNLOAD_AND_OPEN;
        }

        return StreamDecision.STREAM_IN_APP;
    }
}
