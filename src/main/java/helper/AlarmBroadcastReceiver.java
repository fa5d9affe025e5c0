/*
 * Tied to one ScreenLockService: an action ending in "ALARM_ALERT" suspends the lock view through
 * LockStateTracker, and every other action it receives resumes it.
 */
package helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * A ringing alarm takes the lock view away; it comes back when the alarm is done.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private final ScreenLockService service;

    public AlarmBroadcastReceiver(ScreenLockService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Matching the suffix accepts any alarm action with that ending; every other delivered
        // action counts as the alarm ending.
        if (intent.getAction().endsWith("ALARM_ALERT")) {
            LockStateTracker.suspend(service);
        } else {
            LockStateTracker.resume(service);
        }
    }
}
