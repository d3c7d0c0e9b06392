/*
 * A RecyclerView divider whose orientation is fixed as vertical, so callers pass only a context.
 */
package com.dalvetec.mobileapp.widgets;

import android.content.Context;

/**
 * A thin line between the rows of a vertical list.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
