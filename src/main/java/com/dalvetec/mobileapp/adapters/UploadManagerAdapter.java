/*
 * Shows one list row per upload, combining three sources in a fixed order: running tasks and
 * failed tasks from SyncUploadManager, then camera auto-upload entries from AutoUploadManager.
 * onBindViewHolder, getItemCount and getItemId all work out a row's section from the same running
 * and error counts, so the three must stay in step. The constructor registers the adapter as the
 * progress listener of both managers. Their callbacks come back through updateProgress,
 * taskCompleted and showErrmsg, which post list refreshes or toasts onto the UI thread of
 * MainActivity. Row taps travel from UploadHolder through adapterOnClick to the click listener
 * passed in.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.NetworkTasks.SyncUploadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.AutoUploadManager.AutoUploadManager;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.io.File;

public class UploadManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SyncUploadManager.SyncUploadManagerAdapterListener {
    private String TAG = getClass().getSimpleName();
    Context mContext;
    /**
     * Static, so every instance shares it, and the listener of the most recently constructed
     * adapter receives all row clicks.
     */
    private static AdapterClickListener mListener;
    private final int mImgPadding;
    private final int mTxtPadding;

    /**
     * Set to true while a row is being filled and back to false at the end; the early return for a
     * missing task leaves it untouched.
     */
    private boolean onBind = false;

    public UploadManagerAdapter(Context context, AdapterClickListener itemListener){
        mContext = context;
        mListener = itemListener;
         // Add upload manager adapter listener to get upload progress and error updates
        SyncUploadManager.getInstance().setUploadAdapterListener(this);
        // Both managers report to this same adapter, so camera uploads refresh the list through
        // the same callbacks as manual ones.
        AutoUploadManager.getInstance().setUploadAdapterListener(this);
        // Paddings are converted from dp to pixels once here and reused for every bound row.
        mImgPadding = (int) Utils.convertDpToPixel(4f, mContext);
        mTxtPadding = (int) Utils.convertDpToPixel(15f, mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path_list, parent, false);
        return new UploadHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int numRunnings = SyncUploadManager.getInstance().getRunningCount();
        int numErrors = SyncUploadManager.getInstance().getErrorCount();
        SyncUploadTask uploadTask;
        boolean isCamera = false, isErrTask = false;
        // Positions map onto the sections in order: with 2 running and 1 failed task, positions 0
        // and 1 are running tasks, 2 is failed task 0, and position 5 is auto-upload entry 5 - 2 -
        // 1 = 2.
        if (position < numRunnings){
            uploadTask = SyncUploadManager.getInstance().getRunningTask(position);
            isCamera = false;
            isErrTask = false;
        } else if (position < numRunnings+numErrors)  {
            uploadTask = SyncUploadManager.getInstance().getErrorTask(position - numRunnings);
            isCamera = false;
            isErrTask = true;
        } else {
            uploadTask = AutoUploadManager.getInstance().getAutoUploadWrapper(position - numRunnings - numErrors);
            isCamera = true;
            isErrTask = false;
        }

        // The task may not be available anymore; skip binding in that case.
        if (uploadTask == null) {
            SyncApplication.logwrite(TAG, "Upload manager upload task not available while binding.");
            return;
        }

        UploadHolder uploadHolder = (UploadHolder)holder;
        onBind = true;

        uploadHolder.mFileName.setText(uploadTask.getLabel());
        uploadHolder.mFileFlagLink.setVisibility(View.GONE);

        // These flag icons are hidden on every bind so a recycled row never keeps one.
        uploadHolder.mFileOffline.setVisibility(View.GONE);
        uploadHolder.mFileOutdateOffline.setVisibility(View.GONE);
        uploadHolder.mFileErrorOffline.setVisibility(View.GONE);
        uploadHolder.mFileEventinVault.setVisibility(View.GONE);

        // The icon chosen from the label's file type is the fallback. When the thumbnail file
        // exists, Glide replaces it, showing the image placeholder while loading, and the padding
        // is removed so the picture fills the view.
        int iconId = FileUtils.getFileIconId(uploadTask.getLabel());
        uploadHolder.mImg.setImageResource(iconId);
        uploadHolder.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        if (new File(uploadTask.getThumb1()).exists()) {
            Glide.with(mContext)
                    .load(uploadTask.getThumb1())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.mime_image))
                    .into(uploadHolder.mImg);
            uploadHolder.mImg.setPadding(0, 0, 0, 0);
        }

        TextView attrTextView = uploadHolder.mFileAttrib;

        // Looks up the theme's borderless selectable background for the action button; the
        // TypedArray must be recycled after reading.
        int[] attribute = new int[] { android.R.attr.selectableItemBackgroundBorderless };
        TypedArray array = mContext.obtainStyledAttributes(attribute);
        int background = array.getResourceId(0, 0);
        uploadHolder.mFileAction.setBackgroundResource(background);
        array.recycle();

        // Camera rows hide and disable the action button, so only running and failed manual
        // uploads can be acted on from it.
        uploadHolder.mFileAction.setOnClickListener(uploadHolder);
        uploadHolder.mFileAction.setClickable(isCamera ? false : true);
        uploadHolder.mFileAction.setVisibility(isCamera ? View.GONE : View.VISIBLE);
        // The cancel button is hidden and not clickable for every row type.
        uploadHolder.mDownloadCancel.setVisibility(View.GONE);
        uploadHolder.mDownloadCancel.setClickable(false);

        // Failed rows show their error message. Camera rows show progress only, while manual
        // uploads also show the human-readable size.
        if (isErrTask){
            attrTextView.setText(uploadTask.getmErrormsg());
        } else {
            if (isCamera){
                String camAttrib = String.format(mContext.getString(R.string.camera_uploading_file_stats), uploadTask.getProgress());
                attrTextView.setText(camAttrib);
            } else {
                String attrib = String.format(mContext.getString(R.string.uploading_file_stats), uploadTask.getProgress(), uploadTask.getSizeHuman());
                attrTextView.setText(attrib);
            }

        }
        onBind = false;
    }

    @Override
    public int getItemCount() {
        // Must equal the total of the three sections used in onBindViewHolder, in the same order.
        return SyncUploadManager.getInstance().getRunningCount()+
                SyncUploadManager.getInstance().getErrorCount()+
                AutoUploadManager.getInstance().getWrapperCount();
    }

    @Override
    public long getItemId(int position) {
        int numRunnings = SyncUploadManager.getInstance().getRunningCount();
        int numErrors = SyncUploadManager.getInstance().getErrorCount();
        SyncUploadTask uploadTask;
        // Running and failed tasks use their own hash id, while auto-upload entries use the hash
        // of their label, so two entries with the same label get the same id.
        if (position < numRunnings)
            uploadTask = SyncUploadManager.getInstance().getRunningTask(position);
        else if (position < numRunnings+numErrors)
            uploadTask = SyncUploadManager.getInstance().getErrorTask(position - numRunnings);
        else
            return AutoUploadManager.getInstance().getAutoUploadWrapper(position - numRunnings - numErrors).getLabel().hashCode();
        return uploadTask.getHashID();
    }

    void adapterOnClick(View view, int position) {
        Log.d(TAG, "adapterOnClick called " + position);
        // Goes through the static listener, so the click reaches whichever listener was set last.
        mListener.itemClicked(view, position);
    }

    /**
     * adapter listener
     * */
    @Override
    public void updateProgress(int position) {
        // The position is not used for a single-row update; updateViewHolder refreshes the whole
        // list.
        updateViewHolder(position);
    }

    @Override
    public void taskCompleted() {
        // The refresh is posted to the activity's UI thread, where RecyclerView changes must be
        // made; with any context other than MainActivity nothing is refreshed.
        if (mContext instanceof MainActivity)
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
    }

    @Override
    public void showErrmsg(final String errmsg) {
        // The toast is shown on the UI thread; with a context other than MainActivity the message
        // is dropped.
        if (mContext instanceof MainActivity)
        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, errmsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The position is ignored, so every progress update rebinds all rows.
     */
    private void updateViewHolder(int position) {
        if (mContext instanceof MainActivity)
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
    }

    /**
     * Holds a row's views, looked up once. Tapping the row or its action button reports the
     * holder's current layout position.
     */
    class UploadHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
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


        UploadHolder(View v) {
            super(v);

            mFileName = v.findViewById(R.id.filename);
            mImg = v.findViewById(R.id.fileicon);
            mFileAttrib = v.findViewById(R.id.fileattrib);
            mFileAction = v.findViewById(R.id.fileaction);
            mDownloadCancel = v.findViewById(R.id.downloadcancel);
            mFileFlagLink = v.findViewById(R.id.file_flag_link);
            mFileOffline = v.findViewById(R.id.file_flag_offline);
            mFileOutdateOffline = v.findViewById(R.id.file_flag_outdateoffline);
            mFileErrorOffline = v.findViewById(R.id.file_flag_error);
            mFileEventinVault = v.findViewById(R.id.file_flag_eventinvault);

            // Only the whole row gets a click listener here; the action button gets this holder as
            // its listener in onBindViewHolder.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            adapterOnClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false so a long press is not consumed.
            return false;
        }
    }
}
