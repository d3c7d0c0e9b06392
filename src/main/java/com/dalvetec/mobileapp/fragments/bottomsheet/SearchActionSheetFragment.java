/*
 * Shows a bottom sheet for one search result, built from a sync id, a filename and a preformatted
 * date string. onCreateView shows the name, date and a filename-based icon and hides every flag.
 * Of the fourteen action rows it shows only the event row. Tapping that row shows a progress
 * dialog and starts a worker thread, which posts a message to a main-thread Handler. The handler
 * closes the progress dialog and the sheet, then opens MainActivity at the result's sync id with a
 * from_search flag.
 */
package com.dalvetec.mobileapp.fragments.bottomsheet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

public class SearchActionSheetFragment extends BottomSheetDialogFragment {

    private String TAG = getClass().getSimpleName();

    /**
     * Argument keys, distinct from each other within the Bundle that newInstance builds.
     */
    static final String ARG_DIRSYNCID = "param1";
    private long mDirSyncid;
    static final String ARG_DATENAME = "param3";
    private String mDirDateName;
    static final String ARG_DIRFILENAME = "param2";
    private String mDirfilename;
    private int mDiriconid;


    public SearchActionSheetFragment() {
        // Required empty public constructor
    }


    /**
     * Packs the sync id, filename and date string into the arguments so they come back when the
     * fragment is recreated.
     */
    public static SearchActionSheetFragment newInstance(long dirSyncId, String dirfilename, String ifilenameDate) {
        SearchActionSheetFragment fragment = new SearchActionSheetFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DIRSYNCID, dirSyncId);
        args.putString(ARG_DIRFILENAME,dirfilename);
        args.putString(ARG_DATENAME,ifilenameDate);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only logs; the parent is not stored or cast.
     */
    public void onAttachToParentFragment(Fragment iparent){
        Log.d(TAG,"onAttachToParentFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing keys leave the id at 0 and both strings null.
            mDirSyncid = getArguments().getLong(ARG_DIRSYNCID);
            mDirDateName = getArguments().getString(ARG_DATENAME);
            mDirfilename = getArguments().getString(ARG_DIRFILENAME);
        }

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

        View view = inflater.inflate(R.layout.fragment_path_action,container);

        int pad5 = (int)Utils.convertDpToPixel(4,getContext());
        int pad30 = (int) Utils.convertDpToPixel(15,getContext());

        ImageView flagLink = (ImageView)view.findViewById(R.id.file_flag_link) ;

        // The link flag and, below, all four status flags are hidden whatever the result is.
        flagLink.setVisibility(View.GONE);

        ImageView flagOffline = (ImageView)view.findViewById(R.id.file_flag_offline);
        ImageView flagOutDateOffline = (ImageView)view.findViewById(R.id.file_flag_outdateoffline);
        ImageView flagError = (ImageView)view.findViewById(R.id.file_flag_error);
        ImageView flagVault = (ImageView)view.findViewById(R.id.file_flag_eventinvault);

        flagOffline.setVisibility(View.GONE);
        flagOutDateOffline.setVisibility(View.GONE);
        flagVault.setVisibility(View.GONE);
        flagError.setVisibility(View.GONE);

        ImageView fileaction = (ImageView)view.findViewById(R.id.fileaction);
        ImageView downloadcancel = (ImageView)view.findViewById(R.id.downloadcancel);
        // Both lookups are null-checked, so a layout without these views still works.
        if (downloadcancel!=null) {
            Log.d(TAG, "SETTING TO GONE");
            downloadcancel.setVisibility(View.GONE);
        }if (fileaction!=null) {
            Log.d(TAG, "SETTING TO GONE");
            fileaction.setVisibility(View.GONE);
        }




        TextView filedate = (TextView)view.findViewById(R.id.fileattrib);
        // The date line shows the string exactly as it was passed to newInstance.
        filedate.setText(mDirDateName);
        filedate.setVisibility(View.VISIBLE);

        TextView filename = (TextView) view.findViewById(R.id.filename);
        filename.setText(mDirfilename);
        filename.setPadding(0,0,0,0);
        filename.setVisibility(View.VISIBLE);
        // The icon is chosen from the filename alone through FileUtils.
        int fileicon = FileUtils.getFileIconId(mDirfilename);
        ImageView fileiconimg = (ImageView)view.findViewById(R.id.fileicon);
        fileiconimg.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                fileicon));
        fileiconimg.setPadding(pad5,pad5,pad5,pad5);


        LinearLayout bottomsheetActionEvent = (LinearLayout)view.findViewById(R.id.bottomsheetActionEvent);
        LinearLayout bottomsheetActionShare = (LinearLayout)view.findViewById(R.id.bottomsheetActionShare);

        LinearLayout bottomsheetActionOpen = (LinearLayout)view.findViewById(R.id.bottomsheetActionOpen);
        LinearLayout bottomsheetActionDownload = (LinearLayout)view.findViewById(R.id.bottomsheetActionDownload);
        LinearLayout bottomsheetActionSaveToLocal = (LinearLayout)view.findViewById(R.id.bottomsheetActionSaveToLocal);
        LinearLayout bottomsheetActionRemoveFromLocal = (LinearLayout)view.findViewById(R.id.bottomsheetActionRemoveFromLocal);
        LinearLayout bottomsheetActionDelete = (LinearLayout)view.findViewById(R.id.bottomsheetActionDelete);

        LinearLayout bottomsheetActionMakeLink = (LinearLayout)view.findViewById(R.id.bottomsheetActionMakeLink);
        LinearLayout bottomsheetActionManageLink = (LinearLayout)view.findViewById(R.id.bottomsheetActionManageLink);

        LinearLayout bottomsheetActionManageShare = (LinearLayout)view.findViewById(R.id.bottomsheetActionManageShare);

        LinearLayout bottomsheetActionMakeShare = (LinearLayout)view.findViewById(R.id.bottomsheetActionMakeShare);

        LinearLayout bottomsheetActionReadable = (LinearLayout)view.findViewById(R.id.bottomsheetActionReadable);
        LinearLayout bottomsheetActionCopy = (LinearLayout)view.findViewById(R.id.bottomsheetActionCopy);
        LinearLayout bottomsheetActionRename = (LinearLayout)view.findViewById(R.id.bottomsheetActionRename);

        // Only the event row is visible; the other thirteen rows are set to GONE.
        bottomsheetActionEvent.setVisibility(View.VISIBLE);
        bottomsheetActionOpen.setVisibility(View.GONE);
        bottomsheetActionDownload.setVisibility(View.GONE);
        bottomsheetActionDelete.setVisibility(View.GONE);
        bottomsheetActionSaveToLocal.setVisibility(View.GONE);
        bottomsheetActionRemoveFromLocal.setVisibility(View.GONE);
        bottomsheetActionMakeLink.setVisibility(View.GONE);
        bottomsheetActionManageLink.setVisibility(View.GONE);
        bottomsheetActionShare.setVisibility(View.GONE);
        bottomsheetActionReadable.setVisibility(View.GONE);
        bottomsheetActionCopy.setVisibility(View.GONE);
        bottomsheetActionRename.setVisibility(View.GONE);
        bottomsheetActionManageShare.setVisibility(View.GONE);
        bottomsheetActionMakeShare.setVisibility(View.GONE);


        bottomsheetActionEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // pop the progress view
                final ProgressDialog pd = ProgressDialog.show(getContext(), "Loading", "Preparing item...");
                // Created inside onClick on the main thread, so this no-argument Handler binds to
                // that thread's Looper and handleMessage runs where view calls are allowed.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        // The progress dialog is dismissed first so that it closes even when the
                        // sheet has been detached.
                        pd.dismiss();
                        // A sheet detached meanwhile (the screen turned) has nothing left to show.
                        if (!isAdded()) {
                            return;
                        }
                        dismiss();
                        // Only state 1 opens MainActivity, and the worker below always puts 1.
                        int sharedatastate = msg.getData().getInt("exists");
                        if (sharedatastate==1){
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            // MainActivity gets the result's sync id as "pid" and a true
                            // "from_search" extra.
                            intent.putExtra("pid", mDirSyncid);
                            intent.putExtra("from_search",true);
                            getContext().startActivity(intent);
                        }

                    }
                };
                // The worker hands its result back through the handler rather than touching views
                // from its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle data = new Bundle();
                        data.putInt("exists",1);
                        Message msg = new Message();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }).start();


            }
        });

        // Open, download and the two local-storage rows get empty listeners and are hidden above.
        bottomsheetActionOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        bottomsheetActionDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        bottomsheetActionSaveToLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        bottomsheetActionRemoveFromLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });






        return view;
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
            Log.d("PathAction","width = "+width);
            if (getWindow() == null) {
                Log.d("PathActionBot","window is null");

                return;
            }
            // Width from bottomsheet_width when it is positive, otherwise MATCH_PARENT; height
            // fills the parent.
            getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        }
    }
}
