/*
 * Copies each shared item into a temp file on a background thread and turns the copies into
 * UploadItems for one target folder. The dialog shows a running count as it goes. Finished lists
 * go to PreparingFinishListener.prepareFinishes on the UI thread with status 0 when at least one
 * file was prepared, or 3 when none was. Status 1 (null or empty input) and status 2 (no target
 * and no UserConf) are sent straight from the worker thread. A Cancel click, or losing the
 * context, stops the worker without a final callback. Display names are deduplicated before the
 * list is handed over.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.ShareToSyncUploadItem;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.UUID;

public class DialogImportPreparingFragment extends DialogFragment {
    private String TAG = this.getClass().getSimpleName();
    private static final String ARG_LIST = "uriList";
    private static final String ARG_ITEM = "uriItem";
    private static final String ARG_PID = "pid";
    private ArrayList<ShareToSyncUploadItem> mList;
    PreparingFinishListener listener = null;
    /**
     * Holds the "pid" argument, the target folder's id. 0 means upload to the root sync id from
     * UserConf.
     */
    private long uploadid = 0;
    /**
     * Set on the UI thread by the Cancel button and read by the worker before each file and once
     * after the loop.
     */
    private boolean mUserCancelled = false;

    /**
     * Set in onCreateDialog; updateDialogProgress and preparingFinishes write their messages to
     * it.
     */
    private ProgressDialog mdialog;

    public DialogImportPreparingFragment() {
        // Required empty public constructor
    }

    public static DialogImportPreparingFragment newInstance(ArrayList<ShareToSyncUploadItem> uriList, long pid) {
        DialogImportPreparingFragment fragment = new DialogImportPreparingFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_LIST, uriList);
        args.putLong(ARG_PID, pid);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Must be set before the worker runs, because every status report calls the listener.
     */
    public void setmylistener(PreparingFinishListener replace) {
        listener = replace;
    }


    public interface PreparingFinishListener {


        /**
         * status 0 means at least one item is ready, 1 means there was no input, 2 means there was
         * no target folder, and 3 means nothing could be prepared.
         */
        public void prepareFinishes(int status, ArrayList<UploadItem> list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mList = getArguments().getParcelableArrayList(ARG_LIST);
            uploadid = getArguments().getLong(ARG_PID);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * index is the number of items prepared so far, not the loop position. For example, with 5
     * inputs of which the second was skipped, the third file shows 2 of 5. Does nothing once the
     * fragment has no activity or context.
     */
    private void updateDialogProgress(final int index, final int total){
        if(getActivity() != null && getContext() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if(mdialog != null) {
                            mdialog.setMessage(String.format(getContext().getString(R.string.dialog_preparingimport_msg), index, total));

                        }
                    } catch (NullPointerException e){
                        SyncApplication.log(TAG, "NullPointerException ", e);
                        Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_LONG).show();

                    }
                }
            });
        }

    }

    /**
     * Picks status 0 for a non-empty list and 3 for an empty one, then uses
     * dismissAllowingStateLoss so dismissal still works after the activity has saved its state.
     * Does nothing when the fragment is detached.
     */
    private void preparingFinishes(ArrayList<UploadItem> list){

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mdialog.setMessage(getString(R.string.dialog_preparingimport_finish_msg));
                        if(list.size() > 0) {
                            listener.prepareFinishes(0, list);
                        }else{
                            listener.prepareFinishes(3, list);
                        }
                        dismissAllowingStateLoss();
                    } catch (NullPointerException e){
                        SyncApplication.log(TAG, "NullPointerException ", e);
                        Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_LONG).show();

                    }
                }
            });
        }
    }

    /**
     * Returns the last path component, so "dir/photo.jpg" gives "photo.jpg". A null name stays
     * null, which makes the temp name end in "_null".
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progDialog = new ProgressDialog(getActivity(), this.getTheme());
        progDialog.setTitle(R.string.dialog_preparingimport_title);
        progDialog.setMessage(getString(R.string.progress_processing));
        progDialog.setIndeterminate(true);
        progDialog.setCanceledOnTouchOutside(false);
        // The dialog itself allows cancelling, but the fragment-level setCancelable(false) below
        // controls back and outside taps. The Cancel button is the way out.
        progDialog.setCancelable(true);
        progDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only sets the flag. The file being copied finishes first, and the worker
                        // stops at its next check.
                        mUserCancelled = true;
                        dialog.dismiss();

                    }
                });
        setCancelable(false);

        mdialog = progDialog;

        new Thread() {
            public void run() {
                ArrayList<UploadItem> tmpList = new ArrayList<>();

                // Status 1 is reported directly from the worker thread and not through
                // preparingFinishes.
                if(mList == null || mList.size() == 0) {
                    listener.prepareFinishes(1, tmpList);
                    return;
                }

                for(int i = 0; i < mList.size(); i++) {



                    // Checked before each file, so cancelling or detaching stops the loop without
                    // any callback.
                    if (mUserCancelled) {
                        SyncApplication.logwrite(TAG, "user cancelled uplioad.");
                        return;
                    } else if (getContext() == null) {
                        SyncApplication.logwrite(TAG, "Context is null. Stop");
                        return;
                    }

                    ShareToSyncUploadItem file = mList.get(i);
                    Log.d(TAG, "adding save handler for "+file.getName());
                    File tmpDir = SyncUploadManager.getInstance().getTempDir();
                    String filename = file.getName();
                    // The random UUID prefix keeps temp names apart when two shared items have the
                    // same name, for example "<uuid>_photo.jpg".
                    String UUID_FILE = UUID.randomUUID().toString()+"_"+lastPathSegment(filename);
                    File saveFile = new File(tmpDir, UUID_FILE);
                    try {
                        // When the content Uri cannot be opened, the partial temp file is deleted
                        // and the item skipped; the other items are still processed.
                        FileUtils.copyInputStreamToFile(getContext().getContentResolver().openInputStream(file.getFileUri()), saveFile);
                    } catch (FileNotFoundException e) {
                        SyncApplication.log(TAG, "file not found in file import s" + e.toString());
                        saveFile.delete();
                        continue;
                    }

                    // A copy that cannot be read is deleted and left out, so it never reaches an
                    // UploadItem.
                    if(!(saveFile.canRead())){
                        Log.d(TAG, "cannot read tmp file, skipping: "+saveFile.getAbsolutePath());
                        saveFile.delete();
                        continue;
                    }


                    // With no target id, the root sync id from UserConf is used. If there is no
                    // UserConf, status 2 is reported for this file, the file is left out, and the
                    // loop goes on.
                    if(uploadid == 0 ){
                        SyncApplication.log(TAG, "uploadid is invalid for import file activity, setting to default sync");
                        UserConf tmpC = UserConf.getLatestInstance();
                        if(tmpC != null){
                            tmpList.add(new UploadItem(saveFile, filename, "multi-upload", tmpC.getRootSyncId()));
                        }else {
                            listener.prepareFinishes(2, tmpList);
                        }
                    } else {
                        tmpList.add(new UploadItem(saveFile, filename, "multi-upload", uploadid));
                    }

                    // Counts only files actually added, so skipped files do not move the count
                    // forward.
                    updateDialogProgress(tmpList.size(), mList.size());

                }

                // A Cancel during the last copy is caught here, so no list is delivered after
                // cancelling.
                if (mUserCancelled) {
                    SyncApplication.logwrite(TAG, "user cancelled uplioad.");

                    return;
                }

                // Runs on the full list before delivery, so the listener receives names already
                // adjusted by FileUtils.
                FileUtils.deduplicateDisplayNames(tmpList);
                preparingFinishes(tmpList);

            }
        }.start();

        return progDialog;
    }


}
