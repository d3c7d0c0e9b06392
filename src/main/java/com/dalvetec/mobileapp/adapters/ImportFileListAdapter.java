/*
 * Lists WebPath entries reusing the parent adapter's row layout and binding, with the per-row
 * actions taken away. onCreateViewHolder builds rows whose holder passes plain clicks, with the
 * layout position, to adapterOnClick and ignores long clicks. onBindViewHolder lets the parent
 * bind each row first. It then hides the action and download-cancel controls and greys out entries
 * that are files.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.WebPath;

public class ImportFileListAdapter extends WebPathListAdapter {

    public ImportFileListAdapter(Context context, long accountId, int userId, int order, AdapterClickListener adapterClickListener) {
        super(context, accountId, userId, order, adapterClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_path_list, parent, false);
        ImportPathItemHolder holder = new ImportPathItemHolder(itemView);
        return holder;
    }

    /**
     * Row holder whose constructor registers itself for clicks and clears the long-click listener,
     * so only taps reach the adapter.
     */
    private class ImportPathItemHolder extends WebPathListAdapter.WebPathHolder {
        ImportPathItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(null);
        }

        @Override
        public void onClick(View v) {
            adapterOnClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // For our use case, long click is not
            // required.
            return false;
        }
    }

    /**
     * The parent binding runs first so that the visibility and colour changes below override
     * whatever it set for this row.
     */
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        WebPath data = getItem(position);

        WebPathHolder mHolder = (WebPathHolder) holder;
        TextView fileName = mHolder.mFileName;
        TextView fileSize = mHolder.mFileAttrib;

        mHolder.mFileAction.setVisibility(View.GONE);
        mHolder.mFileAction.setClickable(false);

        mHolder.mDownloadCancel.setVisibility(View.GONE);
        mHolder.mDownloadCancel.setClickable(false);

        // Files are shown muted, while other entries keep the colours from the parent binding.
        if (data.isFile()) {
            fileSize.setTextColor(ContextCompat.getColor(mContext, R.color.muted));
            fileName.setTextColor(ContextCompat.getColor(mContext, R.color.muted));
        }
    }
}
