/*
 * Carries one file that another app handed over through a share action, from the intent to the
 * upload flow: its content Uri, a display name and the parent id. It is Parcelable, and the Uri
 * travels as its string form.
 */
package com.dalvetec.mobileapp.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An importable item that has been given to us by an Android Share action
 */
public class ShareToSyncUploadItem implements Parcelable {

    private Uri fileUri;

    private String name;

    private long pid;

    public ShareToSyncUploadItem(Uri fileUri, String name, long pid) {
        this.setFileUri(fileUri);
        this.setName(name);
        this.setPid(pid);
    }

    private ShareToSyncUploadItem(Parcel in) {
        // The Uri is rebuilt from the string that writeToParcel stored, so both methods must keep
        // the same field order.
        fileUri = Uri.parse(in.readString());
        name = in.readString();
        pid = in.readLong();
    }

    public static final Creator<ShareToSyncUploadItem> CREATOR = new Creator<ShareToSyncUploadItem>() {
        @Override
        public ShareToSyncUploadItem createFromParcel(Parcel in) {
            return new ShareToSyncUploadItem(in);
        }

        @Override
        public ShareToSyncUploadItem[] newArray(int size) {
            return new ShareToSyncUploadItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // fileUri must be non-null here, because toString() is called on it directly.
        dest.writeString(this.fileUri.toString());
        dest.writeString(this.name);
        dest.writeLong(this.pid);
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public Uri getFileUri() {
        return this.fileUri;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPid() {
        return this.pid;
    }

    /**
     * Set parent id
     *
     * @param pid
     */
    private void setPid(long pid) {
        this.pid = pid;
    }

}
