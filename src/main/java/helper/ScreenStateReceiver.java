/*
 * Records on the service whether the screen is off. On screen off, it puts the lock view up when
 * the lock setting, which defaults to on, allows it.
 */
package helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * Shows the lock view when the screen turns off while the lock is on; while an alarm or a call has
 * it away, the resume after them brings it back.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    private final ScreenLockService service;

    public ScreenStateReceiver(ScreenLockService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, such as screen on, sets the flag to false.
        service.screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        // A shown view is skipped so it is not added twice. A suspended one is skipped so that
        // resume brings it back.
        if (service.screenOff && ScreenLockService.getPrefs(service).getBoolean("is_lock_enable", true)
                && !LockStateTracker.isShown(service) && !LockStateTracker.of(service).suspended) {
            // Drops knocks left from before, so the new lock starts empty.
            ScreenLockService.setInputText(service, "");
            LockStateTracker.show(service);
        }
    }
}
