/*
 * Keeps the time and date views of two clocks in static arrays, slot 0 for the screen lock and
 * slot 1 for the app lock, and writes the current time into them. setupClock binds a slot's views,
 * applyThemeSettings picks that slot's hour form, and updateClock refreshes every bound slot. The
 * clock advances only when a caller runs updateClock again. Because the state is static, binding a
 * new layout replaces the old views of that slot.
 */
package com.pelrezo.knocklock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

/**
 * Fills and ticks the clocks of the screen lock and the app lock, each with its own form.
 */
public class ClockUtils {
    /** Index 0 holds the screen lock's clock, index 1 the app lock's. */
    private static final TextView[] timeViews = new TextView[2];
    private static final TextView[] dateViews = new TextView[2];
    /**
     * Until applyThemeSettings runs for a slot its flag stays false, so that clock shows 12-hour
     * time.
     */
    private static final boolean[] is24Hour = new boolean[2];

    public static void setupClock(boolean isAppLock, SharedPreferences prefs, Context context,
                                  LinearLayout clockLayout, View rootView) {
        int lock = isAppLock ? 1 : 0;
        timeViews[lock] = (TextView) clockLayout.findViewById(R.id.clock_time);
        dateViews[lock] = (TextView) clockLayout.findViewById(R.id.clock_date);
        updateClock();
    }

    /**
     * Takes the 12- or 24-hour form of the lock type, by default the phone's.
     */
    public static void applyThemeSettings(boolean isAppLock, SharedPreferences prefs, Context context) {
        is24Hour[isAppLock ? 1 : 0] = prefs.getBoolean(isAppLock ? "is_applock_clock_24hour" : "is_screenlock_clock_24hour",
                DateFormat.is24HourFormat(context));
        updateClock();
    }

    public static void updateClock() {
        for (int lock = 0; lock < timeViews.length; lock++) {
            // Slots not yet bound by setupClock are skipped; setupClock always sets a slot's time
            // and date views together.
            if (timeViews[lock] != null) {
                // "hh:mm" is 12-hour time without am/pm, so 14:05 shows as 02:05.
                timeViews[lock].setText(LockUtils.formatCurrentDate(is24Hour[lock] ? "HH:mm" : "hh:mm"));
                dateViews[lock].setText(LockUtils.formatCurrentDate("EEEE, d MMMM"));
            }
        }
    }
}
