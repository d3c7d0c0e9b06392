/*
 * Ties a native refresh operation to a SwipeRefreshLayout spinner: onStart shows it, and onEnd or
 * onError hides it. Only a successful end notifies the RefreshListener. An error instead shows a
 * message made of the refresh-init string plus the native error text, and only while mIsRendered
 * is false.
 */
package com.dalvetec.mobileapp.callbacks;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.R;

import org.json.JSONObject;

public class RefreshCallback extends NativeStatusCallback {

    private final String TAG = getClass().getSimpleName();

    public interface RefreshListener {
        public void refreshEnd();
    }

    private RefreshListener mListener;
    private SwipeRefreshLayout mSwipeRefresh;

    public RefreshCallback(Context ctx, RefreshListener listener, SwipeRefreshLayout swipeRefresh) {
        super(ctx);
        mListener = listener;
        mSwipeRefresh = swipeRefresh;
    }

    @Override
    protected void onStart(JSONObject metadata) {
        // start refresh indicator
        mSwipeRefresh.setRefreshing(true);
    }

    @Override
    protected void onProgress(JSONObject res) {
    }

    @Override
    protected void onEnd(JSONObject res) {
        // The spinner is stopped before the listener runs, so refreshEnd sees the layout already
        // idle.
        mSwipeRefresh.setRefreshing(false);
        mListener.refreshEnd();
    }

    @Override
    protected void onError(ErrCode errCode, String err) {
        mSwipeRefresh.setRefreshing(false);
        if (!mIsRendered) {
            renderErrMsg(mContext.getString(R.string.error_refresh_init) + err);
        }
    }
}
