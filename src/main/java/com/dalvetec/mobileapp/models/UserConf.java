/*
 * Holds one user's account settings and storage figures, and turns them into display values.
 * getLatestInstance builds it from the JSON object that NativeApi.getCfg returns, through the JSON
 * constructor. Android can carry it between components as a Parcel: writeToParcel and the private
 * Parcel constructor must handle the fields in the same order. The derived getters turn raw codes
 * and byte counts into a status enum, readable sizes, percentages, a rewritten public link and a
 * shard number.
 */
package com.dalvetec.mobileapp.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConf implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild an instance from what writeToParcel wrote, and
     * newArray to size arrays of instances.
     */
    public static final Parcelable.Creator<UserConf> CREATOR = new Parcelable.Creator<UserConf>() {
        public UserConf createFromParcel(Parcel in) {
            return new UserConf(in);
        }

        public UserConf[] newArray(int size) {
            return new UserConf[size];
        }
    };
    private String TAG = getClass().getSimpleName();
    private String displayName;
    private String publinkUrl;
    private String planName;
    private String username;

    private String version;
    private String referralCode;
    private int ispro;
    private int verified;
    private int isunlimited;
    /**
     * Raw status code from the config, kept as an int; getUserStatus maps it to the enum when
     * read.
     */
    private int userstatus;
    private int organizeCam;
    private long deviceId;
    private long userId;
    private int planId;
    private long rootSyncId;
    private long vaultSyncId;
    private long diskUsageBytes;
    private long diskLimitBytes;
    private int mobileautoupload;
    private int thumb1Size;
    private int thumb2Size;
    private int thumb1Quality;
    private int thumb2Quality;

    private String blendhost;
    private String blendtoken;

    private int mobile_app_rated;
    private int createlink;
    private int createshare;

    public UserConf() {
    }

    /**
     * The reads follow writeToParcel exactly: eight strings, then fourteen ints, then six longs.
     * If one side is reordered or a field is added to only one side, each later value lands in the
     * wrong field.
     */
    private UserConf(Parcel in) {
        displayName = in.readString();
        planName = in.readString();
        publinkUrl = in.readString();
        referralCode = in.readString();
        username = in.readString();
        version = in.readString();
        blendhost = in.readString();
        blendtoken = in.readString();

        mobileautoupload = in.readInt();
        planId = in.readInt();
        ispro = in.readInt();
        thumb1Quality = in.readInt();
        thumb2Quality = in.readInt();
        thumb1Size = in.readInt();
        thumb2Size = in.readInt();
        userstatus = in.readInt();
        verified = in.readInt();
        isunlimited = in.readInt();
        organizeCam = in.readInt();
        mobile_app_rated = in.readInt();
        createlink = in.readInt();
        createshare = in.readInt();

        deviceId = in.readLong();
        diskLimitBytes = in.readLong();
        diskUsageBytes = in.readLong();
        rootSyncId = in.readLong();
        userId = in.readLong();
        vaultSyncId = in.readLong();

    }

    /**
     * getString, getInt and getLong throw JSONException when a key is missing or cannot be
     * converted, so a config without any of those keys yields no instance. Only the last five keys
     * are optional.
     */
    public UserConf(JSONObject jsonObject) throws JSONException {
        setUsername(jsonObject.getString("username"));
        setPlanName(jsonObject.getString("accounttype"));
        setVersion(jsonObject.getString("version"));
        setDisplayName(jsonObject.getString("displayname"));

        setReferralCode(jsonObject.getString("referralcode"));

        setPublinkUrl(jsonObject.getString("publinkurl"));
        setDisplayName(jsonObject.getString("displayname"));

        setMobileautoupload(jsonObject.getInt("mobileautoupload"));
        setPlanId(jsonObject.getInt("planid"));
        setIspro(jsonObject.getInt("ispro"));
        setThumb1Quality(jsonObject.getInt("thumb1quality"));
        setThumb2Quality(jsonObject.getInt("thumb2quality"));
        setThumb1Size(jsonObject.getInt("thumb1size"));
        setThumb2Size(jsonObject.getInt("thumb2size"));
        setVerified(jsonObject.getInt("verified"));
        setIsunlimited(jsonObject.getInt("isunlimited"));
        setUserStatus(jsonObject.getInt("userstatus"));
        setOrganizeCam(jsonObject.getInt("organizeCamera"));
        setDeviceId(jsonObject.getLong("deviceid"));
        setRootSyncId(jsonObject.getLong("rootsyncid"));
        // The vault sync id is read from the "websyncid" key, not a key named after the field.
        setVaultSyncId(jsonObject.getLong("websyncid"));
        setDiskLimitBytes(jsonObject.getLong("disklimit"));//bytes
        setDiskUsageBytes(jsonObject.getLong("diskusage"));//bytes
        setUserId(jsonObject.getLong("userid"));

        // optString and optInt fall back to the given default when the key is absent. Older
        // configs without these keys still parse, with "" or 0.
        setBlendhost(jsonObject.optString("blendhost", ""));
        setBlendtoken(jsonObject.optString("blendtoken", ""));

        setMobileAppRated(jsonObject.optInt("mobile_app_rated", 0));

        setCreateLink(jsonObject.optInt("createlink", 0));
        setCreateShare(jsonObject.optInt("createshare", 0));

    }

    /**
     * Returns null when the config cannot be parsed, after logging the error, so callers must
     * check for null before use.
     */
    public static UserConf getLatestInstance() {
        UserConf userConf = null;
        try {
            JSONObject configObj = NativeApi.getCfg();
            userConf = new UserConf(configObj);
        } catch (JSONException e) {
            SyncApplication.log("UserConf", "Cannot get latest ", e);
        }
        return userConf;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(displayName);
        out.writeString(planName);
        out.writeString(publinkUrl);
        out.writeString(referralCode);
        out.writeString(username);
        out.writeString(version);
        out.writeString(blendhost);
        out.writeString(blendtoken);

        out.writeInt(mobileautoupload);
        out.writeInt(planId);
        out.writeInt(ispro);
        out.writeInt(thumb1Quality);
        out.writeInt(thumb2Quality);
        out.writeInt(thumb1Size);
        out.writeInt(thumb2Size);
        out.writeInt(userstatus);
        out.writeInt(verified);
        out.writeInt(isunlimited);
        out.writeInt(organizeCam);
        out.writeInt(mobile_app_rated);
        out.writeInt(createlink);
        out.writeInt(createshare);


        out.writeLong(deviceId);
        out.writeLong(diskLimitBytes);
        out.writeLong(diskUsageBytes);
        out.writeLong(rootSyncId);
        out.writeLong(userId);
        out.writeLong(vaultSyncId);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getPublinkUrl() {
        return publinkUrl;
    }

    public void setPublinkUrl(String publinkUrl) {
        this.publinkUrl = publinkUrl;
    }

    public int getMobileautoupload() {
        return mobileautoupload;
    }

    public void setMobileautoupload(int mobileautoupload) {
        this.mobileautoupload = mobileautoupload;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public int getIspro() {
        return ispro;
    }

    public void setIspro(int ispro) {
        this.ispro = ispro;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public int getIsunlimited() {
        return isunlimited;
    }

    public void setIsunlimited(int isunlimited) {
        this.isunlimited = isunlimited;
    }

    /**
     * Only the five codes listed map to a named status. Any other value, including the 0 of an
     * instance built with the empty constructor, gives Unknown.
     */
    public UserStatus getUserStatus() {
        switch (userstatus) {
            case 1:
                return UserStatus.Active;
            case -1:
                return UserStatus.AccountHold;
            case -4:
                return UserStatus.Migrating;
            case -6:
                return UserStatus.Migrated;
            case -7:
                return UserStatus.MigrateDC;
            default:
                return UserStatus.Unknown;
        }
    }

    public void setUserStatus(int userstatus) {
        this.userstatus = userstatus;
    }

    /**
     * True only when the stored value is exactly 1; any other number reads as false.
     */
    public Boolean isOrganizeCam() {
        return organizeCam == 1;
    }

    public void setOrganizeCam(int organizeCam) {
        this.organizeCam = organizeCam;
    }

    /**
     * Values under 1024 print in plain bytes, and negative values also take this branch. Otherwise
     * the floor of log base 1024 picks the unit, and exp - 1 indexes "KMGTPE". Example: 5,000,000
     * bytes gives log ratio about 2.23, so exp is 2 and the unit is 'M'. 5,000,000 / 1,048,576 is
     * about 4.77, and "%.0f" rounds that to "5 MB". A long stays below 1024^7, so exp never passes
     * 6 ('E').
     */
    public String getDiskUsageString() {
        if (diskUsageBytes < 1024) return diskUsageBytes + " B";
        int exp = (int) (Math.log(diskUsageBytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format(Locale.getDefault(), "%.0f %sB", diskUsageBytes / Math.pow(1024, exp), pre);
    }

    /**
     * The cast makes this float division. For example, 250 used of 1000 gives 0.25 * 100, so
     * "25%". With a limit of 0, a positive usage divides to Infinity and Math.round returns
     * Integer.MAX_VALUE, while 0 / 0 is NaN and rounds to 0.
     */
    public String getDiskUsagePercent() {
        return Math.round((float) diskUsageBytes / diskLimitBytes * 100) + "%";
    }

    /**
     * Same calculation as getDiskUsagePercent, returned as a bare int without the "%" suffix.
     */
    public int getDiskUsageProgress() {
        return Math.round((float) diskUsageBytes / diskLimitBytes * 100);
    }

    public long getRootSyncId() {
        return rootSyncId;
    }

    public void setRootSyncId(long rootSyncId) {
        this.rootSyncId = rootSyncId;
    }

    public long getVaultSyncId() {
        return vaultSyncId;
    }

    public void setVaultSyncId(long vaultSyncId) {
        this.vaultSyncId = vaultSyncId;
    }

    public long getDiskLimitBytes() {
        return diskLimitBytes;
    }

    /**
     * Same size formatting as getDiskUsageString, applied to the limit. Example: 2,147,483,648
     * bytes is exactly 2 * 1024^3, so the result is "2 GB".
     */
    public String getDiskLimitBytesHuman(Context context) {
        if (diskLimitBytes < 1024) return diskLimitBytes + " B";
        int exp = (int) (Math.log(diskLimitBytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format(Locale.getDefault(), "%.0f %sB", diskLimitBytes / Math.pow(1024, exp), pre);
    }

    public void setDiskLimitBytes(long diskLimitBytes) {
        this.diskLimitBytes = diskLimitBytes;
    }

    public long getDiskUsageBytes() {
        return diskUsageBytes;
    }

    public void setDiskUsageBytes(long diskUsageBytes) {
        this.diskUsageBytes = diskUsageBytes;
    }

    public int getThumb1Size() {
        return thumb1Size;
    }

    public void setThumb1Size(int thumb1Size) {
        this.thumb1Size = thumb1Size;
    }

    public int getThumb2Size() {
        return thumb2Size;
    }

    public void setThumb2Size(int thumb2Size) {
        this.thumb2Size = thumb2Size;
    }

    public int getThumb1Quality() {
        return thumb1Quality;
    }

    public void setThumb1Quality(int thumb1Quality) {
        this.thumb1Quality = thumb1Quality;
    }

    public int getThumb2Quality() {
        return thumb2Quality;
    }

    public void setThumb2Quality(int thumb2Quality) {
        this.thumb2Quality = thumb2Quality;
    }

    /**
     * Splits on "/", replaces the last segment with "al" and joins again. Example: "a/b/c" becomes
     * "a/b/al". String.split drops trailing empty strings, so "a/b/" becomes "a/al". An empty
     * publinkUrl gives just "al", and a null one throws NullPointerException.
     */
    public String getAppPublink() {
        String[] parts = publinkUrl.split("/");
        List<String> p = new ArrayList<>(Arrays.asList(parts));
        p.remove(p.size() - 1); // drop the last path segment
        p.add("al"); // append "al"
        return TextUtils.join("/", p);
    }

    /**
     * Last four decimal digits of the user id, for example 1234567 gives 4567. Java's remainder
     * keeps the sign of the dividend, so a negative id gives a negative shard.
     */
    public long getUserShard() {
        return userId % 10000L;
    }

    public String getBlendhost() {
        return blendhost;
    }

    public void setBlendhost(String blendhost) {
        this.blendhost = blendhost;
    }

    public String getBlendtoken() {
        return blendtoken;
    }

    public void setBlendtoken(String blendtoken) {
        this.blendtoken = blendtoken;
    }

    /**
     * 0 when the config had no "mobile_app_rated" key.
     */
    public int getMobileAppRated() {
        return mobile_app_rated;
    }

    public void setMobileAppRated(int rated) {
        this.mobile_app_rated = rated;
    }

    /**
     * 0 when the config had no "createlink" key.
     */
    public int getCreateLink() {
        return createlink;
    }

    public void setCreateLink(int createlink) {
        this.createlink = createlink;
    }

    /**
     * 0 when the config had no "createshare" key.
     */
    public int getCreateShare() {
        return createshare;
    }

    public void setCreateShare(int createshare) {
        this.createshare = createshare;
    }

    /**
     * Declaration order does not follow the numeric codes; getUserStatus does the mapping
     * explicitly, so reordering the constants does not change which code gives which status.
     */
    public enum UserStatus {
        Active,
        Migrating,
        Migrated,
        AccountHold,
        MigrateDC,
        Unknown
    }
}
