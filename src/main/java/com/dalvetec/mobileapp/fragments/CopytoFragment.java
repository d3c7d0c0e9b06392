/*
 * Picks the target folder for copying or moving a list of items, then opens the matching dialog.
 * Each level is a new instance whose arguments carry pid, the items and the move flag; the home
 * identifier and both completion listeners are passed on by setters. At pid -1 nothing is
 * preloaded and the confirm button is disabled. copyHere rejects a target that is already some
 * item's parent. It then chooses among the copy, file move, cloud-files folder move and folder
 * move dialogs.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.adapters.CopytoAdapter;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCloudFilesFolderMovetoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCopytoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderDelete;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderMovetoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogMovetoFragment;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The destination picker for copy and move. It starts at the top level (pid -1: the Sync root and
 * the Vault), opens one level per folder tap, and hands the items and the chosen folder to the copy
 * or move dialog, which pops back to the home identifier (the entry that opened the picker).
 */
public class CopytoFragment extends BaseFragment implements AdapterClickListener {
    private static final String ARG_PID = "param1";
    private static final String ARG_ITEMS = "param2";
    private static final String ARG_MOVE = "param3";
    private String TAG = getClass().getSimpleName();

    private long mSyncPid;
    private ArrayList<WebPath> mItems;
    /**
     * false means copy; it is set once through newInstance and inherited by every level.
     */
    private boolean mMove;
    private int homeFragmentIdentifier;
    private CopytoAdapter mAdapter;
    /**
     * Completion listener for the copy, file move and folder move dialogs; it may be null.
     */
    private DialogFolderDelete.DialogFolderTaskCompleteListener mListener;
    /**
     * When set, a folder move uses the cloud-files dialog instead of the plain folder one.
     */
    private DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener mCloudFilesMoveListener;

    public static CopytoFragment newInstance(long pid, ArrayList<WebPath> items) {
        // The two-argument form always builds a copy picker.
        return newInstance(pid, items, false);
    }

    public static CopytoFragment newInstance(long pid, ArrayList<WebPath> items, boolean move) {
        CopytoFragment fragment = new CopytoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PID, pid);
        args.putParcelableArrayList(ARG_ITEMS, items);
        args.putBoolean(ARG_MOVE, move);
        fragment.setArguments(args);
        return fragment;
    }

    public void setHomeFragmentIdentifier(int identifier) {
        homeFragmentIdentifier = identifier;
    }

    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener) {
        mListener = listener;
    }

    public void setCloudFilesMoveListener(DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener listener) {
        mCloudFilesMoveListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncPid = getArguments().getLong(ARG_PID);
        // mItems must not be empty, since onCreateView and copyHere read element 0.
        mItems = getArguments().getParcelableArrayList(ARG_ITEMS);
        mMove = getArguments().getBoolean(ARG_MOVE);
    }

    /** Whether the items hold a folder (which cannot go into a share). */
    private boolean hasFolder() {
        // One folder anywhere in the list is enough; an empty list gives false.
        for (WebPath item : mItems) if (!item.isFile()) return true;
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_copyto_list, container, false);
        int order = Utils.getOrderFlag(getContext());
        // The top level (-1) is not a folder listing, so no preload is started for it.
        if (mSyncPid != -1) {
            try {
                NativeApi.preloadListing(mSyncPid, 0, order);
            } catch (JSONException e) {
                SyncApplication.log(TAG, "preloadListing failed", e);
            }
        }
        // The fifth argument is 1 when any item is a folder and 0 otherwise; mMove is passed
        // through as well.
        mAdapter = new CopytoAdapter(getContext(), mSyncPid, 0, order, hasFolder() ? 1 : 0, mMove, this);
        // Only the first item is checked: if it is a folder, it is handed to setFirstItem.
        if (!mItems.get(0).isFile()) mAdapter.setFirstItem(mItems.get(0));
        RecyclerView list = view.findViewById(R.id.copytolist);
        list.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        list.setAdapter(mAdapter);

        Button here = view.findViewById(R.id.copyhere);
        here.setText(mMove ? R.string.button_movehere : R.string.button_copytitle);
        // Disabled at the top level, which is not a folder the items can be placed in.
        here.setEnabled(mSyncPid != -1);
        here.setOnClickListener(v -> copyHere());
        view.findViewById(R.id.cancelcopy).setOnClickListener(v ->
                getParentFragmentManager().popBackStack(homeFragmentIdentifier, FragmentManager.POP_BACK_STACK_INCLUSIVE));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(mAdapter.getPageTitle());
        // The fab is looked up on the activity, not on this fragment, and hidden while picking.
        View fab = getActivity().findViewById(R.id.fab);
        if (fab != null) fab.setVisibility(View.GONE);
    }

    @Override
    public void itemClicked(View v, int position) {
        WebPath folder = mAdapter.getItem(position);
        // Files and the folders the items cannot go into are shown dimmed and take no tap.
        if (folder.isFile() || (hasFolder() && folder.getIconId() == R.drawable.mime_dir_share)) return;
        // Stops the picker from entering a folder that is itself being copied or moved, compared
        // by sync id with equals.
        for (WebPath item : mItems) if (item.getSyncId().equals(folder.getSyncId())) return;
        // The child keeps the same items and move flag; only pid changes.
        CopytoFragment fragment = newInstance(folder.getSyncId(), mItems, mMove);
        fragment.setHomeFragmentIdentifier(homeFragmentIdentifier);
        fragment.setonCompleteListener(mListener);
        fragment.setCloudFilesMoveListener(mCloudFilesMoveListener);
        // Unlike the other pickers, this replaces R.id.content_frame rather than its own container
        // id.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(R.id.content_frame, fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    private void copyHere() {
        for (WebPath item : mItems) {
            // Any item already in the target blocks the whole operation: e.g. two files from
            // folder 5 with target 5 show the same-location dialog and open no copy or move
            // dialog.
            if (item.getPid() == mSyncPid) {
                new AlertDialog.Builder(getContext()).setTitle(R.string.error_copy_same_location_title)
                        .setMessage(R.string.error_copy_same_location_msg)
                        .setNegativeButton(R.string.button_close, null).show();
                return;
            }
        }
        // The kind of move is decided by the first item only, so a mixed list that starts with a
        // file goes to the file move dialog.
        WebPath first = mItems.get(0);
        DialogFragment dialog;
        if (!mMove) {
            // Copy takes every item, whatever its kind.
            DialogCopytoFragment copy = DialogCopytoFragment.newInstance(mItems, mSyncPid, homeFragmentIdentifier);
            copy.setonCompleteListener(mListener);
            dialog = copy;
        } else if (first.isFile()) {
            DialogMovetoFragment move = DialogMovetoFragment.newInstance(mItems, mSyncPid, homeFragmentIdentifier);
            move.setonCompleteListener(mListener);
            dialog = move;
        } else if (mCloudFilesMoveListener != null) {
            // Both folder-move dialogs receive only the first item's sync id, not the whole list.
            DialogCloudFilesFolderMovetoFragment move = DialogCloudFilesFolderMovetoFragment.newInstance(first.getSyncId(), mSyncPid, homeFragmentIdentifier);
            move.setCloudFilesMoveListener(mCloudFilesMoveListener);
            dialog = move;
        } else {
            DialogFolderMovetoFragment move = DialogFolderMovetoFragment.newInstance(first.getSyncId(), mSyncPid, homeFragmentIdentifier);
            move.setonCompleteListener(mListener);
            dialog = move;
        }
        // Nothing is popped here; the picker stays open until the dialog acts.
        dialog.show(getParentFragmentManager(), "dialogcopyto");
    }
}
