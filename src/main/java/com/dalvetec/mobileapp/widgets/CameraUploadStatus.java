/*
 * Shows camera upload status as a non-clickable preference row with a title, a mode label, a
 * progress text and bar, and a thumbnail. Values given to setInitValues are held in fields and
 * written into the views on each bind. The setCameraUpload* methods change the bound views
 * directly. These live setters do nothing until the row has been bound once, and they never change
 * the held initial values, so a later rebind shows the initial values again.
 */
package com.dalvetec.mobileapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.R;

public class CameraUploadStatus extends Preference
{
    private String TAG = getClass ().getSimpleName ();

    /**
     * Held values applied on every bind; only setInitValues changes them.
     */
    private String mInitTitle;
    private String mInitMode;
    private String mInitProgressTxt;
    private int mInitProgress;
    /**
     * Views cached from the latest bind; null until the first bind, which the live setters check
     * before writing.
     */
    private TextView mTitle;
    private TextView mMode;
    private TextView mProgressTxt;
    private ImageView mThumbView;
    private ProgressBar mProgressbar;
    private String mThumbpath;

    public CameraUploadStatus ( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super ( context, attrs, defStyleAttr );
    }

    public CameraUploadStatus ( Context context, AttributeSet attrs )
    {
        this ( context, attrs, 0 );
    }

    @Override
    public void onBindViewHolder ( PreferenceViewHolder holder )
    {
        super.onBindViewHolder ( holder );
        // Keeps the row itself from reacting to taps.
        holder.itemView.setClickable ( false );

        mTitle = ( TextView ) holder.findViewById ( R.id.pref_camup_status_title );
        mMode = ( TextView ) holder.findViewById ( R.id.pref_camup_status_mode_label );
        mProgressTxt = ( TextView ) holder.findViewById ( R.id.pref_camup_status_progress_label );
        mProgressbar = ( ProgressBar ) holder.findViewById ( R.id.pref_camup_status_progress );
        mThumbView = ( ImageView ) holder.findViewById ( R.id.pref_camup_status_thumb );

        // The casts and unguarded setText calls need the bound layout to contain all these ids.
        mTitle.setText ( mInitTitle );
        mMode.setText ( mInitMode );
        mProgressTxt.setText ( mInitProgressTxt );
        mProgressbar.setProgress ( mInitProgress );

    }

    /**
     * Stores values only; call it before the row is bound for them to show, or they appear at the
     * next bind.
     */
    public void setInitValues(String title, String mode, String progresstxt, int progressval)
    {
        mInitTitle = title;
        mInitMode = mode;
        mInitProgressTxt = progresstxt;
        mInitProgress = progressval;
    }

    public void setCameraUploadTitle ( String s )
    {
        if ( mTitle != null )
        {
            mTitle.setText ( s );
        }
    }

    public void setCameraUploadMode ( String s )
    {
        if ( mMode != null )
        {
            mMode.setText ( s );
        }
    }

    public void setCameraUploadProgresstxt ( String s )
    {
        if ( mProgressTxt != null )
        {
            mProgressTxt.setText ( s );
        }
    }

    public void setCameraUploadProgress ( int i )
    {
        if ( mProgressbar != null )
        {
            mProgressbar.setProgress ( i );
        }
    }

    public void setCameraUploadThumbnail ( String path )
    {
        if ( mThumbView != null )
        {
            // Glide loads the image from path into the cached view, caching on disk, and shows the
            // camera icon until the load finishes.
            Glide.with ( getContext () )
                    .load ( path )
                    .diskCacheStrategy ( DiskCacheStrategy.ALL )
                    .placeholder ( AppCompatResources.getDrawable ( getContext (), R.drawable.ic_baseline_camera_alt_24px ) )
                    .into ( mThumbView );
        }
    }

    public void setCameraUploadDefaultThumbnail ()
    {
        if ( mThumbView != null )
        {
            mThumbView.setImageResource ( R.drawable.ic_baseline_camera_alt_24px );
        }
    }
}
