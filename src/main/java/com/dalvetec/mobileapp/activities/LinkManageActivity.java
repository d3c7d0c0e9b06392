package com.dalvetec.mobileapp.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeStatusCallback;
import com.dalvetec.mobileapp.fragments.LinkManageFragment;
import com.dalvetec.mobileapp.interfaces.AutoSaveListener;
import com.dalvetec.mobileapp.interfaces.PathItem;
import com.dalvetec.mobileapp.models.LinkItem;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the link of the item in the "webpath" extra (a WebPath or a LinkListItem) and hosts its
 * LinkManageFragment, a framework fragment. Save and Back save the fragment's changes; autosave shows its
 * state in autosave_status. A link that cannot be fetched closes the screen.
 */
public class LinkManageActivity extends BaseActivity implements AutoSaveListener {

    public interface LinkManageActions {
        boolean isDirty();

        void saveLinkSettings();
    }

    private String TAG = getClass().getSimpleName();
    private LinkManageActions mActions;
    private TextView mAutosaveStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecureFlag();
        setContentView(R.layout.activity_link_manage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mAutosaveStatus = findViewById(R.id.autosave_status);
        findViewById(R.id.link_save_settings).setOnClickListener(v -> {
            if (mActions != null) mActions.saveLinkSettings();
        });

        PathItem item = getIntent().getParcelableExtra("webpath");
        try {
            NativeApi.upstreamAPI("linkget", new JSONObject().put("sync_id", item.getSyncId()), new LinkGetCallback(item));
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSON Exception for linkget", e);
        }
    }

    private class LinkGetCallback extends NativeStatusCallback {
        private final PathItem mItem;

        LinkGetCallback(PathItem item) {
            super(LinkManageActivity.this);
            mItem = item;
        }

        @Override
        protected void onStart(JSONObject res) {}

        @Override
        protected void onProgress(JSONObject res) {}

        @Override
        protected void onEnd(JSONObject res) throws JSONException {
            JSONObject cmdout = res.optJSONObject("cmdout");
            if (cmdout == null || cmdout.optInt("success") != 1) {
                onError(cmdout == null ? res : cmdout);
            } else if (!isFinishing()) {
                LinkManageFragment fragment = LinkManageFragment.newInstance(new LinkItem(cmdout), mItem);
                mActions = fragment;
                getFragmentManager().beginTransaction().replace(R.id.link_manage_content, fragment).commitAllowingStateLoss();
            }
        }

        @Override
        protected void renderErrMsg(String message) {
            super.renderErrMsg(message);
            finish();
        }
    }

    @Override
    public void onAutoSaveStart() {
        mAutosaveStatus.setText(R.string.button_link_auto_save);
    }

    @Override
    public void onAutoSaveCompleted() {
        runOnUiThread(() -> mAutosaveStatus.setText(R.string.pref_link_settings_saved));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mActions == null || !mActions.isDirty()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_link_settings_save_prompt)
                .setPositiveButton(R.string.button_link_save, (dialog, which) -> {
                    mActions.saveLinkSettings();
                    finish();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> finish())
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setSecureFlag();
    }

    // While a passcode is set, FLAG_SECURE keeps the window out of screenshots and the recents
    // thumbnail.
    private void setSecureFlag() {
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
