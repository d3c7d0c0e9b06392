/*
 * Represents one entry in a list of shared links, built from a JSON record and passed between
 * Android components as a Parcelable. Besides the raw fields, it provides overridden display
 * methods. getDateString formats usertime as a localized date and time, getFileSizeHuman scales
 * size into a binary unit, and getIconId picks a file or folder drawable from type. As in
 * LinkItem, writeToParcel and the private Parcel constructor must list the fields in identical
 * order. All setters are private, so values are fixed after construction.
 */
package com.dalvetec.mobileapp.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.interfaces.LinkValues;
import com.dalvetec.mobileapp.interfaces.PathItem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkListItem implements PathItem, LinkValues, Parcelable {
    private String TAG = this.getClass().getSimpleName();

    private String label;
    private String linkCachekey;
    private String name;
    private String type;
    private int isSuspended;
    private int upload;
    private int downloadCount;
    private int downloadLimit;
    private int emailNotification;
    private int previewOnly;
    /**
     * Only expServtime is a boxed Long; both constructors assign it, so the writeLong call in
     * writeToParcel always has a value to unbox.
     */
    private Long expServtime;
    private long servtime;
    private long size;
    private long syncId;
    private long syncPid;
    private long usertime;

    /**
     * Keys read without an isNull check (___label, link_cachekey, ___enc_name, type, sync_id, pid,
     * usertime) are required, and a missing one throws JSONException. Optional numeric keys fall
     * back to 0.
     */
    public LinkListItem(JSONObject response) throws JSONException {
        Log.d(TAG, "LinklistItem = " + response.toString());

        setLabel(response.getString("___label"));
        setLinkCachekey(response.getString("link_cachekey"));
        setName(response.getString("___enc_name"));
        setType(response.getString("type"));
        setEmailNotification(response.isNull("email_notification") ? 0 : response.getInt("email_notification"));
        // Only previewonly falls back to -1, which keeps a missing or null value apart from an
        // explicit 0.
        setPreviewOnly(response.isNull("previewonly") ? -1 : response.getInt("previewonly"));
        setIsSuspended(response.isNull("is_suspended") ? 0 : response.getInt("is_suspended"));
        setUpload(response.isNull("upload") ? 0 : response.getInt("upload"));
        setDownloadCount(response.isNull("download_count") ? 0 : response.getInt("download_count"));
        setDownloadLimit(response.isNull("download_limit") ? 0 : response.getInt("download_limit"));
        setExpServtime(response.isNull("exp_servtime") ? 0 : response.getLong("exp_servtime"));
        // The JSON "date" key fills servtime. getDateString displays usertime instead.
        setServtime(response.isNull("date") ? 0 : response.getLong("date"));
        setSize(response.isNull("size") ? 0 : response.getLong("size"));
        setSyncId(response.getLong("sync_id"));
        // The "pid" key is stored in syncPid and returned by getPid.
        setPid(response.getLong("pid"));
        setUsertime(response.getLong("usertime"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(linkCachekey);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(downloadCount);
        dest.writeInt(downloadLimit);
        dest.writeInt(isSuspended);
        dest.writeInt(emailNotification);
        dest.writeInt(previewOnly);
        dest.writeInt(upload);
        dest.writeLong(expServtime);
        dest.writeLong(servtime);
        dest.writeLong(size);
        dest.writeLong(syncId);
        dest.writeLong(syncPid);
        dest.writeLong(usertime);
   }

    public static final Creator<LinkListItem> CREATOR = new Creator<LinkListItem>() {
        @Override
        public LinkListItem createFromParcel(Parcel in) {
            return new LinkListItem(in);
        }

        @Override
        public LinkListItem[] newArray(int size) {
            return new LinkListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors writeToParcel one field at a time; reordering either side without the other shifts
     * every later value.
     */
    private LinkListItem(Parcel in) {
        label = in.readString();
        linkCachekey = in.readString();
        name = in.readString();
        type = in.readString();
        downloadCount = in.readInt();
        downloadLimit = in.readInt();
        isSuspended = in.readInt();
        emailNotification = in.readInt();
        previewOnly = in.readInt();
        upload = in.readInt();
        expServtime = in.readLong();
        servtime = in.readLong();
        size = in.readLong();
        syncId = in.readLong();
        syncPid = in.readLong();
        usertime = in.readLong();
    }

    @Override
    public String getDateString() {
        String resultString = "";

        if (usertime>0) {
            Calendar cal = Calendar.getInstance();
            // setTimeInMillis treats usertime as milliseconds since the epoch.
            cal.setTimeInMillis(usertime);
            // Medium-length date and time styles in the device's default locale;
            // Calendar.getInstance also applies the default time zone.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

            resultString = dateFormat.format(cal.getTime());
        }

        return resultString;
    }

    @Override
    public String getFileSizeHuman() {
        // Sizes below 1024, including 0 and negative values, are printed as plain bytes, which
        // also keeps Math.log away from zero and negative inputs.
        if (size < 1024) return size + " B";
        // exponent of 1024: 1 = KB, 2 = MB, ...
        int z = (int) (Math.log(size) / Math.log(1024));

        // Divides by 1024^z and takes the unit letter at index z-1. 1536 gives z = 1 and 1.5 with
        // 'K', so "1.5 KB"; 5242880 gives z = 2 and "5.0 MB". The largest long yields z = 6, so
        // the six letters cover every positive size. The decimal separator follows the default
        // locale.
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(1024, z), "KMGTPE".charAt(z - 1));
    }

    @Override
    public int getIconId() {
        // The comparison ignores case, so "FILE" also gets the file icon; any other type string
        // gets the folder icon.
        if (type.equalsIgnoreCase("file")) {
            return R.drawable.mime_link_file;
        } else {
            return R.drawable.mime_link_dir;
        }
    }

    public String getLabel() {
        return label;
    }

    private void setLabel(String label) {
        this.label = label;
    }

    public String getLinkCachekey() {
        return linkCachekey;
    }

    private void setLinkCachekey(String linkCachekey) {
        this.linkCachekey = linkCachekey;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public int getIsSuspended() {
        return isSuspended;
    }

    private void setIsSuspended(int isSuspended) {
        this.isSuspended = isSuspended;
    }

    public int getUpload() {
        return upload;
    }

    private void setUpload(int upload) {
        this.upload = upload;
    }

    public int getEmailNotification() {
        return emailNotification;
    }

    private void setEmailNotification(int emailNotification) {
        this.emailNotification = emailNotification;
    }

    public int getPreviewOnly() {
        return previewOnly;
    }

    private void setPreviewOnly(int previewOnly) {
        this.previewOnly = previewOnly;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    private void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getDownloadLimit() {
        return downloadLimit;
    }

    private void setDownloadLimit(int downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public Long getServtime() {
        return servtime;
    }

    private void setServtime(long servtime) {
        this.servtime = servtime;
    }

    private void setExpServtime(long expServtime) {
        this.expServtime = expServtime;
    }

    public Long getExpServtime() {
        return expServtime;
    }

    public Long getSize() {
        return size;
    }

    private void setSize(long size) {
        this.size = size;
    }

    public Long getSyncId() {
        return syncId;
    }

    private void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public Long getPid() {
        return syncPid;
    }

    private void setPid(long syncPid) {
        this.syncPid = syncPid;
    }

    public Long getUsertime() {
        return usertime;
    }

    private void setUsertime(long usertime) {
        this.usertime = usertime;
    }
}
