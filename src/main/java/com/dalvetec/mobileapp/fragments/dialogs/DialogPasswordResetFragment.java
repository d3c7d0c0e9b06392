/*
 * Shows a dialog with two password fields and a reset button, and asks NativeApi.changePassword to
 * change the password. A click first runs validate(), and the native call then starts from a
 * background runnable. PassChangeCallback locks the inputs when the operation starts and restores
 * them on success or error. Success also shows a toast and closes the dialog. Failures appear in
 * the dialog's error_message panel through showError.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.callbacks.NativeStatusCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogPasswordResetFragment extends DialogFragment {

	/**
	 * These views are set in onCreateDialog and used later by validate, doPassReset and the
	 * callback.
	 */
	private Button mBtnPassReset;
	private TextInputEditText mInputPassword1;
	private TextInputEditText mInputPassword2;



	private final String TAG = this.getClass().getSimpleName();

	public static DialogPasswordResetFragment newInstance() {
		return new DialogPasswordResetFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_password_reset, null);

		// The empty listener is enough, because AlertDialog dismisses itself after a button click.
		builder.setView(view)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// The reset button is part of the inflated layout, not an AlertDialog button, so clicking
		// it leaves the dialog open.
		mBtnPassReset = (Button)view.findViewById(R.id.btn_passreset);
		if (mBtnPassReset != null) mBtnPassReset.setOnClickListener(mPassResetListener);

		mInputPassword1 = (TextInputEditText)view.findViewById(R.id.passreset_input_password1);
		mInputPassword2 = (TextInputEditText)view.findViewById(R.id.passreset_input_password2);

		AlertDialog dialog = builder.create();
		return dialog;
	}

	private View.OnClickListener mPassResetListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			doPassReset();

		}

	};

	private View.OnClickListener mBackSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			getActivity().finish();
		}
	};

	private void doPassReset() {
		Log.d(TAG, "reset");
		if (!validate()) {
			return;
		}
		// The text is read on the UI thread; only the resulting string is passed to the background
		// runnable.
		final String password = mInputPassword1.getText().toString();

		// AsyncTask.execute queues the runnable on AsyncTask's serial background executor.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					NativeApi.changePassword(password, new PassChangeCallback(getContext()));
				} catch (JSONException e) {
					showError(getString(R.string.error_passchange));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Checks the first field's length, then whether the two fields match. For example, "abc1234"
	 * has 7 characters and gets the invalid-password error, while "abc12345" paired with
	 * "abc12346" gets the mismatch error; only equal entries of 8 or more characters return true.
	 */
	private boolean validate() {
		boolean valid = true;

		String password1 = mInputPassword1.getText().toString();
		String password2 = mInputPassword2.getText().toString();


		if(password1.isEmpty() || password1.length() < 8){
			valid = false;
			showError(getString(R.string.error_invalid_password));
			mInputPassword2.setError(null);
		}else{
			if (!password1.equals(password2)) {
				valid = false;
				mInputPassword1.setError(null);
				showError(getString(R.string.error_password_match));
			}else{
				mInputPassword1.setError(null);
				mInputPassword2.setError(null);
			}
		}

		return valid;
	}

	/**
	 * The message is written into the dialog's error_message panel; if the layout has no such
	 * panel, nothing is shown.
	 */
	private void showError(String msg) {
		View view = this.getDialog().findViewById(R.id.error_message);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			TextView msgView = (TextView) this.getDialog().findViewById(R.id.error_message_text);
			msgView.setText(msg);
		}
	}

	private class PassChangeCallback extends NativeStatusCallback {

	  private String TAG = this.getClass().getSimpleName();

		PassChangeCallback(Context context) {
			super(context);
		}

		/**
		 * Disables both fields and the button while the change runs, so a second request cannot
		 * start.
		 */
		@Override
		protected void onStart(JSONObject result) {
			mInputPassword1.setEnabled(false);
			mInputPassword2.setEnabled(false);
			mBtnPassReset.setText(R.string.button_passreseting);
			mBtnPassReset.setEnabled(false);
		}

		@Override
		protected void onProgress(JSONObject result) {
			Log.d(TAG, "onProgress is called " + result.toString());
		}

		/**
		 * Restores the inputs and the button label before the dialog is dismissed.
		 */
		@Override
		protected void onEnd(JSONObject result) {
			mInputPassword1.setEnabled(true);
			mInputPassword2.setEnabled(true);
			mBtnPassReset.setText(R.string.button_passreset);
			mBtnPassReset.setEnabled(true);
			Toast.makeText(mContext, R.string.feedback_passchange_success, Toast.LENGTH_SHORT).show();

			// A dialog detached by a screen turn has no fragment manager to dismiss it with.
			if (isAdded()) {
				dismiss();
			}
		}

		@Override
		protected void onError(ErrCode err, String extra) {
			 mInputPassword1.setEnabled(true);
			mInputPassword2.setEnabled(true);
			mBtnPassReset.setText(R.string.button_passreset);
			mBtnPassReset.setEnabled(true);
			showError(getString(R.string.error_passchange));
		}

		@Override
		protected void renderErrMsg(String msg) {
			showError(msg);
		}
	}
}
