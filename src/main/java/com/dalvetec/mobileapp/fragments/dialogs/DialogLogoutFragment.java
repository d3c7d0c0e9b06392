/*
 * Confirms a logout and then signs the user out. The positive button goes ahead only when the
 * confirmation checkbox is ticked. On a single-thread executor, the logout clears the default
 * preferences and auto-upload history, stops and purges native transfers, unprovisions, clears
 * offline files and cache, and logs the tracker out. The outcome is then posted to the main
 * looper, which either opens WebAuthInitialActivity in a fresh task or shows an error toast.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.MixpanelEventTracker.MixpanelEventTracker;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.WebAuthInitialActivity;
import com.dalvetec.mobileapp.utils.UploadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialogLogoutFragment extends DialogFragment {
    private String TAG = getClass().getSimpleName();

    /**
     * Builder buttons dismiss the dialog after their listener returns, so an unticked box shows
     * the toast and the dialog still closes.
     */
    private DialogInterface.OnClickListener mLogoutClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The lookup searches the dialog's content, which holds the inflated dialog_logout
            // view. The null check covers a layout without that id, and that case takes the toast
            // path.
            CheckBox cb = ((AlertDialog) dialog).findViewById(R.id.logout_confirm);
            if (cb != null && cb.isChecked()) {
                doLogout();
            } else {
                Toast.makeText(getContext(), R.string.error_confirmation_required, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private DialogInterface.OnClickListener mCancelClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    public DialogLogoutFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DialogLogoutFragment.
     */
    public static DialogLogoutFragment newInstance() {
        DialogLogoutFragment fragment = new DialogLogoutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because the AlertDialog supplies the parent once the view is passed to
        // setView.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_logout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_logout_title);
        builder.setView(rootView);
        builder.setPositiveButton(R.string.button_logout, mLogoutClick);
        builder.setNegativeButton(R.string.button_cancel, mCancelClick);

        return builder.create();
    }

    private void showError(String msg) {
        Toast.makeText(getContext(), msg,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Work is split across threads. Native and preference work runs off the main thread, and
     * navigation or the toast runs back on it through mainHandler.
     */
    private void doLogout() {
        SyncApplication.log(TAG, "Logging user out");

        // Extract all needed data before starting background task
        final Context appContext = getContext() != null ? getContext().getApplicationContext() : null;

        // Each call gets its own executor. The task shuts the executor down at its end, so the
        // worker thread ends after this one job.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            boolean success = false;
            try {
                // Throwing here sends a detached fragment into the catch block, so success stays
                // false and the error toast is shown.
                if (appContext == null) {
                    throw new IllegalStateException("App context is null");
                }
                // clear() removes every key in the default preferences. apply() commits the change
                // in memory at once and writes it to disk asynchronously.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                editor.clear().apply();

                UploadUtils.clearAutouploadHistory(appContext);
                // The steps run in this order. Any exception skips the rest and leaves success
                // false, so a partly finished logout still ends on the error path.
                NativeApi.abortDownloadNow();
                NativeApi.abortRefreshPaths();
                NativeApi.abortUploadNow();
                NativeApi.pauseBackgroundAutoUploadThread(true);
                NativeApi.uploadPurgeBatch("action_send_multi");
                NativeApi.autoUploadPurgeAll();
                NativeApi.spawnBackgroundAutoUploadThread(null);
                NativeApi.unwatchAll();
                NativeApi.unprovision();
                NativeApi.clearallofflines(null);
                NativeApi.clearcache(null);
                MixpanelEventTracker.getInstance().logout();
                // success becomes true only after every step above has returned.
                success = true;
            } catch (Exception e) {
                SyncApplication.log(TAG, "Logout failed", e);
            }
            
            // The flag is copied into a final local so the main-thread lambda can capture it.
            final boolean isSuccess = success;
            mainHandler.post(() -> {
                try {
                    // UI operations on main thread
                    if (isSuccess && appContext != null) {
                        Intent initialAuthIntent = new Intent(appContext, WebAuthInitialActivity.class);
                        // NEW_TASK is needed to start an activity from an application context.
                        // CLEAR_TASK removes the existing activities from the task, so Back cannot
                        // return to the signed-in screens.
                        initialAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        appContext.startActivity(initialAuthIntent);
                    } else {
                        showError("Logout failed");
                    }
                } catch (Exception e) {
                    // Exceptions during navigation or the toast are only logged and never
                    // rethrown.
                    SyncApplication.log(TAG, "Logout UI navigation failed", e);
                }
            });
            
            // shutdown() stops the executor from accepting new work but lets this running task
            // finish, so calling it from inside the task is allowed.
            executorService.shutdown();
        });
    }
}
