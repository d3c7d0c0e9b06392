/*
 * Lets the user walk the Sync folder tree and pick the camera upload destination. Each level is a
 * new instance whose pid argument names the folder it lists. The first level has no arguments and
 * lists the root from the current user configuration. Folder taps push a child level that receives
 * the home identifier and the listener. Save here and Cancel both pop inclusively to that
 * identifier, so the whole chain of levels closes at once.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.adapters.CopytoAdapter;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Utils;

import org.json.JSONException;

/**
 * The folder picker for camera uploads: it starts at the Sync root and opens one level per folder
 * tap. "Save here" hands the folder to the listener (or, with none, sets it as the camera upload
 * folder itself) and pops back to the home identifier (the entry that opened the picker).
 */
public class ChooseCameraUploadFragment extends BaseFragment implements AdapterClickListener {
    private static final String ARG_PID = "pid";
    private String TAG = getClass().getSimpleName();

    private long mSyncPid;
    /**
     * Back-stack identifier of the entry that opened the picker; it is 0 unless set and is copied
     * into each child level.
     */
    private int homeFragmentIdentifier;
    private CopytoAdapter mAdapter;
    /**
     * Kept only in this field, not in the arguments, so it reaches child levels only through the
     * direct assignment in itemClicked.
     */
    private OnCameraFolderSelectionListener mListener;

    public interface OnCameraFolderSelectionListener {
        void onFolderSelection(long parentSyncId, String selectedFolderTitle);
    }

    /**
     * Built with no arguments, so onCreate lists the root.
     */
    public static ChooseCameraUploadFragment newInstance() {
        return new ChooseCameraUploadFragment();
    }

    public void setHomeFragmentIdentifier(int identifier) {
        homeFragmentIdentifier = identifier;
    }

    /** The fragment that gets the selection; one that is no listener is ignored. */
    public void onAttachToParentFragment(Fragment fragment) {
        try {
            // The cast decides: a fragment that is not a listener leaves mListener unchanged, and
            // the mismatch is only logged.
            mListener = (OnCameraFolderSelectionListener) fragment;
        } catch (ClassCastException e) {
            Log.d(TAG, "Parent fragment is not a folder selection listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the pid is the root sync id from the user configuration at creation
        // time.
        mSyncPid = getArguments() != null ? getArguments().getLong(ARG_PID) : UserConf.getLatestInstance().getRootSyncId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_copyto_list, container, false);
        int order = Utils.getOrderFlag(getContext());
        try {
            // The native listing is preloaded before the adapter is built. A failure is only
            // logged, and the adapter is still created.
            NativeApi.preloadListing(mSyncPid, 0, order);
        } catch (JSONException e) {
            SyncApplication.log(TAG, "preloadListing failed", e);
        }
        // Same adapter arguments as the share picker except the fifth, which is 0 here and 1
        // there; only the pid changes from level to level.
        mAdapter = new CopytoAdapter(getContext(), mSyncPid, 0, order, 0, false, this);
        RecyclerView list = view.findViewById(R.id.copytolist);
        list.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        list.setAdapter(mAdapter);

        Button here = view.findViewById(R.id.copyhere);
        here.setText(R.string.filelist_savehere_title);
        here.setOnClickListener(v -> {
            // The name comes from the adapter's current folder, the one this level lists.
            String title = mAdapter.getCwd().getName();
            // The inclusive pop removes the home entry as well, closing every picker level in one
            // step.
            getParentFragmentManager().popBackStack(homeFragmentIdentifier, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Either the listener gets both the folder id and its title and nothing is stored
            // here, or, with no listener, only the title is stored through setCameraUploadName.
            if (mListener != null) mListener.onFolderSelection(mSyncPid, title);
            else NativeApi.setCameraUploadName(title);
        });
        // Cancel pops the same way without choosing a folder.
        view.findViewById(R.id.cancelcopy).setOnClickListener(v ->
                getParentFragmentManager().popBackStack(homeFragmentIdentifier, FragmentManager.POP_BACK_STACK_INCLUSIVE));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the bar shows the picker title again after returning from another
        // entry.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.pref_app_cameraupload_choosefolder_title);
    }

    @Override
    public void itemClicked(View v, int position) {
        WebPath folder = mAdapter.getItem(position);
        // Files cannot be opened as a level; tapping one does nothing.
        if (folder.isFile()) return;
        ChooseCameraUploadFragment fragment = newInstance();
        Bundle args = new Bundle();
        // The child's pid is the tapped folder, so the child lists that folder's contents.
        args.putLong(ARG_PID, folder.getSyncId());
        fragment.setArguments(args);
        fragment.setHomeFragmentIdentifier(homeFragmentIdentifier);
        // The listener is copied directly because it lives only in this field.
        fragment.mListener = mListener;
        // Each level replaces this one in the same container and is added to the back stack, so
        // Back goes up one level. Every level uses the same tag.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(getId(), fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }
}
