/*
 * Builds a bottom sheet offering the "add to" actions for one location: new content, a file
 * upload, a camera capture, or a new folder. The location comes in as a WebPath argument.
 * onCreateView shows the item's link, offline and size flags and an "Add to" header. It then shows
 * the action rows, or only a read-only notice, depending on the item's read-only state. Each
 * action either opens a dialog on the host activity's fragment manager or starts an activity whose
 * result goes to the host activity; it then dismisses the sheet. A completion listener set
 * beforehand is passed on to the create and new-folder dialogs.
 */
package com.dalvetec.mobileapp.fragments.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FileOfflineManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.CameraCaptureActivity;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCreateFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderDelete;
import com.dalvetec.mobileapp.fragments.dialogs.DialogNewFolderFragment;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

public class FileListActionSheetFragment extends BottomSheetDialogFragment {
    /**
     * Item the sheet acts on, read from the arguments in onCreate and dereferenced throughout
     * onCreateView, so the fragment must be built through newInstance.
     */
    private WebPath mWebPath;
    private String TAG = getClass().getSimpleName();
    /**
     * Kept only in this field, not in the arguments Bundle, so a sheet the framework recreates
     * starts with it null.
     */
    private DialogFolderDelete.DialogFolderTaskCompleteListener mlistener;


    /**
     * Must be called before the create or new-folder row is tapped, because the listener is handed
     * to the dialog at that moment rather than read later.
     */
    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener ilistener){
        mlistener = ilistener;

    }

    public FileListActionSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the path under the "webpath" key so it comes back from the arguments when the
     * fragment is recreated.
     */
    public static FileListActionSheetFragment newInstance(WebPath webPath) {
        FileListActionSheetFragment fragment = new FileListActionSheetFragment();
        Bundle args = new Bundle();
        args.putParcelable("webpath", webPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWebPath = getArguments().getParcelable("webpath");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the nested dialog subclass so the window width comes from a dimension resource.
        return new BottomSheetDialog(getContext(), getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_filelist_action,container);

        int pad5 = (int)Utils.convertDpToPixel(4,getContext());
        int pad30 = (int)Utils.convertDpToPixel(15,getContext());
        String addtolocation ="";


        // Display name of the target location, used below in the "Add to" header.
        addtolocation = FileUtils.getPathItemName(getContext(),mWebPath);

        // FLAGS
        // Public link flag
        ImageView flagLink = (ImageView)view.findViewById(R.id.file_flag_link) ;
        if (flagLink!=null){
            // The link flag shows only when the item has a public link; files get the same top
            // padding as the header, folders none.
            if (mWebPath.getPublink()){
                flagLink.setVisibility(View.VISIBLE);
                if (!mWebPath.isFile()) {
                    flagLink.setPadding(0, 0, 0, 0);
                } else {
                    flagLink.setPadding(0, pad30, 0, 0);
                }
            }else{
                flagLink.setVisibility(View.GONE);
            }
        }
        ImageView flagOffline = (ImageView)view.findViewById(R.id.file_flag_offline);
        ImageView flagOutDateOffline = (ImageView)view.findViewById(R.id.file_flag_outdateoffline);
        ImageView flagError = (ImageView)view.findViewById(R.id.file_flag_error);
        ImageView flagVault = (ImageView)view.findViewById(R.id.file_flag_eventinvault);

        flagVault.setVisibility(View.GONE);
        flagError.setVisibility(View.GONE);
        if (flagOffline!=null){

            // Offline status picks the flag for files. Status 0, or any folder, hides both flags.
            // Status 1 shows the offline flag. Status 2 or more shows the out-of-date flag
            // instead, so status 2 sets out-of-date VISIBLE and offline GONE.
            if (FileOfflineManager.getInstance().getOfflineStatus(mWebPath.getSyncId())>0 && mWebPath.isFile()){
                if (FileOfflineManager.getInstance().getOfflineStatus(mWebPath.getSyncId())>1){
                    flagOutDateOffline.setPadding(0, pad30, 0, 0);
                    flagOutDateOffline.setVisibility(View.VISIBLE);
                    flagOffline.setVisibility(View.GONE);
                }else{
                    flagOffline.setPadding(0, pad30, 0, 0);
                    flagOffline.setVisibility(View.VISIBLE);
                    flagOutDateOffline.setVisibility(View.GONE);
                }
            }else{
                flagOffline.setVisibility(View.GONE);
                flagOutDateOffline.setVisibility(View.GONE);
            }

        }


        // The row's action and cancel icons are hidden because this sheet offers only the actions
        // listed further down.
        ImageView fileaction = (ImageView)view.findViewById(R.id.fileaction);
        ImageView downloadcancel = (ImageView)view.findViewById(R.id.downloadcancel);
        if (fileaction!=null)
            fileaction.setVisibility(View.GONE);
        if (downloadcancel!=null)
            downloadcancel.setVisibility(View.GONE);


        TextView fileattr = (TextView) view.findViewById(R.id.fileattrib);

        if (fileattr!=null){
            // Files show size and date through the file_stats format string; folders hide the
            // line.
            if (mWebPath.isFile()) {
                String filestring = getString(R.string.file_stats);
                fileattr.setText(String.format(filestring, mWebPath.getFileSizeHuman(), mWebPath.getDateString()));
                fileattr.setVisibility(View.VISIBLE);
            } else {
                fileattr.setVisibility(View.GONE);

            }
        }

        TextView filename = (TextView) view.findViewById(R.id.filename);
        if (filename!=null){
            // The header names the destination rather than the item itself, as "Add to" followed
            // by the location name.
            filename.setText("Add to "+addtolocation);
            if (!mWebPath.isFile()){
                filename.setPadding(0,0,0,0);
            }else {
                filename.setPadding(0,pad30,0,0);
            }
        }

        LinearLayout bottomsheetActionUpload = (LinearLayout) view.findViewById(R.id.bottomsheetActionUpload);
        LinearLayout bottomsheetActionCamera = (LinearLayout) view.findViewById(R.id.bottomsheetActionCamera);
        LinearLayout bottomsheetActionMkdir = (LinearLayout) view.findViewById(R.id.bottomsheetActionMkdir);
        LinearLayout bottomsheetActionReadable = (LinearLayout) view.findViewById(R.id.bottomsheetActionReadable);
        LinearLayout bottomsheetActionCreate = (LinearLayout)view.findViewById(R.id.bottomsheetActionCreate);

        // Read-only items show only the read-only notice and clear the action listeners. Writable
        // items show upload, camera and create, while the new-folder row stays hidden even though
        // it gets a listener.
        if (mWebPath.getReadOnly()){
            bottomsheetActionReadable.setVisibility(View.VISIBLE);
            bottomsheetActionUpload.setVisibility(View.GONE);
            bottomsheetActionCamera.setVisibility(View.GONE);
            bottomsheetActionMkdir.setVisibility(View.GONE);
            bottomsheetActionCreate.setVisibility(View.GONE);

            bottomsheetActionUpload.setOnClickListener(null);
            bottomsheetActionCamera.setOnClickListener(null);
            bottomsheetActionMkdir.setOnClickListener(null);
            bottomsheetActionCreate.setOnClickListener(null);

        }else{

            bottomsheetActionReadable.setVisibility(View.GONE);
            bottomsheetActionUpload.setVisibility(View.VISIBLE);
            bottomsheetActionCamera.setVisibility(View.VISIBLE);
            bottomsheetActionMkdir.setVisibility(View.GONE);
            bottomsheetActionCreate.setVisibility(View.VISIBLE);


            bottomsheetActionCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickActCreate(view);
                }
            });
            bottomsheetActionMkdir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickActMkdir(view);
                }
            });

            bottomsheetActionUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickActUpload(view);
                }
            });

            bottomsheetActionCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickActCameraCapture();
                }
            });
        }



        return view;
    }

    /**
     * Shows the create dialog on the activity's fragment manager with the completion listener and
     * then closes this sheet. The dialog belongs to the activity, so it stays open after the
     * dismiss.
     */
    public void clickActCreate(View iview){
        DialogCreateFragment ddc = DialogCreateFragment.newInstance(mWebPath);
        ddc.setonCompleteListener(mlistener);
        ddc.show(getActivity().getSupportFragmentManager(),"dlgcreate");
        dismiss();

    }

    public void clickActCameraCapture(){
        Intent intent = new Intent(getActivity(), CameraCaptureActivity.class);
        // Exempts MainActivity from the lollipin app lock before control passes to another
        // activity.
        LockManager.getInstance().getAppLock().addIgnoredActivity(MainActivity.class);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The result goes to the host activity under request code 40, not to this fragment.
            getActivity().startActivityForResult(intent, 40);
        } else {
            SyncApplication.log(TAG, "Unable to resolve camera activity");
        }
        // The sheet closes whether or not an activity was found.
        dismiss();
    }

    public void clickActUpload(View iview) {

        // Without the permission nothing is launched and the sheet stays open.
        if (FileUtils.checkPermission(getActivity())) {
            Intent intent = new Intent();
            // Any MIME type, multiple selection and openable content only, presented through a
            // chooser below.
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The target folder's sync id travels with the request under "syncpid".
            intent.putExtra("syncpid", mWebPath.getSyncId());
            Log.d(TAG, "The sync pid being put in intent = " + mWebPath.getSyncId());
            LockManager.getInstance().getAppLock().addIgnoredActivity(MainActivity.class);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                // The result goes to the host activity under request code 0.
                getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.action_chooser_select_file)), 0);
            } else {
                SyncApplication.log(TAG, "Unable to resolve Intent.ACTION_GET_CONTENT");
            }
            dismiss();
        }
    }

    /**
     * Same flow as clickActCreate, but with the new-folder dialog under the "dlgmkdir" tag.
     */
    public void clickActMkdir(View iview) {
        DialogNewFolderFragment ddc = DialogNewFolderFragment.newInstance(mWebPath);
        ddc.setonCompleteListener(mlistener);
        ddc.show(getActivity().getSupportFragmentManager(),"dlgmkdir");
        dismiss();

    }

    /**
     * Dialog subclass whose only change from the library dialog is the window size set in
     * onCreate.
     */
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

            if (getWindow() != null) {
                // Uses the bottomsheet_width dimension when it is positive; a value of 0 gives
                // MATCH_PARENT. Height always fills the parent, and nothing is set when there is
                // no window.
                getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }


}
