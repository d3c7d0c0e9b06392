/*
 * Shows a list of path events fetched through NativeApi and loads thumbnails for them. The
 * constructor starts the first getEvents request. EventsCallback then hands the reply to
 * updateEvents, which fills the full list and the non-edit list, queues events that lack a
 * thumbnail, and asks eventsFetchThumbs for them. EventsThumbsCallback passes the result to
 * updateEventsThumbs, which fills a syncid-to-path map that onBindViewHolder reads. The isLoading
 * flag lets only one getEvents request run at a time. lastEventTime carries the servtime of the
 * last processed event into the next refreshList request.
 */
package com.dalvetec.mobileapp.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback listener interfaces, so each NativeApi request passes this adapter in
 * as the receiver of its reply.
 */
public class EventsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        EventsCallback.EventListener,
        EventsThumbsCallback.EventThumbListener {

    Context mContext;
    private String TAG = getClass().getSimpleName();
    /**
     * Holds every listed "path" event in the order received; it is the backing list when viewMode
     * is 0.
     */
    private ArrayList<Event> EventsList;
    private ArrayList<Event> NonEditEventsList; //events whose type is not 'path-edited', shown when viewMode is 1
    /**
     * Pending thumbnail request entries, each with syncid and pid; it is replaced with an empty
     * array once a fetch has been issued.
     */
    private JSONArray EventsThumbList;
    private UserConf mUserConf;
    /**
     * Static, so every instance shares one listener and the most recently built adapter sets it.
     */
    private static AdapterClickListener mListener;
    private ProgressDialog loadingDlg;
    private SwipeRefreshLayout mSwipeContainer;
    private final int mImgPadding;
    private final int mTxtPadding;
    private ActionMode mMode;
    private int viewMode = 0; // 0 = all events, 1 = events other than edits
    /**
     * Maps an event's syncID, as a decimal string, to a thumbnail path; the first path stored for
     * an id is kept.
     */
    private Map<String, String> mEventsThumbs = new HashMap<>();
    /**
     * True while a getEvents request is outstanding; refreshList does nothing while it is set.
     */
    private Boolean isLoading;
    private int mNumPathItems = -1;
    /**
     * Stays -1 until an event has been processed; refreshList sends lt_servtime only when it is
     * above 0.
     */
    private long lastEventTime = -1;

    public EventsListAdapter(Context context, AdapterClickListener mlis, SwipeRefreshLayout mSwipeContainer) {
        mContext = context;
        mListener = mlis;
        mUserConf = UserConf.getLatestInstance();
        EventsList = new ArrayList<Event>();
        NonEditEventsList = new ArrayList<Event>();
        EventsThumbList = new JSONArray();
        this.mSwipeContainer = mSwipeContainer;

        // The first request has no lt_servtime, so it carries no last event time.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("api_version", 1);
            jobj.put("servtime", System.currentTimeMillis());
            // Set before the call so a refreshList made while the reply is pending is ignored.
            isLoading = true;
            NativeApi.getEvents(jobj, new EventsCallback(mContext, this));
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting offline items", e);
        }

        // Paddings are converted once from 4dp and 15dp into pixels for this context and reused on
        // every bind.
        mImgPadding = (int) Utils.convertDpToPixel(4, mContext);
        mTxtPadding = (int) Utils.convertDpToPixel(15, mContext);
    }

    /**
     * Row holder for the event layout; its constructor looks up every flag and action view once,
     * so binding can reuse them.
     */
    class WebPathHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView mFileName, mFileAttrib;
        ImageView mFileAction;
        ImageView mDownloadCancel;
        ImageView mFileFlagLink;
        ImageView mFileOffline;
        ImageView mFileOutdateOffline;
        ImageView mFileErrorOffline;
        ImageView mFileEventinVault;
        ImageView mImg;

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
           // Passes the current layout position through adapterOnClick to the shared static
           // listener.
           adapterOnClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves long presses unconsumed.
            return false;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row, whatever its viewType, uses the same item layout and holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path_list, parent, false);
        return new WebPathHolder(view);
    }

    @Override
    public void updateEvents(JSONObject jobj) {
        // Starts at 1 so a null reply is handled as an error.
        int errcode = 1;
        try {
            // If the errcode key is missing, the catch below logs it and parsing goes on as a
            // success.
            if (jobj != null)
                errcode = jobj.getInt("errcode");

            if (errcode == 1) {
                isLoading = false;
                SentryLogcatAdapter.e(TAG, "Error getting events");
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }
                // Even on failure the refresh spinner is stopped and the list redrawn, so the UI
                // does not stay in a loading state.
                mSwipeContainer.setRefreshing(false);
                notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            Log.d(TAG, "no error getting events");
        }

        try {
            // A missing events array or a bad entry jumps to the outer catch; events already
            // parsed in this batch stay in the lists.
            JSONArray jArray = jobj.getJSONArray("events");
            int len = jArray.length();
            int newEventsCount = 0;
            for (int f = 0; f < len; f++) {
                Log.d(TAG, "parsing event json" + jArray.getJSONObject(f).toString());
                Event e = new Event(jArray.getJSONObject(f));
                // Counts every parsed entry, including deleted, purged and zero-time ones, so the
                // check below can tell an empty batch from a batch that was all filtered out.
                newEventsCount++;

                //deleted and purged events are not listed, they only advance lastEventTime
                if (e.geteventtype().startsWith("path-deleted") || e.geteventtype().startsWith("path-purge")) {
                    lastEventTime = e.getservtime();
                }
                else if(e.getservtime() != 0){
                    Log.d(TAG, "Got event " + e.geteventLabel());

                    // Only "path" types are listed. Edits go to the full list alone, and other
                    // path types go to both, so the non-edit list is always a subset of the full
                    // list.
                    if (e.geteventtype().startsWith("path")) {
                        EventsList.add(e);
                        if(!e.geteventtype().startsWith("path-edited"))
                            NonEditEventsList.add(e);
                    }

                    // Any kept event without thumb1path is queued for a thumbnail fetch, including
                    // events that are not path events and are not listed.
                    if (e.getthumb1path() == null) {
                        JSONObject jobjArray = new JSONObject();
                        jobjArray.put("syncid", e.getsyncID())
                                .put("pid", e.getsyncPID());
                        EventsThumbList.put(jobjArray);
                    }

                    lastEventTime = e.getservtime();
                }
            }

            if (EventsThumbList.length() > 0) {
                try {
                    NativeApi.eventsFetchThumbs(EventsThumbList, new EventsThumbsCallback(mContext, this));
                    // Replaced only after the request call returns, so the next batch starts with
                    // an empty queue.
                    EventsThumbList = new JSONArray();
                } catch (JSONException e) {
                    isLoading = false;
                    SentryLogcatAdapter.e(TAG, "Error getting events thumbs", e);
                }
            }

            // Cleared before the check below, because refreshList returns at once while isLoading
            // is true.
            isLoading = false;

            // If a batch had entries but nothing has been listed yet, for example 5 entries that
            // were all deleted or purged, a new request goes out with lt_servtime set to the last
            // of them.
            if(EventsList.size() == 0 && newEventsCount > 0) {
                refreshList();
            }
            else {
                // The progress dialog is dismissed once, then dropped, so a later reply does not
                // dismiss it again.
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }
                mSwipeContainer.setRefreshing(false);
                notifyDataSetChanged();
            }

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting events items", e);
            isLoading = false;
            mSwipeContainer.setRefreshing(false);
            notifyDataSetChanged();
        }
    }

    public String getStringWrapper(JSONObject pobj, String jsonKey) {
        String retValue = "";
        try {
            retValue = pobj.getString(jsonKey);
        } catch (JSONException exp) {
            // missing key yields an empty string
        }
        return retValue;
    }

    /**
     * Only stores the mode; rows show the other list only after a notify call redraws them.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public long getLongWrapper(JSONObject pobj, String jsonKey) {
        long retValue = 0;
        try {
            retValue = pobj.getLong(jsonKey);
        } catch (JSONException exp) {
            // missing key yields 0
        }
        return retValue;
    }

    /**
     * Dialog that is dismissed and cleared when the next events reply has been handled.
     */
    public void setLoadingdlg(ProgressDialog loadingDlg) {
        this.loadingDlg = loadingDlg;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Event weventitem = getItem(position);
        WebPathHolder webHolder = (WebPathHolder) holder;

        // A thumbnail path from updateEventsThumbs wins and is loaded with Glide, caching all
        // sizes on disk and showing the image placeholder meanwhile; otherwise the event's icon
        // resource is shown.
        if (mEventsThumbs.containsKey(Long.toString(weventitem.getsyncID()))) {
            String thumbPath = mEventsThumbs.get(Long.toString(weventitem.getsyncID()));
            Log.d(TAG, "Setting event thumbnail to " + thumbPath);
            Glide.with(mContext)
                    .load(thumbPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(AppCompatResources.getDrawable(mContext ,R.drawable.mime_image))
                    .into(webHolder.mImg);
            webHolder.mImg.setPadding(0, 0, 0, 0);
        } else {
            int id = weventitem.geticonID();
            webHolder.mImg.setImageResource(id);
        }

        webHolder.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        webHolder.mFileName.setText(weventitem.getfilename());

        // Holders are recycled, so all flags are reset first. Only the vault flag can become
        // visible again in this adapter.
        webHolder.mFileFlagLink.setVisibility(View.GONE);
        webHolder.mFileOffline.setVisibility(View.GONE);
        webHolder.mFileOutdateOffline.setVisibility(View.GONE);
        webHolder.mFileErrorOffline.setVisibility(View.GONE);
        webHolder.mFileEventinVault.setVisibility(View.GONE);

        if (weventitem.isVault()) {
            webHolder.mFileEventinVault.setVisibility(View.VISIBLE);
        }

        TextView txtFileAttrib = webHolder.mFileAttrib;
        // Resolves the theme's borderless ripple attribute to a resource id; the TypedArray is
        // recycled right after reading it.
        int[] attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        webHolder.mFileAction.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        if (weventitem.isFile()) {
            webHolder.mFileAction.setOnClickListener(webHolder);
            webHolder.mFileAction.setClickable(true);
            webHolder.mFileAction.setVisibility(View.VISIBLE);
        } else {
            webHolder.mFileAction.setClickable(false);
            // A non-file row hides the action view. A recycled holder later bound to a file shows
            // it again in the branch above.
            webHolder.mFileAction.setVisibility(View.GONE);
        }

        // The cancel control is hidden and disabled on every row.
        webHolder.mDownloadCancel.setVisibility(View.GONE);
        webHolder.mDownloadCancel.setClickable(false);

        String attrib = "";
        // A count above 1 gives "N files", otherwise "1 file"; for example 3 with a type that
        // starts with "path-add" gives "3 files added".
        String fileattr = weventitem.getPathitemCount() > 1 ? weventitem.getPathitemCount() + " files" : "1 file";
        attrib = attrib + fileattr;

        String eventaction = "";
        String eventtime = "";
        // Types are matched by prefix; a type matching none of the four adds no action word.
        if (weventitem.geteventtype().startsWith("path-add")) {
            eventaction = " added";
        } else if (weventitem.geteventtype().startsWith("path-deleted")) {
            eventaction = " deleted";
        } else if (weventitem.geteventtype().startsWith("path-edited")) {
            eventaction = " edited";
        } else if (weventitem.geteventtype().startsWith("path-rename")) {
            eventaction = " renamed";
        }
        attrib = attrib + eventaction;

        // Types ending in "share" show "Share" plus the event label instead of the time.
        if (weventitem.geteventtype().endsWith("share")) {
            eventtime = "Share " + weventitem.geteventLabel();
        } else {
            eventtime = eventtime + weventitem.getservtimeString();
        }
        txtFileAttrib.setText(String.format(mContext.getString(R.string.file_stats), attrib, eventtime));
        txtFileAttrib.setVisibility(View.VISIBLE);

        // Gives the flags and the file name a 15dp top offset, converted to pixels in the
        // constructor.
        webHolder.mFileFlagLink.setPadding(0, mTxtPadding, 0, 0);
        webHolder.mFileOffline.setPadding(0, mTxtPadding, 0, 0);
        webHolder.mFileOutdateOffline.setPadding(0, mTxtPadding, 0, 0);
        webHolder.mFileErrorOffline.setPadding(0, mTxtPadding, 0, 0);
        webHolder.mFileName.setPadding(0, mTxtPadding, 0, 0);
    }

    @Override
    public long getItemId(int position) {
        Event event = getItem(position);

        if (event == null) {
            return position;
        }

        // Uses the event's histid as the item id, and falls back to the position only for a null
        // event.
        return event.getHistid();
    }

    @Override
    public int getItemCount() {
        // Mode 0 counts the full list; any other value counts the non-edit list.
        if (viewMode == 0)
            return EventsList.size();
        else
            return NonEditEventsList.size();
    }

    void adapterOnClick(View view, int index) {
        Log.d(TAG, "adapterOnClick called " + index);
        mListener.itemClicked(view, index);
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or less. The nested finally blocks close the
     * output before the input, and still close the input if opening the output fails.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = SentryFileInputStream.Factory.create(new FileInputStream(src), src);
        try {
            OutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(dst), dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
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
     * Builds a thumbnail from the path's file with Thumbnail.make, then copies the returned file
     * to target; a failed copy is only logged.
     */
    public void formatThumbnail(WebPath in, File target) {
        String output = Thumbnail.make(in.getFilepath(), 200, 200, true, 90);
        Log.d(TAG, "thumb created at " + output);
        File file = new File(output);
        try {
            copy(file, target);
        } catch (IOException ex) {
            SyncApplication.logwrite(TAG, "Copy offline thumb failed.");
        }
    }

    public Boolean isLoading() {
        return isLoading;
    }

    /**
     * Does nothing while a request is pending. isLoading is set before the NativeApi call and is
     * cleared in updateEvents.
     */
    public void refreshList() {
        if(!isLoading) {
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("api_version", 1);
                jobj.put("servtime", System.currentTimeMillis());
                // Sends the servtime of the last processed event once one exists.
                if(lastEventTime > 0){
                    jobj.put("lt_servtime", lastEventTime);
                }
                isLoading = true;
                NativeApi.getEvents(jobj, new EventsCallback(mContext, this));
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error getting offline items", e);
            }
        }
    }

    @Override
    public void updateEventsThumbs(JSONObject jobjReturn) {
        try{
            // A missing array is logged and the list is still redrawn below.
            JSONArray childArray = jobjReturn.getJSONArray("idthumbarray");
            for (int i = 0; i < childArray.length(); i++) {
                JSONObject jobj = childArray.getJSONObject(i);
                // Missing fields fall back to 0 and "" through the wrapper methods, so an entry
                // with no syncid is stored under the key "0".
                long eventId = getLongWrapper(jobj, "syncid");
                String thumbPath = getStringWrapper(jobj, "thumbpath");

                // A repeated syncid keeps its first path.
                if(!mEventsThumbs.containsKey(Long.toString(eventId))) {
                    mEventsThumbs.put(Long.toString(eventId), thumbPath);
                }
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error getting offline items", e);
        }
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the full list's size, or a viewMode other than 0 or 1, give a
     * placeholder Event built from "dummy".
     */
    public Event getItem(int viewpos) {
        Event event;
        if (viewpos >= EventsList.size()) {
            event = new Event("dummy");
            return event;
        }

        if (viewMode == 0)
            event = EventsList.get(viewpos);
        else if (viewMode == 1)
            event = NonEditEventsList.get(viewpos);
        else
            event = new Event("dummy");

        return event;
    }

    public String getPageTitle() {
        return "Events";
    }

    /**
     * Only puts mNumPathItems back to -1; the lists and the thumbnail map are left unchanged.
     */
    public void reset() {
        Log.d(TAG, "reset called");
        this.mNumPathItems = -1;
    }
}
