/*
 * Shows an incoming share request, the ShareItem from EXTRA_SHAREITEM, in a
 * ShareInvitationFragment placed in share_invitation_content. The accept and decline buttons in
 * the footer forward to the fragment's onAccept or onDecline when it implements ShareReqsActions,
 * and setFooterVisibility lets other code hide or show that footer. The up arrow goes back, and
 * screen-capture protection follows the passcode setting on create and on pause.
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
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.fragments.ShareInvitationFragment;
import com.dalvetec.mobileapp.models.ShareItem;

public class ShareInvitationActivity extends BaseActivity {
    public static final String EXTRA_SHAREITEM = "shareitem";
    private Fragment mformFragment;
    private ShareItem mShareitem;
    /**
     * Looked up at the end of onCreate; until then setFooterVisibility does nothing.
     */
    private LinearLayout mfooter;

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
        setContentView(R.layout.activity_share_invitation);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Null when the extra is missing; the fragment receives it as is.
        mShareitem = intent.getParcelableExtra(EXTRA_SHAREITEM);

        mformFragment = ShareInvitationFragment.newInstance(mShareitem);
        // commitAllowingStateLoss permits the commit even if state was saved; a new fragment
        // replaces the frame contents on every onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.share_invitation_content, mformFragment)
                .commitAllowingStateLoss();

        // Buttons are wired only when present in the layout; the decline button also gets white
        // text.
        Button btn = findViewById(R.id.share_reqs_accept);
        if (btn != null) {
            btn.setOnClickListener(mAcceptHandler);
        }
        btn = findViewById(R.id.share_reqs_decline);
        if (btn != null) {
            btn.setTextColor(Color.WHITE);
            btn.setOnClickListener(mDeclineHandler);
        }
        mfooter = findViewById(R.id.footer);
    }

    /**
     * Public so the hosted fragment or other code can toggle the footer; GONE frees the footer's
     * space instead of leaving a blank area.
     */
    public void setFooterVisibility(boolean visible) {
        if (mfooter != null) {
            mfooter.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Accept and decline pass no data, so the fragment acts on its own ShareItem; without
     * ShareReqsActions a click does nothing.
     */
    private View.OnClickListener mAcceptHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mformFragment != null) {
                if (mformFragment instanceof ShareReqsActions) {
                    ((ShareReqsActions) mformFragment).onAccept();
                }
            }
        }
    };

    private View.OnClickListener mDeclineHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mformFragment != null) {
                if (mformFragment instanceof ShareReqsActions) {
                    ((ShareReqsActions) mformFragment).onDecline();
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onoptionsitemselected");

        // The up arrow acts as back, returning to the activity that opened this one.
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
     * The form containing onAccept/onDecline actions for accepting or rejecting a new shareitem
     */
    public interface ShareReqsActions {
        /**
         * Called from the accept button with no arguments; the implementer works from its own
         * state.
         */
        void onAccept();

        /**
         * Called from the decline button in the same way as onAccept.
         */
        void onDecline();
    }
}
