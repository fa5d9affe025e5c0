/*
 * Checks FeatureExpiryScheduler's trial bookkeeping in the "knocklock_pref" preferences, with each
 * feature picked by an int id. Subscribing writes a SUBSCRIBED flag and an EXPIRY_TIME for the
 * feature, and extending moves the expiry. Rescheduling sets AlarmManager alarms, which
 * ShadowAlarmManager reads back. A fired alarm clears only its own feature's flag and shows a
 * toast naming that feature.
 */
package com.pelrezo.knocklock.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.preference.PreferenceKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureExpirySchedulerTest {
    /**
     * One day in milliseconds: 24 x 60 x 60 x 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * The fields are built per test instance, and Robolectric gives each test a fresh application,
     * so preferences and alarms start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("knocklock_pref", 0);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void subscribingStartsATwentyEightDayTrial() {
        long before = System.currentTimeMillis();
        assertEquals(R.string.enjoy_time_lock, FeatureExpiryScheduler.subscribeFeature(app, prefs, 2));
        assertTrue(prefs.getBoolean("PREF_FEATURE_TIME_LOCK_SUBSCRIBED", false));
        long expiry = prefs.getLong("PREF_FEATURE_TIME_LOCK_EXPIRY_TIME", 0);
        assertTrue(expiry >= before + 28 * DAY && expiry <= System.currentTimeMillis() + 28 * DAY);
        assertEquals(0, FeatureExpiryScheduler.subscribeFeature(app, prefs, 0));
        assertEquals(0, FeatureExpiryScheduler.subscribeFeature(app, prefs, 11));
    }

    @Test
    public void extendingAddsTwoDaysAndSchedulesTheExpiry() {
        // A stored expiry of 5 days plus 2 days gives 7 x 86400000 = 604800000 ms, and the alarm
        // is set for exactly that instant.
        prefs.edit().putLong("PREF_FEATURE_QUOTE_EXPIRY_TIME", 5 * DAY).commit();
        FeatureExpiryScheduler.extendFeatureExpiry(app, prefs, 10);
        assertEquals(7 * DAY, prefs.getLong("PREF_FEATURE_QUOTE_EXPIRY_TIME", 0));
        assertEquals(7 * DAY, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void reschedulingSetsOneAlarmPerTrialAndTheFiredAlarmEndsOnlyThatTrial() throws Exception {
        long now = System.currentTimeMillis();
        FeatureExpiryScheduler.subscribeFeature(app, prefs, 6);
        FeatureExpiryScheduler.subscribeFeature(app, prefs, 8);
        prefs.edit().putLong("PREF_FEATURE_INTRUDER_EXPIRY_TIME", now + 3 * DAY).commit();
        FeatureExpiryScheduler.rescheduleExpiryAlarms(app);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // two expiries and the reminder a day before the earlier one
        assertEquals(3, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm intruder = null;
        boolean reminder = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Exact equality is used because the alarm is expected at the stored expiry unchanged.
            if (alarm.getTriggerAtMs() == now + 3 * DAY) intruder = alarm;
            if (alarm.getTriggerAtMs() == now + 2 * DAY) reminder = true;
        }
        assertTrue(reminder);

        // Sends the alarm's PendingIntent as AlarmManager would, and idling the main looper
        // delivers it to its receiver.
        intruder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("PREF_FEATURE_INTRUDER_SUBSCRIBED", true));
        assertTrue(prefs.getBoolean("PREF_FEATURE_QUICK_LAUNCH_SUBSCRIBED", false));
        assertEquals("Your trial of Intruder detection has ended.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preserveValueKeepsARunningTrialsSettingAndDropsAnEndedOne() {
        long now = System.currentTimeMillis();
        prefs.edit().putString(PreferenceKeys.EMERGENCY_KEY, "blood A+")
                .putLong("PREF_FEATURE_EMERGENCY_EXPIRY_TIME", now + DAY).commit();
        FeatureExpiryScheduler.subscribeFeature(app, prefs, 7);
        assertEquals("blood A+", prefs.getString(PreferenceKeys.EMERGENCY_KEY, null));

        prefs.edit().putString(PreferenceKeys.KNOCK_POSITION_KEY, "top")
                .putLong("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME", now - DAY).commit();
        FeatureExpiryScheduler.subscribeFeature(app, prefs, 5);
        assertFalse(prefs.contains(PreferenceKeys.KNOCK_POSITION_KEY));
    }
}
