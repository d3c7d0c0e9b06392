/*
 * Holds one share record read from a JSON object, including the list of people it holds, and
 * passes it between Android components as a Parcelable. The JSON constructor reads each field
 * through the wrapper methods, so a missing or wrongly typed key becomes "", 0 or an empty JSON
 * value. It then builds a SharePeople entry for each element of the "people" array. writeToParcel
 * and the Parcel constructor move the same fields in the same order, ending with the people list.
 * A change to one side must be mirrored on the other.
 */
package com.dalvetec.mobileapp.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareItem implements Parcelable {

    /**
     * createFromParcel hands the parcel to the private constructor, and newArray returns an array
     * of the given size with every slot null.
     */
    public static final Creator<ShareItem> CREATOR = new Creator<ShareItem>() {
        @Override
        public ShareItem createFromParcel(Parcel in) {
            return new ShareItem(in);
        }

        @Override
        public ShareItem[] newArray(int size) {
            return new ShareItem[size];
        }
    };
    /**
     * TAG is not part of the parcel, so every instance keeps its class-name value. The JSON
     * constructor uses it as the log tag when a person entry fails.
     */
    private String TAG = getClass().getSimpleName();
    private String sharetype;
    private String cachekey;
    private String inviter_username;
    private String label;
    private String owner_name;
    private String share_key_id;
    private String invite_status;
    private String msg;
    private String displayname;
    private String enc_name;
    private String salt;
    /**
     * These counters and flags are kept as raw ints; isOwner and caninvite treat only the value 1
     * as true.
     */
    private int is_owner;
    private int is_invite;
    private int is_pending;
    private int is_seeothers;
    private int people;
    private long lastmod;
    private long share_id;
    private long sync_id;
    private long uniqid;
    private long iteration;
    private long share_sequence;
    /**
     * Starts empty so the JSON constructor can append to it; the Parcel constructor replaces it
     * with a new list.
     */
    private ArrayList<SharePeople> peopleList = new ArrayList<>();

    /**
     * The fields are read in the same order writeToParcel writes them: ten strings, then five
     * ints, then six longs, then the share type and the people. Any change here must be mirrored
     * there, or later fields take the wrong values.
     */
    private ShareItem(Parcel in) {
        cachekey = in.readString();
        inviter_username = in.readString();
        label = in.readString();
        owner_name = in.readString();
        share_key_id = in.readString();
        invite_status = in.readString();
        msg = in.readString();
        displayname = in.readString();
        enc_name = in.readString();
        salt = in.readString();
        is_owner = in.readInt();
        is_invite = in.readInt();
        is_pending = in.readInt();
        is_seeothers = in.readInt();
        people = in.readInt();
        lastmod = in.readLong();
        share_id = in.readLong();
        sync_id = in.readLong();
        uniqid = in.readLong();
        iteration = in.readLong();
        share_sequence = in.readLong();
        // sharetype comes after the longs because that is where writeToParcel puts it, not next to
        // the other strings.
        sharetype = in.readString();
        // Builds each entry with SharePeople.CREATOR, reading the count and elements that
        // writeTypedList wrote.
        peopleList = in.createTypedArrayList(SharePeople.CREATOR);
    }

    public ShareItem(JSONObject obj) {
        // No JSON key is read for sharetype, so it starts as "" rather than null.
        setSharetype("");
        setCachekey(getStringWrapper(obj, "cachekey"));
        // The keys are read exactly as written, with their three-underscore prefix.
        setInviter_username(getStringWrapper(obj, "___inviter_username"));
        setLabel(getStringWrapper(obj, "___label"));
        setOwner_name(getStringWrapper(obj, "___owner_name"));
        setIs_owner(getIntWrapper(obj, "is_owner"));
        setIs_invite(getIntWrapper(obj, "is_invite"));
        setIs_pending(getIntWrapper(obj, "is_pending"));
        setIs_seeothers(getIntWrapper(obj, "is_seeothers"));
        setLastmod(getLongWrapper(obj, "last_modified"));
        // The same "people" key is read as an int here and as an array further down, and a JSON
        // value has only one type. An array value gives a count of 0 because getInt fails, while a
        // number gives an empty list because getJSONArray fails.
        setPeople(getIntWrapper(obj, "people"));
        setShare_id(getLongWrapper(obj, "share_id"));
        setShare_key_id(getStringWrapper(obj, "share_key_id"));
        setSync_id(getLongWrapper(obj, "sync_id"));
        setUniqid(getLongWrapper(obj, "uniqid"));
        setInvite_status(getStringWrapper(obj, "invite_status"));
        setMsg(getStringWrapper(obj, "___message"));
        setDisplayname(getStringWrapper(obj, "___displayname"));
        setEnc_name(getStringWrapper(obj, "___enc_name"));
        // A missing or non-array "people" key yields an empty array, so the loop below runs zero
        // times.
        JSONArray peopleArr = getArrayWrapper(obj, "people");
        setSalt(getStringWrapper(obj, "salt"));
        // The JSON key is "iterations", while the field is named iteration.
        setIteration(getLongWrapper(obj, "iterations"));
        setShare_sequence(getLongWrapper(obj, "share_sequence"));
        // Each element becomes a SharePeople. An element that is not an object throws, is logged
        // and is skipped, so the list can be shorter than the array. For example, [obj, 5, obj]
        // gives two entries.
        for (int i=0; i<peopleArr.length(); i++) {
            try {
                SharePeople sharePeople = new SharePeople(peopleArr.getJSONObject(i));
                peopleList.add(sharePeople);
            }catch (JSONException e) {
                Log.d(TAG, "get sharepeople failed");
            }
        }
    }

    public long getShare_sequence() {
        return share_sequence;
    }

    public ShareItem setShare_sequence(long share_sequence) {
        this.share_sequence = share_sequence;
        return this;
    }

    public String getSalt() {
        return salt;
    }

    public ShareItem setSalt(String salt) {
        this.salt = salt;
        return this;
    }

    public long getIteration() {
        return iteration;
    }

    public ShareItem setIteration(long iteration) {
        this.iteration = iteration;
        return this;
    }

    /**
     * Returns the held list itself, so changes a caller makes appear in this item and in the next
     * writeToParcel.
     */
    public ArrayList<SharePeople> getPeopleList() {
        return peopleList;
    }

    /**
     * Replaces the list reference; writeToParcel writes whatever list is held at that moment.
     */
    public ShareItem setPeopleList(ArrayList<SharePeople> peopleList) {
        this.peopleList = peopleList;
        return this;
    }

    public String getStringWrapper(JSONObject obj, String key){
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    public Integer getIntWrapper(JSONObject obj, String key){
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    public long getLongWrapper(JSONObject obj, String key){
        try {
            return obj.getLong(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Returns a fresh empty JSONArray on failure, so callers can take its length without a null
     * check.
     */
    public JSONArray getArrayWrapper(JSONObject obj, String key){
        try {
            return obj.getJSONArray(key);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Returns a new empty JSONObject when the key is missing or not an object.
     */
    public JSONObject getObjectWrapper(JSONObject obj, String key){
        try {
            return obj.getJSONObject(key);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The order here, ten strings, five ints, six longs, sharetype and then the people, is what
     * the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cachekey);
        dest.writeString(inviter_username);
        dest.writeString(label);
        dest.writeString(owner_name);
        dest.writeString(share_key_id);
        dest.writeString(invite_status);
        dest.writeString(msg);
        dest.writeString(displayname);
        dest.writeString(enc_name);
        dest.writeString(salt);
        dest.writeInt(is_owner);
        dest.writeInt(is_invite);
        dest.writeInt(is_pending);
        dest.writeInt(is_seeothers);
        dest.writeInt(people);
        dest.writeLong(lastmod);
        dest.writeLong(share_id);
        dest.writeLong(sync_id);
        dest.writeLong(uniqid);
        dest.writeLong(iteration);
        dest.writeLong(share_sequence);
        dest.writeString(sharetype);
        // Writes the list size followed by each SharePeople through its own writeToParcel.
        dest.writeTypedList(peopleList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only exactly 1 counts as owner, so 0, a missing key and any other number all give false.
     */
    public boolean isOwner(){
        return is_owner==1;
    }

    /**
     * True only when is_invite is 1, which includes the case where the JSON lacked the key, since
     * that reads as 0 and gives false.
     */
    public boolean caninvite(){
        return is_invite==1;
    }

    /**
     * These setters return void, unlike the share_sequence, salt, iteration and peopleList
     * setters, which return this and can be chained.
     */
    public void setCachekey(String cachekey) {
        this.cachekey = cachekey;
    }

    public void setSharetype(String sharetype) {
        this.sharetype = sharetype;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setInviter_username(String inviter_username) {
        this.inviter_username = inviter_username;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public void setInvite_status(String invite_status) {
        this.invite_status = invite_status;
    }

    public void setIs_owner(int is_owner) {
        this.is_owner = is_owner;
    }

    public void setIs_invite(int is_invite) {
        this.is_invite = is_invite;
    }

    public void setIs_pending(int is_pending) {
        this.is_pending = is_pending;
    }

    public void setIs_seeothers(int is_seeothers) {
        this.is_seeothers = is_seeothers;
    }

    public void setLastmod(long lastmod) {
        this.lastmod = lastmod;
    }

    public void setPeople(int people) {
        this.people = people;
    }

    public void setShare_id(long share_id) {
        this.share_id = share_id;
    }

    public void setShare_key_id(String share_key_id) {
        this.share_key_id = share_key_id;
    }

    public void setSync_id(long sync_id) {
        this.sync_id = sync_id;
    }

    public void setUniqid(long uniqid) {
        this.uniqid = uniqid;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setEnc_name(String enc_name) {
        this.enc_name = enc_name;
    }

    public String getCachekey() {
        return cachekey;
    }

    public String getSharetype() {
        return sharetype;
    }

    public String getLabel() {
        return label;
    }

    public String getInviter_username() {
        return inviter_username;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public String getInvite_status() {
        return invite_status;
    }

    public int getIs_owner() {
        return is_owner;
    }

    public int getIs_invite() {
        return is_invite;
    }

    public int getIs_pending() {
        return is_pending;
    }

    public int getIs_seeothers() {
        return is_seeothers;
    }

    public long getLastmod() {
        return lastmod;
    }

    public int getPeople() {
        return people;
    }

    public long getShare_id() {
        return share_id;
    }

    public String getShare_key_id() {
        return share_key_id;
    }

    public long getSync_id() {
        return sync_id;
    }

    public long getUniqid() {
        return uniqid;
    }

    public String getMsg() {
        return msg;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getEnc_name() {
        return enc_name;
    }
}
