/*
 * Shows a non-cancellable horizontal progress dialog while one file, given as a content Uri, is
 * uploaded through NativeApi along with a sync pid. newInstance stores the Uri and pid as
 * arguments, and onCreate reads them back. On its first build only, onCreateDialog queues a task
 * on a SerialExecutor that resolves the file, posts a message update to the UI thread and then
 * calls doUpload on that background thread. The Cancel button is the only way to close the dialog
 * early, and it aborts the native upload. onDismiss shows a completion toast when progress reached
 * 100 and passes the dismissal on to the activity.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.DialogUploadCallback;
import com.dalvetec.mobileapp.utils.FileUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUploadFragment extends DialogFragment {
    // the file url to upload
    private Uri mFileUri;
    /**
     * Passed unchanged to NativeApi.uploadNow; stays 0 when the fragment has no arguments.
     */
    private long mSyncPid;

    private String TAG = this.getClass().getSimpleName();
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "fileUrl";
    /**
     * Argument keys written by newInstance and read back in onCreate, so the Uri and pid survive
     * the fragment being recreated.
     */
    private static final String ARG_PARAM2 = "mSyncPid";
    /**
     * Created in onCreateDialog and set to null in onDestroy; background code and posted runnables
     * read it, so it may already be null when they run.
     */
    private ProgressDialog mProgressDialog;
    /**
     * One executor per fragment instance, running its queued tasks one after another on
     * AsyncTask's shared pool, off the UI thread.
     */
    private SerialExecutor mExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    public DialogUploadFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DialogUploadFragment.
     */

    public static DialogUploadFragment newInstance(Uri fileUri, long mSyncPid) {
        DialogUploadFragment fragment = new DialogUploadFragment();
        Bundle args = new Bundle();
        // fileUri must not be null, since toString is called on it; the string form is parsed back
        // with Uri.parse in onCreate.
        args.putString(ARG_PARAM1, fileUri.toString());
        args.putLong(ARG_PARAM2, mSyncPid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mFileUri stays null and mSyncPid stays 0.
        if (getArguments() != null) {
            mFileUri = Uri.parse(getArguments().getString(ARG_PARAM1));
            mSyncPid = getArguments().getLong(ARG_PARAM2);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the null checks in the posted runnables and in onDismiss skip a dialog that
        // belongs to a destroyed fragment.
        mProgressDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mProgressDialog = new ProgressDialog(getActivity(), this.getTheme());
        mProgressDialog.setTitle(R.string.dialog_upload_single_title);
        mProgressDialog.setIndeterminate(false);
        // Progress is a percentage from 0 to 100; onDismiss treats exactly 100 as a finished
        // upload.
        mProgressDialog.setMax(100);
        // A null format hides the current/max numbers, leaving only the percentage text.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Both the dialog and the fragment are non-cancelable, so back presses and outside touches
        // do not close it; only the negative button or dismiss() does.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.dialog_upload_prepare));
        this.setCancelable(false);
        mProgressDialog.setProgress(0);
        // Cancel goes through mCancelListener, which aborts the native upload before dismissing.
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getContext().getString(R.string.button_cancel), mCancelListener);
        // Runs on a background thread, so every dialog change is posted back to the UI thread, and
        // only while an activity is still attached and the dialog not yet destroyed.
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                // The file is resolved here and again inside doUpload; this first lookup only
                // chooses which message the dialog shows.
                File file = FileUtils.getFileFromUri(getContext(), mFileUri);
                if (file != null) {
                    Runnable setProgressTitle = new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy clears the dialog; a fragment destroyed since the post
                            // has nothing to show.
                            if (mProgressDialog == null) return;
                            mProgressDialog.setMessage(getString(R.string.dialog_upload_single_msg, file.getName()));
                        }
                    };
                    // When the fragment is detached no message is posted, but doUpload below still
                    // runs.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(setProgressTitle);
                } else {
                    Runnable setProgressTitle = new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog == null) return;
                            mProgressDialog.setMessage(getString(R.string.error_upload_no_file));
                            Toast.makeText(getContext(), getString(R.string.error_upload_no_file), Toast.LENGTH_SHORT).show();
                        }
                    };
                    if (getActivity() != null)
                        getActivity().runOnUiThread(setProgressTitle);
                }
                // Runs on this same background thread after the message is posted, whether or not
                // the file was found; with no file, doUpload reports it through maketoast.
                doUpload();
            }
        };
        // Only the first build starts the upload; a dialog recreated after a screen turn does not
        // upload the file a second time.
        if (savedInstanceState == null) {
            mExecutor.execute(initTask);
        }
        return mProgressDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Only exactly 100 counts, so a dismissal after cancelling at, for example, 40 shows no
        // completion toast.
        if (mProgressDialog != null && mProgressDialog.getProgress() == 100) {
            maketoast(R.string.progress_upload_multi_completed_title);
        }
        // The activity hears of the dismissal only if it implements
        // DialogInterface.OnDismissListener, and it receives the same dialog object.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // If abortUploadNow throws JSONException, dismiss and the abort toast are skipped
                // and the dialog stays open; the error is only logged.
                NativeApi.abortUploadNow();
                dismiss();
                Toast.makeText(getContext(), R.string.error_upload_abort, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                SyncApplication.log(TAG, "Could not abort download", e);
            }
        }
    };

    /**
     * Runs on the SerialExecutor's background thread, so it reaches the user only through
     * maketoast, which posts to the UI thread.
     */
    private void doUpload() {
        try {
            File file = FileUtils.getFileFromUri(getContext(), mFileUri);
            if (file != null) {
                Log.d(TAG, "Label = " + file.getName());
                Log.d(TAG, "SYNC PID = " + mSyncPid);
                Log.d(TAG, "absolute path = " + file.getAbsolutePath());
                // The reply must hold an int "errcode"; if it does not, getInt throws
                // JSONException, which the catch below sends to SentryLogcatAdapter.
                JSONObject response = NativeApi.uploadNow(file.getAbsolutePath(), file.getName(), mSyncPid, new DialogUploadCallback(getContext(), mProgressDialog));
                // Codes 0 and 1, and any negative code, pass silently; anything above 1, for
                // example 2, shows the invalid-response toast.
                if (response.getInt("errcode") > 1) {
                    maketoast(R.string.error_upload_invalid_resp);
                }
            } else {
                maketoast(R.string.error_upload_no_file);
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Unable to call uploadNow()", e);
        }
    }

    private void maketoast(final int stringID) {
        // When the fragment is detached, the toast is dropped without notice.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), stringID, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Runs submitted Runnables one at a time, in submission order, on the wrapped executor;
     * successive tasks may run on different threads.
     */
    class SerialExecutor implements Executor {
        /**
         * Wrapped tasks waiting to run, guarded by the instance lock that execute and scheduleNext
         * both take.
         */
        final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
        final Executor executor;
        /**
         * The task currently handed to the wrapped executor, or null when idle; execute checks for
         * null to decide whether to start a task at once.
         */
        Runnable active;

        SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        public synchronized void execute(final Runnable r) {
            // Each task is wrapped so that the next queued task starts from the finally block,
            // whether this one returns or throws.
            tasks.add(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Example: A submitted while idle starts at once; B submitted while A runs waits, and
            // A's finally block starts B.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // poll returns null on an empty queue, which resets active to null and so marks the
            // executor idle.
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }
}
