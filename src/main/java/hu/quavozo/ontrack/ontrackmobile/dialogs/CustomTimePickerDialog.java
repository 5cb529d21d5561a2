/*
 * Wraps the platform time picker dialog so that minutes come in 15-minute steps and hours run from
 * 6 to 22. The constructor passes the minute as a step index. onAttachedToWindow finds the
 * internal spinners by reflection and reshapes them, and onClick turns the chosen index back into
 * minutes for the callback. If the reflection lookup throws, the exception is printed and
 * minuteFactor stays 1.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomTimePickerDialog extends TimePickerDialog {
    public static final int TIME_PICKER_INTERVAL = 15;
    private final OnTimeSetListener callback;
    private TimePicker timePicker;
    /** 15 once the minute spinner shows 15-minute steps; until then its value is the minute. */
    private int minuteFactor = 1;

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        // The base dialog gets a step index, not a minute: 37 becomes 37 / 15 = 2, which shows
        // "30" once the spinner is reshaped.
        super(context, callBack, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);

        callback = callBack;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports, and the base onClick is not called. The hour is passed
        // as shown and the minute index is scaled, e.g. index 3 gives 45.
        if (callback != null && timePicker != null && which == DialogInterface.BUTTON_POSITIVE) {
            timePicker.clearFocus();
            callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * minuteFactor);
        }
    }

    /**
     * Left empty, so nothing from the base class's onStop runs.
     */
    @Override
    protected void onStop() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Look up the framework's internal picker views by their resource ids
            Class<?> internalIds = Class.forName("com.android.internal.R$id");
            Field timePickerField = internalIds.getField("timePicker");
            timePicker = findViewById(timePickerField.getInt(null));
            Field minuteField = internalIds.getField("minute");
            NumberPicker minuteSpinner = timePicker.findViewById(minuteField.getInt(null));

            minuteSpinner.setMinValue(0);
            // Four values, 0 to 3, displayed as "00", "15", "30" and "45".
            minuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
            minuteFactor = TIME_PICKER_INTERVAL;

            Field hourField = internalIds.getField("hour");
            NumberPicker hourSpinner = timePicker.findViewById(hourField.getInt(null));
            // The hour spinner is limited to 6 through 22.
            hourSpinner.setMinValue(6);
            hourSpinner.setMaxValue(22);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
