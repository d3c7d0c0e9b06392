/*
 * Loads a list of link items from the native layer and shows it in a pull-to-refresh list. On
 * every onStart, and on each swipe while the account is not suspended, refreshList sends a
 * "linklist" request through NativeApi; the inner callback drives the refresh spinner, turns the
 * reply's "cmdout.linklist" array into items, swaps them into the adapter and toggles an
 * empty-state view. Tapping a row opens a FilesFragment for folders or fetches path info and shows
 * a download dialog for files, while tapping the row's image goes to link management. The fragment
 * registers itself as a back-click listener from onAttach until onDetach.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.adapters.LinkListAdapter;
import com.dalvetec.mobileapp.callbacks.NativeStatusCallback;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.interfaces.BackButtonHandlerInterface;
import com.dalvetec.mobileapp.interfaces.OnBackClickListener;
import com.dalvetec.mobileapp.models.LinkListItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.LinkActions;
import com.dalvetec.mobileapp.utils.Utils;
import com.dalvetec.mobileapp.widgets.DividerItemDecoration;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkListFragment extends BaseFragment implements LinkListAdapter.LinkListItemClickListener,
        OnBackClickListener {

    private String TAG = getClass().getSimpleName();

    private LinkListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private BackButtonHandlerInterface backButtonHandler;
    protected UserConf mUserConf;

    public static LinkListFragment newInstance() {
        LinkListFragment fragment = new LinkListFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, so the sort menu would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_link_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        Log.d(TAG,"onOptionsItemSelected");

        // Ids other than the two sort actions fall through with no action.
        switch(id) {
            case R.id.action_sort_name:
                // The adapter is null until onCreateView has run, so a sort chosen before then is
                // ignored.
                if(mAdapter != null) {
                    Log.d(TAG,"Setting sort to name");
                    // Sort key 0 goes with the name action and 1 with the date action;
                    // notifyDataSetChanged is needed so the list redraws in the new order.
                    mAdapter.sort(0);
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.action_sort_date:
                if(mAdapter != null) {
                    Log.d(TAG,"Setting sort to date");
                    mAdapter.sort(1);
                    mAdapter.notifyDataSetChanged();
                }
                break;

        }

        // Returns true for every item, including unmatched ids, so the selection is always
        // reported as handled here.
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView running");
        View view = inflater.inflate(R.layout.fragment_link_list, container, false);


        // The button belongs to the host activity's layout, so it is looked up there and hidden
        // while this list is shown.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if(fab != null) {
            fab.setVisibility(View.GONE);
        }

        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.linkSwipeContainer);
        mSwipeContainer.setOnRefreshListener(mRefreshListener);
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        final RecyclerView rv = (RecyclerView)view.findViewById(R.id.linklist);
        WrapContentLinearLayoutManager llm= new WrapContentLinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter starts with an empty list; rows arrive only when LinkListCallback calls
        // swapData.
        mAdapter = new LinkListAdapter(getContext(), new ArrayList<LinkListItem>(), 1, this);
        rv.setAdapter(mAdapter);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        rv.addItemDecoration(new DividerItemDecoration(getContext()));

        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(R.string.drawer_title_links);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so the list reloads every time the fragment becomes visible again,
        // not only on first creation.
        refreshList();
    }

    private void refreshList() {

        // The request carries no parameters, only an empty JSON object.
        JSONObject json = new JSONObject();
        try {
            Log.d(TAG, "Calling linkList");
            // The callback is handed the current view and swipe container, which it uses later to
            // show results and stop the spinner.
            NativeApi.upstreamAPI("linklist", json, new LinkListCallback(getActivity(), mAdapter, this.getView(), mSwipeContainer));
            Log.d(TAG, "Called linkList");
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Exception on link list", e);
        }

    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // When the account is suspended no request is sent.
            if (!Utils.isAccountSuspended(getActivity()))
                refreshList();
        }
    };


    /**
     * Receives the status events of one "linklist" request: onStart, onProgress, onEnd and
     * onError.
     */
    private class LinkListCallback extends NativeStatusCallback {
        private ProgressDialog mProgDialog;
        private LinkListAdapter mAdapter;
        private View mView;
        private SwipeRefreshLayout mSwipeContainer;

        LinkListCallback(Context context, LinkListAdapter adapter, View view, SwipeRefreshLayout swipeContainer) {
            super(context);
            mAdapter = adapter;
            mView = view;
            mSwipeContainer = swipeContainer;
        }

        @Override
        protected void onStart(JSONObject data) {
            // Shows the spinner for refreshes started from onStart as well as from a swipe.
            mSwipeContainer.setRefreshing(true);
        }

        @Override
        protected void onProgress(JSONObject data) {
            Log.d(LinkListFragment.this.TAG, "onProgressLinkList: " + data.toString());
        }

        @Override
        protected void onEnd(JSONObject data) throws JSONException {
            // The spinner is stopped before parsing, so it also stops when the reply is rejected
            // or a JSONException is thrown below.
            mSwipeContainer.setRefreshing(false);

            if (!data.has("cmdout")) {
                onError(data);
            } else {
                JSONObject cmdout = data.getJSONObject("cmdout");

                // Only an explicit success of 1 counts; a missing flag or a value such as 0 sends
                // cmdout to onError.
                if (!cmdout.has("success") || cmdout.getInt("success") != 1) {
                    onError(cmdout);
                } else {
                    ArrayList<LinkListItem> files = new ArrayList<>();
                    // getJSONArray throws JSONException if "linklist" is absent, and that
                    // exception leaves onEnd.
                    JSONArray linkListJSON = cmdout.getJSONArray("linklist");
                    int linkListCount = linkListJSON.length();
                    for (int i = 0; i < linkListCount; i++) {
                        LinkListItem item = new LinkListItem(linkListJSON.getJSONObject(i));
                        files.add(item);
                    }

                    // The parsed list replaces the adapter's contents as a whole rather than being
                    // appended.
                    mAdapter.swapData(files);
                    View v = mView.findViewById(R.id.linklist_empty);
                    if(v!=null) {
                        // For example, a reply with an empty linklist array gives a count of 0 and
                        // shows the empty-state view; any rows hide it.
                        if (mAdapter.getItemCount() == 0){
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            }

            Log.d(LinkListFragment.this.TAG, "onEndListList: " + data.toString());
        }

        @Override
        protected void onError(ErrCode ecode, String message) {
            super.onError(ecode, message);
            // Error replies also stop the spinner, after the base class has handled the error.
            mSwipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void itemClicked(View view, int position) {
        LinkListItem item = mAdapter.getItem(position);
        // Clicks on an ImageView within the row mean manage the link; clicks anywhere else open
        // the item.
        if(view instanceof ImageView) {
            Log.d(TAG,"Image view, this is the button");
        LinkActions.clickActManageLink(getContext(), item);
        } else {
            openLinkItem(item);
        }
        Log.d(TAG, "Item clicked = " + item.getName());
    }


    private void openLinkItem(LinkListItem item) {

        // Only a type equal to "file" in any letter case, such as "File", counts as a file; a null
        // or any other type is opened as a folder.
        if(item.getType() == null || !item.getType().equalsIgnoreCase("file")) {
            //it is a folder, open file components fragment
            FilesFragment filesFragment = FilesFragment.newInstance(item.getSyncId());
            // Added to the back stack so Back returns to this list; commitAllowingStateLoss lets
            // the commit go through even after the activity state has been saved.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit,
                            R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                    .replace(R.id.content_frame, filesFragment, "current_fragment")
                    .addToBackStack(filesFragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();

        } else {
            //get path info and call download dialog
            try {
                JSONObject webData = NativeApi.getPathInfo(item.getSyncId());

                // A missing errcode reads as 0, and only values above 0 are treated as failure.
                int errorCode = webData.optInt("errcode", 0);

                if (errorCode > 0) {
                    // getPathInfo failed; report it instead of opening the download dialog.
                    SentryLogcatAdapter.e(TAG, "getPathInfo failed for link syncId=" + item.getSyncId() + " errcode=" + webData.optInt("errcode"));
                    // getContext can be null when the fragment is no longer attached, so the toast
                    // is skipped then.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.error_link_item_unavailable, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    WebPath webPath = new WebPath(webData);
                    // The dialog is told to open the file once its download completes.
                    DialogDownloadFragment dlgDownload = DialogDownloadFragment.newInstance(webPath, DownloadCompleteAction.ONCOMPLETE_OPEN);
                    dlgDownload.show(getActivity().getSupportFragmentManager(), "dlgdownload");
                }
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "JSONException opening link file", e);
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.error_link_item_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BackButtonHandlerInterface; otherwise this cast throws
        // ClassCastException.
        backButtonHandler = (BackButtonHandlerInterface) activity;
        backButtonHandler.addBackClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the listener before the handler is cleared stops the activity from calling this
        // detached fragment.
        backButtonHandler.removeBackClickListener(this);
        backButtonHandler = null;
    }

    @Override
    public boolean onBackClick() {
        // Always returns true for a back press and takes no other action.
        return true;
    }
}
