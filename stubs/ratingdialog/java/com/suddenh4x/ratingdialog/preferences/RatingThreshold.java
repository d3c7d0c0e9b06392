// Stand-in for the rating dialog library's RatingThreshold (com.suddenh4x.ratingdialog).
package com.suddenh4x.ratingdialog.preferences;

/** The least number of stars that counts as a good rating and leads to the store. */
public enum RatingThreshold {
    FIVE(5);

    public final int stars;

    RatingThreshold(int stars) {
        this.stars = stars;
    }
}
