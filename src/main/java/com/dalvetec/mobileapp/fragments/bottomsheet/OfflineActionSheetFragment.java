/*
 * Shows a bottom sheet for one item of the offline list, with its name, its icon and a single
 * "remove from local" action. onCreate reads the item from the arguments and looks for a refresh
 * listener on the parent fragment; the listener stays null when the parent does not implement it.
 * Tapping the action removes a file from offline storage directly. For a folder it instead opens a
 * confirmation dialog on the activity. Either branch asks the parent to refresh when a listener
 * exists, then dismisses the sheet.
 */
package com.dalvetec.mobileapp.fragments.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FileOfflineManager;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderUnOfflineFragment;
import com.dalvetec.mobileapp.interfaces.OfflineFilesFragmentRefreshListener;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.Utils;

public class OfflineActionSheetFragment extends BottomSheetDialogFragment {

    private String TAG = getClass().getSimpleName();

    /**
     * Argument key for the item, read back in onCreate.
     */
    static final String ARG_WEBPATH = "param1";
    private WebPath mOfflineItem;
    /**
     * Set only when the parent fragment implements the refresh interface; otherwise refresh calls
     * are skipped.
     */
    private OfflineFilesFragmentRefreshListener mOfflineListener;


    public OfflineActionSheetFragment() {
        // Required empty public constructor
    }


    public static OfflineActionSheetFragment newInstance(WebPath webPath) {
        OfflineActionSheetFragment fragment = new OfflineActionSheetFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_WEBPATH, webPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null parent casts without error, so the listener just stays null with no log. A parent of
     * another type throws ClassCastException, which is caught and logged.
     */
    public void onAttachToParentFragment(Fragment iparent){
        Log.d(TAG,"onAttachToParentFragment");

        try {
            mOfflineListener = (OfflineFilesFragmentRefreshListener) iparent;
        } catch (ClassCastException e) {
            Log.d(TAG,"Parent Fragment is not offline");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mOfflineItem = getArguments().getParcelable(ARG_WEBPATH);
        }

        // Runs after the arguments are read and on every creation, recreation included, so the
        // listener is always taken from the current parent.
        Fragment parent = getParentFragment();
        onAttachToParentFragment(parent);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(getContext(), getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_offline_path_action,container);

        int pad5 = (int)Utils.convertDpToPixel(4,getContext());
        int pad30 = (int)Utils.convertDpToPixel(15,getContext());



        ImageView flagOffline = (ImageView)view.findViewById(R.id.file_flag_offline);



        TextView filename = (TextView) view.findViewById(R.id.filename);
        // The header shows the item's name with the item's own icon and an even padding.
        filename.setText(mOfflineItem.getName());
        filename.setPadding(0,0,0,0);
        filename.setVisibility(View.VISIBLE);
            /// offline Icons
        ImageView fileicon = (ImageView)view.findViewById(R.id.fileicon);
        fileicon.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                mOfflineItem.getIconId()));
        fileicon.setPadding(pad5,pad5,pad5,pad5);

        LinearLayout bottomsheetActionRemoveFromLocal = (LinearLayout) view.findViewById(R.id.bottomsheetActionRemoveFromLocal);
        bottomsheetActionRemoveFromLocal.setVisibility(View.VISIBLE);


        bottomsheetActionRemoveFromLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickRemoveOffline(view);
            }
        });


        return view;
    }

    public void clickRemoveOffline(View iview){
        // Files are removed from offline storage by sync id and the list refreshes at once.
        if (mOfflineItem.isFile()) {
            Log.d(TAG, "Remove offline file");
            FileOfflineManager.getInstance().removeofflineFile(mOfflineItem.getSyncId());
            if (mOfflineListener!=null) {
                mOfflineListener.OfflineFilesFragmentRefresh();
            }else{
                Log.d(TAG, "mOfflineListener is null");
            }
        }else{
            Log.d(TAG, "Remove offline Folder");

            // Folders go through a dialog on the activity's fragment manager; the refresh below
            // runs right after show, before that dialog is answered.
            DialogFolderUnOfflineFragment dfoff = DialogFolderUnOfflineFragment.newInstance(mOfflineItem);
            dfoff.show(getActivity().getSupportFragmentManager(),"dialogfolderunoffline");
            if (mOfflineListener!=null) {
                mOfflineListener.OfflineFilesFragmentRefresh();
            }

        }
        // The sheet closes in both branches.
        dismiss();

    }


    private static class BottomSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialog {

        public BottomSheetDialog(@NonNull Context context) {
            super(context);
        }

        protected BottomSheetDialog(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public BottomSheetDialog(@NonNull Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottomsheet_width);
            Log.d("OfflineActBot","width = "+width);
            if (getWindow() == null) {
                Log.d("OfflineActBot","window is null");

                return;
            }
            // Width from bottomsheet_width when it is positive, otherwise MATCH_PARENT; height
            // fills the parent.
            getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        }
    }
}
