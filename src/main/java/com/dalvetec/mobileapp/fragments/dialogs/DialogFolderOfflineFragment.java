/*
 * Shows a spinner that cannot be cancelled while a background thread makes the folder in the
 * argument WebPath available offline. The thread first asks the offline manager whether more can
 * go offline. If the answer is not Success, it passes the status code to FolderOfflineFailed and
 * stops. Otherwise it marks the folder offline and reports the folder's sync id to
 * updateFolderView. The dialog is dismissed from that thread in both cases. The WebPath is kept in
 * the fragment arguments, but the listener is a plain field, so it must be set again through
 * setAdapter on any new instance.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.models.WebPath;

public class DialogFolderOfflineFragment extends DialogFragment {
    private String TAG = this.getClass().getSimpleName();
    private static final String ARG_CWD = "cwd";

    private WebPath mCwd;
    /**
     * May stay null, so every callback is guarded. The callbacks are called from the worker thread
     * started in onCreateDialog, not from the main thread.
     */
    AdapterListener listener = null;

    public void setAdapter(DialogFolderOfflineFragment.AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * callback function for updating parent view dataset
     */
    public interface AdapterListener {

        public void updateFolderView(long pid);
        public void FolderOfflineFailed(FolderOfflineManagerFactory.FolderOfflineStatusCode e);
        public void Folderofflineupdateprogress(long id, long numfile, boolean succ);
    }


    public DialogFolderOfflineFragment() {
        // Required empty public constructor
    }

    /**
     * Puts cwd into the arguments Bundle so the platform can rebuild the fragment through the
     * empty constructor; onCreate then reads it back into mCwd.
     */
    public static DialogFolderOfflineFragment newInstance(WebPath cwd) {
        DialogFolderOfflineFragment fragment = new DialogFolderOfflineFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CWD, cwd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCwd = getArguments().getParcelable(ARG_CWD);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Passes the dismissal on to the hosting activity only when it implements
        // OnDismissListener; any other host is not told.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progDialog = new ProgressDialog(getActivity(), this.getTheme());
        progDialog.setTitle(R.string.dialog_folderoffline_title);
        progDialog.setMessage(getString(R.string.progress_processing));
        progDialog.setIndeterminate(true);
        progDialog.setCanceledOnTouchOutside(false);
        progDialog.setCancelable(false);
        // Both the dialog and the fragment are made non-cancelable, so back or outside taps cannot
        // close it. Only the dismiss calls in the worker thread end it.
        setCancelable(false);

        new Thread() {
            public void run() {
                FolderOfflineManagerFactory mFOM = FolderOfflineManagerFactory.getInstance();
                FolderOfflineManagerFactory.FolderOfflineStatusCode offlineOrInsertErr = mFOM.canOfflineMore(mCwd.getSyncId());

                // Any status other than Success stops the work before anything is marked offline.
                if (offlineOrInsertErr != FolderOfflineManagerFactory.FolderOfflineStatusCode.Success) {
                    if (listener != null) {
                        listener.FolderOfflineFailed(offlineOrInsertErr);
                    }

                    progDialog.dismiss();
                    return;
                }

                // Runs only after canOfflineMore returned Success for this sync id.
                mFOM.setFolderOffline(mCwd, true,true);



                if (listener != null) {
                    listener.updateFolderView(mCwd.getSyncId());
                }

                progDialog.dismiss();
            }
        }.start();

        return progDialog;
    }

}
