/*
 * Describes one file queued for upload: its absolute path, display name, batch and sync id. It can
 * be built from a File or read back from JSON, and toJSON writes the same four keys the JSON
 * constructor reads, so the two round-trip. It is also Parcelable, with its own fixed field order.
 */
package com.dalvetec.mobileapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO for uploading items
 */
public class UploadItem implements Parcelable {

    private String absolutePath;

    private String batch;

    private String name;

    private long syncId;

    /**
     * Lets the stored name differ from the file's own name. Only the absolute path is taken from
     * the File.
     */
    public UploadItem(File file, String name, String batch, long syncId) {
        this.setAbsolutePath(file.getAbsolutePath());
        this.setName(name);
        this.setBatch(batch);
        this.setSyncId(syncId);
    }

    /**
     * Uses the file's own name, the last path segment, as the upload name.
     */
    public UploadItem(File file, String batch, long syncId) {
        this.setAbsolutePath(file.getAbsolutePath());
        this.setName(file.getName());
        this.setBatch(batch);
        this.setSyncId(syncId);
    }

    /**
     * Unlike the lenient wrappers in other models, each key is required here. A missing "path",
     * "name", "batch" or "syncid" throws JSONException.
     */
    public UploadItem(JSONObject json) throws JSONException {
        this.setAbsolutePath(json.getString("path"));
        this.setName(json.getString("name"));
        this.setBatch(json.getString("batch"));
        this.setSyncId(json.getLong("syncid"));
    }

    /**
     * The parcel order is absolutePath, batch, name, syncId. It differs from the JSON key order,
     * but it must match writeToParcel.
     */
    private UploadItem(Parcel in) {
        absolutePath = in.readString();
        batch = in.readString();
        name = in.readString();
        syncId = in.readLong();
    }

    public static final Creator<UploadItem> CREATOR = new Creator<UploadItem>() {
        @Override
        public UploadItem createFromParcel(Parcel in) {
            return new UploadItem(in);
        }

        @Override
        public UploadItem[] newArray(int size) {
            return new UploadItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.absolutePath);
        dest.writeString(this.batch);
        dest.writeString(this.name);
        dest.writeLong(this.syncId);
    }

    /**
     * Writes "path", "name", "batch" and "syncid", which is exactly the set the JSON constructor
     * requires. A JSONException produces "" instead of throwing.
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("path", this.getAbsolutePath());
            obj.put("name", this.getName());
            obj.put("batch", this.getBatch());
            obj.put("syncid", this.getSyncId());
            return obj.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Omits "batch", so this output can't be passed back to the JSON constructor, which would
     * throw on the missing key.
     */
    public String toShortJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("path", this.getAbsolutePath());
            obj.put("name", this.getName());
            obj.put("syncid", this.getSyncId());
            return obj.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    /**
     * Private, like setBatch and setSyncId. After construction only the name can change.
     */
    private void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBatch() {
        return batch;
    }

    private void setBatch(String batch) {
        this.batch = batch;
    }

    public long getSyncId() {
        return syncId;
    }

    private void setSyncId(long syncId) {
        this.syncId = syncId;
    }

}
