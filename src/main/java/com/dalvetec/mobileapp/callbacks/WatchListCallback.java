/*
 * Passes counts of changes from native watch status events to a WatchListener. Both progress and
 * end events call updateView with the numchanges and thumbchanges fields, so the listener sees the
 * same shape mid-run and at the finish. onStart does nothing, and onError is not overridden.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchListCallback extends NativeStatusCallback {

    private final String TAG = getClass().getSimpleName();

    public interface WatchListener {
        void updateView(int res, int thumb_res);
    }

    private WatchListener mWatcher;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    public WatchListCallback(Context context, WatchListener watcher) {
        super(context);
        mWatcher = watcher;
    }

    @Override
    protected void onStart(JSONObject metadata) {}

    @Override
    protected void onProgress(JSONObject res) throws JSONException {
        mWatcher.updateView(res.getInt("numchanges"), res.getInt("thumbchanges"));
    }

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        mWatcher.updateView(res.getInt("numchanges"), res.getInt("thumbchanges"));
    }
}
