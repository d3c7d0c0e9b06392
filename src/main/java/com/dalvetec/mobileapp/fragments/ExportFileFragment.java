/*
 * Reuses FilesFragment's list screen for the export picker, swapping in ExportFileListAdapter, the
 * importexport menu and its own tap handling. Each folder level is a new instance placed in
 * exportfile_frame and put on the back stack, so Back climbs up one level. Tapping a file hands it
 * to the download dialog, whose completion action exports it.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.adapters.ExportFileListAdapter;
import com.dalvetec.mobileapp.adapters.WebPathListAdapter;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.SortUtils;

/**
 * Lets the user pick a file to hand to the app that asked for one: a folder opens a new level, a
 * file is downloaded and the host activity returns it.
 */
public class ExportFileFragment extends FilesFragment {

    public static ExportFileFragment newInstance(long syncPid) {
        ExportFileFragment fragment = new ExportFileFragment();
        Bundle args = new Bundle();
        // Uses the same key as FilesFragment's ARG_PID, so the inherited onCreate reads the folder
        // id from it. The grid and starred flags are never written, so their getBoolean calls read
        // false.
        args.putLong("param1", syncPid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public WebPathListAdapter getAdapter() {
        mAdapter = new ExportFileListAdapter(getContext(), mSyncPid, mWhereClause, mOrderClause, this);
        mAdapter.setHasStableIds(true);
        mAdapter.setmShowNotification(0);
        // The same observer as the base list, so every data change resets this adapter's counts as
        // well.
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        return mAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.importexport, menu);
        // There is no super call, so only the import/export menu appears, with the current order
        // passed to SortUtils.
        SortUtils.createSortedSelection(menu, mOrderClause);
    }

    @Override
    public void itemClicked(View view, int position) {
        WebPath webPath = mAdapter.getItem(position);
        if (webPath.isFile()) {
            // A file ends the walk; once it is downloaded, ONCOMPLETE_EXPORT delivers it.
            DialogDownloadFragment.newInstance(webPath, DownloadCompleteAction.ONCOMPLETE_EXPORT).show(getFragManager(), "dlgdownload");
            return;
        }
        // When the host tracks the current folder, it is told of the new one before the next level
        // opens.
        if (getActivity() instanceof CwdHelper) {
            ((CwdHelper) getActivity()).setCwd(webPath);
        }
        // The next level is another picker rather than a plain FilesFragment, so its taps keep
        // exporting.
        ExportFileFragment fragment = newInstance(webPath.getSyncId());
        getFragManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(R.id.exportfile_frame, fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }
}
