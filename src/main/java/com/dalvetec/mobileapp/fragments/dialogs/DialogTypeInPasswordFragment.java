/*
 * Asks the user for their password before account deletion and checks it against the native layer.
 * The positive button validates the field, fetches the salt for the stored username, hashes the
 * typed password with it and passes username and hash to NativeApi.userVerifyPassword. These
 * native calls return their results directly, so the whole check runs inside the click handler.
 * Only a result of success == 1 starts AccountDeletionActivity and closes the dialog; any other
 * result re-enables the input for another try. The activate flag blocks both buttons while a check
 * is running.
 */
package com.dalvetec.mobileapp.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.AccountDeletionActivity;
import com.dalvetec.mobileapp.models.UserConf;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogTypeInPasswordFragment extends DialogFragment {
    private AppCompatEditText mInputPassword;
    private TextView btnPositive;
    private TextView btnNegative;
    private UserConf mUserConf;
    private String  TAG = this.getClass().getSimpleName();
    /**
     * Set to false during a password check so both buttons ignore clicks; set back to true when
     * the check fails.
     */
    private boolean activate = true;
    /**
     * Holds the last verification result; only the value 1 leads to account deletion.
     */
    private  int success = 0;
    /**
     * The created AlertDialog, kept so the button handlers and deleteAccount can close it.
     */
    private DialogInterface dialogInterface;

    /**
     * Creates the fragment with an empty argument bundle; the dialog reads no arguments.
     */
    public static DialogTypeInPasswordFragment newInstance(){
        DialogTypeInPasswordFragment fragment = new DialogTypeInPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_type_in_password, null);
        mInputPassword = rootView.findViewById(R.id.input_password);

        // Autofill exists only from Android O onward, so the field is excluded from autofill only
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mInputPassword.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        btnPositive = (TextView) rootView.findViewById(R.id.positive);
        btnNegative = (TextView) rootView.findViewById(R.id.negative);

        // The buttons are views in the layout rather than dialog buttons, so a click never closes
        // the dialog by itself. Each handler decides whether to close it.
        btnPositive.setOnClickListener(mTypeInPassword);
        btnNegative.setOnClickListener(mCancelClick);

        mUserConf = UserConf.getLatestInstance();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_type_in_password);
        builder.setView(rootView);

        AlertDialog dialog = builder.create();
        dialogInterface = dialog;
        // Back and outside taps are ignored, so the dialog closes only through the cancel button,
        // after a successful check, or from code.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private View.OnClickListener mTypeInPassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activate) {
                checkPassword();
            }
        }
    };

    private View.OnClickListener mCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activate) {
                dialogInterface.dismiss();
            }
        }
    };


    private void showError(String err){
        Toast.makeText(getContext(), err , Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty field shows a toast and fails validation; a non-empty one clears any error shown on
     * the field.
     */
    private boolean validate(){
        boolean passed = true;
        if(mInputPassword.getText().toString().isEmpty()){
            showError(getString(R.string.validate_password_req));
            passed = false;
        }
        else {
            mInputPassword.setError(null);
        }
        return passed;
    }


    private void checkPassword() {
        if(validate()) {
            // Hides the keyboard using the focused view's window token, or a null token when
            // nothing has focus.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            String username = mUserConf.getUsername().trim();
            String password = mInputPassword.getText().toString();

            // Input and buttons are locked before the native calls so the same password cannot be
            // submitted twice.
            activate = false;
            mInputPassword.setEnabled(false);

            try {
                String salt = getSalt(username);
                if (salt != null) {
                    String passwordHash = getPasswordHash(password, salt);
                    if ( passwordHash != null){
                        final JSONObject inputObj = new JSONObject();
                        inputObj.put("username", username);
                        inputObj.put("password", passwordHash);
                        JSONObject output = NativeApi.userVerifyPassword(inputObj);
                        // A reply without "output" counts as failure and asks the user to retry.
                        if (! output.has("output") ) {
                             success = 0;
                             showError(getString(R.string.error_type_in_password_retry));
                        } else {
                            success = output.getJSONObject("output").getInt("success");
                        }
                    }else{
                        showError(getString(R.string.error_type_in_password_check));
                        SyncApplication.log(TAG, "Unable to fetch password hash");
                    }
                } else {
                    showError(getString(R.string.error_type_in_password_check));
                    SyncApplication.log(TAG, "Unable to fetch salt");
                }
            } catch (Exception e) {
                showError(getString(R.string.error_type_in_password_check));
                SyncApplication.log(TAG, "Type in password check failed: ", e);
            }
            // Any outcome other than 1, including missing salt, missing hash or an exception,
            // unlocks the field for another attempt.
            if (success == 1){
                deleteAccount();
            } else {
                activate = true;
                mInputPassword.setEnabled(true);
            }
        }
    }

    /**
     * Starts the deletion activity first and then closes this dialog.
     */
    private void deleteAccount(){
        Intent intent = new Intent(getContext(), AccountDeletionActivity.class);
        getContext().startActivity(intent);
        dialogInterface.dismiss();
    }

    /**
     * Sends the username to the native layer as UTF-8 Base64 and reads output.salt from the reply.
     * An encoding or JSON failure is logged and returns null, which checkPassword reports as a
     * failed check.
     */
    public String getSalt(String username) {
        String salt = null;
        String usernameB64;
        try {
            usernameB64 = Base64.encodeToString(username.getBytes("UTF-8"), Base64.DEFAULT);
            JSONObject inputObj = new JSONObject();
            inputObj.put("username_b64", usernameB64);
            JSONObject outputObj = NativeApi.getPasswordSalt(inputObj);

            salt = outputObj.getJSONObject("output").getString("salt");
        } catch (UnsupportedEncodingException e) {
            SyncApplication.logwrite(TAG, "Failed to convert username to b64 " + e.toString());
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG, "Failed to get salt" + e.toString());
        }
        return salt;
    }

    /**
     * Asks the native layer to hash the password with the salt and reads the "passwordhash" field.
     * A JSON failure is logged and returns null.
     */
    public String getPasswordHash(String password, String salt){
        String passwordHash = null;
        try {
            passwordHash = NativeApi.getPasswordHash(password, salt).getString("passwordhash");
        }catch (JSONException e){
            SyncApplication.logwrite(TAG, "Failed to get password hash" + e.toString());
        }
        return passwordHash;
    }
}
