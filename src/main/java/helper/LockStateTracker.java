package helper;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * Whether the lock view is up, and whether an alarm or a call took it away for a while.
 */
public class LockStateTracker {
    public boolean lockShown;
    private boolean suspended;

    public static LockStateTracker of(ScreenLockService service) {
        if (service.lockStateTracker == null) {
            service.lockStateTracker = new LockStateTracker();
        }
        return service.lockStateTracker;
    }

    public static void show(ScreenLockService service) {
        ScreenLockService.setUnlocked(service, false);
        ScreenLockService.showLockView(service);
        of(service).lockShown = true;
    }

    public static void unlock(ScreenLockService service) {
        ScreenLockService.setUnlocked(service, true);
        ScreenLockService.hideLockView(service);
        of(service).lockShown = false;
    }

    /** An alarm rang or a call came: the lock view makes way. */
    public static void suspend(ScreenLockService service) {
        LockStateTracker tracker = of(service);
        if (tracker.lockShown) {
            ScreenLockService.hideLockView(service);
            tracker.lockShown = false;
            tracker.suspended = true;
        }
    }

    /** The alarm or call is over: the lock view comes back. */
    public static void resume(ScreenLockService service) {
        if (of(service).suspended) {
            of(service).suspended = false;
            show(service);
        }
    }
}
