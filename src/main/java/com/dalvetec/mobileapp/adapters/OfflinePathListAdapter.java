/*
 * Shows the files and top-level folders kept offline in a RecyclerView, built from the offline
 * file manager's file list and the folder manager factory's parent folders. updateOffline gathers
 * both, sorts them by the order clause and registers the adapter with each folder's manager, so
 * folder progress callbacks redraw the whole list on the UI thread. Binding sets the name, either
 * a size and date line or a folder progress line, and at most one of the offline, outdated or
 * error flags. For JPEG and PNG files it loads a hidden thumbnail stored beside the file, or makes
 * one on a background thread when none exists yet.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FileOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Thumbnail;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfflinePathListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FileOfflineManager.OfflineFileDownloadProgressListener, FolderOfflineManager.OfflineFolderListener {
    /**
     * Static, so every instance shares one click listener and each new adapter replaces it.
     */
    private static AdapterClickListener mListener;
    Context mContext;
    private final int mImgPadding;
    private final int mTxtPadding;
    /**
     * Holds files first, then parent folders, reordered by the order clause; updateOffline
     * replaces the whole list rather than editing it.
     */
    private ArrayList<WebPath> offlineFilesList = new ArrayList<>();
    private String TAG = getClass().getSimpleName();
    /**
     * Compared against exact NativeApi values in updateOffline; any other value leaves the list
     * unsorted.
     */
    private int mOrderClause = 0;
    private UserConf mUserConf;
    private ActionMode mMode;

    public OfflinePathListAdapter(Context context, int flags, int order, AdapterClickListener listener) {
        mContext = context;
        mOrderClause = order;
        mListener = listener;
        mUserConf = UserConf.getLatestInstance();
        // Ids come from each item's sync id in getItemId.
        this.setHasStableIds(true);
        // Registers for file download callbacks, which are empty here; folder updates arrive
        // through the listeners set in updateOffline.
        FileOfflineManager.getInstance().setProgressListener(this);
        // Fills the list before the RecyclerView first asks for the count.
        updateOffline();
        mImgPadding = (int) Utils.convertDpToPixel(4.0f, mContext);
        mTxtPadding = (int) Utils.convertDpToPixel(15.0f, mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_path_list, parent, false);
        // There is only one view type, so every row uses the same holder.
        return new WebPathHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final WebPath pathitem = getItem(position);

        WebPathHolder h = ((WebPathHolder) holder);
        // Starts with the mime icon; an image row may replace it with a thumbnail below.
        h.mImg.setImageResource(pathitem.getIconId());

        // Holders are recycled, so the padding is reset on each bind; a row that showed a
        // thumbnail had it set to 0.
        h.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        if (isViewableImage(pathitem) == true) {
            String path = pathitem.getFilepath();
            boolean sepExists = (path.lastIndexOf("/") >= 0) ? true : false;
            // basePath keeps the trailing slash: "/sdcard/a/photo.jpg" gives "/sdcard/a/", so the
            // thumbnail becomes "/sdcard/a/." plus the encoded name. A name with no slash gives an
            // empty base, making the thumbnail path relative.
            String basePath = sepExists ? path.substring(0, path.lastIndexOf("/") + 1) : "";

            // Thumbnail is stored as a hidden file named after the Base64-encoded file name
            String thumbnailPath = "";
            // The hidden thumbnail name is the URL-safe Base64 of the file's UTF-8 name, placed
            // inside the file's directory.
            try {
                thumbnailPath = basePath + "." + Base64.encodeToString(pathitem.getName().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (UnsupportedEncodingException e) {
                SyncApplication.logwrite(TAG, "Failed to encode offline file name to b64 " + pathitem.getName());
            } catch (Error e) {
                SyncApplication.logwrite(TAG, "Failed to encode offline file name to b64 " + e.toString());
            }

            Log.d(TAG, "thumbnail path " + thumbnailPath);
            File thumbnail = new File(thumbnailPath);
            if (thumbnail.exists()) {
                Log.d(TAG, "thumbnail exists " + thumbnailPath);
                // Glide loads the thumbnail file off the main thread and caches both the source
                // and the resized result; the mime image shows until it arrives.
                Glide.with(mContext)
                        .load(thumbnailPath)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.mime_image))
                        .into(h.mImg);
                // The thumbnail fills the icon area, so the icon padding is removed.
                h.mImg.setPadding(0, 0, 0, 0);
            } else {
                Log.d(TAG, "thumbnail not exists " + thumbnailPath);
                // Each bind that finds no thumbnail starts its own thread. This bind keeps the
                // mime icon, and the thumbnail only appears when the row is bound again after the
                // file has been written.
                Thread thumbthread = new Thread() {
                    @Override
                    public void run() {
                        formatThumbnail(pathitem, thumbnail);
                    }
                };
                thumbthread.start();
            }
        }

        h.mFileName.setText(pathitem.getName());

        //process flag
        h.mFileFlagLink.setVisibility(View.GONE);
        h.mFileOffline.setVisibility(View.GONE);
        h.mFileOutdateOffline.setVisibility(View.GONE);
        h.mFileErrorOffline.setVisibility(View.GONE);
        h.mFileEventinVault.setVisibility(View.GONE);

        //show file last modified date, time and fileSizeHuman
        TextView t = h.mFileAttrib;

        if (pathitem.isFile() == false) {
            // Folders take their text and flags from their own manager, looked up by sync id.
            FolderOfflineManager manager = FolderOfflineManagerFactory.getInstance().getFolderOfflineManager(pathitem.getSyncId());
            updateOfflineDir(holder, manager);
        } else {
            int status = FileOfflineManager.getInstance().getOfflineStatus(pathitem.getSyncId());
            // Only status 1 asks the file manager to check that the offline copy is the latest.
            if (status == 1) {
                FileOfflineManager.getInstance().checkOfflineFileIsLatest(pathitem);
            }

            // Status 0 shows no flag, status 1 shows the offline flag, and anything above 1 shows
            // the outdated flag.
            h.mFileOutdateOffline.setVisibility((status > 0 && status > 1) ? View.VISIBLE : View.GONE);
            h.mFileOffline.setVisibility((status > 0 && status <= 1) ? View.VISIBLE : View.GONE);

            // file_stats receives the human-readable size and the date string, in that order.
            t.setText(String.format(mContext.getString(R.string.file_stats), pathitem.getFileSizeHuman(), pathitem.getDateString()));
        }

        //Set borderless ripple background for the action button
        int[] attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        // Resolves the theme's borderless ripple to a resource id, or 0 when the attribute is
        // missing; the TypedArray is recycled once the id has been read.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
        int selectedItemBg = typedArray.getResourceId(0, 0);

        h.mFileAction.setBackgroundResource(selectedItemBg);
        typedArray.recycle();
        // Taps on the action button go to the holder's onClick, the same as a tap on the row.
        h.mFileAction.setOnClickListener(h);

        h.mFileAction.setClickable(true);
        // The cancel button is hidden and disabled on every row.
        h.mDownloadCancel.setVisibility(View.GONE);
        h.mDownloadCancel.setClickable(false);


        if (pathitem.getOfflineDir() == true) {
            h.mFileName.setPadding(0, mTxtPadding, 0, 0);
        } else {
            h.mFileName.setPadding(0, mTxtPadding, 0, 0);
        }

        t.setVisibility(View.VISIBLE);
        h.mFileFlagLink.setPadding(0, mTxtPadding, 0, 0);
        h.mFileOffline.setPadding(0, mTxtPadding, 0, 0);
        h.mFileOutdateOffline.setPadding(0, mTxtPadding, 0, 0);
        h.mFileErrorOffline.setPadding(0, mTxtPadding, 0, 0);
    }

    /**
     * Picks the attribute text and flags from the manager's status for the table view. Running,
     * Preparing and Loading show the outdated flag; Error, ExceedLimit and NetworkIssue show the
     * error flag; Completed shows the offline flag. A status that matches none of these leaves the
     * text as it was.
     */
    private void updateOfflineDir(final RecyclerView.ViewHolder holder, FolderOfflineManager manager) {
        WebPathHolder h = ((WebPathHolder) holder);
        TextView t = h.mFileAttrib;

        // Runs on every folder bind, before the status and counts are read.
        manager.updateFileCountAndSizeFromServer();

        if (manager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Running) {
            // The text shows the existing count against the server count, such as 3 of 10.
            t.setText(String.format(mContext.getString(R.string.offline_folder_downloading), manager.existingCount(), manager.getServerFilecount()));
            h.mFileOutdateOffline.setVisibility(View.VISIBLE);
            h.mFileOffline.setVisibility(View.GONE);
            h.mFileErrorOffline.setVisibility(View.GONE);
        } else if (manager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Error) {
            t.setText(String.format(mContext.getString(R.string.offline_folder_failed), manager.failedCount()));
            h.mFileOutdateOffline.setVisibility(View.GONE);
            h.mFileOffline.setVisibility(View.GONE);
            h.mFileErrorOffline.setVisibility(View.VISIBLE);
        } else if (manager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Preparing) {
            t.setText(String.format(mContext.getString(R.string.offline_folder_preparing), manager.runningCount()));
            h.mFileOutdateOffline.setVisibility(View.VISIBLE);
            h.mFileOffline.setVisibility(View.GONE);
            h.mFileErrorOffline.setVisibility(View.GONE);
        } else if (manager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Loading) {
            t.setText(String.format(mContext.getString(R.string.offline_folder_Loading), manager.existingCount(), manager.getServerFilecount()));
            h.mFileOutdateOffline.setVisibility(View.VISIBLE);
            h.mFileOffline.setVisibility(View.GONE);
            h.mFileErrorOffline.setVisibility(View.GONE);
        } else if (manager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.ExceedLimit) {
            // This string takes no format arguments.
            t.setText(String.format(mContext.getString(R.string.offline_folder_ExceedsLimit)));
            h.mFileOutdateOffline.setVisibility(View.GONE);
            h.mFileOffline.setVisibility(View.GONE);
            h.mFileErrorOffline.setVisibility(View.VISIBLE);
        } else if (manager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.NetworkIssue) {
            t.setText(String.format(mContext.getString(R.string.offline_folder_NetworkIssue), manager.existingCount(), manager.getServerFilecount()));
            h.mFileOutdateOffline.setVisibility(View.GONE);
            h.mFileOffline.setVisibility(View.GONE);
            h.mFileErrorOffline.setVisibility(View.VISIBLE);
        } else if (manager.getStatusForTableView() == FolderOfflineManager.FolderOfflineStatus.Completed) {
            t.setText(String.format(mContext.getString(R.string.offline_folder_completed), manager.getServerFilecount()));
            h.mFileOutdateOffline.setVisibility(View.GONE);
            h.mFileOffline.setVisibility(View.VISIBLE);
            h.mFileErrorOffline.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        WebPath pathitem = getItem(position);
        if (pathitem == null) {
            return position;
        }
        return pathitem.getSyncId();
    }

    @Override
    public int getItemCount() {
        // While the factory is still doing its initial load, the list reports no rows at all.
        if (FolderOfflineManagerFactory.getInstance().isInitialLoading() == true) {
            return 0;
        }
        return offlineFilesList.size();
    }

    /**
     * Forwards the row position to the shared static listener.
     */
    void adapterOnClick(View v, int adapterPosition) {
        Log.d(TAG, "adapterOnClick called " + adapterPosition);
        mListener.itemClicked(v, adapterPosition);
    }

    private void sortByDate() {
        if (offlineFilesList != null) {
            // Sorts newest first: dates 200 and 100 are ordered 200 then 100, and equal dates
            // compare as 0.
            Collections.sort(offlineFilesList, new Comparator<WebPath>() {
                @Override
                public int compare(WebPath path1, WebPath path2) {
                    if (path1.getDate() == path2.getDate())
                        return 0;
                    if (path1.getDate() > path2.getDate()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    /**
     * Builds a new list rather than editing the current one, and does not notify the RecyclerView
     * itself.
     */
    private void updateOffline() {

        final ArrayList<WebPath> offlinelist = new ArrayList<>();

        List<WebPath> files = FileOfflineManager.getInstance().getAllOfflineFiles();
        offlinelist.addAll(files);

        List<WebPath> folders = FolderOfflineManagerFactory.getInstance().getAllParentFolders();

        for (WebPath folder : folders) {
            offlinelist.add(folder);
            // Registering here makes folder progress call folderOfflineUpdateProgress, which
            // redraws the list.
            FolderOfflineManagerFactory.getInstance().getFolderOfflineManager(folder.getSyncId()).setListener(this);
        }

        offlineFilesList = offlinelist;

        // Sorting happens only for the exact combination of date and descend, or for the default
        // order; other clauses keep the files-then-folders order.
        if (mOrderClause == (NativeApi.ORDER_BY_DATE | NativeApi.ORDER_DESCEND)) {
            sortByDate();
        } else if (mOrderClause == NativeApi.ORDER_DEFAULT) {
            sortByName();
        }
    }

    /**
     * Copies src to dst in 1024-byte chunks through Sentry-instrumented streams, overwriting any
     * existing dst. The nested finally blocks close the output before the input, and still close
     * the input if opening the output fails.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = SentryFileInputStream.Factory.create(new FileInputStream(src), src);
        try {
            OutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(dst), dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Runs on the thumbnail thread from onBindViewHolder: Thumbnail.make writes a thumbnail and
     * returns its path, which is then copied to the hidden path beside the image. A failed copy is
     * only logged, so the next bind of that row starts another attempt.
     */
    public void formatThumbnail(WebPath file, File thumbnail) {
        String thumbnailPath = Thumbnail.make(file.getFilepath(), 200, 200, true, 90);
        Log.d(TAG, "thumb created at " + thumbnailPath);

        File f = new File(thumbnailPath);
        try {
            copy(f, thumbnail);
        } catch (IOException e) {
            SyncApplication.logwrite(TAG, "Copy offline thumb failed.");
        }
    }

    public boolean isViewableImage(WebPath file) {
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the whole name
        // is used. "photo.JPG" yields "JPG", which matches; "README" yields "README", which does
        // not.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
        Log.d(TAG, "extension:" + extension);
        if (extension.equalsIgnoreCase("jpg") ||
                extension.equalsIgnoreCase("jpeg") ||
                extension.equalsIgnoreCase("png")) {
            return true;
        }
        return false;
    }

    public WebPath getItem(int position) {
        // Positions past the end get a placeholder WebPath instead of an exception.
        if (position >= this.offlineFilesList.size()) {
            return new WebPath("dummy");
        }
        return this.offlineFilesList.get(position);
    }

    public void sortByName() {
        if (offlineFilesList != null) {
            // compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(offlineFilesList, new Comparator<WebPath>() {
                @Override
                public int compare(WebPath path1, WebPath path2) {
                    if (TextUtils.equals(path1.getName(), path2.getName()))
                        return 0;
                    if (path1.getName().compareTo(path2.getName()) < 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    /**
     * A fixed English title, not read from resources.
     */
    public String getPageTitle() {
        return "Offline Files";
    }

    public void reset() {
        Log.d(TAG, "reset called");
    }

    /**
     * Rebuilds and re-sorts the list without notifying the RecyclerView.
     */
    public void refreshList() {
        updateOffline();
    }

    /**
     * The download callbacks are required by the listener interface but change nothing here.
     */
    @Override
    public void offlineFileUpdateProgress(long taskid, int progress) {
    }

    @Override
    public void offlineFileDownloadComplete(long value) {
    }

    @Override
    public void offlineFileDownloadFailed(long l) {
    }

    @Override
    public void folderOfflineUpdateProgress(long l, long l1, boolean finished) {
        notifyDataSetChangedWrapper();
    }

    public void notifyDataSetChangedWrapper() {
        // Posts only when the context is MainActivity; with any other context the call does
        // nothing.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binds do not search the view tree
     * again.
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
        public void onClick(View v) {
            // getLayoutPosition gives the position as currently laid out, which can differ from
            // the adapter position while updates are pending.
            adapterOnClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false, so a long press is not consumed.
            return false;
        }
    }
}
