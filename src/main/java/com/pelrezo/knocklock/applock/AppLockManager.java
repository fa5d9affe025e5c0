/*
 * Decides, for each foreground app reported by LockService, whether to cover it with the app lock,
 * and tracks the outcome in a single shared instance. A new app in front first removes any lock
 * still on screen and waits for the next look. After that an app is let in if it was just unlocked
 * or was released once. Otherwise it is locked when it is this app or a default app and the
 * current type has a secret, as long as no screen lock, call or pause is in the way. The lock is
 * either the fake cover, followed by the lock view through markUnlocked, or the knock or time lock
 * view chosen by type 4.
 */
package com.pelrezo.knocklock.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.pelrezo.knocklock.knockview.KnockLockView;
import com.pelrezo.knocklock.knockview.LockScreenOverlay;
import com.pelrezo.knocklock.knockview.TimeLockView;
import com.pelrezo.knocklock.lockwidgets.TimerOverlay;
import com.pelrezo.knocklock.service.LockService;
import com.pelrezo.knocklock.utils.LockUtils;

/**
 * Keeps which app is locked, which one has its lock on screen and which one was unlocked, and
 * shows the app lock (or first the fake cover) when a locked app comes to the front.
 */
public class AppLockManager {
    private static AppLockManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private String foregroundPackage;
    /** The app whose cover or lock view is on screen. */
    private String shownPackage;
    /** The app unlocked last; it stays unlocked while it is in front. */
    private String unlockedPackage;
    /** Whether the app on screen has its fake cover rather than its lock view. */
    private boolean coverShown;
    /** The next other app to come to the front is let through once. */
    private boolean released;
    /**
     * A deadline on the elapsedRealtime clock, counted from boot, so changes to the wall clock
     * don't shorten or stretch a pause.
     */
    private long pausedUntil;

    private AppLockManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two callers racing on first use get the same instance.
     */
    public static synchronized AppLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppLockManager(context);
        }
        return instance;
    }

    /**
     * Called by LockService with the app it sees in front.
     */
    public void onForegroundApp(String packageName) {
        if (packageName == null) {
            return;
        }
        // Work in this block runs only when the app in front changes; repeated looks at the same
        // app skip straight to the checks below.
        if (!packageName.equals(foregroundPackage)) {
            if (shownPackage != null) {
                // The lock of the app that left goes with it; the app in front is taken at the
                // next look, once that lock is gone.
                removeAppLock();
                shownPackage = null;
                // With foregroundPackage cleared, the next look sees the app as new again and goes
                // through this block once more.
                foregroundPackage = null;
                return;
            }
            foregroundPackage = packageName;
            // Coming back to the app unlocked last leaves it open; any other app clears that
            // unlock, so leaving X for Y and returning to X locks X again.
            if (packageName.equals(unlockedPackage)) {
                return;
            }
            unlockedPackage = null;
            // A pending release skips this first look at the new app and is spent by it.
            if (released) {
                released = false;
                return;
            }
        }
        // shownPackage being set means a lock is already up, so a repeated look never stacks a
        // second lock view.
        if (shownPackage != null || packageName.equals(unlockedPackage) || !isLocked(packageName)
                || LockService.isScreenLockShown || LockService.callInProgress
                || SystemClock.elapsedRealtime() < pausedUntil) {
            return;
        }
        shownPackage = packageName;
        String label = getLabel(packageName);
        // The cover setting is read at the moment of locking, and coverShown records which kind
        // removeAppLock must take down later.
        coverShown = prefs.getBoolean("is_fake_template_enable", false);
        if (coverShown) {
            LockScreenOverlay.getInstance(context).show(label);
        } else {
            showLockView(label);
        }
    }

    private boolean isLocked(String packageName) {
        // This app is always a candidate; other apps are candidates only when they are in
        // LockUtils' default list, and then all depend on the current type having a secret.
        boolean ownApp = packageName.equals(context.getPackageName());
        if (!ownApp && !LockUtils.getDefaultAppPackages().contains(packageName)) {
            return false;
        }
        return LockService.hasSecret(prefs, prefs.getInt("current_screenlock_type", 1), !ownApp);
    }

    private String getLabel(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    private void showLockView(String label) {
        // Type 4 picks the time lock view; every other type uses the knock lock view, which
        // matches the change screens chosen at launch.
        if (prefs.getInt("current_screenlock_type", 1) == 4) {
            TimeLockView.getAppInstance(context).activateAppLock(label);
        } else {
            KnockLockView.getAppLock(context).activateAppLock(label);
        }
        // The timer icons for pausing are added only for other apps, never over this app's own
        // lock.
        if (!shownPackage.equals(context.getPackageName())) {
            TimerOverlay.getInstance(context).addViews();
        }
    }

    /**
     * The cover was passed: the app's lock view follows.
     */
    public void markUnlocked(String label) {
        // Ignored when no app is being locked, so a late call after the lock was removed shows
        // nothing.
        if (shownPackage != null) {
            coverShown = false;
            showLockView(label);
        }
    }

    /**
     * Called by the cover's hide when the fake cover is turned off in the settings, so hide
     * removes nothing: the app on screen and the app in front are forgotten, and the app in front
     * is taken anew at the next look.
     */
    public void markLocked(String label) {
        shownPackage = null;
        foregroundPackage = null;
    }

    /**
     * The right secret was entered on the app lock.
     */
    public void onAppUnlocked() {
        // The app that was on screen becomes the unlocked one, which the next looks at the same
        // app let through.
        unlockedPackage = shownPackage;
        shownPackage = null;
    }

    /**
     * Starts the pause chosen on the app lock's timer icons.
     */
    public void pause(long millis) {
        // For example, pause(60000) at an elapsed time of 1,000,000 ms lets apps through until
        // 1,060,000 ms.
        pausedUntil = SystemClock.elapsedRealtime() + millis;
    }

    /**
     * Removes the screen and app lock views that are on screen.
     */
    public void clearLocks() {
        if (LockService.isScreenLockShown) {
            if (prefs.getInt("current_screenlock_type", 1) == 4) {
                TimeLockView.getScreenInstance(context).deactivateScreenLock();
            } else {
                KnockLockView.getScreenLock(context).deactivateScreenLock();
            }
        }
        removeAppLock();
    }

    /**
     * Removes the cover, or the lock view with its timer icons, of the app on screen.
     */
    private void removeAppLock() {
        // Nothing is on screen to remove when no app is being locked.
        if (shownPackage == null) {
            return;
        }
        // The cover and the lock views are taken down differently, so coverShown decides which is
        // removed, and the lock type decides which lock view.
        if (coverShown) {
            LockScreenOverlay.getInstance(context).hide();
        } else if (prefs.getInt("current_screenlock_type", 1) == 4) {
            TimeLockView.getAppInstance(context).deactivateAppLock();
        } else {
            KnockLockView.getAppLock(context).deactivate();
        }
    }

    /**
     * Forgets the lock state; the screen that opens next is not locked.
     */
    public void resetLocks() {
        shownPackage = null;
        unlockedPackage = null;
        // The release lets the next different app in front through on its first look, even if it
        // is locked.
        release();
    }

    public void release() {
        released = true;
    }

    /**
     * The phone is idle again: a release for the call's screen no longer holds.
     */
    public void onCallEnded() {
        released = false;
    }

    /**
     * The dialer of a call placed from the lock comes up unlocked.
     */
    public void onOutgoingCall() {
        release();
    }
}
