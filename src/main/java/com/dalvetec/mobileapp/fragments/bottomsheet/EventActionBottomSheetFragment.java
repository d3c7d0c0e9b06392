/*
 * Bottom sheet for one event entry. It shows the event's name, date label and icon, hides every
 * action row except the event row, and on that row checks whether the event's directory can be
 * opened. newInstance packs the sync id, count, parent id, file name, icon resource and date name
 * into arguments, which onCreate copies into fields before onCreateView reads them. onCreateDialog
 * supplies the nested BottomSheetDialog so the window is sized from resources. The check calls
 * NativeApi.eventCheckAvailable on a worker thread and passes 1 or 0 to a main-thread Handler,
 * which either opens FilesFragment for the parent id or shows a toast.
 */
package com.dalvetec.mobileapp.fragments.bottomsheet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.fragments.FilesFragment;
import com.dalvetec.mobileapp.utils.Utils;

import org.json.JSONException;

public class EventActionBottomSheetFragment extends BottomSheetDialogFragment {
    private String TAG = this.getClass().getSimpleName();
    /**
     * These are argument keys, and each must stay distinct because newInstance and onCreate pair
     * values by these strings.
     */
    static final String ARG_EVENTSYNCID = "param1";
    static final String ARG_EVENTCOUNT = "param2";
    static final String ARG_EVENTPID = "param3";
    static final String ARG_EVENTFILENAME = "param4";
    static final String ARG_EVENTICONID = "param5";
    static final String ARG_EVENTDATENAME = "param6";

    private long mEventSyncid;
    private long mItemCount;
    private long mEventPid;
    private String mEventfilename;
    private int mEventiconid;
    private String mEventDateName;

    /**
     * Subclass of the Material dialog that changes only the window sizing after creation; its
     * constructors pass straight through.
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
            Log.d("PathAction", "width = " + width);
            // Without a window there is nothing to size, so the method returns right after the
            // base onCreate.
            if (getWindow() == null) {
                Log.d("PathActionBot", "window is null");
                return;
            }
            // If bottomsheet_width resolves to zero or less, the sheet spans the full width;
            // otherwise it is that many pixels wide. The height always matches the parent.
            getWindow().setLayout((width <= 0) ? WindowManager.LayoutParams.MATCH_PARENT : width, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    static public EventActionBottomSheetFragment newInstance(long eventSyncId, long count, long pid, String filename, int iconid, String datename ) {
        EventActionBottomSheetFragment fragment = new EventActionBottomSheetFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_EVENTSYNCID, eventSyncId);
        args.putString(ARG_EVENTDATENAME, datename);
        args.putString(ARG_EVENTFILENAME, filename);
        args.putLong(ARG_EVENTCOUNT, count);
        args.putLong(ARG_EVENTPID, pid);
        args.putInt(ARG_EVENTICONID, iconid);
        fragment.setArguments(args);
        return fragment;
    }

    public void onAttachToParentFragment(Fragment fragment) {
        Log.d(TAG, "onAttachToParentFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the fields stay at their defaults: 0 for the ids, count and icon, and
        // null for the strings.
        if (getArguments() != null) {
            mEventSyncid = getArguments().getLong(ARG_EVENTSYNCID);
            mEventDateName = getArguments().getString(ARG_EVENTDATENAME);
            mEventfilename = getArguments().getString(ARG_EVENTFILENAME);
            mItemCount = getArguments().getLong(ARG_EVENTCOUNT);
            mEventPid = getArguments().getLong(ARG_EVENTPID);
            mEventiconid = getArguments().getInt(ARG_EVENTICONID);
        }
        // getParentFragment() is null when the sheet is not nested in another fragment; this is
        // harmless here because the callee only logs.
        onAttachToParentFragment(getParentFragment());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Using the nested subclass here is what applies the bottomsheet_width sizing.
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme());
        //TODO change theme of dialog to light/dark based on start up selection
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup group, Bundle savedInstance) {
        // Most of what follows hides the flag icons and action rows of this layout that do not
        // apply to an event.
        View view = inflator.inflate(R.layout.fragment_path_action, group);
        // The value 4 goes through Utils.convertDpToPixel, and the result pads all four sides of
        // the icon below.
        int padding = (int) Utils.convertDpToPixel(4, getContext());
        int flagIconPadding = (int) Utils.convertDpToPixel(15, getContext());

        //TODO: Change icons per state of if item is in offline mode or if item is a favorite

        ImageView fileflaglink = view.findViewById(R.id.file_flag_link);
        fileflaglink.setVisibility(View.GONE);

        ImageView fileflagoffline = view.findViewById(R.id.file_flag_offline);
        ImageView fileflagoutdateoffline = view.findViewById(R.id.file_flag_outdateoffline);
        ImageView fileflaginvault = view.findViewById(R.id.file_flag_error);
        ImageView fileflageventinvault = view.findViewById(R.id.file_flag_eventinvault);

        fileflagoffline.setVisibility(View.GONE);
        fileflagoutdateoffline.setVisibility(View.GONE);
        fileflageventinvault.setVisibility(View.GONE);
        fileflaginvault.setVisibility(View.GONE);
        ImageView imageView = view.findViewById(R.id.fileaction);
        ImageView imageViewCancel = view.findViewById(R.id.downloadcancel);

        // Unlike the other lookups, these two views are null-checked, so the sheet still builds if
        // the layout lacks them.
        if (imageViewCancel != null) {
            Log.d(TAG, "SETTING TO GONE");
            imageViewCancel.setVisibility(View.GONE);
        }
        if (imageView != null) {
            Log.d(TAG, "SETTING TO GONE");
            imageView.setVisibility(View.GONE);
        }else{
            Log.d(TAG, "SETTING IS NULL");
        }
        TextView fileAttrib = view.findViewById(R.id.fileattrib);
        // The date label fills the attribute text; a null date name shows as empty.
        fileAttrib.setText(this.mEventDateName);
        fileAttrib.setVisibility(View.VISIBLE);

        TextView filename = view.findViewById(R.id.filename);
        filename.setText(this.mEventfilename);
        filename.setPadding(0,0,0,0);
        filename.setVisibility(View.VISIBLE);

        ImageView fileicon = view.findViewById(R.id.fileicon);
        // mEventiconid must be a drawable resource id; it comes straight from newInstance.
        Drawable d = AppCompatResources.getDrawable(getContext(), mEventiconid);
        fileicon.setImageDrawable(d);
        fileicon.setPadding(padding, padding, padding, padding);

        // Set up local actions
        LinearLayout bottomsheetEvent = view.findViewById(R.id.bottomsheetActionEvent);
        LinearLayout bottomsheetShare = view.findViewById(R.id.bottomsheetActionShare);
        LinearLayout bottomsheetOpen = view.findViewById(R.id.bottomsheetActionOpen);
        LinearLayout bottomsheetDownload = view.findViewById(R.id.bottomsheetActionDownload);
        LinearLayout bottomsheetSaveToLocal = view.findViewById(R.id.bottomsheetActionSaveToLocal);
        LinearLayout bottomsheetRemoveFromLocal = view.findViewById(R.id.bottomsheetActionRemoveFromLocal);
        LinearLayout bottomsheetDelete = view.findViewById(R.id.bottomsheetActionDelete);
        LinearLayout bottomsheetMakeLink = view.findViewById(R.id.bottomsheetActionMakeLink);
        LinearLayout bottomsheetManageLink = view.findViewById(R.id.bottomsheetActionManageLink);
        LinearLayout bottomsheetManageShare = view.findViewById(R.id.bottomsheetActionManageShare);
        LinearLayout bottomsheetMakeShare = view.findViewById(R.id.bottomsheetActionMakeShare);
        LinearLayout bottomsheetReadable = view.findViewById(R.id.bottomsheetActionReadable);
        LinearLayout bottomsheetCopy = view.findViewById(R.id.bottomsheetActionCopy);
        LinearLayout bottomsheetRename = view.findViewById(R.id.bottomsheetActionRename);
        LinearLayout bottomsheetDuplicate = view.findViewById(R.id.bottomsheetActionDuplicate);

        // Set up local visibility
        bottomsheetEvent.setVisibility(View.VISIBLE);
        // Every action row other than the event row is hidden, so the event action is the only one
        // a user can tap.
        bottomsheetOpen.setVisibility(View.GONE);
        bottomsheetDownload.setVisibility(View.GONE);
        bottomsheetDelete.setVisibility(View.GONE);
        bottomsheetSaveToLocal.setVisibility(View.GONE);
        bottomsheetRemoveFromLocal.setVisibility(View.GONE);
        bottomsheetMakeLink.setVisibility(View.GONE);
        bottomsheetManageLink.setVisibility(View.GONE);
        bottomsheetShare.setVisibility(View.GONE);
        bottomsheetReadable.setVisibility(View.GONE);
        bottomsheetCopy.setVisibility(View.GONE);
        bottomsheetRename.setVisibility(View.GONE);
        bottomsheetDuplicate.setVisibility(View.GONE);
        bottomsheetManageShare.setVisibility(View.GONE);
        bottomsheetMakeShare.setVisibility(View.GONE);

        // Set up local actions
        bottomsheetEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog appears before the worker starts and is dismissed first in
                // handleMessage, whatever the result. The no-argument Handler below binds to the
                // thread running this click, the main thread, so handleMessage can safely touch
                // views and fragments.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(getContext(), "Loading",
                        "Preparing item...");
                // Create the Handler
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Close the Dialog
                        ringProgressDialog.dismiss();
                        // A sheet detached meanwhile (the screen turned) has nothing left to show.
                        if (!isAdded()) {
                            return;
                        }
                        Bundle data = msg.getData();
                        // A value of 1 means the event is available. A value of 0 covers both an
                        // unavailable event and a JSONException in the worker.
                        int exists = data.getInt("exists");
                        //Directory does exist, load this directory
                        if (exists == 1) {
                            // Navigation targets the event's parent id; the sync id was used only
                            // for the availability check.
                            FilesFragment filesFragment = FilesFragment.newInstance( mEventPid);
                            dismiss();
                            FragmentManager fm = getFragmentManager();
                            // This replaces the contents of content_frame and records the step on
                            // the back stack under the FilesFragment class name, so Back returns
                            // to the previous screen.
                            FragmentTransaction ft = fm.beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.frag_enter,
                                            R.anim.frag_exit,
                                            R.anim.frag_pop_enter,
                                            R.anim.frag_pop_exit)
                                    .replace(R.id.content_frame, filesFragment, "current_fragment");
                            ft.addToBackStack(filesFragment.getClass().getSimpleName()).commit();
                        } else {
                            // The message resource is formatted with the literal word Directory as
                            // its argument.
                            Toast.makeText(getContext(), String.format(getString(R.string.dialog_download_unavailable_single_msg), "Directory"), Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                };
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The value starts at 0, so a JSONException from the check reads as not
                        // available.
                        int exists = 0;
                        try {
                            exists = NativeApi.eventCheckAvailable(mEventSyncid, mEventPid) ? 1 : 0;
                        } catch (JSONException e) {
                        }
                        // The result travels in the Message's data Bundle under the key exists,
                        // which handleMessage reads back.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putInt("exists", exists);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        });


        // The Open, Download, Save to local and Remove from local rows were hidden above, so these
        // listeners sit on rows the user never sees, and they do nothing when clicked.
        bottomsheetOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        bottomsheetDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        bottomsheetSaveToLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        bottomsheetRemoveFromLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // With the arguments applied, this view becomes the content of the sized dialog from
        // onCreateDialog.
        return view;
    }
}
