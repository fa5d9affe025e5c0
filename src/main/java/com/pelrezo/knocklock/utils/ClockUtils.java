package com.pelrezo.knocklock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

/**
 * Fills and ticks the clock of the lock view shown last.
 */
public class ClockUtils {
    private static TextView timeView;
    private static TextView dateView;
    private static boolean is24Hour;

    public static void setupClock(boolean isAppLock, SharedPreferences prefs, Context context,
                                  LinearLayout clockLayout, View rootView) {
        timeView = (TextView) clockLayout.findViewById(R.id.clock_time);
        dateView = (TextView) clockLayout.findViewById(R.id.clock_date);
        updateClock();
    }

    /**
     * Takes the 12- or 24-hour form of the lock type, by default the phone's.
     */
    public static void applyThemeSettings(boolean isAppLock, SharedPreferences prefs, Context context) {
        is24Hour = prefs.getBoolean(isAppLock ? "is_applock_clock_24hour" : "is_screenlock_clock_24hour",
                DateFormat.is24HourFormat(context));
        updateClock();
    }

    public static void updateClock() {
        if (timeView != null) {
            timeView.setText(LockUtils.formatCurrentDate(is24Hour ? "HH:mm" : "hh:mm"));
            dateView.setText(LockUtils.formatCurrentDate("EEEE, d MMMM"));
        }
    }
}
