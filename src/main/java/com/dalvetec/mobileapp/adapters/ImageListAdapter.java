/*
 * Backs a RecyclerView of file and folder rows for one folder, given by a sync id, by asking
 * NativeApi for each row on demand instead of keeping a list. The count is fetched once and
 * cached, and each bind fetches the WebPath at its position with the same filter and sort codes.
 * Binding draws the name, the public-link marker, a Glide thumbnail and an offline-status icon
 * taken from the folder and file offline managers. A long press starts an ActionMode in which file
 * rows toggle into selectedPaths, and the menu hands that set to delete, share, copy or move
 * screens, each of which ends the mode. Download, offline and thumbnail events arrive as listener
 * calls and become row or whole-list refreshes, posted to the UI thread where they come through
 * the MainActivity checks.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FileDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FileOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.fragments.CopytoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCloudFilesFolderMovetoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderDelete;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderOfflineFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogMultiDeleteFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogMultiDownloadFragment;
import com.dalvetec.mobileapp.interfaces.ActionModeListener;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for file downloads, offline folder and offline file progress,
 * and thumbnails, so all of those events are turned into redraws here.
 */
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ActionModeListener, FileDownloadTask.FileDownloadListener,
        DialogFolderOfflineFragment.AdapterListener,
        FolderOfflineManager.OfflineFolderListener,
        ThumbnailManager.ThumbManagerListener,
        FileOfflineManager.OfflineFileDownloadProgressListener {

    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    /**
     * Self reference used inside the anonymous Runnables, where this would refer to the Runnable.
     */
    private ImageListAdapter mAdapter;
    private ActionMode mMode;
    private DialogFolderDelete.DialogFolderTaskCompleteListener mlistener;
    /**
     * True only while onBindViewHolder runs, and null until the first bind, so updateViewHolder
     * posts no row refresh before any row has been bound or while a bind is in progress.
     */
    private Boolean onbind;
    
    /** Click listener supplied by the screen that uses this adapter */
    private AdapterClickListener mListener;

    /**
     * Files checked in action mode; folders are never added. Each multi-select action copies it
     * into a list, and clearSelection empties it.
     */
    private Set<WebPath> selectedPaths;

    private FolderOfflineManager mFolderOfflineManager;
    private FolderOfflineManagerFactory mfactory;
    /** Sync id of the folder listed by this adapter */
    private long mSyncPid;
    /**
     * Cached row count; -1 means not fetched yet, so getItemCount asks NativeApi. Only reset()
     * sets it back to -1.
     */
    private int mItemCount;
    /**
     * Whether the listed folder itself is offline, read once in the constructor; it decides which
     * offline manager chooses the icons of file rows.
     */
    private Boolean mIsOfflineDir;
    private DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener mCloudFilesMoveListener;

    /**
     * Filter and sort codes passed unchanged to every NativeApi query, so positions from
     * getPathItem, numPathItems and getPathIndex all refer to the same ordering.
     */
    private int mWhereClause;
    private int mOrderClause;

    private MultiSelector mMultiSelector;
    private UserConf mUserConf;

    /**
     * Share downloads keyed by sync id, holding the last progress reported, 100 on success or -1
     * on failure. Its key count is compared with the size of mCompletedDownloadTasks to tell when
     * a whole batch has finished.
     */
    private Map<Long, Integer> mDownloadProgress;
    private ArrayList<Long> mCompletedDownloadTasks;

    /**
     * Gets this folder's offline manager from the factory singleton and registers this adapter as
     * its listener and update listener, and as the progress listener of the FileOfflineManager
     * singleton. Stable ids are turned on, with getItemId returning each item's sync id.
     */
    public ImageListAdapter(Context context,
                            long syncPid,
                            int whereClause,
                            int orderClause,
                            AdapterClickListener listener) {
        mItemCount = -1;
        mWhereClause = 0;
        mOrderClause = 0;
        mMultiSelector = new MultiSelector();
        mDownloadProgress = new HashMap<>();
        mCompletedDownloadTasks = new ArrayList<>();
        mfactory = FolderOfflineManagerFactory.getInstance();

        mContext = context;
        mSyncPid = syncPid;
        mWhereClause = whereClause;
        mOrderClause = orderClause;
        mListener = listener;
        setHasStableIds(true);

        mFolderOfflineManager = mfactory.getFolderOfflineManager(mSyncPid);
        mFolderOfflineManager.setListener(this);
        mFolderOfflineManager.setUpdateListener(this);
        mIsOfflineDir =  mfactory.isFolderOffline(mSyncPid);
        mUserConf = UserConf.getLatestInstance();
        mAdapter = this;
        FileOfflineManager.getInstance().setProgressListener(this);
        selectedPaths = new HashSet<>();
    }

    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener) {
        mlistener = listener;
    }

    public void setCloudFilesMoveListener(DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener listener) {
        mCloudFilesMoveListener = listener;
    }

    /**
     * Every row is inflated from the same layout; viewType is not consulted.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        // The holder gets the shared selector, the screen's click listener, this adapter as
        // ActionModeListener, and the callback it passes to startSupportActionMode on a long
        // press.
        return new ImageViewHolder(v, mMultiSelector, mListener, this, mActionModeCallback);
    }

    /**
     * Fetches the item at position from NativeApi on every call; nothing is cached here. A null
     * result or a JSONException yields a new WebPath built from a fixed name rather than null, so
     * getItemId and the bind and click code can dereference the result directly.
     */
    public WebPath getItem(int position) {
        try {
            WebPath webPath = NativeApi.getPathItem(mSyncPid, position, mWhereClause, mOrderClause);

            if (webPath == null) {
                Log.d(TAG, "JSON error getting single item at position ");
                webPath = new WebPath("dummy");
            }

            return webPath;
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "JSON error getting single item at position ");
            e.printStackTrace();
            return new WebPath("dummy");
        }
    }

    /**
     * The stable id is the item's sync id; each call costs one NativeApi lookup, since getItem
     * does not cache.
     */
    @Override
    public long getItemId(int position) {
        WebPath item = getItem(position);
        return item.getSyncId();
    }

    /**
     * Clears any pending Glide request on the image, so a slow thumbnail for the previous item
     * cannot land on the row after it is reused.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ImageViewHolder nh = (ImageViewHolder) holder;
        Glide.with(nh.mImg).clear(nh.mImg);
    }


    /**
     * Holders are reused between rows, so every property that is set only in some cases (alpha,
     * background, text colour, checkbox, offline icon) is also set back in the other cases.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WebPath item = getItem(position);
        // While this is true, offline callbacks reaching updateViewHolder post no
        // notifyItemChanged.
        onbind = true;

        ImageViewHolder nholder = (ImageViewHolder) holder;
        nholder.mFileName.setText(item.getName());
        // Resolve the Drawable resource ID for the selectableItemBackground attribute
        int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
        // Resolves the theme attribute to a drawable resource id; getResourceId falls back to 0 if
        // the theme does not define it, and the TypedArray is recycled right after use.
        TypedArray ta = mContext.obtainStyledAttributes(attrs);
        @SuppressWarnings("ResourceType")
        int selectableItemBackgroundResourceId = ta.getResourceId(0, 0);
        nholder.mAction.setBackgroundResource(selectableItemBackgroundResourceId);
        ta.recycle();
        // The holder's onClick also handles taps on the action button and passes the tapped view
        // to itemClicked, so the listener can tell the button from the row.
        nholder.mAction.setOnClickListener(nholder);
        nholder.mAction.setClickable(true);

        // Folders are dimmed while in action mode
        nholder.itemView.setAlpha(1.0f);
        // Alpha is restored to 1.0 first, because a reused holder may still be dimmed from an
        // earlier folder row. Folders can't be selected, so in action mode they are dimmed and
        // their checkbox hidden.
        if ((mMode != null) && !item.isFile()) {
            nholder.itemView.setAlpha(0.5f);
            nholder.mImgSelectedOn.setVisibility(View.GONE);
            nholder.mFileName.setTextColor(Color.WHITE);
        }

        // If the item is file and is in action mode then highlight otherwise dont
        if ((mMode != null) && item.isFile() && item.isChecked()) {
            nholder.itemView.setBackgroundResource(R.color.row_selected);
            nholder.mFileName.setTextColor(Color.WHITE);
            nholder.mImgSelectedOn.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_check_box_black_24dp));
            nholder.mImgSelectedOn.setVisibility(View.VISIBLE);
        } else {
            // Reached outside action mode, for folders, and for unchecked files: the row gets the
            // default look and the item's checked flag is cleared.
            nholder.itemView.setBackgroundResource(R.color.row_default);
            item.setChecked(false);
            nholder.mFileName.setTextColor(ContextCompat.getColor(mContext, R.color.text_primary));
            nholder.mImgSelectedOn.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_check_box_outline_blank_black_24dp));
            nholder.mImgSelectedOn.setVisibility(View.GONE);

        }

        // The link marker is shown only for items that have a public link.
        nholder.mlinkview.setVisibility(item.getPublink() ? View.VISIBLE : View.GONE);

        // File rows get their icon from updateOfflineFile. A folder row shows an icon only if that
        // folder or the listed folder is offline, and the status then comes from the child
        // folder's own manager.
        if (item.isFile()) {
            updateOfflineFile(holder, item);
        } else {
            if (mfactory.isFolderOffline(item.getSyncId()) || mIsOfflineDir) {
                FolderOfflineManager folderOfflineManager = mfactory.getFolderOfflineManager(item.getSyncId());
                updateOfflineDir(holder, folderOfflineManager);
            } else {
                nholder.mOfflineIcon.setVisibility(View.GONE);
            }
        }
        // The mime icon is set first and stays if no thumbnail path is known; otherwise Glide
        // replaces it, showing the image placeholder while loading.
        nholder.mImg.setImageResource(item.getIconId());
        String thumbnail = ThumbnailManager.getInstance().getThumbnail(item);
        // Requests more thumbnails around this position with the same filter and sort codes, so
        // the positions match this list.
        ThumbnailManager.getInstance().fetchingMoreThumb1(mSyncPid, position, mWhereClause, mOrderClause);

        if (thumbnail != null) {
            Glide.with(mContext)
                    .load(thumbnail)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.mime_image))
                    .into(nholder.mImg);
        }
        onbind = false;
    }

    /**
     * Chooses the offline icon for a file row. Inside an offline folder the folder manager
     * decides: a latest file gets a check, a failed one an error, and a downloading file, or any
     * file while the folder is still Preparing, shows sync. Outside an offline folder the
     * FileOfflineManager status decides.
     */
    private void updateOfflineFile(RecyclerView.ViewHolder holder, WebPath item) {
        if (mIsOfflineDir) {
            if (mFolderOfflineManager.folderOfflineIsLatest(item.getSyncId())) {
                ImageViewHolder nholder = (ImageViewHolder)holder;
                nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable. ic_filelist_state_check));
                nholder.mOfflineIcon.setVisibility(View.VISIBLE);
            } else if (mFolderOfflineManager.isFailed(item.getSyncId())){
                ImageViewHolder nholder = (ImageViewHolder)holder;
                nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable. ic_filelist_state_error));
                nholder.mOfflineIcon.setVisibility(View.VISIBLE);
            } else if (mFolderOfflineManager.isDownloading(item.getSyncId()) ||
                    (mFolderOfflineManager.getmStatus() == FolderOfflineManager.FolderOfflineStatus.Preparing) ||
                    mFolderOfflineManager.isFailed(item.getSyncId())) {
                ImageViewHolder nholder = (ImageViewHolder)holder;
                nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_filelist_state_sync));
                nholder.mOfflineIcon.setVisibility(View.VISIBLE);
            } else {
                // A file that is neither current, failed nor in progress is queued for update
                // through the folder manager and shown as syncing right away.
                mFolderOfflineManager.folderFileOfflineUpdate(item.getSyncId(), true);
                ImageViewHolder nholder = (ImageViewHolder)holder;
                nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable. ic_filelist_state_sync));
                nholder.mOfflineIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Status 2 shows the sync icon, status 1 shows the check icon, and any other value
            // hides the icon.
            if (FileOfflineManager.getInstance().getOfflineStatus(item.getSyncId()) == 2) {
                ImageViewHolder nholder = (ImageViewHolder)holder;
                nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable. ic_filelist_state_sync));
                nholder.mOfflineIcon.setVisibility(View.VISIBLE);
            } else if (FileOfflineManager.getInstance().getOfflineStatus(item.getSyncId()) == 1) {
                // Starts checkOfflineFileIsLatest for the item and shows the check icon without
                // waiting for its result.
                FileOfflineManager.getInstance().checkOfflineFileIsLatest(item);
                ImageViewHolder nholder = (ImageViewHolder)holder;
                nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_filelist_state_check));
                nholder.mOfflineIcon.setVisibility(View.VISIBLE);
            } else {
                ImageViewHolder nholder = (ImageViewHolder)holder;
                nholder.mOfflineIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the folder manager's status to an icon: Running and Preparing show sync, Error shows
     * error, Completed shows check. Any other status leaves the icon's image and visibility as
     * they were.
     */
    private void updateOfflineDir(RecyclerView.ViewHolder holder, FolderOfflineManager folderOfflineManager) {
        if (folderOfflineManager.getmStatus() == FolderOfflineManager.FolderOfflineStatus.Running) {
            ImageViewHolder nholder = (ImageViewHolder)holder;
            nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_filelist_state_sync));
            nholder.mOfflineIcon.setVisibility(View.VISIBLE);
        } else if (folderOfflineManager.getmStatus() == FolderOfflineManager.FolderOfflineStatus.Error) {
            ImageViewHolder nholder = (ImageViewHolder)holder;
            nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_filelist_state_error));
            nholder.mOfflineIcon.setVisibility(View.VISIBLE);
        } else if (folderOfflineManager.getmStatus() == FolderOfflineManager.FolderOfflineStatus.Preparing) {
            ImageViewHolder nholder = (ImageViewHolder)holder;
            nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable. ic_filelist_state_sync));
            nholder.mOfflineIcon.setVisibility(View.VISIBLE);
        } else if (folderOfflineManager.getmStatus() == FolderOfflineManager.FolderOfflineStatus.Completed) {
            ImageViewHolder nholder = (ImageViewHolder)holder;
            nholder.mOfflineIcon.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable. ic_filelist_state_check));
            nholder.mOfflineIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the title from this folder's path info through FileUtils and the cached user config;
     * a JSONException gives an empty string.
     */
    public String getPageTitle() {
        try {
            JSONObject currentpath  = NativeApi.getPathInfo(mSyncPid);
            WebPath currentWebPath = new WebPath(currentpath);
            return FileUtils.getPathItemName(mContext, currentWebPath, mUserConf);
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public int getItemCount() {

        // we use the total number of items from client to get count
        // this can be expensive so we check the variable.
        // reset() has to be called to change the value.
        if (mItemCount > -1) {
            return mItemCount;
        }

        // Example: a response of {"count": 42} sets mItemCount to 42, and later calls return 42
        // without a native query until reset() runs.
        Log.d(TAG, "Count dir is being run for gallery");
        try {
            JSONObject json  = NativeApi.numPathItems(mSyncPid, mWhereClause, mOrderClause);
            Log.d(TAG, "Get list gallery " + json.toString());

            // The count is read as a long and narrowed to int.
            mItemCount = (int)json.getLong("count");

        } catch (JSONException e) {
            Log.d(TAG, "JSON error getting single item at position ");
            e.printStackTrace();
            return mItemCount;
        }
        Log.d(TAG, "Count dir finished");

        return mItemCount;
    }

    /**
     * Shared by every holder and passed to startSupportActionMode on a long press. Its menu is
     * inflated from multi_select with the activity's MenuInflater, so mContext must be an
     * AppCompatActivity.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = ((AppCompatActivity) mContext).getMenuInflater();
            inflater.inflate(R.menu.multi_select, menu);
            return true;
        }

        // Returning false tells ActionMode that the menu was not changed here; the enabled state
        // of items is set in actionSelectedPath instead.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

        // Dispatches on the menu item id; each handler copies selectedPaths and then ends action
        // mode through clearSelection. Any other id does nothing.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.multi_action_delete) {
                performActionMultiDelete();
            } else
            if (item.getItemId() == R.id.multi_action_share) {
                performActionShare();
            } else
            if (item.getItemId() == R.id.multi_action_move) {
                performActionMove();
            } else
            if (item.getItemId() == R.id.multi_action_copy) {
                performActionCopy();
            }
            return false;
        }

        // Also runs when the mode is closed from outside, such as with the back button, so the
        // selection is cleared in every case.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection();
        }


        /**
         * Pass the list of checked items to the multi delete dialog.
         */
        private  boolean performActionMultiDelete() {
            // The set is copied into a list for the dialog before clearSelection empties it.
            ArrayList<WebPath> webpathslist = new ArrayList<>(selectedPaths);

            if (webpathslist.size() > 0) {
                DialogMultiDeleteFragment dialog =  DialogMultiDeleteFragment.newInstance(webpathslist);

                //to set the OnCompleteListener in the DialogMultiDeleteFragment
                //which will notify the Delete completed in DialogMultiDeleteFragment
                dialog.setonCompleteListener(mlistener);

                try {
                    // The cast needs mContext to be an AppCompatActivity; a ClassCastException is
                    // logged and no dialog is shown, but the selection is still cleared below.
                    dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "DialogMultiDeleteFragment");
                } catch (ClassCastException e) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_no_item_selected, Toast.LENGTH_SHORT).show();
            }

            clearSelection();
            return true;
        }

        /**
         * Pass the list of checked items to the copy fragment.
         */
        private boolean performActionCopy() {
            // Refreshes the cached user config, which getPageTitle also reads.
            mUserConf = UserConf.getLatestInstance();

            ArrayList<WebPath> webpathslist = new ArrayList<>(selectedPaths);

            if (webpathslist.size() > 0) {
                Boolean cut = false;
                // cut set to false selects copy; move uses the same fragment with cut set to true.
                CopytoFragment fragment = CopytoFragment.newInstance(-1L, webpathslist, cut);
                try {
                    // The picker replaces the main content frame and goes on the back stack;
                    // commit returns the transaction id, which the fragment gets as its home
                    // identifier.
                    int fragmentId  = ((AppCompatActivity) mContext).getSupportFragmentManager()
                    .beginTransaction().setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit,
                            R.anim.frag_pop_enter,
                            R.anim.frag_pop_exit)

                    .replace(R.id.content_frame, fragment, "current_fragment")
                        .addToBackStack(fragment.getClass().getSimpleName()).commit();
                    fragment.setHomeFragmentIdentifier(fragmentId);
                    // The fragment gets the same completion listener that delete dialogs get.
                    fragment.setonCompleteListener(mlistener);

                } catch (ClassCastException e) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_no_item_selected, Toast.LENGTH_SHORT).show();
            }

            clearSelection();
            return true;
        }


        /**
         * Pass the list of checked items to the copy fragment in move mode.
         */
        private boolean performActionMove() {
            mUserConf = UserConf.getLatestInstance();

            ArrayList<WebPath> webpathslist = new ArrayList<>(selectedPaths);

            if (webpathslist.size() > 0) {
                Boolean cut = true;
                CopytoFragment fragment = CopytoFragment.newInstance(-1L, webpathslist, cut);
                try {
                    int fragmentId  = ((AppCompatActivity) mContext).getSupportFragmentManager()
                            .beginTransaction().setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit,
                                    R.anim.frag_pop_enter,
                                    R.anim.frag_pop_exit)

                            .replace(R.id.content_frame, fragment, "current_fragment")
                            .addToBackStack(fragment.getClass().getSimpleName()).commit();
                    fragment.setHomeFragmentIdentifier(fragmentId);
                    fragment.setonCompleteListener(mlistener);
                    // Move also passes on the cloud files move listener, which copy does not.
                    fragment.setCloudFilesMoveListener(mCloudFilesMoveListener);

                } catch (ClassCastException e) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_no_item_selected, Toast.LENGTH_SHORT).show();
            }

            clearSelection();
            return true;
        }


        /**
         * Share the list of checked items to Share fragment for download and share.
         */
        private boolean performActionShare() {

            // The selected files are handed to the multi-download dialog, shown through the
            // activity's fragment manager.
            ArrayList<WebPath> webpathslist = new ArrayList<>(selectedPaths);


            DialogMultiDownloadFragment dialog = DialogMultiDownloadFragment.newInstance(webpathslist);


            try {
                dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "Dialogmultidownload");
            } catch (ClassCastException e) {
                Log.d(TAG, "Can't get the fragment manager with this");
            }


            clearSelection();
            return true;
        }
    };

    /**
     * Lets the holder and other code set the current mode; a non-null mMode is how every bind,
     * click and selection step tells whether action mode is on.
     */
    @Override
    public void setActionMode(ActionMode actionmode) {
        //retrieve actionmode
        mMode = actionmode;
    }

    /**
     * Only action_share results are collected; any other action redraws the list. A batch is
     * exported once every sync id in mDownloadProgress has a completion entry. Example: progress
     * arrives for ids 7 and 9, so the map has 2 keys; 7 completes, giving 1 of 2, and nothing
     * happens; 9 completes, giving 2 of 2, so both saved paths go into one JSONArray for
     * exportFileList and both collections are cleared.
     */
    @Override
    public void FileDownloadCompleted(String errMsg, long syncId, boolean success, String action, String extra) {
        if (action.equals("action_share")) {
            // If there are multiple downloads you have to wait for all to complete
            // then export the file list
            if (success) {
                mDownloadProgress.put(syncId, 100);
                mCompletedDownloadTasks.add(syncId);
            } else {
                // A failed download still counts as completed, so one failure does not hold back
                // the export of the rest, and a toast names the file that failed.
                mDownloadProgress.put(syncId, -1);
                mCompletedDownloadTasks.add(syncId);
                try {
                    JSONObject json  = NativeApi.getPathInfo(syncId);
                    WebPath path = new WebPath(json);
                    Toast.makeText(mContext, String.format(mContext.getString(R.string.error_download_file), path.getName()), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to get pathinfo" + e.getLocalizedMessage());
                }
            }

            if (mDownloadProgress.keySet().size() == mCompletedDownloadTasks.size()) {
                SyncApplication.logwrite(TAG, "All download tasks have completed");

                // preprocess
                JSONArray filesArray = new JSONArray();
                Iterator<Long> it = mCompletedDownloadTasks.iterator();

                while (it.hasNext()) {
                    long nid = it.next();
                    try {
                        JSONObject json = NativeApi.getCachedPath(nid);
                        JSONObject item = new JSONObject();
                        // Each entry is an object with a single path key holding the cached
                        // savedpath; ids whose cache lookup fails are logged and left out of the
                        // array.
                        item.put("path", json.getString("savedpath"));
                        filesArray.put(item);
                    } catch (JSONException e){
                        SyncApplication.logwrite(TAG, "Failed to getCachedPath" + e.getLocalizedMessage());
                    }

                }

                try {
                    FileUtils.exportFileList(mContext, filesArray);
                } catch (JSONException e) {
                    Toast.makeText(mContext, R.string.error_download_general, Toast.LENGTH_SHORT).show();
                }
                // Clearing both collections readies them for the next share batch.
                mDownloadProgress.clear();
                mCompletedDownloadTasks.clear();

            }
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Records progress for share downloads, which adds the id to the set that
     * FileDownloadCompleted waits on, then redraws every row.
     */
    @Override
    public void updateProgress(long syncId, int progress, String action) {
        // Only tracked for the 'Share' action
        if (action.equals("action_share")) {
            mDownloadProgress.put(syncId, progress);
            notifyDataSetChanged();
        }
    }

    // implement OfflineFolderListener
    @Override
    public void updateFolderView(final long syncId) {
        // Refreshes a single child row when a folder's offline state changes; an event for the
        // listed folder itself is ignored. A negative index from getPathIndex means the id is not
        // in this list, and the refresh is posted to the UI thread only when mContext is a
        // MainActivity.
        if (mSyncPid != syncId) {
            // get the viewholder idx
            // call notify with idx
            final int finalViewHolderidx = NativeApi.getPathIndex(mSyncPid, syncId, mWhereClause, mOrderClause, true);
            if (finalViewHolderidx < 0) {
                Log.d(TAG, "update folder view index is not valid " + finalViewHolderidx);
                return;
            }
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyItemChanged(finalViewHolderidx);
                    }
                });
            }
        }
    }

    /**
     * How the failure is shown to the user is left to Utils, given the status code and context.
     */
    @Override
    public void FolderOfflineFailed(FolderOfflineManagerFactory.FolderOfflineStatusCode statuscode) {
        Utils.FolderOfflineFailed(statuscode, mContext);
    }

    /**
     * Returns the listed folder as a WebPath, or null if its path info can't be parsed.
     */
    public WebPath getCwd() {
        try {
            JSONObject json = NativeApi.getPathInfo(mSyncPid);
            WebPath webpath = new WebPath(json);
            return webpath;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void Folderofflineupdateprogress(long syncId, long totalChildCount, boolean increment) {
        folderOfflineUpdateProgress(syncId, totalChildCount, increment);
    }

    @Override
    public void folderOfflineUpdateProgress(long syncId, long totalChildCount, boolean increment) {
        SyncApplication.logwrite(TAG, "TODO: update offline folder progress.");
    }

    /**
     * The ids are not used; the whole list is redrawn on the UI thread so each row looks up its
     * thumbnail again.
     */
    @Override
    public void thumbnailsDownloadComplete(ArrayList<Long> syncIds) {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Holds the row views and turns taps into selection toggles or listener calls. mListener here
     * is the adapter as ActionModeListener, mClickListener is the screen's listener, and mMode and
     * getItem come from the enclosing adapter.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView mImg;
        ImageView mlinkview;
        ImageView mAction;
        TextView mFileName;
        ImageView mImgSelectedOn;
        ImageView mOfflineIcon;

        private ActionModeListener mListener;
        private AdapterClickListener mClickListener;
        private MultiSelector mMultiSelector;
        private Context mContext;
        private ActionMode.Callback mActionModeCallback;

        ImageViewHolder(View itemView,
                        MultiSelector multiselector,
                        AdapterClickListener listener,
                        ActionModeListener adapterlistener,
                        ActionMode.Callback actionModeCallback) {
            super(itemView);

            mMultiSelector = multiselector;
            // The context comes from the item view; the long-press cast to AppCompatActivity
            // depends on it being one.
            mContext = itemView.getContext();
            mActionModeCallback = actionModeCallback;
            mListener = adapterlistener;
            mClickListener = listener;
            mImg = itemView.findViewById(R.id.item_img);
            mFileName = itemView.findViewById(R.id.filename);
            mImgSelectedOn = itemView.findViewById(R.id.item_selected_on);
            mlinkview = itemView.findViewById(R.id.item_link);
            mAction = itemView.findViewById(R.id.item_actions);
            mOfflineIcon = itemView.findViewById(R.id.item_offline);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        /**
         * Starts action mode only when none is active; a long press during action mode returns
         * false and is not consumed. A file row used to start the mode becomes the first
         * selection, while a folder starts it with nothing selected, and the full redraw then dims
         * every folder row.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mMode == null) {
                mMode = ((AppCompatActivity) mContext).startSupportActionMode(mActionModeCallback);

                int position = getLayoutPosition();
                WebPath item = getItem(position);

                if (item.isFile() && (mMode != null)) {
                    actionSelectedPath(itemView, item, position, mFileName, mImgSelectedOn);
                }

                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            // in action mode files toggle selection, otherwise simple listen for regular clicks
            int position = getLayoutPosition();
            // getLayoutPosition gives the position as currently drawn, so the item looked up
            // matches the row the user tapped.
            WebPath item = getItem(position);


            if (item.isFile()) {
                if (mMode != null) {
                    actionSelectedPath(itemView, item, position, mFileName, mImgSelectedOn);
                } else {
                    mClickListener.itemClicked(v, position);
                }
            } else {
                // Folder taps are ignored in action mode, since folders can't be selected.
                if (mMode == null) {
                    mClickListener.itemClicked(v, getLayoutPosition());
                }
            }
        }
    }


    /**
     * Only drops the cached count so the next getItemCount queries NativeApi; it does not notify
     * the RecyclerView.
     */
    public void reset() {
        Log.d(TAG, "Reset was called");
        mItemCount = -1;
    }

    /**
     * Empties the selection, finishes and forgets the action mode, then redraws every row so
     * checkboxes and dimming go away. With no active mode it only redraws.
     */
    public void clearSelection() {
        if (mMode != null) {

            selectedPaths.clear();
            mMode.finish();
            mMode = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles one item's checked flag, restyles the row at once and keeps selectedPaths in step:
     * checked files are added, unchecked items removed. Example: checking two files gives a count
     * of 2, so delete and share are enabled and the title is formatted with 2; unchecking both
     * gives 0 and disables them. mMode must be non-null when this runs.
     */
    private void actionSelectedPath(View itemView, WebPath webPath, int position,
                                    TextView textview, ImageView imageView) {
        boolean flip = !webPath.isChecked();
        webPath.setChecked(flip);

        int colour = webPath.isChecked() ? R.color.row_selected: R.color.row_default;
        itemView.setBackgroundResource(colour);
        textview.setTextColor(webPath.isChecked() ? Color.WHITE : ContextCompat.getColor(mContext,R.color.text_primary));
        imageView.setImageDrawable(AppCompatResources.getDrawable(mContext, webPath.isChecked()? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp));
        imageView.setVisibility(webPath.isChecked() ? View.VISIBLE : View.GONE);

        if (webPath.isChecked() && webPath.isFile()) {
            selectedPaths.add(webPath);
        }

        if (!webPath.isChecked()) {
            if (selectedPaths.contains(webPath)) {
                selectedPaths.remove(webPath);
            }
        }

        // update the action bar
        int count = selectedPaths.size();
        // Only delete and share follow the count; move and copy keep the state the menu gave them.
        mMode.getMenu().findItem(R.id.multi_action_delete).setEnabled(count != 0);
        mMode.getMenu().findItem(R.id.multi_action_share).setEnabled(count != 0);
        mMode.setTitle(mContext.getString(R.string.title_multi_select, count));
        // Rebinding the row makes onBindViewHolder redraw it from the item's state as well.
        notifyItemChanged(position);
    }

    @Override
    public void startCopying(long syncId, int position) {
    }

    // implement FileOfflineManager.OfflineFileDownloadProgressListener
    @Override
    public void offlineFileDownloadComplete(long syncId) {
        // Download completion and progress both only refresh the matching row through
        // updateViewHolder.
        updateViewHolder(syncId);
    }

    @Override
    public void offlineFileUpdateProgress(long syncId, int progress) {
        updateViewHolder(syncId);
    }

    /**
     * The wifi-only preference defaults to true when unset; if it is on and the device is not on
     * wifi, a long toast explains the failure on the UI thread.
     */
    @Override
    public void offlineFileDownloadFailed(long syncId) {
        updateViewHolder(syncId);
        Boolean offlineWifiOnly = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_app_offline_wifi_only", true);
        if (!NativeApi.isWifi(mContext) && offlineWifiOnly) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, String.format(mContext.getString(R.string.dialog_offline_file_wifi_only)), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void updateViewHolder(long syncId) {
        /**
         * If the syncId is in the current directory then notify the appropriate row
         * to update it's offline status.
         */
        if (onbind != null && !onbind) {
            // A negative index means the file is not in this folder's list, so nothing is
            // refreshed.
            final int finalViewHolderidx = NativeApi.getPathIndex(mSyncPid, syncId, mWhereClause, mOrderClause, true);
            if (finalViewHolderidx < 0) {
                Log.d(TAG, "update folder view index is not valid " + finalViewHolderidx);
                return;
            }
            if (mContext instanceof MainActivity) {
                Log.d(TAG, "update row " + finalViewHolderidx);
                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // ImageListAdapter.this refers to the adapter here, as mAdapter does in
                        // the other Runnables.
                        ImageListAdapter.this.notifyItemChanged(finalViewHolderidx);
                    }
                });
            }
        }
    }

}
