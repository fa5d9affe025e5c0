/*
 * Shows two floating system-alert icons in the bottom screen corners that offer a five- or
 * ten-minute pause of the lock. Tapping either icon sets the matching pause flag on LockService,
 * removes both icons and reports the pause. The first report appears as a help overlay, and later
 * reports appear as toasts. getInstance must run before addViews, because it sets the static
 * displayMetrics and iconSize that addViews reads. removeViews clears the singleton, so the next
 * getInstance builds fresh icons and re-reads the metrics.
 */
package com.pelrezo.knocklock.lockwidgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.customviews.HelpOverlay;
import com.pelrezo.knocklock.service.LockService;
import com.pelrezo.knocklock.utils.LockUtils;

public class TimerOverlay {

    /**
     * The singleton is created in getInstance and cleared only by removeViews.
     */
    private static TimerOverlay instance;
    private static int iconSize;
    private static final String TAG = TimerOverlay.class.getName();
    private static DisplayMetrics displayMetrics;
    private Context context;
    private ImageView tenMinuteIcon;
    private ImageView fiveMinuteIcon;

    /**
     * The icons are inflated without a parent because they go straight into the window manager,
     * and addViews supplies their layout parameters.
     */
    private TimerOverlay(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);

        fiveMinuteIcon = (ImageView) inflater.inflate(R.layout.quick_launcher, null);
        fiveMinuteIcon.setImageResource(R.drawable.five_m);
        fiveMinuteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pause flag is set before the overlay is removed and the user is told about
                // the pause.
                LockService.fiveMinutePause = true;
                prepareUnlock();
                // removeViews also drops the singleton, so this object is not reused after a tap.
                removeViews();
                showInactiveMessage(5);
            }
        });

        tenMinuteIcon = (ImageView) inflater.inflate(R.layout.quick_launcher, null);
        tenMinuteIcon.setImageResource(R.drawable.ten_m);
        tenMinuteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockService.tenMinutePause = true;
                prepareUnlock();
                removeViews();
                showInactiveMessage(10);
            }
        });
    }

    /**
     * Only the context from the call that creates the instance is kept, and contexts passed to
     * later calls are ignored.
     */
    public static TimerOverlay getInstance(Context context) {
        if (instance == null) {
            instance = new TimerOverlay(context);
            displayMetrics = context.getResources().getDisplayMetrics();
            // This converts 72 dp to pixels, rounding to the nearest pixel: at density 2.0, 72 *
            // 2.0 + 0.5 = 144.5, which truncates to 144.
            iconSize = (int) (72 * displayMetrics.density + 0.5f);
        }

        return instance;
    }

    /**
     * minutes fills the format placeholder in the message, for example 5 or 10.
     */
    private void showInactiveMessage(int minutes) {
        SharedPreferences preferences = context.getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);
        boolean isFirstHelp = preferences.getBoolean("is_first_help_for_app_timer", true);
        if (isFirstHelp) {
            HelpOverlay.getInstance(context).show(String.format(context.getString(R.string.unlock_now_applock_will_be_inactive), minutes));
            // Clearing this flag means the help overlay appears only on the first pause, and every
            // later pause shows a toast.
            preferences.edit().putBoolean("is_first_help_for_app_timer", false).commit();
        } else {
            LockUtils.showToast(context, String.format(context.getString(R.string.unlock_now_applock_will_be_inactive), minutes));
        }
    }

    private void prepareUnlock() {
    }


    /**
     * Both icons are placed from the top-left corner with their tops one icon-height above the
     * bottom, one at the left edge and one at the right.
     * Not focusable plus not touch modal lets touches outside an icon reach the window beneath.
     * Any failure is reported and swallowed, so only the five-minute icon may end up added.
     */
    public void addViews() {
        try {
            WindowManager windowManager = LockUtils.getWindowManager(context);
            WindowManager.LayoutParams fiveMParam = new WindowManager.LayoutParams(
                    iconSize, iconSize,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            fiveMParam.x = 0;
            // For example, with heightPixels 1920 and iconSize 144, y is 1776, so the icon sits
            // flush with the bottom edge.
            fiveMParam.y = displayMetrics.heightPixels - iconSize;
            fiveMParam.gravity = Gravity.TOP | Gravity.START;
            windowManager.addView(fiveMinuteIcon, fiveMParam);

            WindowManager.LayoutParams tenMParam = new WindowManager.LayoutParams(
                    iconSize, iconSize,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // For example, with widthPixels 1080 and iconSize 144, x is 936, so the icon touches
            // the right edge.
            tenMParam.x = displayMetrics.widthPixels - iconSize;
            tenMParam.y = displayMetrics.heightPixels - iconSize;
            tenMParam.gravity = Gravity.TOP | Gravity.START;
            windowManager.addView(tenMinuteIcon, tenMParam);

        } catch (Exception e) {
            LockUtils.sendAnalytics(TAG, "exception occurred in add view--" + e.getMessage());
        }
    }

    /**
     * Each removal has its own try block, so a failure on one icon does not stop the other from
     * being removed. An icon field is nulled only after its removal succeeds.
     */
    public void removeViews() {
        if (context != null) {
            WindowManager windowManager = LockUtils.getWindowManager(context);
            try {
                if (fiveMinuteIcon != null) {
                    windowManager.removeView(fiveMinuteIcon);
                    fiveMinuteIcon = null;
                }
            } catch (Exception e) {
                LockUtils.sendAnalytics(TAG, "exception occurred in remove view--" + e.getMessage());
            }
            try {
                if (tenMinuteIcon != null) {
                    windowManager.removeView(tenMinuteIcon);
                    tenMinuteIcon = null;
                }
            } catch (Exception e) {
                LockUtils.sendAnalytics(TAG, "exception occurred in remove view--" + e.getMessage());
            }

        }
        // The singleton is reset even when context is null, so the next getInstance always creates
        // a new overlay.
        instance = null;
    }
}
