/*
 * Shows search results held by the MySearchManager singleton. Count, items, path text and ids are
 * read from it on every call, so the adapter keeps no list of its own and shows new results only
 * after it is notified. Each row shows the name, the icon and the path built for its sync id, with
 * the action icon shown only for files. Taps on a row or a file's action icon both reach the
 * shared click listener with the tapped view and the row position.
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

import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SearchManager.MySearchManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.utils.Utils;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private String TAG = this.getClass().getSimpleName();
    /**
     * Static, so all instances use the listener from the most recently constructed adapter.
     */
    private static AdapterClickListener mListener;

    /**
     * True only while onBindViewHolder is running.
     */
    private boolean onbind = false;

    Context mContext;
    private final int mImgPadding;
    private final int mTxtPadding;


    public SearchResultAdapter(Context context, AdapterClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        mImgPadding = (int) Utils.convertDpToPixel(4, mContext);
        mTxtPadding = (int) Utils.convertDpToPixel(15, mContext);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_path_list, parent, false);
        return new WebPathHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onbind = true;
        WebPathHolder webholder = (WebPathHolder) holder;

        MySearchManager.SearchResultItem item = getItem(position);
        // When no item is found, the holder keeps its previous contents and only the index is
        // logged.
        if (item == null) {
            SyncApplication.logwrite(TAG, "Failed to get search result item at index " + position);
            return;
        }

        webholder.mDownloadCancel.setVisibility(View.GONE);
        webholder.mFileAction.setVisibility(View.GONE);
        webholder.mFileErrorOffline.setVisibility(View.GONE);
        webholder.mFileFlagLink.setVisibility(View.GONE);
        webholder.mFileOutdateOffline.setVisibility(View.GONE);
        webholder.mFileOffline.setVisibility(View.GONE);
        webholder.mFileEventinVault.setVisibility(View.GONE);

        // The attribute line shows the path the manager builds for the item's sync id, not file
        // stats.
        webholder.mFileAttrib.setText(MySearchManager.getInstance().pathToString(item.getSyncid()));
        webholder.mFileName.setText(item.getFilename());
        webholder.mImg.setImageResource(item.getIconID());

        webholder.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        // Pads the name 15 dp from the top, whereas PublinkAdapter sets no padding on it.
        webholder.mFileName.setPadding(0, mTxtPadding, 0, 0);
        int[] attributes = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        TypedArray typedArray = mContext.obtainStyledAttributes(attributes);
        int backgroundResource = typedArray.getResourceId(0, 0);
        webholder.mFileAction.setBackgroundResource(backgroundResource);
        typedArray.recycle();
        // For files the holder also listens on the action icon, so onClick gets either the row or
        // the icon view and the listener can tell them apart by view. For folders the icon is
        // hidden and not clickable.
        if(item.isFile()) {
            webholder.mFileAction.setOnClickListener(webholder);
            webholder.mFileAction.setClickable(true);
            webholder.mFileAction.setVisibility(View.VISIBLE);
        }else{
            webholder.mFileAction.setClickable(false);
            webholder.mFileAction.setVisibility(View.GONE);
        }
        onbind = false;

    }

    class WebPathHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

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
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the position as currently laid out.
            mListener.itemClicked(v, getLayoutPosition());
        }
    }

    public  MySearchManager.SearchResultItem getItem(int position) {
        return MySearchManager.getInstance().getSearchResultItem(position);
    }

    @Override
    public int getItemCount() {
        return MySearchManager.getInstance().getSearchResultCount();
    }

    public void reset(){
        Log.d(TAG, "reset called");
    }

    /**
     * The sync id is used as the row id.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getSyncid();
    }
}
