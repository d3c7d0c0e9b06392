/*
 * Lists the contents of a public-link folder in a RecyclerView backed by PublinkAdapter, and
 * handles opening subfolders and downloading files. newInstance stores the link id, link password
 * and sync id as arguments. onCreate reads them back, and the adapter built in onViewCreated
 * receives them. Tapping a folder pushes a new instance of this fragment for that folder's sync
 * id. Tapping a file sends a path-data request through NativeApi; the PublinkListCallback answer
 * arrives in pathdatainfo, which starts a PublinkDownloadTask that reports to the adapter. The
 * listener callbacks set the upload button's visibility, store the share key that downloads need
 * and stop the refresh spinner.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.PublinkDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.adapters.PublinkAdapter;
import com.dalvetec.mobileapp.callbacks.PublinkListCallback;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.PublinkItem;
import com.dalvetec.mobileapp.utils.FileUtils;

import java.io.UnsupportedEncodingException;
import java.time.LocalTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublinkFragment extends Fragment implements AdapterClickListener,
    PublinkAdapter.getPublinkListener, PublinkListCallback.PublinkListener {
    private String TAG = this.getClass().getSimpleName();
    static final String ARG_LINKID = "param1";
    static final String ARG_PASSWRD = "param2";
    static final String ARG_SYNCID = "param3";
    /**
     * Sync id of the folder this fragment shows. It stays 0 when the fragment was created without
     * arguments.
     */
    protected long msyncid = 0;
    protected String mLinkPWD;
    protected String mUserPWD;
    protected String mLinkid;
    /**
     * Base64 share key handed to every PublinkDownloadTask. It is empty until
     * finishRefreshingPublink stores one.
     */
    protected String msharekeyb64 = "";
    /**
     * Last status received by updatePublinkSettings. onResume uses it to restore the FAB: a
     * positive value makes it visible, anything else hides it.
     */
    private int mUploadstatus = 0;
    RecyclerView.AdapterDataObserver mAdapterDataObserver = new FileSetChanged();
    private RecyclerView.LayoutManager mLayoutManager;
    PublinkAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ActionBar mActionBar;
    private SwipeRefreshLayout mSwipeContainer;
    private FloatingActionButton mfab;

    /**
     * Values travel in the arguments Bundle rather than in fields, so a fragment re-created by the
     * framework still finds them in onCreate.
     */
    public static PublinkFragment newInstance(String linkid, String linkpwd, long syncid) {
        PublinkFragment fragment = new PublinkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LINKID, linkid);
        args.putString(ARG_PASSWRD, linkpwd);
        args.putLong(ARG_SYNCID, syncid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLinkid = getArguments().getString(ARG_LINKID);
            mLinkPWD = getArguments().getString(ARG_PASSWRD);
            msyncid = getArguments().getLong(ARG_SYNCID);
        }
        // The FAB belongs to the host activity, so it is hidden here until updatePublinkSettings
        // reports a positive upload status.
        mfab =  getActivity().findViewById((R.id.fab));
        if (mfab != null) {
            mfab.setVisibility(View.GONE);
        }
    }
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
            R.layout.fragment_files_list, container, false);
        mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        mSwipeContainer = view.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(mRefreshListener);
        mSwipeContainer.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume FilesFragment updateView ");
        // Looks the FAB up again and restores it from mUploadstatus. Returning to this folder from
        // a pushed subfolder therefore shows this folder's last reported status, not the
        // subfolder's.
        mfab =  getActivity().findViewById((R.id.fab));
        if (mfab != null) {
            mfab.setVisibility(mUploadstatus > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mAdapter = getAdapter();
        // The spinner stays on until finishRefreshingPublink turns it off.
        mSwipeContainer.setRefreshing(true);
        mRecyclerView = view.findViewById(R.id.pathlist);
        mRecyclerView.setAdapter(mAdapter);

        if (mActionBar != null) {
            // The page title comes from the adapter, which was built from the link id and sync id.
            mActionBar.setTitle(mAdapter.getPageTitle());
        }
    }
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshList();
        }
    };
    /**
     * Does nothing before onViewCreated has created the adapter. Otherwise it asks the adapter to
     * reload the link info for this folder's sync id.
     */
    private void refreshList(){
        if (mAdapter != null) {
            mAdapter.requestLinkinfo(msyncid);
        }
    }

    /**
     * Assigns mAdapter as a side effect as well as returning it. The data observer is registered
     * here, so every adapter this fragment builds gets reset on full data changes.
     */
    private PublinkAdapter getAdapter(){
        mAdapter = new PublinkAdapter(getContext(), mLinkid,
            mLinkPWD, msyncid, this);
        // set fragment for callback
        mAdapter.setFragment(this);
        // keep references stable
        mAdapter.setHasStableIds(true);
        // set listener for dataset updates
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        return mAdapter;
    }

    @Override
    public void itemClicked(View view, int position) {
        PublinkItem item = mAdapter.getItem(position);
        // Items flagged as files start a download; every other item is treated as a folder and
        // opened in a new fragment.
        if (item.isIs_file()) {
            SyncApplication.logwrite(TAG, "click on file" + item.getFilename());
            requestPathData(item);
        } else {
            // The new fragment shares this link's id and password and only changes the sync id. It
            // is added to the back stack so that Back returns to this folder.
            PublinkFragment fragment = PublinkFragment.newInstance(
                mLinkid, mLinkPWD, item.getSyncid());
            getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit,
                    R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(R.id.content_frame, fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
        }
    }

    /**
     * Builds the request as {"pathitems":[{...}], "api_version":2} with a single path item for the
     * tapped file. user_id is sent as 0, and the link id goes in as link_cachekey. A JSON or
     * encoding failure ends the method without sending anything.
     */
    private void requestPathData(PublinkItem item) {
        try {
            JSONArray pathitems = new JSONArray();
            JSONObject pathitem = new JSONObject();
            pathitem.put("share_id", item.getShare_id());
            pathitem.put("blob_id", item.getBlob_id());
            pathitem.put("sync_id", item.getSyncid());
            pathitem.put("link_cachekey", mLinkid);
            pathitem.put("size", item.getSize());
            pathitem.put("user_id", 0);
            // current time
            pathitem.put("servtime", LocalTime.now());
            String filext = FileUtils.getExtensionFromString(item.getFilename());
            byte[] extbyte = filext.getBytes("UTF-8");
            // The extension is sent as Base64 of its UTF-8 bytes. For example, "jpg" becomes
            // "anBn" followed by a newline, because Base64.DEFAULT adds a line terminator.
            pathitem.put("ext", Base64.encodeToString(extbyte, Base64.DEFAULT));
            pathitems.put(pathitem);
            JSONObject jsonreq = new JSONObject();  // complete request
            jsonreq.put("pathitems", pathitems);
            jsonreq.put("api_version", 2);
            NativeApi.publinkpathdata(jsonreq,
                new PublinkListCallback(getContext(), this, item));
        } catch (JSONException | UnsupportedEncodingException e) {
        }

    }
    @Override
    public void updatePublinkSettings(int status) {
        // Stored so that onResume can reapply the status after the fragment comes back into view.
        mUploadstatus = status;
        if (mfab != null) {
            mfab.setVisibility(status > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void finishRefreshingPublink(String sharekey) {
        // This key is read by pathdatainfo, so downloads started before the first refresh finishes
        // carry the empty default.
        msharekeyb64 = sharekey;
        mSwipeContainer.setRefreshing(false);
    }

    @Override
    public void updatePublinklist(JSONObject resp) {
        // Only an error_msg field is acted on. The toast is skipped when the fragment is no longer
        // attached to a context.
        if (resp.has("error_msg")) {
            try {
                String message = resp.getString("error_msg");
                if (getContext() != null){
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.d(TAG, "Failed to get error_msg");
            }
        }
     }

    @Override
    public void pathdatainfo(JSONObject info, PublinkItem item) {
        SyncApplication.logwrite(TAG, "pathdata get info ");
        try {
            // Expects info.datakeys to hold one object per sync id, keyed by the id as a string:
            // for sync id 42, the encrypted data key is read from datakeys["42"].enc_data_key. A
            // missing datakeys, sharekeys or key entry throws, and in that case no download
            // starts.
            JSONObject datakeysub = info.getJSONObject("datakeys");
            info.getJSONObject("sharekeys");
            String datakey = datakeysub.getJSONObject(String.valueOf(item.getSyncid()))
                .getString("enc_data_key");
            String downloadurl = mAdapter.getDownloadURL();
            PublinkDownloadTask task = new PublinkDownloadTask(item, datakey, downloadurl,
                msharekeyb64);
            // The adapter receives the task's results, and it also supplies the download URL.
            task.listener = mAdapter;
            task.execute();
        } catch (JSONException e) {
        }

    }
    // reset the adapter when the dataset changes
    private class FileSetChanged extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            if (mAdapter != null) {
                mAdapter.reset();
            }
        }
    }
}
