/*
 * Shows keyword search results in a list and reacts to taps on them. The adapter is built in
 * onViewCreated and rebuilt on every onResume, and the fragment registers itself with the
 * MySearchManager singleton so that per-item callbacks can refresh single rows. startSearch hands
 * the keyword and two runnables to the manager, and UI changes from those callbacks reach the main
 * thread through runOnUiThread or RecyclerView.post. Tapping a file either opens the download
 * dialog at once or first refreshes the path on a background thread, while tapping a folder opens
 * MainActivity on it. The manager's result set is cleared when the fragment is destroyed.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SearchManager.MySearchManager;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.adapters.SearchResultAdapter;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.bottomsheet.SearchActionSheetFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.widgets.DividerItemDecoration;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getAdapter passes this fragment to each new SearchResultAdapter to receive row taps, and
 * onResume hands it to the manager to receive pathtoIDcompleted.
 */
public class SearchResultFragment extends Fragment implements AdapterClickListener, MySearchManager.SearchManagerInterface {
    private String TAG = this.getClass().getSimpleName();
    private RecyclerView mRecyclerView;
    private SearchResultAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ActionBar mActionBar;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Declared as a SwipeRefreshLayout, but only its visibility is toggled, by setDBLoadingMsg,
     * while the manager reports its search database is not the latest.
     */
    private SwipeRefreshLayout mDBLoadingMsg;
    /**
     * One observer instance is registered on every adapter getAdapter builds, so a rebuilt adapter
     * resets on onChanged just like the first one.
     */
    RecyclerView.AdapterDataObserver mAdapterDataObserver = new FileSetChanged();

    @Override
    public void itemClicked(View v, int postion) {
        Log.d(TAG, "Search result item is clicked at index" + postion);
        // The adapter position indexes straight into the manager's result list, so row order and
        // the manager's order must match.
        MySearchManager.SearchResultItem searchItem = MySearchManager.getInstance().getSearchResultItem(postion);
        // The action button on a row opens a bottom sheet instead of opening the item; files and
        // folders both reach this check first.
        if (v.getId() == R.id.fileaction) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            String date = "";
            // A date of zero or less leaves the label empty; a positive value is formatted as
            // epoch milliseconds into month abbreviation, day and 24-hour time.
            if (searchItem.getDate() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                date = format.format(searchItem.getDate());
            }
            SearchActionSheetFragment searchActionSheetFragment = SearchActionSheetFragment.newInstance(searchItem.getPid(),
                    searchItem.getFilename(), date);
            searchActionSheetFragment.show(fm, "fragment_path_action");

        } else if (searchItem.isFile()) {
            Log.d(TAG, "File is clicked " + searchItem.getFilename());
            try {
                JSONObject ret = NativeApi.getPathInfo(searchItem.getSyncid());
                //check if file has been downloaded
                final WebPath itemwebpath = new WebPath(ret);
                // A positive date in the path info is taken to mean the file is already cached, so
                // the download dialog opens without a refresh.
                boolean cachedPath = itemwebpath.getDate() > 0;
                if (cachedPath) {
                    DialogDownloadFragment.newInstance(searchItem,
                            DownloadCompleteAction.ONCOMPLETE_OPEN).show(getFragManager(), "dlgdownload");
                } else {
                    // Blocks the screen while the refresh runs; the handler below dismisses it.
                    final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "Loading", "Preparing item...");
                    // A Handler built without a Looper binds to the current thread's looper, and
                    // itemClicked runs on the UI thread after a tap, so handleMessage runs there
                    // too.
                    final Handler handler = new Handler() {
                        //Called when refresh path is completed, open the progress dialog for file downloads
                        @Override
                        public void handleMessage(Message message) {
                            progressDialog.dismiss();
                            // A list detached meanwhile (the screen turned) has no manager to
                            // show the download dialog with.
                            if (!isAdded()) {
                                return;
                            }
                            DialogDownloadFragment.newInstance(searchItem,
                                    DownloadCompleteAction.ONCOMPLETE_OPEN).show(getFragManager(), "dlgdownload");
                        }
                    };
                    // The refresh runs off the UI thread; the message is sent after it even when
                    // it throws JSONException, so the progress dialog is dismissed in that case
                    // too.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                NativeApi.fileproviderRefreshPath(itemwebpath.getSyncId());
                            } catch (JSONException e) {
                            }
                            Message msg = new Message();
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            } catch (JSONException e) {
                // A failure reading the path info lands here before any dialog is shown, so
                // nothing is left on screen.
                SentryLogcatAdapter.e(TAG, "JSONException", e);
            }
        } else {
            // Folders open in MainActivity, which receives the item's sync id under the key pid
            // and a flag saying the request comes from search.
            Log.d(TAG, "Dir is clicked " + searchItem.getFilename());
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra("pid", searchItem.getSyncid());
            intent.putExtra("from_search", true);
            getContext().startActivity(intent);
        }
    }

    /**
     * Get the fragment manager using various alternative ways.
     *
     * @return FragmentManager instance. Null if there's really no way to get it.
     */
    FragmentManager getFragManager() {
        // getFragmentManager returns null once the fragment is detached; the branches below look
        // for an AppCompatActivity host instead.
        FragmentManager fm = getFragmentManager();//just try using this first
        if (fm == null) {
            //try some other stuff
            if (getActivity() != null) {
                fm = getActivity().getSupportFragmentManager();
            } else if (getContext() != null) {
                try {
                    // If the context is not an AppCompatActivity this cast throws and fm stays
                    // null.
                    AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
                    fm = appCompatActivity.getSupportFragmentManager();
                } catch (ClassCastException e) {
                    if (getContext() instanceof AppCompatActivity) {
                        Log.d(TAG, "in catch");
                        AppCompatActivity activity = (AppCompatActivity) getContext();
                        fm = activity.getSupportFragmentManager();
                    }
                }
            } else if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) getContext();
                fm = activity.getSupportFragmentManager();
            } else {
                //bad news if code arrive here
                Log.d(TAG, "Unable to get a fragment manager!!");
                Log.d(TAG, "Unable to get a fragment manager!!");
                Log.d(TAG, "Unable to get a fragment manager!!");
            }
        }
        // Callers such as the download dialog's show pass the result on without checking it.
        if (fm == null) {
            Log.d(TAG, "FM is null, we're going to crash");
        }
        return fm;
    }


    /**
     * The arguments Bundle is empty; the keyword arrives later through startSearch.
     */
    public static SearchResultFragment newInstance() {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host activity that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        // Requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        //setup swipe down to refresh
        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mDBLoadingMsg = (SwipeRefreshLayout) view.findViewById(R.id.loadingdb);

        // A pull-to-refresh only stops the spinner, without searching again or notifying the
        // adapter.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setRefreshingWrapper(false,false);
            }
        });

        // Counts how often the result view is created, in a private preference file and key both
        // named "search_count"; the logged value is the count before this increment, and commit
        // writes synchronously.
        SharedPreferences settings =
                getContext().getSharedPreferences("search_count", Context.MODE_PRIVATE);
        final String count = "search_count";
        int current_count = settings.getInt(count, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(count, current_count + 1);
        editor.commit();
        Log.d(TAG, "search count " + current_count);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is built here because renderList needs the inflated view to find the
        // RecyclerView.
        renderList(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume SearchResult Frag");
        // Registering on every resume makes this instance, not an earlier one, receive
        // pathtoIDcompleted callbacks.
        MySearchManager.getInstance().setmSearchManagerInterface(this);
        // On the first resume after onViewCreated the recycler already exists, so the adapter is
        // replaced right away.
        if (mRecyclerView != null) {//recycler view is created
            Log.d(TAG, "mRecyclerView adapter is being reconfigured");
            // Clearing the pool drops view holders bound by the old adapter before the new one is
            // set.
            mRecyclerView.getRecycledViewPool().clear();
            mAdapter = getAdapter();
            mRecyclerView.setAdapter(mAdapter);
            // The empty message appears only when a keyword was searched and matched nothing; with
            // no keyword the list stays blank without it.
            if (MySearchManager.getInstance().getSearchResultCount() == 0 &&
                    !MySearchManager.getInstance().getCurrentKeyword().isEmpty()) {
                //empty list
                setEmptyMsgView(true);
            }
            setDBLoadingMsg(!MySearchManager.getInstance().getDBisLatest());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Results live in the singleton, so they are wiped here rather than outliving this screen.
        MySearchManager.getInstance().clearSearchResult();
    }

    private void renderList(final View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pathlist);
        // Vertical orientation is set explicitly through a cast to LinearLayoutManager.
        mLayoutManager = new WrapContentLinearLayoutManager(getContext());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = getAdapter();
        mRecyclerView.getRecycledViewPool().clear();

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Fixed size lets the recycler skip re-measuring itself when item content changes.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setDrawingCacheEnabled(true);
        // Keeps up to 20 off-screen rows bound so scrolling back does not rebind them.
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getContext());
        mRecyclerView.addItemDecoration(itemDecor);
    }

    SearchResultAdapter getAdapter() {
        // Each call builds a fresh adapter and stores it in mAdapter, so callers that also assign
        // the return value store the same object.
        mAdapter = new SearchResultAdapter(getContext(), this);
        mAdapter.setHasStableIds(true);//by invoking this we will need to override getItemId() => return a unique incremental id
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver); //listens for file counts changes among other things
        return mAdapter;
    }

    /**
     * Reacts to a full data set change on any adapter it is registered on by resetting the adapter
     * currently held in mAdapter.
     */
    private class FileSetChanged extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            if (mAdapter != null) {
                mAdapter.reset(); //if something is change while user is looking at search result, invalidate the current search result set
                Log.d(TAG, "File set changed is called. Trigger reset.");
            }
        }
    }

    /**
     * Set the visibility of header "empty list msg"
     *
     * @param show if true -> visible; otherwise -> gone
     */
    private  void setEmptyMsgView(final Boolean show) {


        // Returns quietly when detached, since search callbacks can arrive after the fragment
        // leaves its activity.
        Activity a = getActivity();
        if(a == null) return;
        // Work is moved onto the UI thread so this method can be called from any thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = SearchResultFragment.this.getView();
                if (view == null) {
                    SentryLogcatAdapter.e(TAG, "View is NULL, not going to update view");
                    return;
                }
                View  emptyMsg = view.findViewById(R.id.search_empty);
                if (emptyMsg == null || mAdapter == null) {
                    SentryLogcatAdapter.e(TAG, "Some values are NULL, not going to update view");
                    return;
                }
                // The show flag only matters when the adapter has no rows; with 3 rows and show
                // true the message is still set to GONE.
                if (mAdapter != null && mAdapter.getItemCount() == 0) {
                    emptyMsg.setVisibility(show ? View.VISIBLE : View.GONE);
                } else {
                    emptyMsg.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * Set the visibility of header "search db loading" message
     *
     * @param show if true -> visible; otherwise -> gone
     */
    private void setDBLoadingMsg(final Boolean show) {
        Activity a = getActivity();
        if(a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mDBLoadingMsg is assigned in onCreateView, so this relies on the view having
                // been created.
                mDBLoadingMsg.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void startSearch(String keyword) {
        // Keywords of 0 or 1 characters clear earlier results instead of searching: "a" clears,
        // "ab" starts a search.
        if (keyword.length() < 2) {
            Log.d(TAG, "Keyword too short. Skip");
            MySearchManager.getInstance().clearSearchResult();
            // notify true redraws the now empty list, and the empty message is hidden because
            // nothing was searched.
            setRefreshingWrapper(false,true);
            setEmptyMsgView(false);
        } else {
            // Shows the spinner and redraws at once so stale rows are replaced before results
            // arrive.
            setRefreshingWrapper(true,true);
            Runnable progerssHandler = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Search progress handler is called");
                    // Each progress report redraws the list with whatever results the manager
                    // holds so far.
                    setRefreshingWrapper(true,true);
                }
            };
            Runnable completeHandler = new Runnable() {
                @Override
                public void run() {

                    // Copied to a local so the post uses the recycler present now; if no view was
                    // built there is nothing to update.
                    final RecyclerView rv = mRecyclerView;
                    if (rv == null) return;
                    // Posting onto the recycler queues the update on the UI thread behind any
                    // pending layout pass.
                    rv.post(new Runnable() {
                        @Override
                        public void run() {
                            rv.getRecycledViewPool().clear();
                            setRefreshingWrapper(false,true);
                            Log.d(TAG, "Search complete handler is called");
                            // The empty message is requested when the manager has no results;
                            // setEmptyMsgView still checks the adapter count itself.
                            setEmptyMsgView(  MySearchManager.getInstance().getSearchResultCount() == 0);
                            setDBLoadingMsg(!MySearchManager.getInstance().getDBisLatest());
                        }
                    });
                }
            };
            MySearchManager.getInstance().triggerNewSearch(keyword, progerssHandler, completeHandler);
        }
    }

    /**
     * refreshing drives the spinner; notify also forces a full adapter redraw, which fires
     * FileSetChanged and so resets the adapter.
     */
    private void setRefreshingWrapper( final boolean refreshing,final boolean notify) {
        Activity a= getActivity();
        if(a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(refreshing);
                }
                if (mAdapter != null && notify) {
                    //notify change to UI
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    //callback when path to id change is completed for a single item
    @Override
    public void pathtoIDcompleted(final int index) {
        // Posted because RecyclerView updates must happen on the UI thread.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (index < MySearchManager.getInstance().getSearchResultCount()) { //guards against the result set having changed in the meantime
                    // Refreshes only that row; an item change does not call onChanged, so the
                    // FileSetChanged reset is not triggered.
                    mAdapter.notifyItemChanged(index);
                }
            }
        });
    }


}
