/*
 * Same resume-time account suspension check as BaseFragment, for PreferenceFragment subclasses;
 * skipped when no activity is attached.
 */
package com.dalvetec.mobileapp.fragments;

import androidx.preference.PreferenceFragment;

import com.dalvetec.mobileapp.utils.Utils;

public abstract class BasePreferenceFragment extends PreferenceFragment {

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) Utils.isAccountSuspended(getActivity());
    }

}
