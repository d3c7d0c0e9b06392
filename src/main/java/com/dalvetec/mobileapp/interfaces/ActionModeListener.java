/*
 * Callback that hands an ActionMode to the implementer.
 */
package com.dalvetec.mobileapp.interfaces;

import androidx.appcompat.view.ActionMode;

public interface ActionModeListener {
    void setActionMode(ActionMode actionMode);
}
