package com.dalvetec.mobileapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.fragments.FilesFragment;
import com.dalvetec.mobileapp.fragments.SaveToSyncFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogImportPreparingFragment;
import com.dalvetec.mobileapp.models.ShareToSyncUploadItem;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;

import java.util.ArrayList;

/**
 * "Save to Sync": takes the files another app shares (ACTION_SEND / ACTION_SEND_MULTIPLE), lists
 * them in SaveToSyncFragment for renaming and a destination (picked in ImportFileFragment), and
 * uploads them there once DialogImportPreparingFragment has copied them.
 */
public class ImportFileActivity extends BaseActivity implements FilesFragment.CwdHelper,
        SaveToSyncFragment.SaveToSyncListener, DialogImportPreparingFragment.PreparingFinishListener {

    private WebPath mCwd;
    private ArrayList<ShareToSyncUploadItem> mList = new ArrayList<>();
    private long mPid;
    // Back stack id of the picker's first level; Back from it returns to the file list.
    private int mHomeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_importfile);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.subtitle_activity_import);
        }
        UserConf userConf = UserConf.getLatestInstance();
        if (!((SyncApplication) getApplication()).isProvisioned() || userConf == null) {
            startActivity(new Intent(this, WebAuthInitialActivity.class));
            finish();
            return;
        }
        mPid = userConf.getRootSyncId();
        Intent intent = getIntent();
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) uris.addAll(streams);
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        for (Uri uri : uris) {
            mList.add(new ShareToSyncUploadItem(uri, FileUtils.getDisplayName(this, uri), mPid));
        }
        if (mList.isEmpty()) {
            Toast.makeText(this, R.string.error_no_files_import, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        findViewById(R.id.importfile_btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.importfile_btn_save).setOnClickListener(v -> {
            DialogImportPreparingFragment preparing = DialogImportPreparingFragment.newInstance(mList, mPid);
            preparing.setmylistener(this);
            preparing.show(getSupportFragmentManager(), "import_preparing");
        });
        SaveToSyncFragment fragment = SaveToSyncFragment.newInstance(mList);
        fragment.setmSavetosyncListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.importfile_frame, fragment, "current_fragment")
                .commit();
    }

    @Override
    public void prepareFinishes(int status, ArrayList<UploadItem> list) {
        // Statuses 1 and 2 arrive on the preparing thread.
        runOnUiThread(() -> {
            if (status == 0) {
                SyncUploadManager.getInstance().createBackgroundUploadWorks(list);
                finish();
            } else {
                Toast.makeText(this, status == 1 ? R.string.error_no_files_import
                        : status == 2 ? R.string.error_import_no_destination : R.string.error_import_empty_path, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            if (fm.getBackStackEntryAt(count - 1).getId() == mHomeId) setToolBarVisible(true);
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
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
    public void setToolBarVisible(boolean visible) {
        findViewById(R.id.importfile_toolbar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateHomeId(int id) {
        mHomeId = id;
    }

    @Override
    public void updateUploadList(ArrayList<ShareToSyncUploadItem> list) {
        mList = list;
    }

    @Override
    public void updatePid(long pid) {
        mPid = pid;
    }

    @Override
    public WebPath getCwd() {
        return mCwd;
    }

    @Override
    public void setCwd(WebPath webPath) {
        mCwd = webPath;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
