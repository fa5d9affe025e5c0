/*
 * Runs as a sticky background service that raises the knock or time screen lock on each screen-off
 * broadcast and, once a second, looks up the foreground app package and hands it to
 * AppLockManager. onCreate starts the polling loop and registers the two receivers, and onDestroy
 * stops and unregisters them. The loop runs on a main-looper Handler, and the receivers,
 * registered without a handler, also run on the main thread. Static flags shared with other
 * classes decide whether the lock may appear, whether the floating quick-launch button shows and
 * how long the app lock pauses. updateFloatingWidget brings the button in line with those flags
 * after every poll and every lock.
 */
package com.pelrezo.knocklock.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelrezo.knocklock.applock.AppLockManager;
import com.pelrezo.knocklock.customviews.FloatingWidget;
import com.pelrezo.knocklock.knockview.KnockLockView;
import com.pelrezo.knocklock.knockview.TimeLockView;
import com.pelrezo.knocklock.quicklaunch.QuickLaunchActivity;
import com.pelrezo.knocklock.utils.LockUtils;

/**
 * Shows the screen lock when the screen turns off and watches the foreground app for the app
 * lock.
 */
public class LockService extends Service {
    /** True while the screen lock view is on screen. */
    public static boolean isScreenLockShown;
    /** Set by the app lock's five-minute icon: the app lock pauses for five minutes after the unlock. */
    public static boolean fiveMinutePause;
    /** Set by the app lock's ten-minute icon: the app lock pauses for ten minutes after the unlock. */
    public static boolean tenMinutePause;
    /** True from a call placed by LockUtils.callNumber until the phone is idle again. */
    public static boolean callInProgress;
    /** Quick launch's on/off switch: while on, the floating quick-launch button is shown. */
    public static boolean quickLaunchEnabled;

    /**
     * Poll period in milliseconds for foregroundWatcher, so the foreground app is checked once a
     * second.
     */
    private static final long WATCH_INTERVAL = 1000;

    private SharedPreferences prefs;
    /**
     * Records whether this service last showed the widget, so show or hide is called only on a
     * change and onDestroy hides only a widget that is up.
     */
    private boolean widgetShown;
    /**
     * Bound to the main looper, so the watcher runs on the UI thread, where the floating widget's
     * views are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable foregroundWatcher = new Runnable() {
        @Override
        public void run() {
            // LockUtils' lookup is tried first; on null, the first package of the ActivityManager
            // list is used, and null is used if that list is empty.
            String foreground = LockUtils.getForegroundAppPackage(LockService.this);
            if (foreground == null) {
                String[] packages = LockUtils.getForegroundPackages(
                        (ActivityManager) getSystemService(ACTIVITY_SERVICE));
                foreground = packages.length > 0 ? packages[0] : null;
            }
            // The result goes to AppLockManager on every tick, null included.
            AppLockManager.getInstance(LockService.this).onForegroundApp(foreground);
            updateFloatingWidget();
            // Reposts itself, so the poll repeats from onCreate until onDestroy removes the
            // pending callback.
            handler.postDelayed(this, WATCH_INTERVAL);
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                showScreenLock();
            }
        }
    };

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the idle state counts: it clears callInProgress so the next screen-off can lock
            // again, and tells the app lock the call is over; ringing and off-hook are ignored.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                callInProgress = false;
                AppLockManager.getInstance(context).onCallEnded();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // This file holds the lock type, the secrets read by hasSecret and the quick-launch
        // switch.
        prefs = getSharedPreferences("knocklock_pref", MODE_PRIVATE);
        // The switch is read once here; later changes reach the service only through the static
        // field.
        quickLaunchEnabled = prefs.getBoolean("isQuickLinkEnabled", false);
        // NEW_TASK is needed because the activity is started from a service context; the extra
        // marks a direct launch from the floating button.
        FloatingWidget.getInstance(this).getWidget().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LockService.this, QuickLaunchActivity.class)
                        .putExtra("direct_quick_launch", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The first poll runs at once; each later one follows WATCH_INTERVAL after the last.
        handler.post(foregroundWatcher);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onCreate again and re-registers the receivers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The poll is stopped before the widget is hidden, so a pending tick cannot show it again.
        handler.removeCallbacks(foregroundWatcher);
        if (widgetShown) {
            FloatingWidget.getInstance(this).hide();
        }
        unregisterReceiver(screenReceiver);
        unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Types 2 and 3 have no view of their own and get the knock lock. Nothing is shown before the
     * secret is set.
     */
    private void showScreenLock() {
        // Type 1 is the default when none is saved; only 4 picks the time lock, every other value
        // the knock lock.
        int type = prefs.getInt("current_screenlock_type", 1);
        // For example, type 4 with an empty "time_screenlock_password" shows nothing, and neither
        // does any screen-off during a call placed through LockUtils.
        if (isScreenLockShown || callInProgress || !hasSecret(prefs, type, false)) {
            return;
        }
        if (type == 4) {
            TimeLockView.getScreenInstance(this).activateScreenLock();
        } else {
            KnockLockView.getScreenLock(this).activateScreenLock();
        }
        // If activateScreenLock has set isScreenLockShown, this hides the quick-launch button at
        // once instead of at the next poll.
        updateFloatingWidget();
    }

    /**
     * The quick-launch button floats over other apps while quick launch is on and the screen lock
     * is not shown.
     */
    private void updateFloatingWidget() {
        // A change on either flag is picked up within one poll, because foregroundWatcher calls
        // this every tick.
        boolean show = quickLaunchEnabled && !isScreenLockShown;
        if (show != widgetShown) {
            widgetShown = show;
            if (show) {
                FloatingWidget.getInstance(this).show();
            } else {
                FloatingWidget.getInstance(this).hide();
            }
        }
    }

    /**
     * Whether the screen lock's (or with forAppLock the app lock's) secret of the lock type is set.
     */
    public static boolean hasSecret(SharedPreferences prefs, int type, boolean forAppLock) {
        String key;
        // Type 4 reads the time-lock keys; every other type reads the shared knock keys, so types
        // 1, 2 and 3 count as set by the same knock secret.
        if (type == 4) {
            key = forAppLock ? "time_applock_password" : "time_screenlock_password";
        } else {
            key = forAppLock ? "knock_app_lock_password" : "knock_screelock_password";
        }
        // A key never written reads as "", so a secret never saved counts as not set.
        return prefs.getString(key, "").length() > 0;
    }

    public static void onScreenLockRemoved(Context context) {
        // Only the flag is cleared; the quick-launch button returns at the next poll, within about
        // a second.
        isScreenLockShown = false;
    }

    /**
     * The screen lock's secret was entered; its view goes with it.
     */
    public static void onScreenUnlocked(Context context) {
        onScreenLockRemoved(context);
    }

    /**
     * An app other than this one was unlocked: a pause chosen on its timer icons starts now.
     */
    public static void onAppUnlocked(Context context, String appName) {
        if (fiveMinutePause || tenMinutePause) {
            // Ten minutes wins when both flags are set: 10 * 60 * 1000 = 600000 ms, otherwise 5 *
            // 60 * 1000 = 300000 ms.
            AppLockManager.getInstance(context).pause((tenMinutePause ? 10 : 5) * 60 * 1000L);
        }
        // Both flags are cleared after every unlock, so a pick covers a single unlock only.
        fiveMinutePause = false;
        tenMinutePause = false;
    }
}
