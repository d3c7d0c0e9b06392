/*
 * Moves a list of items into a target folder as soon as the dialog opens, with no confirmation
 * step, and shows a spinner meanwhile. onCreateDialog builds a list of syncids and calls
 * NativeApi.cloudFilesMoveRename on an AsyncTask background thread. On errcode 0 it records the
 * item count, notifies the listener, and pops the back stack to the given entry. If the fragment
 * is paused at that moment, the pop is deferred through mPopBack until onResume. A non-zero
 * errcode, a null result or an exception shows a toast and cancels the dialog. Cancel dismisses
 * the dialog and steps the back stack back.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.WebPath;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMovetoFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "webpathlist";
    private static final String ARG_PARAM2 = "pid";
    private static final String ARG_PARAM3 = "fragmentid";
    private String TAG = getClass().getSimpleName();
    private Button nagButton;
    /**
     * Set to the number of items sent once the move succeeds, and read by popback's toast.
     */
    private int mMovedItems = 0;

    /**
     * Called from the background thread with (1, "filemove") after a successful move.
     */
    DialogFolderDelete.DialogFolderTaskCompleteListener listener;

    private View mSpinnerView;
    private TextView mDialogtxt;
    private TextView mProgressTxt;
    /**
     * mIsPaused follows onPause and onResume. mPopBack records a successful move that finished
     * while paused, so onResume can run the pop later.
     */
    private Boolean mPopBack = false, mIsPaused = false;
    private AlertDialog mdialog;

    private ArrayList<WebPath> mWebPathList;
    private long mpid;
    private int mfragmentid;


    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener l) {
        Log.d(TAG, "attach fragment ");
        try {
            this.listener = l;
        } catch (ClassCastException e) {
            Log.d(TAG, "failed to cast fragment to sharemanage");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
        // Performs a pop that was deferred while the fragment was paused.
        if (mPopBack) {
            popback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
    }


    /**
     * Called from the background thread and from onResume, so the work is posted to the UI thread.
     * POP_BACK_STACK_INCLUSIVE removes the mfragmentid entry along with every entry above it.
     */
    private void popback() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mdialog != null && mdialog.isShowing()) {
                    mdialog.dismiss();
                }
                getActivity().getSupportFragmentManager().popBackStack(mfragmentid, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (getContext() != null) {
                    // The count text for the format string: 3 gives "3 items." and 1 gives "1
                    // item.". Any value not above 1, 0 included, takes the singular form.
                    Toast.makeText(getContext(), getString(R.string.feedback_path_moveto_success,
                            "" + mMovedItems + ((mMovedItems > 1) ? " items." : " item.")),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public DialogMovetoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Items to move.
     * @param param2 Target folder id.
     * @param param3 Back stack entry id to pop after the move.
     * @return A new instance of fragment DialogMovetoFragment.
     */
    public static DialogMovetoFragment newInstance(ArrayList<WebPath> param1, long param2, int param3) {
        DialogMovetoFragment fragment = new DialogMovetoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM2, param2);
        args.putInt(ARG_PARAM3, param3);
        args.putParcelableArrayList(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWebPathList = getArguments().getParcelableArrayList(ARG_PARAM1);
            mpid = getArguments().getLong(ARG_PARAM2);
            mfragmentid = getArguments().getInt(ARG_PARAM3);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The copy-to layout is reused here. Its spinner is made visible at once because the move
        // starts without a confirmation step.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_copyto, null);
        View errorView;
        if ((errorView = rootView.findViewById(R.id.error_message)) != null) {
            errorView.setVisibility(View.GONE);
        }
        mDialogtxt = rootView.findViewById(R.id.dialog_copyto_prompt);
        rootView.findViewById(R.id.copyto_spinner).setVisibility(View.VISIBLE);
        mSpinnerView = rootView.findViewById(R.id.copyto_spinner);
        mProgressTxt = mSpinnerView.findViewById(R.id.copyto_spinner_msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.dialog_move_title)));
        mProgressTxt.setText(R.string.dialog_move_msg);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setView(rootView);

        final AlertDialog dialog = builder.create();

        // AlertDialog creates its buttons when it is first shown. show() therefore comes before
        // getButton below, and a null button falls back to a toast.
        dialog.show();

        // Holds one object per item, in list order; for example, items with syncids 11 and 12 give
        // [{"syncid":11},{"syncid":12}].
        final JSONArray movelist = new JSONArray();

        for (int i = 0; i < mWebPathList.size(); i++) {
            WebPath mWebPath = mWebPathList.get(i);
            try {

                JSONObject itemobj = new JSONObject();

                itemobj.put("syncid", mWebPath.getSyncId());

                movelist.put(itemobj);

            } catch (JSONException ex) {
                // A failed put shows a toast and cancels the dialog, while the loop carries on
                // with the next item.
                Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        }

        Button nagButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        if (nagButton == null) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            this.nagButton = nagButton;
            // Setting the click listener on the button itself replaces the builder's default. The
            // handler dismisses the dialog and pops with flags 0, which leaves the mfragmentid
            // entry on top. onBackPressed then goes back from there.
            nagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mdialog.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack(mfragmentid, 0);
                            getActivity().onBackPressed();
                        }
                    });

                }
            });
        }

        // Disable user from cancelling by touching outside
        dialog.setCanceledOnTouchOutside(false);
        // Stored for popback and for the error handlers, which run after this method has returned.
        mdialog = dialog;

        // AsyncTask.execute(Runnable) runs the work on AsyncTask's shared serial background
        // executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject myaction = NativeApi.cloudFilesMoveRename(movelist, mpid);

                    if (myaction != null) {
                        // errcode 0 means success. Any other value shows a long toast and cancels
                        // the dialog if it is still showing.
                        if (myaction.getInt("errcode") != 0) {
                            final Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.error_unhandled), Toast.LENGTH_LONG).show();
                                    if (mdialog != null && mdialog.isShowing()) {
                                        mdialog.cancel();
                                    }
                                }
                            });

                        } else {
                            mMovedItems = movelist.length();
                            if (listener != null) {
                                // The listener is called on this background thread, not on the UI
                                // thread.
                                listener.folderTaskCompleted(1, "filemove");
                            }

                            // A null activity means the fragment is detached, so neither the pop
                            // nor the deferral happens.
                            if (getActivity() != null) {        //Check if activity is still active
                                // Fragment transactions are not allowed after the state has been
                                // saved, which is why a paused fragment waits for onResume.
                                if (!mIsPaused) {
                                    popback();
                                } else {
                                    mPopBack = true;       //Defer the pop until the fragment resumes.
                                }
                            }
                        }
                    } else {
                        // A null result from the native call is treated as a failure.
                        final Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        });
                    }
                } catch (Exception ex) {
                    // This also catches a JSONException from getInt when the result has no
                    // "errcode" key.
                    final Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.error_unhandled, Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    });
                }


            }
        });

        return dialog;
    }


}
