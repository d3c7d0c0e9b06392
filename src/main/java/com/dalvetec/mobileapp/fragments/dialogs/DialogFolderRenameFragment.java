/*
 * Asks for a new folder name and renames the folder through NativeApi, then brings the offline
 * state up to date. The positive button gets its own click listener, so a failed check leaves the
 * dialog open for another try. The checks run in this order: the name already exists in the
 * parent, it differs from the old name only in case, it contains a slash or backslash, it is too
 * long. A task posted to the main looper then builds a FolderTree, refuses trees over 300, and
 * otherwise sends the rename. On success, offline flags are updated, the parent listing is
 * refreshed and the listener receives folderTaskCompleted(1, "folderrename").
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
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
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.FolderTree;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogFolderRenameFragment extends DialogFragment {

    /**
     * Listener type shared with DialogFolderDelete. Only folderTaskCompleted is called, only after
     * a successful rename, and only when the listener was set.
     */
    private DialogFolderDelete.DialogFolderTaskCompleteListener listener;
    private AlertDialog mdialog;

    private String TAG = this.getClass().getSimpleName();
    private static final String ARG_PARAM1 = "syncid";
    private static final String ARG_PARAM2 = "pid";
    private static final String ARG_PARAM3 = "oriLabel";

    private static final String STATE_PARAM1 = "newname";
    private static final String STATE_PARAM2 = "inprogress";
    /**
     * mSyncid is the folder being renamed and mpid is its parent; both come from the arguments.
     */
    private long mSyncid;
    private long mpid;
    private String mOriLabel;
    private String newLabel = "";
    private FolderTree folderRenameTree;
    /**
     * Restored from saved state. Any non-zero value makes onCreateDialog hide the keyboard instead
     * of forcing it open.
     */
    private int inprogress = 0;

    private Button nagButton;
    private TextView mProgressTxt;
    private TextView mDialogtxt;
    private View mSpinnerView;

    public DialogFolderRenameFragment() {
        // Required empty public constructor
    }

    /**
     * syncid is the folder to rename, pid its parent folder and oriLabel its current name, which
     * prefills the text field and is used in the case-only check.
     */
    public static DialogFolderRenameFragment newInstance(long syncid, long pid, String oriLabel) {
        DialogFolderRenameFragment fragment = new DialogFolderRenameFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, syncid);
        args.putLong(ARG_PARAM2, pid);
        args.putString(ARG_PARAM3, oriLabel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stored in a plain field and not in the arguments, so a recreated fragment has no listener
     * until this is called again.
     */
    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener) {
        try {
            this.listener = listener;
        } catch (ClassCastException e) {
            Log.d(TAG, "Failed to attach folder rename listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSyncid = getArguments().getLong(ARG_PARAM1);
            mpid = getArguments().getLong(ARG_PARAM2);
            mOriLabel = getArguments().getString(ARG_PARAM3);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reads back what onSaveInstanceState wrote, with "" and 0 as defaults when a key is
        // missing.
        if (savedInstanceState != null) {
            newLabel = savedInstanceState.getString(STATE_PARAM1, "");
            inprogress = savedInstanceState.getInt(STATE_PARAM2, 0);
        }

        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_folderrename, null);

        EditText editText = v.findViewById(R.id.rename_txt);
        View errorView = v.findViewById(R.id.error_message);

        mDialogtxt = v.findViewById(R.id.dialog_folderrename_prompt);
        mSpinnerView = v.findViewById(R.id.folderrename_spinner);
        mProgressTxt = mSpinnerView.findViewById(R.id.folderrename_spinner_msg);

        // hide error message, spinner etc.
        errorView.setVisibility(View.GONE);
        mSpinnerView.setVisibility(View.GONE);

        editText.setText(mOriLabel, TextView.BufferType.EDITABLE);

        Context ctx = requireContext();

        InputMethodManager mInputMethodManager = (InputMethodManager) ctx.getSystemService(getContext().INPUT_METHOD_SERVICE);

        // A fresh dialog (inprogress 0) forces the soft keyboard open for typing.
        if(inprogress == 0){
            mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        } else {
            mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        dialogBuilder.setTitle(getString(R.string.dialog_renamefolder_title));
        // Both buttons get null listeners here and real ones after show(). The default AlertDialog
        // handling would dismiss on any click, but replacing the button's OnClickListener means
        // the dialog only closes when this code calls dismiss.
        dialogBuilder.setNegativeButton(R.string.button_cancel, null);
        dialogBuilder.setPositiveButton(R.string.button_rename, null);
        dialogBuilder.setView(v);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // getButton returns the buttons only once the dialog has been shown, which is why show()
        // comes first.
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        nagButton = cancelButton;

        // Without both buttons no handlers can be attached, so the dialog is returned with a toast
        // and cannot rename.
        if (okButton == null || cancelButton == null) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
            return dialog;
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // Trimmed first, so a name of only spaces counts as empty and is rejected before
                // any native call.
                String newname = editText.getText().toString().trim();

                if(newname.isEmpty()){
                    Toast.makeText(getContext(), R.string.error_empty_name, Toast.LENGTH_SHORT).show();
                } else {
                    // Locks the UI while checking. Each failed check calls resetRenameUI, which
                    // hides the spinner and enables the button and field again.
                    mSpinnerView.setVisibility(View.VISIBLE);
                    mProgressTxt.setText(getString(R.string.rename_in_progress_folder));
                    mDialogtxt.setVisibility(View.GONE);
                    okButton.setEnabled(false);
                    editText.setEnabled(false);
                    errorView.setVisibility(View.GONE);

                    try {
                        // Loads the parent listing by name before filenameExist checks newname in
                        // parent mpid. A reply without "exists" reads as 0, which means no clash.
                        NativeApi.preloadListing(mpid, 0, NativeApi.ORDER_BY_NAME);
                        JSONObject filenameExistCheck = NativeApi.filenameExist(newname, mpid);
                        int exists = filenameExistCheck.optInt("exists",0);

                        if (exists > 0) {
                            showError(errorView, R.string.error_rename_exist, newname);
                            resetRenameUI(v, okButton, editText);
                            return;
                        }

                        // Rejects a name equal to the original apart from case, for example
                        // "reports" for "Reports", as well as the unchanged name.
                        if(newname.equalsIgnoreCase(mOriLabel)){
                            showError(errorView, R.string.error_rename_case_insensitive);
                            resetRenameUI(v, okButton, editText);
                            return;
                        }

                        // The pattern matches any name containing a slash or a backslash anywhere,
                        // such as "a/b" or "a\b".
                        if (newname.matches(".*[\\\\/].*")) {
                            showError(errorView, R.string.error_rename_illegal_char_error);
                            resetRenameUI(v, okButton, editText);
                            return;
                        }

                        // Compares the character count with Utils.MAX_FILENAME_B64_LENGTH. A name
                        // exactly that long is already rejected.
                        if(newname.length() >= Utils.MAX_FILENAME_B64_LENGTH){
                            showError(errorView, R.string.error_rename_too_long_error);
                            resetRenameUI(v, okButton, editText);
                            return;
                        }

                        // validation complete, run the rename as a later task on the main thread
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                folderRenameTree = new FolderTree(mSyncid);

                                // A tree of 301 or more entries is not renamed. The spinner gives
                                // way to a message, Cancel is relabelled Close, and OK stays
                                // disabled, so the user can only close.
                                if (folderRenameTree.treeSize > 300) {
                                    mSpinnerView.setVisibility(View.GONE);
                                    mDialogtxt.setVisibility(View.VISIBLE);
                                    mDialogtxt.setText(R.string.feedback_folder_rename_too_large);
                                    nagButton.setText(R.string.button_close);
                                }
                                else {
                                    // Sends a one-element array [{"syncid": mSyncid, "label":
                                    // newname}] as the request.
                                    JSONObject o = new JSONObject().put("syncid", mSyncid).put("label", newname);
                                    JSONArray tmp = new JSONArray().put(o);
                                    JSONObject retShare = NativeApi.cloudFilesMoveRename(tmp, 0);
                                    // Only errcode 0 counts as success. A reply without errcode
                                    // reads as -1 and goes to handleRenameFailure.
                                    int ret = retShare.optInt("errcode", -1);
                                    if (ret == 0) {
                                        handleRenameSuccess(dialog);
                                    } else {
                                        handleRenameFailure(dialog, errorView);
                                    }
                                }

                            }catch (JSONException je) {
                                SentryLogcatAdapter.e(TAG, "JSONException: " + je.getMessage());
                                showError(errorView, R.string.error_rename_failed);
                                Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }catch(Exception e){
                                SyncApplication.logwrite(TAG, "Rename exception: " + e.getMessage());
                                showError(errorView, R.string.error_rename_failed);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                    } catch (JSONException je) {
                        SentryLogcatAdapter.e(TAG, "JSONException during validation", je);
                        Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                }
            }
        });

        // Closes without renaming. After the too-large case this is the Close button.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        mdialog = dialog;
        return dialog;
    }

    /**
     * First clears offline state for the FolderTree built before the rename. If the parent is
     * offline, it reads the parent's path info and marks the parent offline again, with both flags
     * false. It then shows a toast, refreshes the parent listing and notifies the listener. If a
     * JSONException occurs, the rest is skipped and the listener is not called, but finally still
     * dismisses the dialog.
     */
    private void handleRenameSuccess(AlertDialog dialog) {
        try {
            FolderOfflineManagerFactory mFOM = FolderOfflineManagerFactory.getInstance();
            mFOM.unsetFolderOffline(folderRenameTree);

            mFOM = FolderOfflineManagerFactory.getInstance();
            if (mFOM.isParentFolderOffline(mpid)) {
                WebPath parentPathInfo = new WebPath(NativeApi.fileprovidergetpathinfo(mpid));
                // A sync id of 0 or less in the parent path info means no folder is marked
                // offline.
                if(parentPathInfo.getSyncId() > 0){
                    mFOM.setFolderOffline(parentPathInfo, false, false);
                }
            }

            Toast.makeText(getContext(), R.string.rename_success, Toast.LENGTH_SHORT).show();
            NativeApi.fileproviderRefreshPath(mpid);
            if (listener != null) {
                listener.folderTaskCompleted(1, "folderrename");
            }
        } catch (JSONException je) {
            SyncApplication.logwrite(TAG, je.toString());
        } finally {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Used for any non-zero errcode. The dialog is dismissed right after the error text is set.
     */
    private void handleRenameFailure(AlertDialog dialog, View errorView) {
        showError(errorView, R.string.error_rename_failed);
        Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showError(View errorView, int messageResId) {
        showError(errorView, messageResId, null);
    }

    /**
     * With param, the resource is formatted with it, for example error_rename_exist with the
     * clashing name. Without error_message_text in errorView, only the view's visibility changes.
     */
    private void showError(View errorView, int messageResId, String param) {
        errorView.setVisibility(View.VISIBLE);
        TextView errorText = errorView.findViewById(R.id.error_message_text);
        if (errorText != null) {
            CharSequence message = param != null 
                ? getString(messageResId, param) 
                : getString(messageResId);
            errorText.setText(message);
        }
    }

    /**
     * Finds the spinner again through v; it is the same view as mSpinnerView. The hidden prompt
     * text is not shown again here.
     */
    private void resetRenameUI(View v, Button okButton, EditText editText) {
        v.findViewById(R.id.folderrename_spinner).setVisibility(View.GONE);
        okButton.setEnabled(true);
        editText.setEnabled(true);
    }


    /**
     * Saves the two values that onCreateDialog reads back from savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PARAM1, newLabel);
        outState.putInt(STATE_PARAM2, inprogress);
    }
}
