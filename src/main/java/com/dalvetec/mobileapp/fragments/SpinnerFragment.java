/*
 * Supplies a bare progress spinner, built in code with no layout file, as the whole view of a
 * framework (android.app) fragment.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SpinnerFragment extends Fragment {

    private static final String TAG = "SpinnerFragment";
    private static final int SPINNER_HEIGHT = 200;
    private static final int SPINNER_WIDTH = 200;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(container.getContext());
        // Layout params are set only when the container is a FrameLayout, where they center a 200
        // by 200 pixel spinner; any other container leaves the ProgressBar at its default sizing.
        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(SPINNER_HEIGHT, SPINNER_WIDTH, Gravity.CENTER);
            progressBar.setLayoutParams(layoutParams);
        }
        return progressBar;
    }
}
