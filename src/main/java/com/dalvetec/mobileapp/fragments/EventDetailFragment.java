/*
 * Shows the items of one event in a RecyclerView with pull-to-refresh, asking the adapter for more
 * rows as the user nears the end. newInstance stores the event id, item count and path id as
 * arguments, and onCreate reads them back. onCreateView inflates the layout and wires the swipe
 * container. onViewCreated then builds the layout manager and adapter, attaches the load-more
 * scroll listener and titles the action bar from NativeApi path info. Tapping a row checks
 * availability, then opens a download dialog for files or replaces the content frame with a
 * FilesFragment for other entries; the spinner started in getAdapter is stopped by refreshList.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.adapters.EventDetailAdapter;
import com.dalvetec.mobileapp.callbacks.WatchListCallback;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.Event;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.widgets.DividerItemDecoration;

import org.json.JSONException;

public class EventDetailFragment extends BaseFragment implements
AdapterClickListener, WatchListCallback.WatchListener
{
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Values for mViewType; onViewCreated renders a grid only for VIEW_GRID and a list for
     * anything else.
     */
    private final int VIEW_LIST = 0;
    private final int VIEW_GRID = 1;

    // ARG keys for fragment parameters
    static final String ARG_EVENTID = "param1";
    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same constant, or
     * onCreate reads back defaults.
     */
    static final String ARG_EVENTCOUNT = "param2";
    static final String ARG_EVENTPID = "param3";

    // The fragment initialization parameter values
    private String mEventid;        // the event id whose attachments this fragment will display
    /**
     * Upper bound for paging: the scroll listener asks for more only while the adapter holds fewer
     * items than this, so a value of 0 never pages.
     */
    private long mItemCount;        // total number of items available for loading
    /**
     * Passed to NativeApi.fileprovidergetpathinfo in onViewCreated to build the action bar title.
     */
    private long mEventPid;         // the event's path id
    private int mViewType;          // which type of view are we currently using - list or grid

    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Shared by both render paths and by the scroll listener, which casts it to
     * LinearLayoutManager; the cast also holds for the grid, because GridLayoutManager extends
     * LinearLayoutManager.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Taken from the host activity in onCreateView and cleared in onDestroyView; the title is set
     * only while it is non-null.
     */
    private ActionBar mActionBar;

    /**
     * Call {@link com.dalvetec.mobileapp.adapters.EventDetailAdapter#reset()} when the fragment is paused
     *
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (mAdapter != null) {
            mAdapter.reset();
        }
        Log.d(TAG, "onPause updateView ");
    }

    /**
     * Watch-list callback: whatever the counts, it only stops the refresh spinner, and it
     * dereferences mSwipeContainer, which exists only between onCreateView and onDestroyView.
     */
    @Override
    public void updateView(int currentEvents, int queuedEvents) {
        refreshList();
    }

    private void preloadAndWatch() {
        Log.d(TAG, "preloadandWatch finished");
    }

    /**
     * Factory method to create new instances of {@code EventDetailFragment}.
     * @param param1 the event id.
     * @param param2 the total item count.
     * @param param3 the event's path id.
     * @return A new instance of fragment EventDetailFragment.
     */
    public static EventDetailFragment newInstance(String param1, long param2, long param3)
    {
        // Values go into the arguments Bundle rather than into fields, so the framework hands them
        // back when it recreates the fragment; onCreate reads them.
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EVENTID, param1);
        args.putLong(ARG_EVENTCOUNT, param2);
        args.putLong(ARG_EVENTPID, param3);
        fragment.setArguments(args);
        return fragment;
    }

    public EventDetailFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: a null event id, and an item count of
        // 0, which disables paging.
        if (getArguments() != null)
        {
            mEventid = getArguments().getString(ARG_EVENTID);
            mItemCount = getArguments().getLong(ARG_EVENTCOUNT);
            mEventPid = getArguments().getLong(ARG_EVENTPID);
        }


        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        // Reports every item as handled, so the selection is not passed on to other handlers.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the shared main menu and hides the seven actions looked up below.
        inflater.inflate(R.menu.main, menu);

        MenuItem altDownloadView = menu.findItem(R.id.action_photogallery_open);
        MenuItem sortDate = menu.findItem(R.id.action_sort_date);
        MenuItem sortName = menu.findItem(R.id.action_sort_name);
        MenuItem altOfflineView = menu.findItem(R.id.action_offline_open);
        MenuItem alleventsview = menu.findItem(R.id.action_event_all);
        MenuItem noeditview = menu.findItem(R.id.action_event_noedit);
        MenuItem altfilelistview = menu.findItem(R.id.action_filelist_open);

        alleventsview.setVisible(false);
        noeditview.setVisible(false);
        altDownloadView.setVisible(false);
        sortDate.setVisible(false);
        sortName.setVisible(false);
        altOfflineView.setVisible(false);
        altfilelistview.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(TAG, "onResume FilesFragment updateView ");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Either path sets mRecyclerView and mAdapter, which the next line and the scroll listener
        // need; both go through getAdapter, which uses mSwipeContainer from onCreateView.
        if (mViewType == VIEW_GRID) {
            renderGrid(view);
        } else {
            renderList(view);
        }
        mRecyclerView.addOnScrollListener(mLoadmoreListener);

        getActivity();
        if (mActionBar != null)
        {
            try
            {

                // WebPath is built from JSON path info; an empty name or a JSONException both fall
                // back to the generic title. Example: a name of Photos gives the title Events in
                // "Photos".
                WebPath webpath = new WebPath(NativeApi.fileprovidergetpathinfo(mEventPid));
                if (webpath.getName().equalsIgnoreCase(""))
                {
                    mActionBar.setTitle("Event Details");
                }
                else {
                    mActionBar.setTitle("Events in \"" + webpath.getName() + "\"");
                }
            }
            catch (JSONException ex)
            {
                // couldn't read provider path information
                mActionBar.setTitle("Event Details");
            }
        }
    }

    private void renderList(View view) {
        // Only the list path adds the divider decoration; the grid has none.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pathlist);
        mLayoutManager = new WrapContentLinearLayoutManager(getContext());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        mAdapter = getAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setDrawingCacheEnabled(true);
        // Keeps up to 20 off-screen item views bound, so short scrolls back do not rebind them.
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getContext());
        mRecyclerView.addItemDecoration(itemDecor);
    }

    private void renderGrid(View view) {

        // Column count comes from an integer resource, so it can differ by device configuration.
        int span = getResources().getInteger(R.integer.image_grid_count);
        mLayoutManager = new GridLayoutManager(getContext(), span);
        ((GridLayoutManager) mLayoutManager).setSpanCount(span);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pathlist);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = getAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_files_list, container, false);
        // The host must be an AppCompatActivity; any other host throws ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        mActionBar = activity.getSupportActionBar();

        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh only calls refreshList, which hides the spinner again.
        mSwipeContainer.setOnRefreshListener(mRefreshListener);
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
        android.R.color.holo_green_light,
        android.R.color.holo_orange_light,
        android.R.color.holo_red_light);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (mSwipeContainer != null)
        {
            mSwipeContainer = null;
        }

        mRecyclerView = null;

        if (mAdapter != null)
        {
            // Unregistering before dropping the reference keeps the shared observer off the old
            // adapter; getAdapter registers it on each new one.
            mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
            mAdapter = null;
        }

        mLayoutManager = null;

        mActionBar = null;
    }

    /*****************************************************************************
     * Click Event handling for fragment
     *
     ******************************************************************************/

    @Override
    public void itemClicked(View view, int position)
    {
        Event event = mAdapter.getItem(position);

        // A tap on the row's action view only logs; any other tap opens the entry.
        if (view.getId() == R.id.fileaction)
        {
            Log.d(TAG, "event item action clicked " + event.getfilename());
        }
        else
        {
            // Starts false, so a JSONException from the availability check counts as unavailable
            // and shows the toast.
            boolean available = false;
            try
            {
                available = NativeApi.eventCheckAvailable(event.getsyncID(), event.getsyncPID());
            }
            catch (JSONException ex)
            {
            }
            if (!available)
            {
                //Unavailable
                Toast.makeText(getContext(),
                String.format(getString(R.string.dialog_download_unavailable_single_msg), event.getfilename()),
                Toast.LENGTH_SHORT).show();
            }
            else if (event.isFile())
            {
                // Files go through a download dialog that opens the file once the download
                // completes.
                DialogDownloadFragment dialog = DialogDownloadFragment.newInstance(event, DownloadCompleteAction.ONCOMPLETE_OPEN);
                dialog.show(getFragManager(), "dlgdownload");
            }
            else
            {
                // A non-file entry opens a FilesFragment for its sync id in place of this one;
                // adding the transaction to the back stack lets Back return to this list.
                FilesFragment frag = FilesFragment.newInstance(event.getsyncID());

                getFragManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.frag_enter,
                R.anim.frag_exit,
                R.anim.frag_pop_enter,
                R.anim.frag_pop_exit)
                .replace(R.id.content_frame, frag, "current_fragment")
                .addToBackStack(frag.getClass().getSimpleName())
                .commit();
                Log.d(TAG, "Unknown click in files fragment list click");
            }
        }
    }

    /**
     * Adapter for the recycler view
     *
     */
    EventDetailAdapter mAdapter;

    /**
     * Shows the spinner, then builds a new adapter for mEventid with the same swipe container and
     * registers the data observer. Must run after onCreateView, because mSwipeContainer is
     * dereferenced first.
     */
    EventDetailAdapter getAdapter()
    {
        mSwipeContainer.setRefreshing(true);

        mAdapter = new EventDetailAdapter(getContext(), this, mSwipeContainer, mEventid);
        // This setting should help recyclerview be faster when we change the data
        mAdapter.setHasStableIds(true);
        // responds when our data has changed
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);

        return mAdapter;
    }

    /**
     * One observer instance, so onDestroyView can unregister exactly what getAdapter registered.
     */
    RecyclerView.AdapterDataObserver mAdapterDataObserver = new FileSetChanged();
    private class FileSetChanged extends RecyclerView.AdapterDataObserver
    {
        /**
         * Fires on whole-data change notifications and resets the adapter; the other change
         * callbacks keep the base behavior.
         */
        @Override
        public void onChanged()
        {
            if (mAdapter != null)
            {
                mAdapter.reset();
            }
        }
    }

    private void refreshList()
    {
        mSwipeContainer.setRefreshing(false);
    }

    SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            refreshList();
        }
    };

    RecyclerView.OnScrollListener mLoadmoreListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
            // Nothing to do here
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {

            super.onScrolled(recyclerView, dx, dy);
            if (mAdapter != null)
            {
                int totalItemCount = mAdapter.getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) mLayoutManager).findLastCompletelyVisibleItemPosition();

                // When we are X more rows away from the end refresh again to show more items
                final int buffer = 5;
                // Example: mItemCount 100, 40 items loaded, last fully visible position 36: 36 + 5
                // = 41 >= 40 and 40 < 100, so the adapter is asked for more. At 100 items no
                // further request is made. With no fully visible item the position is -1, and -1 +
                // 5 = 4 passes only when there are 4 items or fewer.
                boolean endHasBeenReached = (lastVisibleItem + buffer) >= totalItemCount;
                if (totalItemCount < mItemCount && endHasBeenReached)
                {
                    mAdapter.refreshList();
                }
            }
        }
    };

    /**
     * Tries the fragment's own manager first, then the activity's support manager, then the
     * context when it is an activity. Returns null when none is found; callers use the result
     * directly.
     */
    FragmentManager getFragManager()
    {
        FragmentManager fm = getFragmentManager();

        if (fm == null)
        {
            if (getActivity() != null)
            {
                fm = getActivity().getSupportFragmentManager();
            }
            else if (getContext() != null)
            {
                try
                {
                    // The cast is tried directly; after a ClassCastException it is retried only
                    // when the context really is an AppCompatActivity.
                    fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                }
                catch (ClassCastException ex)
                {
                    if (getContext() instanceof AppCompatActivity)
                    {
                        Log.d(TAG, "in catch");
                        fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                    }
                }
            }
            else
            {
                if (getContext() instanceof AppCompatActivity)
                {
                    fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                }
                else
                {
                    Log.d(TAG, "Unable to get a fragment manager!!");
                    Log.d(TAG, "Unable to get a fragment manager!!");
                    Log.d(TAG, "Unable to get a fragment manager!!");
                }
            }
        }

        if (fm == null)
        {
            Log.d(TAG, "FM is null, we're going to crash");
        }

        return fm;
    }
}
