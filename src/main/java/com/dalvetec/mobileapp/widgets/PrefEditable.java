/*
 * An EditTextPreference that mirrors its text into a text view of the bound row. The view is
 * captured on each bind and filled from the stored value. setText writes both the view and the
 * stored value, and getText reads the view once it is bound.
 */
package com.dalvetec.mobileapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import com.dalvetec.mobileapp.R;

public class PrefEditable extends EditTextPreference
{
    private TextView mLabel;
    private TextView mTxt;
    private TextView mViewButton;

    public PrefEditable ( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super ( context, attrs, defStyleAttr );
    }

    public PrefEditable ( Context context, AttributeSet attrs )
    {
        super ( context, attrs );
    }

    public PrefEditable ( Context context )
    {
        super ( context );
    }

    @Override
    public void onBindViewHolder ( PreferenceViewHolder holder )
    {
        super.onBindViewHolder ( holder );

        mLabel = ( TextView ) holder.findViewById ( R.id.pref_editable_label );
        mTxt = ( TextView ) holder.findViewById ( R.id.pref_editable_text );
        mViewButton = ( TextView ) holder.findViewById ( R.id.pref_editable_button );
        // Guarded because a layout without this id leaves mTxt null, and the text then lives only
        // in the stored value.
        if ( mTxt != null )
            mTxt.setText ( super.getText () );
    }

    @Override
    public void setText ( final String text )
    {
        // Before the first bind there is no view, so only a debug log is written, and the stored
        // value is still updated below.
        if ( mTxt != null )
            mTxt.setText ( text );
        else
            Log.d ( "pref editable", "=======mtxt is not initialize." );

        super.setText ( text );
    }

    @Override
    public void setTitle ( CharSequence title )
    {
        super.setTitle ( title );
    }

    // Prefer the text shown in the bound view, falling back to the stored value
    @Override
    public String getText ()
    {
        if ( mTxt != null )
            return mTxt.getText ().toString ();
        else
            return super.getText ();
    }


}
