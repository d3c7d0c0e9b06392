/*
 * Holds the six string settings for one streaming item. Two paths create an instance: the JSON
 * constructor, which turns every absent or unreadable key into "", and the Parcel constructor,
 * which reads back what writeToParcel wrote. Both paths populate the same six fields. The fields
 * are written and read in one fixed order, so adding a field means changing writeToParcel and the
 * Parcel constructor together.
 */
package com.dalvetec.mobileapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a streaming item.
 */
public class StreamItem implements Parcelable
{
    /**
     * Derived from the runtime class name. It is not parceled and gets recomputed whenever an
     * instance is created, including from a Parcel.
     */
    private String TAG = this.getClass().getSimpleName();

    private String cachekey;
    private String device_sig_b64;
    private String label;
    private String datakey;
    private String baseurl;
    private String signurl;

    /**
     * The read order must match writeToParcel exactly, from cachekey through signurl. A mismatch
     * would silently shift values into the wrong fields.
     */
    protected StreamItem(Parcel in) {
        this.cachekey = in.readString();
        this.device_sig_b64 = in.readString();
        this.label = in.readString();
        this.datakey = in.readString();
        this.baseurl = in.readString();
        this.signurl = in.readString();
    }

    public static final Creator<StreamItem> CREATOR = new Creator<StreamItem>() {
        @Override
        public StreamItem createFromParcel(Parcel in) {
            return new StreamItem(in);
        }

        @Override
        public StreamItem[] newArray(int size) {
            return new StreamItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are allowed here, since writeString records null and readString returns it.
        dest.writeString(this.cachekey);
        dest.writeString(this.device_sig_b64);
        dest.writeString(this.label);
        dest.writeString(this.datakey);
        dest.writeString(this.baseurl);
        dest.writeString(this.signurl);
    }

    /**
     * Every field goes through getStringWrapper, so an empty JSONObject still yields an item whose
     * six fields are all "".
     */
    public StreamItem(JSONObject object)
    {
        this.setCachekey(this.getStringWrapper(object, "cachekey"));
        this.setDevice_sig_b64(this.getStringWrapper(object, "device_sig_b64"));
        this.setLabel(this.getStringWrapper(object, "label"));
        this.setDatakey(this.getStringWrapper(object, "datakey"));
        this.setBaseurl(this.getStringWrapper(object, "baseurl"));
        this.setSignurl(this.getStringWrapper(object, "signurl"));
    }

    public String getCachekey() {
        return cachekey;
    }

    public String getDevice_sig_b64() {
        return device_sig_b64;
    }

    public String getLabel() {
        return label;
    }

    public String getDatakey() {
        return datakey;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public String getSignurl() {
        return signurl;
    }

    public void setCachekey(String cachekey) {
        this.cachekey = cachekey;
    }

    public void setDevice_sig_b64(String device_sig_b64) {
        this.device_sig_b64 = device_sig_b64;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDatakey(String datakey) {
        this.datakey = datakey;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public void setSignurl(String signurl) {
        this.signurl = signurl;
    }

    /**
     * @param object
     * @param key
     * @return String
     */
    public String getStringWrapper(JSONObject object, String key) {
        String result = "";
        try {
            // A missing key, or one that getString rejects, leaves the result at "" instead of
            // throwing.
            result = object.getString(key);
        } catch (JSONException e) {
            // Nothing
        }
        return result;
    }

}
