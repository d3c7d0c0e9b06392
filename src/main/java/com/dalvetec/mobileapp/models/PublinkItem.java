/*
 * Holds one file or folder entry read from a JSON object and carries it between Android components
 * as a Parcelable. The JSON constructor fills most fields through the three wrapper methods at the
 * end of the class. Those wrappers turn a missing or unreadable key into "", 0 or false instead of
 * throwing. The Parcel constructor and writeToParcel must move the same fields in the same order,
 * so the two lists change together. Setters return the item itself, so calls can be chained after
 * either constructor.
 */
package com.dalvetec.mobileapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PublinkItem implements Parcelable {

    /**
     * Android calls createFromParcel to rebuild an item through the Parcel constructor, and
     * newArray to get an array of the requested size with every slot still null.
     */
    public static final Creator<PublinkItem> CREATOR = new Creator<PublinkItem>() {
        @Override
        public PublinkItem createFromParcel(Parcel in) {
            return new PublinkItem(in);
        }

        @Override
        public PublinkItem[] newArray(int size) {
            return new PublinkItem[size];
        }
    };
    /**
     * Starts as the runtime class's simple name, but it is also the first string in the parcel, so
     * the Parcel constructor overwrites it with whatever value was written.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * The JSON constructor never sets dateString, usertimeString, iconname, the two thumbnail URLs
     * or filesizehuman. They stay null until a setter runs, and they travel through the parcel as
     * null.
     */
    private String dateString;
    private String usertimeString;
    private String filename;
    private String iconname;
    private String share_key_id;
    private String cachekey;
    private String thumb1fileurl;
    private String thumb2fileurl;
    private String filesizehuman;
    private String enc_share_name;
    private boolean is_file;
    private boolean is_deleted;
    private boolean is_publink;
    private boolean is_readonly;
    private boolean is_share_root;
    private boolean is_shared;
    private boolean has_thumb1;
    private boolean has_thumb2;
    /**
     * usertime and date keep the raw numbers from JSON; no code here derives the separate string
     * fields from them.
     */
    private long usertime;
    private long date;
    private long size;
    private long id;
    private long pid;
    private long syncid;
    private long userid;
    private long share_id;
    private long hist_id;
    private long blob_id;
    private long enc_piece_bytes;
    private long event_device_id;

    /**
     * Reads exactly what writeToParcel writes and in the same order: eleven strings starting with
     * TAG, eight flag bytes, then twelve longs. Moving or dropping one read shifts every later
     * field onto the wrong bytes.
     */
    protected PublinkItem(Parcel in) {
        TAG = in.readString();
        dateString = in.readString();
        usertimeString = in.readString();
        filename = in.readString();
        iconname = in.readString();
        share_key_id = in.readString();
        cachekey = in.readString();
        thumb1fileurl = in.readString();
        thumb2fileurl = in.readString();
        filesizehuman = in.readString();
        enc_share_name = in.readString();
        // A flag arrives as a single byte, and any non-zero byte counts as true, matching the 1 or
        // 0 that writeToParcel emits.
        is_file = in.readByte() != 0;
        is_deleted = in.readByte() != 0;
        is_publink = in.readByte() != 0;
        is_readonly = in.readByte() != 0;
        is_share_root = in.readByte() != 0;
        is_shared = in.readByte() != 0;
        has_thumb1 = in.readByte() != 0;
        has_thumb2 = in.readByte() != 0;
        usertime = in.readLong();
        date = in.readLong();
        size = in.readLong();
        id = in.readLong();
        pid = in.readLong();
        syncid = in.readLong();
        userid = in.readLong();
        share_id = in.readLong();
        hist_id = in.readLong();
        blob_id = in.readLong();
        enc_piece_bytes = in.readLong();
        event_device_id = in.readLong();
    }

    /**
     * Never throws on a missing or badly typed key, because each wrapper falls back to a default.
     * For example, an object without "hist_id" yields hist_id 0, and one without "is_shared"
     * yields is_shared false.
     */
    public PublinkItem(JSONObject obj){
        setId(getLongWrapper(obj, "id"));
        // The JSON key is "sync_id", while the field and its setter are named syncid.
        setSyncid(getLongWrapper(obj, "sync_id"));
        setPid(getLongWrapper(obj, "pid"));
        setSize(getLongWrapper(obj, "size"));
        setUserid(getLongWrapper(obj, "userid"));
        setFilename(getStringWrapper(obj, "filename"));
        setUsertime(getLongWrapper(obj, "usertime"));
        setDate(getLongWrapper(obj, "date"));
        setShare_id(getLongWrapper(obj, "share_id"));
        setHist_id(getLongWrapper(obj, "hist_id"));
        setBlob_id(getLongWrapper(obj, "blob_id"));
        setEnc_piece_bytes(getLongWrapper(obj, "enc_piece_bytes"));
        setEvent_device_id(getLongWrapper(obj, "event_device_id"));
        // getStringWrapper returns "" for a missing "type", so equals can be called without a null
        // check. A missing type, or any string other than "file", leaves is_file false.
        setIs_file(getStringWrapper(obj, "type").equals("file"));
        // Only exactly 1 gives true here. The values 0 and 2 give false, and so does a missing
        // key, which the wrapper turns into 0.
        setIs_deleted(getIntWrapper(obj, "is_deleted") == 1);
        setIs_publink(getIntWrapper(obj, "is_publink") == 1);
        setIs_readonly(getIntWrapper(obj, "is_readonly") == 1);
        setIs_share_root(getIntWrapper(obj, "is_share_root") == 1);
        setIs_shared(getIntWrapper(obj, "is_shared") == 1);
        setHas_thumb1(getIntWrapper(obj, "has_thumb1") == 1);
        setHas_thumb2(getIntWrapper(obj, "has_thumb2") == 1);
        setShare_key_id(getStringWrapper(obj, "share_key_id"));
        setCachekey(getStringWrapper(obj, "cachekey"));
        setEnc_share_name(getStringWrapper(obj, "enc_share_name"));
    }

    /**
     * The field order here is the contract the Parcel constructor reads back: strings first, then
     * flags, then longs.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TAG);
        dest.writeString(dateString);
        dest.writeString(usertimeString);
        dest.writeString(filename);
        dest.writeString(iconname);
        dest.writeString(share_key_id);
        dest.writeString(cachekey);
        dest.writeString(thumb1fileurl);
        dest.writeString(thumb2fileurl);
        dest.writeString(filesizehuman);
        dest.writeString(enc_share_name);
        // Each flag becomes one byte, 1 or 0, which the Parcel constructor turns back into a
        // boolean with != 0.
        dest.writeByte((byte) (is_file ? 1 : 0));
        dest.writeByte((byte) (is_deleted ? 1 : 0));
        dest.writeByte((byte) (is_publink ? 1 : 0));
        dest.writeByte((byte) (is_readonly ? 1 : 0));
        dest.writeByte((byte) (is_share_root ? 1 : 0));
        dest.writeByte((byte) (is_shared ? 1 : 0));
        dest.writeByte((byte) (has_thumb1 ? 1 : 0));
        dest.writeByte((byte) (has_thumb2 ? 1 : 0));
        dest.writeLong(usertime);
        dest.writeLong(date);
        dest.writeLong(size);
        dest.writeLong(id);
        dest.writeLong(pid);
        dest.writeLong(syncid);
        dest.writeLong(userid);
        dest.writeLong(share_id);
        dest.writeLong(hist_id);
        dest.writeLong(blob_id);
        dest.writeLong(enc_piece_bytes);
        dest.writeLong(event_device_id);
    }

    /**
     * Returns 0 because none of the written values are file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getDateString() {
        return dateString;
    }

    /**
     * Returning this allows chains such as new PublinkItem(obj).setDateString(a).setIconname(b) to
     * fill the fields the JSON constructor leaves null.
     */
    public PublinkItem setDateString(String dateString) {
        this.dateString = dateString;
        return this;
    }

    public String getUsertimeString() {
        return usertimeString;
    }

    public PublinkItem setUsertimeString(String usertimeString) {
        this.usertimeString = usertimeString;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public PublinkItem setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public String getIconname() {
        return iconname;
    }

    public PublinkItem setIconname(String iconname) {
        this.iconname = iconname;
        return this;
    }

    public String getShare_key_id() {
        return share_key_id;
    }

    public PublinkItem setShare_key_id(String share_key_id) {
        this.share_key_id = share_key_id;
        return this;
    }

    public String getCachekey() {
        return cachekey;
    }

    public PublinkItem setCachekey(String cachekey) {
        this.cachekey = cachekey;
        return this;
    }

    public String getThumb1fileurl() {
        return thumb1fileurl;
    }

    public PublinkItem setThumb1fileurl(String thumb1fileurl) {
        this.thumb1fileurl = thumb1fileurl;
        return this;
    }

    public String getThumb2fileurl() {
        return thumb2fileurl;
    }

    public PublinkItem setThumb2fileurl(String thumb2fileurl) {
        this.thumb2fileurl = thumb2fileurl;
        return this;
    }

    public String getFilesizehuman() {
        return filesizehuman;
    }

    public PublinkItem setFilesizehuman(String filesizehuman) {
        this.filesizehuman = filesizehuman;
        return this;
    }

    public String getEnc_share_name() {
        return enc_share_name;
    }

    public PublinkItem setEnc_share_name(String enc_share_name) {
        this.enc_share_name = enc_share_name;
        return this;
    }

    public boolean isIs_file() {
        return is_file;
    }

    public PublinkItem setIs_file(boolean is_file) {
        this.is_file = is_file;
        return this;
    }

    public boolean isIs_deleted() {
        return is_deleted;
    }

    public PublinkItem setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
        return this;
    }

    public boolean isIs_publink() {
        return is_publink;
    }

    public PublinkItem setIs_publink(boolean is_publink) {
        this.is_publink = is_publink;
        return this;
    }

    public boolean isIs_readonly() {
        return is_readonly;
    }

    public PublinkItem setIs_readonly(boolean is_readonly) {
        this.is_readonly = is_readonly;
        return this;
    }

    public boolean isIs_share_root() {
        return is_share_root;
    }

    public PublinkItem setIs_share_root(boolean is_share_root) {
        this.is_share_root = is_share_root;
        return this;
    }

    public boolean isIs_shared() {
        return is_shared;
    }

    public PublinkItem setIs_shared(boolean is_shared) {
        this.is_shared = is_shared;
        return this;
    }

    public boolean isHas_thumb1() {
        return has_thumb1;
    }

    public PublinkItem setHas_thumb1(boolean has_thumb1) {
        this.has_thumb1 = has_thumb1;
        return this;
    }

    public boolean isHas_thumb2() {
        return has_thumb2;
    }

    public PublinkItem setHas_thumb2(boolean has_thumb2) {
        this.has_thumb2 = has_thumb2;
        return this;
    }

    public long getUsertime() {
        return usertime;
    }

    public PublinkItem setUsertime(long usertime) {
        this.usertime = usertime;
        return this;
    }

    public long getDate() {
        return date;
    }

    public PublinkItem setDate(long date) {
        this.date = date;
        return this;
    }

    public long getSize() {
        return size;
    }

    public PublinkItem setSize(long size) {
        this.size = size;
        return this;
    }

    public long getId() {
        return id;
    }

    public PublinkItem setId(long id) {
        this.id = id;
        return this;
    }

    public long getPid() {
        return pid;
    }

    public PublinkItem setPid(long pid) {
        this.pid = pid;
        return this;
    }

    public long getSyncid() {
        return syncid;
    }

    public PublinkItem setSyncid(long syncid) {
        this.syncid = syncid;
        return this;
    }

    public long getUserid() {
        return userid;
    }

    public PublinkItem setUserid(long userid) {
        this.userid = userid;
        return this;
    }

    public long getShare_id() {
        return share_id;
    }

    public PublinkItem setShare_id(long share_id) {
        this.share_id = share_id;
        return this;
    }

    public long getHist_id() {
        return hist_id;
    }

    public PublinkItem setHist_id(long hist_id) {
        this.hist_id = hist_id;
        return this;
    }

    public long getBlob_id() {
        return blob_id;
    }

    public PublinkItem setBlob_id(long blob_id) {
        this.blob_id = blob_id;
        return this;
    }

    public long getEnc_piece_bytes() {
        return enc_piece_bytes;
    }

    public PublinkItem setEnc_piece_bytes(long enc_piece_bytes) {
        this.enc_piece_bytes = enc_piece_bytes;
        return this;
    }

    public long getEvent_device_id() {
        return event_device_id;
    }

    public PublinkItem setEvent_device_id(long event_device_id) {
        this.event_device_id = event_device_id;
        return this;
    }

    /**
     * Returns "" when the key is absent or cannot be read as a string, so the caller never sees a
     * JSONException.
     */
    public String getStringWrapper(JSONObject obj, String key){
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns 0 on any JSONException, so an absent flag reads the same as an explicit 0 and ends
     * up false in the constructor.
     */
    public Integer getIntWrapper(JSONObject obj, String key){
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Falls back to 0 on failure, so an id, size or timestamp of 0 may mean the key was missing
     * rather than that the value was zero.
     */
    public long getLongWrapper (JSONObject obj, String key){
        try {
            return obj.getLong(key);
        } catch (JSONException e) {
            return 0;
        }
    }
}
