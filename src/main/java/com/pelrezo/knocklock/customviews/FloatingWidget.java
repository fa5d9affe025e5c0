/*
 * Keeps one draggable image shown in its own system-alert window above other apps. getInstance
 * builds the image view from a layout and records the display metrics once. show adds the window
 * at offset 200,200, and hide removes it. While the image is shown, each finger move becomes a new
 * window offset through updatePosition, which rebuilds the layout parameters and applies them.
 * Window failures are caught and reported through LockUtils.sendAnalytics rather than thrown.
 */
package com.pelrezo.knocklock.customviews;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.utils.LockUtils;

public class FloatingWidget {
    private static final String TAG = FloatingWidget.class.getName();

    private Context context;
    /**
     * Single shared instance; the Context passed to the first getInstance call is kept for its
     * lifetime.
     */
    private static FloatingWidget instance;
    /**
     * Static, and set only when the first instance is created; the touch handler reads it to turn
     * raw coordinates into window offsets.
     */
    private static DisplayMetrics displayMetrics;
    private ImageView widget;

    private FloatingWidget(Context context) {
        this.context = context;
        widget = (ImageView)LayoutInflater.from(context).inflate(R.layout.floting_widget_view, null);
        // Only ACTION_MOVE is consumed; down and up return false, which leaves those events to the
        // view's own handling.
        widget.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = false;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int)event.getRawX();
                        int y = (int)event.getRawY();
                        // Half the display size is subtracted from the raw screen coordinates. On
                        // a 1080x1920 screen, a touch at 540,960 gives offset 0,0 and a touch at
                        // 1000,200 gives 460,-760.
                        FloatingWidget.this.updatePosition(x-(displayMetrics.widthPixels/2), y-(displayMetrics.heightPixels/2));
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return handled;
            }
        });
    }

    public static FloatingWidget getInstance(Context context) {
        if (instance==null) {
            instance = new FloatingWidget(context);
            // Read only on first creation; later calls reuse the stored object and ignore their
            // Context.
            FloatingWidget.displayMetrics = context.getResources().getDisplayMetrics();
        }
        return instance;
    }

    public void show() {
        try {
            WindowManager winManager = LockUtils.getWindowManager(this.context);
            // Wrap-content, not focusable and not touch-modal, so key input and touches outside
            // the image go to the windows beneath it.
            WindowManager.LayoutParams transParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Starting offset only; the first drag replaces it.
            transParams.x = 200;
            transParams.y = 200;
            // A failure here, such as the view already being attached, is caught and reported, and
            // the existing window is left as it is.
            winManager.addView(this.widget, transParams);
        } catch (Exception e) {
            LockUtils.sendAnalytics(TAG, "exception occurred in add view--" + e.getMessage());
        }
    }

    public void updatePosition(int x, int y){
        try {
            WindowManager winManager = LockUtils.getWindowManager(this.context);
            // A fresh LayoutParams with the same size, type and flags as show, so only x and y
            // differ.
            WindowManager.LayoutParams transParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            transParams.x = x;
            transParams.y = y;
            // Fails if the view is not currently attached; the exception is caught and reported.
            winManager.updateViewLayout(this.widget, transParams);
        } catch (Exception e) {
            LockUtils.sendAnalytics(TAG, "exception occurred in update view--" + e.getMessage());
        }
    }

    public void hide() {
        // removeView on a view that is not attached throws; the catch reports it, so hide can be
        // called more than once.
        if (this.context != null && widget != null) {
            try {
                WindowManager winManager = LockUtils.getWindowManager(this.context);
                winManager.removeView(this.widget);
            } catch (Exception e) {
                LockUtils.sendAnalytics(TAG, "exception occurred in remove view--" + e.getMessage());
            }
        }
    }

    /**
     * Returns the same view that sits in the overlay window and that the touch handler moves.
     */
    public ImageView getWidget() {
        return this.widget;
    }
}
