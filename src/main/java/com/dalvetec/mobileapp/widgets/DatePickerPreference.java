/*
 * A settings entry that holds one calendar day, or none. Opening it shows a date picker on the
 * stored day, or on today if none is set. OK stores the picked day at local midnight, and the
 * neutral button clears it. Every change goes through store, which keeps the field, the summary
 * and the persisted long in step.
 */
package com.dalvetec.mobileapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.dalvetec.mobileapp.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A framework date preference: its dialog picks a day (or unsets it), persists it as milliseconds (0 for
 * none) and shows it as the summary.
 */
public class DatePickerPreference extends DialogPreference {

    /**
     * Null while no date is set; store and setDateFromMillitime are the only writers.
     */
    private Calendar mDate;
    private DatePicker mPicker;

    public DatePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDateFromMillitime(Long millis) {
        mDate = Calendar.getInstance();
        mDate.setTimeInMillis(millis);
        setSummary(getDateString());
    }

    /** Null when no date is set. */
    public String getDateString() {
        // Formats with the default locale's medium date style, so the summary follows the device
        // language.
        return mDate == null ? null : DateFormat.getDateInstance().format(mDate.getTime());
    }

    public Calendar getDate() {
        return mDate;
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new DatePicker(getContext());
        // With no stored date the picker opens on today's date, but nothing is stored until OK is
        // pressed.
        Calendar shown = mDate != null ? mDate : Calendar.getInstance();
        mPicker.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        return mPicker;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton(R.string.button_unset, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The superclass records which button was pressed. Neutral is not the positive button, so
        // the following onDialogClosed gets false and leaves the cleared value alone.
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            store(null);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Calendar picked = Calendar.getInstance();
            // Clearing first zeroes the hour, minute, second and millisecond. Picking 5 March then
            // always persists midnight of 5 March local time, not that day plus the current time
            // of day.
            picked.clear();
            picked.set(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
            store(picked);
        }
    }

    private void store(Calendar date) {
        mDate = date;
        if (date == null) {
            setSummary(R.string.pref_link_expiry_date_null);
        } else {
            setSummary(getDateString());
        }
        // Zero stands for no date, so a stored value is either 0 or a day's local-midnight millis.
        persistLong(date == null ? 0 : date.getTimeInMillis());
    }
}
