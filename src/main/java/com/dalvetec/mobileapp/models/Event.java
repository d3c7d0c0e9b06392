/*
 * Turns one event record, given as a JSON object, into a flat model for display. It reads the
 * top-level "_id", "eventtype" and "hist_id", fields from the nested "items" object, and the
 * fields of one entry of the "items.pathitems" array. Wrapper getters replace a value that raises
 * JSONException with an empty string, zero or an empty JSON object or array, so missing keys do
 * not abort construction. The time and size setters also fill human-readable strings. Each
 * constructor then derives a date section label, an edit flag and an icon id from the values just
 * set.
 */
package com.dalvetec.mobileapp.models;

import android.text.format.DateFormat;
import android.util.Log;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event{

    private String _id;
    private String eventtype;
    private long histid;
    private String eventUserName;
    private String eventUserID;
    /**
     * Stored as read from JSON; isVault treats any value above zero as true.
     */
    private Integer invault;
    private String eventLabel;
    private long pathitemCount;
    /**
     * isActive treats zero and above as active, so a missing "active" key (read as 0) counts as
     * active; the copy constructor rewrites it to 1 or -1.
     */
    private Integer active;
    private long blobID;
    private String filename;
    private long eventDeviceID;
    private long servtime;
    private long shareID;
    private long size;
    private long syncID;
    private long syncPID;
    private String thumb1path;
    /**
     * Set only by setservtime for positive times, so on a fresh object it stays null while
     * servtime is zero or negative.
     */
    private String servtimeString;
    private String sizeString;
    /**
     * Drawable id that every constructor assigns; geticonID unboxes it, so it must be set before
     * that getter is called.
     */
    private Integer iconID;
    private String dateSectionName;
    /**
     * 1 when eventtype starts with "path-edited", otherwise 0.
     */
    private Integer isEdit;
    /**
     * The whole pathitems array, kept while the scalar fields describe only one of its entries.
     */
    private JSONArray pathItemsArray;
    private String TAG = getClass().getSimpleName();

    /**
     * Returns an empty string instead of throwing when the lookup raises JSONException, for
     * example for a missing key.
     */
    public String getStringWrapper(JSONObject obj, String key) {
        try {
            String ret = obj.getString(key);
            return ret;
        } catch (JSONException e) {

        }
        return "";
    }

    /**
     * A missing or non-numeric value gives 0, which callers cannot tell apart from a real 0.
     */
    public Integer getIntWrapper(JSONObject obj, String key) {
        try {
            Integer ret = obj.getInt(key);
            return ret;
        } catch (JSONException e) {

        }
        return 0;
    }

    public long getLongWrapper(JSONObject obj, String key) {
        try {
            long ret = obj.getLong(key);
            return ret;
        } catch (JSONException e) {

        }
        return 0;
    }

    /**
     * Falls back to a new empty array; an index lookup on it through getIndexObjectWrapper then
     * yields an empty object.
     */
    public JSONArray getArrayWrapper(JSONObject items, String key) {

        JSONArray pathitems = null;
        try {
            pathitems = items.getJSONArray(key);
        } catch (JSONException e) {
            pathitems = new JSONArray();
        }
        return pathitems;
    }

    /**
     * The empty object on failure lets the constructors read "items" fields without null checks,
     * and each such read returns its default.
     */
    public JSONObject getObjectWrapper(JSONObject obj, String key) {
        JSONObject o = null;
        try {
            o = obj.getJSONObject(key);
        } catch (JSONException e) {
            o = new JSONObject();
        }
        return o;
    }

    /**
     * An out-of-range index (any index on an empty array) or a non-object entry gives an empty
     * object, so every path-item field then takes its default.
     */
    public JSONObject getIndexObjectWrapper(JSONArray obj , Integer index) {
        JSONObject o = null;
        try {
            o = obj.getJSONObject(index);
        } catch (JSONException e) {
            o = new JSONObject();
        }
        return o;
    }

    /**
     * Entries with no blob (blob_id missing or 0) are handled as folders: they get a folder icon
     * and an empty extension.
     */
    public boolean isFile() {

        // this will tell if blob id is greater than 0
        return blobID > 0;
    }


    /**
     * Copies another event's scalar fields through the same setters, so servtimeString and
     * sizeString are recomputed rather than copied; the vault and active flags are normalised to
     * 1/0 and 1/-1.
     */
    public Event(Event e) {
        this.setID(e.getID());
        this.setEventtype(e.geteventtype());
        this.setHistid(e.getHistid());
        this.seteventUserName(e.geteventUserName());
        this.seteventUserID(e.geteventUserID());
        this.setinvault(e.isVault() ? 1 : 0);
        this.seteventLabel(e.geteventLabel());
        this.setPathitemCount(e.getPathitemCount());
        this.setactive(e.isActive() ? 1: -1);
        this.setblobID(e.getBlobID());
        this.setfilename(e.getfilename());
        this.seteventDeviceID(e.geteventDeviceID());
        this.setservtime(e.getservtime());
        this.setshareID(e.getshareID());
        this.setsize(e.getsize());
        this.setsyncID(e.getsyncID());
        this.setsyncPID(e.getsyncPID());
        // Runs after setservtime so the section label uses the copied time.
        this.parseDateSectionName();
        // Needs a non-null eventtype; the JSON constructors store "" for a missing type.
        if(this.geteventtype().startsWith("path-edited")){
            this.setisEdit(1);
        } else {
            this.setisEdit(0);
        }
        // blobID and filename are already set, which parseFileName needs to pick a file-type icon.
        if (this.isFile()) {
            this.parseFileName();
        } else {
            this.seticonID(R.drawable.mime_dir);
        }

    }

    /**
     * Reads only the path item at index 0. With an empty or missing "pathitems" array, every
     * path-item field is 0 or "", and the event is treated as a folder.
     */
    public Event(JSONObject data_) {

            this.setID(this.getStringWrapper(data_, "_id"));
            this.setEventtype(this.getStringWrapper(data_, "eventtype"));
            this.setHistid(this.getLongWrapper(data_,"hist_id"));
            // set the items
            JSONObject items = this.getObjectWrapper(data_, "items");

            this.seteventUserName(this.getStringWrapper(items,"___event_display_name"));
            this.seteventUserID(this.getStringWrapper(items,"event_user_id"));
            this.setinvault(this.getIntWrapper(items, "invault"));
            this.seteventLabel(this.getStringWrapper(items,"___label"));
            // The count comes from "pathitems_count", not from the length of the array read below,
            // so the two can differ.
            this.setPathitemCount(this.getLongWrapper(items,"pathitems_count"));
            // set the first pathitem
            JSONArray pathitems = this.getArrayWrapper(items, "pathitems");
            this.setPathItemsArray(pathitems);
            JSONObject pathitem_0 = this.getIndexObjectWrapper(pathitems,0);;

            this.setactive(this.getIntWrapper(pathitem_0, "active"));
            this.setblobID(this.getLongWrapper(pathitem_0, "blob_id"));
            this.setfilename(this.getStringWrapper(pathitem_0, "___enc_meta_name"));
            this.seteventDeviceID(this.getLongWrapper(pathitem_0,"event_device_id"));
            // Must come before parseDateSectionName, which reads servtime; it also fills
            // servtimeString when the value is positive.
            this.setservtime(this.getLongWrapper(pathitem_0,"servtime"));
            this.setshareID(this.getLongWrapper(pathitem_0, "share_id"));
            this.setsize(this.getLongWrapper(pathitem_0,"size"));
            this.setsyncID(this.getLongWrapper(pathitem_0,"sync_id"));
            this.setsyncPID(this.getLongWrapper(pathitem_0,"sync_pid"));
            this.parseDateSectionName();
            if(this.geteventtype().startsWith("path-edited")){
                this.setisEdit(1);
            } else {
                this.setisEdit(0);
            }
            if (this.isFile()) {
                this.parseFileName();
            } else {
                this.seticonID(R.drawable.mime_dir);
            }
    }
    /**
     * Same steps as the single-argument constructor but reads the path item at pathItemIndex, so
     * one event can be built per array entry; an index at or past the array length yields an
     * all-default entry.
     */
    public Event(JSONObject data_, Integer pathItemIndex) {

        this.setID(this.getStringWrapper(data_, "_id"));
        this.setEventtype(this.getStringWrapper(data_, "eventtype"));
        this.setHistid(this.getLongWrapper(data_,"hist_id"));
        // set the items
        JSONObject items = this.getObjectWrapper(data_, "items");

        this.seteventUserName(this.getStringWrapper(items,"___event_display_name"));
        this.seteventUserID(this.getStringWrapper(items,"event_user_id"));
        this.setinvault(this.getIntWrapper(items, "invault"));
        this.seteventLabel(this.getStringWrapper(items,"___label"));
        this.setPathitemCount(this.getLongWrapper(items,"pathitems_count"));
        // set the pathitem at the given index
        JSONArray pathitems = this.getArrayWrapper(items, "pathitems");
        this.setPathItemsArray(pathitems);
        JSONObject pathitem_0 = this.getIndexObjectWrapper(pathitems,pathItemIndex);;

        this.setactive(this.getIntWrapper(pathitem_0, "active"));
        this.setblobID(this.getLongWrapper(pathitem_0, "blob_id"));
        this.setfilename(this.getStringWrapper(pathitem_0, "___enc_meta_name"));
        this.seteventDeviceID(this.getLongWrapper(pathitem_0,"event_device_id"));
        this.setservtime(this.getLongWrapper(pathitem_0,"servtime"));
        this.setshareID(this.getLongWrapper(pathitem_0, "share_id"));
        this.setsize(this.getLongWrapper(pathitem_0,"size"));
        this.setsyncID(this.getLongWrapper(pathitem_0,"sync_id"));
        this.setsyncPID(this.getLongWrapper(pathitem_0,"sync_pid"));
        this.parseDateSectionName();
        if(this.geteventtype().startsWith("path-edited")){
            this.setisEdit(1);
        } else {
            this.setisEdit(0);
        }
        if (this.isFile()) {
            this.parseFileName();
        } else {
            this.seticonID(R.drawable.mime_dir);
        }
    }
    /**
     * Builds an event with every field empty or zero. With servtime 0 the date label is the
     * epoch's month-year in the device time zone, servtimeString stays null, and iconID stays 0
     * because blobID 0 skips parseFileName.
     */
    public Event(String data_) {
        this.setID("");
        this.setEventtype("");
        this.seteventUserName("");
        this.seteventUserID("");
        this.setinvault(0);
        this.seteventLabel("");
        this.setPathitemCount(0);
        this.setactive(0);
        this.setblobID(0);
        this.setfilename("");
        this.seteventDeviceID(0);
        this.setservtime(0);
        this.setshareID(0);
        this.setsize(0);
        this.setsyncID(0);
        this.setsyncPID(0);
        this.parseDateSectionName();
        this.seticonID(0);
        if(this.geteventtype().startsWith("path-edited")){
            this.setisEdit(1);
        } else {
            this.setisEdit(0);
        }
        if (this.isFile()) {
            this.parseFileName();
        }
    }
    /**
     * Files get an icon that FileUtils picks from the file name; otherwise a folder named exactly
     * "Camera Upload" gets the upload-folder icon, and any other name gets the plain folder icon.
     */
    private void parseFileName(){
        if (this.isFile()) {
            int iconid = FileUtils.getFileIconId(this.getfilename());
            this.seticonID(iconid);
        } else {
            if (this.getfilename().equals("Camera Upload")) {
                this.seticonID(R.drawable.mime_dir_upload);
            } else {
                this.seticonID(R.drawable.mime_dir);
            }
        }

    }
    /**
     * Compares servtime, as epoch milliseconds, with now in the default time zone. If now is the
     * 15th, an event on the 14th of the same month and year gives "Yesterday", and one on the 3rd
     * gives "This Month". On the 1st, an event from the last day of the prior month falls to the
     * month-year label, and a later day of the current month gives "This Month".
     */
    private void parseDateSectionName(){
        Calendar timeEventCalendar = Calendar.getInstance();
        timeEventCalendar.setTimeInMillis(this.getservtime());

        Calendar timeNowCalendar = Calendar.getInstance();

        boolean sameMonth = timeNowCalendar.get(Calendar.YEAR) == timeEventCalendar.get(Calendar.YEAR)
                && timeNowCalendar.get(Calendar.MONTH) == timeEventCalendar.get(Calendar.MONTH);

        if (sameMonth && timeNowCalendar.get(Calendar.DAY_OF_MONTH) == timeEventCalendar.get(Calendar.DAY_OF_MONTH)) {
            // today
            this.setdateSectionName("Today");
        } else if (sameMonth && timeNowCalendar.get(Calendar.DAY_OF_MONTH) -  timeEventCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
            // yesterday
            this.setdateSectionName("Yesterday");
        } else if (sameMonth) {
            // this month
            this.setdateSectionName("This Month");
        } else {
            // Any other month gets a two-digit month number and a four-digit year separated by a
            // space.
            this.setdateSectionName(DateFormat.format("MM yyyy", timeEventCalendar).toString());
        }
    }

    /**
     * Takes the text after the last dot, lowercased: "photo.JPG" gives "jpg". A name with no dot
     * gives the whole name, because lastIndexOf returns -1 and the start index becomes 0; folders
     * give "".
     */
    private String getExtension() {
        if (isFile()) {
            int Point = this.filename.lastIndexOf(".") + 1;
            String extension = this.filename.substring(Point);
            return extension.toLowerCase();
        }
        return "";
    }

    /**
     * True only for jpg, jpeg, png and tiff, compared lowercased; "tif" and folders give false.
     */
    public boolean isViewableImage(){
        Boolean viewable = false;

        Log.d(TAG, "isViewableImage for " + this.getExtension().toLowerCase());

        switch (this.getExtension().toLowerCase()) {
            case ("jpg"):
                viewable = true;
                break;
            case ("png"):
                viewable = true;
                break;
            case ("jpeg"):
                viewable = true;
                break;
            case ("tiff"):
                viewable = true;
                break;
        }

        return viewable;
    }

    public String getID (){ return _id;}
    public String geteventtype(){ return eventtype;}
    public long getHistid(){ return histid;}
    public String geteventUserName(){ return eventUserName;}
    public String geteventUserID(){ return eventUserID;}
    public boolean isVault(){ return this.invault > 0;}
    public String geteventLabel(){ return eventLabel;}
    public long getPathitemCount(){ return pathitemCount;}
    public boolean isActive(){ return this.active >= 0;}
    public long getBlobID(){ return blobID;}
    public String getfilename(){ return filename;}
    public long geteventDeviceID(){ return eventDeviceID;}
    public long getservtime(){ return servtime;}
    public long getshareID(){ return shareID;}
    public long getsize(){ return size;}
    public long getsyncID(){ return syncID;}
    public long getsyncPID(){ return syncPID;}
    public String getthumb1path(){ return thumb1path;}
    public String getservtimeString(){return servtimeString;}
    public String getsizeString(){return sizeString;}
    public int geticonID(){return iconID;}
    public String getdateSectionName(){return dateSectionName;}
    public Boolean isEdit(){return this.isEdit == 1;}
    public JSONArray getPathItemsArray(){return this.pathItemsArray;}

    public void setID(String _id){ this._id = _id;}
    public void setEventtype(String eventtype){ this.eventtype = eventtype;}
    public void setHistid(long histid){ this.histid = histid;}
    public void seteventUserName(String eventUserName){ this.eventUserName = eventUserName;}
    public void seteventUserID(String eventUserID){ this.eventUserID = eventUserID;}
    public void setinvault(Integer invault){ this.invault = invault;}
    public void seteventLabel(String eventLabel){ this.eventLabel = eventLabel;}
    public void setPathitemCount(long pathitemCount){ this.pathitemCount = pathitemCount;}
    public void setactive(Integer active){ this.active = active;}
    public void setblobID(long blobID){ this.blobID = blobID;}
    public void setfilename(String filename){ this.filename = filename;}
    public void seteventDeviceID(long eventDeviceID){ this.eventDeviceID = eventDeviceID;}

    /**
     * Formats the epoch-millisecond time as short month name, day and 24-hour time in the device
     * locale; zero or negative values leave servtimeString unchanged.
     */
    public void setservtime(long servtime) {
        this.servtime = servtime;
        if (servtime > 0L) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            String s = sdf.format(servtime);
            this.setservtimeString(s);
        }
    }

    public void setshareID(long shareID){ this.shareID = shareID;}

    public void setsize(long size){
        this.size = size;
        // Sizes below 1024, negative ones included, are shown as whole bytes.
        if (size < 1024) {
            this.setsizeString(String.valueOf(size) + " B");
        } else {
            double value = size;
            int unit = 1024;
            // The exponent is floor(log base 1024 of size). For 1536 it is 1, giving 1536/1024 =
            // 1.5 and "1.5 KB"; for 5,000,000 it is 2, giving about 4.77 and "4.8 MB".
            int exp = (int) (Math.log(value) / Math.log(unit));
            // Size is at least 1024 here, so exp is at least 1 and exp-1 starts at 'K'; the
            // largest long gives exp 6, the 'E'.
            String pre = (new StringBuilder(String.valueOf("KMGTPE".charAt(exp-1)))).toString();
            // The decimal separator follows the default locale.
            this.setsizeString(String.format(Locale.getDefault(),"%.1f %sB", value / Math.pow(unit, exp), pre));
        }

    }

    public void setsyncID(long syncID){ this.syncID = syncID;}
    public void setsyncPID(long syncPID){ this.syncPID = syncPID;}
    public void setthumb1path(String thumb1path){ this.thumb1path = thumb1path;}
    public void setservtimeString(String servtimeString){this.servtimeString = servtimeString;}
    public void setsizeString(String sizeString){this.sizeString = sizeString;}
    public void seticonID(int iconID){this.iconID = iconID;}
    public void setdateSectionName(String dateSectionName){this.dateSectionName = dateSectionName;}
    public void setisEdit(Integer isEdit){this.isEdit = isEdit;}
    public void setPathItemsArray(JSONArray pathItemsArray){this.pathItemsArray = pathItemsArray;}

}
