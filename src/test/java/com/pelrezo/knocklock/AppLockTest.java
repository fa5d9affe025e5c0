/*
 * Robolectric tests of the app lock. They fake which package was used last and advance the main
 * looper to let scheduled work run. Each test resets the singletons, saves AB as the screen-lock
 * secret and CD as the app-lock secret, and creates LockService. It then brings packages to front
 * and reads the window manager's list of added views. Three views there mean the lock view plus
 * the two pause icons.
 */
package com.pelrezo.knocklock;

import static com.pelrezo.knocklock.LockTestSupport.click;
import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.setForeground;
import static com.pelrezo.knocklock.LockTestSupport.window;
import static com.pelrezo.knocklock.LockTestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.knocklock.knockview.LockScreenOverlay;
import com.pelrezo.knocklock.service.LockService;
import com.pelrezo.knocklock.utils.LockUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.reset();
        prefs = app.getSharedPreferences("knocklock_pref", 0);
        prefs.edit().putString("knock_screelock_password", "AB").putString("knock_app_lock_password", "CD").commit();
        // The service exists before any package is brought forward, so each change of foreground
        // happens while it runs.
        Robolectric.buildService(LockService.class).create();
    }

    private void bringToFront(String packageName) throws InterruptedException {
        setForeground(packageName);
        // One second of looper time passes before the windows are read, so work scheduled after
        // the change has run.
        idle(1000);
    }

    @Test
    public void aLockedAppGetsTheAppLockAndStaysUnlockedWhileInFront() throws Exception {
        bringToFront("com.whatsapp");
        // the lock view and the five- and ten-minute icons
        assertEquals(3, windows().size());
        // AB is the screen-lock secret, not this lock's, so all three windows stay.
        click(window(0), R.id.knock_a, R.id.knock_b);
        assertEquals(3, windows().size());
        // CD matches the app-lock secret. After 400 ms the lock and icons are gone, and a further
        // 3 s shows they do not come back while the app stays in front.
        click(window(0), R.id.knock_c, R.id.knock_d);
        idle(400);
        assertTrue(windows().isEmpty());
        idle(3000);
        assertTrue(windows().isEmpty());

        // Going to the launcher and back locks the app again.
        bringToFront("com.android.launcher3");
        assertTrue(windows().isEmpty());
        bringToFront("com.whatsapp");
        assertEquals(3, windows().size());

        // the lock leaves with its app, and the next locked app gets its own
        bringToFront("com.android.launcher3");
        assertTrue(windows().isEmpty());
        // A second locked app gets a fresh lock with its icons.
        bringToFront("com.facebook.katana");
        assertEquals(3, windows().size());
    }

    @Test
    public void theAppLocksClockKeepsTimeUnderTheScreenLock() throws Exception {
        // The two clocks are given different formats, so each assertion shows which setting its
        // view follows.
        prefs.edit().putBoolean("is_applock_clock_24hour", true).putBoolean("is_screenlock_clock_24hour", false).commit();
        bringToFront("com.whatsapp");
        View appLock = window(0);
        LockTestSupport.turnScreenOff();
        // The screen lock is added after the app lock's three windows, so it sits at index 3.
        View screenLock = window(3);
        ((TextView) appLock.findViewById(R.id.clock_time)).setText("");
        ((TextView) screenLock.findViewById(R.id.clock_time)).setText("");
        // Both clocks were blanked first, so matching text proves the tick rewrote them: HH:mm for
        // the app lock and hh:mm for the screen lock.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(0);
        assertEquals(LockUtils.formatCurrentDate("HH:mm"), ((TextView) appLock.findViewById(R.id.clock_time)).getText().toString());
        assertEquals(LockUtils.formatCurrentDate("hh:mm"), ((TextView) screenLock.findViewById(R.id.clock_time)).getText().toString());
    }

    @Test
    public void theFiveMinuteIconPausesTheAppLockAfterTheUnlock() throws Exception {
        bringToFront("com.whatsapp");
        // Index 1 is taken as the five-minute icon.
        window(1).performClick();
        assertTrue(LockService.fiveMinutePause);
        // the icons are gone and the first use explains the pause
        assertEquals(2, windows().size());
        // A down touch on the second window dismisses the pause explanation before the lock is
        // opened.
        window(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        click(window(0), R.id.knock_c, R.id.knock_d);
        idle(400);
        assertTrue(windows().isEmpty());

        // During the pause another locked app opens with no lock. After five minutes of looper
        // time, the lock and its icons come back.
        bringToFront("com.facebook.katana");
        assertTrue(windows().isEmpty());
        idle(5 * 60 * 1000);
        assertEquals(3, windows().size());
    }

    @Test
    public void thisAppIsLockedWithTheScreenLocksSecretAndWithoutTimerIcons() throws Exception {
        // This app's own lock has a single window and opens with AB, the screen-lock secret.
        bringToFront(app.getPackageName());
        assertEquals(1, windows().size());
        click(window(0), R.id.knock_a, R.id.knock_b);
        idle(400);
        assertTrue(windows().isEmpty());
    }

    private void endCall() {
        // An idle phone-state broadcast reports the call as ended.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle(1000);
    }

    @Test
    public void appsAreNotLockedDuringACallPlacedFromTheLockAndAreLockedAgainAfterIt() throws Exception {
        // a call that ends before another app is seen lets no later app through
        LockUtils.callNumber("5550100", app);
        endCall();
        bringToFront("com.facebook.katana");
        assertEquals(3, windows().size());
        click(window(0), R.id.knock_c, R.id.knock_d);
        idle(400);

        // the unlocked app is locked again once the call's dialer has been in front
        LockUtils.callNumber("5550100", app);
        // With a call placed, the dialer comes forward, and the app brought up after it opens with
        // no lock while the call lasts.
        bringToFront("com.android.dialer");
        bringToFront("com.facebook.katana");
        assertTrue(windows().isEmpty());
        // Ending the call clears the call flag and locks the app in front again.
        endCall();
        assertFalse(LockService.callInProgress);
        assertEquals(3, windows().size());
    }

    private void touch(View view, int action) {
        // Down and up share one uptime base, so the press length is the looper time advanced
        // between the two calls.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void aTapOnTheFakeCoverSendsTheUserHomeAndATapThenALongPressPassesIt() throws Exception {
        prefs.edit().putBoolean("is_fake_template_enable", true).commit();
        bringToFront("com.whatsapp");
        View cover = window(0);
        assertEquals(app.getString(R.string.unfortunately_app_stopped, "com.whatsapp"),
                ((TextView) cover.findViewById(R.id.fake_message)).getText().toString());
        View ok = cover.findViewById(R.id.fake_template_close_ok);
        // A short tap: down, 50 ms, then up. After 1.6 s the cover is gone and the home screen has
        // been started.
        touch(ok, MotionEvent.ACTION_DOWN);
        idle(50);
        touch(ok, MotionEvent.ACTION_UP);
        idle(1600);
        assertTrue(windows().isEmpty());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        bringToFront("com.android.launcher3");
        bringToFront("com.whatsapp");
        // shown again while on screen, now named for this app, whose lock takes the screen lock's knocks
        LockScreenOverlay.getInstance(app).show(app.getString(R.string.app_name));
        ok = window(0).findViewById(R.id.fake_template_close_ok);
        touch(ok, MotionEvent.ACTION_DOWN);
        idle(50);
        touch(ok, MotionEvent.ACTION_UP);
        idle(50);
        // A tap followed by a 700 ms press passes the cover.
        touch(ok, MotionEvent.ACTION_DOWN);
        idle(700);
        touch(ok, MotionEvent.ACTION_UP);
        idle(1200);
        // the cover is gone and the lock view follows; the window list keeps the cover's failed second add
        View lock = null;
        // The last listed view holding a knock A key is taken as the lock view.
        for (View view : windows()) {
            if (view.findViewById(R.id.knock_a) != null) lock = view;
        }
        assertFalse(cover.isAttachedToWindow());
        click(lock, R.id.knock_a, R.id.knock_b);
        idle(400);
        assertFalse(lock.isAttachedToWindow());
    }
}
