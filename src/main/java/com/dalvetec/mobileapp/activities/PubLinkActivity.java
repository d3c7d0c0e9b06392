package com.dalvetec.mobileapp.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.fragments.PublinkFragment;

/**
 * Opens a public link from its URL (publinkurl/cachekey#key, publinkurl/cachekey?key=key, or the app-link
 * form): the last path segment is the link id and the key is the password. A URL without one asks for the
 * link's password. The link's folder shows in a PublinkFragment in content_frame.
 */
public class PubLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publink);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.title_activity_publink_title);
        findViewById(R.id.publink_close).setOnClickListener(v -> finish());
        if (savedInstanceState != null) return;

        Uri uri = getIntent().getData();
        String linkid = uri.getLastPathSegment();
        String password = uri.getFragment() != null ? uri.getFragment() : uri.getQueryParameter("key");
        if (password != null && !password.isEmpty()) {
            show(linkid, password);
            return;
        }
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.dialog_link_password).setView(input).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> show(linkid, input.getText().toString()))
                .setNegativeButton(R.string.button_cancel, (d, w) -> finish())
                .show();
    }

    private void show(String linkid, String password) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, PublinkFragment.newInstance(linkid, password, 0), "current_fragment")
                .commit();
    }
}
