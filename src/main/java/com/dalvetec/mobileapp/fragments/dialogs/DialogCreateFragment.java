/*
 * Shows a dialog where the user picks one of five things to create (a folder or a Word,
 * PowerPoint, Excel or text file) and types a name whose extension follows the chosen type.
 * Pressing the positive button checks the name against the current directory through NativeApi. A
 * valid folder name is then sent to NativeApi.mkdir with a MkdirCallback. A valid file name is
 * used to copy a bundled asset into the upload manager's temp directory and queue that copy for
 * upload. The chosen type is held in `action` and set by row clicks, and the row's position in
 * actionList is turned into an Action through fromInteger. The callback reports back into the same
 * AlertDialog and reads mIsPaused, which onResume and onPause keep current.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.MixpanelEventTracker.MixpanelEventTracker;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.BackgroundUpload;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogCreateFragment extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the directory WebPath and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "cwd";
    private WebPath mCwd;
    /**
     * True between onPause and onResume; MkdirCallback.onEnd reads it to skip the success toast
     * and analytics event while the fragment is not in the foreground.
     */
    private Boolean mIsPaused=false;

    /**
     * Selected create type, read when the positive button is pressed; starts as MKDIR to match the
     * row highlighted at start-up.
     */
    private Action action=Action.MKDIR;
    /**
     * Filled in onCreateDialog in the order mkdir, word, ppt, excel, txt; the index of each row is
     * passed to Action.fromInteger, so this order must stay aligned with the Action values 0 to 4.
     */
    private ArrayList<LinearLayout> actionList = new ArrayList<>();
    private String TAG = this.getClass().getSimpleName();
    /**
     * Only called after a mkdir succeeds; the file-creation path never notifies it.
     */
    DialogFolderDelete.DialogFolderTaskCompleteListener listener;

    public void setonCompleteListener(DialogFolderDelete.DialogFolderTaskCompleteListener listener) {
        this.listener=listener;
    }

    /**
     * Each constant's integer is the index of its row in actionList; UNDEFINED (-1) belongs to no
     * row.
     */
    protected enum Action {
        UNDEFINED(-1),
        MKDIR(0),
        CREATEWORD(1),
        CREATEPPT(2),
        CREATEEXCEL(3),
        CREATETXT(4);

        private final int value;

        Action(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }
        /**
         * Inverse of getValue for 0 to 4; every other value falls through the switch, e.g.
         * fromInteger(5) returns UNDEFINED.
         */
        public static Action fromInteger(int x) {
            switch(x) {
                case 0:
                    return MKDIR;
                case 1:
                    return CREATEWORD;
                case 2:
                    return CREATEPPT;
                case 3:
                    return CREATEEXCEL;
                case 4:
                    return CREATETXT;
            }
            return UNDEFINED;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        this.mIsPaused=false;
    }

    @Override
    public void onPause(){
        super.onPause();
        this.mIsPaused=true;
    }

    /**
     * The directory travels in the arguments bundle, which a fragment keeps when the system
     * recreates it, so onCreate can restore mCwd.
     */
    public static DialogCreateFragment newInstance(WebPath cwd)  {
        DialogCreateFragment fragment = new DialogCreateFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, cwd);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mCwd is only set here, and both the create handler and uploadFile call mCwd.getSyncId(),
        // so the fragment has to be built through newInstance.
        if (getArguments() != null) {
            mCwd = getArguments().getParcelable(ARG_PARAM1);
        }
    }

    /**
     * Closes the dialog without making any request.
     */
    private DialogInterface.OnClickListener mCancelClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            return;
        }
    };

    /**
     * Paints every row in the highlighted colour, which serves as the unselected background; the
     * clicked row is then set to LTGRAY, so LTGRAY marks the selection.
     */
    private void resetHighlighted() {
        for (LinearLayout option: actionList) {
            option.setBackgroundColor(getResources().getColor(R.color.highlighted));
        }
    }

    /**
     * Enables or disables all option rows together; they are locked while a name is checked and
     * unlocked again on each validation failure.
     */
    private void setAllOptions(Boolean status) {
        for (LinearLayout option: actionList) {
            option.setEnabled(status);
        }
    }

    /**
     * Inflates dialog_create, shows the dialog, wires the option rows and installs the create
     * handler on the positive button.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_create, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_create);
        builder.setView(v);
        // A null listener here, with the real View.OnClickListener set on the button after show(),
        // keeps AlertDialog from closing by itself, so the dialog can stay open and show
        // validation errors.
        builder.setPositiveButton(R.string.button_create, null);
        builder.setNegativeButton(R.string.button_cancel, mCancelClick);
        // Back and outside taps do nothing; only Cancel, a finished mkdir or uploadFile's
        // dismiss() close the dialog.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        final View msgView = v.findViewById(R.id.error_message);
        if (msgView != null) {
            msgView.setVisibility(View.GONE);
        }


        // AlertDialog creates its buttons only when shown, so getButton below would return null if
        // it ran before show().
        dialog.show();

        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final LinearLayout mkdir = v.findViewById(R.id.bottomsheetActionMkdir);
        actionList.add(mkdir);
        final LinearLayout word = v.findViewById(R.id.bottomsheetActionCreateWord);
        actionList.add(word);
        final LinearLayout ppt = v.findViewById(R.id.bottomsheetActionCreatePpt);
        actionList.add(ppt);
        final LinearLayout xlsx = v.findViewById(R.id.bottomsheetActionCreateExcel);
        actionList.add(xlsx);
        final LinearLayout txt = v.findViewById(R.id.bottomsheetActionCreateTxt);
        actionList.add(txt);
        // Seeded with "untitled"; the MKDIR default below strips any extension, which leaves this
        // text as it is.
        final EditText newNameText = (EditText) dialog.findViewById(R.id.foldername);
        newNameText.setText("untitled");


        for (int ctr=0; ctr<actionList.size(); ctr++) {
            final LinearLayout actionLayout = actionList.get(ctr);
            // Copy of the loop index so the anonymous listener can capture it.
            final int finalCtr = ctr;
            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetHighlighted();
                    Action actionObj = Action.fromInteger(finalCtr);
                    action = actionObj;
                    // Rebuilds the name for the new type, e.g. "report.docx" followed by a tap on
                    // the Excel row becomes "report.xlsx".
                    updateTextField(newNameText, actionObj);
                    newNameText.setFocusableInTouchMode(true);
                    newNameText.requestFocus();
                    actionLayout.setBackgroundColor(Color.LTGRAY);
                }
            });


            // default mkdir selected
            Action testAction = Action.fromInteger(ctr);
            // Only row 0 maps to MKDIR, so the folder row starts highlighted, in line with the
            // initial value of action; unlike a click, this does not request focus.
            if (testAction == Action.MKDIR) {
                resetHighlighted();
                updateTextField(newNameText, testAction);
                newNameText.setFocusableInTouchMode(true);
                actionLayout.setBackgroundColor(Color.LTGRAY);
            }
        }

        // Without a positive button no create handler can be attached, so the user gets a toast
        // and a dialog that can only be cancelled.
        if (button == null) {
            Toast.makeText(getContext(), "An error occurred",Toast.LENGTH_SHORT).show();
            return dialog;
        }


        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Inputs stay locked while the name is checked, and every failure branch below
                // unlocks them.
                setAllOptions(false);
                newNameText.setEnabled(false);

                String filename = newNameText.getText().toString().trim();
                // The regex drops the last dot and what follows it, e.g. "a.b.txt" gives "a.b",
                // while ".docx" gives "" and triggers the too-short error.
                String filenameNoExt = filename.replaceFirst("[.][^.]+$", ""); // strip out extension
                int exist = 0;
                try {
                    // The directory listing is preloaded before filenameExist is asked whether the
                    // name is taken; if either throws JSONException, exist stays 0 and the name is
                    // treated as free.
                    NativeApi.preloadListing(mCwd.getSyncId(), 0L, NativeApi.ORDER_BY_NAME);
                    JSONObject result = NativeApi.filenameExist(filename, mCwd.getSyncId());
                    exist = result.getInt("exists");
                } catch(JSONException e) {
                    SyncApplication.logwrite(TAG, "Failed to check if the file exists in the dir");
                }

                // Rejects names containing a slash or backslash, empty names, extension-only names
                // and existing names; the existence check uses the text as typed, before any
                // extension is added below.
                if (filename.matches(".*[\\\\/].*") || filename.length() == 0 || filenameNoExt.length() == 0 || exist > 0) {
                    v.findViewById(R.id.create_spinner).setVisibility(View.GONE);
                    msgView.setVisibility(View.VISIBLE);
                    newNameText.setEnabled(true);
                    setAllOptions(true);
                    TextView errorMessageView = msgView.findViewById(R.id.error_message_text);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                    // Error text priority is length first, then existence, then illegal
                    // characters.
                    if (filename.length() == 0 || filenameNoExt.length() == 0) {
                        errorMessageView.setText(R.string.error_name_too_short);
                    } else if (exist > 0) {
                        errorMessageView.setText(String.format(getString(R.string.error_rename_exist), filename));
                    } else {    // bad chars
                        errorMessageView.setText(R.string.error_rename_illegal_char_error);
                    }
                } else {
                    // make mkdir or createFile request
                    v.findViewById(R.id.create_spinner).setVisibility(View.VISIBLE);
                    // Disabled so a second press cannot send another request while one is pending;
                    // MkdirCallback.renderErrMsg turns it back on.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    switch (action) {
                        // Row clicks only produce values 0 to 4, but this branch still restores
                        // the inputs and asks the user to choose a type.
                        case UNDEFINED:
                            v.findViewById(R.id.create_spinner).setVisibility(View.GONE);
                            msgView.setVisibility(View.VISIBLE);
                            newNameText.setEnabled(true);
                            setAllOptions(true);
                            TextView errorMessageView = msgView.findViewById(R.id.error_message_text);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            errorMessageView.setText(R.string.error_select_create_type);
                            break;
                        case MKDIR:
                            // The callback gets the dialog and name so it can show an error in
                            // this dialog or dismiss it; the spinner stays visible until the
                            // callback answers.
                            try {

                                // create directory
                                NativeApi.mkdir(filename, mCwd.getSyncId(), new MkdirCallback(getContext(), dialog, filename));
                            } catch (JSONException e) {
                                SentryLogcatAdapter.e(TAG,"Erorr making dir ", e);
                            }
                            break;
                        case CREATEWORD:
                            // The extension is added only when missing, e.g. "notes" becomes
                            // "notes.docx" and "notes.docx" is unchanged; the second argument is
                            // the asset used as the file's content.
                            if (!filename.endsWith(".docx")) {
                                filename += ".docx";
                            }
                            uploadFile(filename, "word.docx");
                            break;
                        case CREATEEXCEL:
                            if (!filename.endsWith(".xlsx")) {
                                filename += ".xlsx";
                            }
                            uploadFile(filename, "xls.xlsx");
                            break;
                        case CREATEPPT:
                            if (!filename.endsWith(".pptx")) {
                                filename += ".pptx";
                            }
                            uploadFile(filename, "ppt.pptx");
                            break;
                        case CREATETXT:
                            if (!filename.endsWith(".txt")) {
                                filename += ".txt";
                            }
                            uploadFile(filename, "txt.txt");
                            break;
                    }
                }

            }
        });


        return dialog;
    }

    /**
     * Sends the named analytics event without properties.
     */
    private void trackMPEvent(String eventName) {
        MixpanelEventTracker mixpanelManager = MixpanelEventTracker.getInstance();
        mixpanelManager.trackEvent(eventName, null);
    }

    /**
     * Receives the result of NativeApi.mkdir; errors are written into the dialog, and success
     * closes it and notifies the listener.
     */
    private class MkdirCallback extends NativeSimpleCallback {
        String mFolderName;
        AlertDialog mDialog;

        MkdirCallback(Context context, AlertDialog dialog, String name) {
            super(context);
            mFolderName = name;
            mDialog = dialog;
        }

        @Override
        protected void onError(ErrCode errcode, String message) {
            // A bad-name error gets a fixed localized message; any other code shows the message it
            // came with or, when that is empty, the code formatted into error_with_code.
            if (errcode.APP_MISC_BADNAME()) {
                // getString needs an attached fragment, and this callback may arrive after the
                // fragment has been detached.
                if (getActivity() != null && isAdded()) {
                    renderErrMsg(getString(R.string.error_invalid_name));
                }
            } else {
                final String error = errcode.toString();
                final FragmentActivity activity = getActivity();

                if (activity != null && isAdded()) {
                    String renderedErrMsg = message.isEmpty() ? getString(R.string.error_with_code, error) : message;
                    renderErrMsg(renderedErrMsg);
                }
            }
        }

        @Override
        protected void renderErrMsg(String errMsg) {
            // Works through the dialog's own views; when the error view cannot be found, the base
            // class renders the message instead.
            View msgView = mDialog.findViewById(R.id.error_message);
            if (msgView != null) {
                msgView.setVisibility(View.VISIBLE);

                mDialog.findViewById(R.id.create_spinner).setVisibility(View.GONE);
                // After a failure, the negative button is relabelled as close.
                mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.button_close);
                ((EditText) mDialog.findViewById(R.id.foldername)).setEnabled(true);
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                TextView tv = (TextView)msgView.findViewById(R.id.error_message_text);
                if (tv != null) {
                    tv.setText(errMsg);
                }
            } else {
                super.renderErrMsg(errMsg);
            }
        }

        @Override
        protected void onEnd(final JSONObject ret) throws JSONException {
            final FragmentActivity activity = getActivity();
            // Dismissed whether or not the fragment is still attached; the toast and event need it
            // attached and not paused.
            this.mDialog.dismiss();
            if (activity != null && isAdded() && !mIsPaused) {
                Toast.makeText(mContext, getString(R.string.feedback_mkdir_success, mFolderName), Toast.LENGTH_SHORT).show();
                trackMPEvent(getResources().getString(R.string.event_create_folder));

            } else {
                SyncApplication.logwrite(TAG,
                        "NOT FATAL, to fix 419-, activity is null, this fragment is orphan.");

            }
            // The listener is called even when the fragment has been detached, always with (1,
            // "mkdir").
            if (listener!=null) {
                listener.folderTaskCompleted(1,"mkdir");
            }
        }
    }

    /**
     * Posts the text change to the view's message queue, so it runs after the current event, then
     * selects the part before the last dot, e.g. "untitled.docx" selects "untitled". With no dot,
     * or a leading dot as in ".txt", dot_pos is not positive and no selection is made.
     */
    private void editTextChangeWrapper(EditText editText, String nameChange) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.setText(nameChange);
                int dot_pos = nameChange.lastIndexOf(".");
                if (dot_pos > 0) {
                    editText.setSelection(0, dot_pos);
                }
            }
        });
    }

    /**
     * Strips the final extension from the current text and appends the one for the given type;
     * MKDIR leaves the bare name, and UNDEFINED changes nothing.
     */
    private void updateTextField(EditText editText, Action buttonAction ) {
        String filename = editText.getText().toString().trim();

        String filenameNoExt = filename.replaceFirst("[.][^.]+$", ""); // strip out extension
        SyncApplication.logwrite(TAG, "updating file name " + filenameNoExt);
        switch(buttonAction) {
            case UNDEFINED:
                break;
            case MKDIR:
                editTextChangeWrapper(editText, filenameNoExt);
                break;
            case CREATETXT:
                editTextChangeWrapper(editText, filenameNoExt + ".txt");
                break;
            case CREATEWORD:
                editTextChangeWrapper(editText, filenameNoExt + ".docx");
                break;
            case CREATEEXCEL:
                editTextChangeWrapper(editText, filenameNoExt + ".xlsx");
                break;
            case CREATEPPT:
                editTextChangeWrapper(editText, filenameNoExt + ".pptx");
                break;
        }

    }

    // upload copies from assets folder to temp folder then upload from there
    private void uploadFile(String filename, String location) {
        File outFile;
        // The temp file takes the user's chosen name, extension included, so the uploaded item
        // carries that name.
        outFile = new File(SyncUploadManager.getInstance().getTempDir(), filename);
        ArrayList<UploadItem> uploadItems = new ArrayList<>();

        try {
            // The asset is copied only while a context is attached; an IOException is only
            // printed, and a missing output file is only logged before the item is added below.
            if (getContext() != null) {
                java.io.InputStream myInput = getContext().getAssets().open(location);
                FileUtils.copyInputStreamToFile(myInput, outFile);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!outFile.exists()) {

            SyncApplication.logwrite(TAG, "Failed to upload file, file not exist");
        }
        // Every item queued here uses the fixed nonce "multi-upload".
        String nonce = "multi-upload";

        uploadItems.add(new UploadItem(outFile, nonce, mCwd.getSyncId()));
        if (getContext() != null) {
            // On API 26 and newer the upload manager schedules background work; older versions
            // hand the items to the BackgroundUpload service under the "items" extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Oreo or higher
                SyncUploadManager.getInstance().createBackgroundUploadWorks(uploadItems);
            } else {
                Intent uploadIntent = new Intent(getContext(), BackgroundUpload.class);
                uploadIntent.putParcelableArrayListExtra("items", uploadItems);
                getContext().startService(uploadIntent);
            }
            // Dismissal and the analytics event happen only on the path where the upload was
            // handed off.
            dismiss();
            mpFileCreateEvent(filename);
        }
    }

    /**
     * Adds a mimeType property from Utils.shift when the name contains a dot; any exception is
     * caught and logged, so a tracking failure never affects the created file.
     */
    private void mpFileCreateEvent(String filename) {
        try {
            JSONObject props = new JSONObject();
            if (!filename.isEmpty() && filename.contains(".")) {
                props.put("mimeType", Utils.shift(getActivity(), new String[]{filename}));
            }
            MixpanelEventTracker mixpanelManager = MixpanelEventTracker.getInstance();
            mixpanelManager.trackEvent(getResources().getString(R.string.event_create_file), props);
        } catch (Exception e) {
            SyncApplication.log(TAG, "Mixpanel event tracking exception: ", e );
        }
    }
}
