/*
 * Shows the user's referral code and lets them share an invite message containing it through the
 * system share chooser. onCreateView hides the host's FAB, reads the code from the latest UserConf
 * and wires the invite button. If no UserConf exists, an error string is shown instead. onAttach
 * registers the fragment as a back-click listener with the host activity, which must implement
 * BackButtonHandlerInterface, and onDetach unregisters it.
 */
package com.dalvetec.mobileapp.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.interfaces.BackButtonHandlerInterface;
import com.dalvetec.mobileapp.interfaces.OnBackClickListener;
import com.dalvetec.mobileapp.models.UserConf;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsFragment extends Fragment implements OnBackClickListener {
    private String TAG = this.getClass().getSimpleName();
    private BackButtonHandlerInterface backButtonHandler;
    /**
     * Takes no arguments, because the fragment reads everything it shows from UserConf at view
     * creation.
     */
    public static RewardsFragment newInstance() {
        RewardsFragment fragment = new RewardsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView running");
        View view =  inflater.inflate(R.layout.fragment_rewards,
                container, false);
        // The FAB belongs to the host activity and is hidden while this screen is shown.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        String code;
        UserConf conf = UserConf.getLatestInstance();
        if (conf != null) {
            code = conf.getReferralCode();
        } else {
            // Without a UserConf, the error text stands in for the code, both on screen and inside
            // any invite message that gets sent.
            code = getString(R.string.error_userconf_fail);
        }

        // A final copy is needed because the anonymous click listener below captures the value.
        final String refcode = code;
        TextView referralCode = view.findViewById(R.id.rewards_referral_code);
        if (referralCode != null) {
            referralCode.setText(code);
            Log.d(TAG, "Setting referral code");
        }
        View inviteButton = view.findViewById(R.id.rewards_send_invite);
        if (inviteButton != null) {
            // share the referral message
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The referral code is filled into the mktg_referral_msg format string as its
                    // argument.
                    String msg = getResources().getString(
                            R.string.mktg_referral_msg, refcode
                    );
                    // Sends a plain-text ACTION_SEND through a chooser. If no app can handle it, a
                    // toast is shown instead of the exception escaping.
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.putExtra(Intent.EXTRA_TEXT, msg);
                    send.setType("text/plain");
                    try {
                        startActivity(Intent.createChooser(send,
                                getString(R.string.action_chooser_invite)));
                    } catch (ActivityNotFoundException ex) {
                        // catch no app to handle intent
                        Toast.makeText(getActivity(),
                                R.string.error_no_app_open_file, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // enable back button
        backButtonHandler = (BackButtonHandlerInterface) activity;
        backButtonHandler.addBackClickListener(this);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Unregisters before the field is cleared, so the host stops calling onBackClick on a
        // detached fragment.
        backButtonHandler.removeBackClickListener(this);
        backButtonHandler = null;
    }

    /**
     * When the native call completes, it asks the context held by NativeSimpleCallback to rebuild
     * its navigation view, but only if that context implements SettingsFragment.UpdateUserInfo.
     */
    private class RefreshCfgCallback extends NativeSimpleCallback {

        RefreshCfgCallback(Context cxt) {
            super(cxt);
        }
        @Override
        protected void onEnd(JSONObject result) throws JSONException {
            if (mContext instanceof SettingsFragment.UpdateUserInfo) {
                ((SettingsFragment.UpdateUserInfo) mContext).configureNavigationView();
            }
        }
    }

    @Override
    public boolean onBackClick() {
        // Returning true keeps the back press for the host, which shows the Files list.
        return true;
    }
}
