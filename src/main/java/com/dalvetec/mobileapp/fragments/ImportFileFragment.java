/*
 * Folder browser for choosing where imported files go. Each instance lists one folder, whose sync
 * id is passed as "param1", through ImportFileListAdapter. Tapping a subfolder stacks a new
 * instance for that folder, carrying the same listener and home id. The bottom toolbar either
 * reports the current folder to SaveToSyncOnFolderSelectionListener or cancels. Both paths restore
 * the footer, reset the home id, pop the back stack to the entry named by homeFragmentIdentifier,
 * and then call onBackPressed.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.activities.ImportFileActivity;
import com.dalvetec.mobileapp.adapters.ImportFileListAdapter;
import com.dalvetec.mobileapp.adapters.WebPathListAdapter;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.SortUtils;

/**
 * Lets the user pick the destination folder for imported files.
 */
public class ImportFileFragment extends FilesFragment implements AdapterClickListener {
    /**
     * Callbacks to whoever opened the browser: the chosen folder, footer visibility and clearing
     * of its stored home id.
     */
    public interface SaveToSyncOnFolderSelectionListener{
        void onFolderSelection(long parentSyncId, String selectedFolderTitle);
        void setFooterVisibility(boolean visible);
        void resetHomeID();
    }

    private String TAG = getClass().getSimpleName();

    private SaveToSyncOnFolderSelectionListener listener;
    int homeFragmentIdentifier;  //to control the back button behavior in activity


    /**
     * Stores the folder's sync id under the "param1" argument key, so it survives fragment
     * recreation.
     */
    public static ImportFileFragment newInstance(long syncPid) {
        ImportFileFragment fragment = new ImportFileFragment();
        Bundle args = new Bundle();
        args.putLong("param1", syncPid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public WebPathListAdapter getAdapter() {
        // Fixes the where-clause value before the adapter is built, so every nested instance lists
        // with the same filter.
        mWhereClause = 16;
        mAdapter = new ImportFileListAdapter(getContext(), mSyncPid, mWhereClause, mOrderClause, this);
        mAdapter.setHasStableIds(true);
        mAdapter.setmShowNotification(0);
        // The shared data observer is registered on each newly built adapter.
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        return mAdapter;
    }

    public void setHomeFragmentIdentifier(int identifier)
    {
        this.homeFragmentIdentifier = identifier;
    }
    public void setmOnFolderSelectionListener(SaveToSyncOnFolderSelectionListener listener)
    {
            this.listener = listener;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.importexport, menu);
        SortUtils.createSortedSelection(menu, mOrderClause);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The up arrow is updated in both onCreateView and onResume, and it is hidden at the root
        // and vault folders.
        mActionBar.setDisplayHomeAsUpEnabled(!shouldHideBackButton());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mActionBar.setDisplayHomeAsUpEnabled(!shouldHideBackButton());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the bottom toolbar that holds the cancel and select-folder buttons.
        Toolbar toolbar = view.findViewById(R.id.filelist_toolbar_bottom);
        toolbar.setVisibility(View.VISIBLE);

        Button mCancel = (Button) view.findViewById(R.id.filelist_cancel_share);
        mCancel.setOnClickListener(cancelCopyListener);

        Button mSelectFolder = (Button) view.findViewById(R.id.file_list_selectfolder);
        mSelectFolder.setOnClickListener(performChooseListener);
        mSelectFolder.setEnabled(true);
    }

    private View.OnClickListener cancelCopyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The listener is optional; without one, cancelling only navigates back.
            if (listener!= null) {
                listener.setFooterVisibility(true);
                listener.resetHomeID();
            }
                // popBackStack with flags 0 pops every entry above the home entry but keeps that
                // entry; the following onBackPressed then removes it. Example: after three folder
                // taps, the three nested entries go first, then the home entry.
                fm.popBackStack(homeFragmentIdentifier, 0);
            getActivity().onBackPressed();
        }
    };

    private View.OnClickListener performChooseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Reports the sync id and page title of the folder being shown before the stack is
                // unwound.
                listener.onFolderSelection(mSyncPid, mAdapter.getPageTitle());
                listener.setFooterVisibility(true);
                listener.resetHomeID();
            }

            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack(homeFragmentIdentifier, 0);
            getActivity().onBackPressed();
        }
    };

    /**
     * True when the listed folder is the user's root or vault sync id, the two top-level folders
     * with nothing to go up to.
     */
    private boolean shouldHideBackButton() {
        return (mSyncPid == mUserConf.getRootSyncId() ||
                mSyncPid == mUserConf.getVaultSyncId());
    }

    @Override
    public void itemClicked(View view, int position) {
        Log.d(TAG, "Click webpath item " + position);
        WebPath webPath = mAdapter.getItem(position);

        // Folders open a nested instance; a tap on a file is only logged.
        if (!webPath.isFile()) {
            // An ImportFileActivity host is told the new current folder before the nested fragment
            // is shown.
            if(getActivity() instanceof ImportFileActivity){
                ((ImportFileActivity) getActivity()).setCwd(webPath);
            }
            //the ImportFileFragment is dynamically created on every folder click
            //and stacked onto the parent fragment
            ImportFileFragment fragment = ImportFileFragment.newInstance(webPath.getSyncId());
            // Every nested instance keeps the same home id and listener, so select or cancel at
            // any depth unwinds to the same entry.
            fragment.setHomeFragmentIdentifier(homeFragmentIdentifier);
            fragment.setmOnFolderSelectionListener(listener);
            getFragManager().beginTransaction()
                    .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                    .replace(R.id.importfile_frame, fragment, "current_fragment")
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
        } else
        {
            Log.d(TAG, "Unknown click in files fragment list click");
        }
    }

}
