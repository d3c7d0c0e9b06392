/*
 * Shows a rename dialog for one item given as a WebPath, checks the new name and sends the rename
 * through NativeApi. The Rename click handler runs the whole flow: it locks the field and button,
 * then runs the existence, same-name, slash and length checks, and if all pass it posts the
 * cloudFilesMoveRename request to the main looper. After the request it notifies the completion
 * listener and dismisses. A failed check calls resetForRetry so the user can edit again. The
 * in-progress flag and the captured name are saved in onSaveInstanceState and read back in
 * onCreateDialog, which replays the click when a rename was under way.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.EncTaskService;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogRenameFragment extends DialogFragment {

    /**
     * Argument key for the WebPath; the two state keys below hold inprogress and renametoString
     * across recreation.
     */
    private static final String ARG_PARAM1 = "webpath";
    private static final String STATE_PARAM1 = "inprogress";
    private static final String STATE_PARAM2 = "renameto";

    private String TAG = this.getClass().getSimpleName();
    /**
     * 0 while idle, 1 from the Rename click until a failed check resets it; it is saved with the
     * state so a recreated dialog replays the click.
     */
    private int inprogress = 0;
    /**
     * The name captured on the first Rename click. Later clicks, including the replayed one after
     * recreation, reuse it instead of the EditText contents until a validation failure clears it.
     */
    private String renametoString = "";
    /**
     * Receives folderTaskCompleted(1, "filerename") after a successful rename; it is set only
     * through setonCompleteListener and may stay null.
     */
    DialogFolderDelete.DialogFolderTaskCompleteListener listener;

    /**
     * Read from the arguments in onCreate; onCreateDialog calls getName and getPid on it without a
     * null check, so the fragment must be built through newInstance with a non-null WebPath.
     */
    private WebPath mWebPath;

    // Constructor
    public DialogRenameFragment() {
    }


    /**
     * Stores the completion listener in a plain field; it is not part of the arguments or the
     * saved state.
     */
    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener) {
        Log.d(TAG, "attach fragment ");
        try {
            this.listener = listener;
        } catch (final ClassCastException e) {
            Log.d(TAG, "failed to cast fragment to sharemanage");
        }

    }

    /**
     * Stores the WebPath in the arguments bundle as a Parcelable so onCreate can read it back,
     * including after the system recreates the fragment.
     */
    public static DialogRenameFragment newInstance(WebPath webPath) {
        DialogRenameFragment fragment = new DialogRenameFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, webPath);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWebPath = getArguments().getParcelable(ARG_PARAM1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Restores the flag and the captured name before the dialog is built, because the keyboard
        // choice and the replay at the end both read them.
        if (savedInstanceState != null) {
            inprogress = savedInstanceState.getInt(STATE_PARAM1);
            renametoString = savedInstanceState.getString(STATE_PARAM2);
        }

        View renameView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);
        final View errorMessageView = renameView.findViewById(R.id.error_message);

        if (errorMessageView != null){
            errorMessageView.setVisibility(View.GONE);
        }
        TextView prompt = (TextView) renameView.findViewById(R.id.dialog_rename_prompt);

        final EditText newFileName = (EditText) renameView.findViewById(R.id.rename_txt);
        newFileName.setVisibility(View.VISIBLE);
        // Prefills the current name and selects only the part before the last dot. For
        // "report.pdf", lastIndexOf gives 6, which selects "report". For ".profile" it gives 0,
        // which fails the > 0 test, so the whole name is selected.
        newFileName.setText(mWebPath.getName(), TextView.BufferType.EDITABLE);
        if (mWebPath.getName().lastIndexOf(".") > 0) {
           newFileName.setSelection(0, mWebPath.getName().lastIndexOf("."));
        } else {
            newFileName.selectAll();
        }
        newFileName.requestFocus();



        final InputMethodManager imm =
                (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Toggles the keyboard on a fresh dialog; a dialog restored mid-rename hides the keyboard
        // instead.
        if (inprogress == 0) {
            imm.toggleSoftInput(2, 1); //set focus/keyboard
        }
        else {
            imm.hideSoftInputFromWindow(newFileName.getWindowToken(), 0);
        }



        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(String.format(getString(R.string.dialog_rename_title)));
         // The null listener is replaced after show by one set directly on the button, so a click
         // does not dismiss the dialog automatically and a failed check can leave it open for
         // another try.
         dialogBuilder.setPositiveButton(R.string.button_rename, null);
        dialogBuilder.setNegativeButton(R.string.button_cancel, null);
        dialogBuilder.setView(renameView);

        final AlertDialog dialog = dialogBuilder.create();
        // Shown before getButton is called, because the buttons are looked up on the shown dialog.
        dialog.show();


        final Button renameButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (renameButton == null) {
            // This probably is unrecoverable, but shouldn't happen
            Toast.makeText(this.getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Marked in progress before any check runs. A validation failure resets it
                    // and enables the Rename button and the name field again.
                    inprogress = 1;

                    // Hides the keyboard, shows the spinner in place of the prompt, relabels
                    // Cancel as Close and disables Rename so a second click cannot start another
                    // check.
                    imm.hideSoftInputFromWindow(newFileName.getWindowToken(), 0);

                    renameView.findViewById(R.id.rename_spinner).setVisibility(View.VISIBLE);
                    renameView.findViewById(R.id.dialog_rename_prompt).setVisibility(View.GONE);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.button_close);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                    if (newFileName != null) {
                        String rename = newFileName.getText().toString().trim();

                        if (renametoString.isEmpty()) {
                            renametoString = rename;
                        }
                        else {
                            rename = renametoString;
                        }
                        // Final copy of the name for the lambda below. Because of the reuse above,
                        // a replayed click after recreation checks the name from the first click,
                        // not whatever the restored field holds.
                        final String finalizedName = rename;
                        newFileName.setEnabled(false);
                        try {

                            // Loads the parent folder's listing in name order before filenameExist
                            // asks whether the new name is already there. A reply without "exists"
                            // throws JSONException and reaches the outer catch, which closes the
                            // dialog.
                            NativeApi.preloadListing(mWebPath.getPid(), 0, NativeApi.ORDER_BY_NAME);
                            JSONObject res = NativeApi.filenameExist(finalizedName, mWebPath.getPid());

                            // The checks run in a fixed order and the first match wins: existing
                            // name, same name apart from case, slash, then length. Each failure
                            // shows its message, resets for retry and hides the spinner, but only
                            // when both error views exist.
                            if (res.getInt("exists") > 0) {

                                if (errorMessageView != null) {
                                    errorMessageView.setVisibility(View.VISIBLE);
                                    TextView errMsg = (TextView) errorMessageView.findViewById(R.id.error_message_text);
                                    if (errMsg != null) {
                                        errMsg.setText(String.format(getString(R.string.error_rename_exist), mWebPath.getName()));
                                        resetForRetry(dialog, newFileName);
                                        renameView.findViewById(R.id.rename_spinner).setVisibility(View.GONE);
                                        return;
                                    }
                                }

                            } else if (finalizedName.equalsIgnoreCase(mWebPath.getName())) {

                                if (errorMessageView != null) {
                                    errorMessageView.setVisibility(View.VISIBLE);
                                    TextView errMsg = (TextView) errorMessageView.findViewById(R.id.error_message_text);
                                    if (errMsg != null) {
                                        errMsg.setText(String.format(getString(R.string.error_rename_case_insensitive)));
                                        resetForRetry(dialog, newFileName);
                                        renameView.findViewById(R.id.rename_spinner).setVisibility(View.GONE);
                                        return;
                                    }
                                }

                            } else if (finalizedName.matches(".*[\\\\/].*")) {
                                if (errorMessageView != null) {
                                    errorMessageView.setVisibility(View.VISIBLE);
                                    TextView errMsg = (TextView) errorMessageView.findViewById(R.id.error_message_text);
                                    if (errMsg != null) {
                                        errMsg.setText(String.format(getString(R.string.error_rename_illegal_char_error)));
                                        resetForRetry(dialog, newFileName);
                                        renameView.findViewById(R.id.rename_spinner).setVisibility(View.GONE);
                                        return;
                                    }
                                }

                            } else if (finalizedName.length() < Utils.MAX_FILENAME_B64_LENGTH) {

                                // ensures the runnable run on the main thread
                                Handler mainHandler = new Handler(Looper.getMainLooper());

                                // The click already runs on the main thread, so posting queues the
                                // request for a later pass of the main loop instead of running it
                                // inside this callback.
                                mainHandler.post(() -> {

                                    try {
                                        Integer errcode;
                                        JSONArray body = new JSONArray();
                                        JSONObject entry = new JSONObject();

                                        // The request body is an array with one entry that pairs
                                        // the item's syncid with the new label.
                                        entry.put("syncid", mWebPath.getSyncId())
                                                .put("label", finalizedName);

                                        body.put(entry);
                                        JSONObject result = NativeApi.cloudFilesMoveRename(body, 0);
                                        // optInt with a default of -1 makes a reply without
                                        // errcode count as a failure; only 0 is success.
                                        errcode = result.optInt("errcode", -1);

                                        if (errcode == 0) {
                                            // When the parent folder is kept offline, its manager
                                            // removes the item and runs folderOfflineUpdate on the
                                            // parent with both flags true.
                                            if (FolderOfflineManagerFactory.getInstance().isFolderOffline(mWebPath.getPid())) {
                                                FolderOfflineManager folderOfflineManager = FolderOfflineManagerFactory.getInstance().getFolderOfflineManager(mWebPath.getPid());
                                                if(null != folderOfflineManager) {
                                                    folderOfflineManager.removeFileInFolder(mWebPath);
                                                    folderOfflineManager.folderOfflineUpdate(mWebPath.getPid(), true, true);
                                                }
                                            }
                                            Activity activity = getActivity();
                                            // The posted runnable can run after the fragment is
                                            // detached, so the toast and the toCallDirty call run
                                            // only while an activity is attached and the fragment
                                            // is added.
                                            if(activity != null && DialogRenameFragment.this.isAdded()) {
                                                Toast.makeText(getContext(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                                                if (activity.getApplication() != null) {
                                                    try {
                                                        SyncApplication app = (SyncApplication) activity.getApplication();
                                                        app.toCallDirty();
                                                    } catch (ClassCastException ce) {
                                                        SyncApplication.logwrite(TAG, "Application failed cast to SyncApplication, skip dirty call");
                                                    }
                                                }
                                            }
                                            // The listener is called even if the fragment is no
                                            // longer added.
                                            if (listener != null) {
                                                listener.folderTaskCompleted(1, "filerename");
                                            }
                                            // Below Android O, EncTaskService is started directly
                                            // after a successful rename; on O and later this
                                            // dialog starts nothing here.
                                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                                if (getContext() != null) {
                                                    Intent svcintent = new Intent(getContext(), EncTaskService.class);
                                                    getContext().startService(svcintent);
                                                }
                                            }

                                        } else {
                                            // A rejected rename shows the failure text and an
                                            // unhandled-error toast. Unlike the validation
                                            // branches, it does not reset for retry, and the
                                            // finally block dismisses the dialog in any case.
                                            if (null != errorMessageView) {
                                                errorMessageView.setVisibility(View.VISIBLE);
                                                TextView errMsg = (TextView) errorMessageView.findViewById(R.id.error_message_text);
                                                if (null != errMsg) {
                                                    errMsg.setText(String.format(getString(R.string.error_rename_failed)));
                                                    renameView.findViewById(R.id.rename_spinner).setVisibility(View.GONE);
                                                }
                                            }
                                            Toast.makeText(getContext(), R.string.error_unhandled,Toast.LENGTH_SHORT).show();

                                        }

                                    } catch (JSONException e) {
                                        SyncApplication.logwrite(TAG, "Rename JSON error: " + e.getMessage());
                                        if (null != errorMessageView) {
                                            errorMessageView.setVisibility(View.VISIBLE);
                                            TextView errMsg = (TextView) errorMessageView.findViewById(R.id.error_message_text);
                                            if (null != errMsg) {
                                                errMsg.setText(String.format(getString(R.string.error_rename_failed)));
                                                renameView.findViewById(R.id.rename_spinner).setVisibility(View.GONE);
                                            }
                                        }
                                        Toast.makeText(getContext(), R.string.error_unhandled,Toast.LENGTH_SHORT).show();

                                    }

                                    finally {
                                        // Runs after every outcome of the request (success, error
                                        // code or JSON failure), so the dialog does not stay open
                                        // once the rename has been sent.
                                        if (null != dialog && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }

                                });

                            } else {
                                // Names at or above the length limit land here.
                                errorMessageView.setVisibility(View.VISIBLE);
                                TextView errMsg = (TextView) errorMessageView.findViewById(R.id.error_message_text);
                                if (errMsg != null) {
                                    errMsg.setText(String.format(getString(R.string.error_rename_too_long_error)));
                                    resetForRetry(dialog, newFileName);
                                    renameView.findViewById(R.id.rename_spinner).setVisibility(View.GONE);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            SentryLogcatAdapter.e(TAG, "JSONException", e);
                            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    }
                }
            });
        }

        final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton == null) {
            Toast.makeText(this.getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Cancel, which reads Close once a rename has started, hides the keyboard and
                    // cancels the dialog; it does not stop a request that was already posted.
                    imm.hideSoftInputFromWindow(newFileName.getWindowToken(), 0);
                    dialog.cancel();
                }
            });
        }
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        // After recreation with a rename under way, the click is replayed on the new dialog and
        // re-runs every check with the saved renametoString.
        if (savedInstanceState != null) {
            if (inprogress == 1)
                renameButton.callOnClick();
        }

        return dialog;
    }

    /**
     * Undoes the lock from the click handler after a failed check. It clears the flag, forgets the
     * captured name so the next click reads the field again, and re-enables the field and Rename.
     * The caller hides the spinner, and the negative button keeps its Close label.
     */
    private void resetForRetry(AlertDialog dialog, EditText newFileName) {
        inprogress = 0;
        renametoString = "";
        newFileName.setEnabled(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Saves the flag and the captured name under the state keys that onCreateDialog reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Going to save renaming dialog state");
        outState.putInt(STATE_PARAM1, inprogress);
        outState.putString(STATE_PARAM2, renametoString);
    }

}
