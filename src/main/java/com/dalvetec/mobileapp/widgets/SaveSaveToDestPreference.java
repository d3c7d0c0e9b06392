/*
 * A preference row that forwards taps on a ShareDestButton in its layout to a listener held here.
 * The listener is attached when the row is bound, so a listener set after binding reaches the
 * button only on the next bind.
 */
package com.dalvetec.mobileapp.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dalvetec.mobileapp.R;

public class SaveSaveToDestPreference extends Preference
{
    private ShareDestButton destbutton;
    private ShareDestButton.destOnClickListener destClickListener;

    public SaveSaveToDestPreference ( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super ( context, attrs, defStyleAttr, defStyleRes );
    }

    public SaveSaveToDestPreference ( Context context )
    {
        super ( context );
    }

    public void setDestClickListener ( ShareDestButton.destOnClickListener listener )
    {
        destClickListener = listener;
    }

    @Override
    public void onBindViewHolder ( PreferenceViewHolder holder )
    {
        super.onBindViewHolder ( holder );
        destbutton = ( ShareDestButton ) holder.findViewById ( R.id.pref_share_dest_change_location );
        if ( destClickListener != null && destbutton != null )
        {
            // The argument's type selects ShareDestButton's own overload, which keeps the button's
            // internal click handling in place.
            destbutton.setOnClickListener ( destClickListener );
        }
    }
}
