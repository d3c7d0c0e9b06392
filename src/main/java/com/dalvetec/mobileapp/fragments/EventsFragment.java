/*
 * Builds a paged event list on a swipe-refresh RecyclerView. A fresh EventsListAdapter is made
 * when the view is created and again on every pull, and mAdapter always points at the latest one,
 * so the scroll listener, the menu and the click handler all work with the same adapter. Scrolling
 * near the end asks that adapter for more rows, and the options menu switches its view mode. A tap
 * goes to a bottom sheet, a detail list, a download dialog or a folder listing, chosen by the
 * tapped view and the event's item count. New screens replace content_frame and go on the back
 * stack, so Back returns to this feed.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.adapters.EventsListAdapter;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.bottomsheet.EventActionBottomSheetFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.Event;
import com.dalvetec.mobileapp.widgets.DividerItemDecoration;

import org.json.JSONException;

/**
 * The events feed (Recents): what happened to the account's files, newest first, in pages through
 * EventsListAdapter. A row with several items opens them in EventDetailFragment; a row of one item
 * opens its file or folder once the engine says it is still there; a file row's action button
 * offers its folder (EventActionBottomSheetFragment). Pull to refresh starts the feed again.
 */
public class EventsFragment extends BaseFragment implements AdapterClickListener {
    private String TAG = this.getClass().getSimpleName();
    private SwipeRefreshLayout mSwipeContainer;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Package-private and replaced each time getAdapter runs. The scroll listener reads it on
     * every scroll, so after a pull it already talks to the new adapter.
     */
    EventsListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, this fragment's onCreateOptionsMenu and onOptionsItemSelected are
        // never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files_list, container, false);
        // Expects the host to be an AppCompatActivity; any other host makes this cast throw.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.title_fragment_events);
        mSwipeContainer = view.findViewById(R.id.swipeContainer);
        // A pull builds a new adapter rather than reloading the old one. The feed therefore starts
        // again from its first page, and the pages loaded earlier are dropped.
        mSwipeContainer.setOnRefreshListener(() -> mRecyclerView.setAdapter(getAdapter()));
        mRecyclerView = view.findViewById(R.id.pathlist);
        // Kept in a field because the scroll listener needs findLastCompletelyVisibleItemPosition
        // from this exact manager.
        mLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mRecyclerView.setAdapter(getAdapter());
        // Within 5 rows of the end, the next older page is asked for; the adapter drops the call
        // while a page is on its way.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 40 rows loaded and row 35 the last fully shown, 35 + 5 >= 40 asks
                // for more, but at row 30 it does not. When no row is fully visible the position
                // is -1, so a list of 4 rows or fewer still triggers.
                if (mLayoutManager.findLastCompletelyVisibleItemPosition() + 5 >= mAdapter.getItemCount()) mAdapter.refreshList();
            }
        });
        return view;
    }

    EventsListAdapter getAdapter() {
        // The spinner is switched on before the adapter exists. This fragment never switches it
        // off; the container is handed to the adapter instead.
        mSwipeContainer.setRefreshing(true);
        mAdapter = new EventsListAdapter(getContext(), this, mSwipeContainer);
        // Stable ids have to be set before the adapter is attached to the RecyclerView, which is
        // why this happens here rather than after setAdapter.
        mAdapter.setHasStableIds(true);
        return mAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Of the shared main menu only the two event views apply here.
        inflater.inflate(R.menu.main, menu);
        for (int id : new int[] {R.id.action_photogallery_open, R.id.action_filelist_open, R.id.action_offline_open,
                R.id.action_sort_name, R.id.action_sort_date}) {
            menu.findItem(id).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the two event views goes on to the base class.
        if (item.getItemId() != R.id.action_event_all && item.getItemId() != R.id.action_event_noedit) {
            return super.onOptionsItemSelected(item);
        }
        // action_event_all maps to mode 0 and action_event_noedit to mode 1. The whole list is
        // redrawn afterwards.
        mAdapter.setViewMode(item.getItemId() == R.id.action_event_all ? 0 : 1);
        mAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void itemClicked(View view, int position) {
        Event event = mAdapter.getItem(position);
        // The row's action button takes precedence over a tap on the row itself. The sheet is
        // given the event's ids, item count, name, icon and section name.
        if (view.getId() == R.id.fileaction) {
            EventActionBottomSheetFragment.newInstance(event.getsyncID(), event.getPathitemCount(), event.getsyncPID(),
                    event.getfilename(), event.geticonID(), event.getdateSectionName()).show(getParentFragmentManager(), "event_action");
        } else if (event.getPathitemCount() > 1) {
            show(EventDetailFragment.newInstance(event.getID(), event.getPathitemCount(), event.getsyncPID()));
        } else {
            // Starts false, so a failed check counts as unavailable and only the toast is shown.
            boolean available = false;
            try {
                // Asks the engine whether the single item (syncID under syncPID) is still there
                // before acting on it.
                available = NativeApi.eventCheckAvailable(event.getsyncID(), event.getsyncPID());
            } catch (JSONException e) {
                SyncApplication.logwrite(TAG, "Failed to check the event's item " + event.getsyncID());
            }
            if (!available) {
                Toast.makeText(getContext(), getString(R.string.dialog_download_unavailable_single_msg, event.getfilename()),
                        Toast.LENGTH_SHORT).show();
            } else if (event.isFile()) {
                // A file is downloaded first and opened once the download completes.
                DialogDownloadFragment.newInstance(event, DownloadCompleteAction.ONCOMPLETE_OPEN).show(getParentFragmentManager(), "dlgdownload");
            } else {
                // A folder opens as its own listing, keyed by its sync ID.
                show(FilesFragment.newInstance(event.getsyncID()));
            }
        }
    }

    private void show(Fragment fragment) {
        // Each screen replaces content_frame under the tag current_fragment and is recorded on the
        // back stack under its class name, so Back restores the feed.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(R.id.content_frame, fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }
}
