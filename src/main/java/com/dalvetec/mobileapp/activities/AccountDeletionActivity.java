package com.dalvetec.mobileapp.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.fragments.AccountDeletionFragment;

/**
 * Host of the account deletion form (opened after the password is confirmed). Delete hands the
 * form to the fragment; Cancel closes the screen.
 */
public class AccountDeletionActivity extends BaseActivity {

    /**
     * Implemented by the form that deletes the account
     */
    public interface AccountDeleteInterface {
        void accountdelete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountdeletion);
        Fragment form = getSupportFragmentManager().findFragmentById(R.id.account_delete_content);
        if (form == null) {
            form = AccountDeletionFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.account_delete_content, form).commit();
        }
        final Fragment fragment = form;
        findViewById(R.id.account_delete_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.account_delete_start).setOnClickListener(v -> ((AccountDeleteInterface) fragment).accountdelete());
    }
}
