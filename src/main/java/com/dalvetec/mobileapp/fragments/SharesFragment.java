/*
 * Shows the shares screen. It inflates its layout, hides the host activity's floating action
 * button, and makes the manage-share control open a web address taken from string resources.
 * newInstance takes no arguments, so the fragment keeps no state of its own.
 */
package com.dalvetec.mobileapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.R;

public class SharesFragment extends Fragment {
    private String TAG = this.getClass().getSimpleName();


    public static SharesFragment newInstance() {
        return new SharesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup group, Bundle savedInstance) {
        Log.d(TAG, "onCreateView running");
        View view = inflator.inflate(R.layout.fragment_shares, group, false);
        // The button belongs to the activity, not this layout, so the lookup can return null when
        // the host has none, and the null check covers that case.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null)
            fab.setVisibility(View.GONE);

        View vaultButton = view.findViewById(R.id.manage_share);
        if (vaultButton != null) {
            vaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_VIEW hands the parsed URL to whichever installed app handles it; the
                    // fragment never loads the page itself.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SharesFragment.this.getString(R.string.url_cp_shares)));
                    startActivity(intent);
                    Log.d(TAG, "Clicked manage share");
                }
            });
        }

        return view;
    }
}
