package com.dalvetec.mobileapp.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.adapters.PdfPagerAdapter;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Shows a downloaded PDF one page per pager page. The document is loaded off the main thread; the
 * pages ask this host to render them. A document that cannot be read gets one page, which shows the
 * page error.
 */
public class PdfViewerActivity extends BaseActivity {
    public static final String EXTRA_PATH = "path";
    private static final float RENDER_SCALE = 1.5f;

    private String TAG = getClass().getSimpleName();
    private PDDocument mDocument;
    private PDFRenderer mRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        Toolbar toolbar = findViewById(R.id.pdf_viewer_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final File file = new File(getIntent().getStringExtra(EXTRA_PATH));
        setTitle(file.getName());

        PDFBoxResourceLoader.init(getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDocument = PDDocument.load(file);
                    mRenderer = new PDFRenderer(mDocument);
                } catch (IOException e) {
                    SyncApplication.logwrite(TAG, "Failed to open " + file + ": " + e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) return;
                        findViewById(R.id.pdf_loading_progress).setVisibility(View.GONE);
                        ((ViewPager) findViewById(R.id.pdfPager)).setAdapter(new PdfPagerAdapter(getSupportFragmentManager(),
                                mDocument == null ? 1 : mDocument.getNumberOfPages()));
                    }
                });
            }
        }).start();
    }

    /**
     * Renders one page of the document, or throws when there is no document or the page cannot be
     * drawn.
     */
    public Bitmap renderPage(int page) throws IOException {
        if (mRenderer == null) throw new IOException("no document");
        return mRenderer.renderImage(page, RENDER_SCALE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mDocument != null) mDocument.close();
        } catch (IOException e) {
            SyncApplication.logwrite(TAG, "Failed to close the document");
        }
    }
}
