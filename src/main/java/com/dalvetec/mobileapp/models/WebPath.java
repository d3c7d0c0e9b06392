/*
 * Models one entry of a remote or offline file listing. An entry is built from a server JSON
 * record, from an offline-file JSON record or from a Parcel, and moves between Android components
 * as a Parcelable. Each JSON constructor fills every field through setters, which also derive
 * dateString from date and fileSizeHuman from size. Each then calls parseFileName last, because it
 * reads name and syncType to choose an icon resource. syncType is a bit field: a clear lowest bit
 * marks a file, and bits 4, 8, 16 and 128 drive the share tests and the folder icon. blobType bits
 * 4 and 8 tell which thumbnails exist.
 */
package com.dalvetec.mobileapp.models;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.interfaces.PathItem;
import com.dalvetec.mobileapp.utils.FileUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPath implements Parcelable, PathItem {
    private String TAG = this.getClass().getSimpleName();

    private String name;
    private String thumb1FileUrl;
    private String thumb2FileUrl;
    private String tagdata;
    private String dateString;
    private String fileSizeHuman;
    private String filepath;

    /**
     * Selection flag that no constructor reads from JSON; only setChecked and the Parcel path
     * change it, and updateWithNew leaves it as it was.
     */
    private boolean isChecked = false;
    private Boolean isPublink;
    private Boolean isReadOnly;
    private Boolean isShareRoot;
    private Boolean isOfflineDir;

    private Long size;
    private Long date;
    private Long pid;
    private Long syncId;

    private Integer active;
    private Integer blobType;
    private Integer iconId;
    private Integer syncType;
    private Integer offline;

    /**
     * Leaves every boxed field null, so name and syncType must be set before isFile, the share
     * tests or parseFileName run, since those unbox or dereference them.
     */
    public WebPath() { }

    /**
     * Sets empty and zero defaults before the icon is computed. With syncType 0 the entry counts
     * as a file, fileSizeHuman becomes "0 B" and dateString stays null because date is not above
     * zero.
     */
    public WebPath(String name) {
        setName("");
        setThumb2FileUrl("");
        setTagdata("");
        setThumb1FileUrl("");
        setFilepath("");
        setActive(0);
        setBlobType(0);
        setSyncType(0);
        setDate(0L);
        setPid(0L);
        setSize(0L);
        setSyncId(0L);
        setOffline(0);
        setShareRoot(false);
        setReadOnly(false);
        setPublink(false);
        setOfflineDir(false);
        setIconId(0);
        parseFileName();
    }

    public WebPath(JSONObject jsonObject) throws JSONException {
        JSONObject obj = new JSONObject(jsonObject.toString());

        // The org.json getters throw JSONException when a key is missing or has the wrong type, so
        // any absent required key aborts construction.
        setName(obj.getString("name"));
        setThumb1FileUrl(obj.getString("thumb1FileUrl"));
        setThumb2FileUrl(obj.getString("thumb2FileUrl"));

        if (obj.has("tagdata")) {
            setTagdata(obj.getString("tagdata"));
        } else {
            setTagdata("");
        }
        setFilepath("");
        setOfflineDir(false);
        setActive(obj.getInt("active"));
        setBlobType(obj.getInt("blobType"));
        setSyncType(obj.getInt("syncType"));
        setDate(obj.getLong("date"));
        setPid(obj.getLong("syncPid"));
        setSize(obj.getLong("size"));
        setSyncId(obj.getLong("syncId"));
        setOffline(obj.getInt("offline"));
        // The three flags are read as a group: if any one is missing, all three fall back to
        // false, including those already set before the failure.
        try {
            setShareRoot(obj.getBoolean("isShareRoot"));
            setReadOnly(obj.getBoolean("isReadOnly"));
            setPublink(obj.getBoolean("isPublink"));
        } catch(JSONException e) {
            setShareRoot(false);
            setReadOnly(false);
            setPublink(false);
        }
        setIconId(0);
        parseFileName();
    }


    // Builds an entry from an offline file record, which uses different keys
    public WebPath(JSONObject jsonObject, String separator) throws JSONException {
        JSONObject obj = new JSONObject(jsonObject.toString());

        setName(obj.getString("name"));
        setThumb2FileUrl("");
        setTagdata("");
        setThumb1FileUrl("");
        // Offline records use "path", an integer "isDir" and a lowercase "syncid" key, unlike the
        // server records.
        setFilepath(obj.getString("path"));
        setActive(0);
        setBlobType(0);
        // Only isDir equal to 1 counts as a directory and keeps the record's pid and syncType.
        // Anything else gets syncType 6 (bits 2 and 4), whose clear lowest bit makes isFile true,
        // so the icon comes from the extension.
        if (obj.getInt("isDir") == 1) {
            setOfflineDir(true);
            setPid(obj.getLong("pid"));
            setSyncType(obj.getInt("syncType"));
        } else {
            setOfflineDir(false);
            setPid(0L);
            setSyncType(6);
        }
        setDate(obj.getLong("date"));
        setSize(obj.getLong("size"));
        setSyncId(obj.getLong("syncid"));
        setOffline(0);
        setShareRoot(false);
        setReadOnly(false);
        setPublink(false);
        setIconId(0);
        parseFileName();
    }

    public WebPath setOfflineDir(Boolean offlineDir) {
        isOfflineDir = offlineDir;
        return this;
    }

    public Boolean getOfflineDir() {
        return isOfflineDir;
    }

    /**
     * Reads in exactly the order writeToParcel writes. publink, readOnly and shareRoot decode 0 as
     * true, while isChecked decodes nonzero as true. dateString, fileSizeHuman and iconId are
     * restored directly rather than recomputed.
     */
    private WebPath(Parcel in) {
        dateString = in.readString();
        fileSizeHuman = in.readString();
        name = in.readString();
        thumb1FileUrl = in.readString();
        thumb2FileUrl = in.readString();
        tagdata = in.readString();
        filepath = in.readString();
        active = in.readInt();
        blobType = in.readInt();
        iconId = in.readInt();
        syncType = in.readInt();
        offline = in.readInt();
        date = in.readLong();
        pid = in.readLong();
        size = in.readLong();
        syncId = in.readLong();
        isPublink = in.readInt() == 0;
        isReadOnly = in.readInt() == 0;
        isShareRoot = in.readInt() == 0;
        isChecked = in.readInt() != 0;
    }

    /**
     * Any reordering here must be mirrored in the Parcel constructor. The int and long fields are
     * unboxed, so each must be non-null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dateString);
        dest.writeString(fileSizeHuman);
        dest.writeString(name);
        dest.writeString(thumb1FileUrl);
        dest.writeString(thumb2FileUrl);
        dest.writeString(tagdata);
        dest.writeString(filepath);
        dest.writeInt(active);
        dest.writeInt(blobType);
        dest.writeInt(iconId);
        dest.writeInt(syncType);
        dest.writeInt(offline);
        dest.writeLong(date);
        dest.writeLong(pid);
        dest.writeLong(size);
        dest.writeLong(syncId);
        // These three flags are written as 0 for true and 1 for false, the reverse of isChecked
        // below; the reader depends on that encoding.
        dest.writeInt(isPublink ? 0 : 1);
        dest.writeInt(isReadOnly ? 0 : 1);
        dest.writeInt(isShareRoot ? 0 : 1);
        dest.writeInt(isChecked ? 1 : 0);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WebPath> CREATOR = new Parcelable.Creator<WebPath>() {
        public WebPath createFromParcel(Parcel in) {
            return new WebPath(in);
        }

        public WebPath[] newArray(int size) {
            return new WebPath[size];
        }
    };

    /**
     * Copies through the setters, so dateString and fileSizeHuman are recomputed. The shareRoot
     * value taken is getShareRoot, which reflects syncType bit 128. iconId is zeroed, then
     * recomputed from the new name and syncType.
     */
    public void updateWithNew(WebPath newPath) {
        setName(newPath.getName());

        setThumb1FileUrl(newPath.getThumb1FileUrl());
        setThumb2FileUrl(newPath.getThumb2FileUrl());
        setTagdata(newPath.getTagdata());
        setFilepath(newPath.getFilepath());
        setActive(newPath.getActive());
        setBlobType(newPath.getBlobType());
        setSyncType(newPath.getSyncType());
        setDate(newPath.getDate());
        setPid(newPath.getPid());
        setSize(newPath.getSize());
        setSyncId(newPath.getSyncId());
        setOffline(newPath.getOffline());
        setShareRoot(newPath.getShareRoot());
        setReadOnly(newPath.getReadOnly());
        setPublink(newPath.getPublink());
        setIconId(0);
        parseFileName();
    }


    public boolean isChecked() { return isChecked; }
    public void setChecked(boolean checked) { isChecked = checked; }
    public boolean isVault() {
        return FileUtils.isInVault(this.syncId);
    }
    public boolean isFile() {
        // Lowest bit clear means file, e.g. syncType 6 is a file and 149 (1+4+16+128) is a folder.
        return (this.syncType & 1) == 0;
    }
    public boolean isStBackupSet() {
        return (this.syncType & 2) == 2;
    }
    public boolean isHideShareSet() {
        return (this.syncType & 4) == 4;
    }
    public boolean isStAppSet() {
        return (this.syncType & 8) == 8;
    }
    public boolean isStShareSet() {
        return (this.syncType & 16) == 16;
    }
    public boolean isStRoot() {
        return (this.syncType & 128) == 128;
    }


    /**
     * Same test as isNormalFolder. Only the share (16), hide-share (4) and app (8) bits matter, so
     * backup or root bits don't change the result.
     */
    public boolean isUnShared() {
        /*
         * Sync type bits:
         *   st_backup          = 2
         *   st_hide_share      = 4
         *   st_app             = 8
         *   st_share           = 16
         *   st_file_version    = 32
         *   st_dir_version     = 64
         *   st_dir_shared_root = 128
         *   st_shared_file     = 256
         */
        return !isStShareSet() && !isHideShareSet() && !isStAppSet();
    }

    public boolean isHiddenShare() {
        //hidden = st_hide_share + st_share, without st_app
        return isStShareSet() && isHideShareSet() && !isStAppSet();
    }

    public boolean isOnlyAppShare() {
        //app_only share = st_hide_share + st_share + st_app
        return isStShareSet() && isHideShareSet() && isStAppSet();
    }

    public boolean isNormalShare() {
        //st_share
        return isStShareSet() && !isHideShareSet() && !isStAppSet();
    }

    public boolean isNormalFolder() {
        //no share bits set
        return !isStShareSet() && !isHideShareSet() && !isStAppSet();
    }

    public boolean isBothShare() {
        //st_share + st_app
        return isStShareSet() && !isHideShareSet() && isStAppSet();
    }

    /**
     * Both cases need bits 16 and 4 set, so this is true whenever share and hide-share are both
     * set, whatever the app bit.
     */
    public boolean showManageShare() {
        return isHiddenShare() || isOnlyAppShare();
    }

    /**
     * Folders get an empty extension and always return false. HEIC counts as viewable only when a
     * second thumbnail exists (blobType bit 8).
     */
    public boolean isViewableImage () {
        Log.d(TAG, "isViewableImage for " + getExtension().toLowerCase());
        switch (getExtension().toLowerCase()) {
            case "jpg":
            case "png":
            case "tiff":
            case "jpeg":
                return true;
            case "heic":
                return hasThumb2();
        }
        return false;
    }

    /**
     * Matching uses the lowercased extension, so "CLIP.MOV" counts as streamable.
     */
    public boolean isStreamableVideo () {
        boolean isStreamable = false;
        Log.d(TAG, "isStreamable for " + getExtension().toLowerCase());
        switch (getExtension().toLowerCase()) {
            case "mp4":
            case "mov":
            case "mkv":
            case "webm":
            case "3gp":
            case "ts":
                isStreamable = true;
                break;
        }
        return isStreamable;
    }

    /**
     * Same extension matching as the video check, but with the audio types.
     */
    public boolean isStreamableAudio () {
        boolean isStreamable = false;
        Log.d(TAG, "isStreamable for " + getExtension().toLowerCase());
        switch (getExtension().toLowerCase()) {
            case "mp3":
            case "flac":
            case "aac":
            case "wav":
            case "m4a":
            case "ogx":
            case "ogg":
                isStreamable = true;
                break;
        }
        return isStreamable;
    }

    public boolean isFlac () {
        return getExtension().equalsIgnoreCase("flac");
    }

    /**
     * Example: blobType 12 has both thumbnails, 4 only the first, 8 only the second.
     */
    public boolean hasThumb2() {
        return ((this.blobType & 8) != 0);
    }

    public boolean hasThumb1() {
        return ((this.blobType & 4) != 0);
    }

    /**
     * With no dot, lastIndexOf gives -1 and the +1 makes it 0, so the whole lowercased name is
     * returned. "a.tar.gz" gives "gz", and a name ending in a dot gives "".
     */
    private String getExtension() {
        if (isFile()) {
            final int lastDot = this.name.lastIndexOf(".") + 1;
            return this.name.substring(lastDot).toLowerCase();
        }
        return "";
    }

    @SuppressLint("DefaultLocale")
    private void parseFileName() {
        if (isFile()) {
            this.iconId = FileUtils.getFileIconId(this.name);
        } else if (this.name.equals(NativeApi.getCameraUploadName())) {
            this.iconId = R.drawable.mime_dir_upload;
        } else if (isNormalShare() && isStRoot()) {
            this.iconId = R.drawable.mime_dir_normal_share;
        } else if (isOnlyAppShare()  && isStRoot()) {
            this.iconId = R.drawable.mime_dir_app_share;
        } else if (isBothShare() && isStRoot()) {
            this.iconId = R.drawable.mime_dir_both_share;
        } else {
            this.iconId = R.drawable.mime_dir;
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getThumb1FileUrl() {
        return thumb1FileUrl;
    }
    private void setThumb1FileUrl(String thumb1FileUrl) {
        this.thumb1FileUrl = thumb1FileUrl;
    }

    public String getThumb2FileUrl() {
        return thumb2FileUrl;
    }
    private void setThumb2FileUrl(String thumb2FileUrl) {
        this.thumb2FileUrl = thumb2FileUrl;
    }

    public String getTagdata() {
        return tagdata;
    }

    public void setTagdata(String tagdata) {
        this.tagdata = tagdata;
    }

    public String getDateString() {
        return dateString;
    }
    private void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public int getIconId() {
        return iconId;
    }
    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    private void setOffline(Integer offline) {
        this.offline = offline;
    }
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public Integer getOffline() {
        return offline;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getFileSizeHuman() {
        return fileSizeHuman;
    }
    private void setFileSizeHuman(String fileSizeHuman) {
        this.fileSizeHuman = fileSizeHuman;
    }

    public Integer getSyncType() {
        return syncType;
    }
    public void setSyncType(Integer syncType) {
        this.syncType = syncType;
    }

    public Integer getBlobType() {
        return blobType;
    }
    private void setBlobType(Integer blobType) {
        this.blobType = blobType;
    }

    public Integer getActive() {
        return active;
    }
    public void setActive(Integer active) {
        this.active = active;
    }

    public Long getDate() {
        return date;
    }
    @SuppressLint("SimpleDateFormat")
    public void setDate(Long date) {
        this.date = date;
        if (date > 0 ) {
            DateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
            this.setDateString(sdf.format(date * 1000));
        }
    }

    public Long getSyncId() {
        return syncId;
    }
    public void setSyncId(Long syncId) {
        this.syncId = syncId;
    }

    public Long getPid() {
        return pid;
    }
    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getSize() {
        return size;
    }
    @SuppressLint("DefaultLocale")
    public void setSize(Long size) {
        this.size = size;
        if (size < 1024) {
            setFileSizeHuman(size + " B");
        } else {
            int exp = (int) (Math.log(size) / Math.log(1024));
            // exp 1 maps to K, 2 to M and so on, hence the index exp - 1.
            String pre = ("" +"KMGTPE".charAt(exp - 1));
            setFileSizeHuman((String
                    .format(Locale.getDefault(),"%.1f %sB", (size / Math.pow(1024, exp)), pre)));
        }
    }

    /**
     * Derived from syncType bit 128, not from the isShareRoot field, which only travels through
     * the Parcel.
     */
    public Boolean getShareRoot() {
        return isStRoot();
    }
    private void setShareRoot(Boolean shareRoot) {
        isShareRoot = shareRoot;
    }

    public Boolean getPublink() {
        return isPublink;
    }
    private void setPublink(Boolean publink) {
        isPublink = publink;
    }

    public Boolean getReadOnly() {
        return isReadOnly;
    }
    private void setReadOnly(Boolean readOnly) {
        isReadOnly = readOnly;
    }

    /**
     * JSON entries without tagdata get an empty string, so they never count as starred.
     */
    public boolean isStarred() {
        return this.tagdata != null && !this.tagdata.isEmpty();
    }
}
