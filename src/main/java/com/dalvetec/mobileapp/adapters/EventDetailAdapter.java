/*
 * Shows the history of one event id as a list of rows, each row being one path item of that event.
 * The constructor asks NativeApi.getEvents for that id, and the answer comes back through
 * updateEvents. updateEvents turns the first returned event into one Event per path item, keeps
 * those whose type starts with "path", and sorts them by file name. For each path item with no
 * thumb1path, it queues the item's syncid for a batched eventsFetchThumbs request.
 * updateEventsThumbs then fills a map from syncid to thumbnail path, which onBindViewHolder reads.
 * The isLoading flag stops refreshList from starting a second page request while one is in flight.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.callbacks.EventsCallback;
import com.dalvetec.mobileapp.callbacks.EventsThumbsCallback;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.Event;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Thumbnail;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements EventsCallback.EventListener, EventsThumbsCallback.EventThumbListener {

    private String TAG = getClass().getSimpleName();
    private final int mImgPadding, mTxtPadding;
    /**
     * Set to true just before each getEvents request and back to false when updateEvents finishes
     * or hits a JSON error; refreshList does nothing while it is true.
     */
    private Boolean isLoading;
    /**
     * Batch of {"syncid": n} objects waiting to be sent for thumbnails; it is replaced by an empty
     * array once the batch is handed to NativeApi.
     */
    private JSONArray EventsThumbList;
    /**
     * Key is the syncid written as a decimal string, value is the thumbnail path; onBindViewHolder
     * uses the same string form to look it up.
     */
    private Map<String,String> mEventsThumbs = new HashMap<String,String>();

    Context mContext;
    private UserConf mUserConf;
    private ArrayList<Event> EventsList;

    private String mEventid;
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Static, so every instance shares one listener; each new adapter overwrites it, and row
     * clicks from any instance go to the listener set last.
     */
    private static AdapterClickListener mListener;

    /**
     * Starts the first fetch at once with no slice_offset; the reply arrives later through
     * updateEvents via the EventsCallback, which holds this adapter as its listener.
     */
    public EventDetailAdapter(Context context, AdapterClickListener listener, SwipeRefreshLayout swipeContainer, String eventid){
        mContext = context;
        mListener = listener;
        mUserConf = UserConf.getLatestInstance();
        EventsList = new ArrayList<>();
        mSwipeContainer = swipeContainer;
        mEventid = eventid;
        EventsThumbList = new JSONArray();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_version", 1);
            jsonObject.put("servtime", System.currentTimeMillis());
            jsonObject.put("_id", mEventid);

            isLoading = true;
            NativeApi.getEvents(jsonObject, new EventsCallback(mContext, this));
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting offline items", e);
        }

        // Converts dp to pixels: 4dp is the padding around plain icons and 15dp is the top padding
        // of the name and flag views.
        mImgPadding = (int) Utils.convertDpToPixel(4, mContext);
        mTxtPadding = (int) Utils.convertDpToPixel(15, mContext);
    }

    /**
     * Looks up every child view once per inflated row so binds that reuse the holder skip
     * findViewById; the whole row is the click target.
     */
    class WebPathHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnLongClickListener {

        TextView mFileName;
        ImageView mImg;
        TextView mFileAttrib;
        ImageView mFileAction;
        ImageView mDownloadCancel;
        ImageView mFileFlagLink;
        ImageView mFileOffline;
        ImageView mFileOutdateOffline;
        ImageView mFileErrorOffline;
        ImageView mFileEventinVault;

        WebPathHolder(View view) {
            super(view);
            mFileName = (TextView) view.findViewById(R.id.filename);
            mImg = (ImageView) view.findViewById(R.id.fileicon);
            mFileAttrib = (TextView) view.findViewById(R.id.fileattrib);
            mFileAction = (ImageView) view.findViewById(R.id.fileaction);
            mDownloadCancel = (ImageView) view.findViewById(R.id.downloadcancel);
            mFileFlagLink = (ImageView) view.findViewById(R.id.file_flag_link);
            mFileOffline = (ImageView) view.findViewById(R.id.file_flag_offline);
            mFileOutdateOffline = (ImageView) view.findViewById(R.id.file_flag_outdateoffline);
            mFileErrorOffline = (ImageView) view.findViewById(R.id.file_flag_error);
            mFileEventinVault = (ImageView) view.findViewById(R.id.file_flag_eventinvault);


            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition is the index as currently drawn, and it is passed straight to the
            // listener as the list position.
            adapterOnClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long press unconsumed, so a long press triggers nothing
            // here.
            return false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches each row itself; every row uses this
        // single layout.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_path_list, viewGroup, false);
        RecyclerView.ViewHolder vh = new WebPathHolder(view);
        return vh;
    }

    /**
     * Appends one page of results; the refresh spinner is stopped first, whatever the outcome.
     */
    @Override
    public void updateEvents(JSONObject eventsbyid) {
        try {
            mSwipeContainer.setRefreshing(false);

            // The error text is only shown; processing goes on, and if "events" is then missing,
            // getJSONArray throws and the outer catch clears isLoading.
            if(eventsbyid.has("error_msg")) {
                String errorStr = eventsbyid.getString("error_msg");
                Toast.makeText(mContext, errorStr, Toast.LENGTH_LONG).show();
            }

            JSONArray eventsArray = eventsbyid.getJSONArray("events");
            // Only element 0 of "events" is read; its path item count sets how many Events are
            // built, e.g. 3 path items give Event(obj, 0), Event(obj, 1) and Event(obj, 2).
            Integer numPaths = (new Event(eventsArray.getJSONObject(0))).getPathItemsArray().length();
            for (Integer i = 0; i < numPaths; i++) {
                Event newevent = new Event(eventsArray.getJSONObject(0), i);
                // Rows whose type does not start with "path" are dropped, yet the thumbnail check
                // below still runs for them, so their syncids are requested too.
                if (newevent.geteventtype().startsWith("path"))
                    EventsList.add(newevent);
                if(newevent.getthumb1path() == null) {
                    JSONObject eventThumbJson = new JSONObject();
                    eventThumbJson.put("syncid", newevent.getsyncID());
                    EventsThumbList.put(eventThumbJson);
                }
            }
            // All missing thumbnails from this page go in one request; the batch is reset only
            // after the call returns, so if it throws, those entries stay and are sent again with
            // the next page.
            if(EventsThumbList.length() > 0) {
                try {
                    NativeApi.eventsFetchThumbs(EventsThumbList, new EventsThumbsCallback(mContext, this));
                    EventsThumbList = new JSONArray();
                }
                catch (JSONException e) {
                    isLoading = false;
                    SentryLogcatAdapter.e(TAG, "Error getting events thumbs", e);
                }
            }

            isLoading = false;

            // The whole list is re-sorted after appending, so later pages merge into one name
            // order instead of staying in arrival order.
            sortByName();
            notifyDataSetChangedWrapper();

        } catch (JSONException e) {
            isLoading = false;
            SentryLogcatAdapter.e(TAG, "Error getting events items", e);
        }
    }

    /**
     * Notifies only when the context is a MainActivity; runOnUiThread runs the notify at once on
     * the UI thread, or posts it there from any other thread.
     */
    public void notifyDataSetChangedWrapper(){
        if (mContext instanceof MainActivity)
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    notifyDataSetChanged();
                }
            });
    }

    // Sort array by file name
    private void sortByName() {
        // String.compareTo is case-sensitive and compares char codes, so "Zeta" sorts before
        // "alpha"; the == test only skips the comparison when both names are the same object.
        if(EventsList != null) {
            Collections.sort(EventsList, new Comparator<Event>() {

                public int compare(Event s1, Event s2) {
                    if (s1.getfilename() == s2.getfilename() || s1.getfilename().compareTo(s2.getfilename()) == 0)
                        return 0;
                    else if (s1.getfilename().compareTo(s2.getfilename()) < 0)
                        return  -1;
                    else
                        return 1;
                }
            });
        }
    }

    /**
     * Returns "" when the field is missing; json.getString also turns non-string values into text.
     */
    public String getStringWrapper(JSONObject json, String correctfield) {

        try {
            return json.getString(correctfield);
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * Returns 0 when the field is missing or cannot be read as a number.
     */
    public long getLongWrapper(JSONObject json, String correctfield) {

        try {
            return json.getLong(correctfield);

        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * Rows are recycled, so every flag, padding and listener is set again on each bind; otherwise
     * values from the row's last item would remain.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i){
        Event eventobj = getItem(i);
        WebPathHolder wch = (WebPathHolder) viewHolder;

        // A thumbnail found in the map is loaded by Glide with zero padding so the image fills the
        // view; otherwise the event's icon is shown with the 4dp padding.
        if(mEventsThumbs.containsKey(Long.toString(eventobj.getsyncID()))) {
            String thumbpathStr = mEventsThumbs.get(Long.toString(eventobj.getsyncID()));

            Log.d(TAG, "Setting event thumbnail to " + thumbpathStr);
            Glide.with(mContext)
                    .load(thumbpathStr)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.mime_image))
                    .into(wch.mImg);
            wch.mImg.setPadding(0, 0, 0, 0);
        }
        else {
            wch.mImg.setImageResource(eventobj.geticonID());
            wch.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        }

        wch.mFileName.setText(eventobj.getfilename());
        wch.mFileFlagLink.setVisibility(View.GONE);
        wch.mFileOffline.setVisibility(View.GONE);
        wch.mFileOutdateOffline.setVisibility(View.GONE);
        wch.mFileErrorOffline.setVisibility(View.GONE);
        wch.mFileEventinVault.setVisibility(View.GONE);
        if (eventobj.isVault())
            wch.mFileEventinVault.setVisibility(View.VISIBLE);

        TextView fileattrib = wch.mFileAttrib;

        // Resolves the theme's borderless selectable background on each bind and recycles the
        // TypedArray straight after reading it.
        int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
        TypedArray ta = mContext.obtainStyledAttributes(attrs);
        int selectedBorderleessBackground = ta.getResourceId(0, 0);
        wch.mFileAction.setBackgroundResource(selectedBorderleessBackground);
        ta.recycle();

        // The click listener is attached, but the action view is hidden and not clickable, so it
        // gets no taps.
        wch.mFileAction.setOnClickListener(wch);
        wch.mFileAction.setVisibility(View.GONE);
        wch.mFileAction.setClickable(false);

        wch.mDownloadCancel.setVisibility(View.GONE);
        wch.mDownloadCancel.setClickable(false);

        String userName;
        // The event's user name is compared with the signed-in username, and "You" is shown when
        // they match.
        if(!eventobj.geteventUserName().equals(mUserConf.getUsername()))
            userName = "" + eventobj.geteventUserName();
        else
            userName = "You";

        String eventdescription = "";
        // Prefixes are checked in this order, and any other type leaves the description empty;
        // e.g. "path-edited-share" from the current user gives "You edited" with the detail "Share
        // " plus the event label.
        if (eventobj.geteventtype().startsWith("path-add"))
            eventdescription = userName + " added";
        else if (eventobj.geteventtype().startsWith("path-deleted"))
            eventdescription = userName + " deleted";
        else if (eventobj.geteventtype().startsWith("path-edited"))
            eventdescription = userName + " edited";
        else if (eventobj.geteventtype().startsWith("path-rename"))
            eventdescription = userName + " renamed";

        String eventdetail;
        if (eventobj.geteventtype().endsWith("share"))
            eventdetail = "Share " + eventobj.geteventLabel();
        else
            eventdetail = "" + eventobj.getservtimeString();

        // The file_stats resource is a format string that takes the description and the detail as
        // its two arguments.
        fileattrib.setText(String.format(mContext.getString(R.string.file_stats), eventdescription, eventdetail));

        fileattrib.setVisibility(View.VISIBLE);
        wch.mFileFlagLink.setPadding(0, mTxtPadding, 0, 0);
        wch.mFileOffline.setPadding(0, mTxtPadding, 0, 0);
        wch.mFileOutdateOffline.setPadding(0, mTxtPadding, 0, 0);
        wch.mFileErrorOffline.setPadding(0, mTxtPadding, 0, 0);
        wch.mFileName.setPadding(0, mTxtPadding, 0, 0);
    }

    /**
     * Uses the event's history id as the item id, and falls back to the position when getItem
     * returns null.
     */
    @Override
    public long getItemId(int position) {
        Event webPath = getItem(position);

        if (webPath == null) {
            return position;
        }
        return webPath.getHistid();
    }

    @Override
    public int getItemCount() {
        return EventsList.size();
    }

    /**
     * Hands the view and position to the shared static listener.
     */
    void adapterOnClick(View v, int position) {
        Log.d(TAG, "adapterOnClick called " + position);
        mListener.itemClicked(v, position);
    }

    /**
     * Both streams are wrapped by Sentry's file instrumentation factories; the destination is
     * overwritten, not appended to, and the nested finally blocks close the output and then the
     * input even if the copy throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = SentryFileInputStream.Factory.create(new FileInputStream(src), src);
        try {
            OutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(dst), dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; each chunk of up to 1024
                // bytes is written with its real length.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Builds a thumbnail of the path's file with Thumbnail.make at 200 by 200, then copies the
     * result to thumbFile; a failed copy is only logged, and nothing is thrown.
     */
    public void formatThumbnail(WebPath webPath, File thumbFile) {

        String thumbpathStr = Thumbnail.make(webPath.getFilepath(), 200, 200, true, 90);
        Log.d(TAG, "thumb created at " + thumbpathStr);

        File thumbpathFile = new File(thumbpathStr);
        try {
            copy(thumbpathFile, thumbFile);
        } catch (IOException e) {
            SyncApplication.logwrite(TAG, "Copy offline thumb failed.");
        }
    }

    /**
     * Fills the thumbnail map from "idthumbarray"; a missing syncid becomes key "0" and a missing
     * path becomes "", and only the first path seen for each syncid is kept.
     */
    @Override
    public void updateEventsThumbs(JSONObject eventsbythumbsid) {
        try {

            JSONArray thumbsidarray = eventsbythumbsid.getJSONArray("idthumbarray");

            for (int i = 0; i < thumbsidarray.length(); i++) {
                JSONObject eventobj = thumbsidarray.getJSONObject(i);

                long   syncid     = getLongWrapper(eventobj, "syncid");
                String thumbpath  = getStringWrapper(eventobj, "thumbpath");

                if(!mEventsThumbs.containsKey(Long.toString(syncid)))
                    mEventsThumbs.put(Long.toString(syncid), thumbpath);
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting offline items", e);
        }
        // Runs even after a JSON error, so rows added before the failure still get redrawn.
        notifyDataSetChangedWrapper();
    }

    /**
     * Requests the next page; slice_offset is the number of rows already held, e.g. 25 rows send
     * slice_offset 25, and it is left out when the list is empty.
     */
    public void refreshList() {
        if(!isLoading) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("api_version", 1);
                jsonObject.put("servtime", System.currentTimeMillis());
                jsonObject.put("_id", mEventid);
                if(EventsList.size() > 0)
                    jsonObject.put("slice_offset", EventsList.size());

                isLoading = true;
                NativeApi.getEvents(jsonObject, new EventsCallback(mContext, this));
            }
            catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error getting offline items", e);
            }
        }
    }


    /**
     * Positions past the end return a placeholder Event built from "dummy" instead of throwing.
     */
    public Event getItem(int position) {
        if (position >= EventsList.size())
            return new Event("dummy");
        else
            return EventsList.get(position);
    }

    public String getPageTitle(){
        return "Event Details";
    }

    /**
     * Only logs; the list, the thumbnail map and the loading state stay as they are.
     */
    public void reset() { Log.d(TAG, "reset called"); }
}
