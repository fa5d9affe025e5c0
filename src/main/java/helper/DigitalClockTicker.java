/*
 * Writes the time, am/pm marker and date into the lock view and reposts itself every second on the
 * given Handler while the view is attached. The hour form is fixed at construction, and the caller
 * must post the first run.
 */
package helper;

import android.os.Handler;
import android.text.format.DateFormat;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrezo.knocklockapps.R;
import com.pelrezo.knocklockapps.service.ScreenLockService;

import java.util.Date;

/**
 * Shows the time (12 or 24 hours) and date on the lock view, every second while it is up.
 */
public class DigitalClockTicker implements Runnable {
    private final FrameLayout lockView;
    private final boolean is24HourFormat;
    private final Handler handler;

    public DigitalClockTicker(FrameLayout lockView, boolean is24HourFormat, ScreenLockService service, Handler handler) {
        this.lockView = lockView;
        this.is24HourFormat = is24HourFormat;
        this.handler = handler;
    }

    @Override
    public void run() {
        // One Date feeds all three fields so they agree at a minute change; in 24-hour form the
        // am/pm field is set to "".
        Date now = new Date();
        ((TextView) lockView.findViewById(R.id.digital_time)).setText(DateFormat.format(is24HourFormat ? "HH:mm" : "hh:mm", now));
        ((TextView) lockView.findViewById(R.id.digital_am_pm)).setText(is24HourFormat ? "" : DateFormat.format("a", now));
        ((TextView) lockView.findViewById(R.id.digital_date)).setText(DateFormat.format("EEEE, d MMMM", now));
        // Once the view is detached the loop stops by not reposting.
        if (lockView.isAttachedToWindow()) {
            handler.postDelayed(this, 1000);
        }
    }
}
