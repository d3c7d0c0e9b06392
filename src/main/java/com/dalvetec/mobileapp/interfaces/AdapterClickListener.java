/*
 * Reports a click on an adapter item with its view and position.
 */
package com.dalvetec.mobileapp.interfaces;

import android.view.View;

public interface AdapterClickListener {
    void itemClicked(View v, int position);
}
