/*
 * Fragment base that, on each resume, passes its host activity to Utils.isAccountSuspended,
 * skipping the call when detached.
 */
package com.dalvetec.mobileapp.fragments;

import androidx.fragment.app.Fragment;

import com.dalvetec.mobileapp.utils.Utils;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) Utils.isAccountSuspended(getActivity());
    }

}
