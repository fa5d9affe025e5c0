/*
 * Holds the preference keys of trial-feature settings and a helper that either keeps or drops such
 * a setting when a trial starts again, depending on whether the previous trial has run out.
 */
package com.pelrezo.knocklock.preference;

import android.content.SharedPreferences;

/**
 * Keys of the stored settings that belong to a trial feature.
 */
public class PreferenceKeys {
    public static final String KNOCK_POSITION_KEY = "knock_position";
    public static final String EMERGENCY_KEY = "emergency_info";
    public static final String DOUBLE_TAP_LOCK_KEY = "double_tap_lock";

    /**
     * Keeps the user's setting while the earlier trial still runs; once it has run out, the
     * setting is dropped so that a new trial starts from the default.
     */
    public static void preserveValue(SharedPreferences.Editor editor, String key,
                                     String storedValue, long oldExpiry) {
        // The expiry is compared with the wall clock: an expiry still ahead rewrites storedValue,
        // and one in the past, or 0, removes the key so the default applies.
        if (oldExpiry > System.currentTimeMillis()) {
            editor.putString(key, storedValue);
        } else {
            editor.remove(key);
        }
    }
}
