/*
 * A button that handles its own clicks and forwards each one to a single callback with no
 * arguments. Both constructors register the button as its own click listener, so setting a
 * callback through the overload below never removes that handling.
 */
package com.dalvetec.mobileapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class ShareDestButton extends AppCompatButton implements View.OnClickListener
{
    private destOnClickListener listener;
    private String TAG = getClass ().getSimpleName ();

    public ShareDestButton ( Context context, AttributeSet attrs )
    {

        super ( context, attrs );
        Log.d ( TAG, "Creating share dest button" );
        setOnClickListener ( this );

    }

    public ShareDestButton ( Context context, AttributeSet attrs, int defStyle )
    {

        super ( context, attrs, defStyle );
        setOnClickListener ( this );
    }

    public void setOnClickListener ( destOnClickListener listener_ )
    {
        listener = listener_;
    }

    @Override
    public void onClick ( View v )
    {
        Log.d ( TAG, "share dest on click" );
        // With no callback set, a tap only writes the debug log.
        if( listener != null)
            listener.destOnClick ();
    }

    public interface destOnClickListener
    {
        void destOnClick ();
    }
}
