// Stand-in for the rating dialog library's RateDialogClickListener (com.suddenh4x.ratingdialog).
package com.suddenh4x.ratingdialog.buttons;

public interface RateDialogClickListener {
    void onClick();
}
