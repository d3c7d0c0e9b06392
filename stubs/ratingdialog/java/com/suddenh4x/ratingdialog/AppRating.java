// Stand-in for the rating dialog library's AppRating (com.suddenh4x.ratingdialog), written from the app's caller.
package com.suddenh4x.ratingdialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.suddenh4x.ratingdialog.buttons.CustomFeedbackButtonClickListener;
import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

import java.util.concurrent.TimeUnit;

/**
 * A star rating dialog. A rating at or above the threshold leads to the store dialog, a lower one
 * to the feedback dialog; every "Cancel" counts as "later". Each showIfMeetsConditions call counts
 * as a launch.
 */
public class AppRating {
    private static final String PREFS = "com.suddenh4x.ratingdialog";

    public static class Builder {
        private final AppCompatActivity mActivity;
        private int mTitleTextId;
        private int mStoreRatingTitleTextId;
        private int mStoreRatingMessageTextId;
        private int mCustomFeedbackMessageTextId;
        private boolean mUseCustomFeedback;
        private CustomFeedbackButtonClickListener mCustomFeedbackListener;
        private RateDialogClickListener mRateLaterListener;
        private RateDialogClickListener mRateNowListener;
        private int mMinimumLaunchTimes;
        private int mMinimumLaunchTimesToShowAgain;
        private int mMinimumDays;
        private int mMinimumDaysToShowAgain;
        private RatingThreshold mRatingThreshold = RatingThreshold.FIVE;

        public Builder(AppCompatActivity activity) {
            mActivity = activity;
        }

        public Builder setTitleTextId(int id) {
            mTitleTextId = id;
            return this;
        }

        public Builder setStoreRatingTitleTextId(int id) {
            mStoreRatingTitleTextId = id;
            return this;
        }

        public Builder setStoreRatingMessageTextId(int id) {
            mStoreRatingMessageTextId = id;
            return this;
        }

        public Builder setUseCustomFeedback(boolean useCustomFeedback) {
            mUseCustomFeedback = useCustomFeedback;
            return this;
        }

        public Builder setCustomFeedbackMessageTextId(int id) {
            mCustomFeedbackMessageTextId = id;
            return this;
        }

        public Builder setCustomFeedbackButtonClickListener(CustomFeedbackButtonClickListener listener) {
            mCustomFeedbackListener = listener;
            return this;
        }

        public Builder setRateLaterButtonClickListener(RateDialogClickListener listener) {
            mRateLaterListener = listener;
            return this;
        }

        public Builder setAdditionalRateNowButtonClickListener(RateDialogClickListener listener) {
            mRateNowListener = listener;
            return this;
        }

        public Builder setMinimumLaunchTimes(int times) {
            mMinimumLaunchTimes = times;
            return this;
        }

        public Builder setMinimumLaunchTimesToShowAgain(int times) {
            mMinimumLaunchTimesToShowAgain = times;
            return this;
        }

        public Builder setMinimumDays(int days) {
            mMinimumDays = days;
            return this;
        }

        public Builder setMinimumDaysToShowAgain(int days) {
            mMinimumDaysToShowAgain = days;
            return this;
        }

        public Builder setRatingThreshold(RatingThreshold ratingThreshold) {
            mRatingThreshold = ratingThreshold;
            return this;
        }

        /** Shows the rating dialog when the launch and day counts allow it; true if shown. */
        public boolean showIfMeetsConditions() {
            SharedPreferences prefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int launches = prefs.getInt("launch_times", 0) + 1;
            long now = System.currentTimeMillis();
            long lastShown = prefs.getLong("last_shown", 0);
            long installed;
            try {
                installed = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                installed = now;
            }
            boolean meets = launches >= mMinimumLaunchTimes && days(now - installed) >= mMinimumDays
                    && (lastShown == 0 || (days(now - lastShown) >= mMinimumDaysToShowAgain
                    && launches - prefs.getInt("launches_at_shown", 0) >= mMinimumLaunchTimesToShowAgain));
            SharedPreferences.Editor editor = prefs.edit().putInt("launch_times", launches);
            if (meets)
                editor.putLong("last_shown", now).putInt("launches_at_shown", launches);
            editor.apply();
            if (meets)
                showRating();
            return meets;
        }

        private static long days(long millis) {
            return TimeUnit.MILLISECONDS.toDays(millis);
        }

        private void showRating() {
            final RatingBar bar = new RatingBar(mActivity);
            bar.setNumStars(5);
            bar.setStepSize(1);
            FrameLayout frame = new FrameLayout(mActivity);
            frame.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            dialog().setTitle(mTitleTextId).setView(frame)
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        if (bar.getRating() >= mRatingThreshold.stars)
                            showStoreRating();
                        else if (mUseCustomFeedback)
                            showCustomFeedback();
                    }).show();
        }

        private void showStoreRating() {
            dialog().setTitle(mStoreRatingTitleTextId).setMessage(mStoreRatingMessageTextId)
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        mRateNowListener.onClick();
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + mActivity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app on the device: the rating stays counted.
                        }
                    }).show();
        }

        private void showCustomFeedback() {
            final EditText input = new EditText(mActivity);
            dialog().setMessage(mCustomFeedbackMessageTextId).setView(input)
                    .setPositiveButton(android.R.string.ok,
                            (d, w) -> mCustomFeedbackListener.onClick(input.getText().toString())).show();
        }

        private AlertDialog.Builder dialog() {
            return new AlertDialog.Builder(mActivity)
                    .setNegativeButton(android.R.string.cancel, (d, w) -> mRateLaterListener.onClick());
        }
    }
}
