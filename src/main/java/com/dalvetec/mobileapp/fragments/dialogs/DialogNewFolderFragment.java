/*
 * Shows a dialog that asks for a folder name and asks NativeApi.mkdir to create it under the
 * directory passed in the arguments, identified by its sync id. The create button's handler is
 * attached only after the dialog is shown, so a click does not dismiss the dialog while the
 * request runs. MkdirCallback then works on the same AlertDialog. On failure it puts the dialog
 * back into an editable state with an error message. On success it dismisses the dialog, shows a
 * toast and notifies the listener. The mIsPaused flag is shared between the lifecycle methods and
 * the callback.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogNewFolderFragment extends DialogFragment {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Optional; called with (1, "mkdir") after a successful create, even when the fragment is no
	 * longer attached.
	 */
	DialogFolderDelete.DialogFolderTaskCompleteListener listener;

	public void setonCompleteListener(
			DialogFolderDelete.DialogFolderTaskCompleteListener onCompleteListener) {
		listener = onCompleteListener;
	}

	private static final String ARG_PARAM1 = "cwd";
	private WebPath mCwd;

	/**
	 * Set by onPause and cleared by onResume; onEnd reads it so that no success toast is shown
	 * while the fragment is paused.
	 */
	private Boolean mIsPaused = false;
	@Override
	public void onResume(){
		super.onResume();
		mIsPaused = false;
	}

	@Override
	public void onPause(){
		super.onPause();
		mIsPaused = true;
	}

	/**
	 * Holds the dialog that started the request, so results are rendered into that dialog and not
	 * into a freshly inflated view.
	 */
	private class MkdirCallback extends NativeSimpleCallback {
		AlertDialog mDialog;
		String mFolderName;

		MkdirCallback(Context context, AlertDialog dialog, String folderName){
			super(context);
			mFolderName = folderName;
			mDialog = dialog;
		}

		/**
		 * Nothing is shown once the fragment is detached; a bad name gets a fixed message, and for
		 * any other error an empty extra is replaced by a message built from the error code.
		 */
		@Override
		protected void onError(ErrCode err, String extra) {
			String msg = "";
			if(err.APP_MISC_BADNAME()){
				if (getActivity() == null || !isAdded()) {
					return;
				}
				msg = getString(R.string.error_invalid_name);
			}else {
				msg = err.toString();
				if (getActivity() == null || !isAdded()) {
					return;
				}
				if (extra.isEmpty()) {
					extra = getString(R.string.error_with_code, msg);
				}

				msg = extra;
			}
			renderErrMsg(msg);
		}

		/**
		 * Undoes the busy state set by the create click: hides the spinner, relabels the negative
		 * button Close, and re-enables the name field and the create button, so the user can
		 * correct the name and retry; without the error view it falls back to the base rendering.
		 */
		@Override
		protected void renderErrMsg(String msg) {


			View view = mDialog.findViewById(R.id.error_message);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.mkdir_spinner).setVisibility(View.GONE);
				mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.button_close);
				EditText folderNameText = mDialog.findViewById(R.id.foldername);
				folderNameText.setEnabled(true);
				mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

				TextView msgView = (TextView) view.findViewById(R.id.error_message_text);
				if (msgView != null) msgView.setText(msg);
			}else{
				super.renderErrMsg(msg);
			}
		}

		@Override
		protected void onEnd(JSONObject result) throws JSONException {

			FragmentActivity context  = getActivity();
			// Dismissed before the attachment check, so the dialog closes even when no toast can
			// be shown.
			mDialog.dismiss();
			if(context != null && isAdded() && !mIsPaused) {

				Toast.makeText(mContext, getString(R.string.feedback_mkdir_success, mFolderName), Toast.LENGTH_SHORT).show();

			} else {
				SyncApplication.logwrite(TAG, "NOT FATAL, to fix 419-, activity is null, this fragment is orphan.");
			}

			if(listener != null) {

				listener.folderTaskCompleted(1, "mkdir");
			}

		}
	}

	/**
	 * The directory goes into the arguments Bundle so it is restored with the fragment; onCreate
	 * reads it back under the same key.
	 */
	public static DialogNewFolderFragment newInstance(WebPath dir) {
		DialogNewFolderFragment fragment = new DialogNewFolderFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARAM1, dir);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCwd = getArguments().getParcelable(ARG_PARAM1);
		}
	}

	private DialogInterface.OnClickListener mCancelClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View mkdirView = inflater.inflate(R.layout.dialog_new_folder, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_new_folder_title);

		builder.setView(mkdirView);
		// A null listener here; the real handler is set on the button after show() so that
		// clicking does not close the dialog.
		builder.setPositiveButton(R.string.button_create, null);
		builder.setNegativeButton(R.string.button_cancel, mCancelClick);
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();

		// The error panel starts hidden and is shown only by renderErrMsg.
		View view = mkdirView.findViewById(R.id.error_message);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		// AlertDialog.getButton returns null until the dialog is shown, so show() must come before
		// the lookup below.
		dialog.show();

		Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Without a positive button there is nothing to attach the handler to; the dialog is
		// returned and cannot create a folder.
		if(btn == null) {
			Toast.makeText(getContext(), "An error occurred", Toast.LENGTH_SHORT).show();
			return dialog;
		}

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText folderNameText = dialog.findViewById(R.id.foldername);
				if(folderNameText == null) {
					return;
				}

				// Enters the busy state; renderErrMsg reverses these steps if the request fails.
				mkdirView.findViewById(R.id.mkdir_spinner).setVisibility(View.VISIBLE);
				mkdirView.findViewById(R.id.dialog_mkdir_promopt).setVisibility(View.GONE);

				folderNameText.setEnabled(false);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

				// Only surrounding spaces are trimmed and no local check is made; a rejected name
				// comes back through onError as APP_MISC_BADNAME.
				String folderName = folderNameText.getText().toString().trim();
				Log.d(TAG, "folder name = " +folderName);

				Log.d(TAG, "New Folder  " + mCwd.getSyncId());

				try {
					NativeApi.mkdir(folderName, mCwd.getSyncId(), new MkdirCallback(getContext(), dialog, folderName));
				} catch (JSONException e) {
					SentryLogcatAdapter.e(TAG, "Erorr making dir ", e);
				}
			}
		});

		return dialog;
	}
}
