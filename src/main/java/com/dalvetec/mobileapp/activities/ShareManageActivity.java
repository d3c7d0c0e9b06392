/*
 * Shows the share settings for one sync id in a ShareManageFragment placed in share_content, built
 * from the EXTRA_SYNCID and EXTRA_ISHIDDEN intent extras. The done button and the toolbar up arrow
 * both go back, and the activity sends nothing to the fragment after creating it. Screen-capture
 * protection follows the passcode setting on create and on pause.
 */
package com.dalvetec.mobileapp.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.fragments.ShareManageFragment;

public class ShareManageActivity extends BaseActivity {
    public static final String EXTRA_SYNCID = "syncid";
    public static final String EXTRA_ISHIDDEN = "hidden";

    private Fragment mformFragment;
    private long mSyncid;
    private LinearLayout mfooter;

    private String TAG = getClass().getSimpleName();
    private boolean mIsHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_share_manage);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing id becomes 0 and a missing hidden flag becomes false; neither is checked
        // before reaching the fragment.
        mSyncid = getIntent().getLongExtra(EXTRA_SYNCID, 0);
        mIsHidden = getIntent().getBooleanExtra(EXTRA_ISHIDDEN, false);

        mformFragment = ShareManageFragment.newInstance(mSyncid, mIsHidden);
        // commitAllowingStateLoss permits the commit after state is saved; each onCreate replaces
        // the frame with a new fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.share_content, mformFragment)
                .commitAllowingStateLoss();

        Button btn = findViewById(R.id.share_manage_done);
        // Wired only if the layout has the button; its white text is set in code.
        if (btn != null) {
            btn.setOnClickListener(mDoneOnClick);
            btn.setTextColor(Color.WHITE);
        }
    }

    /**
     * Done only navigates back and gives the fragment no signal, unlike the create and accept
     * buttons of the other share screens.
     */
    private View.OnClickListener mDoneOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onoptionsitemselected");

        // The up arrow is treated as back.
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "Home button is pressend");
            onBackPressed();
            return true;
        }
        Log.d(TAG, "Unknown menu item id clicked");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "on back pressed");
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Re-applied on pause so a passcode set in the meantime also guards the recent-apps
        // preview.
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
