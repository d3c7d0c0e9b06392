package com.dalvetec.mobileapp.activities;

import android.os.Bundle;

import com.dalvetec.mobileapp.R;

/**
 * Screen shown while the account moves to another data centre (Utils.isAccountSuspended). Like
 * every BaseActivity it re-checks the status on resume; Utils does not restart the screen already
 * showing, so this cannot loop, and a change to another status screen still takes effect.
 */
public class MigrateDCActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migrate_dc);
    }
}
