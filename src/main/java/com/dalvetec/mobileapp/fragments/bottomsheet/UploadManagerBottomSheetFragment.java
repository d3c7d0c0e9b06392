/*
 * Shows a bottom sheet of actions for one upload task, identified by a string id passed through
 * the arguments. onCreateView looks the task up in the SyncUploadManager singleton, shows the
 * restart row only when that task reports an error, and wires the cancel and restart rows to the
 * manager before dismissing the sheet. Cancel works by id, while restart passes the task object
 * looked up when the view was built. A nested BottomSheetDialog sets the window width from a
 * dimension resource.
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
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalvetec.mobileapp.NetworkTasks.SyncUploadTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.utils.Utils;

public class UploadManagerBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    static final String ARG_TASKID = "param1";

    /**
     * Id of the upload task the sheet acts on, restored from the arguments in onCreate and used
     * again by the cancel handler at tap time.
     */
    private String mTaskid;
    private String TAG = getClass().getSimpleName();



    public UploadManagerBottomSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment UploadManagerBottomSheetFragment.
     */
    public static UploadManagerBottomSheetFragment newInstance(String taskId) {
        UploadManagerBottomSheetFragment fragment = new UploadManagerBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TASKID, taskId);
        fragment.setArguments(args);
        return fragment;
    }

    public void onAttachToParentFragment(Fragment fragment)
    {
        Log.d(TAG, "onAttachToParentFragment");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTaskid = getArguments().getString(ARG_TASKID);
        }
        onAttachToParentFragment(getParentFragment());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new UploadManagerBottomSheetFragment.BottomSheetDialog(this.getContext(), this.getTheme());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_upload_action, container);
        boolean bIsError = false;
        // If the manager holds no task for this id, task is null and bIsError stays false, which
        // hides the restart row.
        final SyncUploadTask task = SyncUploadManager.getInstance().getTask(mTaskid);
        if (task != null) {
            bIsError = task.hasError();
        }
        int height_in_pixels = (int) Utils.convertDpToPixel(4, this.getContext());
        int x_padding = (int) Utils.convertDpToPixel(15, this.getContext());
        LinearLayout layoutCancel = (LinearLayout) v.findViewById(R.id.bottomsheetTaskCancel);
        LinearLayout layoutRestart = (LinearLayout) v.findViewById(R.id.bottomsheetTaskRestart);
        // Restart is only offered for tasks that failed
        layoutRestart.setVisibility(bIsError ? View.VISIBLE : View.GONE);

        // Cancel goes through the manager by id, so it acts on whatever task the manager holds for
        // that id when the row is tapped.
        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncUploadManager.getInstance().cancelTask(mTaskid);
                dismiss();
            }
        });
        layoutRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the task captured when the view was built; this row is visible only when
                // that task was non-null and reported an error.
                SyncUploadManager.getInstance().restartErrorTask(task);
                dismiss();
            }
        });

        return v;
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
