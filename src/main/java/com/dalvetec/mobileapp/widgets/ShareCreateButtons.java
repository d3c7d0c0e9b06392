/*
 * Adds a widget area with two buttons, create and cancel, to a preference row and reports which
 * one was tapped. On each bind the row itself is made non-clickable, and both buttons get their
 * text, colours and a click handler. The handlers read the listener field at tap time, so a
 * listener set after binding still receives the taps. With no listener set, each tap only logs an
 * error through Sentry's logcat adapter.
 */
package com.dalvetec.mobileapp.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dalvetec.mobileapp.R;

import io.sentry.android.core.SentryLogcatAdapter;

public class ShareCreateButtons extends Preference
{
    private String TAG = getClass ().getSimpleName ();
    private onShareButtonClickedListener monShareButtonClickedListener;

    public ShareCreateButtons ( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super ( context, attrs, defStyleAttr );
        setWidgetLayoutResource ( R.layout.pref_share_buttons );
    }

    public ShareCreateButtons ( Context context, AttributeSet attrs )
    {
        this ( context, attrs, 0 );
    }

    @Override
    public void onBindViewHolder ( PreferenceViewHolder holder )
    {

        super.onBindViewHolder ( holder );

        holder.itemView.setClickable ( false );

        // Cast without a null check, so the widget layout must contain this id.
        Button accept_button = ( Button ) holder.findViewById ( R.id.pref_share_accept );
        accept_button.setText ( "Create Share" );
        accept_button.setTextColor ( Color.rgb ( 0, 173, 241 ) );
        accept_button.setBackgroundColor ( Color.WHITE );
        accept_button.setClickable ( true );
        accept_button.setOnClickListener ( new View.OnClickListener ()
        {

            @Override
            public void onClick ( View v )
            {
                // The create button reports 1.
                if ( monShareButtonClickedListener != null )
                    monShareButtonClickedListener.onButtonClicked ( 1 );
                else
                    SentryLogcatAdapter.e ( TAG, "monShareButtonClickedListener is null" );
            }
        } );


        Button decline_button = ( Button ) holder.findViewById ( R.id.pref_share_decline );
        decline_button.setText ( "Cancel" );
        decline_button.setTextColor ( Color.RED );
        decline_button.setBackgroundColor ( Color.WHITE );
        decline_button.setClickable ( true );
        decline_button.setOnClickListener ( new View.OnClickListener ()
        {

            @Override
            public void onClick ( View v )
            {
                // The cancel button reports 0, so listeners tell the two buttons apart by this
                // value.
                if ( monShareButtonClickedListener != null )
                    monShareButtonClickedListener.onButtonClicked ( 0 );
                else
                    SentryLogcatAdapter.e ( TAG, "monShareButtonClickedListener is null" );
            }
        } );
    }

    /**
     * May be called before or after binding; the value replaces any earlier listener.
     */
    public void setmonShareButtonClickedListener ( onShareButtonClickedListener shareButtonClickedListener )
    {
        monShareButtonClickedListener = shareButtonClickedListener;
    }

    /**
     * Callback for the buttons: r is 1 after create and 0 after cancel.
     */
    public interface onShareButtonClickedListener
    {
        void onButtonClicked ( int r );
    }
}
