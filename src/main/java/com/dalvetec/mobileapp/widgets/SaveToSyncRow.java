/*
 * A preference row with a fixed layout holding a title, an icon and an edit-name button. Title
 * text and icon resource are stored in fields and are also pushed to the views if they are already
 * bound. Each bind reapplies them and attaches the click listener set earlier.
 */
package com.dalvetec.mobileapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;

public class SaveToSyncRow extends Preference
{
    private String TAG = getClass ().getSimpleName ();

    private TextView mTitle;
    private ImageView mThumbView;
    private Button mEditName;
    private View.OnClickListener listener;
    private int mIconID;
    private String mLabel;

    public SaveToSyncRow ( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super ( context, attrs, defStyleAttr );
        setLayoutResource ( R.layout.pref_sharetosync );
    }

    public SaveToSyncRow ( Context context, AttributeSet attrs )
    {
        this ( context, attrs, 0 );
    }

    public SaveToSyncRow ( Context context )
    {
        super ( context );
        setLayoutResource ( R.layout.pref_sharetosync );
    }

    public void setSaveToSyncListener ( View.OnClickListener listener_ )
    {
        listener = listener_;
    }

    @Override
    public void onBindViewHolder ( PreferenceViewHolder holder )
    {
        super.onBindViewHolder ( holder );
        SyncApplication.logwrite ( TAG, "onbindview is called" );
        mTitle = ( TextView ) holder.findViewById ( R.id.pref_savetosync_title );
        mThumbView = ( ImageView ) holder.findViewById ( R.id.pref_savetosync_icon );
        mEditName = ( Button ) holder.findViewById ( R.id.pref_share_edit_name );

        // All three views must be found; otherwise nothing is applied and only a log line is
        // written.
        if ( mTitle != null && mThumbView != null && mEditName != null )
        {
            mTitle.setText ( mLabel );
            mThumbView.setImageResource ( mIconID );
            // A listener set after this bind is not attached until the row binds again.
            if(listener != null){
                mEditName.setOnClickListener ( listener );
            }

        }
        else
        {
            SyncApplication.logwrite ( TAG, "onbindview mtitle not created" );
        }
    }

    /**
     * Overloads rather than overrides Preference.setTitle and never calls super, so the
     * preference's own title stays unchanged; the text lives only in mLabel and the custom view.
     */
    public void setTitle ( String title )
    {
        SyncApplication.logwrite ( TAG, "onbindview SET LABEL" );

        if ( mTitle != null )
        {
            mTitle.setText ( title );
        }

        mLabel = title;
    }

    /**
     * Does not call super, so the value is kept only as a resource id for the custom icon view; if
     * it is never set, mIconID stays 0.
     */
    @Override
    public void setIcon ( int icon )
    {

        if ( mThumbView != null )
        {
            mThumbView.setImageResource ( icon );
        }

        mIconID = icon;
    }


    interface saveToSyncListener
    {
        void editNameClicked ();
    }

}
