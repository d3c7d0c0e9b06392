/*
 * Lists the upload tasks held by the SyncUploadManager singleton and lets the user restart or
 * clear failed ones from the options menu. onCreateView inflates the list layout and grabs the
 * action bar and swipe container. onViewCreated then builds the RecyclerView through renderList,
 * and onResume swaps in a fresh adapter. Every adapter comes from getAdapter, which registers the
 * FileSetChanged observer, so a full data-set change re-runs updateEmptyView and toggles the empty
 * placeholder. Tapping an item's action icon maps the list position onto running tasks first and
 * error tasks after them, then opens a bottom sheet for that task's file.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.NetworkTasks.SyncUploadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.adapters.UploadManagerAdapter;
import com.dalvetec.mobileapp.fragments.bottomsheet.UploadManagerBottomSheetFragment;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.widgets.DividerItemDecoration;

import io.sentry.android.core.SentryLogcatAdapter;

public class UploadManagerFragment extends BaseFragment implements AdapterClickListener {

    static final String ARG_PID = "param1";
    private ActionBar mActionBar;
    long rootsyncid;
    private String TAG = this.getClass().getSimpleName();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private UploadManagerAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * One observer is shared by every adapter that getAdapter creates. Only its onChanged reacts,
     * so the empty view follows notifyDataSetChanged calls but not item-range notifications.
     */
    RecyclerView.AdapterDataObserver mAdapterDataObserver = new FileSetChanged();

    /**
     * Pulling to refresh triggers no reload; the listener only clears the refreshing indicator at
     * once.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mSwipeContainer.setRefreshing(false);
        }
    };

    public static UploadManagerFragment newInstance() {
        UploadManagerFragment fragment = new UploadManagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the restart and clear error
        // actions do not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.uploadmanager_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_restart_errors:
                // add to running tasks and remove from errors
                SyncUploadManager.getInstance().restartAllErrorTasks();
                // The manager's lists changed underneath the adapter, so a full refresh is needed.
                // The refresh also fires FileSetChanged, which updates the empty view.
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.action_cancel_errors:
                // remove from errors
                SyncUploadManager.getInstance().clearAllErrorTasks();
                mAdapter.notifyDataSetChanged();
                break;
        }

        // True is returned for every item, including ids not handled here, so the selection always
        // counts as consumed.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume UploadManager frag ");
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null)
            fab.setVisibility(View.GONE);

        // mRecyclerView is set only after renderList has run in onViewCreated. On the first
        // resume, this replaces the adapter that renderList just installed.
        if (mRecyclerView != null){
            Log.d(TAG, "mRecyclerView adapter is being reconfigured");
            mAdapter = getAdapter();
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        renderList(view);
        if (mActionBar != null) {
            mActionBar.setTitle("Manage Uploads");
        }
        getActivity();

    }


    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup group, Bundle savedInstance) {
        View view = inflator.inflate(R.layout.fragment_files_list, group, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The cast requires the host to be an AppCompatActivity. The action bar itself may still
        // be null, and onViewCreated checks for that.
        mActionBar = activity.getSupportActionBar();
        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(mRefreshListener);
        return view;
    }

    //HELPERS

    private void renderList(View view) {
        Context c = getContext();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pathlist);
        mLayoutManager = new WrapContentLinearLayoutManager(c);
        ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = getAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Fixed size tells RecyclerView that adapter changes never alter its own dimensions, so it
        // can skip a full layout pass when the content changes.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        DividerItemDecoration divider = new DividerItemDecoration(c);
        mRecyclerView.addItemDecoration(divider);
        // With no item animator, notifyDataSetChanged redraws rows without change animations.
        mRecyclerView.setItemAnimator(null);
        // This call sets the initial state; later updates arrive through FileSetChanged.
        updateEmptyView();
    }

    private void updateEmptyView() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // Posting to the UI thread lets the observer call this from any thread. getView and the
        // adapter are checked again inside the runnable because the view may be gone by the time
        // it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if (view == null) {
                    SentryLogcatAdapter.e(TAG, "View is NULL, not going to update view");
                    return;
                }
                View emptyview = view.findViewById(R.id.upload_manager_empty);
                if (emptyview == null || mAdapter == null) {
                    SentryLogcatAdapter.e(TAG, "Some values are NULL, not going to update view");
                    return;
                }

                // Zero items shows the upload_manager_empty placeholder; one or more hides it.
                if (mAdapter != null && mAdapter.getItemCount() == 0) {
                    emptyview.setVisibility(View.VISIBLE);
                } else {
                    emptyview.setVisibility(View.GONE);
                }
            }
        });
    }




    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause updateView ");
    }

    /**
     * Besides returning the new adapter, this replaces mAdapter as a side effect, so a caller that
     * assigns the result gets the same object.
     */
    UploadManagerAdapter getAdapter(){
        // a fresh adapter is observed so the empty view follows data set changes
        mAdapter = new UploadManagerAdapter(getContext(), this);
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        return mAdapter;
    }

    @Override
    public void itemClicked(View view, int position) {
        if (view.getId() == R.id.fileaction) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            int runningTasks = SyncUploadManager.getInstance().getRunningCount();
            SyncUploadTask task;
            String id;
            // Positions below the running count index running tasks, and the rest index the error
            // list. For example, with 3 running tasks, position 4 gives errPos 1, the second error
            // task.
            if (position < runningTasks) {
                task = SyncUploadManager.getInstance().getRunningTask(position);
            } else {
                int errPos = position - runningTasks;
                task = SyncUploadManager.getInstance().getErrorTask(errPos);
            }
            UploadManagerBottomSheetFragment bottomSheetDialogFragment;

            // A missing task still opens the sheet, with an empty file id.
            if (task == null) {
                bottomSheetDialogFragment = UploadManagerBottomSheetFragment.newInstance("");
            } else {
                id = task.getRealFile();
                bottomSheetDialogFragment = UploadManagerBottomSheetFragment.newInstance(id);
            }
            bottomSheetDialogFragment.show(fm, "fragment_path_action");
        }
    }


    private class FileSetChanged extends RecyclerView.AdapterDataObserver {

        FileSetChanged() {
        }

        @Override
        public void onChanged() {
            if (mAdapter != null) {
                updateEmptyView();
            }
        }
    }
}
