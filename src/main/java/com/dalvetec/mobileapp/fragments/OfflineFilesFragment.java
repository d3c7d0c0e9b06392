/*
 * Builds the list once in onCreateView with OfflinePathListAdapter and an empty-state view, and
 * sets the title from the adapter on every resume. A tap shows OfflineActionSheetFragment in the
 * child fragment manager after handing it this fragment. The sheet reports back through
 * OfflineFilesFragmentRefresh, which reloads the adapter and checks the empty state again.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.adapters.OfflinePathListAdapter;
import com.dalvetec.mobileapp.fragments.bottomsheet.OfflineActionSheetFragment;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.interfaces.OfflineFilesFragmentRefreshListener;
import com.dalvetec.mobileapp.utils.Utils;

/**
 * Lists the files and folders kept offline. A row opens the offline action sheet, which asks this
 * list to reload after a removal; an empty list shows the empty (or, while folders load, loading) state.
 */
public class OfflineFilesFragment extends BaseFragment implements AdapterClickListener, OfflineFilesFragmentRefreshListener {
    static final String ARG_PID = "param1";

    private OfflinePathListAdapter mAdapter;
    private View mEmpty;

    public static OfflineFilesFragment newInstance(long rootSyncId) {
        OfflineFilesFragment fragment = new OfflineFilesFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PID, rootSyncId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.part_offline_path_list_item, container, false);
        mEmpty = view.findViewById(R.id.offline_empty);
        // The adapter posts its folder-progress refreshes through MainActivity, so it gets the activity.
        mAdapter = new OfflinePathListAdapter(getActivity(), 0, Utils.getOrderFlag(getContext()), this);
        RecyclerView list = view.findViewById(R.id.pathlist);
        list.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        list.setAdapter(mAdapter);
        // Runs once the adapter exists. It runs again only after a refresh from the sheet, not on
        // resume.
        updateEmpty();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(mAdapter.getPageTitle());
    }

    /**
     * The title switches to the loading text while FolderOfflineManagerFactory reports an initial
     * load. The empty view itself shows only when there are zero rows.
     */
    private void updateEmpty() {
        ((TextView) mEmpty.findViewById(R.id.offline_empty_title)).setText(FolderOfflineManagerFactory.getInstance().isInitialLoading()
                ? R.string.offline_loading_title : R.string.offline_empty_title);
        mEmpty.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void itemClicked(View v, int position) {
        // Shown as a child so the sheet finds this list as its parent and can ask it to reload.
        OfflineActionSheetFragment sheet = OfflineActionSheetFragment.newInstance(mAdapter.getItem(position));
        sheet.onAttachToParentFragment(this);
        sheet.show(getChildFragmentManager(), "offline_action");
    }

    @Override
    public void OfflineFilesFragmentRefresh() {
        // Reloads the data first, then redraws, then checks the empty state against the new count.
        mAdapter.refreshList();
        mAdapter.notifyDataSetChanged();
        updateEmpty();
    }
}
