/*
 * Shows a progress dialog that cannot be cancelled while all offline folders are cleared on a
 * background thread. The thread asks the offline manager factory to clear everything, marks all
 * offline files inactive in the native layer, notifies the optional updateOfflineSize listener,
 * and then dismisses the progress dialog. When the fragment is dismissed, a host activity that
 * implements DialogInterface.OnDismissListener is told as well.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;

import org.json.JSONException;

public class DialogClearOfflineFragment extends DialogFragment {
    private String TAG = getClass().getSimpleName();

    /**
     * Set through setAdapter and called from the worker thread once clearing is done, not from the
     * main thread.
     */
    updateOfflineSize listener;

    public static DialogClearOfflineFragment newInstance() {
        return new DialogClearOfflineFragment();
    }

    public void setAdapter(updateOfflineSize listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();
        // The dismissal is forwarded only when the host activity implements the listener
        // interface; otherwise nothing more happens.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Clearing starts as soon as the dialog is created, not when it is shown.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog progDialog = new ProgressDialog(getActivity(), getTheme());
        progDialog.setTitle(R.string.dialog_folderUnoffline_title);
        String msg = this.getString(R.string.progress_processing);
        progDialog.setMessage(msg);
        progDialog.setIndeterminate(true);
        progDialog.setCanceledOnTouchOutside(false);
        progDialog.setCancelable(false);
        // Both the dialog and the fragment are non-cancelable, so the dialog closes only when the
        // worker thread dismisses it.
        this.setCancelable(false);

        Thread unofflineclearthread = new Thread() {
            @Override
            public void run() {
                FolderOfflineManagerFactory.getInstance().clearAllOffline();
                try {
                    NativeApi.setAllOfflineInactive();
                } catch (JSONException e) {
                    // A native failure is only logged; the listener is still notified and the
                    // dialog still dismissed.
                    SyncApplication.logwrite(TAG, "Failed to set all offline files inactive " + e.toString());
                }
                if(listener != null){
                    listener.setOfflineSize();
                }
                // Dismissed from the worker thread, after the listener has run.
                progDialog.dismiss();
            }
        };
        unofflineclearthread.start();
        return progDialog;
    }

    /**
     * Callback through which the caller recomputes the offline size it shows.
     */
    public interface updateOfflineSize {
        public void setOfflineSize();
    }
}
