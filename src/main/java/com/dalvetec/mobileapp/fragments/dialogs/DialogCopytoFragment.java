/*
 * Runs a copy of one or more web paths into a destination folder through CopyForegroundService and
 * shows its progress in a dialog. The fragment registers itself as the service's listener and
 * turns progress, completion and error callbacks into a progress text, an error panel, or a
 * dismiss plus back-stack pop through popback. A completion that arrives while paused sets
 * mPopBack, and onResume then performs the pop. Those flags and any error go into the saved state,
 * so a recreated fragment replays the outcome instead of starting the copy again.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.CopyForegroundService;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

/**
 * Dialog that copies the given web paths to a new parent folder through CopyForegroundService.
 * Use the factory method to create an instance of this fragment.
 */
public class DialogCopytoFragment extends DialogFragment implements CopyForegroundService.CopyServiceListener {

    /**
     * Runtime simple class name, used as the log tag.
     */
    private String TAG = getClass().getSimpleName();

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "webpathlist";
    /**
     * ARG_PARAM1 and ARG_PARAM2 also serve as the intent extra keys for CopyForegroundService.
     */
    private static final String ARG_PARAM2 = "pid";
    private static final String ARG_PARAM3 = "fragmentid";
    /**
     * Saved so that a completion which arrived while paused, the folder flag, or a copy error
     * survives recreation.
     */
    private static final String KEY_POP_BACK = "mPopBack";
    private static final String KEY_IS_FOLDER_COPY = "mIsFolderCopy";
    private static final String KEY_COPY_FAILED = "mCopyFailed";
    private static final String KEY_COPY_ERROR_MESSAGE = "mCopyErrorMessage";

    /**
     * Destination folder id and paths to copy, read from the arguments in onCreate and passed on
     * to the service.
     */
    private long mpid;
    private ArrayList<WebPath> mWebPathList;

    private AlertDialog mdialog;
    private Button nagButton;

    private int mfragmentid;

    private TextView mDialogtxt;
    private TextView mProgressTxt;
    private View mSpinnerView;

    /**
     * mIsPaused follows onPause and onResume; mPopBack marks a completion that arrived while
     * paused, acted on in onResume.
     */
    private Boolean mIsPaused = false;
    private Boolean mPopBack = false;
    /**
     * True when any path in the list is not a file; selects the folder wording of the success
     * toast.
     */
    private Boolean mIsFolderCopy = false;
    /**
     * Set by onCopyError; they stop onResume and recreation from treating a finished service as a
     * success.
     */
    private Boolean mCopyFailed = false;
    private String mCopyErrorMessage;
    /**
     * True only when onCreate received a saved state; onCreateDialog then reattaches to the
     * service instead of starting another copy.
     */
    private boolean mIsRecreated = false;

    /**
     * Optional callback, invoked with 1 and "copy" when the service reports completion.
     */
    DialogFolderDelete.DialogFolderTaskCompleteListener listener;

    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listen) {
        listener = listen;
    }

    public DialogCopytoFragment() {
    }

    /**
     * @param webPaths       Web paths to copy
     * @param pwebpathhandle pid of the destination folder
     * @param fragmentid     App fragment ID to pop fragment to
     * @return A new instance of fragment DialogCopytoFragment.
     */
    public static DialogCopytoFragment newInstance(ArrayList<WebPath> webPaths, long pwebpathhandle,
                                                   int fragmentid) {
        DialogCopytoFragment fragment = new DialogCopytoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM2, pwebpathhandle);
        args.putInt(ARG_PARAM3, fragmentid);
        args.putParcelableArrayList(ARG_PARAM1, webPaths);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWebPathList = getArguments().getParcelableArrayList(ARG_PARAM1);
            mpid = getArguments().getLong(ARG_PARAM2);
            mfragmentid = getArguments().getInt(ARG_PARAM3);
        }

        if (savedInstanceState != null) {
            mIsRecreated = true;
            mPopBack = savedInstanceState.getBoolean(KEY_POP_BACK, false);
            mIsFolderCopy = savedInstanceState.getBoolean(KEY_IS_FOLDER_COPY, false);
            mCopyFailed = savedInstanceState.getBoolean(KEY_COPY_FAILED, false);
            mCopyErrorMessage = savedInstanceState.getString(KEY_COPY_ERROR_MESSAGE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_POP_BACK, mPopBack);
        outState.putBoolean(KEY_IS_FOLDER_COPY, mIsFolderCopy);
        outState.putBoolean(KEY_COPY_FAILED, mCopyFailed);
        outState.putString(KEY_COPY_ERROR_MESSAGE, mCopyErrorMessage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the Activity LayoutInflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_copyto, null);

        View error = view.findViewById(R.id.error_message);
        //hide error message
        if (error != null) {
            error.setVisibility(View.GONE);
        }
        mDialogtxt = view.findViewById(R.id.dialog_copyto_prompt);
        View spinner = view.findViewById(R.id.copyto_spinner);
        // The spinner starts visible because the copy is started as soon as the dialog is created.
        spinner.setVisibility(View.VISIBLE);
        mSpinnerView = view.findViewById(R.id.copyto_spinner);
        mProgressTxt = mSpinnerView.findViewById(R.id.copyto_spinner_msg); // 获取进度文本视图

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = String.format(getString(R.string.dialog_copy_title));
        builder.setTitle(title);
        
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        // Shown here so getButton below returns the negative button rather than null.
        dialog.show();

        // check if is folder copy
        for (int i = 0; i < mWebPathList.size(); i++) {
            if (!mWebPathList.get(i).isFile()) {
                mIsFolderCopy = true;
                break;
            }
        }

        // Registered before the service is started or checked, so callbacks reach this instance.
        CopyForegroundService.setListener(this);

        // After recreation, a service that already finished means the completion may have been
        // lost. Popping back, or showing a saved error again, is posted so it runs after dialog
        // creation returns.
        if (mIsRecreated) {
            // If the service is still running, nothing is started and the listener set above
            // receives the remaining callbacks.
            if (!CopyForegroundService.isRunning()) {
                Log.d(TAG, "Recreated but service already finished, dismissing");
                // Posted rather than run inline because onCopyError and popback use mdialog, which
                // is only assigned as this method returns.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getActivity() != null && isAdded()) {
                        if (mCopyFailed) {
                            onCopyError(mCopyErrorMessage);
                        } else {
                            popback();
                        }
                    }
                });
            }
        } else {
            Context context = getContext();
            // With no context the service is not started, and mdialog and the cancel handler stay
            // unset.
            if (context == null) {
                SentryLogcatAdapter.e("DialogCopytoFragment", "getContext() returned null, cannot start copy service");
                return dialog;
            }
            Intent serviceIntent = new Intent(context, CopyForegroundService.class);
            serviceIntent.putParcelableArrayListExtra(ARG_PARAM1, mWebPathList);
            serviceIntent.putExtra(ARG_PARAM2, mpid);

            // From API 26 a service started from the app uses startForegroundService and is
            // expected to call startForeground soon after; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }

        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button == null) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            nagButton = button;
            // Cancel stops the service, closes the dialog and pops back to mfragmentid inclusive,
            // so that entry is removed as well.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context ctx = getContext();
                    if (ctx != null) {
                        Intent stopIntent = new Intent(ctx, CopyForegroundService.class);
                        ctx.stopService(stopIntent);
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            mdialog.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack(mfragmentid, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                }
            });
        }

        dialog.setCanceledOnTouchOutside(false);
        mdialog = dialog;
        return dialog;
    }

    @Override
    public void onCopyProgress(int percentage) {
        if (mProgressTxt != null && isAdded()) {
            mProgressTxt.setText("Copying " + percentage + "% ...");
        }
    }

    @Override
    public void onCopyCompleted(boolean isfolder, int numfolders) {
        // copy finished
        if (mdialog == null || getActivity() == null || !isAdded())
            return;

        // Invoke callbacks to perform post copy tasks
        if (listener != null) {
            listener.folderTaskCompleted(1, "copy");
        }

        if (!mIsPaused) {
            Log.d(TAG, "task completed. popback");
            popback();
        } else {
            Log.d(TAG, "task completed. but is paused");
            mPopBack = true;
        }
    }

    @Override
    public void onCopyError(String message) {
        mCopyFailed = true;
        mCopyErrorMessage = message;
        if (mdialog == null || !mdialog.isShowing()) {
            return;
        }

        // The too-large message is matched by its exact resource text and shown in the prompt
        // line; any other message goes into the error panel, which also hides the spinner.
        if (message != null && message.equals(getString(R.string.feedback_folder_copy_too_large))) {
            if (isAdded() && getActivity() != null) {
                mSpinnerView.setVisibility(View.GONE);
                mDialogtxt.setVisibility(View.VISIBLE);
                mDialogtxt.setText(R.string.feedback_folder_copy_too_large);
            }
        } else {
            View error = mdialog.findViewById(R.id.error_message);

            if (error == null || !isAdded())
                return;
            error.setVisibility(View.VISIBLE);
            mdialog.findViewById(R.id.copyto_spinner).setVisibility(View.GONE);

            TextView errorText = error.findViewById(R.id.error_message_text);
            if (errorText != null && message != null) {
                errorText.setText(message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The earlier pause state is kept because the fallback pop below only applies when
        // returning from a pause.
        boolean mIsWasPaused = mIsPaused;
        mIsPaused = false;
        CopyForegroundService.setListener(this);
        // Pops when a completion was deferred, or when the service ended during a pause without
        // delivering onCopyCompleted here and without reporting an error.
        if (mPopBack || (mIsWasPaused && !mCopyFailed && !CopyForegroundService.isRunning())) {
            popback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the setListener calls in onCreateDialog and onResume.
        CopyForegroundService.removeListener();
    }

    /**
     * Posts the finish to the UI thread: dismiss, pop back to mfragmentid inclusive, then a
     * success toast. A folder copy passes "folder" into the message; a file-only copy passes its
     * count, so 1 path gives "1 item." and 3 give "3 items.".
     */
    private void popback() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                mdialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack(mfragmentid, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (getContext() != null) {
                    if (mIsFolderCopy) {
                        Toast.makeText(getContext(), getString(R.string.feedback_path_copyto_success, "folder"), Toast.LENGTH_SHORT).show();
                    } else {
                        int webPathItemSize = mWebPathList.size();
                        Toast.makeText(getContext(), getString(R.string.feedback_path_copyto_success, webPathItemSize + (webPathItemSize > 1 ? " items." : " item.")), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
