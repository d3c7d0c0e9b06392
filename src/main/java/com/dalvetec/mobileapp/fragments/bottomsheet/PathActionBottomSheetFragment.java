/*
 * Shows a bottom sheet for one WebPath item, file or folder, with status icons in its header and a
 * menu of actions below. Which rows are visible depends on the item's type, offline status,
 * read-only flag and filepath, and on the user's plan and link and share permissions. newInstance
 * stores the item in the fragment arguments, and onCreate reads it back together with the latest
 * UserConf. onCreateView builds the header and rows, and most click handlers open a dialog, an
 * activity or a fragment transaction and then dismiss the sheet. The host supplies listeners
 * through setters, and these are forwarded to those dialogs or called after work done in the
 * background. Folder info and starring run on new threads and post their results back through a
 * Handler, which skips the update once the fragment is no longer added.
 */
package com.dalvetec.mobileapp.fragments.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.MixpanelEventTracker.MixpanelEventTracker;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FileOfflineManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.ImageDetailActivity;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.activities.ShareCreateActivity;
import com.dalvetec.mobileapp.activities.ShareManageActivity;
import com.dalvetec.mobileapp.callbacks.LinkUrlCallback;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.CopytoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogCloudFilesFolderMovetoFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDuplicateFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderDelete;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderOfflineFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderRenameFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogFolderUnOfflineFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogPathDeleteFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogRenameFragment;
import com.dalvetec.mobileapp.interfaces.OfflineFilesFragmentRefreshListener;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.LinkActions;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom sheet of actions for a single WebPath, using a nested dialog subclass whose width comes
 * from a dimension resource.
 */
public class PathActionBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Set only in onCreate from the "webpath" argument, and read by every action handler below; it
     * stays null if the fragment was built without arguments.
     */
    private WebPath mWebPath;
    // Initialize log tag.
    private String TAG = this.getClass().getSimpleName();
    /**
     * Handed to the rename, copy, move, duplicate and delete dialogs so the host hears when those
     * tasks complete.
     */
    private DialogFolderDelete.DialogFolderTaskCompleteListener mlistener;
    // Adapter listener passed to DialogFolderOfflineFragment
    private DialogFolderOfflineFragment.AdapterListener mAdapter;
    /**
     * Non-null only when the parent fragment implements OfflineFilesFragmentRefreshListener;
     * clickRemoveOffline checks for null before calling it.
     */
    private OfflineFilesFragmentRefreshListener mOfflineListener;
    /**
     * Used only in clickMove, where it is forwarded to the CopytoFragment that performs the move.
     */
    private DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener cloudFilesMoveListener;
    /**
     * Called after a successful star or unstar, so the host can reload its listing.
     */
    private StarredRefreshListener refreshListener;
    /**
     * Supplies the plan id, the link and share creation flags, the user id and the root sync id;
     * onCreate, clickMove, clickCopy and clickDuplicate each reload it with
     * UserConf.getLatestInstance().
     */
    protected UserConf mUserConf;

    /**
     * Must be set before the user picks folder save-offline, because clickDownloadFileOffline
     * passes this value to DialogFolderOfflineFragment.
     */
    public void setmAdapter(DialogFolderOfflineFragment.AdapterListener mAdapter){
        this.mAdapter = mAdapter;
    }

    /**
     * Optional; when left null, a successful starring toggle still dismisses the sheet but the
     * host is not told to refresh.
     */
    public void setStarredRefreshListener(StarredRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Casting a null parent to the interface gives null without an exception, so a sheet with no
     * parent fragment just keeps a null listener. A parent that does not implement the interface
     * leads to a debug log only.
     */
    public void onAttachToParentFragment(Fragment fragment) {
        Log.d(TAG, "onAttachToParentFragment");
        try {
            mOfflineListener = (OfflineFilesFragmentRefreshListener) fragment;
        } catch (ClassCastException e) {
            Log.d(TAG, "Parent Fragment is not offline");
        }
    }
    /**
     * Stores the completion listener used by rename, copy, move, duplicate and delete.
     */
    public void setFolderDeleteListener (
            DialogFolderDelete.DialogFolderTaskCompleteListener mlistener
    ) {
        try {
            this.mlistener = mlistener;
        } catch (ClassCastException e) {
            Log.d(TAG, "Parent Fragment is not offline");
        }
    }

    /**
     * Must be called before the move action is used for the host to be told when a cloud move
     * finishes.
     */
    public void setCloudFilesMoveListener(DialogCloudFilesFolderMovetoFragment.CloudFilesMoveTaskCompleteListener cloudFilesMoveListener) {
        try {
            this.cloudFilesMoveListener = cloudFilesMoveListener;
        } catch (ClassCastException e) {
            SyncApplication.log(TAG,"failed to cast fragment.",e);
        }
    }

    /**
     * The item goes into the argument Bundle under "webpath", so the framework restores it with
     * the arguments when the fragment is recreated and onCreate can read it again.
     */
    public static PathActionBottomSheetFragment newInstance(WebPath webPath) {
        PathActionBottomSheetFragment fragment = new PathActionBottomSheetFragment();
        Bundle args = new Bundle();
        args.putParcelable("webpath", webPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no arguments are present, mWebPath is left unset, and every later use depends on
        // it.
        if (getArguments() != null) {
            mWebPath = getArguments().getParcelable("webpath");
        }

        // Read here so that onCreateView and manageShareUI see the current plan and permission
        // flags.
        mUserConf = UserConf.getLatestInstance();

        // Runs on each creation, so the offline listener is bound again after the fragment is
        // recreated.
        onAttachToParentFragment(getParentFragment());
    }

    // For changing the Bottom sheet width
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the nested BottomSheetDialog subclass below with the BottomSheetDialog style; the
        // window width is applied in that subclass's onCreate.
        BottomSheetDialog dialog = new BottomSheetDialog( getContext(),R.style.BottomSheetDialog);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.my_design_bottom_sheet);
                DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            }
        });
        return dialog;
    }

    /**
     * Material bottom sheet dialog whose only change is to size its window from
     * R.dimen.bottomsheet_width once the dialog is created.
     */
    private static class BottomSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialog {
        public BottomSheetDialog(@NonNull Context context) {
            super(context);
        }

        protected BottomSheetDialog(@NonNull Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public BottomSheetDialog(@NonNull Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The dimension is resolved in pixels for the current screen, so the width can differ
            // between resource qualifiers.
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottomsheet_width);
            Log.d("PathAction","width = "+width);
            // Without a window there is nothing to size, so the dialog keeps its default layout.
            if(getWindow() == null){
                Log.d("PathActionBot","window is null");
                return;
            }
            // A positive width, for example 540 px, gives a 540 px wide window; a value of 0 or
            // below falls back to MATCH_PARENT. The height is MATCH_PARENT in both cases.
            getWindow().setLayout((width > 0) ? width : WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_path_action, container);

        // Display name shown in the header, taken from the item by FileUtils.
        String filenamefull = FileUtils.getPathItemName(getContext(), mWebPath);
        // Padding of 4 dp converted to pixels, used around the file icon; defaultmargin below is
        // converted from 0 dp and used for the header's top margins and padding.
        final int defaultpadding_short = (int) Utils.convertDpToPixel(4, getContext());
        int defaultmargin = (int) Utils.convertDpToPixel(0, getContext());
        final ImageView imagefilelink = (ImageView) v.findViewById(R.id.file_flag_link);
        if (imagefilelink != null) {
            // The link flag appears only for items with a public link. Folders get zero padding on
            // it, and files get defaultmargin as their top margin.
            if (mWebPath.getPublink()) {
                imagefilelink.setVisibility(View.VISIBLE);
                if (mWebPath.isFile() == false) {
                    imagefilelink.setPadding(0, 0, 0, 0);
                } else {
                    Utils.setViewMargin(imagefilelink, 0, defaultmargin, 0, 0);
                }
            } else {
                imagefilelink.setVisibility(View.GONE);
            }
        }
        final ImageView imagefileoffline = (ImageView) v.findViewById(R.id.file_flag_offline);
        final ImageView imagefileOutdatedoffline = (ImageView) v.findViewById(R.id.file_flag_outdateoffline);
        final ImageView imagefileerror = (ImageView) v.findViewById(R.id.file_flag_error);
        final ImageView imagefileeventinvault = (ImageView) v.findViewById(R.id.file_flag_eventinvault);
        // Hide imagefileeventinvault
        imagefileeventinvault.setVisibility(View.GONE);

        // Hide imagefileerror
        imagefileerror.setVisibility(View.GONE);

        if (imagefileoffline != null) {
            // Status above 0 marks an offline file. A status above 1 shows the outdated flag, and
            // a status of exactly 1 shows the normal flag; for example, status 2 makes only the
            // outdated icon visible. Folders and files with status 0 show neither flag.
            if (FileOfflineManager.getInstance().getOfflineStatus(mWebPath.getSyncId()) > 0 && mWebPath.isFile()) {
                if (FileOfflineManager.getInstance().getOfflineStatus(mWebPath.getSyncId()) > 1) {
                    Utils.setViewMargin(imagefileOutdatedoffline, 0, defaultmargin, 0, 0);
                    imagefileOutdatedoffline.setVisibility(View.VISIBLE);
                    imagefileoffline.setVisibility(View.GONE);
                } else {
                    Utils.setViewMargin(imagefileoffline, 0, defaultmargin, 0, 0);
                    imagefileoffline.setVisibility(View.VISIBLE);
                    imagefileOutdatedoffline.setVisibility(View.GONE);
                }
            } else {
                imagefileoffline.setVisibility(View.GONE);
                imagefileOutdatedoffline.setVisibility(View.GONE);
            }
        }

        final ImageView imagefileaction = (ImageView) v.findViewById(R.id.fileaction);
        final ImageView imagefiledownloadcancel = (ImageView) v.findViewById(R.id.downloadcancel);
        // The download-cancel and file-action icons are hidden whenever the layout contains them;
        // a missing view is skipped.
        if (imagefiledownloadcancel != null) {
            Log.d(TAG,"SETTING TO GONE");
            imagefiledownloadcancel.setVisibility(View.GONE);
        }
        if (imagefileaction != null) {
            Log.d(TAG,"SETTING TO GONE");
            imagefileaction.setVisibility(View.GONE);
        }else{
            Log.d(TAG,"SETTING IS NULL");
        }
        final TextView textfileattrib = (TextView) v.findViewById(R.id.fileattrib);
        if (textfileattrib != null) {
            // For a file, file_stats is filled with size and date straight away. For a folder, the
            // text is filled later by the background lookup in getFolderInfo.
            if (mWebPath.isFile()) {
                textfileattrib.setText(String.format(getString(R.string.file_stats), mWebPath.getFileSizeHuman(), mWebPath.getDateString()));
                textfileattrib.setVisibility(View.VISIBLE);
            } else {
                // Display the size and file count of the folder
                getFolderInfo(new Handler(), textfileattrib);
            }
        }

        // Setting the filename
        final TextView textfilename = (TextView) v.findViewById(R.id.filename);
        // Folders get zero padding on the name, and files get defaultmargin as top padding, in
        // line with the flags above.
        if (textfilename != null) {
            textfilename.setText(filenamefull);
            if (mWebPath.isFile() == false) {
                textfilename.setPadding(0, 0, 0, 0);
            } else {
                textfilename.setPadding(0, defaultmargin, 0, 0);
            }
        }
        final ImageView imagefileicon = (ImageView) v.findViewById(R.id.fileicon);
        // The drawable comes from the item's own icon id, and the padding keeps the icon 4 dp
        // inside its bounds on every side.
        imagefileicon.setImageDrawable(AppCompatResources.getDrawable(getContext(), mWebPath.getIconId()));
        imagefileicon.setPadding(defaultpadding_short, defaultpadding_short, defaultpadding_short, defaultpadding_short);

        // Hide the event action.
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.bottomsheetActionEvent);
        layout.setVisibility(View.GONE);

        // Starting variable for each layout id
        LinearLayout layoutsb_share = (LinearLayout) v.findViewById(R.id.bottomsheetActionShare);
        LinearLayout layoutsb_open = (LinearLayout) v.findViewById(R.id.bottomsheetActionOpen);
        LinearLayout layoutsb_download = (LinearLayout) v.findViewById(R.id.bottomsheetActionDownload);
        LinearLayout layoutsb_saveoffline = (LinearLayout) v.findViewById(R.id.bottomsheetActionSaveToLocal);
        LinearLayout layoutsb_removeoffline = (LinearLayout) v.findViewById(R.id.bottomsheetActionRemoveFromLocal);
        LinearLayout layoutsb_delete = (LinearLayout) v.findViewById(R.id.bottomsheetActionDelete);
        LinearLayout layoutsb_makelink = (LinearLayout) v.findViewById(R.id.bottomsheetActionMakeLink);
        LinearLayout layoutsb_managelink = (LinearLayout) v.findViewById(R.id.bottomsheetActionManageLink);
        LinearLayout layoutsb_makeshare = (LinearLayout) v.findViewById(R.id.bottomsheetActionMakeShare);
        LinearLayout layoutsb_manageshare = (LinearLayout) v.findViewById(R.id.bottomsheetActionManageShare);
        LinearLayout layoutsb_readable = (LinearLayout) v.findViewById(R.id.bottomsheetActionReadable);
        LinearLayout layoutsb_rename = (LinearLayout) v.findViewById(R.id.bottomsheetActionRename);
        LinearLayout layoutsb_favourite = (LinearLayout) v.findViewById(R.id.bottomsheetActionFavourite);
        LinearLayout layoutsb_move = (LinearLayout) v.findViewById(R.id.bottomsheetActionMove);
        LinearLayout layoutsb_copy = (LinearLayout) v.findViewById(R.id.bottomsheetActionCopy);
        LinearLayout duplicateMenu = (LinearLayout) v.findViewById(R.id.bottomsheetActionDuplicate);
        // The star row's icon and label show the current state, so a starred item offers un-star
        // and an unstarred one offers star.
        ImageView starredIcon = v.findViewById(R.id.actStarredIV);
        TextView starredTV = v.findViewById(R.id.actStarredTV);
        {
            if (mWebPath.isStarred()) {
                starredIcon.setImageResource(R.drawable.ic_starred);
                starredTV.setText(R.string.button_un_starred);
            }
            else {
                starredIcon.setImageResource(R.drawable.ic_un_starred);
                starredTV.setText(R.string.button_starred);
            }
        }

        // Folder branch. Visibility chosen here can still be overridden by manageShareUI, the
        // read-only block and the filepath block further down.
        if (mWebPath.isFile() == false) {
            // Hide action not available for folders for open and download
            layoutsb_share.setVisibility(View.GONE);
            layoutsb_open.setVisibility(View.GONE);
            layoutsb_download.setVisibility(View.GONE);
            layoutsb_removeoffline.setVisibility(View.GONE);
            duplicateMenu.setVisibility(View.GONE);

            // Check if the folder is a normal folder. For root of share or root/trash, rename and  move
            // must not be visible.
            if (mWebPath.isNormalFolder()) {
                // Normal folders get rename, move and delete; the other folders get only delete.
                layoutsb_rename.setVisibility(View.VISIBLE);
                layoutsb_move.setVisibility(View.VISIBLE);
                layoutsb_delete.setVisibility(View.VISIBLE);
            } else {
                layoutsb_rename.setVisibility(View.GONE);
                layoutsb_move.setVisibility(View.GONE);
                layoutsb_delete.setVisibility(View.VISIBLE);
            }

            // Handling offline option for folder
            if (FolderOfflineManagerFactory.getInstance().isParentFolderOffline(mWebPath.getSyncId())) {
                // Show Remove offline option.
                layoutsb_removeoffline.setVisibility(View.VISIBLE);
                // This test runs first, so when isParentFolderOffline is true for this folder's
                // sync id, remove-offline is shown even if isFolderOffline would also be true.
                layoutsb_saveoffline.setVisibility(View.GONE);
                layoutsb_removeoffline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickRemoveOffline(v);
                    }
                });
            } else if (!FolderOfflineManagerFactory.getInstance().isFolderOffline(mWebPath.getSyncId())) {
                //"Sync Offline" custom text for free tier (planid = 1)
                TextView actionSaveLocalText = layoutsb_saveoffline.findViewById(R.id.actSaveLocalText);
                // Plan ids 0 and 1 both take the non-pro string, because only ids above 1 select
                // action_sync_offline.
                String saveLocalText = getString(mUserConf.getPlanId() > 1 ? R.string.action_sync_offline : R.string.action_sync_offline_non_pro);
                actionSaveLocalText.setText(saveLocalText);

                // Show save offline option.
                layoutsb_saveoffline.setVisibility(View.VISIBLE);
                layoutsb_removeoffline.setVisibility(View.GONE);
                layoutsb_saveoffline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For folders, clickDownloadFileOffline goes on to check the plan and the
                        // offline limits before anything is downloaded.
                        clickDownloadFileOffline(v, DownloadCompleteAction.ONCOMPLETE_OFFLINE);
                    }
                });
            } else {
                // The folder itself is offline: hide both offline options.
                layoutsb_saveoffline.setVisibility(View.GONE);
                layoutsb_removeoffline.setVisibility(View.GONE);
            }
            // Copy is offered for every folder, whatever its kind.
            layoutsb_copy.setVisibility(View.VISIBLE);
            layoutsb_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCopy(v);
                }
            });


            // Set rename and move for Normal folder only.
            layoutsb_rename.setOnClickListener(new View.OnClickListener() {
                // Listeners are attached even when the row is hidden above; a row with GONE
                // visibility cannot be clicked, so only normal folders reach these handlers.
                @Override
                public void onClick(View v) {
                    clickRename(v);
                }
            });
            layoutsb_move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickMove(v);
                }
            });
        } else {
            // File branch. Copy, duplicate, rename, share, open, download and move all start out
            // visible, and later blocks may hide some of them.
            layoutsb_copy.setVisibility(View.VISIBLE);
            duplicateMenu.setVisibility(View.VISIBLE);
            layoutsb_rename.setVisibility(View.VISIBLE);
            duplicateMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickDuplicate(view);
                }
            });

            layoutsb_share.setVisibility(View.VISIBLE);
            layoutsb_open.setVisibility(View.VISIBLE);
            layoutsb_download.setVisibility(View.VISIBLE);
            layoutsb_move.setVisibility(View.VISIBLE);

            // Handling offline option for file
            if (FileOfflineManager.getInstance().getOfflineStatus(mWebPath.getSyncId()) > 0) {
                // Show Remove offline option.
                layoutsb_removeoffline.setVisibility(View.VISIBLE);
                // Any status above zero, whether an up-to-date offline copy (1) or an outdated one
                // (above 1), offers remove-offline.
                layoutsb_saveoffline.setVisibility(View.GONE);
                layoutsb_removeoffline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickRemoveOffline(v);
                    }
                });
            } else if (FolderOfflineManagerFactory.getInstance().isFolderOffline(mWebPath.getPid())) {
                // Hide both offline options.
                layoutsb_removeoffline.setVisibility(View.GONE);
                // The file's own status is 0 here, but its parent folder (pid) is offline, so
                // neither per-file offline option is offered.
                layoutsb_saveoffline.setVisibility(View.GONE);
            } else {
                // Show save offline option.
                layoutsb_removeoffline.setVisibility(View.GONE);
                layoutsb_saveoffline.setVisibility(View.VISIBLE);
            }

            // Setting listeners to view click.
            layoutsb_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Share, open and download all go through clickDownloadFile and differ only in
                    // the DownloadCompleteAction: export, open-with and save-public.
                    clickDownloadFile(v, DownloadCompleteAction.ONCOMPLETE_EXPORT);
                }
            });
            layoutsb_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickDownloadFile(v, DownloadCompleteAction.ONCOMPLETE_OPEN_WITH);
                }
            });
            layoutsb_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickDownloadFile(v, DownloadCompleteAction.ONCOMPLETE_SAVEPUBLIC);
                }
            });
            // For files, the save and remove listeners are attached without conditions; only the
            // visibility set above decides which one can be tapped.
            layoutsb_saveoffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickDownloadFileOffline(v, DownloadCompleteAction.ONCOMPLETE_OFFLINE);
                }
            });
            layoutsb_removeoffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRemoveOffline(v);
                }
            });

            layoutsb_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRename(v);
                }
            });

            layoutsb_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCopy(v);
                }
            });

            layoutsb_move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickMove(v);
                }
            });

        } // Else block ends.

        //favourite
        layoutsb_favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isStarred is read at tap time, so it decides whether clickStarred removes the
                // tag (true) or adds it (false).
                if (mWebPath != null) {
                    // The loader is looked up in the root view of the sheet.
                    clickStarred(v, mWebPath.isStarred(), mWebPath);
                }
            }
        });

        /** If links and shares creation are switched off for the user,
        hide the make-a-link and make share options **/
        manageShareUI(layoutsb_makelink,layoutsb_managelink,layoutsb_makeshare,layoutsb_manageshare);

        // Check readOnly flag to show menu options
        if (mWebPath.getReadOnly()) {
            // Runs after manageShareUI, so read-only overrides the link rows and the rows chosen
            // above. Rename, copy and the share rows are not changed here.
            layoutsb_readable.setVisibility(View.VISIBLE);
            layoutsb_delete.setVisibility(View.GONE);
            layoutsb_makelink.setVisibility(View.GONE);
            layoutsb_managelink.setVisibility(View.GONE);
            duplicateMenu.setVisibility(View.GONE);
            layoutsb_move.setVisibility(View.GONE);
        } else {
            layoutsb_readable.setVisibility(View.GONE);
            // Delete gets a listener only for writable items, and the handler depends on type:
            // files use clickActDelete and folders use clickActFolderDelete.
            if (mWebPath.isFile()) {
                layoutsb_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickActDelete(view);
                    }
                });
            } else {
                layoutsb_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickActFolderDelete(view);
                    }
                });
            }
        }

        // Any filepath whose contents are not empty takes this branch. The branch leaves only
        // remove-offline (plus rows not listed here) visible.
        if (!"".equals(mWebPath.getFilepath())){
            // This block runs last, so it overrides every earlier visibility choice, read-only
            // included. A null filepath also enters it, because "".equals(null) is false.
            layoutsb_makelink.setVisibility(View.GONE);
            layoutsb_share.setVisibility(View.GONE);
            layoutsb_open.setVisibility(View.GONE);
            layoutsb_download.setVisibility(View.GONE);
            layoutsb_favourite.setVisibility(View.GONE);
            layoutsb_delete.setVisibility(View.GONE);
            layoutsb_copy.setVisibility(View.GONE);
            duplicateMenu.setVisibility(View.GONE);
            layoutsb_rename.setVisibility(View.GONE);
            layoutsb_move.setVisibility(View.GONE);
            layoutsb_makeshare.setVisibility(View.GONE);
            layoutsb_saveoffline.setVisibility(View.GONE);
            layoutsb_removeoffline.setVisibility(View.VISIBLE);

        }
        return v;
    }

    /**
     * Files open DialogRenameFragment with the whole item, and folders open
     * DialogFolderRenameFragment with sync id, parent id and name. Both dialogs are shown on the
     * activity's fragment manager, so they stay up after this sheet dismisses itself.
     */
    public void clickRename(View v) {

        Log.d(TAG, "rename file");
        if (mWebPath.isFile()) {
            DialogFragment dialog = DialogRenameFragment.newInstance(mWebPath);
            ((DialogRenameFragment) dialog).setonCompleteListener(this.mlistener);
            dialog.show(getActivity().getSupportFragmentManager(), "dialogrename");
        } else {
            DialogFragment dialog = DialogFolderRenameFragment.newInstance(mWebPath.getSyncId(), mWebPath.getPid(), mWebPath.getName());
            ((DialogFolderRenameFragment) dialog).setonCompleteListener(this.mlistener);
            dialog.show(getActivity().getSupportFragmentManager(), "dialogrenamefolder");
        }
        dismiss();
    }

    /**
     * On a new thread, this sends api_version 1, the current time in milliseconds and sync_pid to
     * NativeApi.getDirInfo, then reads file_count and bytes from "output". For example, 12 files
     * and their byte total become the human-readable size plus "12 files", posted to the main
     * thread through mainThreadHandler. The handler must be tied to the main looper because the
     * posted code touches views; onCreateView creates it on that thread.
     */
    public void getFolderInfo(Handler mainThreadHandler, TextView textView) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject jobj = new JSONObject();
                    jobj.put("api_version", 1);
                    jobj.put("servtime", System.currentTimeMillis());

                    jobj.put("sync_pid", mWebPath.getSyncId());
                    JSONObject jout_obj = NativeApi.getDirInfo(jobj);
                    jout_obj = jout_obj.getJSONObject("output");

                    long fileCount = jout_obj.getLong("file_count");
                    long byte_Total = jout_obj.getLong("bytes");
                    // The count string takes the place of the date in file_stats, so folders show
                    // their size first and their file count second.
                    String prefix = fileCount+ " files";

                    String sizeReadable = Utils.getSizeReadable(byte_Total);
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The native call can return after the sheet has closed, and getString
                            // needs an attached fragment, so a detached fragment skips the update.
                            if (getActivity() == null || (!isAdded())) {
                                return;
                            }
                            textView.setText(String.format(getString(R.string.file_stats), sizeReadable, prefix));
                            textView.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to check offline folder size and file count when offline folder.");
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Opens ShareManageActivity for the item's sync id, then closes the sheet.
     */
    public void clickShareManage(View v) {

        Log.d(TAG, "Manage share");
        Intent i = new Intent(getContext(), ShareManageActivity.class);
        i.putExtra("syncid", mWebPath.getSyncId());
        getContext().startActivity(i);

        dismiss();
    }

    /**
     * Passes the whole item as the "webpath" parcelable rather than just its id.
     */
    public void clickCreateShare(View v) {

        Log.d(TAG, "Create share");
        Intent i = new Intent(getContext(), ShareCreateActivity.class);
        i.putExtra("webpath", mWebPath);
        getContext().startActivity(i);

        dismiss();
    }

    /**
     * Same target as clickShareManage, but also sets the "hidden" extra to true.
     */
    public void clickToAddMember(View v) {

        Log.d(TAG, "add member share");
        Intent i = new Intent(getContext(), ShareManageActivity.class);
        i.putExtra("syncid", mWebPath.getSyncId());
        i.putExtra("hidden", true);
        getContext().startActivity(i);

        dismiss();
    }

    /**
     * From ImageDetailActivity, this hands the move to a new MainActivity through "pid" and
     * "movelist". Anywhere else, it replaces content_frame with a CopytoFragment and pushes it on
     * the back stack. The id returned by commit is stored as the fragment's home identifier.
     * commit only schedules the transaction, so the listener setters that follow run before the
     * fragment's lifecycle callbacks.
     */
    public void clickMove(View v) {

        Log.d(TAG, "move file");
        mUserConf = UserConf.getLatestInstance();
        ArrayList<WebPath> objlist = new ArrayList<>();
        objlist.add(mWebPath);
        if (getActivity() != null && getActivity() instanceof ImageDetailActivity) {
            Intent i = new Intent(getContext(), MainActivity.class);
            i.putExtra("pid", mWebPath.getPid());
            i.putParcelableArrayListExtra("movelist", objlist);
            startActivity(i);
            dismiss();
        } else {
            // Differs from clickCopy's call only in the extra true argument, and the move path
            // also forwards cloudFilesMoveListener.
            CopytoFragment fragment = CopytoFragment.newInstance(-1, objlist,Boolean.valueOf(true));
            int identifier = getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.frag_enter,
                            R.anim.frag_exit,
                            R.anim.frag_pop_enter,
                            R.anim.frag_pop_exit
                    ).replace(R.id.content_frame, fragment, "current_fragment")
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
            fragment.setHomeFragmentIdentifier(identifier);
            fragment.setonCompleteListener(mlistener);
            fragment.setCloudFilesMoveListener(cloudFilesMoveListener);
            dismiss();
        }
    }

    /**
     * v must contain R.id.loader, which the row handler meets by passing the sheet's root view. A
     * starred item (isFavorite true) maps to apiType 0 and removeStarredTag; an unstarred one maps
     * to apiType 1 and addStarredTag. Either call succeeds only when output.success equals 1. For
     * example, unstarring with success 1 leads to result 1, which shows the toast, calls the
     * refresh listener and dismisses the sheet. A null response or any other value sets result 0,
     * and the sheet then stays open.
     */
    public void clickStarred(View v, boolean isFavorite, WebPath webPath) {
        final ProgressBar loader = (ProgressBar) v.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        final Handler mainThreadHandler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int apiType = -1, result;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("api_version", 1);
                    jsonObject.put("servtime", System.currentTimeMillis());

                    if (isFavorite)
                        apiType = 0;
                    else
                        apiType = 1;

                    JSONObject jSonOutPutObj;
                    // apiType is reset to -1 on failure, but the main-thread code looks at it only
                    // when result is 1.
                    if (apiType == 0) {
                        jSonOutPutObj = NativeApi.removeStarredTag(jsonObject, mWebPath.getSyncId());
                        if (jSonOutPutObj != null) {
                            JSONObject jObj = jSonOutPutObj.getJSONObject("output");
                            if (jObj == null || jObj.getInt("success") != 1) {
                                apiType = -1;
                                result = 0;
                            }
                            else
                                result = 1;
                        } else {
                            apiType = -1;
                            result = 0;
                        }
                    } else {
                        jSonOutPutObj = NativeApi.addStarredTag(jsonObject, mWebPath.getSyncId(), mUserConf.getUserId());
                        if (jSonOutPutObj != null) {
                            JSONObject jObj = jSonOutPutObj.getJSONObject("output");
                            if (jObj == null || jObj.getInt("success") != 1) {
                                apiType = -1;
                                result = 0;
                            }
                            else
                                result = 1;
                        } else {
                            apiType = -1;
                            result = 0;
                        }
                    }
                   // Runs after both branches, whether the tag call succeeded or failed.
                   NativeApi.updateTagFiles(mUserConf.getRootSyncId());

                    // The anonymous Runnable below can capture only effectively final locals, so
                    // the outcome is copied into finals.
                    final int finalApiType = apiType;
                    final int finalResult = result;

                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips every UI step when the sheet has already been detached from
                            // its activity.
                            if (getActivity() == null || (!isAdded())) {
                                return;
                            }
                            loader.setVisibility(View.GONE);
                            if (finalResult == 1) {
                                if (finalApiType == 0)
                                    removeStarred(webPath);
                                else if (finalApiType == 1)
                                    addStarred(webPath);
                                if (refreshListener != null)// update the listing if changes happen
                                    refreshListener.onStarredRefresh();
                                dismiss();
                            }
                            else
                                SyncApplication.log(TAG, "Starred API call failed");
                        }
                    });
                } catch (Exception e) {
                    SyncApplication.log(TAG, "Starred API call failed: ", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Shows the starred toast and records the add-favorite analytics event with the item's name
     * and human-readable size.
     */
    public void addStarred(WebPath webPath) {
        Toast.makeText(getActivity(), R.string.message_starred, Toast.LENGTH_SHORT).show();
        mpStarredEvent(Boolean.valueOf(webPath.isFile()),getResources().getString(R.string.event_add_favorite),webPath.getName(),webPath.getFileSizeHuman());
    }

    /**
     * Mirror of addStarred, using the un-starred message and the remove-favorite event name.
     */
    public void removeStarred(WebPath webPath) {
        Toast.makeText(getActivity(), R.string.message_un_starred, Toast.LENGTH_SHORT).show();
        mpStarredEvent(Boolean.valueOf(webPath.isFile()),getResources().getString(R.string.event_remove_favorite),webPath.getName(),webPath.getFileSizeHuman());
    }

    /**
     * For files, mimeType and fileSize are added only when the name holds a dot. For example,
     * "report.pdf" gets both properties from Utils.shift and the size, while "README" sends an
     * empty property object. Folders send null properties. Tracking failures are logged rather
     * than thrown, so the starring flow goes on.
     */
    private void mpStarredEvent(Boolean isFile,String event, String filename, String fileSize){
        try{
            if(isFile){
                JSONObject props = new JSONObject();
                if (!filename.isEmpty() && filename.contains(".")) {
                    String type = Utils.shift(getActivity(), new String[]{filename});
                    props.put("mimeType", type);
                    props.put("fileSize", fileSize);
                }
                MixpanelEventTracker.getInstance().trackEvent(event, props);
            }else{
                MixpanelEventTracker.getInstance().trackEvent(event, null);
            }
        }catch (Exception mpE){
            SyncApplication.log(TAG, "Mixpanel event tracking exception: ", mpE);
        }
    }

    /**
     * Same routing as clickMove, but through the "copylist" extra, with no move flag and no cloud
     * move listener.
     */
    public void clickCopy(View v) {

        Log.d(TAG, "copy file");
        mUserConf = UserConf.getLatestInstance();
        ArrayList<WebPath> objlist = new ArrayList<>();
        objlist.add(mWebPath);
        if (getActivity() != null && getActivity() instanceof ImageDetailActivity) {
            Intent i = new Intent(getContext(), MainActivity.class);
            i.putExtra("pid", mWebPath.getPid());
            i.putParcelableArrayListExtra("copylist", objlist);
            startActivity(i);
            dismiss();
        } else {
            CopytoFragment fragment = CopytoFragment.newInstance(-1, objlist);
            int identifier = getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.frag_enter,
                            R.anim.frag_exit,
                            R.anim.frag_pop_enter,
                            R.anim.frag_pop_exit
                    ).replace(R.id.content_frame, fragment, "current_fragment")
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
            fragment.setHomeFragmentIdentifier(identifier);
            fragment.setonCompleteListener(mlistener);
            dismiss();
        }
    }

    /**
     * From ImageDetailActivity, this sends the item to MainActivity under "copylist", the same
     * extra as copy. Elsewhere, only files open DialogDuplicateFragment with their parent id; a
     * folder just closes the sheet. The sheet is dismissed on every path.
     */
    public void clickDuplicate(View v) {

        Log.d(TAG, "duplicate file");
        mUserConf = UserConf.getLatestInstance();
        ArrayList<WebPath> objlist = new ArrayList<>();
        objlist.add(mWebPath);
        if (getActivity() != null && getActivity() instanceof ImageDetailActivity) {
            Intent i = new Intent(getContext(), MainActivity.class);
            i.putExtra("pid", mWebPath.getPid());
            i.putParcelableArrayListExtra("copylist", objlist);
            startActivity(i);
        } else {
            if (mWebPath.isFile()) {
                DialogFragment dialog = DialogDuplicateFragment.newInstance(objlist, mWebPath.getPid());
                ((DialogDuplicateFragment) dialog).setonCompleteListener(mlistener);
                dialog.show(getActivity().getSupportFragmentManager(), "dialogduplicate");
            }
        }
        dismiss();
    }

    /**
     * Runs in order: removes the item's offline copy through NativeApi, nudges the watcher thread,
     * then shows DialogPathDeleteFragment with mlistener. A JSONException from the first two steps
     * is logged, and the dialog still appears.
     */
    public void clickActDelete(View view) {
        Log.d(TAG, "Remove offline file");
        try {
            NativeApi.removeOfflineFile(mWebPath.getSyncId());
            NativeApi.nudgeWatcherThread();
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException", e);
        }
        Log.d(TAG, "click act delete");
        DialogFragment dialog = DialogPathDeleteFragment.newInstance(mWebPath);
        ((DialogPathDeleteFragment) dialog).setonCompleteListener(mlistener);
        dialog.show(getActivity().getSupportFragmentManager(), "dialogpathdelete");
        dismiss();
    }

    public void clickActFolderDelete(View view) {
        // A share root that is not a hidden share gets only a warning alert with a Close button,
        // and no deletion takes place. Every other folder opens DialogFolderDelete. The sheet is
        // dismissed in both cases.
        if (mWebPath.getShareRoot() && !mWebPath.isHiddenShare()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("Delete Folder");
            alertDialog.setMessage(getString(R.string.feedback_folder_delete_warning));
            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();

        } else {
            DialogFragment dialog = DialogFolderDelete.newInstance(mWebPath);
            ((DialogFolderDelete) dialog).setonCompleteListener(mlistener);
            dialog.show(getActivity().getSupportFragmentManager(), "dialogfolderdelete");
        }

        dismiss();
    }

    /**
     * When the parent folder is offline, the file's existing offline copy is looked up by sync id.
     * If no copy is found, a toast appears and the method returns without dismissing the sheet. A
     * copy that has a path skips the download: with permission granted, MainActivity or
     * ImageDetailActivity receives that path directly through onDialogDownloadSuccess. In every
     * other case DialogDownloadFragment fetches the file. Without permission, the sheet just
     * dismisses.
     */
    private void clickDownloadFile(View v, DownloadCompleteAction downloadCompleteAction) {
        FolderOfflineManagerFactory folderOfflineManagerFactory = FolderOfflineManagerFactory.getInstance();
        String filepath = "";
        if (folderOfflineManagerFactory.isFolderOffline(mWebPath.getPid())) {
            WebPath existingOfflineFile = folderOfflineManagerFactory.getFolderOfflineManager(mWebPath.getPid()).getExistingOfflineInDirBySyncid(mWebPath.getSyncId());
            if (existingOfflineFile == null) {
                Toast.makeText(getContext(), "Cannot access the file", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!existingOfflineFile.getFilepath().isEmpty()) {
                filepath = existingOfflineFile.getFilepath();
            }
        }
        if (FileUtils.checkPermission(getActivity())) {
            if (!filepath.isEmpty() && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).onDialogDownloadSuccess(filepath, downloadCompleteAction);
            } else if (!filepath.isEmpty() && getActivity() instanceof ImageDetailActivity) {
                ((ImageDetailActivity) getActivity()).onDialogDownloadSuccess(filepath, downloadCompleteAction);
            } else {
                DialogDownloadFragment.newInstance(mWebPath, downloadCompleteAction).show(getFragmentManager(), "dlgdownload");
            }

        }
        dismiss();
    }

    /**
     * Nothing happens, the sheet included, unless FileUtils.checkPermission passes. Files are
     * queued through FileOfflineManager. Folders on plan 1 or lower get the pro-feature dialog.
     * Other folders are checked with canOfflineMore before DialogFolderOfflineFragment opens.
     */
    private void clickDownloadFileOffline(View v, DownloadCompleteAction downloadCompleteAction) {
        if (FileUtils.checkPermission(getActivity())) {
            if (mWebPath.isFile()) {
                FileOfflineManager.getInstance().downloadOfflineFile(mWebPath);
            } else if (mUserConf.getPlanId() <= 1) {
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(Objects.requireNonNull(getContext()));
                builder.setTitle(getString(R.string.dialog_pro_feature));
                builder.setMessage(getString(R.string.dialog_upgrade));
                builder.setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                //Default error message
                String message = getString(R.string.dialog_offline_folder_error_default);
                // Each non-success code picks a message formatted with its matching limit
                // constant; a code not listed here keeps the default message.
                FolderOfflineManagerFactory.FolderOfflineStatusCode folderOfflineStatusCode = FolderOfflineManagerFactory.getInstance().canOfflineMore();
                if (folderOfflineStatusCode == FolderOfflineManagerFactory.FolderOfflineStatusCode.Success) {
                    DialogFragment dialog = DialogFolderOfflineFragment.newInstance(mWebPath);
                    ((DialogFolderOfflineFragment) dialog).setAdapter(mAdapter);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialogfolderoffline");

                } else if (folderOfflineStatusCode == FolderOfflineManagerFactory.FolderOfflineStatusCode.NoStorage) {
                    message = String.format(getString(R.string.dialog_offline_folder_space), FolderOfflineManagerFactory.FolderOfflineMinimumStorageRequired);
                } else if (folderOfflineStatusCode == FolderOfflineManagerFactory.FolderOfflineStatusCode.SingleFolderCountExceeds) {
                    message = String.format(getString(R.string.dialog_offline_single_folder_count_limit), FolderOfflineManagerFactory.MAXSingleFolderOfflineFiles);
                } else if (folderOfflineStatusCode == FolderOfflineManagerFactory.FolderOfflineStatusCode.SingleFolderSizeExceeds) {
                    message = String.format(getString(R.string.dialog_offline_single_folder_size_limit), FolderOfflineManagerFactory.MaxSingleFolderOfflineSizeLimit);
                } else if (folderOfflineStatusCode == FolderOfflineManagerFactory.FolderOfflineStatusCode.totalCountExceeds) {
                    message = String.format(getString(R.string.dialog_offline_folder_count_limit), FolderOfflineManagerFactory.MaxFolderOfflineFiles);
                } else if (folderOfflineStatusCode == FolderOfflineManagerFactory.FolderOfflineStatusCode.totalSizeExceeds) {
                    message = String.format(getString(R.string.dialog_offline_folder_size_limit), FolderOfflineManagerFactory.MaxFolderOfflineSize);
                }
                // The error dialog is shown for every code other than Success, so it never appears
                // together with the offline dialog.
                if (folderOfflineStatusCode != FolderOfflineManagerFactory.FolderOfflineStatusCode.Success) {
                    AlertDialog.Builder builder = new
                            AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setTitle(getString(R.string.dialog_offline_folder_error));
                    builder.setMessage(message);
                    builder.setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
            dismiss();
        }
    }

    /**
     * A file's offline copy is removed at once and the offline list is refreshed. A folder opens
     * DialogFolderUnOfflineFragment, and the refresh is requested right after the dialog is shown,
     * not after the user answers it.
     */
    public void clickRemoveOffline(View v) {

        if (mWebPath.isFile()) {
            Log.d(TAG, "Remove offline file");
            FileOfflineManager.getInstance().removeofflineFile(mWebPath.getSyncId());
            if (mOfflineListener != null) {
                mOfflineListener.OfflineFilesFragmentRefresh();
            } else {
                Log.d(TAG, "mOfflineListener is null");
            }
        } else {
            Log.d(TAG, "Remove offline Folder");
            DialogFragment dialog = DialogFolderUnOfflineFragment.newInstance(mWebPath);
            dialog.show(getActivity().getSupportFragmentManager(), "dialogfolderunoffline");
            if (mOfflineListener != null) {
                mOfflineListener.OfflineFilesFragmentRefresh();
            }
        }
        dismiss();
    }

    /**
     * Link creation is handed to LinkActions with the true flag, then the sheet closes.
     */
    public void clickActMakeLink(View view) {
        Log.d(TAG, "Create a link");
        LinkActions.clickActMakeLink(getActivity(), mWebPath, true);
        dismiss();
    }

    private void clickActDeleteLink(View v) {
        DialogFolderDelete.DialogFolderTaskCompleteListener listener = this.mlistener;
        LinkActions.clickActDeleteLink(getActivity(), mWebPath,
                listener != null ? (() -> listener.folderTaskCompleted(1, "linkdelete")) : null);
        dismiss();
    }

    /**
     * The link-management screen is handled by LinkActions for this item.
     */
    private void clickActManageLink(View v) {
        LinkActions.clickActManageLink(getActivity(), mWebPath);
        dismiss();
    }

    private void clickActCopyLink(View v) {
        LinkActions.clickActCopyLink(mWebPath, new LinkUrlCallback(getActivity(), LinkActions.getClipboardUrlListener(getActivity(), this)));
        dismiss();
    }

    private void clickActShareLink(View v) {
        LinkActions.clickActShareLink(mWebPath, new LinkUrlCallback(getActivity(), LinkActions.getShareLinkUrlListener(getActivity(), this)));
        dismiss();
    }

    /**
     * If links and shares creation are switched off for the user,
     * hide the make-a-link and make share options
     */
    public void manageShareUI(LinearLayout layoutsb_makelink, LinearLayout layoutsb_managelink, LinearLayout layoutsb_makeshare, LinearLayout layoutsb_manageshare) {
        // All four rows start hidden, so the branches below only need to reveal the rows that
        // apply.
        layoutsb_makelink.setVisibility(View.GONE);
        layoutsb_managelink.setVisibility(View.GONE);
        layoutsb_makeshare.setVisibility(View.GONE);
        layoutsb_manageshare.setVisibility(View.GONE);

        /* Manage links */
        // Check user can create links or not.
        if (mUserConf.getCreateLink() == 1) { // Creation of links enabled
            // With link creation enabled, an item that already has a public link offers
            // manage-link, and any other item offers make-link.
            if (mWebPath.getPublink()) {
                layoutsb_makelink.setVisibility(View.GONE);
                layoutsb_managelink.setVisibility(View.VISIBLE);
                layoutsb_managelink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickActManageLink(v);
                    }
                });
            } else {
                layoutsb_managelink.setVisibility(View.GONE);
                layoutsb_makelink.setVisibility(View.VISIBLE);
                layoutsb_makelink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickActMakeLink(v);
                    }
                });
            }
        } else {
            layoutsb_makelink.setVisibility(View.GONE);
            layoutsb_managelink.setVisibility(View.GONE);
        }

        /* Manage share */
        // Check user can create shares or not.
        if (mUserConf.getCreateShare() == 1) { // Creation of shares enabled
            // Manage-share appears only for a folder that is the root (isStRoot) of a normal or
            // both share.
            if (!mWebPath.isFile() && (mWebPath.isNormalShare() || mWebPath.isBothShare()) && mWebPath.isStRoot()) {
                // A folder that is the root of a normal or both share.
                layoutsb_manageshare.setVisibility(View.VISIBLE);
                layoutsb_makeshare.setVisibility(View.GONE);
                layoutsb_manageshare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickShareManage(v);
                    }
                });
            } else if (!mWebPath.isFile()) { // Not a root of share
                layoutsb_manageshare.setVisibility(View.GONE);
                layoutsb_makeshare.setVisibility(View.GONE);
                // An unshared folder offers create-share. A hidden or app-only share root shows
                // the same row, but it opens the add-member flow. Any other folder gets neither
                // row.
                if (mWebPath.isUnShared()) {
                    layoutsb_makeshare.setVisibility(View.VISIBLE);
                    layoutsb_makeshare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickCreateShare(v);
                        }
                    });
                } else if ((mWebPath.isHiddenShare() || mWebPath.isOnlyAppShare()) && mWebPath.isStRoot()) {
                    layoutsb_makeshare.setVisibility(View.VISIBLE);
                    layoutsb_makeshare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickToAddMember(v);
                        }
                    });
                }
            } else {  // File
                layoutsb_manageshare.setVisibility(View.GONE);
                layoutsb_makeshare.setVisibility(View.GONE);
            }
        } else { // Creation of shares disabled.
            // With share creation off, make-share stays hidden, but existing normal or both share
            // roots can still be managed.
            layoutsb_makeshare.setVisibility(View.GONE);
            // Check if the item is a share or not; if it is,
            // then show the manage option otherwise remove.
            if (!mWebPath.isFile() && (mWebPath.isNormalShare() || mWebPath.isBothShare()) && mWebPath.isStRoot()) {
                layoutsb_manageshare.setVisibility(View.VISIBLE);
                layoutsb_manageshare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickShareManage(v);
                    }
                });
            } else {
                layoutsb_manageshare.setVisibility(View.GONE);
            }
        }

        /* Set to hide links and shares if item is readonly */
        if(mWebPath.getReadOnly()){
            // Only the link rows are hidden for read-only items here; the share rows keep whatever
            // the branches above chose.
            layoutsb_makelink.setVisibility(View.GONE);
            layoutsb_managelink.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host to reload its listing after a star or unstar succeeds.
     */
    public interface StarredRefreshListener {
        void onStarredRefresh();
    }

}// Class end
