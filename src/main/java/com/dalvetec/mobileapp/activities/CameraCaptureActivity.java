package com.dalvetec.mobileapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;

import java.io.File;

/**
 * Takes a photo with the device's camera app into the upload temp directory and returns it to the
 * caller (FileListActionSheetFragment starts it for request 40 on MainActivity) as a file Uri.
 */
public class CameraCaptureActivity extends BaseActivity {
    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_PHOTO = "photo";
    private File mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_camera_capture);
        if (savedInstanceState != null) {
            mPhoto = (File) savedInstanceState.getSerializable(STATE_PHOTO);
            return;
        }
        mPhoto = new File(SyncUploadManager.getInstance().getTempDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.dalvetec.mobileapp.fileprovider", mPhoto))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (capture.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(capture, REQUEST_CAPTURE);
        } else {
            Toast.makeText(this, R.string.prompt_camera_action, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_PHOTO, mPhoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && mPhoto.length() > 0) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mPhoto)));
        } else {
            mPhoto.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
