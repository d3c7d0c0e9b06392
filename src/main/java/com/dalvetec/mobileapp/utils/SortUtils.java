/*
 * Checks the sort menu item that matches a native sort-order bit mask: the date item only for the
 * exact descending, folders-first, case-insensitive date combination, and the name item for any
 * other value.
 */
package com.dalvetec.mobileapp.utils;

import android.view.Menu;
import android.view.MenuItem;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;

public class SortUtils {
    static private String TAG = "SortUtils";

    static public void createSortedSelection(Menu menu, int order) {
        int menuId = R.id.action_sort_name; // default

        if (order != NativeApi.ORDER_DEFAULT){
            if (order == (NativeApi.ORDER_BY_DATE
                    | NativeApi.ORDER_DESCEND
                    | NativeApi.ORDER_FOLDERS_FIRST
                    | NativeApi.ORDER_NOCASE
                    )) {
                menuId = R.id.action_sort_date;
            }
        }

        // A menu without the chosen item is left unchanged.
        MenuItem selected = menu.findItem(menuId);
        if(selected != null)
            selected.setChecked(true);
    }
}
