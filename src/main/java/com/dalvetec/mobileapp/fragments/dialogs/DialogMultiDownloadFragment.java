/*
 * Downloads the selected items one at a time behind a horizontal progress dialog, then exports
 * them together. onCreateDialog takes the last item off the list and starts a FileDownloadTask for
 * it. Each FileDownloadCompleted callback starts the next item, until the list is empty. After the
 * last completion, saved paths for every started syncid are fetched from the native cache and
 * handed to FileUtils.exportFileList, and the fragment then dismisses itself. Cancel cancels every
 * task that was started.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FileDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMultiDownloadFragment extends DialogFragment implements FileDownloadTask.FileDownloadListener {

    // Parameter arguments
    private static final String ARG_ITEMS = "items";
    private static final String ARG_ONCOMPLETE = "oncomplete";

    private String TAG = getClass().getSimpleName();
    /**
     * Works as a queue that is read from the end, so items download in reverse list order and the
     * list shrinks as each task starts.
     */
    private ArrayList<WebPath> mDownloadItems;
    private ProgressDialog mProgress;

    /**
     * Holds every task started, so Cancel can reach all of them.
     */
    private ArrayList<FileDownloadTask> mTasklist = new ArrayList<>();
    /**
     * Maps each started syncid to its item. The keys drive the export, and a duplicate syncid
     * collapses into one entry.
     */
    private Map<Long, WebPath> mDownloadingItems = new HashMap<>();

    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Calls cancel(true) on every task in the list, including tasks that have already
            // finished.
            for (FileDownloadTask task : mTasklist) {
                task.cancel(true);
            }
            Toast.makeText(getContext(), R.string.error_download_abort, Toast.LENGTH_SHORT).show();
            DialogMultiDownloadFragment.this.dismiss();
        }
    };

    @Override
    public void FileDownloadCompleted(String mNotificationTitle, long mSyncId, boolean mDownloadSuccess, String mSavedPath, String mContentType) {
        FragmentActivity activity = getActivity();

        // Callbacks that arrive after the fragment is detached are ignored, so no new task starts
        // and no export happens.
        if (!isAdded() || activity == null) {
            return;
        }

        // Example with items [A, B, C]: onCreateDialog starts C, the first completion starts B,
        // the second starts A, and the third finds the list empty and exports.
        if (mDownloadItems.size() > 0){
            //Download
            WebPath webpath = mDownloadItems.remove(mDownloadItems.size()-1);
            mDownloadingItems.put(webpath.getSyncId(), webpath);

            mProgress.setTitle(R.string.dialog_download_single_title);
            mProgress.setMessage(String.format(getString(R.string.dialog_download_single_msg), webpath.getName()));

            FileDownloadTask task = new FileDownloadTask(webpath, "action_share");

            mTasklist.add(task);
            task.listener = this;
            task.execute();

        } else {
            // Export all downloaded files

            JSONArray exportlist = new JSONArray();

            for (long i: mDownloadingItems.keySet()) {
                try {
                    // Each cached "savedpath" becomes a {"path": ...} entry. A missing key throws
                    // a JSONException, which is logged, and that file is skipped.
                    JSONObject cachepath = NativeApi.getCachedPath(i);
                    JSONObject obj = new JSONObject();
                    obj.put("path", cachepath.getString("savedpath"));
                    exportlist.put(obj);
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to get downloaded file path. " + e.getLocalizedMessage());
                }
            }

            try {
                FileUtils.exportFileList(getContext(), exportlist);
            } catch (JSONException e) {
                Toast.makeText(getContext(), R.string.error_download_general, Toast.LENGTH_SHORT).show();
            }
            // dismissAllowingStateLoss() still works when this callback arrives after the activity
            // has saved its state.
            DialogMultiDownloadFragment.this.dismissAllowingStateLoss();

        }

    }

    @Override
    public void updateProgress(long mSyncId, int mProgressValue, String mNotificationTitle) {
        // The dialog's max is 100, so the value is taken as a percentage.
        mProgress.setProgress(mProgressValue);
    }

    @Override
    public void startCopying(long mSyncId, int mProgress) {
        // Replaces the file-name message once a task reports its copying stage.
        this.mProgress.setMessage(getString(R.string.progress_processing));
    }

    public DialogMultiDownloadFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DialogMultiDownloadFragment.
     */
    public static DialogMultiDownloadFragment newInstance(ArrayList<WebPath> itemsList) {
        DialogMultiDownloadFragment fragment = new DialogMultiDownloadFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ITEMS, itemsList);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDownloadItems = getArguments().getParcelableArrayList(ARG_ITEMS);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Propagate the dismiss event to the activity
        FragmentActivity activity = getActivity();
        // Passes the dismiss on to the hosting activity, but only when it implements
        // OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog progress = new ProgressDialog(getActivity(), getTheme());
        // Set before the first task starts, as the task reports its copying stage to it.
        mProgress = progress;
        progress.setTitle(R.string.dialog_download_single_title);
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setProgressNumberFormat(null);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        // The fragment's cancelable flag is what DialogFragment applies to its dialog. With it set
        // to false, Back and outside touches cannot close the dialog, and only the Cancel button
        // can.
        setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel), mCancelListener);

        // With an empty list no task starts, so the dialog shows the "no item" message until
        // Cancel is pressed.
        if (mDownloadItems.size() == 0) {
            progress.setMessage(getString(R.string.dialog_no_item_selected));
        } else {
            //Download
            WebPath webPath = mDownloadItems.remove(mDownloadItems.size() - 1);
            progress.setMessage(String.format(getString(R.string.dialog_download_single_msg), webPath.getName()));

            mDownloadingItems.put(webPath.getSyncId(), webPath);
            FileDownloadTask mTask = new FileDownloadTask(webPath, "action_share");

            mTasklist.add(mTask);
            mTask.listener = this;
            mTask.execute();
        }


        return progress;
    }
}
