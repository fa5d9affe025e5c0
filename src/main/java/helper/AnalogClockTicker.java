/*
 * Sets the analog hands' rotation from the current time and reposts itself on the given Handler
 * every second while the lock view is attached. The caller must post the first run.
 */
package helper;

import android.os.Handler;
import android.widget.FrameLayout;

import com.pelrezo.knocklockapps.R;

import java.util.Calendar;

/**
 * Turns the analog clock's hands on the lock view, every second while it is up.
 */
public class AnalogClockTicker implements Runnable {
    private final FrameLayout lockView;
    private final Handler handler;

    public AnalogClockTicker(FrameLayout lockView, Handler handler) {
        this.lockView = lockView;
        this.handler = handler;
    }

    @Override
    public void run() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        // HOUR runs 0 to 11, giving 30 degrees per hour plus half a degree per minute; 3:30 gives
        // 90 + 15 = 105.
        lockView.findViewById(R.id.analog_hour_hand).setRotation(now.get(Calendar.HOUR) * 30 + minute / 2f);
        // 6 degrees per minute, so minute 30 points to 180; the hand moves in whole-minute steps.
        lockView.findViewById(R.id.analog_minute_hand).setRotation(minute * 6);
        // Once the view is detached the loop stops by not reposting.
        if (lockView.isAttachedToWindow()) {
            handler.postDelayed(this, 1000);
        }
    }
}
