/*
 * Drives the knock and time screen locks end to end under Robolectric. Each test stores a secret
 * and, where needed, a lock type in the "knocklock_pref" preferences. It then turns the screen off
 * through LockTestSupport so that LockService adds its lock view as a window, taps buttons on that
 * window, and checks the window list and the static LockService.isScreenLockShown flag. An unlock
 * shows up as the window list going empty, and setUp calls reset before each test so windows and
 * statics from one test do not reach the next.
 */
package com.pelrezo.knocklock;

import static com.pelrezo.knocklock.LockTestSupport.click;
import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.turnScreenOff;
import static com.pelrezo.knocklock.LockTestSupport.window;
import static com.pelrezo.knocklock.LockTestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.knocklock.quicklaunch.QuickLaunchActivity;
import com.pelrezo.knocklock.service.LockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // reset returns the application the tests write to, so prefs is taken from it only after
        // the reset.
        app = LockTestSupport.reset();
        prefs = app.getSharedPreferences("knocklock_pref", 0);
    }

    @Test
    public void theSavedKnocksUnlockTheKnockScreenLock() {
        // No lock type is stored, yet the knock lock is the one shown, so this secret alone is
        // enough to bring it up.
        prefs.edit().putString("knock_screelock_password", "ABD").commit();
        turnScreenOff();
        assertEquals(1, windows().size());
        assertTrue(LockService.isScreenLockShown);
        // A, B and D in the stored order unlock at once, with no confirm button pressed.
        click(window(0), R.id.knock_a, R.id.knock_b, R.id.knock_d);
        assertTrue(windows().isEmpty());
        assertFalse(LockService.isScreenLockShown);
    }

    @Test
    public void wrongKnocksShowTheHintThenTheGridThenTheRecoveryButton() {
        prefs.edit().putString("knock_screelock_password", "AB").commit();
        turnScreenOff();
        View lock = window(0);
        click(lock, R.id.knock_b, R.id.knock_a);
        assertEquals(app.getString(R.string.wrong_pattern), ((TextView) lock.findViewById(R.id.draw_pattern)).getText().toString());
        assertEquals(View.GONE, lock.findViewById(R.id.knocklock_grid).getVisibility());
        // Advances the main looper 600 ms so work posted after the wrong try runs before the next
        // knocks land.
        idle(600);
        click(lock, R.id.knock_c, R.id.knock_c);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.knocklock_grid).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.recovery).getVisibility());
        idle(600);
        click(lock, R.id.knock_a);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.recovery).getVisibility());
        click(lock, R.id.knock_b);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aLockWithoutItsSecretIsNotShown() {
        // With nothing stored, turning the screen off shows no lock at all.
        turnScreenOff();
        assertTrue(windows().isEmpty());
        // The tests below pair type 4 with time_screenlock_password; storing only the knock secret
        // under that type still shows no lock.
        prefs.edit().putInt("current_screenlock_type", 4).putString("knock_screelock_password", "AB").commit();
        // The broadcast is sent directly here, and idle(0) delivers it to the service's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(windows().isEmpty());
    }

    /**
     * Looks up each button id by name at run time, so "120905" taps button_1, button_2, button_0,
     * button_9, button_0 and button_5 in turn.
     */
    private void typeTime(View lock, String digits) {
        for (char digit : digits.toCharArray()) {
            click(lock, app.getResources().getIdentifier("button_" + digit, "id", app.getPackageName()));
        }
    }

    /**
     * Formats the current time with the given pattern: at 21:05, "HHmm" gives "2105" and "hhmm"
     * gives "0905".
     */
    private static String clock(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    @Test
    public void theTimeLockTakesItsDigitsFollowedByTheClockIn24HourForm() {
        // At 09:05 with the 24-hour clock on, the entry is "12" + "0905" = "120905". The lock
        // opens after the last digit, with no OK press.
        prefs.edit().putInt("current_screenlock_type", 4).putString("time_screenlock_password", "12")
                .putBoolean("is_screenlock_clock_24hour", true).commit();
        turnScreenOff();
        View lock = window(0);
        typeTime(lock, "12" + clock("HHmm"));
        assertTrue(windows().isEmpty());
        assertFalse(LockService.isScreenLockShown);
    }

    @Test
    public void wrongTimeEntriesShakeAndShowTheForgotLinkAfterTwo() {
        // With password "12" and the 12-hour clock, at 21:30 the right entry is "120930" and the
        // wrong one "210930". After each wrong full entry, one second of looper time leaves the
        // password field empty. The forgot link shows only after the second wrong entry, adds a
        // second window, and once that window is closed with its back button, the lock still takes
        // the right entry.
        prefs.edit().putInt("current_screenlock_type", 4).putString("time_screenlock_password", "12")
                .putBoolean("is_screenlock_clock_24hour", false).commit();
        turnScreenOff();
        View lock = window(0);
        String hour12 = "12" + clock("hhmm");
        String wrong = "21" + clock("hhmm");
        typeTime(lock, wrong);
        idle(1000);
        assertEquals("", ((TextView) lock.findViewById(R.id.password)).getText().toString());
        assertEquals(View.GONE, lock.findViewById(R.id.forgot_password).getVisibility());
        typeTime(lock, wrong);
        idle(1000);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.forgot_password).getVisibility());
        click(lock, R.id.forgot_password);
        assertEquals(2, windows().size());
        // The forgot screen is the newer window, so it is at index 1 and the lock stays at index
        // 0.
        windows().get(1).findViewById(R.id.act_forget_back).performClick();
        typeTime(lock, hour12);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aQuoteShowsOnTheScreenLockAndATapHidesIt() {
        // A one-knock secret is enough to show the lock. The quote text must be one of arr_quotes,
        // and tapping it hides the whole quote block.
        prefs.edit().putString("knock_screelock_password", "A").commit();
        turnScreenOff();
        View quote = window(0).findViewById(R.id.quoteRoot);
        assertEquals(View.VISIBLE, quote.getVisibility());
        String text = ((TextView) quote.findViewById(R.id.quoteDesc)).getText().toString();
        assertTrue(java.util.Arrays.asList(app.getResources().getStringArray(R.array.arr_quotes)).contains(text));
        click(quote, R.id.quoteDesc);
        assertEquals(View.GONE, quote.getVisibility());
    }

    @Test
    public void theLauncherStartsTheServiceAndOpensTheChangeScreenOfTheLockTypeUntilItsSecretIsSetThenQuickLaunch() {
        // Type 4 with no time secret makes the launcher start LockService and open
        // TimeLockChangeActivity. Once "12" is stored, the launcher opens QuickLaunchActivity
        // without direct_quick_launch, which is the mode where taps do not launch at once.
        prefs.edit().putInt("current_screenlock_type", 4).commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TimeLockChangeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("time_screenlock_password", "12").commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent quickLaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickLaunchActivity.class.getName(), quickLaunch.getComponent().getClassName());
        assertFalse(quickLaunch.getBooleanExtra("direct_quick_launch", false));
    }
}
