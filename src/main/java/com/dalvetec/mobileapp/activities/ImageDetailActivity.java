package com.dalvetec.mobileapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.adapters.ImagePagerAdapter;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.bottomsheet.PathActionBottomSheetFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.utils.FileUtils;

import org.json.JSONException;

/**
 * Full-screen pager over the images of one folder, listed with the given where and order clauses and
 * opened at the image with the given sync id; the toolbar shows the current image's name.
 */
public class ImageDetailActivity extends BaseActivity implements DialogDownloadFragment.DialogDownloadListener {
    public static final String EXTRA_PID = "pid";
    public static final String EXTRA_WHERE = "where";
    public static final String EXTRA_ORDER = "order";
    public static final String EXTRA_SYNCID = "syncid";

    private String TAG = getClass().getSimpleName();
    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        Toolbar toolbar = findViewById(R.id.image_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        long pid = intent.getLongExtra(EXTRA_PID, 0);
        int where = intent.getIntExtra(EXTRA_WHERE, 0), order = intent.getIntExtra(EXTRA_ORDER, 0);
        mAdapter = new ImagePagerAdapter(pid, where, order, getSupportFragmentManager());
        try {
            NativeApi.preloadListing(pid, where, order);
            mAdapter.setItemCount((int) NativeApi.numPathItems(pid, where, order).getLong("count"));
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to list the images of " + pid);
        }
        mPager = findViewById(R.id.imagePager);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(mAdapter.getPageTitle(position));
            }
        });
        int position = Math.max(0, NativeApi.getPathIndex(pid, intent.getLongExtra(EXTRA_SYNCID, 0), where, order, true));
        mPager.setCurrentItem(position, false);
        if (position < mAdapter.getCount()) {
            setTitle(mAdapter.getPageTitle(position));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_image_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_edit && mAdapter.getCount() > 0) {
            startActivity(new Intent(this, ImageEditActivity.class)
                    .putExtra(ImageEditActivity.EXTRA_WEBPATH, mAdapter.getWebPathItemAtPosition(mPager.getCurrentItem())));
            return true;
        }
        if (item.getItemId() == R.id.action_image_actions && mAdapter.getCount() > 0) {
            PathActionBottomSheetFragment.newInstance(mAdapter.getWebPathItemAtPosition(mPager.getCurrentItem()))
                    .show(getSupportFragmentManager(), "path_action");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogDownloadSuccess(String path, DownloadCompleteAction onComplete) {
        FileUtils.handleDialogDownloadSuccess(ImageDetailActivity.this, path, onComplete);
    }
}
