package com.dalvetec.mobileapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dalvetec.mobileapp.NetworkTasks.FileDownloadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.NotificationApiHelper;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.NewBackgroundUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Rotates an image of the cloud in quarter turns and uploads the result into its folder under the
 * same name, as a new version of the file.
 */
public class ImageEditActivity extends BaseActivity implements FileDownloadTask.FileDownloadListener {
    public static final String EXTRA_WEBPATH = "webpath";

    private String TAG = getClass().getSimpleName();
    private WebPath mWebPath;
    private Bitmap mBitmap;
    private int mQuarterTurns = 0;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        Toolbar toolbar = findViewById(R.id.image_edit_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mImageView = findViewById(R.id.imageEdit);
        mWebPath = getIntent().getParcelableExtra(EXTRA_WEBPATH);
        setTitle(mWebPath.getName());

        FileDownloadTask task = new FileDownloadTask(mWebPath, "");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void FileDownloadCompleted(String path, long syncId, boolean success, String mode, String message) {
        mBitmap = success ? BitmapFactory.decodeFile(path) : null;
        if (mBitmap == null) {
            Toast.makeText(this, R.string.error_img_load, Toast.LENGTH_LONG).show();
            return;
        }
        mImageView.setImageBitmap(mBitmap);
    }

    @Override
    public void updateProgress(long syncId, int progress, String mode) {
    }

    @Override
    public void startCopying(long syncId, int progress) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_image_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_rotate) {
            rotate();
        } else if (id == R.id.action_save) {
            if (mQuarterTurns % 4 == 0) {
                Toast.makeText(this, R.string.dialog_no_image_rotation, Toast.LENGTH_LONG).show();
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_save_rotate_image)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                save();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void rotate() {
        if (mBitmap == null) {
            Toast.makeText(this, R.string.error_image_rotation, Toast.LENGTH_LONG).show();
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        mQuarterTurns++;
        mImageView.setImageBitmap(mBitmap);
    }

    /** Writes the rotated image to a file of its own (the upload removes it when done) and uploads it. */
    private void save() {
        File file = new File(new File(getCacheDir(), "image-edit"), System.currentTimeMillis() + "-" + mWebPath.getName());
        file.getParentFile().mkdirs();
        boolean png = mWebPath.getName().toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            mBitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            SyncApplication.logwrite(TAG, "Failed to write the rotated image " + e);
            Toast.makeText(this, R.string.error_image_rotation, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<UploadItem> items = new ArrayList<>();
        items.add(new UploadItem(file, mWebPath.getName(), "multi-upload", mWebPath.getPid()));
        NotificationApiHelper.startForegroundService(this,
                new Intent(this, NewBackgroundUpload.class).putParcelableArrayListExtra("items", items));
        finish();
    }
}
