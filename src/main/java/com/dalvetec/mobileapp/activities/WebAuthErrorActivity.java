package com.dalvetec.mobileapp.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.utils.Utils;

/**
 * Shown when no browser could open the web sign-in page (extra "webauth_url"). The user can copy
 * the link to open it elsewhere, or retry.
 */
public class WebAuthErrorActivity extends AppCompatActivity {
    private static final String EXTRA_WEBAUTH_URL = "webauth_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webauth_error);
        final String url = getIntent().getStringExtra(EXTRA_WEBAUTH_URL);
        ((TextView) findViewById(R.id.txtWebAuthUrl)).setText(url);

        // A started retry replaces this screen; if no browser opens again, Utils shows a new one.
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            if (Utils.startWebAuthFlow(this)) finish();
        });
        findViewById(R.id.btnCopyLink).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.webauth_btn_copy_link), url));
            Toast.makeText(this, R.string.webauth_link_copied, Toast.LENGTH_SHORT).show();
        });
    }
}
