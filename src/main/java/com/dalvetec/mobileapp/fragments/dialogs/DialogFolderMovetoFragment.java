/*
 * Runs a confirm-and-progress dialog that moves a folder, and its whole subfolder tree, into a
 * target parent folder, in two phases: copy, then delete. Confirming first checks that the target
 * holds no entry with the same name. It then loads the active shares in the background and builds
 * a FolderTree of the source. Rename tasks copy each node, and each completion queues that node's
 * children. Once half of the doubled total is done, delete tasks remove the old folders group by
 * group. Shared AtomicInteger counters drive a percentage display, and the saved phase lets a
 * recreated dialog resume.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FolderDeleteTask;
import com.dalvetec.mobileapp.NetworkTasks.FolderRenameTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.FolderTree;
import com.dalvetec.mobileapp.models.ShareItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own FolderRenameTask and FolderDeleteTask instances, so every
 * background result comes back into this one fragment.
 */
public class DialogFolderMovetoFragment extends DialogFragment
        implements FolderRenameTask.FolderRenameCompleteListener, FolderDeleteTask.FolderDeleteCompleteListener {

    /**
     * Log tag taken from the runtime simple class name.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Sync id of the folder being moved, read from ARG_PARAM1.
     */
    private long mSyncid;
    /**
     * Sync id of the destination parent folder, read from ARG_PARAM2.
     */
    private long mpid;
    /**
     * Back stack id passed to popBackStack when the dialog closes.
     */
    private int mfragmentid;
    private TextView mDialogtxt;
    private TextView mProgressTxt;
    private View mSpinnerView;
    private AlertDialog mdialog;
    private static final String ARG_PARAM1 = "syncid";
    private static final String ARG_PARAM2 = "pid";
    private static final String ARG_PARAM3 = "fragmentid";
    /**
     * Path info of the moved folder; its name is used for the collision check and as the new name
     * of the first rename.
     */
    private WebPath cwd;
    /**
     * Path info of the destination, used only to word the prompt.
     */
    private WebPath parentwebpath;
    /**
     * variable that is set for state saving dialog
     */

    private static final String STATE_PARAM1 = "newname";
    /**
     * Bundle key for inprogress, which is 0 when idle, PROG_COPY or PROG_DEL.
     */
    private static final String STATE_PARAM2 = "inprogress";
    /**
     * Bundle key for the tree size at save time, used to rebuild progress in the delete phase.
     */
    private static final String STATE_PARAM3 = "oldtotal";


    /**
     * Phase value while folders are being copied; a restored dialog in this phase replays the
     * confirm click.
     */
    private static final int PROG_COPY = 1;
    /**
     * Phase value once every copy is counted; a restored dialog in this phase resumes deletion.
     */
    private static final int PROG_DEL = 2;

    UserConf mUserConf = UserConf.getLatestInstance();

    /**
     * Receives folderTaskCompleted(1, "move") after the last delete group; when null, no one is
     * told.
     */
    DialogFolderDelete.DialogFolderTaskCompleteListener listener;

    /**
     * Tree of the source folder and its descendants; its treeSize sets the totals and its
     * getDeleteOrder drives the delete phase.
     */
    private FolderTree folderMoveTree;
    /**
     * The dialog's cancel button, kept so failure paths can relabel it as close.
     */
    private Button nagButton;

    /**
     * Pool that runs every rename and delete task; it is created in onCreate only when arguments
     * exist.
     */
    private ExecutorService mExecutorService;
    private final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();

    /**
     * Settings for the ThreadPoolExecutor, sized from the number of cores
     */
    private static final int KEEP_ALIVE_TIME = 3;
    /**
     * Core pool size is the processor count and the maximum pool size is twice that.
     */
    private static int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Progress denominator: treeSize times two, one unit per copy and one per delete.
     */
    private AtomicInteger mTotal = new AtomicInteger(0);
    /**
     * Progress numerator, bumped by both rename and delete callbacks, which can run concurrently.
     */
    private AtomicInteger mCompleted = new AtomicInteger(0);

    /**
     * Set by the cancel button; it only stops further child renames from being queued.
     */
    private Boolean isCancelled = false;

    /**
     * Active shares loaded before the move, matched by sync id against shared tree nodes.
     */
    private ArrayList<ShareItem> mActiveShares = new ArrayList<>();

    /**
     * Index into the delete order of the group now running.
     */
    private AtomicInteger mCurrentGroupIndex = new AtomicInteger(0);
    /**
     * Number of delete tasks started for the current group.
     */
    private AtomicInteger mCurrentGroupCount = new AtomicInteger(0);
    /**
     * Number of delete tasks finished for the current group; when it equals the count, the next
     * group starts.
     */
    private AtomicInteger mCurrentGroupCompleted = new AtomicInteger(0);

    /**
     * Saved under STATE_PARAM1 but never assigned a value other than the empty string.
     */
    private String newLabel = "";
    private int inprogress = 0;

    /**
     * Stores the listener that is notified when the whole move finishes.
     */
    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener) {
        Log.d(TAG, "attach fragment ");
        try {
            this.listener = listener;
        } catch (ClassCastException e) {
            Log.d(TAG, "failed to cast fragment to sharemanage");
        }
    }


    /**
     * Packs the source sync id, the target parent id and the back stack fragment id into the
     * arguments that onCreate reads.
     */
    public static DialogFolderMovetoFragment newInstance(long syncid, long pid, int fragment_id) {
        DialogFolderMovetoFragment fragment = new DialogFolderMovetoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, syncid);
        args.putLong(ARG_PARAM2, pid);
        args.putInt(ARG_PARAM3, fragment_id);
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
            mExecutorService = new ThreadPoolExecutor(
                    NUMBER_OF_CORES, // Initial pool size
                    NUMBER_OF_CORES * 2, // Max pool size
                    KEEP_ALIVE_TIME,
                    KEEP_ALIVE_TIME_UNIT,
                    mTaskQueue);
        }
        Log.d(TAG, "new dialog has been created.");
    }

    /**
     * Builds and shows the dialog and wires both buttons. If a saved phase is present, it also
     * restarts the copy or resumes the delete.
     */
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            inprogress = savedInstanceState.getInt(STATE_PARAM2, 0);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_foldermove, null);
        // error position and message
        View mErrorMessage;

        mErrorMessage = view.findViewById(R.id.error_message);
        if (mErrorMessage != null) {
            mErrorMessage.setVisibility(View.GONE);
        }

        try {
            // Both path lookups must succeed, because cwd and parentwebpath are dereferenced right
            // after for the prompt.
            JSONObject cwdinfo = NativeApi.getPathInfo(mSyncid);
            cwd = new WebPath(cwdinfo);
            JSONObject pinfo = NativeApi.getPathInfo(mpid);
            parentwebpath = new WebPath(pinfo);
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException", e);
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        }

        mDialogtxt = view.findViewById(R.id.dialog_foldermove_prompt);
        mSpinnerView = view.findViewById(R.id.foldermove_spinner);
        view.findViewById(R.id.foldermove_spinner).setVisibility(View.GONE);
        mProgressTxt = mSpinnerView.findViewById(R.id.progress_text);

        // Names the target as "Sync folder" when its sync id is the root sync id, as "Vault" when
        // it is the vault sync id, and otherwise by its folder name.
        mDialogtxt.setText(String.format(getString(R.string.dialog_movefolder_msg),
                cwd.getName(),
                parentwebpath.getSyncId() == mUserConf.getRootSyncId() ? "Sync folder" :
                        (parentwebpath.getSyncId() == mUserConf.getVaultSyncId() ? "Vault"
                                : parentwebpath.getName())));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_movefolder_title))
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_movetitle, null);

        builder.setView(view);
        // The builder sets null button listeners, and listeners are attached to the Button views
        // afterwards, so a click runs this code instead of closing the dialog.
        final AlertDialog dialog = builder.create();

        // The dialog is shown before getButton is called, since AlertDialog creates its buttons
        // only when it is shown.
        dialog.show();

        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton == null) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            final View finalMErrorMessageView = mErrorMessage;
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show spinner and hide text prompt
                    mSpinnerView.setVisibility(View.VISIBLE);
                    mDialogtxt.setVisibility(View.GONE);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                    try {

                        // Loads the target's listing before filenameExist asks whether the
                        // source's name is already present there.
                        NativeApi.preloadListing(mpid, 0, NativeApi.ORDER_BY_NAME);

                        JSONObject nudgelock = NativeApi.filenameExist(cwd.getName(), mpid);

                        // A name clash stops the move before anything is copied; the prompt
                        // returns with a failure text and cancel becomes close.
                        if (nudgelock.getInt("exists") > 0) {
                            if (finalMErrorMessageView != null) {
                                finalMErrorMessageView.setVisibility(View.VISIBLE);
                                TextView errText = finalMErrorMessageView.findViewById(R.id.error_message_text);
                                if (errText != null) {
                                    errText.setText(String.format(getString(R.string.error_movefolder_exist), cwd.getName()));
                                    mSpinnerView.setVisibility(View.GONE);
                                    mDialogtxt.setVisibility(View.VISIBLE);
                                    mDialogtxt.setText(R.string.feedback_folder_move_failed);
                                    nagButton.setText(R.string.button_close);
                                }
                            }
                            return;
                        }

                        // Recording the copy phase lets onSaveInstanceState persist it, so a
                        // recreated dialog re-clicks confirm.
                        inprogress = PROG_COPY;
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressTxt.setText(String.format(getString(R.string.feedback_folder_move_progress), 0));
                                }
                            });
                        }

                        // load the active shares in background, then start the move
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject shareinfo = new JSONObject();
                                    shareinfo.put("api_version", 1);
                                    shareinfo.put("servtime", System.currentTimeMillis());

                                    JSONObject shareListwait = NativeApi.getShareListWait(shareinfo);
                                    JSONObject sharelist = shareListwait.getJSONObject("output");
                                    JSONArray activeShare = sharelist.getJSONArray("active");
                                    // Every active share is kept, so that a shared folder in the
                                    // moved tree can later be matched by sync id and rejoined at
                                    // its new place.
                                    if (activeShare != null) {
                                        for (int i = 0; i < activeShare.length(); i++) {
                                            JSONObject item = activeShare.getJSONObject(i);
                                            Log.d(TAG, item.toString());
                                            ShareItem share = new ShareItem(item);
                                            mActiveShares.add(share);
                                        }
                                    }
                                } catch (JSONException e) {
                                    SentryLogcatAdapter.e(TAG, "JSONException", e);
                                    // If the share list cannot be parsed, the dialog is cancelled
                                    // and no folder is copied.
                                    dialog.cancel();
                                    return;
                                }
                                folderMoveStart(mSyncid);
                            }
                        });

                    } catch (JSONException e) {
                        SentryLogcatAdapter.e(TAG, "JSONException", e);
                        Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                        return;
                    }

                }
            });
        }

        // Negative Button -> cancel button.
        final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton == null) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // set flag to stop submitting further moves.
                    isCancelled = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mdialog.dismiss();
                                    getActivity().getSupportFragmentManager().popBackStack(mfragmentid, 0);
                                    getActivity().onBackPressed();
                                }
                            });
                        }
                    });
                }
            });

        }

        nagButton = negativeButton;

        dialog.setCanceledOnTouchOutside(false);

        // In the copy phase, the whole confirm flow is replayed, including the name check, the
        // share load and a fresh copy from the root folder.
        if (inprogress == PROG_COPY) {
            if (positiveButton != null) {
                positiveButton.performClick();
            }
        } else if (inprogress == PROG_DEL) {
            // In the delete phase, progress is rebuilt from the saved size and the current size.
            // Example: a saved size of 10 with 4 folders left gives a completed count of 10 - 4 +
            // 10 = 16 out of 20, which is 80 percent, and deletion restarts from group 0.
            int PToldTotal = 0;
            if (savedInstanceState != null) {
                PToldTotal = savedInstanceState.getInt(STATE_PARAM3, 0);
            }
            view.findViewById(R.id.foldermove_spinner).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_foldermove_prompt).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            folderMoveTree = new FolderTree(mSyncid);

            Log.d(TAG, "old total " + PToldTotal + " new tree size " + folderMoveTree.treeSize);

            mCompleted = new AtomicInteger(PToldTotal - folderMoveTree.treeSize + PToldTotal);
            mTotal = new AtomicInteger(PToldTotal * 2);
            deleteFolder(0);
        }
        mdialog = dialog;
        return dialog;
    }


    /**
     * Builds the source tree and sets the totals, then submits a rename for the root folder only;
     * each folder's children are queued from folderRenameCompleted.
     */
    private void folderMoveStart(long syncId) {

        // Build the tree of the folders to move, the move runs in background.
        folderMoveTree = new FolderTree(syncId);

        // if the size is > 300, don't move, just inform user
        if (folderMoveTree.treeSize > 300) {
            Log.d(TAG, "failed to Rename folder");
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSpinnerView.setVisibility(View.GONE);
                        mDialogtxt.setVisibility(View.VISIBLE);
                        mDialogtxt.setText(R.string.feedback_folder_move_too_large);
                        nagButton.setText(R.string.button_close);
                    }
                });
            }
            return;
        }

        mCompleted = new AtomicInteger(0);
        // For example, a tree of 3 folders gives a total of 6: the copy phase ends at 3
        // completions and the delete phase brings the count to 6.
        mTotal = new AtomicInteger(folderMoveTree.treeSize * 2); // both move and delete part

        // The root rename carries the folder's name and "1" as its fourth argument; child renames
        // pass an empty name and "0".
        new FolderRenameTask().setonCompleteListener(this).executeOnExecutor(mExecutorService,
                Long.toString(mSyncid), Long.toString(mpid), cwd.getName(), Integer.toString(1), Integer.toString(0));

    }

    /**
     * Saves the phase and the current tree size; the size is saved only once a tree exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(TAG, "Going to save pathdelete dialog state");
        outState.putString(STATE_PARAM1, newLabel);
        outState.putInt(STATE_PARAM2, inprogress);
        if (folderMoveTree != null) {
            outState.putInt(STATE_PARAM3, folderMoveTree.treeSize);
        }
    }


    /**
     * Leaves the share with its share id and member uniqid, then accepts it again with the new
     * parent id and encName. Returns true when both requests are built, and false on a
     * JSONException; the caller ignores the result.
     */
    private boolean shareLeaveRejoin(final ShareItem item, final long pid, final String encName) {
        // leave and rejoin
        UserConf uconf = UserConf.getLatestInstance();
        try {
            Log.d(TAG, "Need to leave share " + item.getSync_id());
            JSONObject leaveJobReq = new JSONObject();
            leaveJobReq.put("api_version", 1);
            leaveJobReq.put("servtime", System.currentTimeMillis());
            leaveJobReq.put("share_id", item.getShare_id());
            leaveJobReq.put("sharemember_id", item.getUniqid());
            NativeApi.leaveShareWait(leaveJobReq);
            JSONObject acceptShareReq = new JSONObject();
            acceptShareReq.put("api_version", 1);
            acceptShareReq.put("servtime", System.currentTimeMillis());
            acceptShareReq.put("uniqid", item.getUniqid());
            acceptShareReq.put("enc_name", encName);
            acceptShareReq.put("sync_pid", pid);
            acceptShareReq.put("accept", 1);
            acceptShareReq.put("___displayname", uconf.getDisplayName());
            NativeApi.acceptShareWait(acceptShareReq);
            return true;
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException", e);
            return false;
        }
    }

    /**
     * Runs one group of the delete order at a time. Every folder in a group is deleted
     * concurrently, and folderDeleteCompleted calls back here with the next index once all of them
     * are done.
     */
    private void deleteFolder(int deleteQueueIndex) {
        // With an empty tree there is nothing to delete; the watcher is nudged and the dialog
        // closes without notifying the listener.
        if (folderMoveTree.treeSize == 0) {
            Log.d(TAG, "all jobs completed");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Make sure watcher awake, send out filesystem request
                    try {
                        NativeApi.nudgeWatcherThread();
                    } catch (JSONException e) {
                        SentryLogcatAdapter.e(TAG, "failed to wake watcher");
                    }
                    // close dialog
                    mdialog.dismiss();
                    getActivity().getSupportFragmentManager().popBackStack(mfragmentid, 0);
                    getActivity().onBackPressed();
                }
            });

        } else {
            // can't delete a folder with non-empty children. use breadth first deletion algorithm and execute concurrently.
            ArrayList<ArrayList<Long>> deleteQueue = folderMoveTree.getDeleteOrder();

            // Past the last group, the source's former parent path is refreshed, the watcher is
            // nudged and the listener gets a success result before the dialog closes.
            if (deleteQueueIndex >= deleteQueue.size()) {
                Log.d(TAG, "all jobs completed");
                try {
                    NativeApi.fileproviderRefreshPath(cwd.getPid());
                    NativeApi.nudgeWatcherThread();
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(TAG, "failed to wake watcher");
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.folderTaskCompleted(1, "move");
                        }
                        mdialog.dismiss();
                        getActivity().getSupportFragmentManager().popBackStack(mfragmentid, 0);
                        getActivity().onBackPressed();
                    }
                });
            } else {
                Log.d(TAG, String.valueOf(deleteQueue));
                ArrayList<Long> groupJobs = deleteQueue.get(deleteQueueIndex);
                // The group counters are replaced rather than reset, so the callbacks for this
                // group count against fresh objects.
                mCurrentGroupIndex = new AtomicInteger(deleteQueueIndex);
                mCurrentGroupCount = new AtomicInteger(0);
                mCurrentGroupCompleted = new AtomicInteger(0);
                for (Long id : groupJobs) {
                    mCurrentGroupCount.incrementAndGet();
                    new FolderDeleteTask().setonCompleteListener(this).executeOnExecutor(mExecutorService, id.toString());
                }
            }
        }

    }

    @Override
    public void folderRenameCompleted(int result, long syncid, long pid, long new_pid, String encName) {

        // A result of 0 stops the chain here: no children are queued and the delete phase never
        // starts.
        if (result == 0) {
            Log.d(TAG, "failed to move folder");
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSpinnerView.setVisibility(View.GONE);
                        mDialogtxt.setVisibility(View.VISIBLE);
                        mDialogtxt.setText(R.string.feedback_folder_rename_failed);
                        nagButton.setText(R.string.button_close);
                    }
                });
            }
            return;
        }

        // if dialog is gone/close. we need to gracefully die.
        if (!mdialog.isShowing()) {
            Log.d(TAG, "dialog is no longer showing, stop");
            return;
        }

        mCompleted.incrementAndGet();
        Log.d(TAG, "single move(copy) succeeded completed:" + mCompleted + " total:" + mTotal);
        // update progress text.
        if (mProgressTxt != null && (isAdded())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Percentage is completed divided by total, times 100, cut to an int; for
                    // example, 3 of 6 shows 50.
                    mProgressTxt.setText(String.format(getString(R.string.feedback_folder_move_progress), (int) (((float) mCompleted.get()) / ((float) mTotal.get()) * 100.0f)));
                }
            });

        }

        // any move part completed, check if we need to move to delete
        if ((mTotal.get() / 2) == (mCompleted.get())) {
            Log.d(TAG, "Moving: all copy succeeded");
            if (mdialog != null && mdialog.isShowing()) {
                Log.d(TAG, "Moving copy part completed, move to delete part");
                inprogress = PROG_DEL;
                deleteFolder(0);
            }
        }


        // The node is looked up by the callback's pid; its children are re-parented under the
        // callback's syncid.
        if (folderMoveTree.hasNode(pid) && !isCancelled) {
            // step 2. if node is shared folder, need to leave and rejoin.
            FolderTree.Node node = folderMoveTree.getNode(pid);
            if (node.isShare()) {
                Log.d(TAG, "Node " + node.getSyncID() + " is a shared folder, need to leave rejoin");
                for (ShareItem item : mActiveShares) {
                    if (item.getSync_id() == node.getSyncID()) {
                        // Rejoining needs a positive new parent id and a non-empty encName;
                        // without them the share is left as it is.
                        if (new_pid > 0 && !encName.isEmpty()) {
                            shareLeaveRejoin(item, new_pid, encName);
                        }
                    }
                }
            }

            // step 3. move the children.
            for (FolderTree.Node n : node.getChild()) {
                new FolderRenameTask().setonCompleteListener(this).executeOnExecutor(mExecutorService,
                        Long.toString(n.getSyncID()), Long.toString(syncid), "", Integer.toString(0), Integer.toString(0));
            }

        }

    }

    @Override
    public void folderDeleteCompleted(int result) {
        // A failed delete shows the failure text and stops; later groups never run and the
        // listener is not notified.
        if (result == 0) {
            SentryLogcatAdapter.e(TAG, "Folder Moving failed.");
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSpinnerView.setVisibility(View.GONE);
                        mDialogtxt.setVisibility(View.VISIBLE);
                        mDialogtxt.setText(R.string.feedback_folder_rename_failed);
                        nagButton.setText(R.string.button_close);
                    }
                });
            }
            return;
        } else {
            // remove the node from offline lsit.
            FolderOfflineManagerFactory offlineMgr = FolderOfflineManagerFactory.getInstance();
            // Offline marks are cleared for the whole moved tree on every successful delete, not
            // just for the deleted folder.
            offlineMgr.unsetFolderOffline(folderMoveTree);
            // If the parent folder (i.e., pid) is offline, mark it as offline again
            if (offlineMgr.isParentFolderOffline(mpid)) {
                try {
                    JSONObject parentWebpath = NativeApi.fileprovidergetpathinfo(mpid);
                    WebPath pPath = new WebPath(parentWebpath);
                    if (pPath.getSyncId() > 0) {
                        offlineMgr.setFolderOffline(pPath, false, false);
                    }
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, e.toString());
                }
            }

            // if dialog is gone/close. we need to gracefully die.
            if (!mdialog.isShowing()) {
                Log.d(TAG, "dialog is no longer showing, stop");
                return;
            }

            mCompleted.incrementAndGet();
            mCurrentGroupCompleted.incrementAndGet();
            Log.d(TAG, "group index" + mCurrentGroupIndex.get() + " group completed " + mCurrentGroupCompleted + " group total " + mCurrentGroupCount);
            // update progress text.
            if (mProgressTxt != null && (isAdded())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressTxt.setText(String.format(getString(R.string.feedback_folder_move_progress), (int) (((float) mCompleted.get()) / ((float) mTotal.get()) * 100.0f)));
                    }
                });

            }

            // The last completion of a group advances the index and calls deleteFolder, which
            // either starts the next group or finishes the move.
            if (mCurrentGroupCompleted.get() == mCurrentGroupCount.get()) {
                int nextIndex = mCurrentGroupIndex.incrementAndGet();
                deleteFolder(nextIndex);
            }
        }
    }

}
