/*
 * Records premium feature subscriptions in SharedPreferences and keeps one one-shot AlarmManager
 * broadcast per feature, which delivers the feature id to NewFeatureExpiredAlarmReceiver at its
 * expiry time. Features are numbered 1 to 10, and each number maps to a fixed family of preference
 * keys and a request code of 100 plus ten times the number. All three methods use that same
 * request code for a given feature, so setting an alarm again for it replaces the earlier one
 * instead of adding a second. subscribeFeature writes a 28-day expiry, extendFeatureExpiry adds
 * two days to the stored expiry, and rescheduleExpiryAlarms rebuilds the alarms from the stored
 * times.
 */
package com.pelrezo.knocklock.feature;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.preference.PreferenceKeys;
import com.pelrezo.knocklock.feature.expired.NewFeatureExpiredAlarmReceiver;

/**
 * Sets expiry alarms for premium feature subscriptions.
 */
public class FeatureExpiryScheduler implements FeatureResources {

    /**
     * Marks a feature as subscribed with an expiry time 28 days from now.
     *
     * @return the "enjoy" string resource of the feature, or 0 for no or an unknown feature
     */
    public static int subscribeFeature(Context context, SharedPreferences prefs,
                                       int selectedFeature) {
        // Stays 0 for feature 0 and for unknown numbers, which tells callers that nothing was
        // subscribed.
        int featureNameResId = 0;
        SharedPreferences.Editor editor = prefs.edit();
        // 28 days
        long expiryTime = System.currentTimeMillis() + 2419200000L;
        // expiryTime above is 28 × 86,400,000 ms = 2,419,200,000 ms after now. The request code
        // 100 set here survives only when selectedFeature matches no case.
        int alarmID = 100;

        switch (selectedFeature) {
            // Feature 0 returns before the commit and before any PendingIntent is built, so no
            // preference changes and nothing is scheduled.
            case 0:
                return featureNameResId;
            // Each case sets the request code 100 + 10 × id (pattern lock, id 1, gets 110), the
            // resource returned to the caller, the subscribed flag, the absolute expiry in epoch
            // milliseconds and expiry type 1. extendFeatureExpiry later writes type 2 to the same
            // keys.
            case 1:
                alarmID = 110;
                featureNameResId = R.string.enjoy_pattern_lock;
                editor.putBoolean("PREF_FEATURE_PATTERN_LOCK_SUBSCRIBED", true);
                editor.putLong("PREF_FEATURE_PATTERN_LOCK_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_PATTERN_LOCK_EXPIRY_TIME_TYPE", 1);
                break;
            case 2:
                alarmID = 120;
                featureNameResId = R.string.enjoy_time_lock;
                editor.putBoolean("PREF_FEATURE_TIME_LOCK_SUBSCRIBED", true);
                editor.putLong("PREF_FEATURE_TIME_LOCK_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_TIME_LOCK_EXPIRY_TIME_TYPE", 1);
                break;
            case 3:
                alarmID = 130;
                featureNameResId = R.string.enjoy_shutter_lock;
                editor.putBoolean("PREF_FEATURE_SHUTTER_LOCK_SUBSCRIBED", true);
                editor.putLong("PREF_FEATURE_SHUTTER_LOCK_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_SHUTTER_LOCK_EXPIRY_TIME_TYPE", 1);
                break;
            case 4:
                alarmID = 140;
                featureNameResId = R.string.enjoy_security_cover;
                editor.putBoolean("PREF_FEATURE_SECURITY_COVER_SUBSCRIBED", true);
                editor.putLong("PREF_FEATURE_SECURITY_COVER_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_SECURITY_COVER_EXPIRY_TIME_TYPE", 1);
                break;
            case 5:
                alarmID = 150;
                featureNameResId = R.string.enjoy_knock_position;
                editor.putBoolean("PREF_FEATURE_KNOCK_POSITION_SUBSCRIBED", true);
                // PreferenceKeys.preserveValue receives the current value under the feature's own
                // key (empty string if absent) and the previous expiry (0 if absent). Both are
                // read from prefs, not from the editor, so they hold values from before this call
                // even though the new expiry is put next.
                PreferenceKeys.preserveValue(editor, PreferenceKeys.KNOCK_POSITION_KEY,
                        prefs.getString(PreferenceKeys.KNOCK_POSITION_KEY, ""),
                        prefs.getLong("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME", 0));
                editor.putLong("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME_TYPE", 1);
                break;
            case 6:
                alarmID = 160;
                featureNameResId = R.string.enjoy_intruder_detection;
                editor.putBoolean("PREF_FEATURE_INTRUDER_SUBSCRIBED", true);
                editor.putLong("PREF_FEATURE_INTRUDER_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_INTRUDER_EXPIRY_TIME_TYPE", 1);
                break;
            case 7:
                alarmID = 170;
                featureNameResId = R.string.enjoy_emergency_info;
                editor.putBoolean("PREF_FEATURE_EMERGENCY_SUBSCRIBED", true);
                // Same handling as the knock position case, using the emergency key and its
                // previous expiry.
                PreferenceKeys.preserveValue(editor, PreferenceKeys.EMERGENCY_KEY,
                        prefs.getString(PreferenceKeys.EMERGENCY_KEY, ""),
                        prefs.getLong("PREF_FEATURE_EMERGENCY_EXPIRY_TIME", 0));
                editor.putLong("PREF_FEATURE_EMERGENCY_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_EMERGENCY_EXPIRY_TIME_TYPE", 1);
                break;
            case 8:
                alarmID = 180;
                featureNameResId = R.string.enjoy_quick_launch;
                editor.putBoolean("PREF_FEATURE_QUICK_LAUNCH_SUBSCRIBED", true);
                editor.putLong("PREF_FEATURE_QUICK_LAUNCH_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_QUICK_LAUNCH_EXPIRY_TIME_TYPE", 1);
                break;
            case 9:
                alarmID = 190;
                featureNameResId = R.string.enjoy_double_tap_lock;
                editor.putBoolean("PREF_FEATURE_DOUBLE_TAP_LOCK_SUBSCRIBED", true);
                // Same handling again, using the double-tap lock key and its previous expiry.
                PreferenceKeys.preserveValue(editor, PreferenceKeys.DOUBLE_TAP_LOCK_KEY,
                        prefs.getString(PreferenceKeys.DOUBLE_TAP_LOCK_KEY, ""),
                        prefs.getLong("PREF_FEATURE_DOUBLE_TAP_LOCK_EXPIRY_TIME", 0));
                editor.putLong("PREF_FEATURE_DOUBLE_TAP_LOCK_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_DOUBLE_TAP_LOCK_EXPIRY_TIME_TYPE", 1);
                break;
            case 10:
                alarmID = 200;
                featureNameResId = R.string.enjoy_quote;
                editor.putBoolean("PREF_FEATURE_QUOTE_SUBSCRIBED", true);
                editor.putLong("PREF_FEATURE_QUOTE_EXPIRY_TIME", expiryTime);
                editor.putInt("PREF_FEATURE_QUOTE_EXPIRY_TIME_TYPE", 1);
                break;
            // An unknown id still reaches the commit and the PendingIntent below, with request
            // code 100 and an editor that holds no changes.
            default:
                featureNameResId = 0;
                break;
        }
        // commit writes synchronously, so the stored expiry is in place before this method
        // returns.
        editor.commit();

        Intent intent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
        // The feature id travels as an extra. Extras are not part of PendingIntent matching, so
        // only the request code tells one feature's alarm from another's.
        intent.putExtra("EXTRA_KEY_FEATURE", selectedFeature);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        prefs.getBoolean("isPurchased", false);
        // The purchase flag is read, but the expiry alarm is never set here
        boolean forLite = true;
        // With forLite fixed to true this branch does not run. rescheduleExpiryAlarms can build
        // the same alarm later from the stored expiry, using the same request code.
        if (!forLite) {
            alarmManager.set(AlarmManager.RTC, expiryTime, pendingIntent);
        }

        return featureNameResId;
    }

    /**
     * Reschedule expiry alarms for all currently subscribed features.
     */
    public static synchronized void rescheduleExpiryAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Reads the knocklock_pref file in private mode (0), so it sees only subscriptions written
        // to that file. The other two methods write to whichever prefs their callers pass in.
        SharedPreferences sharedPreferences = context.getSharedPreferences("knocklock_pref", 0);
        boolean trialReminderSet = false;

        // Each block repeats the request code and extra that subscribeFeature uses for that id
        // (here 110 and 1), so it replaces any pending alarm for the feature rather than adding a
        // second. A missing expiry reads as 0, the epoch, which AlarmManager treats as already
        // due.
        if (sharedPreferences.getBoolean("PREF_FEATURE_PATTERN_LOCK_SUBSCRIBED", false)) {
            Intent ptIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            ptIntent.putExtra("EXTRA_KEY_FEATURE", 1);
            PendingIntent ptAlarmIntent = PendingIntent.getBroadcast(context, 110, ptIntent, PendingIntent.FLAG_ONE_SHOT);
            // RTC uses wall-clock time and does not wake the device, so if the device is asleep at
            // expiry the broadcast arrives when it next wakes.
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_PATTERN_LOCK_EXPIRY_TIME", 0), ptAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_TIME_LOCK_SUBSCRIBED", false)) {
            Intent tlIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            tlIntent.putExtra("EXTRA_KEY_FEATURE", 2);
            PendingIntent tlAlarmIntent = PendingIntent.getBroadcast(context, 120, tlIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_TIME_LOCK_EXPIRY_TIME", 0), tlAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_SHUTTER_LOCK_SUBSCRIBED", false)) {
            Intent slIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            slIntent.putExtra("EXTRA_KEY_FEATURE", 3);
            PendingIntent slAlarmIntent = PendingIntent.getBroadcast(context, 130, slIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_SHUTTER_LOCK_EXPIRY_TIME", 0), slAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_SECURITY_COVER_SUBSCRIBED", false)) {
            Intent scIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            scIntent.putExtra("EXTRA_KEY_FEATURE", 4);
            PendingIntent scAlarmIntent = PendingIntent.getBroadcast(context, 140, scIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_SECURITY_COVER_EXPIRY_TIME", 0), scAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_KNOCK_POSITION_SUBSCRIBED", false)) {
            Intent kpIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            kpIntent.putExtra("EXTRA_KEY_FEATURE", 5);
            PendingIntent kpAlarmIntent = PendingIntent.getBroadcast(context, 150, kpIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME", 0), kpAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_INTRUDER_SUBSCRIBED", false)) {
            Intent iIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            iIntent.putExtra("EXTRA_KEY_FEATURE", 6);
            PendingIntent iAlarmIntent = PendingIntent.getBroadcast(context, 160, iIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_INTRUDER_EXPIRY_TIME", 0), iAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_EMERGENCY_SUBSCRIBED", false)) {
            Intent eIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            eIntent.putExtra("EXTRA_KEY_FEATURE", 7);
            PendingIntent eAlarmIntent = PendingIntent.getBroadcast(context, 170, eIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_EMERGENCY_EXPIRY_TIME", 0), eAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_QUICK_LAUNCH_SUBSCRIBED", false)) {
            Intent qlIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            qlIntent.putExtra("EXTRA_KEY_FEATURE", 8);
            PendingIntent qlAlarmIntent = PendingIntent.getBroadcast(context, 180, qlIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_QUICK_LAUNCH_EXPIRY_TIME", 0), qlAlarmIntent);
            trialReminderSet = true;
        }

        if (sharedPreferences.getBoolean("PREF_FEATURE_DOUBLE_TAP_LOCK_SUBSCRIBED", false)) {
            Intent dIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            dIntent.putExtra("EXTRA_KEY_FEATURE", 9);
            PendingIntent dAlarmIntent = PendingIntent.getBroadcast(context, 190, dIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_DOUBLE_TAP_LOCK_EXPIRY_TIME", 0), dAlarmIntent);
            trialReminderSet = true;
        }

        // The quote feature, id 10, takes request code 200, the last in the 110 to 200 series.
        if (sharedPreferences.getBoolean("PREF_FEATURE_QUOTE_SUBSCRIBED", false)) {
            Intent qIntent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
            qIntent.putExtra("EXTRA_KEY_FEATURE", 10);
            PendingIntent qAlarmIntent = PendingIntent.getBroadcast(context, 200, qIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC, sharedPreferences.getLong("PREF_FEATURE_QUOTE_EXPIRY_TIME", 0), qAlarmIntent);
            trialReminderSet = true;
        }

        // Runs at most once per call, and only when at least one of the ten blocks above set an
        // alarm.
        if (trialReminderSet) {
            NewFeatureExpiredAlarmReceiver.setReminderAlarm(context, 1, sharedPreferences, true);
        }
    }

    /**
     * Extend a feature's expiry by 2 days and set a new expiry alarm.
     */
    public static void extendFeatureExpiry(Context context, SharedPreferences prefs,
                                           int selectedFeature) {
        SharedPreferences.Editor editor = prefs.edit();
        // 1000 × 60 × 60 × 24 × 2 = 172,800,000 ms. This is computed in int arithmetic and stays
        // within int range before it is widened to long.
        long twoDays = 1000 * 60 * 60 * 24 * 2;
        // Every case turns restDays into the absolute new expiry rather than a duration. It keeps
        // the bare two-day value only when no case matches, and that value is then used as the
        // alarm time.
        long restDays = twoDays;
        // 100 stays the request code only for ids outside 0 to 10.
        int alarmID = 100;

        switch (selectedFeature) {
            // Id 0 falls through to the pattern lock case, so it moves the pattern lock expiry and
            // uses request code 110, while the extra set below still carries 0.
            case 0:
            case 1:
                alarmID = 110;
                // The two days are added to the stored expiry, not to now: an expiry of T becomes
                // T + 172,800,000, and a missing one becomes 172,800,000 ms after the epoch. The
                // subscribed flag is not written, so rescheduleExpiryAlarms uses the new time only
                // if that flag was already set.
                restDays = twoDays + prefs.getLong("PREF_FEATURE_PATTERN_LOCK_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_PATTERN_LOCK_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_PATTERN_LOCK_EXPIRY_TIME_TYPE", 2);
                break;
            case 2:
                alarmID = 120;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_TIME_LOCK_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_TIME_LOCK_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_TIME_LOCK_EXPIRY_TIME_TYPE", 2);
                break;
            case 3:
                alarmID = 130;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_SHUTTER_LOCK_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_SHUTTER_LOCK_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_SHUTTER_LOCK_EXPIRY_TIME_TYPE", 2);
                break;
            case 4:
                alarmID = 140;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_SECURITY_COVER_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_SECURITY_COVER_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_SECURITY_COVER_EXPIRY_TIME_TYPE", 2);
                break;
            case 5:
                alarmID = 150;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_KNOCK_POSITION_EXPIRY_TIME_TYPE", 2);
                break;
            case 6:
                alarmID = 160;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_INTRUDER_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_INTRUDER_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_INTRUDER_EXPIRY_TIME_TYPE", 2);
                break;
            case 7:
                alarmID = 170;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_EMERGENCY_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_EMERGENCY_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_EMERGENCY_EXPIRY_TIME_TYPE", 2);
                break;
            case 8:
                alarmID = 180;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_QUICK_LAUNCH_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_QUICK_LAUNCH_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_QUICK_LAUNCH_EXPIRY_TIME_TYPE", 2);
                break;
            case 9:
                alarmID = 190;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_DOUBLE_TAP_LOCK_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_DOUBLE_TAP_LOCK_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_DOUBLE_TAP_LOCK_EXPIRY_TIME_TYPE", 2);
                break;
            case 10:
                alarmID = 200;
                restDays = twoDays + prefs.getLong("PREF_FEATURE_QUOTE_EXPIRY_TIME", 0);
                editor.putLong("PREF_FEATURE_QUOTE_EXPIRY_TIME", restDays);
                editor.putInt("PREF_FEATURE_QUOTE_EXPIRY_TIME_TYPE", 2);
                break;
        }
        // The alarm below uses restDays directly instead of reading the committed value back.
        editor.commit();

        Intent intent = new Intent(context, NewFeatureExpiredAlarmReceiver.class);
        intent.putExtra("EXTRA_KEY_FEATURE", selectedFeature);
        // This is the same request code that subscribeFeature and rescheduleExpiryAlarms use for
        // the id, so this alarm replaces the feature's pending one. Unlike in subscribeFeature,
        // the alarm here is set without any condition.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, restDays, pendingIntent);
    }

}
