/*
 * Holds one shared link's settings, parsed from a JSON object and carried between Android
 * components through Parcelable. The public constructor reads each field from server keys and
 * substitutes empty strings, 0 or -1 when an optional key is absent or null. The private Parcel
 * constructor rebuilds an instance field by field, in the exact order writeToParcel emits them.
 * Every setter except setLinkVersion is private, so after construction only the link version can
 * change. The JSON constructor never sets it, so it stays 0 until a caller does.
 */
package com.dalvetec.mobileapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetec.mobileapp.interfaces.LinkValues;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkItem implements LinkValues, Parcelable {
    private String TAG = this.getClass().getSimpleName();

    /**
     * Not read from the JSON payload, so it keeps its default 0 unless setLinkVersion is called,
     * yet it is still written to and read from the Parcel.
     */
    private int linkVersion;
    private String encShareKey;
    private String label;
    private String linkCachekey;
    private String linkKey;
    private String password;
    private String type;
    private int isAppLink;
    private int compat;
    private int emailNotification;
    private int previewOnly;
    private int isSuspended;
    private int upload;
    private int downloadCount;
    private int downloadLimit;
    /**
     * These three fields are boxed Longs, but both constructors assign each of them, so the
     * writeLong calls in writeToParcel have a value to unbox.
     */
    private Long expServtime;
    private Long shareId;
    private Long syncId;

    /**
     * Keys read without an isNull guard (___label, cachekey, type, share_id, sync_id) are
     * required: org.json throws JSONException when one is missing, and construction fails.
     * Optional string keys fall back to "" and optional numeric keys to 0.
     */
    public LinkItem(JSONObject response) throws JSONException {
        setEncShareKey(response.isNull("enc_share_key") ? "" : response.getString("enc_share_key"));
        setLabel(response.getString("___label"));
        setLinkCachekey(response.getString("cachekey"));
        setLinkKey(response.isNull("___enc_key") ? "" : response.getString("___enc_key"));
        setPassword(response.isNull("___password") ? "" : response.getString("___password"));
        setType(response.getString("type"));
        setIsAppLink(response.isNull("is_app_link") ? 0 : response.getInt("is_app_link"));
        setCompat(response.isNull("compat") ? 0 : response.getInt("compat"));
        setEmailNotification(response.isNull("email_notification") ? 0 : response.getInt("email_notification"));
        // Only previewonly falls back to -1 instead of 0, so a missing or null value stays
        // distinguishable from an explicit 0.
        setPreviewOnly(response.isNull("previewonly") ? -1 : response.getInt("previewonly"));
        setIsSuspended(response.isNull("is_suspended") ? 0 : response.getInt("is_suspended"));
        setUpload(response.isNull("upload") ? 0 : response.getInt("upload"));
        setDownloadCount(response.isNull("download_count") ? 0 : response.getInt("download_count"));
        setDownloadLimit(response.isNull("download_limit") ? 0 : response.getInt("download_limit"));
        // Mixing the int 0 with the long from getLong makes the conditional a long, which is then
        // boxed to Long for the setter.
        setExpServtime(response.isNull("exp_servtime") ? 0 : response.getLong("exp_servtime"));
        setShareId(response.getLong("share_id"));
        setSyncId(response.getLong("sync_id"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(encShareKey);
        dest.writeString(label);
        dest.writeString(linkCachekey);
        dest.writeString(linkKey);
        dest.writeString(password);
        dest.writeString(type);
        dest.writeInt(compat);
        dest.writeInt(downloadCount);
        dest.writeInt(downloadLimit);
        dest.writeInt(emailNotification);
        dest.writeInt(previewOnly);
        dest.writeInt(isSuspended);
        dest.writeInt(linkVersion);
        dest.writeInt(upload);
        dest.writeInt(isAppLink);
        dest.writeLong(expServtime);
        dest.writeLong(syncId);
        dest.writeLong(shareId);
    }

    /**
     * Parcelable requires this creator, which Android calls to rebuild single LinkItem instances
     * and arrays from a Parcel.
     */
    public static final Creator<LinkItem> CREATOR = new Creator<LinkItem>() {
        @Override
        public LinkItem createFromParcel(Parcel in) {
            return new LinkItem(in);
        }

        @Override
        public LinkItem[] newArray(int size) {
            return new LinkItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    /**
     * Parcel reads are positional, so it is this sequence, not the field names, that decides which
     * written value ends up in which field.
     */
    private LinkItem(Parcel in) {
        encShareKey = in.readString();
        label = in.readString();
        linkCachekey = in.readString();
        linkKey = in.readString();
        password = in.readString();
        type = in.readString();
        compat = in.readInt();
        downloadCount = in.readInt();
        downloadLimit = in.readInt();
        emailNotification = in.readInt();
        previewOnly = in.readInt();
        isSuspended = in.readInt();
        linkVersion = in.readInt();
        upload = in.readInt();
        isAppLink = in.readInt();
        expServtime = in.readLong();
        syncId = in.readLong();
        // shareId comes last because writeToParcel writes it after syncId.
        shareId = in.readLong();
    }

    public String getEncShareKey() {
        return encShareKey;
    }

    private void setEncShareKey(String encShareKey) {
        this.encShareKey = encShareKey;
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

    public String getLinkKey() {
        return linkKey;
    }

    private void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }

    public String getPassword() {
        return password;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    private void setIsAppLink(int isAppLink) {
        this.isAppLink = isAppLink;
    }

    public int getIsAppLink() {
        return isAppLink;
    }

    public String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public int getCompat() {
        return compat;
    }

    private void setCompat(int compat) {
        this.compat = compat;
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

    public int getIsSuspended() {
        return isSuspended;
    }

    private void setIsSuspended(int isSuspended) {
        this.isSuspended = isSuspended;
    }

    public int getLinkVersion() {
        return linkVersion;
    }

    public void setLinkVersion(int linkVersion) {
        this.linkVersion = linkVersion;
    }

    public int getUpload() {
        return upload;
    }

    private void setUpload(int upload) {
        this.upload = upload;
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

    public Long getExpServtime() {
        return expServtime;
    }

    private void setExpServtime(Long expServtime) {
        this.expServtime = expServtime;
    }

    public Long getShareId() {
        return shareId;
    }

    private void setShareId(Long shareId) {
        this.shareId = shareId;
    }

    public Long getSyncId() {
        return syncId;
    }

    private void setSyncId(Long syncId) {
        this.syncId = syncId;
    }
}
