/*
 * Shows one zoomable image as a page of an image pager, and keeps a progress bar visible until the
 * page has something to show. Each render attempt tries image sources in a fixed order: a copy in
 * an offline folder, a file marked offline through NativeApi, the cached download path, and
 * finally the second-size thumbnail. It starts a download of the original when no such thumbnail
 * exists. The volatile mIsRendered flag is shared by rendering, progress display and the update
 * callbacks: once set, render does nothing until a finished download clears it.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FileDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FileOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.adapters.ImagePagerAdapter;
import com.dalvetec.mobileapp.interfaces.UpdatableFragment;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerFragment extends Fragment implements UpdatableFragment, FileDownloadTask.FileDownloadListener {

    /**
     * Bundle keys written by newInstance and read back by setArguments and onCreateView.
     */
    private static final String ARG_PAGE_POSITION = "page_position";
    private static final String ARG_WEBPATH = "webpath";
    private String TAG = getClass().getSimpleName();

    private WebPath mWebPath;
    private int pos;
    private ImagePagerAdapter mAdapter;
    /**
     * Set once an image source has been handed to the view. It is volatile because update and
     * download callbacks may run off the UI thread, while render itself is posted to the UI
     * thread.
     */
    private volatile boolean mIsRendered = false;

    /**
     * Downloads in flight, keyed by the page's sync id, so that repeated render calls for the same
     * image start at most one task. Entries are dropped when the download reports back.
     */
    private HashMap<Long, FileDownloadTask> mDownloadingTasks = new HashMap<>();


    /**
     * Reads the position and path as soon as arguments are attached, so both fields are set before
     * the view exists, for example when newInstance builds the fragment.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        pos = args.getInt(ARG_PAGE_POSITION);
        mWebPath = args.getParcelable(ARG_WEBPATH);
    }

    /**
     * The adapter is used to check whether this fragment is the current page, and it is notified
     * after a successful download, so it must be set before any download can complete.
     */
    public void setmAdapter(ImagePagerAdapter adapter){
        mAdapter = adapter;
    }

    public ImagePagerFragment() {
    }

    public static ImagePagerFragment newInstance(int position, WebPath path) {
        ImagePagerFragment fragment = new ImagePagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_POSITION, position);
        args.putParcelable(ARG_WEBPATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pager_image, container, false);

        // Re-reads the same keys so the fields match the arguments the fragment holds when its
        // view is inflated.
        Bundle args = getArguments();
        if (args != null) {
            mWebPath = args.getParcelable(ARG_WEBPATH);
            pos = args.getInt(ARG_PAGE_POSITION);
        }

        return rootView;
    }

    /**
     * Rendering needs getView(), which only returns the view from this point on. checkStatus then
     * shows or hides the progress bar based on the resulting flag.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "imagepagerfragment, onviewcreated");
        render();
        checkStatus();
    }

    private void render() {
        // Once an image is shown, later calls from update or updateThumb leave the view untouched
        // until FileDownloadCompleted clears the flag.
        if (mIsRendered) {
            Log.d(TAG, "mIsRendered = true");
            return;
        }

        if (mWebPath == null){
            Log.d(TAG, "webpath is null");
            return;
        }

        if (getView() != null) {

            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            SubsamplingScaleImageView imageView = (SubsamplingScaleImageView)getView().findViewById(R.id.imageDetail);
            imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            imageView.setOnClickListener(mToggleActionBar);

                String pathname = "";
                // First choice is a copy inside a folder marked offline, looked up in the parent
                // folder's manager by this file's sync id. An empty filepath counts as not found.
                FolderOfflineManagerFactory folderOfflineManagerFactory = FolderOfflineManagerFactory.getInstance();
                if (folderOfflineManagerFactory.isFolderOffline(mWebPath.getPid())) {
                    WebPath offlineWebPath = folderOfflineManagerFactory.getFolderOfflineManager(mWebPath.getPid())
                            .getExistingOfflineInDirBySyncid(mWebPath.getSyncId());
                    if (offlineWebPath != null && !offlineWebPath.getFilepath().isEmpty()) {
                        pathname = offlineWebPath.getFilepath();
                    }

                }
            
            if (!pathname.isEmpty()) {
                imageView.setImage(ImageSource.uri(pathname));
                mIsRendered = true;
                return;
            }else if (FileOfflineManager.getInstance().getOfflineStatus(mWebPath.getSyncId()) > 0) {
                // Second choice, taken when the file itself has a positive offline status:
                // NativeApi supplies its local path under the "offlinepath" key.
                try {
                    JSONObject response = NativeApi.getoffline(mWebPath.getSyncId());
                    String offline = response.getString("offlinepath");
                    Log.d(TAG, "offline img view" + mWebPath.getName() + " offline: " + offline);
                    imageView.setImage(ImageSource.uri(offline));
                    mIsRendered = true;
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "JSON EXception ", e);
                }
            }

                // The cached path is used only when that file exists on disk. A missing key or a
                // malformed response is logged, and rendering continues with the thumbnail steps.
                try {
                    JSONObject obj = NativeApi.getCachedPath(mWebPath.getSyncId());
                    String cachedPath = obj.getString("cachedpath");
                    if (new File(cachedPath).exists()) {
                        if (mAdapter != null && mAdapter.getmCurrentFragment() == this) {
                            Log.d(TAG, "This fragment is showing " + mWebPath.getName());
                            imageView.setImage(ImageSource.uri(cachedPath));
                        }
                        mIsRendered = true;
                        imageView.setImage(ImageSource.uri(cachedPath));
                        return;

                    }
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "JSON EXception ", e);
                }

            // No second-size thumbnail available: fetch the original image instead
            if (!mWebPath.hasThumb2()) {
                Log.d(TAG, mWebPath.getName() + " !hasThumb2");
                Log.d(TAG, "This fragment is showing " + mWebPath.getName());
                // The sync id check stops a second render, made before the download finishes, from
                // starting a duplicate task. The task reports back through its listener field and
                // runs on the shared thread pool, so several pages can download at once.
                if (!mDownloadingTasks.containsKey(mWebPath.getSyncId())) {
                    Log.d(TAG, "Going to download original image " + mWebPath.getName());
                    FileDownloadTask task = new FileDownloadTask(mWebPath,"");
                    task.listener = this;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    mDownloadingTasks.put(mWebPath.getSyncId(), task);
                }
            }

            // Last choice is the second-size thumbnail from ThumbnailManager. When it is null the
            // flag stays false, so the progress bar remains and updateThumb or a finished download
            // can try again.
            String thumb2 = ThumbnailManager.getInstance().getThumbnail2(mWebPath);
            if (thumb2 != null) {
                if (mAdapter != null && mAdapter.getmCurrentFragment() == this) {
                    Log.d(TAG, "This fragment is showing " + mWebPath.getName());
                }
                mIsRendered = true;
                imageView.setImage(ImageSource.uri(thumb2));
            } else {
                Log.d(TAG, mWebPath.getName() + " thumb2: " + mWebPath.getThumb2FileUrl());
                if (mAdapter != null && mAdapter.getmCurrentFragment() == this) {
                    Log.d(TAG, "This fragment is showing " + mWebPath.getName());
                }
            }

        } else {
            Log.d(TAG, "View is null");
        }

    }

    /**
     * Shows the progress bar while nothing is rendered and hides it once mIsRendered is set. It
     * returns without doing anything when the fragment has no activity or view, for example after
     * detaching.
     */
    public void checkStatus() {
        if (getActivity() == null || getView() == null) {
            return;
        }

        final ProgressBar progBar = (ProgressBar) getView().findViewById(R.id.progress);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progBar.setVisibility(mIsRendered ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Progress callbacks from the download task are ignored; only completion changes what this
     * page shows.
     */
    @Override
    public void startCopying(long src, int pid) {
    }

    @Override
    public void updateProgress(long src, int progress, String text) {
    }

    @Override
    public void update(final int position, WebPath path) {
        Log.d(TAG, "update called with " + position + " current pos = " + pos +" name: " + mWebPath.getName());
        // The new path replaces the old one before render is posted to the UI thread, which the
        // image view requires. Without an activity the path is only stored.
        this.mWebPath = path;
            Log.d(TAG, "Running render");
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        render();
                    }
                });
            }
    }

    /**
     * Posts a render only while nothing is shown, since render would return at once otherwise.
     */
    public void updateThumb() {
        if (!mIsRendered && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    render();
                }
            });
        }
    }

    public WebPath getWebPath() {
        return mWebPath;
    }

    @Override
    public void FileDownloadCompleted(String src, long webPathId, boolean isSuccess, String imagePath, String thumbPath) {
        // Clears the flag first so the posted render is not skipped and runs through the sources
        // again. The task entry is removed whether or not the download succeeded, so a later
        // render may start a new one.
        mIsRendered = false;
        mDownloadingTasks.remove(webPathId);
        if (isSuccess){
            if (getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        render();
                        mAdapter.notifyDataSetChanged();
                        checkStatus();
                    }
                });
            }
        }
    }

    /**
     * Tapping the image toggles the support action bar with animation. isAdded guards against taps
     * after the fragment has left its activity, when getActivity would return null.
     */
    private View.OnClickListener mToggleActionBar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAdded()) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setShowHideAnimationEnabled(true);
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        }
    };
}
