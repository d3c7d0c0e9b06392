package com.dalvetec.mobileapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalvetec.mobileapp.R;

/**
 * Screen shown while the account is on hold (Utils.isAccountSuspended). The account is settled on
 * the web, so the only action opens the account page in the browser.
 */
public class AccountHoldActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_hold);
        findViewById(R.id.btn_go_to_web).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_cp_account)))));
    }
}
