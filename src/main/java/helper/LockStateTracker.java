/*
 * Keeps the lock view's state on the service. isShown derives it from whether the view has a
 * parent, show and unlock switch it, and suspend and resume hide it for an interruption and bring
 * it back. The one suspended flag lives in a tracker stored on the service, so every caller shares
 * it.
 */
package helper;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * Whether the lock view is up, and whether an alarm or a call took it away for a while.
 */
public class LockStateTracker {
    /** Set while an alarm or a call has the lock view away. */
    public boolean suspended;

    /**
     * Created on first use and kept in the service's field, so later calls return the same tracker
     * and flag.
     */
    public static LockStateTracker of(ScreenLockService service) {
        if (service.lockStateTracker == null) {
            service.lockStateTracker = new LockStateTracker();
        }
        return service.lockStateTracker;
    }

    /** Whether the lock view is on the window, whichever path put it there. */
    public static boolean isShown(ScreenLockService service) {
        return ScreenLockService.getLockView(service).getParent() != null;
    }

    public static void show(ScreenLockService service) {
        ScreenLockService.setUnlocked(service, false);
        ScreenLockService.showLockView(service);
    }

    /** The lock opens again as it did first: nothing typed, no wrong tries, no recovery button. */
    public static void unlock(ScreenLockService service) {
        ScreenLockService.setUnlocked(service, true);
        ScreenLockService.hideLockView(service);
        ScreenLockService.setInputText(service, "");
        ScreenLockService.setInputCount(service, 0);
        ScreenLockService.setRecoveryCount(service, 0);
        ScreenLockService.getPatternText(service).setText("");
    }

    /** An alarm rang or a call came: the lock view makes way. */
    public static void suspend(ScreenLockService service) {
        // Only a shown view is marked. If the lock was not up, resume later finds the flag false
        // and shows nothing.
        if (isShown(service)) {
            ScreenLockService.hideLockView(service);
            of(service).suspended = true;
        }
    }

    /** The alarm or call is over: the lock view comes back. */
    public static void resume(ScreenLockService service) {
        // The flag is cleared before show, so a repeated resume does nothing.
        if (of(service).suspended) {
            of(service).suspended = false;
            show(service);
        }
    }
}
