/*
 * Preference that shows a TimePicker dialog and stores the picked time as a zero-padded 24-hour
 * string, also shown as the summary. The initial value comes from the persisted setting or the XML
 * default; the dialog is filled from the held string and, on OK, a new string is written only if
 * the change listener accepts it.
 */
package de.mirezo.deliveries.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A time of day picked in a dialog and stored as "HH:mm".
 */
public class TimePickerPreference extends DialogPreference {

    private TimePicker picker;
    private String time;

    public TimePickerPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The stored "HH:mm" as a time on 1 January 1970, or null if it cannot be read.
     */
    public static Date parseTime(final String time) {
        try {
            // Locale.US keeps the digits ASCII, and a single-digit "7:5" still reads as 07:05.
            return new SimpleDateFormat("HH:mm", Locale.US).parse(time);
        } catch (final ParseException e) {
            return null;
        }
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        // The dialog follows the device's 12/24-hour setting; the stored string is 24-hour either
        // way.
        picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return picker;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        final Calendar calendar = Calendar.getInstance();
        // parse and Calendar both use the default time zone, so hour and minute come back as
        // stored.
        calendar.setTime(parseTime(time));
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        // For example, hour 9 and minute 5 give "09:05".
        final String value = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
        // A cancelled dialog or a rejecting listener leaves the stored value unchanged.
        if (positiveResult && callChangeListener(value)) {
            setTime(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
        // time is still null on the first call, so a missing persisted value yields null.
        setTime(restorePersistedValue ? getPersistedString(time) : (String) defaultValue);
    }

    private void setTime(final String time) {
        this.time = time;
        persistString(time);
        setSummary(time);
    }
}
