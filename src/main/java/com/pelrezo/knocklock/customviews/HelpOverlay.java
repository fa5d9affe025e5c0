/*
 * Shows a text message in a full-screen system-error window over everything and removes it on the
 * first touch. getInstance creates one shared instance that holds a message view inflated from a
 * layout. show sets the text and adds the window. dismiss removes the window and clears the shared
 * instance, so the next getInstance builds a fresh view with the Context it is given.
 */
package com.pelrezo.knocklock.customviews;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.utils.LockUtils;

public class HelpOverlay {
    private static final String TAG = HelpOverlay.class.getName();

    private Context context;
    private static HelpOverlay instance;

    private TextView messageView;

    private HelpOverlay(Context context) {
        this.context = context;
        this.messageView = (TextView) LayoutInflater.from(this.context).inflate(R.layout.help_msg, null);
        // Any touch event, not only a completed tap, dismisses; returning true consumes it.
        this.messageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                HelpOverlay.this.dismiss();
                return true;
            }
        });
    }

    public static HelpOverlay getInstance(Context context) {
        if (instance == null) {
            instance = new HelpOverlay(context);
        }
        return instance;
    }

    public void dismiss() {
        if (this.context != null && this.messageView != null) {
            try {
                WindowManager winManager = LockUtils.getWindowManager(this.context);
                winManager.removeView(this.messageView);
                // Cleared only after a successful removal, so a failed removal keeps the same
                // instance and view for another try.
                instance = null;
            } catch (Exception e) {
                LockUtils.sendAnalytics(TAG, "exception occurred in remove view--" + e.getMessage());
            }
        }
    }

    public void show(String message) {
        try {
            WindowManager winManager = LockUtils.getWindowManager(this.context);
            // Matches the whole screen and is laid out in screen coordinates; FLAG_NOT_TOUCH_MODAL
            // is not set, so the overlay takes all touches.
            WindowManager.LayoutParams transParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            this.messageView.setText(message);
            // Calling show again without dismiss makes addView throw; the text is already
            // replaced, and the error is caught and reported.
            winManager.addView(this.messageView, transParams);
        } catch (Exception e) {
            LockUtils.sendAnalytics(TAG, "exception occurred in add view--" + e.getMessage());
        }
    }
}
