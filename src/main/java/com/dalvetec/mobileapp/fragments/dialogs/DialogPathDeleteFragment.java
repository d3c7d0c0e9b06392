/*
 * Confirms and performs the deletion of one WebPath through NativeApi.delete, using the item's
 * sync id and parent id. The delete button's handler marks the work as in progress, switches the
 * dialog into a busy state and issues the request. The inProgress flag is saved in the instance
 * state, and a recreated dialog replays the click to issue the delete again. DeletePathCallback
 * shows errors inside the dialog. On success it updates the parent folder's offline record, shows
 * a toast, marks the application dirty, notifies the listener, closes the dialog and, below API
 * 26, starts EncTaskService.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Activity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DialogPathDeleteFragment extends DialogFragment {
	private String TAG = this.getClass().getSimpleName();
	DialogFolderDelete.DialogFolderTaskCompleteListener listener;

	/**
	 * Stores the listener that is called with (1, "filedelete") after a successful delete.
	 */
	public void setonCompleteListener(
			DialogFolderDelete.DialogFolderTaskCompleteListener onCompleteListener) {
		Log.d(TAG, "attach fragment ");
		try {
			listener = onCompleteListener;
		} catch (ClassCastException e) {
			Log.d(TAG, "failed to cast fragment to sharemanage");
		}
	}

	private static final String ARG_PARAM1 = "webpath";
	private static final String STATE_PARAM1 = "inprogress";

	private WebPath mWebPath;
	/**
	 * Stays 0 until the delete button is clicked, then becomes 1; onSaveInstanceState writes it
	 * and onCreateDialog reads it back.
	 */
	private int inProgress = 0;

	public static DialogPathDeleteFragment newInstance(WebPath webpath) {
		DialogPathDeleteFragment fragment = new DialogPathDeleteFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARAM1, webpath);
		fragment.setArguments(args);
		return fragment;
	}

	public DialogPathDeleteFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mWebPath = getArguments().getParcelable(ARG_PARAM1);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Restored before the dialog is built, so the resume check at the end of this method sees
		// the saved value.
		if (savedInstanceState != null) {
			inProgress = savedInstanceState.getInt(STATE_PARAM1);
		}

		final View delView = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete, null);

		View view = delView.findViewById(R.id.error_message);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		TextView msgView = (TextView) delView.findViewById(R.id.dialog_delete_prompt);
		if (msgView != null) {
			// The item's name fills the format placeholder in both the prompt and the title.
			msgView.setText(String.format(getString(R.string.dialog_delete_msg), mWebPath.getName()));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(String.format(getString(R.string.dialog_delete_title), mWebPath.getName()));
		// Both listeners are null: the negative button keeps AlertDialog's default dismissal, and
		// the positive handler is attached after show().
		builder.setPositiveButton(R.string.button_delete, null);
		builder.setNegativeButton(R.string.button_cancel, null);

		builder.setView(delView);

		final AlertDialog dialog = builder.create();

		// getButton returns null until the dialog is shown.
		dialog.show();

		final Button delBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

		if (delBtn == null) {
			Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
		} else {

			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Set before the request starts, so a recreation while the delete is pending
					// replays it.
					inProgress = 1;

					delView.findViewById(R.id.delete_spinner).setVisibility(View.VISIBLE);
					delView.findViewById(R.id.dialog_delete_prompt).setVisibility(View.GONE);

					// The cancel button becomes Close and the delete button is disabled, so only
					// one request is sent per dialog.
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.button_close);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);


					try {
						NativeApi.delete(mWebPath.getSyncId(), mWebPath.getPid(),new DeletePathCallback(getContext(), dialog, mWebPath.getName()));
					} catch (JSONException e) {
						SentryLogcatAdapter.e(TAG, "JSONException", e);
						Toast.makeText(getContext(), R.string.error_unhandled, Toast.LENGTH_SHORT).show();
					}

				}
			});
		}

		// Resume a delete that was in progress before the dialog was recreated
		if (savedInstanceState != null && inProgress == 1) {
			// Runs the same handler as a real click, sending the delete again and showing the
			// spinner on the recreated views.
			delBtn.callOnClick();
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "Going to save pathdelete dialog state");
		outState.putInt(STATE_PARAM1, inProgress);
	}

	private class DeletePathCallback extends NativeSimpleCallback {

		AlertDialog mDialog;
		String mItemName;

		DeletePathCallback(Context context, AlertDialog dialog, String itemName) {
			super(context);
			mItemName = itemName;
			mDialog = dialog;
		}

		/**
		 * The attachment check comes before both branches; for any error other than a bad name, an
		 * empty extra becomes a message formatted from err.toString().
		 */
		@Override
		protected void onError(ErrCode err, String extra) {
			String msg;
			if (getActivity() == null || !isAdded()) {
				return;
			}
			if (err.APP_MISC_BADNAME()) {
				msg = getString(R.string.error_invalid_name);
			} else {
				if (extra.isEmpty()) {
					extra = getString(R.string.error_with_code, err.toString());
				}
				msg = extra;
			}

			renderErrMsg(msg);
		}

		@Override
		protected void renderErrMsg(String msg) {
			View view = mDialog.findViewById(R.id.error_message);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				TextView msgView = (TextView) view.findViewById(R.id.error_message_text);
				if (msgView != null) {
					msgView.setText(msg);
				}
			} else {
				super.renderErrMsg(msg);
			}
		}

		@Override
		protected void onEnd(JSONObject result) throws JSONException {
			if (mItemName == null) {
				mItemName = "the file";
			}


			// The parent folder is looked up by the item's pid, and this update happens before the
			// attachment check, so it runs even for a detached fragment.
			FolderOfflineManagerFactory.getInstance()
					.getFolderOfflineManager(mWebPath.getPid())
					.removeFileInFolder(mWebPath);

			Activity activity = getActivity();
			if (activity != null && isAdded()) {
				Toast.makeText(mContext, getString(R.string.feedback_path_delete_success, mItemName), Toast.LENGTH_SHORT).show();
				// toCallDirty is used only when the Application really is a SyncApplication;
				// otherwise the cast fails and the skip is logged.
				if (activity.getApplication() != null) {
					try {
						((SyncApplication) activity.getApplication()).toCallDirty();
					} catch (ClassCastException e) {
						SyncApplication.logwrite(TAG, "Application failed cast to SyncApplication, skip dirty call");
					}
				}
			}

			// The listener is notified whether or not the fragment is still attached.
			if(listener != null) {
				Log.d(TAG, "Path delete completed " + result);
				listener.folderTaskCompleted(1, "filedelete");
			}

			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// From API 26 on, this branch only logs; older versions start EncTaskService directly.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Log.d(TAG, "After creating share, trigger dirty");
			} else {
				if (getContext() != null) {
					Intent i = new Intent(getContext(), EncTaskService.class);
					Log.d(TAG, "run dirty");
					getContext().startService(i);
				}
			}
		}
	}
}
