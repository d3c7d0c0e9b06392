/*
 * Shows a bottom sheet listing pending share invitations, with one tappable row for each ShareItem
 * passed in through the arguments bundle. newInstance stores the list as a parcelable array,
 * onCreate reads it back into mshareitemlist, and onCreateView builds a row per item, tagging each
 * row's text view with its ShareItem. Tapping a row hands that item to ShareInvitationFragment,
 * swaps it into the activity's content frame with a back-stack entry, and dismisses the sheet. The
 * dialog itself is a nested BottomSheetDialog subclass whose window width comes from a dimension
 * resource.
 */
package com.dalvetec.mobileapp.fragments.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.fragments.ShareInvitationFragment;
import com.dalvetec.mobileapp.models.ShareItem;

import java.util.ArrayList;

public class ShareReqBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Bundle key shared by newInstance and onCreate; both must use the same key for the list to
     * make the trip through the arguments.
     */
    static final String ARG_SHAREITEM = "param1";

    /**
     * Filled in onCreate from the arguments and read by onCreateView, so it stays unset when the
     * fragment was built without newInstance.
     */
    private ArrayList<ShareItem> mshareitemlist;
    private String TAG = getClass().getSimpleName();



    public ShareReqBottomSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment ShareReqBottomSheetFragment.
     */
    public static ShareReqBottomSheetFragment newInstance(ArrayList<ShareItem> shareitemarray) {
        ShareReqBottomSheetFragment fragment = new ShareReqBottomSheetFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_SHAREITEM, shareitemarray);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hook called from onCreate with the parent fragment; it only logs and keeps no reference to
     * that fragment.
     */
    public void onAttachToParentFragment(Fragment fragment)
    {
        Log.d(TAG, "onAttachToParentFragment");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework restores the arguments bundle when the fragment is recreated, so reading
        // the list from it here keeps the list across a configuration change.
        if (getArguments() != null) {
            mshareitemlist = getArguments().getParcelableArrayList(ARG_SHAREITEM);
        }
        onAttachToParentFragment(getParentFragment());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Passing the fragment's theme to the nested dialog class makes it host the sheet, so its
        // onCreate applies the width rule.
        return new ShareReqBottomSheetFragment.BottomSheetDialog(this.getContext(), this.getTheme());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout shareInvitations = (LinearLayout) inflater.inflate(R.layout.fragment_share_reqs, container);

        // Rows are appended in list order; an empty list yields only the inflated layout with no
        // rows.
        for (int i = 0; i < mshareitemlist.size(); i++) {
            LinearLayout itemInvitation = new LinearLayout(getContext());
            // Converts 48dp to pixels with rounding: at density 2.0, 48*2+0.5 = 96.5, which
            // truncates to 96 px; at density 1.5 it gives 72.5, which truncates to 72 px.
            int height_in_pixels = (int) ((48 * getContext().getResources().getDisplayMetrics().density) + 0.5f);
            LinearLayout.LayoutParams height_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemInvitation.setLayoutParams(height_params);
            // The row wraps its content while the text view inside it has the fixed 48dp height,
            // so each row ends up 48dp tall.
            LinearLayout.LayoutParams params_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height_in_pixels);
            Log.d(TAG,"adding shareitem " + i);
            ShareItem shareitem = mshareitemlist.get(i);
            TextView detailTV = new TextView(getContext());
            detailTV.setGravity(Gravity.CENTER);
            detailTV.setLayoutParams(params_tv);
            detailTV.setText("\""+ shareitem.getInviter_username() + "\"" + " has invited you.");
            // The tag carries the ShareItem to openShareInvitation, which reads it back from the
            // clicked view instead of indexing the list.
            detailTV.setTag(shareitem);
            detailTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openShareInvitation(view);
                }
            });
            itemInvitation.addView(detailTV);
            shareInvitations.addView(itemInvitation);
        }
        return shareInvitations;
    }

    /**
     * Runs on a row tap; the view must carry a ShareItem tag, as set in onCreateView.
     */
    public void openShareInvitation(View v){
        Log.d(TAG,"open share invitation");
        ShareItem shareitem = (ShareItem) v.getTag();
        Fragment fragment = ShareInvitationFragment.newInstance(shareitem);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit);
        // With addToBackStack, commit returns the transaction's back-stack id, which is then
        // handed to the new fragment; the entry is named after the fragment's class so a back
        // press restores the previous content.
        int transactionId = transaction.replace(R.id.content_frame,fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
        ((ShareInvitationFragment) fragment).setHomeidentifier(transactionId);
        // Dismissing after the commit closes the sheet so it does not cover the newly shown
        // invitation screen.
        dismiss();
        return;
    }

    /**
     * Dialog subclass that sizes the sheet's window from the bottomsheet_width dimension.
     */
    private static class BottomSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialog {

        public BottomSheetDialog(@NonNull Context context) {
            super(context);
        }

        protected BottomSheetDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public BottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getDimensionPixelSize converts the dimension resource to a whole number of pixels.
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottomsheet_width);
            Log.d("PathAction", "width = " + width);
            if (getWindow() == null) {
                Log.d("PathActionBot", "window is null");
                return; 
            }
            // A positive width is used as given; zero or less falls back to MATCH_PARENT, and the
            // height always fills the window.
            getWindow().setLayout((width > 0) ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

}
