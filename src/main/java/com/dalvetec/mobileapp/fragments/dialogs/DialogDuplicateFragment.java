/*
 * Shows a progress dialog that duplicates a list of paths into the parent identified by mpid and
 * then reports the result. onCreateDialog gives each path a free " copy" name, built by
 * getDuplicateFileName from the parent's current file listing, and sends the syncid/label pairs to
 * NativeApi.copyto with a DuplicateCallback. That callback either shows an error inside the dialog
 * or, on success, refreshes offline data, notifies the listener and closes the dialog through
 * popback. If the fragment is paused when the copy ends, mPopBack puts the close off until
 * onResume.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.EncTaskService;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogDuplicateFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "webpathlist";
    private static final String ARG_PARAM2 = "pid";

    private ArrayList<WebPath> mWebPathList;
    private long mpid;

    private String TAG = getClass().getSimpleName();

    private Boolean isCancelled = false;
    /**
     * mIsPaused follows onPause and onResume so the completion callback knows whether it may close
     * the dialog now. mPopBack records a completion that arrived while paused.
     */
    private Boolean mIsPaused = false;
    private Boolean mPopBack = false;

    private AlertDialog mdialog;
    private Button nagButton;
    private TextView mDialogtxt;

    private View mSpinnerView;
    private TextView mProgressTxt;

    /**
     * Called with (1, "duplicate") from DuplicateCallback.onEnd after a successful copy, whether
     * or not the fragment is still attached. It may stay null.
     */
    DialogFolderDelete.DialogFolderTaskCompleteListener listener;

    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener){
        this.listener = listener;
    }

    public DialogDuplicateFragment() {
        // Required empty public constructor
    }

    /**
     * The list and parent id go into the Bundle so they survive fragment recreation. onCreate
     * reads them back before onCreateDialog walks mWebPathList.
     */
    public static DialogDuplicateFragment newInstance(ArrayList<WebPath> webpath, long pid) {
        DialogDuplicateFragment fragment = new DialogDuplicateFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, webpath);
        args.putLong(ARG_PARAM2, pid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWebPathList = getArguments().getParcelableArrayList(ARG_PARAM1);
            mpid = getArguments().getLong(ARG_PARAM2);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_duplicate, null);
        //Dismiss any lingering errors in view
        View v = dialogLayout.findViewById(R.id.error_message);
        if(v != null){
            // The spinner starts visible, and renderErrMsg swaps it for the error area if the copy
            // fails.
            v.setVisibility(View.GONE);
        }
        mDialogtxt = (TextView) dialogLayout.findViewById(R.id.dialog_duplicate_prompt);
        mSpinnerView = dialogLayout.findViewById(R.id.duplicate_spinner);
        mSpinnerView.setVisibility(View.VISIBLE);
        mProgressTxt = mSpinnerView.findViewById(R.id.duplicate_spinner_msg);

        // cancel
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(String.format(getString(R.string.dialog_duplicate_title)))
                .setNegativeButton(R.string.button_cancel,null)
                .setView(dialogLayout);

        final AlertDialog dialog = builder.create();
        // The dialog is shown here so that getButton below returns the negative button, which does
        // not exist before show.
        dialog.show();

        JSONArray syncids = new JSONArray();
        // Each path yields an object such as {"syncid": id, "label": "report copy.pdf"} for an
        // item named "report.pdf". getDuplicateFileName queries the whole parent listing once for
        // every item.
        for(int i=0;i<mWebPathList.size();i++){
            WebPath temp = mWebPathList.get(i);
            try {
                JSONObject obj = new JSONObject().put("syncid",temp.getSyncId()).put("label",getDuplicateFileName(temp.getName()));
                syncids.put(obj);
            }catch (JSONException e){
                SentryLogcatAdapter.e(TAG, "JSONException",e);
                Toast.makeText(getContext(),R.string.error_unhandled,Toast.LENGTH_SHORT).show();
                dialog.cancel();

            }
        }
        try {
            // The copy starts as soon as the dialog is first built. Recreating the dialog, for
            // example after a configuration change, does not send the request again.
            if (savedInstanceState == null) {
                NativeApi.copyto(syncids,mpid,new DuplicateCallback(getContext(),dialog,mWebPathList.size()));
            }
        }catch (JSONException e){
            SentryLogcatAdapter.e(TAG, "JSONException",e);
            Toast.makeText(getContext(),R.string.error_unhandled,Toast.LENGTH_SHORT).show();
            dialog.cancel();
        }

        // Overriding the handler immediately after show is a workaround to prevent auto dismiss
        Button nagButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (nagButton == null) {
            Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
        } else {
            this.nagButton = nagButton;
            // This replaces the default handler, so a tap sets isCancelled and closes the dialog
            // through mdialog, which is assigned below before the user can tap.
            nagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //flag the task as cancelled and close the dialog
                    isCancelled = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mdialog.dismiss();
                        }
                    });
                }
            });
        }
        // Taps outside the progress dialog do not close it while the copy runs.
        dialog.setCanceledOnTouchOutside(false);
        mdialog = dialog;
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
        // Completes a close that DuplicateCallback.onEnd deferred because the fragment was paused
        // at that time.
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
     * Closes the dialog and shows a success toast built from the number of paths: 3 paths give "3
     * items.", 1 path gives "1 item.".
     */
    private void popback() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mdialog.dismiss();

                //Send success toast
                if(getContext() != null){
                    int itemnum = mWebPathList.size();
                    String items = itemnum > 1 ? " items." : " item.";
                    Toast.makeText(getContext(),getString(R.string.feedback_path_duplicate_success,"" + itemnum + items ),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Receives the copyto result for the dialog built in onCreateDialog, and keeps that dialog so
     * errors can be drawn into its layout.
     */
    private class DuplicateCallback extends NativeSimpleCallback {
        int mItemnum;
        AlertDialog mDialog;

        DuplicateCallback(Context context, AlertDialog dialog, int itemnum) {
            super(context);
            mItemnum = itemnum;
            mDialog = dialog;
        }

        @Override
        protected void onError(ErrCode e, String k) {
            // The message is chosen in order: a bad-name code maps to error_invalid_name, a
            // non-empty k is shown as is, and an empty k falls back to error_with_code with the
            // code's text.
            String errDescription = e.APP_MISC_BADNAME() ?
                    getString(R.string.error_invalid_name) :
                    k.isEmpty() ? getString(R.string.error_with_code, e.toString()) : k;

            renderErrMsg(errDescription);
        }

        @Override
        protected void renderErrMsg(String errMsg) {
            // When the layout has the inline error area, the message appears there and the spinner
            // is hidden, so the dialog stays open with the error. Otherwise the base class renders
            // it.
            View errorMessage = mDialog.findViewById(R.id.error_message);
            if (errorMessage != null) {
                errorMessage.setVisibility(View.VISIBLE);
                mDialog.findViewById(R.id.duplicate_spinner).setVisibility(View.GONE);

                TextView errorMessageTextView = errorMessage.findViewById(R.id.error_message_text);
                if (errorMessageTextView != null) {
                    errorMessageTextView.setText(errMsg);
                }
            } else {
                super.renderErrMsg(errMsg);
            }
        }

        @Override
        protected void onEnd(JSONObject jsonObject) throws JSONException {
            Activity activity = getActivity();
            // The offline refresh and the dirty call run only while the fragment is attached. A
            // ClassCastException only logs, so an Application of another type skips toCallDirty.
            if (activity != null && isAdded()) {

                //Update offline folder
                FolderOfflineManagerFactory.getInstance().getFolderOfflineManager(mpid).folderOfflineUpdate(mpid, true, true);

                Application a = activity.getApplication();
                if (a != null) {
                    try{
                        ((SyncApplication)a).toCallDirty();
                    }catch(ClassCastException e){
                        SyncApplication.logwrite(TAG, "Application failed cast to SyncApplication, skip dirty call");
                    }
                }
            }

            // close dialog
            if(mDialog != null && mDialog.isShowing() && activity != null && isAdded()){
                // The dialog is closed at once when resumed. When paused, mPopBack lets onResume
                // close it instead, because popback needs a live activity.
                if(!mIsPaused){
                    Log.d(TAG, "task completed. popback");
                    popback();
                } else {
                    Log.d(TAG, "task completed. but is paused");
                    mPopBack = true;
                }
            }

            if (listener != null) {
                listener.folderTaskCompleted(1, "duplicate");
            }

            //on Oreo and later the service is not started here
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Log.d(TAG, "After creating share, trigger dirty");
            }else {
                // start dirty handler
                if (getContext() == null) { return;}
                // Before Oreo, this path returns early when the fragment has no context, and
                // otherwise starts EncTaskService.
                Intent serviceIntent = new Intent(getContext(), EncTaskService.class);
                Log.d(TAG, "run dirty");
                getContext().startService(serviceIntent);
            }
        }
    }

    /**
     * Builds the name as in this example: "report.pdf" strips to the stem "report", files starting
     * with "report" are gathered, and the candidate becomes "report copy.pdf". If "report
     * copy.pdf" is in the listing, the candidate becomes "report copy copy.pdf". Each gathered
     * name is compared once, in listing order.
     */
    private String getDuplicateFileName(String originalName){
        // Removes a whitespace-then-"copy" tail and a trailing extension, so "report copy.pdf" and
        // "report.pdf" both give "report".
        String onlyName = originalName.replaceAll("\\s+copy.*","").replaceAll("\\.\\w+$","");
        ArrayList<String> similarNameFiles = new ArrayList<>();
        // The value -1 marks a failed count query. The listing is then skipped and only one "
        // copy" is added.
        int num_items = -1;
        try {
            JSONObject object = NativeApi.numPathItems(mpid,0,NativeApi.ORDER_DEFAULT);
            num_items = (int)object.getLong("count");
        }catch (JSONException e){
            SyncApplication.log(TAG, "File duplication error: ", e);
        }
        if(num_items > -1){
            for(int i=0;i<num_items;i++){
                try{
                    // Items are read by index from 0 to count-1 in default order. A JSON error on
                    // one item only logs and skips it.
                    WebPath tempPath = NativeApi.getPathItem(mpid,i,0,NativeApi.ORDER_DEFAULT);
                    String tempName = tempPath.getName();
                    if(tempPath.isFile() && tempName.startsWith(onlyName)){
                        similarNameFiles.add(tempName);
                    }
                }catch (JSONException e){
                    SyncApplication.log(TAG, "File duplication error: ", e);
                }
            }
        }
        originalName = addCopySuffix(originalName);
        for(String name: similarNameFiles){
            if(name.equals(originalName)){
                originalName = addCopySuffix(originalName);
            }
        }
        return originalName;
    }

    /**
     * Puts " copy" before the last dot: "a.tar.gz" becomes "a.tar copy.gz", "notes" becomes "notes
     * copy", and ".bashrc" (dot at index 0) becomes " copy.bashrc".
     */
    private String addCopySuffix(String name){
        int index = name.lastIndexOf(".");
        if(index < 0){
            return name + " copy";
        }else{
            String sub1 = name.substring(0,index);
            String sub2 = name.substring(index);
            return sub1+" copy"+sub2;
        }
    }

}
