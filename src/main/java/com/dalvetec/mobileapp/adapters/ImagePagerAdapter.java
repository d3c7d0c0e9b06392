/*
 * Pages through image path items as ImagePagerFragment pages. Each page's WebPath is fetched on
 * demand from NativeApi.getPathItem using the stored pid, where clause and order clause. The page
 * count comes only from setItemCount. instantiateItem and destroyItem keep a map of live fragments
 * by position. notifyDataSetChanged and getItemPosition use that map to update live pages in place
 * or have the pager rebuild them. The constructor registers the adapter with ThumbnailManager, so
 * finished thumbnail downloads refresh the live pages and the primary page.
 */
package com.dalvetec.mobileapp.adapters;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.fragments.ImagePagerFragment;
import com.dalvetec.mobileapp.interfaces.UpdatableFragment;
import com.dalvetec.mobileapp.models.WebPath;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ImagePagerAdapter extends FragmentStatePagerAdapter implements ThumbnailManager.ThumbManagerListener {

    /**
     * Stays 0 until setItemCount is called, so the pager shows no pages before that.
     */
    private int mItemCount = 0;
    private long mPid;
    private int mWhereClause, mOrderClause;
    private WebPath mCurrent;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Tracks live pages by position; entries are removed when the pager destroys a page.
     */
    private HashMap<Integer, Fragment> mFragments;
    private Fragment mCurrentFragment;

    public ImagePagerAdapter(long pid, int whereClause, int orderClause, FragmentManager fm) {
        super(fm);
        mPid = pid;
        mWhereClause = whereClause;
        mOrderClause = orderClause;

        ThumbnailManager.getInstance().setThumbManagerListener(this);

        mFragments = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets its position and its WebPath as arguments, plus a back-reference to this
        // adapter.
        ImagePagerFragment fragment = new ImagePagerFragment();
        Bundle args = new Bundle();
        args.putInt("page_position", position);
        args.putParcelable("webpath", getWebPathItemAtPosition(position));
        fragment.setArguments(args);
        fragment.setmAdapter(this);

        return fragment;
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        // checkStatus runs only when the primary object changes, not on every setPrimaryItem call.
        // The cast relies on getItem always building ImagePagerFragment.
        if (getmCurrentFragment() != object) {
            this.mCurrentFragment = (Fragment) object;

            Log.d(TAG, "Current view is " + position);
            ((ImagePagerFragment)this.mCurrentFragment).checkStatus();
        }

        super.setPrimaryItem(container, position, object);
    }


    public Fragment getmCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        // save the appropriate reference depending on position
        mFragments.put(position, createdFragment);
        return createdFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (mFragments.containsKey(position)) {
            mFragments.remove(position);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Fresh data is pushed into live fragments before super runs, and super then asks
        // getItemPosition about each page. Positions at or past the current count are skipped.
        for (Integer position : mFragments.keySet()) {
            if (position != null && mFragments.get(position) != null) {
                if (position < getCount()) {
                    this.updateFragmentItem(position, mFragments.get(position));
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof ImagePagerFragment) {
            ImagePagerFragment view = (ImagePagerFragment) object;

            // For example, a page at position 3 holding sync id A stays if item 3 still has id A.
            // If item 3 now has id B, the page gets POSITION_NONE and the pager rebuilds it.
            int position = this.findFragmentPositionHashMap(view);
            if (position >= 0) {
                Log.d(TAG, "position >= 0");
                WebPath path = view.getWebPath();
                WebPath objAtPosition = this.getWebPathItemAtPosition(position);
                if (path != null && objAtPosition != null) {
                    Log.d(TAG, "webpath objects were not null");
                    if (objAtPosition.getSyncId().equals(path.getSyncId())) {
                        Log.d(TAG, "sync ids matched");
                        return position;
                    } else {
                        Log.d(TAG, "sync ids did not match, no known position");
                        return POSITION_NONE;
                    }
                }
            }
        }
        // Fragments not in the map, or pages whose paths are null, get the base class answer.
        Log.d(TAG, "Ended up calling super");
        return super.getItemPosition(object);
    }

    private int findFragmentPositionHashMap(Fragment objectToFind) {
        for (Integer position : mFragments.keySet()) {
            if (position != null && mFragments.get(position) != null) {
                // Matches by identity and returns -1 when the fragment is not tracked.
                if (mFragments.get(position) == objectToFind) {
                    return position;
                }
            }
        }
        return -1;
    }

    private void updateFragmentItem(int position, Fragment instance) {
        if (instance instanceof UpdatableFragment) {
            WebPath newInfo = this.getWebPathItemAtPosition(position);
            Log.d(TAG, newInfo.getThumb2FileUrl());
            ((UpdatableFragment) instance).update(position, newInfo);
        }
    }

    public WebPath getWebPathItemAtPosition(int position) {
        try {
            Log.d(TAG, "Getting gallery adapter position = " + position);
            // Each call queries NativeApi again and stores the result in mCurrent. A JSON error
            // gives a placeholder WebPath built from "dummy".
            mCurrent = NativeApi.getPathItem(mPid, position, mWhereClause, mOrderClause);
            return mCurrent;
        } catch (JSONException e) {
            Log.d(TAG, "JSON error getting single item at position , return dummy webpath");
            e.printStackTrace();
            return new WebPath("dummy");
        }
    }

    @Override
    public int getCount() {
        return mItemCount;
    }

    /**
     * Only stores the count; the pager picks it up on the next notifyDataSetChanged.
     */
    public void setItemCount(int count) {
        mItemCount = count;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        WebPath wp = getWebPathItemAtPosition(position);
        if (wp == null) return "";
        return wp.getName();
    }

    @Override
    public void thumbnailsDownloadComplete(ArrayList<Long> fidArray) {
        // The keys are copied first because the loop calls into the fragments, and the
        // map can change while it is being iterated.
        ArrayList<Integer> keys = new ArrayList<Integer>(mFragments.keySet());
        // Only tracked pages within the count that are UpdatableFragment instances refresh their
        // thumbnail.
        for (Integer position : keys) {
            if (position != null && mFragments.get(position) != null) {
                if (position < getCount() && mFragments.get(position) instanceof UpdatableFragment) {
                    final WebPath myItem = this.getWebPathItemAtPosition(position);
                    Log.d(TAG, myItem.getThumb2FileUrl());
                    ImagePagerFragment imgFrag = (ImagePagerFragment) mFragments.get(position);
                    imgFrag.updateThumb();
                }
            }
        }

        // The primary page refreshes its thumbnail and status here as well.
        if (mCurrentFragment != null) {
            ((ImagePagerFragment)mCurrentFragment).updateThumb();
            ((ImagePagerFragment)mCurrentFragment).checkStatus();
        }
    }
}
