/*
 * Shows the contents of a public link in a RecyclerView. The constructor sends a publinkget
 * request, and updatePublinklist receives the reply. It runs the reply through
 * NativeApi.publinkpathlist with the link password, records the server URLs, link flags and share
 * key, and appends items it has not seen before. The fragment registered through setFragment gets
 * the upload status and, after every reply, a finish notice. Progress and completion callbacks
 * find a row by sync id, then redraw it or open the finished file from its per-item cache folder.
 */
package com.dalvetec.mobileapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.PublinkDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.PubLinkActivity;
import com.dalvetec.mobileapp.callbacks.PublinkListCallback;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.PublinkItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PublinkListCallback.PublinkListener, PublinkDownloadTask.PublinkDownloadListener{

    /**
     * Filled by parsePublinkURLs from the first entry of each server array; both lists are null
     * until a reply has been parsed.
     */
    private ArrayList<String> mUploadURLs;
    private ArrayList<String> mDownloadURLs;
    /**
     * Rows in arrival order; only ever appended to, and kept free of duplicate ids by
     * mExistingPublinkID.
     */
    private ArrayList<PublinkItem> PublinkitemArray;
    private String TAG = this.getClass().getSimpleName();
    Context mContext;
    private String mlinkid;
    private String mlinkpwd;
    /**
     * Sent as "passwordlock" only when non-empty.
     */
    private String mUserpwd = "";
    private Boolean misPreviewonly;
    private Boolean misBusiness;
    private int mUploadStatus;
    /**
     * Folder sync id for the first request; 0 or less means the request carries no "sync_id" key.
     */
    private long mSyncid = 0;
    /**
     * Static, so every instance shares the listener passed to the most recently constructed
     * adapter.
     */
    private static AdapterClickListener mListener;
    private final int mImgPadding;
    private final int mTxtPadding;
    private UserConf mUserConf;
    private PublinkItem cwd;
    private int mNumPathItems = -1;
    private String mPublinkSharekeyB64;
    private Boolean misPro;
    private getPublinkListener mfragment;
    /**
     * Ids already added; checked before each append so a repeated reply does not duplicate rows.
     */
    private ArrayList<Long> mExistingPublinkID;
    private ActionMode mMode;

    /**
     * Finds the row by a linear scan for the matching sync id; if none matches, index ends equal
     * to the item count. The redraw happens only when the context is a PubLinkActivity, because
     * the notification is posted to its UI thread.
     */
    @Override
    public void updateProgress(long syncid, int progress) {
        Iterator<PublinkItem> iterator = PublinkitemArray.iterator();
        int index = 0;

        while (iterator.hasNext()) {
            PublinkItem path = iterator.next();
            long l = path.getSyncid();
            if (l == syncid) {
                break;
            }
            index++;
        }

        Log.d(TAG, "File download progress" + progress);
        if (mContext instanceof PubLinkActivity) {
            final int finalI = index;
            ((PubLinkActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(finalI);
                }
            });
        }
    }

    @Override
    public void PublinkDownloadCompleted(long handle, boolean isStreaming) {
        // The task reports the item's sync id and whether the download succeeded; a finished file opens.
        if (!isStreaming || !(mContext instanceof Activity)) return;
        // Only the first row whose sync id equals handle is opened, at the path getitemfile builds
        // for it.
        for (PublinkItem item : PublinkitemArray) {
            if (item.getSyncid() == handle) {
                FileUtils.handleDialogDownloadSuccess((Activity) mContext, getitemfile(item), DownloadCompleteAction.ONCOMPLETE_OPEN);
                return;
            }
        }
    }

    private String getitemfile(PublinkItem item) {
        try {
            JSONObject cachePath = NativeApi.getCachePath();
            String path = cachePath.getString("saveddir");

            File o1 = new File(path);
            File f1 = new File(o1.getParent(), "publink");
            File f2 = new File(f1, String.valueOf(item.getSyncid()));

            return new File(f2, item.getFilename()).getAbsolutePath();

        } catch (JSONException e) {
            Log.d(TAG, "error getting links");
        }

        return "";
    }

    /**
     * Must be set before the first reply arrives, because updatePublinklist calls both listener
     * methods on every reply.
     */
    public void setFragment(getPublinkListener fragment){
        mfragment = fragment;
    }


    /**
     * updatePublinkSettings receives the link's upload status; finishRefreshingPublink receives
     * the share key after each reply.
     */
    public static interface getPublinkListener{
        public void  updatePublinkSettings(int uploadstatus);
        public void  finishRefreshingPublink(String sharekeyb64);
    }

    public PublinkAdapter(Context context, String id, String pwd, long syncid, AdapterClickListener listener) {
        this.mContext = context;
        this.mlinkid = id;
        this.mlinkpwd = pwd;

        this.mListener = listener;
        this.mSyncid = syncid;

        this.mUserConf = UserConf.getLatestInstance();

        // With stable ids, getItemId must give each row a unique id; it uses the item's id.
        setHasStableIds(true);
        PublinkitemArray = new ArrayList<PublinkItem>();
        mExistingPublinkID = new ArrayList<Long>();

        mImgPadding = (int) Utils.convertDpToPixel(4, mContext);
        mTxtPadding = (int) Utils.convertDpToPixel(15, mContext);

        requestLinkinfo(mSyncid);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_path_list, parent, false);
        return new WebPathHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WebPathHolder webholder = (WebPathHolder) holder;
        PublinkItem item = getItem(position);

        // All indicators and the action and cancel icons are hidden on every bind, because a
        // recycled holder keeps whatever state another row gave it.
        webholder.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        if(item.isIs_file()) {
            webholder.mImg.setImageResource(FileUtils.getFileIconId(item.getFilename()));
        }else{
            webholder.mImg.setImageResource(R.drawable.mime_dir);
        }

        webholder.mFileName.setText(item.getFilename());

        webholder.mFileFlagLink.setVisibility(View.GONE);
        webholder.mFileOffline.setVisibility(View.GONE);
        webholder.mFileOutdateOffline.setVisibility(View.GONE);
        webholder.mFileErrorOffline.setVisibility(View.GONE);
        webholder.mFileEventinVault.setVisibility(View.GONE);

        TextView attrib = webholder.mFileAttrib;

        // Resolves the theme's borderless ripple drawable for the action icon; the TypedArray is
        // recycled right after it is read.
        int[] attributes = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        TypedArray typedArray = mContext.obtainStyledAttributes(attributes);
        int backgroundResource = typedArray.getResourceId(0, 0);
        webholder.mFileAction.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        webholder.mFileAction.setClickable(false);
        webholder.mFileAction.setVisibility(View.GONE);

        webholder.mDownloadCancel.setVisibility(View.GONE);
        webholder.mDownloadCancel.setClickable(false);

        // file_stats is filled with two empty values and then hidden.
        attrib.setText(String.format(mContext.getString(R.string.file_stats), "", ""));
        attrib.setVisibility(View.GONE);

        webholder.mFileName.setPadding(0, 0, 0, 0);

    }


    @Override
    public long getItemId(int position) {
        PublinkItem item = getItem(position);

        // Falls back to the position as the id when no item is returned.
        if (item == null) {
            return position;
        }
        return item.getId();
    }

    @Override
    public int getItemCount() {
        return PublinkitemArray.size();
    }

    /**
     * Forwards through the static listener, so the most recently constructed adapter's listener
     * receives the click.
     */
    void adapterOnClick(View v, int pos) {
        Log.d(TAG, "adapterOnClick called "+pos);
        mListener.itemClicked(v, pos);
    }

    class WebPathHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        TextView mFileName;
        ImageView mFileAction;
        ImageView mDownloadCancel;
        TextView mFileAttrib;
        ImageView mImg;

        ImageView mFileFlagLink;
        ImageView mFileOffline;
        ImageView mFileOutdateOffline;
        ImageView mFileErrorOffline;
        ImageView mFileEventinVault;

        WebPathHolder(View v) {
            super(v);
            mFileName = (TextView) v.findViewById(R.id.filename);
            mImg = (ImageView) v.findViewById(R.id.fileicon);

            mFileAttrib = (TextView) v.findViewById(R.id.fileattrib);

            mFileAction = (ImageView) v.findViewById(R.id.fileaction);
            mDownloadCancel = (ImageView) v.findViewById(R.id.downloadcancel);

            mFileFlagLink = (ImageView)v.findViewById(R.id.file_flag_link);
            mFileOffline = (ImageView)v.findViewById(R.id.file_flag_offline);
            mFileOutdateOffline = (ImageView)v.findViewById(R.id.file_flag_outdateoffline);
            mFileErrorOffline = (ImageView) v.findViewById(R.id.file_flag_error);
            mFileEventinVault = (ImageView)v.findViewById(R.id.file_flag_eventinvault);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the position as currently laid out on screen.
            adapterOnClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

    }

    /**
     * The request always carries "publink_id" and api_version 1. It adds "sync_id" only when
     * syncid > 0 and "passwordlock" only when mUserpwd is non-empty. The reply comes back through
     * PublinkListCallback into updatePublinklist.
     */
    public void requestLinkinfo(long syncid){
        JSONObject obj = new JSONObject();
        try {
            obj.put("publink_id", mlinkid);
            obj.put("api_version", 1);
            if(syncid > 0){
                obj.put("sync_id", syncid);
            }
            if(!mUserpwd.isEmpty()){
                obj.put("passwordlock", mUserpwd);
            }
            NativeApi.publinkget(obj, new PublinkListCallback(mContext, this));

        } catch (JSONException e) {
            Log.d(TAG, "error getting links");
        }
    }


    /**
     * Only the first element of each server array is expanded. If a key is missing, the
     * JSONException is logged and the URL lists keep their earlier values.
     */
    private void parsePublinkURLs(JSONObject output){
        try {
            JSONObject obj = output.getJSONObject("servers");
            JSONArray downurls = obj.getJSONArray("downloadbaseurl");
            mDownloadURLs = resolveURLsString(downurls.getString(0));
            JSONArray upurls = obj.getJSONArray("uploadbaseurl");
            mUploadURLs = resolveURLsString(upurls.getString(0));
        } catch (JSONException e) {
            Log.d(TAG, "error getting links");
        }
    }

    /**
     * Needs a parsed reply first, since mDownloadURLs is null until parsePublinkURLs succeeds.
     */
    public String getDownloadURL(){
        if(mDownloadURLs.size() > 0){
            return mDownloadURLs.get(0);
        }

        return "";
    }

    // Decodes a base64 URL template "prefix{a,b,...}suffix" into one URL per alternative.
    private ArrayList<String> resolveURLsString(String string){
        ArrayList<String> urllist = new ArrayList<>();
        byte[] data = Base64.decode(string, Base64.DEFAULT);
        try {
            String text = new String(data, "UTF-8");

            int open_idx = text.indexOf("{");
            int close_idx = text.indexOf("}");

            String base = text.substring(0, open_idx);
            String optional_str = text.substring(open_idx + 1, close_idx);
            String end = text.substring(close_idx + 1);

            String[] sub = optional_str.split(",");
            for(String str: sub){
                String url = base + str + end;
                urllist.add(url);
            }


        } catch (UnsupportedEncodingException e) {
            // Do nothing
        }

        return urllist;
    }

    @Override
    public void updatePublinklist(JSONObject result) {

        SyncApplication.logwrite(TAG, "get publink callback.");

        try {
            // The raw reply is replaced by publinkpathlist's result, computed with the link
            // password; everything below reads its "output" object.
            result = NativeApi.publinkpathlist(result, mlinkpwd);
            JSONObject output = result.getJSONObject("output");

            parsePublinkURLs(output);

            JSONObject cwd = output.getJSONObject("cwd");
            this.cwd = new PublinkItem(cwd);

            String sharekeyb64 = output.getString("sharekeyb64");
            mPublinkSharekeyB64 = sharekeyb64;

            // getIntWrapper turns a missing key into 0, so the upload status defaults to 0 and
            // both flags to false; status 2 is logged as an upload-only link.
            mUploadStatus = getIntWrapper(output, "upload");
            if(mUploadStatus == 2){
                SyncApplication.logwrite(TAG, "Upload only link");
            }
            int previewonly = getIntWrapper(output, "previewonly");
            misPreviewonly = (previewonly > 0);

            int business = getIntWrapper(output, "is_business");
            misBusiness = (business > 0);

            mfragment.updatePublinkSettings(mUploadStatus);

            // Items accumulate across replies and are never cleared here; only ids not seen before
            // are appended.
            if(output.has("pathitems")){
                JSONArray pathitems = output.getJSONArray("pathitems");
                for(int i = 0; i < pathitems.length(); i++) {
                    PublinkItem item = new PublinkItem(pathitems.getJSONObject(i));
                    if(!mExistingPublinkID.contains(item.getId())) {
                        PublinkitemArray.add(item);
                        mExistingPublinkID.add(item.getId());
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "error getting links");
        }
        notifyDataSetChanged();

        mfragment.finishRefreshingPublink(mPublinkSharekeyB64);
    }




    /**
     * Positions outside the list throw IndexOutOfBoundsException from ArrayList.get.
     */
    public  PublinkItem getItem(int position) {
       return PublinkitemArray.get(position);
    }

    public String getPageTitle(){
        return "Public Link";
    }


    public void reset(){
        Log.d(TAG, "reset called");
    }

    /**
     * These helpers return "", 0 and 0 instead of throwing when the key is missing or its value
     * cannot be converted.
     */
    public String getStringWrapper(JSONObject object, String name){
        try {
            return object.getString(name);
        } catch (JSONException e) {
            return "";
        }
    }

    public Integer getIntWrapper(JSONObject object, String name){
        try {
            return object.getInt(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    public long getLongWrapper(JSONObject object, String name){
        try {
            return object.getLong(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public void pathdatainfo(JSONObject result, PublinkItem item){
    }
}
