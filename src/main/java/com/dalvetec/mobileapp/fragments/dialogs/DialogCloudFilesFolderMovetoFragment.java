/*
 * Confirms and carries out moving one cloud folder, identified by a sync id, into a destination
 * parent folder. onCreateDialog builds and shows the dialog, reads path info for both ids to fill
 * the prompt, and then installs the button handlers. Pressing Move starts a worker thread that
 * checks the destination for an entry with the same name. If none exists, cloudFilesFolderMove
 * refuses trees above a size limit or calls the native move on a second thread. View changes from
 * either thread are posted back to the UI thread, and a success notifies the registered listener
 * and pops the back stack to the given fragment id.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.FolderTree;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogCloudFilesFolderMovetoFragment extends DialogFragment {
    
    /**
     * Runtime simple class name, used as the log tag for SyncApplication.log.
     */
    private String TAG = getClass().getSimpleName();
    
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "syncid";
    /**
     * Bundle keys written by newInstance and read back by onCreate, so both sides must change
     * together.
     */
    private static final String ARG_PARAM2 = "pid";
    private static final String ARG_PARAM3 = "fragmentid";
    
    /**
     * Largest folder tree size allowed for a move; the check is strictly greater, so a tree of 300
     * proceeds and one of 301 is refused with a message.
     */
    private static final int FOLDER_MOVE_LIMIT = 300;
    
    /**
     * Sync ids of the folder being moved and of the destination parent, taken from the arguments;
     * both stay 0 when no arguments were set.
     */
    private long mSyncid;
    private long mpid;
    /**
     * Path info for the moved folder and the destination, filled in onCreateDialog before any
     * button handler exists; the click handlers read cwd's name.
     */
    private WebPath cwd;
    private WebPath parentwebpath;
    
    /**
     * Kept so the move thread can dismiss or cancel the dialog once the native call returns;
     * nagButton is kept so its label can switch to Close after a refusal.
     */
    private AlertDialog mdialog;
    private Button nagButton;
    
    private int mfragmentid;
    
    private TextView mDialogtxt;
    private View mSpinnerView;
    
    /**
     * Built on the worker thread in cloudFilesFolderMove; only its treeSize is read here.
     */
    private FolderTree folderMoveTree;
    
    /**
     * Obtained when the fragment object is constructed; supplies the root and vault sync ids that
     * the prompt names specially.
     */
    UserConf mUserConf = UserConf.getLatestInstance();
    
    // Callbacks
    private CloudFilesMoveTaskCompleteListener cloudFilesMoveListener;
    
    
    /**
     * Stores the callback that receives 1 after a successful move; a null listener is allowed and
     * is skipped at that point.
     */
    public void setCloudFilesMoveListener(CloudFilesMoveTaskCompleteListener listener) {
        try {
            cloudFilesMoveListener = listener;
        } catch (ClassCastException e) {
            SyncApplication.log(TAG, "failed to cast fragment.", e);
        }
    }
    
    /**
     * Implemented by whoever must react to a finished move; this class only ever passes opCode 1,
     * on success.
     */
    public interface CloudFilesMoveTaskCompleteListener {
        void cloudFilesMoveTaskCompleted(int opCode);
    }
    
    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * parameters travel in the arguments Bundle.
     */
    public DialogCloudFilesFolderMovetoFragment() {}
    
    /**
     * @param syncid syncid of the folder to move.
     * @param pid syncid of the destination parent folder.
     * @param fragmentid App fragment ID to pop fragment to
     *
     * @return A new instance of fragment DialogCloudFilesFolderMovetoFragment.
     */
    public static DialogCloudFilesFolderMovetoFragment newInstance(long syncid, long pid, int fragmentid) {
        DialogCloudFilesFolderMovetoFragment fragment = new DialogCloudFilesFolderMovetoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, syncid);
        args.putLong(ARG_PARAM2, pid);
        args.putInt(ARG_PARAM3, fragmentid);
        // Arguments set here survive fragment recreation, unlike plain fields.
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSyncid = getArguments().getLong(ARG_PARAM1);
            mpid = getArguments().getLong(ARG_PARAM2);
            mfragmentid = getArguments().getInt(ARG_PARAM3);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the Activity LayoutInflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is enough because the AlertDialog attaches the view itself through
        // setView.
        View view = inflater.inflate(R.layout.dialog_cloudfiles_foldermove, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_movefolder_title));
        
        builder.setNegativeButton(R.string.button_cancel, null);  //listener set after dialog created
        // Null listeners plus handlers set on the Buttons after show() keep the dialog open on
        // click; the builder's own handling would dismiss it before the background check could
        // run.
        builder.setPositiveButton(R.string.button_movetitle, null);
        
        builder.setView(view);
        
        AlertDialog dialog = builder.create();
        
        dialog.setCanceledOnTouchOutside(false);
        
        // show() must come before getButton, which returns null until the dialog has been shown.
        dialog.show();
        
        mdialog = dialog;
        
        // Final so the runnable posted from the worker thread can reveal it.
        final View error = view.findViewById(R.id.error_message);
        mDialogtxt = view.findViewById(R.id.dialog_foldermove_prompt);
        mSpinnerView = view.findViewById(R.id.foldermove_spinner);
        
        //OnClickListener set  after dialog created
        final Button posBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        nagButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        
        //hide error message
        if (error != null) {
            error.setVisibility(View.GONE);
        }
        
        // If parsing fails, the dialog is dismissed and returned before the prompt code below
        // runs.
        try {
            // Both lookups run on the UI thread; a JSONException from either call or constructor
            // ends setup through the catch below.
            JSONObject jsonObj = NativeApi.getPathInfo(mSyncid);
            cwd = new WebPath(jsonObj);
            JSONObject jsonObjPath = NativeApi.getPathInfo(mpid);
            parentwebpath = new WebPath(jsonObjPath);
        } catch (JSONException e) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return dialog;
        }
        
        mSpinnerView.setVisibility(View.GONE);
        // update prompt
        String parentFolderName = "Sync folder";
        // Destination naming: the root sync id reads as Sync folder, the vault id as Vault, and
        // any other folder uses its own name, so moving Photos into a folder named Archive formats
        // the prompt with Photos and Archive.
        if (parentwebpath.getSyncId() == mUserConf.getRootSyncId()) {
            parentFolderName = "Sync folder";
        } else if (parentwebpath.getSyncId() == mUserConf.getVaultSyncId()) {
            parentFolderName = "Vault";
        } else {
            parentFolderName = parentwebpath.getName();
        }
        mDialogtxt.setText(String.format(getString(R.string.dialog_movefolder_msg), cwd.getName(), parentFolderName));
        
        if (posBtn == null) {
            //This exception case should not happen
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            // Replaces the default click behaviour, so the dialog stays open while the check and
            // move run.
            posBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSpinnerView.setVisibility(View.VISIBLE);
                    mDialogtxt.setVisibility(View.GONE);
                    posBtn.setEnabled(false);  //avoiding multiple clicks
                    // The native calls run off the UI thread; each view change inside is posted
                    // back with runOnUiThread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Call preload listing for increased performance
                                NativeApi.preloadListing(mpid, 0, NativeApi.ORDER_BY_NAME);
                                // Same-name check in the destination: any exists value above 0
                                // stops the move and shows the error panel, leaving Move disabled
                                // so only Close remains.
                                JSONObject metaObj = NativeApi.filenameExist(cwd.getName(), mpid);
                                int exists = metaObj.getInt("exists");
                                
                                if (exists > 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (error != null) {
                                                //show error message
                                                error.setVisibility(View.VISIBLE);
                                                TextView errorText =
                                                    error.findViewById(R.id.error_message_text);
                                                if (errorText != null) {
                                                    errorText.setText(String.format(
                                                        getString(R.string.error_movefolder_exist),
                                                        cwd.getName()));
                                                    mSpinnerView.setVisibility(View.GONE);
                                                    mDialogtxt.setVisibility(View.VISIBLE);
                                                    mDialogtxt.setText(
                                                        R.string.feedback_folder_move_failed);
                                                    nagButton.setText(R.string.button_close);
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                                // Runs on this worker thread, so building the folder tree in
                                // cloudFilesFolderMove also happens off the UI thread.
                                cloudFilesFolderMove(mSyncid);
                            } catch (Exception e) {
                                // Failures of the name check or of building the tree land here;
                                // getActivity is checked because the fragment may have been
                                // detached while the thread ran.
                                SyncApplication.log(TAG, "Cloud files move API call failed: ", e);
                                // Posted to the UI thread, like the other UI updates in this
                                // class.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, R.string.error_unhandled,
                                                Toast.LENGTH_SHORT).show();
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    t.start();
                }
            });
        }
        
        if (nagButton == null) {
            //should not happen
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            // Cancel, relabelled Close after a refusal, dismisses, pops back to the entry with id
            // mfragmentid without removing that entry itself (flags 0), then performs a back press
            // to leave the current folder view.
            nagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss dialog if it is still showing.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // pop back to the fragment with id mfragmentid
                            getActivity().getSupportFragmentManager().popBackStack(
                                mfragmentid, 0);
                            // simulate back press to return to parent folder
                            getActivity().onBackPressed();
                        }
                    });
                }
            });
        }
        return dialog;
    }
    
    /**
     * Called on the Move button's worker thread after the name check passes. The tree is built
     * synchronously to measure it; a tree over the limit only changes the dialog text, otherwise a
     * second thread sends a one-element JSON array such as [{"syncid":42}] with the destination id
     * to the native move.
     */
    private void cloudFilesFolderMove(final long syncid) {
        // check the folder tree size against the limit
        folderMoveTree = new FolderTree(syncid);
        if (folderMoveTree.treeSize > FOLDER_MOVE_LIMIT) {
            // isAdded guards getActivity, which returns null once the fragment is detached.
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSpinnerView.setVisibility(View.GONE);
                        mDialogtxt.setVisibility(View.VISIBLE);
                        mDialogtxt.setText(R.string.feedback_folder_move_too_large);
                        //Close button
                        nagButton.setText(R.string.button_close);
                    }
                });
            }
        } else {
            Thread rt = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray webpaths = new JSONArray();
                        JSONObject webpath = new JSONObject();
                        webpath.put("syncid", syncid);
                        webpaths.put(webpath);
                        JSONObject jsonObj = NativeApi.cloudFilesMoveRename(webpaths, mpid);
                        // The activity may be gone by the time the native call returns; the result
                        // is then dropped.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only a non-null result is acted on; errcode 0 means the move
                                    // succeeded.
                                    if (jsonObj != null) {
                                        int errcode = jsonObj.getInt("errcode");
                                        if (errcode == 0) {
                                            // The listener is told of the success before the
                                            // dialog closes and the back stack is popped.
                                            if (cloudFilesMoveListener != null) {
                                                // invoke callback for move rename completion
                                                cloudFilesMoveListener
                                                    .cloudFilesMoveTaskCompleted(1);
                                            }
                                            if (mdialog != null && mdialog.isShowing()) {
                                                mdialog.dismiss();
                                            }
                                            
                                            // pop back to the fragment with id mfragmentid
                                            getActivity().getSupportFragmentManager().popBackStack(
                                                mfragmentid,
                                                0);
                                            // simulate back press to return to parent folder
                                            getActivity().onBackPressed();
                                        } else {
                                            // Any nonzero errcode shows a generic error and
                                            // cancels the dialog, which also runs any cancel
                                            // listener before dismissing.
                                            Toast.makeText(getActivity(),
                                                getString(R.string.error_unhandled),
                                                Toast.LENGTH_LONG).show();
                                            if (mdialog != null && mdialog.isShowing()) {
                                                mdialog.cancel();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A result with no integer errcode ends here and closes the
                                    // dialog without a toast.
                                    SyncApplication.log(TAG, "JSON parsing error: ", e);
                                    if (mdialog != null && mdialog.isShowing()) {
                                        mdialog.cancel();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Failures of the native call or of building the request are logged and
                        // reported with a toast posted to the UI thread.
                        SyncApplication.log(TAG, "Cloud files move API call failed: ", e);
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.error_unhandled,
                                        Toast.LENGTH_SHORT).show();
                                    if (mdialog != null && mdialog.isShowing()) {
                                        mdialog.cancel();
                                    }
                                }
                            });
                        }
                    }
                }
            });
            rt.start();
        }
    }
}
