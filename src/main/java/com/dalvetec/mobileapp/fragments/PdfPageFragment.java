/*
 * Renders its page on each view creation by asking the host PdfViewerActivity for the bitmap at
 * the index stored in its arguments. Any failure, including a host that is not a
 * PdfViewerActivity, is logged, and the page's error view is shown in place of the image.
 */
package com.dalvetec.mobileapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.PdfViewerActivity;

/**
 * One page of the PDF that the host PdfViewerActivity holds; only the page index is kept.
 */
public class PdfPageFragment extends Fragment {
    private static final String ARG_PAGE_INDEX = "page_index";
    private String TAG = getClass().getSimpleName();

    public static PdfPageFragment newInstance(int pageIndex) {
        PdfPageFragment fragment = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_pdf_page, container, false);
        // Read from the arguments, so the index survives the system re-creating the fragment.
        int page = getArguments().getInt(ARG_PAGE_INDEX);
        try {
            ((ImageView) view.findViewById(R.id.pdfPageImage)).setImageBitmap(((PdfViewerActivity) requireActivity()).renderPage(page));
        } catch (Exception e) {
            SyncApplication.logwrite(TAG, "Failed to render page " + page + ": " + e);
            // Every exception is caught here, so a page that fails to render shows its error view
            // while the other pages still work.
            view.findViewById(R.id.pdfPageError).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
