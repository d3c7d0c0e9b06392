/*
 * Tells a fragment to update the item at a position with a WebPath.
 */
package com.dalvetec.mobileapp.interfaces;

import com.dalvetec.mobileapp.models.WebPath;

public interface UpdatableFragment {
    void update(int position, WebPath webPath);
}
