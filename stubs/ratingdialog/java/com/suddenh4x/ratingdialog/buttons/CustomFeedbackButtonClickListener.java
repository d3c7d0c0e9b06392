// Stand-in for the rating dialog library's CustomFeedbackButtonClickListener (com.suddenh4x.ratingdialog).
package com.suddenh4x.ratingdialog.buttons;

public interface CustomFeedbackButtonClickListener {
    void onClick(String feedbackMessage);
}
