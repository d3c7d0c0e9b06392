/*
 * Backs a RecyclerView that lists the entries of one server folder, given a folder id and filter
 * and sort codes. It reads counts, single items and the folder's own info from NativeApi on demand
 * instead of holding a list. When notifications are enabled, rows from the NotificationManager
 * singleton (share requests, low power, storage and upload notices) come first, and every path
 * position is shifted by their count. The adapter registers itself with the upload,
 * offline-folder, offline-file and notification singletons, and their callbacks post single-row or
 * full redraws to the UI thread through MainActivity. A long press starts an action mode in which
 * file rows are toggled into a selection set, which the menu hands to the delete, copy, move and
 * download screens.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.NotificationManager.NotificationManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FileOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.fragments.CopytoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCloudFilesFolderMovetoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderDelete;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderOfflineFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogMultiDeleteFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogMultiDownloadFragment;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPathListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SyncUploadManager.SyncUploadManagerAdapterListener,
        FolderOfflineManager.OfflineFolderListener, DialogFolderOfflineFragment.AdapterListener, ThumbnailManager.ThumbManagerListener,
        FileOfflineManager.OfflineFileDownloadProgressListener, NotificationManager.NotificationRefreshInterface {

    private String TAG = this.getClass().getSimpleName();

    /**
     * Id of the folder whose entries are listed. It is passed to every NativeApi query and
     * compared against the folder ids that offline callbacks report.
     */
    private long mSyncPid;
    /**
     * The filter and sort codes go unchanged into each NativeApi call, so counts, items and
     * indexes all refer to the same filtered and ordered listing.
     */
    private int mWhereClause = 0;
    private int mOrderClause = 0;
    /**
     * Static, so every adapter instance shares it: the full constructor overwrites it, and the
     * short constructor leaves whatever an earlier adapter set.
     */
    private static filenameLoadedListener mfilenameLoadedListener;
    /**
     * Info of the listed folder, filled by loadCwd on a background thread. It is null until that
     * finishes, and null again after a JSON error.
     */
    private WebPath mCwd;
    Context mContext;
    private UserConf mUserConf;
    /**
     * Static like the other listeners, so the most recently constructed adapter decides where item
     * clicks go for all instances.
     */
    private static AdapterClickListener mListener;
    private FolderOfflineManager mFolderOfflineManager;
    /**
     * Static; receives taps on notification rows, and only the full constructor sets it.
     */
    private static NotificationOnClickedListener mshareListener;

    private RefreshEventListener mRefreshEventListener;
    /**
     * Vertical padding of 4dp in pixels, applied to the icon only when a thumbnail is shown.
     */
    private final int mImgPadding;
    private final int mTxtPadding = 0;
    /**
     * 15dp in pixels, used as the top offset for the name and link flag on folder rows that have
     * no attribute line.
     */
    private final int mPadding;
    /**
     * Cached row count that includes notification rows. A value of -1 means the next getItemCount
     * queries NativeApi again.
     */
    private int mNumPathItems = -1;
    private int mShowNotification = 0;  // 1 to show notification
    /**
     * Download percent per sync id for single-file offline downloads. An entry exists only between
     * the first progress callback and completion or failure, and isDownloading checks exactly
     * that.
     */
    private Map<Long, Integer> mProgress = new HashMap<>();
    /**
     * True while onBindViewHolder fills a path row; updateViewHolder checks it to skip redraw
     * requests raised during a bind.
     */
    private boolean onBind = false;

    private DialogFolderDelete.DialogFolderTaskCompleteListener mlistener;

    /**
     * Non-null while multi-select is active; onBindViewHolder and the click handlers change
     * behavior on it.
     */
    private ActionMode mMode;
    /**
     * Whether the listed folder itself is offline. It is read once in the constructor and not
     * updated afterwards.
     */
    private Boolean mIsOfflineDir;
    /**
     * Files picked during multi-select. Each menu action copies it into a list before
     * clearSelection empties it.
     */
    private Set<WebPath> selectedPaths;

    /**
     * This listener is handed to the delete dialog and to the copy and move screens when the
     * action mode opens them.
     */
    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener) {
        this.mlistener = listener;
    }

    private DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener mCloudFilesMoveListener;
    /**
     * Passed only to the move screen, in addition to the completion listener.
     */
    public void setCloudFilesMoveListener(DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener listener) {
        this.mCloudFilesMoveListener = listener;
    }

    @Override
    public void folderOfflineUpdateProgress(long syncId, long progress, boolean isLatest) {
        if (progress == this.mSyncPid || isLatest) {
            // getPathIndex finds syncId within this filtered, sorted listing; a negative result is
            // treated as unusable and only logged.
            int viewHolderidx = NativeApi.getPathIndex(this.mSyncPid, syncId, this.mWhereClause,
                    this.mOrderClause, true);

            if (viewHolderidx < 0) {
                Log.d(TAG, "update folder view index is not valid " + viewHolderidx);
                return;
            }

            // Path indexes start after the notification rows, so the count is added to get an
            // adapter position: with 3 notifications, path index 0 becomes position 3.
            if (mShowNotification == 1 && NotificationManager.getInstance().getNotificationSize() > 0)
                viewHolderidx += NotificationManager.getInstance().getNotificationSize();

            // This also rejects every index while the count cache is -1, because any index of 0 or
            // more is above it.
            if (viewHolderidx > mNumPathItems) {
                Log.d(TAG, "update folder view index + share items is not valid " + viewHolderidx);
                return;
            }

            // notifyItemChanged has to run on the UI thread. The post happens only when the
            // context is MainActivity; otherwise the update is dropped.
            if (mContext instanceof MainActivity) {
                final int finalViewHolderidx = viewHolderidx;
                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        notifyItemChanged(finalViewHolderidx);
                    }
                });
            }
        }
    }

    @Override
    public void updateFolderView(long progress) {
        if(this.mSyncPid == progress) return;

        int viewHolderidx = NativeApi.getPathIndex(this.mSyncPid, progress, this.mWhereClause,
                this.mOrderClause, true);

        // When the subfolder can't be located in the listing, all rows are redrawn instead of one.
        if (viewHolderidx < 0) {
            Log.d(TAG, "update folder view index is not valid " + viewHolderidx);
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
            return;
        }

        if (mShowNotification == 1 && NotificationManager.getInstance().getNotificationSize() > 0)
            viewHolderidx += NotificationManager.getInstance().getNotificationSize();

        if (mContext instanceof MainActivity) {
            final int finalViewHolderidx = viewHolderidx;
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    notifyItemChanged(finalViewHolderidx);
                }
            });
        }
    }

    @Override
    public void FolderOfflineFailed(FolderOfflineManagerFactory.FolderOfflineStatusCode failureCode) {
        // Reporting a folder offline failure is left to Utils, which gets the context for display.
        Utils.FolderOfflineFailed(failureCode, mContext);
    }

    @Override
    public void Folderofflineupdateprogress(long syncid, long progress, boolean isLatest) {
        folderOfflineUpdateProgress(syncid, progress, isLatest);
    }

    @Override
    public void thumbnailsDownloadComplete(ArrayList<Long> thumbsPrefetch) {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shared by the three single-file offline callbacks. It finds the row of syncId in this
     * listing and posts a redraw of that row, or of all rows when the index isn't known.
     */
    private void updateViewHolder(final long syncId) {
        // A callback that arrives while a path row is being bound posts nothing, because the bind
        // already reads the current state.
        if (onBind == true)
            return;

        int viewHolderidx = NativeApi.getPathIndex(this.mSyncPid, syncId, this.mWhereClause,
                this.mOrderClause, true);

        if (viewHolderidx < 0) {
            Log.d(TAG, "update folder view index is not valid " + viewHolderidx);
            // The index is not known while the cache is loading, so every row is redrawn instead.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
            return;
        }

        if (mShowNotification == 1 && NotificationManager.getInstance().getNotificationSize() > 0)
            viewHolderidx += NotificationManager.getInstance().getNotificationSize();

        // Positions beyond the cached count, or any position while the count is still -1, are not
        // redrawn.
        if (viewHolderidx > mNumPathItems) {
            Log.d(TAG, "update folder view index + share items is not valid " + viewHolderidx);
            return;
        }

        if (mContext instanceof MainActivity) {
            Log.d(TAG, "update row " + viewHolderidx);
            final int finalViewHolderidx = viewHolderidx;
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    notifyItemChanged(finalViewHolderidx);
                }
            });
        }
    }

    @Override
    public void offlineFileDownloadComplete(long syncId) {
        // Dropping the progress entry makes the row show size and date again instead of a percent.
        mProgress.remove(syncId);
        updateViewHolder(syncId);
    }

    @Override
    public void offlineFileUpdateProgress(long syncId, int progress) {
        // The percent is stored before the redraw because handleFileCell reads it from mProgress.
        mProgress.put(syncId, progress);
        updateViewHolder(syncId);
    }

    @Override
    public void offlineFileDownloadFailed(long syncId) {
        mProgress.remove(syncId);
        updateViewHolder(syncId);

        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(mContext);
        // The preference defaults to true, so with no stored value downloads count as Wi-Fi only.
        Boolean offline_wifi_only  = sharedPreferences.getBoolean("pref_app_offline_wifi_only", true);

        // The message appears only when the device is off Wi-Fi and the setting is on; other
        // failures show nothing here.
        if(!NativeApi.isWifi(mContext) && offline_wifi_only){
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, String.format(mContext.getString(R.string.dialog_offline_file_wifi_only)), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Pass 1 to put notification rows first. mNumPathItems is not cleared here, so the cached
     * count keeps its old notification share until reset or refreshFileListView.
     */
    public void setmShowNotification(int showNotification) {
        this.mShowNotification = showNotification;
    }

    public boolean isShowingUploadNotification(){
        return this.mShowNotification == 1;
    }

    @Override
    public void taskCompleted() {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                    if (SyncUploadManager.getInstance().getAllCount() == 0)
                        mRefreshEventListener.refresh();
                }
            });
        }
    }

    @Override
    public void showErrmsg(final String errmsg) {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, errmsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void refreshFileListView() {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    mNumPathItems = -1;
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void updateProgress(final int progress) {
    }

    /**
     * Implemented by the screen that owns the list; taskCompleted calls it when no uploads remain.
     */
    public interface RefreshEventListener {
        void refresh();
    }

    public void setRefreshEventListener(RefreshEventListener Listener) {
        this.mRefreshEventListener = Listener;
    }

    /**
     * Receives taps on notification rows: share invitations and the upload manager row.
     */
    public interface NotificationOnClickedListener {
        public void shareReqClicked(ShareItem itemClicked);
        public void uploadManagerClicked();
    }

    /**
     * Constructor without notification rows. mShowNotification stays 0, and the static title and
     * notification listeners keep whatever value they already had.
     */
    public WebPathListAdapter(Context context, long pid, int mWhereClause, int mOrderClause, AdapterClickListener callback) {
        mContext = context;
        mSyncPid = pid;
        this.mWhereClause = mWhereClause;
        this.mOrderClause = mOrderClause;
        mListener = callback;
        // Registers with the upload, offline-folder, offline-file and notification singletons so
        // their callbacks reach this adapter.
        SyncUploadManager.getInstance().setUploadAdapterListener(this);
        mUserConf = UserConf.getLatestInstance();
        // The manager of the listed folder itself. handleFileCell and updateOfflineFile ask it
        // about files downloaded as part of this folder.
        mFolderOfflineManager = FolderOfflineManagerFactory.getInstance().getFolderOfflineManager(pid);
        mFolderOfflineManager.setListener(this);
        mFolderOfflineManager.setUpdateListener(this);
        FolderOfflineManagerFactory.getInstance().setUpdateListener(this);
        mIsOfflineDir = FolderOfflineManagerFactory.getInstance().isFolderOffline(mSyncPid);
        // Stable ids come from getItemId: share ids, positions or sync ids.
        setHasStableIds(true);
        // Starts a background load of the folder info; mCwd stays null until it finishes.
        loadCwd();

        mImgPadding = (int) Utils.convertDpToPixel(4, mContext);
        mPadding = (int) Utils.convertDpToPixel(15, mContext);

        FileOfflineManager.getInstance().setProgressListener(this);
        NotificationManager.getInstance().setmFileListInterface(this);
        selectedPaths = new HashSet<>();
    }

    /**
     * Full constructor. It also sets the static notification and title listeners and the
     * notification flag, and it asks NotificationManager to refresh its share list.
     */
    public WebPathListAdapter(Context context, long pid, int mWhereClause, int mOrderClause,
                              int showNotification, AdapterClickListener callback,
                              NotificationOnClickedListener notificationListener,
                              filenameLoadedListener refreshTitleListener) {

        mContext = context;
        mSyncPid = pid;
        this.mWhereClause = mWhereClause;
        this.mOrderClause = mOrderClause;
        mListener = callback;
        mfilenameLoadedListener = refreshTitleListener;
        mshareListener = notificationListener;
        mShowNotification = showNotification;
        mUserConf = UserConf.getLatestInstance();
        mFolderOfflineManager = FolderOfflineManagerFactory.getInstance().getFolderOfflineManager(pid);
        mFolderOfflineManager.setListener(this);
        mFolderOfflineManager.setUpdateListener(this);
        FolderOfflineManagerFactory.getInstance().setUpdateListener(this);
        mIsOfflineDir = FolderOfflineManagerFactory.getInstance().isFolderOffline(mSyncPid);
        setHasStableIds(true);
        SyncUploadManager.getInstance().setUploadAdapterListener(this);
        loadCwd();

        mImgPadding = (int) Utils.convertDpToPixel(4, mContext);
        mPadding = (int) Utils.convertDpToPixel(15, mContext);

        FileOfflineManager.getInstance().setProgressListener(this);
        // The share list is refreshed before this adapter registers as NotificationManager's file
        // list interface.
        NotificationManager.getInstance().refreshSharelist(mContext);
        NotificationManager.getInstance().setmFileListInterface(this);
        selectedPaths = new HashSet<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 1: share / low power / storage notification, 2: upload notification, otherwise a path row
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_shareinvitation_list, parent, false);
            return new NotificationHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_uploadmanager_list, parent, false);
            return new UploadManagerNotificationHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_path_list_new, parent, false);
            return new WebPathHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mShowNotification == 1 && position < NotificationManager.getInstance().getNotificationSize()) {
            switch (NotificationManager.getInstance().getNotificationType(position)) {
                case Share:
                case LowPower:
                case Storage:
                    return 1;
                case Upload:
                    return 2;
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * Fills a share invitation row with a fixed title and a message naming the inviter. The
     * position is used directly as the share item index, as getItemId and
     * NotificationHolder.onClick also do.
     */
    private void createShareViewHolder(RecyclerView.ViewHolder holder, int position) {

        SyncApplication.log(TAG, "View holder instance type: " + holder.getClass().getSimpleName());
        // The instanceof check avoids casting a holder of another kind; such a holder is left
        // unchanged.
        if (holder instanceof NotificationHolder) {

            ShareItem shareItem = NotificationManager.getInstance().getShareItem(position);
            NotificationHolder notificationHolder = (NotificationHolder) holder;
            notificationHolder.mShareTitle
                    .setText(this.mContext.getString(R.string.share_reqs_title_title));
            notificationHolder.mShareMsg.
                    setText(String.format(this.mContext.getString(R.string.share_reqs_title_msg), shareItem.getInviter_username()));
        }
    }

    /**
     * Reuses the share row layout for the storage notice, with the view button hidden and the
     * error icon. nearLimit chooses between the near-limit text, which includes the disk usage
     * percent and the limit from UserConf, and the fixed exceeded text.
     */
    private void createStorageLimitViewHolder(RecyclerView.ViewHolder holder, int position) {
        SyncApplication.log(TAG, "View holder instance type: " + holder.getClass().getSimpleName());
        if (holder instanceof NotificationHolder) {
            NotificationHolder notificationHolder = (NotificationHolder) holder;
            notificationHolder.mShareView.setVisibility(View.GONE);
            notificationHolder.mShareIcon.setImageResource(R.drawable.ic_filelist_state_error);

            if (NotificationManager.getInstance().nearLimit()) {
                notificationHolder.mShareTitle.setText(this.mContext.getString(R.string.nearlimit_title));
                String diskUse = String.format(this.mContext.getString(R.string.pref_app_account_diskusage_summary),
                        this.mUserConf.getDiskUsagePercent(),
                        this.mUserConf.getDiskLimitBytesHuman(this.mContext));

                notificationHolder.mShareMsg.setText(String.format(this.mContext.getString(R.string.nearlimit_msg), diskUse));
            } else {
                notificationHolder.mShareTitle.setText(this.mContext.getString(R.string.exceedlimit_title));
                notificationHolder.mShareMsg.setText(String.format(this.mContext.getString(R.string.exceedlimit_msg)));
            }
        }
    }

    /**
     * Same layout, hidden button and error icon as the storage row, with fixed low power texts.
     */
    private void createLowPowerWarningViewHolder(RecyclerView.ViewHolder holder, int position) {
        SyncApplication.log(TAG, "View holder instance type: " + holder.getClass().getSimpleName());
        if (holder instanceof NotificationHolder) {
            NotificationHolder notificationHolder = (NotificationHolder) holder;
            notificationHolder.mShareView.setVisibility(View.GONE);
            notificationHolder.mShareIcon.setImageResource(R.drawable.ic_filelist_state_error);
            notificationHolder.mShareTitle.setText(this.mContext.getString(R.string.lowpowermode_title));
            notificationHolder.mShareMsg.setText(String.format(this.mContext.getString(R.string.lowpowermode_msg)));
        }
    }

    /**
     * Shows the upload manager row with the pending upload count from SyncUploadManager. The count
     * is read at bind time, so it changes only when the row is rebound, for example by
     * taskCompleted.
     */
    private void createUploadManagerViewHolder(RecyclerView.ViewHolder holder, int position) {
        SyncApplication.log(TAG, "View holder instance type: " + holder.getClass().getSimpleName());
        if (holder instanceof UploadManagerNotificationHolder) {

            UploadManagerNotificationHolder uploadManagerNotificationHolder = (UploadManagerNotificationHolder) holder;
            uploadManagerNotificationHolder.mIcon.setImageResource(R.drawable.ic_cloud_upload_black_24dp);
            uploadManagerNotificationHolder.mTitle.setText(String.format(mContext.getString(R.string.uploadmanager_msg),
                    SyncUploadManager.getInstance().getAllCount()));
        }
    }

    /** The path index of an adapter position: notification rows, when shown, come first. */
    private int pathIndex(int position) {
        // With 2 notification rows shown, position 5 maps to path index 3; with notifications off,
        // positions and path indexes are equal.
        return mShowNotification == 1 ? position - NotificationManager.getInstance().getNotificationSize() : position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Computed before the notification branch; for notification rows it is negative and not
        // used.
        int index = pathIndex(position);

        // Notification rows return early, before onBind is set.
        if (mShowNotification == 1 && NotificationManager.getInstance().hasNotification()) {
            if (position < NotificationManager.getInstance().getNotificationSize()) {
                switch (NotificationManager.getInstance().getNotificationType(position)) {
                    case Share:
                        createShareViewHolder(holder, position);
                        return;
                    case LowPower:
                        createLowPowerWarningViewHolder(holder, position);
                        return;
                    case Storage:
                        createStorageLimitViewHolder(holder, position);
                        return;
                    case Upload:
                        createUploadManagerViewHolder(holder, position);
                        return;
                }
            }
        }

        // Stays set for the whole path-row bind so updateViewHolder posts nothing meanwhile; it is
        // cleared at the end.
        onBind = true;
        if (holder instanceof WebPathHolder) {
            WebPath wp = getItem(index);

            WebPathHolder webPathHolder = (WebPathHolder) holder;
            if (wp == null) {
                wp = new WebPath("dummy");
            }
            // Holders are recycled, so alpha is reset first. Folders are then dimmed during
            // multi-select, because they can't be selected.
            webPathHolder.itemView.setAlpha(1.0f);

            if (mMode != null && !wp.isFile()) {
                webPathHolder.itemView.setAlpha(0.5f);
            }
            // Only checked files in an active selection keep the highlight. Every other row gets
            // the default color and its checked flag cleared, so leaving the mode drops the checks
            // as rows are rebound.
            if (mMode != null && wp.isFile() && wp.isChecked()) {
                webPathHolder.itemView.setBackgroundResource(R.color.row_selected);
            } else {
                webPathHolder.itemView.setBackgroundResource(R.color.row_default);
                wp.setChecked(false);
            }

            // The vault flag is always hidden on path rows.
            webPathHolder.mFileEventinVault.setVisibility(View.GONE);

            // getThumbnail returns a path for Glide, or null, in which case the type icon from
            // getIconId is shown.
            String thumbnailPath = ThumbnailManager.getInstance().getThumbnail(wp);

            // Passes the current index with the folder, filter and sort so the thumbnail manager
            // can fetch further thumbnails for this listing as rows are bound.
            ThumbnailManager.getInstance().fetchingMoreThumb1(mSyncPid, index, this.mWhereClause, this.mOrderClause);

            if (thumbnailPath != null) {
                Glide.with(mContext)
                        .load(thumbnailPath)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.mime_image))
                        .into(webPathHolder.mImg);
                webPathHolder.mImg.setPadding(0, mImgPadding, 0, mImgPadding);
            } else {
                webPathHolder.mImg.setImageResource(wp.getIconId());
            }

            webPathHolder.mFileName.setText(wp.getName());

            if (wp.getPublink()) {
                webPathHolder.mFileFlagLink.setVisibility(View.VISIBLE);
            } else {
                webPathHolder.mFileFlagLink.setVisibility(View.GONE);
            }

            // Resolves the theme's borderless ripple drawable for the action button. The
            // TypedArray must be recycled after reading, and the resource id is reused for the
            // cancel button in handleFileCell.
            int[] attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
            TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            webPathHolder.mFileAction.setBackgroundResource(backgroundResource);
            typedArray.recycle();
            // The holder is the click listener, so a tap on the action button reaches
            // WebPathHolder.onClick with that button as the view, and adapterOnClick forwards that
            // view to the AdapterClickListener.
            webPathHolder.mFileAction.setOnClickListener(webPathHolder);
            webPathHolder.mFileAction.setClickable(true);

            if (wp.isFile()) {
                handleFileCell(holder, wp, backgroundResource);
            } else {
                handleDirCell(holder, wp);
            }
        }
        onBind = false;
    }

    /**
     * Shows a subfolder's offline state from its own manager: a status text in the attribute line
     * and one of the outdated, offline and error flags. Running, Preparing and Loading show the
     * outdated flag; Error, ExceedLimit and NetworkIssue show the error flag; Completed shows the
     * offline flag. For any other status nothing is set, so the row keeps its previous text and
     * flags.
     */
    private void updateOfflineDir(RecyclerView.ViewHolder holder, FolderOfflineManager mFolderOfflineManager) {
        WebPathHolder webPathHolder = (WebPathHolder) holder;
        TextView mFileName = webPathHolder.mFileName;
        TextView mFileAttrib = webPathHolder.mFileAttrib;

        // The manager updates its file count and size from the server before the texts below read
        // them.
        mFolderOfflineManager.updateFileCountAndSizeFromServer();

        if (mFolderOfflineManager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Running) {
            // For example, with 4 of 10 files present, the downloading text is formatted with 4
            // and 10.
            mFileAttrib.setText(String.format(mContext.getString(R.string.offline_folder_downloading), mFolderOfflineManager.existingCount(),
                    mFolderOfflineManager.getServerFilecount()));
            webPathHolder.mFileOutdateOffline.setVisibility(View.VISIBLE);
            webPathHolder.mFileOffline.setVisibility(View.GONE);
            webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
        } else if (mFolderOfflineManager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Error) {
            mFileAttrib.setText(String.format(mContext.getString(R.string.offline_folder_failed),
                    mFolderOfflineManager.failedCount()));

            webPathHolder.mFileOutdateOffline.setVisibility(View.GONE);
            webPathHolder.mFileOffline.setVisibility(View.GONE);
            webPathHolder.mFileErrorOffline.setVisibility(View.VISIBLE);
        } else if (mFolderOfflineManager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Preparing) {
            mFileAttrib.setText(String.format(mContext.getString(R.string.offline_folder_preparing), mFolderOfflineManager.getCount()));
            webPathHolder.mFileOutdateOffline.setVisibility(View.VISIBLE);
            webPathHolder.mFileOffline.setVisibility(View.GONE);
            webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
        } else if (mFolderOfflineManager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Loading) {
            mFileAttrib.setText(String.format(mContext.getString(R.string.offline_folder_Loading), mFolderOfflineManager.existingCount(),
                    mFolderOfflineManager.getServerFilecount()));
            webPathHolder.mFileOutdateOffline.setVisibility(View.VISIBLE);
            webPathHolder.mFileOffline.setVisibility(View.GONE);
            webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
        } else if (mFolderOfflineManager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.ExceedLimit) {
            mFileAttrib.setText(String.format(mContext.getString(R.string.offline_folder_ExceedsLimit)));
            webPathHolder.mFileOutdateOffline.setVisibility(View.GONE);
            webPathHolder.mFileOffline.setVisibility(View.GONE);
            webPathHolder.mFileErrorOffline.setVisibility(View.VISIBLE);
        } else if (mFolderOfflineManager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.NetworkIssue) {
            mFileAttrib.setText(String.format(mContext.getString(R.string.offline_folder_NetworkIssue), mFolderOfflineManager.existingCount(),
                    mFolderOfflineManager.getServerFilecount()));
            webPathHolder.mFileOutdateOffline.setVisibility(View.GONE);
            webPathHolder.mFileOffline.setVisibility(View.GONE);
            webPathHolder.mFileErrorOffline.setVisibility(View.VISIBLE);
        } else if (mFolderOfflineManager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Completed) {
            mFileAttrib.setText(String.format(mContext.getString(R.string.offline_folder_completed), mFolderOfflineManager.getServerFilecount()));
            webPathHolder.mFileOutdateOffline.setVisibility(View.GONE);
            webPathHolder.mFileOffline.setVisibility(View.VISIBLE);
            webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the offline, outdated and error flags of a file row.
     */
    private void updateOfflineFile(RecyclerView.ViewHolder holder, WebPath wp) {
        // Inside an offline folder, the folder's manager decides the flags for each file;
        // otherwise FileOfflineManager's status for that single file does.
        if (mIsOfflineDir) {
            if (mFolderOfflineManager.folderOfflineIsLatest(wp.getSyncId())) {
                WebPathHolder webPathHolder = (WebPathHolder) holder;
                webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
                webPathHolder.mFileOutdateOffline.setVisibility(View.GONE);
                webPathHolder.mFileOffline.setVisibility(View.VISIBLE);
            } else if (mFolderOfflineManager.isFailed(wp.getSyncId())) {
                WebPathHolder webPathHolder = (WebPathHolder) holder;
                webPathHolder.mFileErrorOffline.setVisibility(View.VISIBLE);
                webPathHolder.mFileOutdateOffline.setVisibility(View.GONE);
                webPathHolder.mFileOffline.setVisibility(View.GONE);
            } else if (!(mFolderOfflineManager.isDownloading(wp.getSyncId())
                    || mFolderOfflineManager.getmStatus() == FolderOfflineManager.FolderOfflineStatus.Preparing ||
                    mFolderOfflineManager.isFailed(wp.getSyncId()))) {
                mFolderOfflineManager.folderFileOfflineUpdate(wp.getSyncId(), true);
                WebPathHolder webPathHolder = (WebPathHolder) holder;
                webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
                webPathHolder.mFileOutdateOffline.setVisibility(View.VISIBLE);
                webPathHolder.mFileOffline.setVisibility(View.GONE);
            } else {
                WebPathHolder webPathHolder = (WebPathHolder) holder;
                webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
                webPathHolder.mFileOutdateOffline.setVisibility(View.VISIBLE);
                webPathHolder.mFileOffline.setVisibility(View.GONE);
            }
        } else {
            WebPathHolder webPathHolder = (WebPathHolder) holder;
            webPathHolder.mFileErrorOffline.setVisibility(View.GONE);

            // Status 0 hides both flags; 1 shows the offline flag and asks FileOfflineManager to
            // check that the file is still latest; any value above 1 shows the outdated flag
            // instead.
            int mStatus = FileOfflineManager.getInstance().getOfflineStatus(wp.getSyncId());
            if (mStatus == 1)
                FileOfflineManager.getInstance().checkOfflineFileIsLatest(wp);

            webPathHolder.mFileOutdateOffline.setVisibility(mStatus > 0 && (mStatus > 1) ? View.VISIBLE : View.GONE);
            webPathHolder.mFileOffline.setVisibility(mStatus > 0 && (mStatus <= 1) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Folder rows: the layout depends on whether the subfolder is offline, whether the listed
     * folder is offline, or neither.
     */
    private void handleDirCell(RecyclerView.ViewHolder holder, WebPath wp) {

        FolderOfflineManagerFactory mFolderOfflineManagerFactory = FolderOfflineManagerFactory.getInstance();
        WebPathHolder webPathHolder = (WebPathHolder) holder;
        if (mFolderOfflineManagerFactory.isFolderOffline(wp.getSyncId())) {
            FolderOfflineManager mFolderOfflineManager = mFolderOfflineManagerFactory.getFolderOfflineManager(wp.getSyncId());
            // Registers this adapter with the subfolder's manager so its progress and failure
            // callbacks reach this listing.
            mFolderOfflineManager.setListener(this);
            mFolderOfflineManager.setUpdateListener(this);
            updateOfflineDir(holder, mFolderOfflineManager);
            webPathHolder.mFileAttrib.setVisibility(View.VISIBLE);
            webPathHolder.mFileFlagLink.setPadding(0, 0, 0, 0);
            webPathHolder.mFileOffline.setPadding(0, 0, 0, 0);
            webPathHolder.mFileOutdateOffline.setPadding(0, 0, 0, 0);
            webPathHolder.mFileErrorOffline.setPadding(0, 0, 0, 0);
            // The name padding is zeroed because a recycled holder may carry the 15dp top padding
            // set for plain folders.
            webPathHolder.mFileName.setPadding(0, 0, 0, 0);
        } else {
            if (mIsOfflineDir) {
                // Inside an offline folder, a subfolder not yet known as offline is passed to
                // setFolderOffline before its manager's status is shown. No listeners are
                // registered with that manager in this branch.
                mFolderOfflineManagerFactory.setFolderOffline(wp, false, false);
                FolderOfflineManager mFolderOfflineManager = mFolderOfflineManagerFactory.getFolderOfflineManager(wp.getSyncId());
                updateOfflineDir(holder, mFolderOfflineManager);
                webPathHolder.mFileAttrib.setVisibility(View.VISIBLE);
                webPathHolder.mFileFlagLink.setPadding(0, 0, 0, 0);
                webPathHolder.mFileOffline.setPadding(0, 0, 0, 0);
                webPathHolder.mFileOutdateOffline.setPadding(0, 0, 0, 0);
                webPathHolder.mFileErrorOffline.setPadding(0, 0, 0, 0);
                webPathHolder.mFileName.setPadding(0, 0, 0, 0);
            } else {
                webPathHolder.mFileOutdateOffline.setVisibility(View.GONE);
                webPathHolder.mFileOffline.setVisibility(View.GONE);
                webPathHolder.mFileErrorOffline.setVisibility(View.GONE);
                webPathHolder.mFileAttrib.setVisibility(View.GONE);

                // Plain folders have no attribute line, so the name and link flag are moved down
                // by mPadding instead.
                Utils.setViewMargin(webPathHolder.mFileFlagLink, 0, mPadding, 0, 0);
                webPathHolder.mFileName.setPadding(0, mPadding, 0, 0);
            }
        }
        // Folder rows never show the download cancel button.
        webPathHolder.mDownloadCancel.setVisibility(View.GONE);
        webPathHolder.mDownloadCancel.setClickable(false);
    }

    /**
     * True only while mProgress has an entry, that is, between the first progress callback and the
     * completion or failure of a single-file download.
     */
    public Boolean isDownloading(long syncId) {
        return mProgress.containsKey(syncId);
    }

    /**
     * File rows: sets the offline flags, then fills the attribute line with the file's own
     * download percent, the folder download percent, or size and date.
     */
    private void handleFileCell(RecyclerView.ViewHolder holder, WebPath shareFile, int backgroundResource) {
        // onBindViewHolder always passes a non-null WebPath, so this return isn't reached from
        // there.
        if (shareFile == null)
            return;

        WebPathHolder webPathHolder = (WebPathHolder) holder;
        TextView mFileAttrib = webPathHolder.mFileAttrib;
        updateOfflineFile(holder, shareFile);

        // While a single-file download runs, the action button is hidden and not clickable, and
        // the cancel button takes its place.
        webPathHolder.mFileAction.setVisibility(FileOfflineManager.getInstance().isFileOfflineRunning(shareFile.getSyncId()) ?
                View.GONE : View.VISIBLE);
        webPathHolder.mFileAction.setClickable(!FileOfflineManager.getInstance().isFileOfflineRunning(shareFile.getSyncId()));

        if (FileOfflineManager.getInstance().isFileOfflineRunning(shareFile.getSyncId())) {
            // If no percent has arrived yet, the attribute text and cancel button are left as they
            // were.
            if (mProgress.containsKey(shareFile.getSyncId())) {
                int progressPercent = mProgress.get(shareFile.getSyncId());

                webPathHolder.mDownloadCancel.setVisibility(
                        FileOfflineManager.getInstance().isFileOfflineRunning(shareFile.getSyncId()) ?
                                View.VISIBLE : View.GONE);
                webPathHolder.mDownloadCancel.setClickable(
                        FileOfflineManager.getInstance().isFileOfflineRunning(shareFile.getSyncId()));

                // The ripple and the holder's click listener are attached to the cancel button
                // only when the file's offline status is above 0.
                if (FileOfflineManager.getInstance().getOfflineStatus(shareFile.getSyncId()) > 0) {
                    webPathHolder.mDownloadCancel.setBackgroundResource(backgroundResource);
                    webPathHolder.mDownloadCancel.setOnClickListener(webPathHolder);
                }

                // For example, at 37 percent the downloading text is formatted with 37 and the
                // file's human-readable size.
                mFileAttrib.setText(String.format(mContext.getString(R.string.downloading_file_stats),
                        progressPercent,
                        shareFile.getFileSizeHuman()));
            }
        } else {
            // Files fetched as part of the offline folder show the folder manager's percent and no
            // cancel button.
            if (mIsOfflineDir && mFolderOfflineManager.isDownloading(shareFile.getSyncId())) {
                webPathHolder.mDownloadCancel.setVisibility(View.GONE);
                webPathHolder.mDownloadCancel.setClickable(false);
                mFileAttrib.setText(String.format(mContext.getString(R.string.downloading_file_stats),
                        mFolderOfflineManager.getProgress(shareFile.getSyncId()), shareFile.getFileSizeHuman()));
            } else {
                webPathHolder.mDownloadCancel.setVisibility(View.GONE);
                webPathHolder.mDownloadCancel.setClickable(false);
                // A date of 0 gives an empty attribute line instead of size and date.
                if (shareFile.getDate() != 0) {
                    mFileAttrib.setText(String.format(mContext.getString(R.string.file_stats),
                            shareFile.getFileSizeHuman(), shareFile.getDateString()));
                } else {
                    mFileAttrib.setText("");
                }
            }
        }
        mFileAttrib.setVisibility(View.VISIBLE);

        // Margins and the name padding are reset because the holder may have been used for a plain
        // folder, which sets a top margin on the link flag and top padding on the name.
        Utils.setViewMargin(webPathHolder.mFileFlagLink, 0, 0, 0, 0);
        Utils.setViewMargin(webPathHolder.mFileOffline, 0, 0, 0, 0);
        Utils.setViewMargin(webPathHolder.mFileOutdateOffline, 0, 0, 0, 0);
        Utils.setViewMargin(webPathHolder.mFileErrorOffline, 0, 0, 0, 0);
        webPathHolder.mFileName.setPadding(0, 0, 0, 0);
    }

    @Override
    public long getItemId(int position) {
        if (mShowNotification == 1 && position < NotificationManager.getInstance().getShareReqsListSize()) {
            return NotificationManager.getInstance().getShareItem(position).getUniqid();
        } else if (mShowNotification == 1) {
            return position;
        } else {
            WebPath wp = getItem(position);
            if (wp == null) {
                return position;
            }
            return wp.getSyncId();
        }
    }

    @Override
    public int getItemCount() {
        if (mNumPathItems > -1)
            return mNumPathItems;
        else if (!NativeApi.isCacheLoaded(mSyncPid, mWhereClause, mOrderClause))
            return 0;

        try {
            JSONObject numitems = NativeApi.numPathItems(mSyncPid, mWhereClause, mOrderClause);
            int notifySize = mShowNotification == 1 ? NotificationManager.getInstance().getNotificationSize() : 0;
            // The path count plus the notification rows: 40 paths and 2 notifications give 42.
            mNumPathItems = (int) numitems.getLong("count") + notifySize;
            return mNumPathItems;
        } catch (JSONException e) {
            Log.d(TAG, "JSON error getting single item at position ");
            e.printStackTrace();
        }
        // After a JSON error nothing is cached and -1 is returned.
        return -1;
    }

    /**
     * Converts the adapter position to a path index before calling the listener, as pathIndex
     * does: with 2 notifications, a tap at position 2 reports index 0.
     */
    void adapterOnClick(View v, int position) {
        Log.d(TAG, "adapterOnClick called " + position);
        if (mShowNotification == 1 && NotificationManager.getInstance().getNotificationSize() > 0) {
            mListener.itemClicked(v, position - NotificationManager.getInstance().getNotificationSize());
        } else
            mListener.itemClicked(v, position);
    }

    /**
     * Reads one entry of the filtered, sorted listing by path index, not by adapter position. A
     * null result or a JSON error yields a WebPath named "dummy", so callers never receive null.
     */
    public WebPath getItem(int index) {
        WebPath path = null;

        try {
            path = NativeApi.getPathItem(mSyncPid, index, this.mWhereClause, this.mOrderClause);
            if (path == null) {
                path = new WebPath("dummy");
            }
        } catch (JSONException e) {
            SyncApplication.log(TAG, "JSON error getting single item at position " + index + " of " + mSyncPid, e);
            e.printStackTrace();
            path = new WebPath("dummy");
        }
        return path;
    }

    /**
     * Called once the folder info is loaded so the owner can update its title. It runs on the
     * loading thread, not the UI thread.
     */
    public interface filenameLoadedListener {
        void refreshTitle();
    }

    /**
     * Loads the listed folder's info on a new thread, so getCwd and getPageTitle can still see the
     * old or null value right after the constructor or reset.
     */
    private void loadCwd() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject mCwdObject = NativeApi.getPathInfo(mSyncPid);
                    // A positive errcode is only logged; a WebPath is still built from the
                    // returned object.
                    if (mCwdObject.getInt("errcode") > 0) {
                        Log.d(TAG, "Could not retrieve current working directory");
                    }
                    mCwd = new WebPath(mCwdObject);
                    if (mfilenameLoadedListener != null) {
                        mfilenameLoadedListener.refreshTitle();
                    }

                } catch (JSONException e) {
                    SyncApplication.log(TAG, "getPathInfo(" + mSyncPid + ") returned json exception", e);
                    Log.d("Sync.com", "json exception");
                    e.printStackTrace();
                    // After a JSON error mCwd becomes null and refreshTitle is not called.
                    mCwd = null;
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Holds the views of one path row and handles taps and long presses on it. The row, the action
     * button and the cancel button all report to onClick.
     */
    class WebPathHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView mFileName;
        ImageView mImg;
        TextView mFileAttrib;
        ImageView mFileAction;
        ImageView mDownloadCancel;
        ImageView mFileFlagLink;
        ImageView mFileOffline;
        ImageView mFileOutdateOffline;
        ImageView mFileErrorOffline;
        ImageView mFileEventinVault;

        WebPathHolder(View itemView) {
            super(itemView);
            mFileName = itemView.findViewById(R.id.filename);
            mImg = itemView.findViewById(R.id.fileicon);
            mFileAttrib = itemView.findViewById(R.id.fileattrib);
            mFileAction = itemView.findViewById(R.id.fileaction);
            mDownloadCancel = itemView.findViewById(R.id.downloadcancel);
            mFileFlagLink = itemView.findViewById(R.id.file_flag_link);
            mFileOffline = itemView.findViewById(R.id.file_flag_offline);
            mFileOutdateOffline = itemView.findViewById(R.id.file_flag_outdateoffline);
            mFileErrorOffline = itemView.findViewById(R.id.file_flag_error);
            mFileEventinVault = itemView.findViewById(R.id.file_flag_eventinvault);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Reads the item by path index, skipping notification rows when they are shown.
            WebPath wp = getItem(pathIndex(getLayoutPosition()));
            // The layout position, not the path index, is passed on, because actionSelectedPath
            // redraws that row and adapterOnClick subtracts the notifications itself.
            int position = getLayoutPosition();

            // During multi-select, tapping a file toggles its selection and tapping a folder does
            // nothing; otherwise both are opened through the listener.
            if (wp.isFile()) {
                if (mMode != null) {
                    actionSelectedPath(itemView, wp, position);
                } else
                    adapterOnClick(v, getLayoutPosition());
            } else
                if (mMode == null)
                    adapterOnClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mMode == null) {
                mMode = ((AppCompatActivity) mContext).startSupportActionMode(mActionModeCallback);
                mMode.setTitle(mContext.getString(R.string.title_multi_select, 0));

                // Subtracts the notification count only when notifications are shown.
                int position = pathIndex(getLayoutPosition());
                WebPath wp = getItem(position);

                if (wp.isFile()) {
                    if (mMode != null){
                        actionSelectedPath(itemView, wp, position);
                    }
                }
                notifyDataSetChanged();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The upload notice row; a tap on the row or its button opens the upload manager through the
     * static notification listener.
     */
    class UploadManagerNotificationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mTitle;
        ImageView mIcon;
        TextView mView;

        UploadManagerNotificationHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.notification_title);
            mIcon = itemView.findViewById(R.id.notification_icon);
            mView = itemView.findViewById(R.id.button_view);

            itemView.setOnClickListener(this);
            mView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            mshareListener.uploadManagerClicked();
        }
    }

    /**
     * Row for share invitations and for the storage and low power notices.
     */
    class NotificationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mShareTitle;
        ImageView mShareIcon;
        TextView mShareMsg;
        TextView mShareView;

        NotificationHolder(View itemView) {
            super(itemView);
            mShareTitle = itemView.findViewById(R.id.share_invitation_title);
            mShareIcon = itemView.findViewById(R.id.share_invitation_icon);
            mShareMsg = itemView.findViewById(R.id.share_msg);
            mShareView = itemView.findViewById(R.id.share_view);

            itemView.setOnClickListener(this);
            mShareView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            int position = getLayoutPosition();

            // Positions below the share request count are invitations and are reported with their
            // ShareItem. A later position is handled only when it is an upload notice, so taps on
            // storage and low power rows do nothing.
            if (position < NotificationManager.getInstance().getShareReqsListSize()) {
                ShareItem shareItem = NotificationManager.getInstance().getShareItem(position);
                if (mshareListener != null)
                    mshareListener.shareReqClicked(shareItem);
            } else {
                if (NotificationManager.getInstance().getNotificationType(position) == NotificationManager.NotificationType.Upload)
                    mshareListener.uploadManagerClicked();
            }
        }
    }

    /**
     * Builds the title from mCwd, which may still be null while loadCwd runs.
     */
    public String getPageTitle() {
        return FileUtils.getPathItemName(mContext, mCwd, mUserConf);
    }

    public WebPath getCwd() {
        return mCwd;
    }

    /**
     * Drops the count cache and reloads the folder info. It doesn't notify the list, so the caller
     * has to trigger the redraw.
     */
    public void reset() {
        Log.d(TAG, "reset called");
        mNumPathItems = -1;
        loadCwd();
    }

    /**
     * Empties the selection and ends the action mode if one is active, then redraws so highlights
     * and dimming go away. It is also reached through onDestroyActionMode when the user closes the
     * mode.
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
     * Menu handling for multi-select. Each action copies selectedPaths into a list before calling
     * clearSelection, which empties the set.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = ((AppCompatActivity) mContext).getMenuInflater();
            inflater.inflate(R.menu.multi_select, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            Log.d(TAG, "onActionItemClicked");
            if (menuItem.getItemId() == R.id.multi_action_delete) {
                performActionMultiDelete();
                return true;
            } else if (menuItem.getItemId() == R.id.multi_action_copy) {
                performActionCopy();
                return true;
            } else if (menuItem.getItemId() == R.id.multi_action_move) {
                performActionMove();
                return true;
            } else if (menuItem.getItemId() == R.id.multi_action_share) {
                performActionShare();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection();
        }

        // Opens the delete confirmation for the selected files, or shows a toast when none are
        // selected.
        private void performActionMultiDelete() {
            ArrayList<WebPath> items = new ArrayList<WebPath>(selectedPaths);

            if (items.size() > 0) {
                DialogMultiDeleteFragment dialog = DialogMultiDeleteFragment.newInstance(items);
                dialog.setonCompleteListener(mlistener);
                // The fragment manager needs an AppCompatActivity; with any other context the
                // dialog isn't shown.
                try {
                    FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                    dialog.show(fm, "DialogMultiDeleteFragment");
                } catch (ClassCastException exception) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_no_item_selected, Toast.LENGTH_SHORT).show();
            }
            // The selection ends whether or not the dialog opened.
            clearSelection();
        }

        private void performActionCopy() {
            ArrayList<WebPath> items = new ArrayList<WebPath>(selectedPaths);

            if (items.size() > 0) {
                // Replaces the main content with the copy screen and adds it to the back stack.
                // commit returns the back stack id, which the screen keeps as its home identifier.
                CopytoFragment fragment = CopytoFragment.newInstance(-1L, items);
                FragmentManager fm;
                try {
                    fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    int fragId = ft.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                            .replace(
                            R.id.content_frame, fragment, "current_fragment")
                            .addToBackStack(fragment.getClass().getSimpleName())
                            .commit();

                    fragment.setHomeFragmentIdentifier(fragId);
                    fragment.setonCompleteListener(mlistener);
                } catch (ClassCastException exception) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_no_item_selected, Toast.LENGTH_SHORT).show();
            }
            clearSelection();
        }

        private void performActionMove() {
            ArrayList<WebPath> items = new ArrayList<WebPath>(selectedPaths);

            if (items.size() > 0) {
                // The same screen as for copy, with the third argument set to true, and it also
                // receives the move listener.
                CopytoFragment fragment = CopytoFragment.newInstance(-1L, items, true);

                FragmentManager fm;
                try {
                    fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    int fragId = ft.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                            .replace(
                            R.id.content_frame, fragment, "current_fragment")
                            .addToBackStack(fragment.getClass().getSimpleName())
                            .commit();

                    fragment.setHomeFragmentIdentifier(fragId);
                    fragment.setonCompleteListener(mlistener);
                    fragment.setCloudFilesMoveListener(mCloudFilesMoveListener);
                } catch (ClassCastException exception) {
                    Log.d(TAG, "Can't get the fragment manager with this");
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_no_item_selected, Toast.LENGTH_SHORT).show();
            }
            clearSelection();
        }

        // Opens the multi-download dialog with the selected files and then ends the selection.
        private void performActionShare() {
            ArrayList<WebPath> items = new ArrayList<WebPath>(selectedPaths);
            DialogMultiDownloadFragment dialog = DialogMultiDownloadFragment.newInstance(items);

            FragmentManager fm;
            try {
                fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                dialog.show(fm, "Dialogmultidownload");
            } catch (ClassCastException exception) {
                Log.d(TAG, "Can't get the fragment manager with this");
            }
            clearSelection();
        }
    };

    /**
     * Toggles one file's checked flag and highlight, updates selectedPaths and the menu, then
     * redraws the row at the given position.
     */
    private void actionSelectedPath(View selectedItem, WebPath wp, int position) {
        wp.setChecked(!wp.isChecked());
        selectedItem.setBackgroundResource(wp.isChecked() ? R.color.row_selected : R.color.row_default);
        // Only files enter the set; a folder passed here would be toggled but never stored.
        if (wp.isChecked() && wp.isFile())
            selectedPaths.add(wp);
        if (!wp.isChecked() && selectedPaths.contains(wp))
            selectedPaths.remove(wp);

        int size = selectedPaths.size();
        // Delete and share are enabled only while at least one file is selected, and copy and move
        // keep their menu defaults. Selecting two files and clearing one leaves a size of 1, which
        // the title shows.
        mMode.getMenu().findItem(R.id.multi_action_delete).setEnabled(size != 0);
        mMode.getMenu().findItem(R.id.multi_action_share).setEnabled(size != 0);
        mMode.setTitle(mContext.getString(R.string.title_multi_select, size));

        notifyItemChanged(position);
    }
}
