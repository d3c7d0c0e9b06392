/*
 * Holds one person's entry on a share: the JSON constructor fills each field through lenient
 * wrappers that return 0, an empty string or an empty object when a key is absent or can't be
 * read, so a sparse object still builds a complete instance. Permission keys are kept as raw
 * strings in one list. Display code reads that list through getPermissionsArray,
 * getPermissionsReadableArray and isOwner. The object crosses Android component boundaries as a
 * Parcelable, whose read and write orders must stay identical.
 */
package com.dalvetec.mobileapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person a share is shared with, read from the share people JSON.
 */
public class SharePeople implements Parcelable
{
    private long uniqid;
    private long userid;
    private String email;
    private String displayname;
    private String status;
    private long pubkey_id;
    private String pubkey;
    private long shareid;
    /**
     * Permission keys as they appear in the JSON, such as "perDOWNLOAD". Both constructors replace
     * this initial list.
     */
    private ArrayList<String> permissions = new ArrayList<String>();

    public SharePeople(JSONObject object)
    {
        this.setUniqid(this.getLongWrapper(object, "uniqid"));
        this.setUserid(this.getLongWrapper(object, "userid"));
        this.setEmail(this.getStringWrapper(object, "email"));
        // The key is read with its leading underscores exactly as written. A missing key leaves
        // the display name as "".
        this.setDisplayname(this.getStringWrapper(object, "___displayname"));
        this.setStatus(this.getStringWrapper(object, "status"));
        this.setPubkey_id(this.getLongWrapper(object, "pubkey_id"));
        this.setPubkey(this.getStringWrapper(object, "pubkey"));
        this.setShareid(this.getLongWrapper(object, "shareid"));
        // A fresh list is installed before updatePermissions appends to it, so the entry starts
        // with no permissions.
        this.setPermissions(new ArrayList<String>());
        // If "permissions" is missing or not an object, the wrapper returns an empty JSONObject
        // and nothing is added.
        this.updatePermissions(this.getObjectWrapper(object, "permissions"));
    }

    protected SharePeople(Parcel in) {
        this.uniqid = in.readLong();
        this.userid = in.readLong();
        this.email = in.readString();
        this.displayname = in.readString();
        this.status = in.readString();
        this.pubkey_id = in.readLong();
        this.pubkey = in.readString();
        this.shareid = in.readLong();
        // Reads the list written by writeStringList, last in the same order writeToParcel uses.
        this.permissions = in.createStringArrayList();
    }

    public static final Creator<SharePeople> CREATOR = new Creator<SharePeople>() {
        @Override
        public SharePeople createFromParcel(Parcel in) {
            return new SharePeople(in);
        }

        @Override
        public SharePeople[] newArray(int size) {
            return new SharePeople[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the same order the Parcel constructor reads.
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.uniqid);
        dest.writeLong(this.userid);
        dest.writeString(this.email);
        dest.writeString(this.displayname);
        dest.writeString(this.status);
        dest.writeLong(this.pubkey_id);
        dest.writeString(this.pubkey);
        dest.writeLong(this.shareid);

        dest.writeStringList(this.permissions);
    }

    /**
     * Adds every key of the permissions JSONObject to this.permissions.
     *
     * @param permissions
     */
    public void updatePermissions(JSONObject permissions) {
        // Only the keys are collected and their values are ignored. Keys within one object are
        // unique, but a second call appends duplicates because the list is never cleared.
        Iterator<String> i = permissions.keys();
        while (i.hasNext()) {
            String key = i.next();
            this.permissions.add(key);
        }
    }

    /**
     * @return boolean[]
     */
    public boolean[] getPermissionsArray() {
        // The output order is fixed as View, Edit, Invite, See Others. Each title is mapped back
        // to its raw key and looked up in the list.
        String[] perm = {"View", "Edit", "Invite", "See Others"};
        boolean[] resultPerm = new boolean[4];
        int x = 0;
        for (int i = 0; i < 4; i++) {
            String permissionTitle = perm[i];
            // x always equals i. The lookup is case-sensitive, so for permissions [perDOWNLOAD,
            // perINVITE] the result is {true, false, true, false}, while a key stored as
            // "perdownload" would count as false here.
            resultPerm[x] = this.permissions.contains(this.readableTOPermission(permissionTitle));
            x++;
        }
        return resultPerm;
    }

    /**
     * The permissions as readable strings
     *
     * @return ArrayList<String>
     */
    public ArrayList<String> getPermissionsReadableArray() {
        // One entry is produced per stored key, in the list's order. Keys with no readable form,
        // such as perOWNER, become "" instead of being skipped.
        ArrayList<String> readablePermissions = new ArrayList<String>();
        for (String permission : this.permissions) {
            readablePermissions.add(this.permissionTOReadable(permission));
        }
        return readablePermissions;
    }

    /**
     * Convert a single permission to a readable string
     *
     * @param permission
     * @return String
     */
    public String permissionTOReadable(String permission) {
        String readable = "";
        // Matching ignores case. Any key other than these four returns "", and a null argument
        // throws NullPointerException.
        if (permission.equalsIgnoreCase("perDOWNLOAD")) {
            readable = "View";
        } else if (permission.equalsIgnoreCase("perUPLOAD")) {
            readable = "Edit";
        } else if (permission.equalsIgnoreCase("perSEEOTHERS")) {
            readable = "See Others";
        } else if (permission.equalsIgnoreCase("perINVITE")) {
            readable = "Invite";
        }
        return readable;
    }

    /**
     * Convert a readable string to a permission
     *
     * @param readable
     * @return String
     */
    public String readableTOPermission(String readable) {
        String permission = "";
        // This is the inverse of permissionTOReadable for the same four pairs, and any other title
        // yields "".
        if (readable.equalsIgnoreCase("View")) {
            permission = "perDOWNLOAD";
        } else if (readable.equalsIgnoreCase("Edit")) {
            permission = "perUPLOAD";
        } else if (readable.equalsIgnoreCase("See Others")) {
            permission = "perSEEOTHERS";
        } else if (readable.equalsIgnoreCase("Invite")) {
            permission = "perINVITE";
        }
        return permission;
    }

    public boolean isOwner() {
        // This is an exact, case-sensitive match. perOWNER has no readable title, so ownership
        // shows up only through this method.
        return this.permissions.contains("perOWNER");
    }

    public long getUniqid() {
        return uniqid;
    }

    public SharePeople setUniqid(long uniqid) {
        this.uniqid = uniqid;
        return this;
    }

    public long getUserid() {
        return userid;
    }

    public SharePeople setUserid(long userid) {
        this.userid = userid;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public SharePeople setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getDisplayname() {
        return displayname;
    }

    public SharePeople setDisplayname(String displayname) {
        this.displayname = displayname;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public SharePeople setStatus(String status) {
        this.status = status;
        return this;
    }

    public long getPubkey_id() {
        return pubkey_id;
    }

    public SharePeople setPubkey_id(long pubkey_id) {
        this.pubkey_id = pubkey_id;
        return this;
    }

    public String getPubkey() {
        return pubkey;
    }

    public SharePeople setPubkey(String pubkey) {
        this.pubkey = pubkey;
        return this;
    }

    public long getShareid() {
        return shareid;
    }

    public SharePeople setShareid(long shareid) {
        this.shareid = shareid;
        return this;
    }

    public ArrayList<String> getPermissions() {
        // Returns the live list, so changes made by a caller alter this object's permissions.
        return permissions;
    }

    public SharePeople setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * @param object
     * @param key
     * @return JSONObject
     */
    public JSONObject getObjectWrapper(JSONObject object, String key) {
        JSONObject result = new JSONObject();
        try {
            // getJSONObject throws when the key is absent or the value is not an object. Both
            // cases fall through to the empty object.
            result = object.getJSONObject(key);
        } catch (JSONException e) {
            // Nothing
        }
        return result;
    }

    /**
     * @param object
     * @param key
     * @return String
     */
    public String getStringWrapper(JSONObject object, String key) {
        String result = "";
        try {
            // On an absent key or a value that getString rejects, the result stays "".
            result = object.getString(key);
        } catch (JSONException e) {
            // Nothing
        }
        return result;
    }

    /**
     * @param object
     * @param key
     * @return Integer
     */
    public Integer getIntWrapper(JSONObject object, String key) {
        // A failed lookup leaves the default of 0. The result is boxed as Integer.
        Integer result = 0;
        try {
            result = object.getInt(key);
        } catch (JSONException e) {
            // Nothing
        }
        return result;
    }

    /**
     * @param object
     * @param key
     * @return long
     */
    public long getLongWrapper(JSONObject object, String key) {
        // 0 is returned both for a missing key and for a stored 0, so callers can't tell the two
        // apart.
        long result = 0;
        try {
            result = object.getLong(key);
        } catch (JSONException e) {
            // Nothing
        }
        return result;
    }
}
