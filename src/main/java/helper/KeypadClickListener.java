/*
 * Turns each tap on one of four letter areas of the lock view into a knock and appends it to the
 * input kept on ScreenLockService. Once that input is as long as the saved pattern, it judges it.
 * A match hands over to LockStateTracker.unlock; a miss counts a wrong try, and from the second
 * miss on the recovery button is shown. All typed and counted state lives on the service; the
 * listener holds only the service reference.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrezo.knocklockapps.R;
import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * Takes the knocks A to D on the lock view: the saved pattern unlocks, a wrong one says so, and
 * after two wrong tries the recovery button shows.
 */
public class KeypadClickListener implements View.OnClickListener {
    /**
     * The index in this array picks the letter, so the order must follow the A to D areas.
     */
    private static final int[] AREAS = {R.id.act_lock_screen_tv_a, R.id.act_lock_screen_tv_b,
            R.id.act_lock_screen_tv_c, R.id.act_lock_screen_tv_d};
    private final ScreenLockService service;

    public KeypadClickListener(ScreenLockService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = ScreenLockService.getPrefs(service);
        String pattern = prefs.getString("pattern", "");
        String input = ScreenLockService.getInputText(service);
        for (int i = 0; i < AREAS.length; i++) {
            if (v.getId() == AREAS[i]) {
                // Index 2 gives 'A' + 2 = 'C'. A click on any other view adds nothing.
                input += (char) ('A' + i);
            }
        }
        if (prefs.getBoolean("is_vibration_enable", true)) {
            ((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
        }
        boolean visible = prefs.getBoolean("is_pattern_visible", true);
        // With the pattern hidden, each knock shows as one star, so "AB" displays as "**".
        ScreenLockService.getPatternText(service).setText(visible ? input : input.replaceAll(".", "*"));
        // With pattern "AB", tapping A leaves "A", which is shorter, so it is kept and judging
        // waits. With an empty saved pattern, every click is judged at once.
        if (input.length() < pattern.length()) {
            ScreenLockService.setInputText(service, input);
            return;
        }
        // The input is cleared before judging, so either outcome starts the next try empty.
        ScreenLockService.setInputText(service, "");
        if (input.equals(pattern)) {
            LockStateTracker.unlock(service);
            return;
        }
        int wrongTries = ScreenLockService.getInputCount(service) + 1;
        ScreenLockService.setInputCount(service, wrongTries);
        // Replaces the knocks just echoed.
        ScreenLockService.getPatternText(service).setText(R.string.pattern_wrong);
        // The first miss gives 1 and the second gives 2, which shows the button. The count keeps
        // growing until unlock sets it back to 0.
        if (wrongTries >= 2) {
            ScreenLockService.setRecoveryCount(service, wrongTries);
            FrameLayout lockView = ScreenLockService.getLockView(service);
            lockView.findViewById(R.id.act_lock_screen_btn_recovery).setVisibility(View.VISIBLE);
        }
    }
}
