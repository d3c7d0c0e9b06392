/*
 * Shows a form for creating a share of the WebPath passed in EXTRA_WEBPATH: a ShareCreateFragment
 * built from it fills share_content, the cancel button and the toolbar up arrow go back, and the
 * create button calls sharecreate on the fragment when it implements ShareCreate. The window's
 * screen-capture protection follows the passcode setting on create and again on pause.
 */
package com.dalvetec.mobileapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.fragments.ShareCreateFragment;
import com.dalvetec.mobileapp.models.WebPath;

public class ShareCreateActivity extends BaseActivity {
    public static final String EXTRA_WEBPATH = "webpath";

    private Fragment mformFragment;
    private WebPath mWebpath;

    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_share_create);

        // Assumes the theme supplies an action bar; the up arrow shown here is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Null if the extra is missing, and passed to the fragment as is.
        mWebpath = intent.getParcelableExtra(EXTRA_WEBPATH);

        mformFragment = ShareCreateFragment.newInstance(mWebpath);
        // commitAllowingStateLoss permits the commit after state is saved; every onCreate,
        // including recreation, replaces the frame with a new fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.share_content, mformFragment)
                .commitAllowingStateLoss();

        Button btn = findViewById(R.id.share_cancel);
        // Each button is wired only if the inflated layout contains it.
        if (btn != null) {
            btn.setOnClickListener(mDoneOnClick);
            btn.setTextColor(Color.WHITE);
        }

        btn = findViewById(R.id.share_create);
        if (btn != null) {
            btn.setOnClickListener(mCreateOnClick);
        }

    }

    /**
     * Cancel only goes back; nothing is sent to the form.
     */
    private View.OnClickListener mDoneOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener mCreateOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mformFragment != null) {
                // The form fragment decides what creating means; if it does not implement
                // ShareCreate, the button does nothing.
                if (mformFragment instanceof ShareCreate) {
                    ((ShareCreate) mformFragment).sharecreate();
                }
            }

        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onoptionsitemselected");

        // The up arrow behaves like back, returning to whatever started this activity rather than
        // to a declared parent.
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
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    /**
     * Implemented by the form that creates a new share
     */
    public interface ShareCreate {
        /**
         * Called with no arguments from the create button, so the implementer must work from its
         * own form state.
         */
        void sharecreate();
    }
}
