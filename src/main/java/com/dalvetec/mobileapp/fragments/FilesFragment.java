/*
 * Drives one folder screen from the arguments read in onCreate (folder id, grid, starred), which
 * fix the filter and layout for the fragment's whole life. The list is bound in onViewCreated and
 * refilled by refresh(), which first preloads the engine's listing and then redraws. refresh is
 * reached from pull-to-refresh, the watcher started in onResume and stopped in onPause, the action
 * sheet's starred callback and sort changes. Only one of mAdapter and mImageAdapter is live,
 * chosen by mGrid, and every path that touches the list branches the same way. Taps and menu items
 * open sheets, viewers, dialogs or a new FilesFragment on content_frame's back stack.
 */
package com.dalvetec.mobileapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.NotificationManager.NotificationManager;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.ImageDetailActivity;
import com.dalvetec.mobileapp.activities.ShareInvitationActivity;
import com.dalvetec.mobileapp.adapters.ImageListAdapter;
import com.dalvetec.mobileapp.adapters.WebPathListAdapter;
import com.dalvetec.mobileapp.callbacks.RefreshCallback;
import com.dalvetec.mobileapp.callbacks.WatchListCallback;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.bottomsheet.FileListActionSheetFragment;
import com.dalvetec.mobileapp.fragments.bottomsheet.PathActionBottomSheetFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCloudFilesFolderMovetoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderDelete;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.SortUtils;
import com.dalvetec.mobileapp.utils.Utils;

import org.json.JSONException;

/**
 * Lists one folder (mSyncPid): its rows through WebPathListAdapter (with the notification rows at
 * the top of the Files root), pull-to-refresh, the live view of the watcher thread, the sort menu,
 * the add button and each row's action sheet. With "grid" set it shows the folder's images through
 * ImageListAdapter; with "starred" set it lists the starred items instead of the folder.
 */
public class FilesFragment extends BaseFragment implements AdapterClickListener,
        WebPathListAdapter.RefreshEventListener, WebPathListAdapter.NotificationOnClickedListener,
        WebPathListAdapter.filenameLoadedListener, RefreshCallback.RefreshListener,
        WatchListCallback.WatchListener, PathActionBottomSheetFragment.StarredRefreshListener {

    /** An activity that keeps the folder the user is in. */
    public interface CwdHelper {
        WebPath getCwd();
        void setCwd(WebPath cwd);
    }

    /**
     * ExportFileFragment writes the same key, so both classes read the folder id the same way.
     */
    private static final String ARG_PID = "param1";
    /**
     * Package-private. onOptionsItemSelected sets it on a fresh instance to open a grid of the
     * same folder.
     */
    static final String ARG_GRID = "grid";
    public static final String ARG_STARRED = "starred";
    // The grid's listing and the image viewer's pages: the folder's images.
    private static final int WHERE_IMAGES = NativeApi.WHERE_HAS_THUMB2_OR_IMG_EXT | NativeApi.WHERE_FILE_ONLY;
    private String TAG = getClass().getSimpleName();

    /**
     * Filter flags for the engine listing: the images filter in grid mode, otherwise the user's
     * stored filter.
     */
    protected int mWhereClause;
    /**
     * Order flags, read from settings in onCreate and rewritten by the sort menu.
     */
    protected int mOrderClause;
    protected long mSyncPid;
    protected WebPathListAdapter mAdapter;
    /**
     * Created together with the fragment, so it already exists when getAdapter registers it;
     * subclasses register it too.
     */
    protected RecyclerView.AdapterDataObserver mAdapterDataObserver = new FileSetChanged();
    protected ActionBar mActionBar;
    protected UserConf mUserConf;

    private boolean mGrid;
    private boolean mStarred;
    private ImageListAdapter mImageAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * The empty-state view, whose id differs between the grid layout and the list layout.
     */
    private View mEmpty;

    public static FilesFragment newInstance(long pid) {
        FilesFragment fragment = new FilesFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PID, pid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set; a fragment created without newInstance throws here.
        mSyncPid = getArguments().getLong(ARG_PID);
        mGrid = getArguments().getBoolean(ARG_GRID);
        mStarred = getArguments().getBoolean(ARG_STARRED);
        mUserConf = UserConf.getLatestInstance();
        // The grid ignores the user's filter and always lists files that have an image thumbnail
        // or an image extension.
        mWhereClause = mGrid ? WHERE_IMAGES : Utils.getWhereFlag(getContext());
        mOrderClause = Utils.getOrderFlag(getContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The starred view reads the same listing calls, switched by this flag.
        NativeApi.is_starred_nav = mStarred;
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        View view = inflater.inflate(mGrid ? R.layout.fragment_grid_list : R.layout.fragment_files_list, container, false);
        // The grid has no pull-to-refresh or empty-text setup, so mSwipeContainer stays null in
        // grid mode.
        if (mGrid) {
            mRecyclerView = view.findViewById(R.id.gridlist);
            // Three columns of images.
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            mEmpty = view.findViewById(R.id.imagelist_empty);
            return view;
        }
        mRecyclerView = view.findViewById(R.id.pathlist);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        mEmpty = view.findViewById(R.id.filelist_empty);
        ((TextView) view.findViewById(R.id.filelist_empty_title)).setText(mStarred ? R.string.starred_empty_title
                : mSyncPid == mUserConf.getVaultSyncId() ? R.string.filelist_empty_vault_title : R.string.filelist_empty_title);
        ((TextView) view.findViewById(R.id.filelist_empty_helptext)).setText(mStarred ? R.string.starred_empty_helptext
                : mSyncPid == mUserConf.getVaultSyncId() ? R.string.filelist_empty_vault_helptext : R.string.filelist_empty_helptext);
        mSwipeContainer = view.findViewById(R.id.swipeContainer);
        // A pull asks the engine to refresh this folder's paths. RefreshCallback receives this
        // fragment as its listener, along with the container.
        mSwipeContainer.setOnRefreshListener(() -> {
            try {
                NativeApi.refreshPaths(mSyncPid, new RefreshCallback(getContext(), this, mSwipeContainer));
            } catch (JSONException e) {
                // If the request cannot even be built, the spinner is stopped here at once.
                mSwipeContainer.setRefreshing(false);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound here rather than in onCreateView, because getView() is already non-null at this
        // point and refresh needs it to set the empty state.
        bindList();
    }

    private void bindList() {
        if (mGrid) {
            // Grid mode shows images only, with the same delete and move listeners as the list.
            mImageAdapter = new ImageListAdapter(getContext(), mSyncPid, mWhereClause, mOrderClause, this);
            mImageAdapter.setonCompleteListener(host(DialogFolderDelete.DialogFolderTaskCompleteListener.class));
            mImageAdapter.setCloudFilesMoveListener(host(DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener.class));
            mRecyclerView.setAdapter(mImageAdapter);
        } else {
            mRecyclerView.setAdapter(getAdapter());
        }
        // Fills the new adapter right away.
        refresh();
    }

    /** Builds the list's adapter; subclasses that pick folders use their own. */
    public WebPathListAdapter getAdapter() {
        // The notification setting is 1 only for the Files root outside the starred view. This
        // fragment is passed three times: as the click, notification and filename listener.
        mAdapter = new WebPathListAdapter(getContext(), mSyncPid, mWhereClause, mOrderClause,
                !mStarred && mSyncPid == mUserConf.getRootSyncId() ? 1 : 0, this, this, this);
        // Each of these listeners is null when the host activity does not implement it.
        mAdapter.setonCompleteListener(host(DialogFolderDelete.DialogFolderTaskCompleteListener.class));
        mAdapter.setCloudFilesMoveListener(host(DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener.class));
        mAdapter.setRefreshEventListener(this);
        // Registered on every new adapter, because sort changes build a fresh one through
        // bindList.
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        return mAdapter;
    }

    public FragmentManager getFragManager() {
        return getParentFragmentManager();
    }

    /** The host activity as the given listener, or null when it is not one. */
    private <T> T host(Class<T> type) {
        // Example: an activity that implements CwdHelper comes back cast to it. Any other
        // activity, or a null activity before attach, gives null.
        return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume because the flag is global, and another FilesFragment may have
        // changed it since onCreateView.
        NativeApi.is_starred_nav = mStarred;
        // The list that shows redraws its rows when a batch of thumbnails arrives.
        ThumbnailManager.getInstance().setThumbManagerListener(mGrid ? mImageAdapter : mAdapter);
        if (mActionBar != null) mActionBar.setTitle(mStarred ? getString(R.string.drawer_title_starred) : pageTitle());
        // The add button lives in the activity layout. It is hidden for the starred and grid
        // views, and its click is rebound to this fragment on every resume.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(mStarred || mGrid ? View.GONE : View.VISIBLE);
            fab.setOnClickListener(v -> showAddSheet());
        }
        try {
            // Watches this folder with the same filter and order as the list. It is started on
            // every resume and torn down by unwatchAll on pause, so only the visible folder is
            // watched.
            NativeApi.watchListing(mSyncPid, mWhereClause, mOrderClause, NativeApi.WHERE_HAS_THUMB1, 50, 50,
                    new WatchListCallback(getContext(), this));
        } catch (JSONException e) {
            SyncApplication.log(TAG, "watchListing failed", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops every watch, not only this folder's.
        NativeApi.unwatchAll();
    }

    private String pageTitle() {
        // Depends on the adapter built in bindList; before onViewCreated both adapters are null.
        return mGrid ? mImageAdapter.getPageTitle() : mAdapter.getPageTitle();
    }

    /** Reloads the listing from the engine and shows it, or the empty state. */
    @Override
    public void refresh() {
        // With no view yet, or one already destroyed, there is nothing to show, so the engine is
        // not asked either.
        if (getView() == null) return;
        try {
            // A failure is only logged; the list is still redrawn with whatever the engine
            // returns.
            NativeApi.preloadListing(mSyncPid, mWhereClause, mOrderClause);
        } catch (JSONException e) {
            SyncApplication.log(TAG, "preloadListing failed", e);
        }
        RecyclerView.Adapter<?> adapter = mGrid ? mImageAdapter : mAdapter;
        // The image adapter is reset by hand here. The list adapter is reset by
        // mAdapterDataObserver when notifyDataSetChanged fires.
        if (mGrid) mImageAdapter.reset();
        adapter.notifyDataSetChanged();
        // Notification rows do not count as content. Example: 3 notification rows and 3 items in
        // total give 0 rows, so the empty state shows beneath the notifications.
        int rows = adapter.getItemCount() - (mGrid || !mAdapter.isShowingUploadNotification() ? 0
                : NotificationManager.getInstance().getNotificationSize());
        mEmpty.setVisibility(rows > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void refreshEnd() {
        refresh();
    }

    @Override
    public void onStarredRefresh() {
        refresh();
    }

    @Override
    public void updateView(int numchanges, int thumbchanges) {
        // Any listing change reloads fully. A thumbnail-only change just redraws the list adapter,
        // and does nothing in grid mode, where mAdapter is null.
        if (numchanges > 0) refresh();
        else if (thumbchanges > 0 && mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshTitle() {
        // The work is posted to the UI thread. By the time it runs the fragment may be detached,
        // which is why the checks sit inside the posted block.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (!isAdded() || mAdapter == null) return;
            if (mActionBar != null && !mStarred) mActionBar.setTitle(pageTitle());
            CwdHelper helper = host(CwdHelper.class);
            // The starred view never changes the title or the host's current folder.
            if (helper != null && mAdapter.getCwd() != null && !mStarred) helper.setCwd(mAdapter.getCwd());
        });
    }

    @Override
    public void shareReqClicked(ShareItem itemClicked) {
        // The tapped share request travels to the invitation screen as an intent extra.
        startActivity(new Intent(getContext(), ShareInvitationActivity.class).putExtra(ShareInvitationActivity.EXTRA_SHAREITEM, itemClicked));
    }

    @Override
    public void uploadManagerClicked() {
        push(new UploadManagerFragment());
    }

    private void push(Fragment fragment) {
        // Replaces content_frame and records the screen on the back stack under its class name.
        getFragManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(R.id.content_frame, fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    private void showAddSheet() {
        // A null current folder means it is not known yet, so only a toast appears instead of the
        // sheet.
        WebPath cwd = mAdapter.getCwd();
        if (cwd == null) {
            Toast.makeText(getContext(), R.string.feedback_folder_still_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        FileListActionSheetFragment sheet = FileListActionSheetFragment.newInstance(cwd);
        sheet.setonCompleteListener(host(DialogFolderDelete.DialogFolderTaskCompleteListener.class));
        sheet.show(getFragManager(), "filelist_action");
    }

    @Override
    public void itemClicked(View v, int position) {
        WebPath wp = mGrid ? mImageAdapter.getItem(position) : mAdapter.getItem(position);
        if (v.getId() == R.id.fileaction || v.getId() == R.id.item_actions) {
            PathActionBottomSheetFragment sheet = PathActionBottomSheetFragment.newInstance(wp);
            sheet.setFolderDeleteListener(host(DialogFolderDelete.DialogFolderTaskCompleteListener.class));
            sheet.setCloudFilesMoveListener(host(DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener.class));
            sheet.setStarredRefreshListener(this);
            sheet.setmAdapter(mAdapter);
            sheet.show(getFragManager(), "path_action");
        } else if (!wp.isFile()) {
            push(newInstance(wp.getSyncId()));
        } else if (wp.isViewableImage()) {
            // The viewer pages over the folder's images (the grid's filter), from the tapped one.
            startActivity(new Intent(getContext(), ImageDetailActivity.class)
                    .putExtra(ImageDetailActivity.EXTRA_PID, mSyncPid)
                    .putExtra(ImageDetailActivity.EXTRA_WHERE, WHERE_IMAGES)
                    .putExtra(ImageDetailActivity.EXTRA_ORDER, mOrderClause)
                    .putExtra(ImageDetailActivity.EXTRA_SYNCID, wp.getSyncId()));
        } else {
            // Any other file is downloaded first and opened when the download is done.
            DialogDownloadFragment.newInstance(wp, DownloadCompleteAction.ONCOMPLETE_OPEN).show(getFragManager(), "dlgdownload");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The event and offline entries never show here. The gallery entry appears only in the
        // plain list, and the file-list entry only in the grid.
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.action_offline_open).setVisible(false);
        menu.findItem(R.id.action_event_all).setVisible(false);
        menu.findItem(R.id.action_event_noedit).setVisible(false);
        menu.findItem(R.id.action_photogallery_open).setVisible(!mGrid && !mStarred);
        menu.findItem(R.id.action_filelist_open).setVisible(mGrid);
        SortUtils.createSortedSelection(menu, mOrderClause);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort_name || id == R.id.action_sort_date) {
            // Name sorting uses the engine default. Date sorting combines the date, descending,
            // folders-first and no-case flags.
            mOrderClause = id == R.id.action_sort_name ? NativeApi.ORDER_DEFAULT
                    : NativeApi.ORDER_BY_DATE | NativeApi.ORDER_DESCEND | NativeApi.ORDER_FOLDERS_FIRST | NativeApi.ORDER_NOCASE;
            // Stored in settings, so folders opened later start with this order.
            Utils.setOrderFlat(getContext(), mOrderClause);
            item.setChecked(true);
            // Builds a new adapter with the new order, then refreshes it.
            bindList();
            // The thumbnail listener has to be pointed at the new adapter, because the old one has
            // been replaced.
            ThumbnailManager.getInstance().setThumbManagerListener(mGrid ? mImageAdapter : mAdapter);
            return true;
        } else if (id == R.id.action_photogallery_open) {
            FilesFragment grid = newInstance(mSyncPid);
            // getArguments() returns the bundle created in newInstance, so a flag added here is
            // read by the new fragment's onCreate.
            grid.getArguments().putBoolean(ARG_GRID, true);
            push(grid);
            return true;
        } else if (id == R.id.action_filelist_open) {
            // The grid was pushed on top of its list, so popping the back stack returns to that
            // list.
            getFragManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The adapter counts again after every data change.
    private class FileSetChanged extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // In grid mode mAdapter is null, so nothing is reset here.
            if (mAdapter != null) mAdapter.reset();
        }
    }
}
