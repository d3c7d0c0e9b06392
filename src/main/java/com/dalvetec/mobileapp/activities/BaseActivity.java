package com.dalvetec.mobileapp.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetec.mobileapp.utils.Utils;

/**
 * Checks account suspension each time a subclass activity resumes, as BaseFragment does for
 * fragments.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        Utils.isAccountSuspended(this);
    }

}
