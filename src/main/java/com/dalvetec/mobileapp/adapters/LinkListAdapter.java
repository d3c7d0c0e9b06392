/*
 * Shows link items in a RecyclerView, one row per item with its icon, its name, a pluralised
 * download count and a warning icon when LinkActions reports it disabled. Taps on a row and on its
 * action icon both go through the holder to the listener supplied at construction, along with the
 * row's layout position. swapData sorts an incoming list by name or by newest usertime, following
 * the sort mode fixed in the constructor, then copies it into the held list and notifies. sort
 * reorders the held list in place without notifying. Item IDs are stable and come from each item's
 * sync id.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.LinkListItem;
import com.dalvetec.mobileapp.utils.LinkActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LinkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private String TAG = getClass().getSimpleName();

    /**
     * Sort mode values; any value other than SORT_NAME is treated as date order, newest first.
     */
    public static final int SORT_NAME = 0;
    public static final int SORT_DATE = 1;

    private Context mContext;
    private ArrayList<LinkListItem> mLinks;
    /**
     * Set only in the constructor and read only by swapData; sort(int) takes its own mode and
     * leaves this unchanged.
     */
    private int mSort;
    private LinkListItemClickListener mListener;

    public interface LinkListItemClickListener {
        void itemClicked(View v, int pos);
    }

    public LinkListAdapter(Context context, ArrayList<LinkListItem> links, int sort, LinkListItemClickListener listener) {
        mContext = context;
        mLinks = links;
        mSort = sort;
        mListener = listener;
        // Stable IDs let RecyclerView keep rows matched across notifyDataSetChanged, and they rely
        // on getItemId returning a distinct sync id per item.
        setHasStableIds(true);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_linklist, parent, false);
        LinkItemHolder holder = new LinkItemHolder(itemView);
        return holder;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LinkListItem item = getItem(position);
        LinkItemHolder mHolder = (LinkItemHolder) holder;

        mHolder.mImg.setImageResource(item.getIconId());
        mHolder.mTitle.setText(item.getName());

        Log.d(TAG, mContext.getResources().getQuantityString(R.plurals.link_downloads, item.getDownloadCount(), item.getDownloadCount()));

        // getQuantityString picks the plural form from the count and also formats the count into
        // the text, so a count of 1 selects the singular entry.
        mHolder.mSummary.setText(mContext.getResources().getQuantityString(R.plurals.link_downloads, item.getDownloadCount(), item.getDownloadCount()));

        // Display a warning icon if the link is flagged.
        if ( (LinkActions.isDisabled(item))) {
            mHolder.mLinkFlagWarning.setVisibility(View.VISIBLE);
        } else {
            mHolder.mLinkFlagWarning.setVisibility(View.GONE);
        }

        // The action icon reuses the holder's click handler, so the listener receives the icon
        // view rather than the row as v.
        mHolder.mLinkAction.setOnClickListener(mHolder);
        mHolder.mLinkAction.setClickable(true);
    }

    public int getItemCount() {
        return mLinks.size();
    }

    public long getItemId(int index) {
        LinkListItem item = getItem(index);
        return item.getSyncId();
    }

    public LinkListItem getItem(int index) {
        return mLinks.get(index);
    }

    public void swapData(ArrayList<LinkListItem> links) {
        if (mSort != SORT_NAME) {
            Collections.sort(links, new Comparator<LinkListItem>() {
                @Override
                public int compare(LinkListItem a, LinkListItem b) {
                    // Newest first: with usertimes 200 and 100, a=200 gives -1 so it sorts ahead,
                    // and equal times give 0.
                    return a.getUsertime() > b.getUsertime() ? -1 : a.getUsertime() < b.getUsertime() ? 1 : 0;
                }
            });
        } else {
            Collections.sort(links, new Comparator<LinkListItem>() {
                @Override
                public int compare(LinkListItem a, LinkListItem b) {
                    // Case-insensitive, so "apple" sorts before "Banana".
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        }


        if (links.isEmpty()) {
            mLinks.clear();
        } else {
            // The contents are copied into the existing list rather than replacing it, so the list
            // passed to the constructor is what changes.
            if (mLinks != null) {
                mLinks.clear();
                mLinks.addAll(links);
            } else {
                mLinks = links;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the same orderings as swapData but on the held list; the displayed order updates only
     * once a notify call follows.
     */
    public void sort(int sort) {
        if (sort != SORT_NAME) {
            Collections.sort(mLinks, new Comparator<LinkListItem>() {
                @Override
                public int compare(LinkListItem a, LinkListItem b) {
                    return a.getUsertime() > b.getUsertime() ? -1 : a.getUsertime() < b.getUsertime() ? 1 : 0;
                }
            });
        } else {
            Collections.sort(mLinks, new Comparator<LinkListItem>() {
                @Override
                public int compare(LinkListItem a, LinkListItem b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        }
    }

    private class LinkItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mImg;
        TextView mTitle;
        TextView mSummary;
        ImageView mLinkAction;
        ImageView mLinkFlagWarning;

        LinkItemHolder(View itemView) {
            super(itemView);

            mImg = (ImageView) itemView.findViewById(R.id.linklist_icon);
            mTitle = (TextView) itemView.findViewById(R.id.linklist_title);
            mSummary = (TextView) itemView.findViewById(R.id.linklist_summary);

            mLinkAction = (ImageView) itemView.findViewById(R.id.linklist_action);
            mLinkFlagWarning = (ImageView) itemView.findViewById(R.id.link_flag_warning);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Clicked on item ");
            mListener.itemClicked(v, getLayoutPosition());
        }
    }
}
