/*
 * Asks for confirmation before deleting one or more items, then deletes them in the background.
 * The syncid list and a parent pid are built when the dialog is created. Delete swaps the prompt
 * for a spinner, disables itself and renames Cancel to Close. It then runs the native multidelete,
 * refreshes the file provider for that pid and nudges the watcher thread. Once those calls return,
 * the dialog is dismissed and the listener is called on the UI thread with (1, "multidelete").
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMultiDeleteFragment extends DialogFragment {
    private String TAG = getClass().getSimpleName();

    private static final String ARG_PARAM1 = "webpaths";
    private ArrayList<WebPath> mWebPaths;

    /**
     * Optional, and called only after a delete in which no exception was thrown.
     */
    DialogFolderDelete.DialogFolderTaskCompleteListener listener;

    /**
     * Hidden until Delete is pressed, then shown in place of the prompt.
     */
    private View mSpinnerView;


    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener l) {
        this.listener = l;
    }

    public DialogMultiDeleteFragment() {
        // Required empty public constructor
    }

    /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Items to delete.
         * @return A new instance of fragment DialogMultiDeleteFragment.
         */
        public static DialogMultiDeleteFragment newInstance (ArrayList < WebPath > param1){
            DialogMultiDeleteFragment fragment = new DialogMultiDeleteFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList(ARG_PARAM1, param1);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                mWebPaths = getArguments().getParcelableArrayList(ARG_PARAM1);
            }
        }

        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState){
            View multideleteView = getActivity().getLayoutInflater().inflate(R.layout.dialog_multidelete, null);
            View errorView;
            if ((errorView = multideleteView.findViewById(R.id.error_message)) != null) {
                errorView.setVisibility(View.GONE);
            }
            TextView multideleteTxt = multideleteView.findViewById(R.id.dialog_multidelete_prompt);
            mSpinnerView = multideleteView.findViewById(R.id.multidelete_spinner);

            AlertDialog.Builder multideleteBuilder = new AlertDialog.Builder(getActivity());

            // For three items the title receives "3 files" and the message " these files". A
            // single item uses its name in both. An empty list sets neither a title nor a message.
            if (mWebPaths.size() > 1) {
                multideleteBuilder.setTitle(String.format(getString(R.string.dialog_delete_title), String.valueOf(mWebPaths.size()) + " files"))
                        .setMessage(String.format(getString(R.string.dialog_delete_msg), " these files"));
            } else if (mWebPaths.size() == 1) {
                multideleteBuilder.setTitle(String.format(getString(R.string.dialog_delete_title), mWebPaths.get(0).getName()))
                        .setMessage(String.format(getString(R.string.dialog_delete_msg), mWebPaths.get(0).getName()));
            }
            multideleteBuilder.setView(multideleteView);

            // Add the buttons
            multideleteBuilder.setPositiveButton(R.string.button_delete, null);
            multideleteBuilder.setNegativeButton(R.string.button_cancel, null);


            // Create the AlertDialog object
            final AlertDialog multideleteDialog = multideleteBuilder.create();

            // The list is built once, when the dialog is created, and is not rebuilt at click
            // time.
            final JSONArray deleteItems = new JSONArray();
            long temppid = 0L;
            // The pid is overwritten on each item, so finalPid ends up as the pid of the last
            // item, or 0 for an empty list. A JSONException is reported through Sentry's logcat
            // adapter, and any items added before it stay in the list.
            try {
                for (WebPath mWebPath : mWebPaths) {
                    temppid = mWebPath.getPid();

                    JSONObject itemobj = new JSONObject();
                    itemobj.put("syncid", mWebPath.getSyncId());

                    deleteItems.put(itemobj);
                }
            } catch (JSONException e) {
                // Report error
                SentryLogcatAdapter.e(TAG, "Error deleting item", e);
            }

            // Initialize dialog handling
            multideleteDialog.show();

            final long finalPid = temppid;
            // The buttons exist only after show(). The builder was given null listeners, and
            // setting them on the buttons directly means a click no longer auto-dismisses, so the
            // dialog stays open while the delete runs.
            Button confirm = multideleteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A click already runs on the UI thread, and runOnUiThread runs the action at
                    // once in that case, so the UI changes happen before the background work is
                    // queued.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSpinnerView.setVisibility(View.VISIBLE);
                            multideleteView.findViewById(R.id.dialog_multidelete_prompt).setVisibility(View.GONE);

                            // Update the Cancel button text
                            multideleteDialog.getButton(Dialog.BUTTON_NEGATIVE).setText(R.string.button_close);

                            // Disable the Delete button
                            multideleteDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

                        }
                    });
                    // Runs on AsyncTask's serial background executor. The delete comes first, then
                    // the provider refresh for finalPid, then the nudge to the watcher.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                //Send Multi delete
                                NativeApi.multidelete(deleteItems);

                                //Refresh provider
                                NativeApi.fileproviderRefreshPath(finalPid);

                                //Nudge the watcher thread
                                NativeApi.nudgeWatcherThread();

                                // The dismiss and the listener are reached only if the three
                                // native calls complete without a JSONException. The listener is
                                // posted only while an activity is still attached.
                                multideleteDialog.dismiss();
                                if (listener != null) {
                                    Activity mActivity = getActivity();

                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.folderTaskCompleted(1, "multidelete");
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException ex) {
                                // On a JSONException the error is logged, and neither dismiss nor
                                // the listener runs.
                                SentryLogcatAdapter.e(TAG, "Error deleting item", ex);
                            }
                        }
                    });
                }
            });

            // The same button acts as Close once the delete has started, and it only dismisses the
            // dialog.
            Button cancel = multideleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    multideleteDialog.dismiss();
                }
            });


            // Disable user from cancelling by touching outside
            multideleteDialog.setCanceledOnTouchOutside(false);

            return multideleteDialog;
        }

    }
