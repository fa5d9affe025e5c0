/*
 * Ends trial features and reminds the user before a trial runs out, using preferences keyed by
 * feature name. An expiry broadcast carries a feature id, clears that feature's subscribed flag,
 * shows a toast, and reschedules the reminder. The reminder broadcast finds the subscribed feature
 * with the earliest expiry time and names it in a toast. setReminderAlarm places a single alarm
 * one day before that expiry, or cancels it when there is no running trial, so the reminder always
 * follows the earliest trial that remains.
 */
package com.pelrezo.knocklock.feature.expired;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.feature.FeatureResources;

/**
 * Ends a feature's trial when its expiry alarm fires, and reminds the user shortly before the
 * earliest running trial ends.
 */
public class NewFeatureExpiredAlarmReceiver extends BroadcastReceiver implements FeatureResources {
    private static final String ACTION_REMINDER = "com.pelrezo.knocklock.action.FEATURE_REMINDER";
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long REMINDER_LEAD_TIME = 1000 * 60 * 60 * 24;
    /** Preference name part of each feature id, as FeatureExpiryScheduler stores them. */
    private static final String[] FEATURE_KEYS = {null, "PATTERN_LOCK", "TIME_LOCK", "SHUTTER_LOCK",
            "SECURITY_COVER", "KNOCK_POSITION", "INTRUDER", "EMERGENCY", "QUICK_LAUNCH",
            "DOUBLE_TAP_LOCK", "QUOTE"};

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("knocklock_pref", 0);
        if (ACTION_REMINDER.equals(intent.getAction())) {
            int feature = earliestSubscribedFeature(prefs);
            // featureNames from FeatureResources is indexed by the same feature id, so the id
            // found here picks the name shown.
            if (feature > 0) {
                Toast.makeText(context, context.getString(R.string.feature_trial_ends_soon,
                        context.getString(featureNames[feature])), Toast.LENGTH_LONG).show();
            }
            return;
        }
        int feature = intent.getIntExtra("EXTRA_KEY_FEATURE", 0);
        // Ids outside 1 to 10 are ignored, including a missing extra, which reads as 0.
        if (feature < 1 || feature >= FEATURE_KEYS.length) {
            return;
        }
        // Only the subscribed flag is cleared; the expiry time stays stored.
        prefs.edit().putBoolean("PREF_FEATURE_" + FEATURE_KEYS[feature] + "_SUBSCRIBED", false).commit();
        Toast.makeText(context, context.getString(R.string.feature_trial_ended,
                context.getString(featureNames[feature])), Toast.LENGTH_LONG).show();
        // Run after the flag is cleared, so the reminder moves on to the next earliest trial, or
        // is cancelled when none is left.
        setReminderAlarm(context, 1, prefs, true);
    }

    private static int earliestSubscribedFeature(SharedPreferences prefs) {
        int earliest = 0;
        for (int feature = 1; feature < FEATURE_KEYS.length; feature++) {
            String key = "PREF_FEATURE_" + FEATURE_KEYS[feature];
            // Strict less-than keeps the lower id on equal expiry times; a missing expiry reads as
            // 0 and so counts as earliest. For example, with features 2 and 5 subscribed at
            // expiries 300 and 200, 5 is returned.
            if (prefs.getBoolean(key + "_SUBSCRIBED", false) && (earliest == 0
                    || prefs.getLong(key + "_EXPIRY_TIME", 0)
                    < prefs.getLong("PREF_FEATURE_" + FEATURE_KEYS[earliest] + "_EXPIRY_TIME", 0))) {
                earliest = feature;
            }
        }
        return earliest;
    }

    /**
     * Sets, or with set false cancels, the reminder of the given type a day before the earliest
     * subscribed trial ends. With no trial running there is nothing to remind of.
     */
    public static void setReminderAlarm(Context context, int type, SharedPreferences prefs, boolean set) {
        Intent intent = new Intent(context, NewFeatureExpiredAlarmReceiver.class).setAction(ACTION_REMINDER);
        // The type is the request code, so each type has its own alarm, and FLAG_UPDATE_CURRENT
        // reuses the one that already exists for that type.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int feature = earliestSubscribedFeature(prefs);
        if (!set || feature == 0) {
            // Cancelling matches the same request code and intent, so it takes out the alarm that
            // an earlier call set for this type.
            alarmManager.cancel(pendingIntent);
            return;
        }
        long expiry = prefs.getLong("PREF_FEATURE_" + FEATURE_KEYS[feature] + "_EXPIRY_TIME", 0);
        // Math.max keeps the time from being in the past: an expiry two hours away gives a time
        // one day earlier than that, which is already past, so the alarm is set for now and fires
        // at once.
        alarmManager.set(AlarmManager.RTC, Math.max(System.currentTimeMillis(), expiry - REMINDER_LEAD_TIME), pendingIntent);
    }
}
