package com.dalvetec.mobileapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeStatusCallback;
import com.dalvetec.mobileapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in start screen. "Get started" opens the web sign-in page; the page redirects to the
 * app's deep link, which arrives here (singleTask) as an ACTION_VIEW intent. The link is validated,
 * the account provisioned from its parameters, and the user goes on to MainActivity.
 */
public class WebAuthInitialActivity extends AppCompatActivity {
    private String TAG = getClass().getSimpleName();
    private TextView mErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((SyncApplication) getApplication()).isProvisioned()) {
            startMain();
            return;
        }
        setContentView(R.layout.activity_webauth_initial);
        mErrorView = findViewById(R.id.txtWebAuthUrl);
        findViewById(R.id.btnGetStarted).setOnClickListener(v -> {
            mErrorView.setVisibility(View.GONE);
            if (!Utils.startWebAuthFlow(this))
                showError(getString(R.string.webauth_error_desc));
        });
        // A recreated activity gets its old intent again; the link was handled the first time.
        if (savedInstanceState == null)
            handleDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLink(intent);
    }

    private void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null) return;
        // Only one deep link is handled at a time; a second one meanwhile is ignored.
        final long gen = Utils.beginWebAuthDeeplink();
        if (gen == Utils.WEBAUTH_NO_TOKEN) return;

        String timestamp = uri.getQueryParameter("timestamp");
        String secretEnc = uri.getQueryParameter("secret_enc");
        String signature = uri.getQueryParameter("signature");
        JSONObject res = NativeApi.validateWebAuthDeepLink(uri.toString(), timestamp, secretEnc, signature);
        if (res == null || res.optInt("errcode", -1) != 0) {
            SyncApplication.logwrite(TAG, "WebAuth deep link failed validation");
            showError(getString(R.string.error_provision));
            Utils.endWebAuthDeeplinkFlow(gen);
            return;
        }
        try {
            NativeApi.provisionWebAuth(uri.getQueryParameter("access_token"),
                    uri.getQueryParameter("access_secret"),
                    Long.parseLong(uri.getQueryParameter("uid")),
                    Long.parseLong(uri.getQueryParameter("web_device_id")),
                    uri.getQueryParameter("username_b64"), uri.getQueryParameter("enc_key"),
                    secretEnc, Long.parseLong(timestamp), signature, new WebAuthCallback(this, gen));
        } catch (JSONException | NumberFormatException e) {
            SyncApplication.log(TAG, "WebAuth provision failed", e);
            showError(getString(R.string.error_provision));
            Utils.endWebAuthDeeplinkFlow(gen);
        }
    }

    private void showError(String message) {
        mErrorView.setText(message);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void startMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes the sign-in screen, so Back cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Ends the deep-link flow of its own generation whichever way provisioning goes; errors show
     * on the screen instead of in a toast.
     */
    private class WebAuthCallback extends NativeStatusCallback {
        private final long mGen;

        WebAuthCallback(Context ctx, long gen) {
            super(ctx);
            mGen = gen;
        }

        @Override
        protected void onStart(JSONObject jsonObject) {
        }

        @Override
        protected void onProgress(JSONObject jsonObject) {
        }

        @Override
        protected void onEnd(JSONObject jsonObject) {
            Utils.endWebAuthDeeplinkFlow(mGen);
            startMain();
        }

        @Override
        protected void onError(ErrCode errCode, String message) {
            Utils.endWebAuthDeeplinkFlow(mGen);
            super.onError(errCode, message);
        }

        @Override
        protected void renderErrMsg(String message) {
            showError(message);
        }
    }
}
