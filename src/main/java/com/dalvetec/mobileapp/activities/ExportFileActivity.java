/*
 * Lets another app pick a synced file. ExportFileFragment lists files from the user's root sync
 * id, and menu items swap in the root or vault listing on the back stack. When a download dialog
 * reports success, the local file is wrapped in a FileProvider content URI and returned as the
 * activity result with read permission. An unreadable file returns RESULT_CANCELED instead.
 * Fragments read and write the current directory through the CwdHelper methods. If the app is not
 * provisioned, WebAuthInitialActivity is started.
 */
package com.dalvetec.mobileapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.ExportFileFragment;
import com.dalvetec.mobileapp.fragments.FilesFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;

import java.io.File;

public class ExportFileActivity extends BaseActivity implements FilesFragment.CwdHelper,
        DialogDownloadFragment.DialogDownloadListener {

    /**
     * This is null until a fragment calls setCwd.
     */
    private WebPath mCwd;
    private Fragment mFragment;
    private UserConf mUserConf;
    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_exportfile);
        Toolbar mToolBar = findViewById(R.id.exportfile_toolbar);
        setSupportActionBar(mToolBar);
        //Display a Home button on the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(R.string.subtitle_activity_export);
        }
        SyncApplication mApp = (SyncApplication) getApplication();
        mUserConf = UserConf.getLatestInstance();
        // The first fragment is not added to the back stack, so pressing back on it finishes the
        // activity. In the else branch this activity is not finished, so it stays under the auth
        // screen with an empty frame.
        if (mApp.isProvisioned() && mUserConf != null) {
            mFragment = ExportFileFragment.newInstance(mUserConf.getRootSyncId());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.exportfile_frame, mFragment, "current_fragment")
                    .commit();
        } else {
            Intent intent = new Intent(this, WebAuthInitialActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Pending transactions are run first, so the back-stack count includes commits that have
        // not yet executed.
        fm.executePendingTransactions();

        Log.d(TAG, "BACK STACK ENTRYdd COUNT = " + fm.getBackStackEntryCount());
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /* ---------------------------------------------------------------
       Action Bar
       --------------------------------------------------------------- */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onoptionsitemselected");
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Log.d(TAG, "Home button is pressend");
                onBackPressed();
                return true;
            case R.id.action_goto_files:
                // Goto Synced files
                mFragment = ExportFileFragment.newInstance(mUserConf.getRootSyncId());

                // Each menu pick adds a back-stack entry, so back returns to the listing shown
                // before it.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.exportfile_frame, mFragment, "current_fragment")
                        .addToBackStack(mFragment.getClass().getSimpleName())
                        .commit();
                // break is used rather than return, so super.onOptionsItemSelected still runs
                // after the fragment swap.
                break;
            case R.id.action_goto_vault:
                // GOTO Vault
                mFragment = ExportFileFragment.newInstance(mUserConf.getVaultSyncId());

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.exportfile_frame, mFragment, "current_fragment")
                        .addToBackStack(mFragment.getClass().getSimpleName())
                        .commit();
                break;
            default:
                Log.d(TAG, "Unknown menu item id clicked");
        }
        return super.onOptionsItemSelected(item);
    }

    /* ---------------------------------------------------------------
       DownloadDialog
       --------------------------------------------------------------- */
    @Override
    public void onDialogDownloadSuccess(String name, DownloadCompleteAction action) {
        // The name is used as a local file path.
        String filePath = name;
        Log.d(TAG, "Received download success for filePath " + filePath);
        File file = new File(filePath);
        if (!file.canRead()) {
            Log.d(TAG, "Cannot access file at " + filePath);
            Toast.makeText(this, "Cannot access the file", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside the
        // paths configured for this authority.
        Uri fileUri = FileProvider.getUriForFile(this, "com.dalvetec.mobileapp.fileprovider", file);
        Intent result = new Intent("com.dalvetec.mobileapp.ACTION_RETURN_FILE");
        // The MIME type comes from the content resolver for the provider URI and may be null.
        result.setDataAndType(fileUri, getContentResolver().getType(fileUri));
        // Without this grant, the receiving app could not open the content URI.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        setResult(RESULT_OK, result);
        finish();
    }

    /* ---------------------------------------------------------------
       CWD Helper
       --------------------------------------------------------------- */

    @Override
    public WebPath getCwd() {
        return mCwd;
    }

    @Override
    public void setCwd(WebPath webPath) {
        mCwd = webPath;
    }

    /**
     * The passcode flag is checked again on pause, so the window's secure state follows the
     * current setting when the app goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Check if app lock is active
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
