/*
 * Shows a dialog that confirms and then deletes a folder together with all of its descendants. On
 * confirmation it asks NativeApi.dumpdir for the descendant entries. sortDeleteFolder groups those
 * entries into levels by parent id, and the levels are stored deepest first in mdeleteOrder.
 * deleteFolder submits one FolderDeleteTask per folder of a level to a shared thread pool. Each
 * folderDeleteCompleted callback counts progress, and when the level's completed count reaches its
 * submitted count, the next level starts. Hidden shares first run DisableHiddenShareTask, whose
 * callback starts the same chain; after the last level the offline counts are adjusted, the dialog
 * is dismissed and the listener is told.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.DisableHiddenShareTask;
import com.dalvetec.mobileapp.NetworkTasks.FolderDeleteTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.FolderTree;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collections;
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

public class DialogFolderDelete extends DialogFragment
        implements FolderDeleteTask.FolderDeleteCompleteListener, DisableHiddenShareTask.DisableHiddenShareListener{

    /**
     * Idle threads above the core size of mExecutorService end after 3 seconds.
     */
    private static final int KEEP_ALIVE_TIME = 3;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final String ARG_PARAM1 = "webpath";
    /**
     * Saved on rotation: the total number of folders being deleted. On restore it is compared with
     * a fresh count to see how many were already done.
     */
    private static final String STATE_PARAM1 = "totaltasks";
    /**
     * Saved on rotation: the inProgress flag, which tells a recreated dialog whether to restart
     * the deletion.
     */
    private static final String STATE_PARAM2 = "inprogress";
    private String TAG = this.getClass().getSimpleName();
    private WebPath mWebPath;
    private AlertDialog mDialog;
    /**
     * Position in mdeleteOrder of the level now running. deleteFolder replaces it, and
     * folderDeleteCompleted increments it to get the index of the next level.
     */
    private AtomicInteger mCurrentGroupIndex = new AtomicInteger(0);
    /**
     * Tasks submitted for the current level and tasks of it that reported success; deleteFolder
     * resets both for every level.
     */
    private AtomicInteger mCurrentGroupCount = new AtomicInteger(0);
    private AtomicInteger mCurrentGroupCompleted = new AtomicInteger(0);
    /**
     * Whole-tree counters whose ratio is shown as the progress percentage.
     */
    private AtomicInteger mCurrentTotalCompleted = new AtomicInteger(0);
    private AtomicInteger mCurrentTotalCount = new AtomicInteger(0);
    /**
     * 0 until the user confirms, then 1.
     */
    private int inProgress = 0;
    private ExecutorService mExecutorService;
    /**
     * Levels of sync ids from deepest to root, built by sortDeleteFolder; index 0 is deleted first
     * and the root's own level is last.
     */
    private ArrayList<ArrayList<Long>> mdeleteOrder;
    /**
     * Tree of the root folder, passed to unsetFolderOffline once every level is deleted.
     */
    private FolderTree mFolderTree;
    /**
     * Work queue of the pool. It is unbounded and never fills, so the ThreadPoolExecutor does not
     * grow past its core size and extra tasks wait here.
     */
    private final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();

    // UI
    private TextView mProgressTxt;
    private View mSpinnerView;
    private TextView mDialogtxt;
    private Button nagButton;

    /**
     * Told of the final result by deleteFolder after the last level. It is called there without a
     * null check, so it must be set before the deletion finishes.
     */
    DialogFolderTaskCompleteListener listener;
    public DialogFolderDelete(){

    };
    public void setonCompleteListener(DialogFolderTaskCompleteListener obj)
    {
        Log.d(TAG,"attach fragment ");
        try {
            listener =  obj;
        }
        catch (ClassCastException e)
        {
            Log.d(TAG,"failed to cast fragment to sharemanage");
        }
    }

    /**
     * Puts the folder into the fragment arguments so it survives recreation; onCreate reads it
     * back into mWebPath.
     */
    public static DialogFolderDelete newInstance(WebPath webPath) {
        DialogFolderDelete fragment = new DialogFolderDelete();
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

        Log.d(TAG,"number of cores"+NUMBER_OF_CORES);
        // Core size equals the processor count and the maximum is twice that. Every
        // FolderDeleteTask and the DisableHiddenShareTask of this dialog run on this pool.
        mExecutorService =new ThreadPoolExecutor(NUMBER_OF_CORES,NUMBER_OF_CORES*2,KEEP_ALIVE_TIME,KEEP_ALIVE_TIME_UNIT,mTaskQueue);

    }
    /**
     * Helper methods for try/catching
     * JSONObject functions.
     */
    public JSONArray getArrayWrapper(JSONObject jsonObject, String key) {
        // Gives an empty array when the key is missing or not an array, so callers need no
        // JSONException handling.
        try {
            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Same for objects. It is used for the optional share entry, so a missing share gives an empty
     * object without share_id.
     */
    public JSONObject getObjectWrapper(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Builds the confirm dialog and wires both buttons. If recreated with a saved in-progress
     * flag, it redoes the descendant lookup and restarts at level 0.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //make alert dialog view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View folderdeleteView = inflater.inflate(R.layout.dialog_folderdelete, null);
        View errorMsg = folderdeleteView.findViewById(R.id.error_message);
        if (errorMsg != null) {
            errorMsg.setVisibility(View.GONE);
        }

        mSpinnerView = folderdeleteView.findViewById(R.id.folderdelete_spinner);
        mProgressTxt = (TextView) mSpinnerView.findViewById(R.id.progress_text);

        mDialogtxt = (TextView) folderdeleteView.findViewById(R.id.dialog_folderdelete_prompt);
        // The prompt is filled with the folder's name through the format string.
        mDialogtxt.setText(String.format(getString(R.string.dialog_delete_msg),mWebPath.getName()));

        /**
         * workflow
         * 1. Get list of descendants of this folder (including itself)
         * 2. Sort it from leaf to root based on sync_pid
         * 3. Submit delete requests for each level
         * 4. Submit next level request in order after previous level requests completes.
         * 5. After last request completes, dialog exits and UI gets updated
         */
        final DisableHiddenShareTask disableHiddenTask = new DisableHiddenShareTask(mWebPath.getSyncId());
        disableHiddenTask.listener = this;

        //make alert dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.button_delete)));

        // The buttons get null listeners here and real ones after show(). AlertDialog only creates
        // its buttons when shown, and a listener set directly on a button keeps the dialog open on
        // click instead of dismissing it.
        builder.setPositiveButton(R.string.button_delete, null)
                .setNegativeButton(R.string.button_cancel, null);
        builder.setView(folderdeleteView);

        final AlertDialog dialog = builder.create();
        dialog.show();

        //get positive button from AlertDialog
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(positiveButton == null) {
            // Error we can't get dialog ability to handle actions
            Toast.makeText(getContext(),
                    R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //hide alert dialog contents and show progress spinner;
                    if (isAdded()) {
                        // Marks the deletion as started, so onSaveInstanceState records it and a
                        // recreated dialog resumes it.
                        inProgress=1;
                        SyncApplication.logwrite(TAG,"started folder delete progress");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                folderdeleteView.findViewById(R.id.folderdelete_spinner).setVisibility(View.VISIBLE);
                                folderdeleteView.findViewById(R.id.dialog_folderdelete_prompt).setVisibility(View.GONE);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                        });
                    }
                    // Kept in mFolderTree for the offline cleanup that runs after the last level.
                    FolderTree folderTree = new FolderTree(mWebPath.getSyncId());
                    mFolderTree=folderTree;
                    try {
                        JSONArray objectArray = new JSONArray();
                        //1. get descendant list
                        JSONObject response = NativeApi.dumpdir(mWebPath.getSyncId(),"1");
                        Log.d(TAG,response.toString());
                        JSONObject output = response.getJSONObject("out");
                        JSONObject sync_ids = output.getJSONObject("sync_ids");
                        JSONObject share = getObjectWrapper(response.getJSONObject("out"), "share");
                        boolean isShare = share.has("share_id");
                        // Each value under sync_ids is one folder entry. Keys are ignored; only
                        // each entry's sync_id and sync_pid matter for sorting.
                        Iterator<String> keys = sync_ids.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            objectArray.put(sync_ids.getJSONObject(key));
                        }
                        //1.1 sort it based on level from bottom to top
                        ArrayList<Long> parentId  = new ArrayList<>();
                        parentId.add(mWebPath.getSyncId());
                        ArrayList<ArrayList<Long>> sortedDescendants = new ArrayList<>();
                        sortedDescendants.add(parentId);
                        ArrayList<ArrayList<Long>> sortOrder = sortDeleteFolder(objectArray, 0,parentId, sortedDescendants) ;
                        Log.d(TAG,String.valueOf(sortOrder));
                        mdeleteOrder= sortOrder;
                        mCurrentTotalCompleted=new AtomicInteger(0);
                        // Counts folders across all levels, root included, as the denominator of
                        // the progress percentage.
                        mCurrentTotalCount=new AtomicInteger(totalCount(mdeleteOrder));
                        //2. disablehiddenShare
                        if (mWebPath.isHiddenShare()) {
                            // The hidden share is disabled first, and disableShareCompleted starts
                            // deleteFolder(0) on success. The size limit below is not checked on
                            // this path.
                            disableHiddenTask.executeOnExecutor(mExecutorService);
                        } else {
                            //check whether this is a large folder
                            if (mCurrentTotalCount.get() > 600){
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSpinnerView.setVisibility(View.GONE);
                                            mDialogtxt.setVisibility(View.VISIBLE);
                                            mDialogtxt.setText(R.string.feedback_folder_delete_too_large);
                                            nagButton.setText(R.string.button_close);
                                        }
                                    });
                                }
                            } else {
                                deleteFolder(0);
                            }
                        }

                    } catch (JSONException je) {
                        SentryLogcatAdapter.e(TAG, "BatchDumpDir failed to get folder information.");

                        getActivity().runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                mSpinnerView.setVisibility(View.GONE);
                                mDialogtxt.setVisibility(View.VISIBLE);
                                mDialogtxt.setText(R.string.feedback_folder_delete_failed);
                                nagButton.setText(R.string.button_close);
                            }
                        });
                    }

                }
            });
        }

         // Fetched after show() for the same reason as the positive button. Error screens relabel
         // it Close, and clicking it cancels the dialog.
         nagButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(nagButton == null) {
            // Error we can't get dialog ability to handle actions
            Toast.makeText(getContext(),
                    R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            nagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        // Touching outside must not close the dialog while deletion runs behind it.
        dialog.setCanceledOnTouchOutside(false);
        if (savedInstanceState !=null) {
            inProgress = savedInstanceState.getInt(STATE_PARAM2);
            // Rotation during a delete: only the total count and the flag were saved, so the tree
            // is fetched and sorted again.
            if (inProgress==1) {
                try {
                    int totalCount = savedInstanceState.getInt(STATE_PARAM1);
                    Log.d(TAG, "Dialog recreated by rotating");
                    //recalculate delete work
                    folderdeleteView.findViewById(R.id.folderdelete_spinner).setVisibility(View.VISIBLE);
                    folderdeleteView.findViewById(R.id.dialog_folderdelete_prompt).setVisibility(View.GONE);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    ArrayList<Long> parentId;
                    ArrayList<ArrayList<Long>> sortedDescendants;
                    JSONArray objectArray = new JSONArray();
                    JSONObject response = NativeApi.dumpdir(mWebPath.getSyncId(), "1");
                    Log.d(TAG,response.toString());
                    JSONObject output = response.getJSONObject("out");
                    JSONObject sync_ids = output.getJSONObject("sync_ids");
                    JSONObject share = getObjectWrapper(response.getJSONObject("out"), "share");
                    boolean isShare = share.has("share_id");
                    Iterator<String> keys = sync_ids.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        objectArray.put(sync_ids.getJSONObject(key));
                    }
                    //sort it based on level from bottom to top
                    parentId = new ArrayList<>();
                    parentId.add(mWebPath.getSyncId());
                    sortedDescendants = new ArrayList<ArrayList<Long>>();
                    sortedDescendants.add(parentId);
                    ArrayList<ArrayList<Long>> sortOrder = sortDeleteFolder(objectArray, 0, parentId, sortedDescendants);
                    Log.d(TAG, String.valueOf(sortOrder));
                    mdeleteOrder = sortOrder;
                    // Fewer folders now than saved means some were deleted before rotation. With a
                    // saved 50 and 30 left, the total stays 50 and completed starts at 20, so
                    // progress resumes at 40% instead of 0%.
                    if (totalCount > totalCount(mdeleteOrder)) {
                        Log.d(TAG, "old total " + totalCount + "   new total " + totalCount(mdeleteOrder));
                        mCurrentTotalCount = new AtomicInteger(totalCount);
                        mCurrentTotalCompleted = new AtomicInteger(totalCount - totalCount(mdeleteOrder));

                    } else {
                        mCurrentTotalCompleted = new AtomicInteger(0);
                        mCurrentTotalCount = new AtomicInteger(totalCount(mdeleteOrder));
                    }
                    // Same 600 limit as on the first click, skipped for hidden shares. On this
                    // path deleteFolder(0) is called directly, also for hidden shares.
                    if (!mWebPath.isHiddenShare() && mCurrentTotalCount.get() > 600) {
                        showError(getString(R.string.feedback_folder_delete_too_large));
                    } else {
                        deleteFolder(0);
                    }
                }catch (JSONException je)
                {
                    SyncApplication.logwrite(TAG,"recreating dialog failed");
                }
            }
        }
        // Kept so folderDeleteCompleted can check whether this dialog is still showing.
        mDialog = dialog;
        return dialog;
    }

    /**
     * Replaces the spinner with the message and relabels the negative button Close. It does
     * nothing once the fragment is detached.
     */
    private void showError(final String msg)
    {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSpinnerView.setVisibility(View.GONE);
                    mDialogtxt.setVisibility(View.VISIBLE);
                    mDialogtxt.setText(msg);
                    nagButton.setText(R.string.button_close);
                }
            });
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG,"Going to save dialog state");
        // The total is saved only while deleting; otherwise 0 is stored next to the flag.
        if (inProgress ==1) {
            outState.putInt(STATE_PARAM1, mCurrentTotalCount.get());
            outState.putInt(STATE_PARAM2,inProgress);
        }else {
            outState.putInt(STATE_PARAM1,0);
            outState.putInt(STATE_PARAM2,inProgress);
        }
    }

    /**
     * Starts level deleteindex of mdeleteOrder, or finishes when the index is past the last level.
     * folderDeleteCompleted calls back here with the next index once the level's completed count
     * reaches its submitted count.
     */
    private void deleteFolder(int deleteindex) {
        ArrayList<Long> deletelist;
        final ArrayList<ArrayList<Long>> finalOrder = mdeleteOrder;
        // Count and size are read from the folder's offline manager before its offline state is
        // unset, then subtracted from the parent's manager when the parent has one.
        if (deleteindex >= finalOrder.size()){
            Log.d(TAG,"all jobs completed");
            FolderOfflineManager folderOfflineManager = FolderOfflineManagerFactory.getInstance()
                    .getFolderOfflineManager(mWebPath.getSyncId());
            long count = folderOfflineManager.existingCount();
            long size = folderOfflineManager.getSize();
            FolderOfflineManagerFactory.getInstance().unsetFolderOffline(mFolderTree);
            FolderOfflineManager parentFom = FolderOfflineManagerFactory.getInstance()
                    .getFolderOfflineManager(mWebPath.getPid());
            if (parentFom != null) {
                parentFom.updateCountSize(-count, -size);
            }
            // The dialog is dismissed before the listener is told, with result 1.
            dismiss();
            listener.folderTaskCompleted(1,"folderdelete");
            return;
        }
        else {
            Log.d(TAG,String.valueOf(finalOrder));
            deletelist= finalOrder.get(deleteindex);
            mCurrentGroupIndex = new AtomicInteger(deleteindex);
            mCurrentGroupCount=new AtomicInteger(0);
            mCurrentGroupCompleted= new AtomicInteger(0);
        }
        // One FolderDeleteTask per sync id of this level, all running in parallel on the pool. The
        // group count grows with each submission, and folderDeleteCompleted compares against it.
        for(Long sync_id: deletelist) {
            mCurrentGroupCount.incrementAndGet();
            new FolderDeleteTask().setonCompleteListener(this)
                    .executeOnExecutor(mExecutorService,sync_id.toString());
        }
    }

    /**
     * Sums the sizes of all levels: the number of folders to delete, root included.
     */
    private int totalCount(final ArrayList<ArrayList<Long>> deleteOrder)
    {
        ArrayList<ArrayList<Long>> temp = deleteOrder;
        int count=0;
        for( ArrayList<Long> i: temp)
        {
            count +=i.size();
        }
        return count;
    }


    /**
     * Breadth-first grouping. Each call takes level currentLevel of sortedfolders, collects every
     * entry whose sync_pid is in that level and whose sync_id is not yet in parentNodes, and
     * appends them as the next level. Example: root 10, with 11 and 12 under 10 and 13 under 11,
     * gives [[10],[11,12]] and then [[10],[11,12],[13]]. Level 2 finds no children, so the call at
     * level 3 returns [[13],[11,12],[10]].
     */
    private ArrayList<ArrayList<Long>> sortDeleteFolder(JSONArray inputSyncArray, int currentLevel, ArrayList<Long> parentNodes, ArrayList<ArrayList<Long>> sortedfolders) {
        //if we finished processing
        if (currentLevel >= parentNodes.size() || currentLevel >= sortedfolders.size() ) {
            //we are done. reverse and return
            ArrayList<ArrayList<Long>> deletefolders = new ArrayList<>(sortedfolders); //copy list
            Collections.reverse(deletefolders);
            return deletefolders;
        }
        ArrayList<Long> parentList = sortedfolders.get(currentLevel);
        // Copies keep the caller's lists unchanged. parentNodes holds every id already placed, so
        // a repeated id, or the root listed again, is never added a second time.
        final ArrayList<Long> newparentNodes = new ArrayList<>(parentNodes); //copy list
        ArrayList<ArrayList<Long>> deletefolders = new ArrayList<>(sortedfolders); //copy list
        //next level list
        ArrayList<Long> childList= new ArrayList<>();
        for (int i = 0; i < inputSyncArray.length(); ++i) {
            try {
                JSONObject folder = inputSyncArray.getJSONObject(i);
                long sync_pid = folder.getLong("sync_pid");
                long sync_id = folder.getLong("sync_id");
                if (parentList.contains(sync_pid) && !newparentNodes.contains(sync_id)) {
                    newparentNodes.add(sync_id);
                    childList.add(sync_id);
                }
            } catch (JSONException je) {
                SentryLogcatAdapter.e(TAG, "Failed to sort deleteFolder");
                // Any unreadable entry makes the whole sort return null rather than a partial
                // order.
                return null;
            }
        }
        // An empty child list is not appended, so the next call ends the recursion.
        if (childList.size() >0){
            deletefolders.add(childList);
        }
        return sortDeleteFolder(inputSyncArray, currentLevel+1, newparentNodes,deletefolders);
    }

    @Override
    public void disableShareCompleted(boolean result) {
        SyncApplication.logwrite(TAG,"share disable completed "+result);
        //delete folder and notify back to UI
        if (result) {
            deleteFolder(0);
        } else {
            folderDeleteCompleted(0);
        }
    }

    @Override
    public void folderDeleteCompleted(int result) {
        if(result == 0) {
            SentryLogcatAdapter.e(TAG,"Folder delete failed.");
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSpinnerView.setVisibility(View.GONE);
                        mDialogtxt.setVisibility(View.VISIBLE);
                        mDialogtxt.setText(R.string.feedback_folder_delete_failed);
                        nagButton.setText(R.string.button_close);
                    }
                });
            }
        } else {
            // An old instance whose dialog is gone after rotation stops counting; the recreated
            // dialog runs its own chain from level 0.
            if (!mDialog.isShowing()) {
                SyncApplication.logwrite(TAG,"dialog is dismissed, or user rotates the screen.");
                return;
            }
            mCurrentTotalCompleted.incrementAndGet();
            mCurrentGroupCompleted.incrementAndGet();
            Log.d(TAG, "group index" + mCurrentGroupIndex.get() + " group completed " + mCurrentGroupCompleted + " group total " + mCurrentGroupCount);
            if (mProgressTxt != null && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The percentage is truncated to an int: 3 of 8 done shows 37%.
                        mProgressTxt.setText("Processing " + (int)((mCurrentTotalCompleted.get()/(float)mCurrentTotalCount.get()*100)) + "% ...");
                    }
                });
            }
            // Only the completion that makes the completed count equal the submitted count starts
            // the next level.
            if (mCurrentGroupCompleted.get() == mCurrentGroupCount.get()) {
                int nextindex = mCurrentGroupIndex.incrementAndGet();
                //submit next level deletion
                deleteFolder(nextindex);
            }
        }

    }

    /**
     * Receives 1 and "folderdelete" once every level is deleted.
     */
    public interface DialogFolderTaskCompleteListener {
        void folderTaskCompleted(int result, String msg);
    }
}
