/*
 * Maps every phone-state broadcast onto the lock tracker. The idle state resumes the lock view,
 * and any other state suspends it.
 */
package helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * A call takes the lock view away; it comes back when the phone is idle again.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private final ScreenLockService service;

    public PhoneStateReceiver(ScreenLockService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the state extra is not idle, so it also suspends.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            LockStateTracker.resume(service);
        } else {
            LockStateTracker.suspend(service);
        }
    }
}
