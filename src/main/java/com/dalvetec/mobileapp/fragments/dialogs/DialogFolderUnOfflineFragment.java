/*
 * Shows a spinner that cannot be cancelled while a background thread takes the folder in the
 * argument WebPath out of offline use. Unlike making a folder offline, there is no prior check and
 * no failure callback. The thread clears offline state for the folder's sync id, reports that id
 * to updateFolderView if a listener is set, and dismisses the dialog. The WebPath survives
 * recreation through the arguments, but the listener must be set again through setAdapter.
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

public class DialogFolderUnOfflineFragment extends DialogFragment {
    private String TAG = this.getClass().getSimpleName();
    private static final String ARG_CWD = "cwd";

    private WebPath mCwd;
    /**
     * May stay null. When set, it is called from the worker thread, not from the main thread.
     */
    AdapterListener listener = null;

    public void setAdapter(DialogFolderUnOfflineFragment.AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * callback function for updating parent view dataset
     */
    public interface AdapterListener {

        public void updateFolderView(long pid);

    }


    public DialogFolderUnOfflineFragment() {
        // Required empty public constructor
    }

    /**
     * Stores cwd in the arguments so onCreate can restore mCwd after the platform rebuilds the
     * fragment.
     */
    public static DialogFolderUnOfflineFragment newInstance(WebPath cwd) {
        DialogFolderUnOfflineFragment fragment = new DialogFolderUnOfflineFragment();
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
        // Passes the dismissal on to the activity only when it implements OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progDialog = new ProgressDialog(getActivity(), this.getTheme());
        progDialog.setTitle(R.string.dialog_folderUnoffline_title);
        progDialog.setMessage(getString(R.string.progress_processing));
        progDialog.setIndeterminate(true);
        progDialog.setCanceledOnTouchOutside(false);
        progDialog.setCancelable(false);
        // The dialog and the fragment are both non-cancelable, so only the worker's dismiss closes
        // it.
        setCancelable(false);

        new Thread() {
            public void run() {
                FolderOfflineManagerFactory mFOM = FolderOfflineManagerFactory.getInstance();

                // Clears offline state by sync id alone; the rename dialog passes a FolderTree to
                // unsetFolderOffline instead.
                mFOM.unsetFolderOffline(mCwd.getSyncId());

                if (listener != null) {
                    listener.updateFolderView(mCwd.getSyncId());
                }

                progDialog.dismiss();
            }
        }.start();

        return progDialog;
    }
}
