package com.dalvetec.mobileapp.activities;

import android.os.Bundle;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.fragments.dialogs.DialogLogoutFragment;

/**
 * Screen shown when the account has been migrated or is migrating (Utils.isAccountSuspended). It
 * offers only logout, which ends at the web sign-in screen.
 */
public class AccountSuspendedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_suspended);
        findViewById(R.id.link_login).setOnClickListener(v ->
                DialogLogoutFragment.newInstance().show(getSupportFragmentManager(), "logout"));
    }
}
