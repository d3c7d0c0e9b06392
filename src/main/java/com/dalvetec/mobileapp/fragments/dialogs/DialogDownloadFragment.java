/*
 * Shows a horizontal progress dialog while one item, identified by the sync id in a WebPath, is
 * downloaded. Three factories build that WebPath from a directory entry, an Event or a search
 * result, and each stores an offline flag of 0. With that flag, onCreateDialog starts a
 * FileDownloadTask that reports back through the FileDownloadListener methods, and these update
 * the dialog on the UI thread. A successful download hands the path and the stored completion
 * action to the host activity, which onAttach requires to implement DialogDownloadListener, and
 * then closes the dialog. A failure leaves the dialog open with an error message. The cancel
 * button and onDestroy both stop the task.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FileDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SearchManager.MySearchManager;
import com.dalvetec.mobileapp.callbacks.DialogDownloadCallback;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.models.Event;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogDownloadFragment extends DialogFragment implements FileDownloadTask.FileDownloadListener {

    /**
     * Bundle keys written by the factories and read back in onCreate.
     */
    private static final String ARG_CWD = "cwd";
    private static final String ARG_ONCOMPLETE = "oncomplete";
    private static final String ARG_OFFLINE = "offline";

    public interface DialogDownloadListener {
        void onDialogDownloadSuccess(String path, DownloadCompleteAction onComplete);
    }

    private DialogDownloadListener mListener;
    private WebPath mCwd;
    /**
     * Read from the arguments; every factory shown stores 0, so onCreateDialog takes the
     * FileDownloadTask branch.
     */
    private Integer mOffline;
    /**
     * Passed back unchanged to the listener with the downloaded path.
     */
    private DownloadCompleteAction mOnCompleteType;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Set by the Event and search-result factories; picks a failed title and an unavailable
     * message when starting the download throws JSONException.
     */
    private Boolean mEventDownload = false;

    /**
     * On success the listener is called on the caller's thread and the dialog is then dismissed on
     * the UI thread, allowing state loss so it can close even after the activity has saved its
     * state; on failure it stays open and the message is chosen by isNetworkError.
     */
    public void FileDownloadCompleted(String fullpath, long id, boolean success, String newNonce, String errf) {
        if (success) {
            Log.d(TAG, "Download completed " + fullpath);
            mListener.onDialogDownloadSuccess(fullpath, mOnCompleteType);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllowingStateLoss();
                    }
                });
            }
        } else {
            Activity activity = getActivity();
            if (!isAdded() || activity == null || mprogress == null) {
                return;
            }
            // E.g. "java.net.SocketTimeoutException" lowercases to a string containing "timeout",
            // so the network message is shown.
            boolean isNetworkError = isNetworkError(errf);
            int errorMsgRes = isNetworkError ? R.string.error_download_network : R.string.error_download_no_path;
            mprogress.setMessage(activity.getString(errorMsgRes));
        }
    }

    /**
     * Case-insensitive substring match against known network failure words; null yields false, so
     * the no-path message is shown.
     */
    private boolean isNetworkError(String error) {
        if (error == null) {
            return false;
        }
        String lower = error.toLowerCase();
        return lower.contains("incomplete")
                || lower.contains("timeout")
                || lower.contains("sockettimeout")
                || lower.contains("connectexception")
                || lower.contains("unknownhost")
                || lower.contains("unresolvedaddress")
                || lower.contains("networkonmainthread")
                || lower.contains("econnreset")
                || lower.contains("econnrefused")
                || lower.contains("broken pipe")
                || lower.contains("network");
    }

    /**
     * Progress runs from 0 to 100, matching setMax(100); at exactly 100 the message switches to
     * the processing text.
     */
    public void updateProgress(final long id, final int progress, final String nonce) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mprogress != null) {
                    mprogress.setProgress(progress);
                    if (progress == 100) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            mprogress.setMessage(activity.getString(R.string.progress_processing));
                        }
                    }
                }
            }
        });
    }

    /**
     * Called when the task moves to its copying step; sets the given progress and shows the
     * processing text.
     */
    @Override
    public void startCopying(long id, final int progress) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mprogress != null) {
                    mprogress.setProgress(progress);
                    Activity activity = getActivity();
                    if (activity != null) {
                        String msg = activity.getString(R.string.progress_processing);
                        if (msg != null) {
                            mprogress.setMessage(msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the dialog for a directory entry.
     */
    public static DialogDownloadFragment newInstance(WebPath cwd, DownloadCompleteAction onCompleteType) {
        DialogDownloadFragment fragment = new DialogDownloadFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CWD, cwd);
        args.putSerializable(ARG_ONCOMPLETE, onCompleteType);
        args.putInt(ARG_OFFLINE, 0);
        fragment.setArguments(args);
        return fragment;
    }

    public static DialogDownloadFragment newInstance(Event selectedEvent, DownloadCompleteAction onCompleteType) {
        DialogDownloadFragment fragment = new DialogDownloadFragment();
        Bundle args = new Bundle();
        // Only the sync id and name of this WebPath are read by this class.
        WebPath cwd = new WebPath("dummy");
        cwd.setSyncId(selectedEvent.getsyncID());
        cwd.setName(selectedEvent.getfilename());
        args.putParcelable(ARG_CWD, cwd);
        args.putSerializable(ARG_ONCOMPLETE, onCompleteType);
        args.putInt(ARG_OFFLINE, 0);

        fragment.setArguments(args);
        // Set on the instance itself, not stored in the arguments bundle.
        fragment.mEventDownload = true;
        return fragment;
    }

    public static DialogDownloadFragment newInstance(MySearchManager.SearchResultItem selectedEvent, DownloadCompleteAction onCompleteType) {
        DialogDownloadFragment fragment = new DialogDownloadFragment();
        Bundle args = new Bundle();
        WebPath cwd = new WebPath("dummy");
        cwd.setSyncId(selectedEvent.getSyncid());
        cwd.setName(selectedEvent.getFilename());
        args.putParcelable(ARG_CWD, cwd);
        args.putSerializable(ARG_ONCOMPLETE, onCompleteType);
        args.putInt(ARG_OFFLINE, 0);

        fragment.setArguments(args);
        fragment.mEventDownload = true;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCwd = getArguments().getParcelable(ARG_CWD);
            mOnCompleteType = (DownloadCompleteAction) getArguments().getSerializable(ARG_ONCOMPLETE);
            mOffline = getArguments().getInt(ARG_OFFLINE);
        }
    }

    /**
     * Forwards the dismissal to the host activity when it implements OnDismissListener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    private FileDownloadTask mtask;
    private ProgressDialog mprogress;
    /**
     * Marks the task as cancelled and calls AsyncTask.cancel(true), which may interrupt its worker
     * thread, before closing the dialog.
     */
    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if (mtask != null) {
                mtask.setCancel();
                mtask.cancel(true);
            }
            dismiss();
        }
    };

    @Override
    public void onDestroy() {
        // Only an unfinished task is cancelled; clearing mtask keeps the cancel button from acting
        // on it again.
        if (mtask != null && mtask.getStatus() != AsyncTask.Status.FINISHED) {
            mtask.setCancel();
            mtask.cancel(true);
            mtask = null;
        }
        super.onDestroy();
    }

    /**
     * Fails fast with a descriptive ClassCastException when the host does not implement
     * DialogDownloadListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (DialogDownloadListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogDownloadListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progress = new ProgressDialog(getActivity(), getTheme());

        // Kept in a field so the background callbacks can update this dialog.
        mprogress = progress;
        ProgressDialog dialog = progress;
        dialog.setTitle(R.string.dialog_download_single_title);
        dialog.setMessage(String.format(getActivity().getString(R.string.dialog_download_single_msg), mCwd.getName()));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setProgress(0);
        // A null format hides the "x/100" counter, leaving only the bar and percentage.
        dialog.setProgressNumberFormat(null);
        dialog.setCanceledOnTouchOutside(false);
        // Both the dialog and the fragment are made non-cancelable, so only the Cancel button can
        // stop the download early.
        dialog.setCancelable(false);
        setCancelable(false);

        // Cancel button click listener
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_cancel), mCancelListener);

        // Start async download here
        try {
            Log.d(TAG, "Attempting download of " + mCwd.getSyncId());
            // On the offline branch, DialogDownloadCallback drives the dialog; a positive errcode
            // is only logged.
            if (mOffline > 0) {
                JSONObject ret = NativeApi.downloadNow(mCwd.getSyncId(), new DialogDownloadCallback(getActivity(), dialog, mListener, mOnCompleteType), true);
                if (ret.getInt("errcode") > 0) {
                    Log.d(TAG, "A fatal error occurred");
                }
            } else {
                mtask = new FileDownloadTask(mCwd, "action_share");
                mtask.listener = this;
                // Runs on the thread pool instead of AsyncTask's default serial executor, so other
                // AsyncTasks cannot queue it behind them.
                mtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException e) {
            // When the download cannot start, the dialog shows a generic message, replaced by the
            // unavailable message for Event and search-result downloads.
            SentryLogcatAdapter.e(TAG,"Error initializing downloadNow" , e);
            dialog.setMessage("Unable to initialize the download");

            if (mEventDownload) {
                dialog.setTitle(R.string.dialog_download_single_failed_title);
                dialog.setMessage(String.format(getActivity().getString(R.string.dialog_download_unavailable_single_msg), mCwd.getName()));
            }
        }

        return dialog;
    }
}
