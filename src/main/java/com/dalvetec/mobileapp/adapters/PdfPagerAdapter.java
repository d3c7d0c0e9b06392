/*
 * Supplies a ViewPager with one PdfPageFragment for each page index, from 0 up to the page count
 * fixed at construction; the state adapter may destroy off-screen pages and keep only their saved
 * state.
 */
package com.dalvetec.mobileapp.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalvetec.mobileapp.fragments.PdfPageFragment;

public class PdfPagerAdapter extends FragmentStatePagerAdapter {
    private final int mPageCount;

    public PdfPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        super(fragmentManager);
        mPageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return PdfPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mPageCount;
    }
}
