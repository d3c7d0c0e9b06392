/*
 * Reuses WebPathListAdapter's list and binding for picking a file to export. After each bind it
 * hides and disables the download-cancel and action views, and it builds rows with a holder that
 * forwards taps only and does not handle long presses.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;

public class ExportFileListAdapter extends WebPathListAdapter {

    public ExportFileListAdapter(Context context, long pid, int whereClause, int orderClause, AdapterClickListener mlis) {
        super(context, pid, whereClause, orderClause, mlis);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The parent binds first, and the two controls are then hidden so that parent binding
        // cannot show them again.
        super.onBindViewHolder(holder, position);
        WebPathHolder webHolder = (WebPathHolder) holder;
        webHolder.mDownloadCancel.setVisibility(View.GONE);
        webHolder.mDownloadCancel.setClickable(false);
        webHolder.mFileAction.setVisibility(View.GONE);
        webHolder.mFileAction.setClickable(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path_list, parent, false);
        return new ExportPathItemHolder(view);
    }

    private class ExportPathItemHolder extends WebPathListAdapter.WebPathHolder {
        ExportPathItemHolder(View view) {
            super(view);
            // The listener is set again and the parent's long-click listener is removed, so only a
            // plain tap reaches adapterOnClick.
            view.setOnClickListener(this);
            view.setOnLongClickListener(null);
        }

        @Override
        public void onClick(View view) {
            adapterOnClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
