/*
 * Turns an ErrCode into a localized message for upload errors and falls back to the caller's
 * message when no check matches.
 */
package com.dalvetec.mobileapp.models;

import android.content.Context;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.R;

/**
 * Singleton class to handle errors for uploading
 */
public class ErrorHandler {
    public static final int E_MISSING_BLOB_CHUNK = 600;
    private String TAG = this.getClass().getSimpleName();
    private static ErrorHandler INSTANCE;
    /**
     * Created lazily under the class lock, so concurrent callers share one instance.
     */
    public static synchronized ErrorHandler getInstance() {
        if (INSTANCE == null)
            INSTANCE = new ErrorHandler();
        return INSTANCE;
    }
    /**
     * The checks run in order and the first match returns a string resource from context; a
     * cross-region-share code only logs, and it returns message unchanged, just as a null context
     * or a null errcode does.
     */
    public String handleErrorCode(ErrCode errcode,String message,Context context){
        if(context != null && errcode != null)
        {
            if (errcode.API(8000)) {
                return context.getString(R.string.error_global_pro);
            }else if(errcode.API(8002)){

                logwrite(TAG, "Read only folder");
                return context.getString(R.string.error_read_only);
            }else if (errcode.API(8003)) {
                logwrite(TAG, "Disk limit reached");
                return context.getString(R.string.error_global_disk_limit);
            }
            else if (errcode.API(8004)) {
                logwrite(TAG, "IP rate limited for 30 minutes");
                return context.getString(R.string.error_global_ipratelimit);
            }
            else if (errcode.API(8023)) {
                logwrite(TAG, "Invalid 2FA code");
                return context.getString(R.string.error_authcode_wrong);
            } else if (errcode.NET_API_CROSSREGIONSHARE()) {
                logwrite(TAG, "Cross region share");
            }
        }
        return message;
    }

    /**
     * Plain int equality; for example, isErrorType(5, 5) is true and isErrorType(5, 6) is false.
     */
    public boolean isErrorType(int ex, int networkError) {
        return ex == networkError;
    }

    private void logwrite(String tag , String s)
    {

    }

    public enum ErrorCode {
        ERR_SUSPEND,
        ERR_NETWORK,
        ERR_PRO_ONLY,
        ERR_VERIFY_EMAIL,
        ERR_R_ONLY_FOLDER,
        ERR_DISK_LIMIT,
        ERR_IP_RATE_LIMIT,
        ERR_INVALID_2FA
    }
}
