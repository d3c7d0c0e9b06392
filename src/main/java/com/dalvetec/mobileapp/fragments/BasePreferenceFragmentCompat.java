/*
 * Same resume-time account suspension check as BaseFragment, for PreferenceFragmentCompat
 * subclasses, run after super.onResume and only with an attached activity.
 */
package com.dalvetec.mobileapp.fragments;

import androidx.preference.PreferenceFragmentCompat;

import com.dalvetec.mobileapp.utils.Utils;

public abstract class BasePreferenceFragmentCompat extends PreferenceFragmentCompat {

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) Utils.isAccountSuspended(getActivity());
    }

}
