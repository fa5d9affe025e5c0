/*
 * Covers a locked app with a full-screen decoy window that only a hidden gesture on its button
 * unlocks. The decoy is a stopped-app dialog (type 15, the default) or a searching dialog (type
 * 16), chosen from the fake_template_type preference each time it is shown or removed. show fills
 * in the template, binds a key listener and adds the window. A tap on the button starts a 1.2
 * second timer; when it ends, it reports the unlock to AppLockManager if a long press was seen,
 * and otherwise hides the decoy and sends the user home. Any key press also hides the decoy and
 * goes home.
 */
package com.pelrezo.knocklock.knockview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.applock.AppLockManager;
import com.pelrezo.knocklock.utils.LockCallback;
import com.pelrezo.knocklock.utils.LockUtils;

public class LockScreenOverlay implements LockCallback {
    /**
     * Shared instance created under the class lock; the Context from the first call is kept.
     */
    private static LockScreenOverlay instance;

    private Context context;
    private View searchView; /*fake searching template, type 16*/
    private View closeView; /*fake "app stopped" template, type 15*/
    /**
     * Shorter side of the display in pixels; each dialog is sized to three quarters of it, for
     * example 810 on a 1080x1920 screen.
     */
    private int minDimension;
    private SharedPreferences prefs;
    private String lastMessage;
    /**
     * One detector shared by both templates' buttons, so its tap and long-press state spans
     * whichever template is shown.
     */
    private GestureDetector gestureDetector;

    private LockScreenOverlay(Context context) {
        this.context = context;
        // Template type and the fake-template switch are read from this file at each use, not
        // cached, so a change applies on the next show, hide or removal.
        this.prefs = context.getSharedPreferences("knocklock_pref",Context.MODE_PRIVATE);
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        this.minDimension = displayMetrics.heightPixels < displayMetrics.widthPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        searchView = layoutInflater.inflate(R.layout.fake_template_seaching_view, null);
        closeView = layoutInflater.inflate(R.layout.fake_template_close_view, null);
        // Fills the current template with the default text at creation. The touch listeners it
        // installs read gestureDetector only when touched, so creating the detector on the next
        // line is early enough.
        setupTemplate("");
        gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized LockScreenOverlay getInstance(Context context) {
        if (instance == null) {
            instance = new LockScreenOverlay(context);
        }
        return instance;
    }

    /**
     * Only the view of the given type gets a listener. Being focusable in touch mode lets it
     * receive keys once it is shown. The listener runs for both the down and the up of a key, so
     * hide may run twice; the second removal throws and is only logged.
     */
    private void bindKeyListener(int templateType)
    {
        if(templateType == 15) {
            closeView.setFocusableInTouchMode(true);
            closeView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    LockUtils.goToHome(LockScreenOverlay.this.context);
                    LockScreenOverlay.this.hide();
                    return true;
                }
            });
        }
        else {
            searchView.setFocusableInTouchMode(true);
            searchView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    LockUtils.goToHome(LockScreenOverlay.this.context);
                    LockScreenOverlay.this.hide();
                    return true;
                }
            });

        }
    }

    /**
     * A short vibration confirms the unlock. lastMessage, the message from the latest show, is
     * what markUnlocked receives.
     */
    private void onUnlocked() {
        LockUtils.vibrate(context,250);
        // Removes the decoy whatever the is_fake_template_enable switch says, unlike hide.
        removeOverlayDelayed();
        AppLockManager.getInstance(context).markUnlocked(lastMessage);
    }


    private void setupTemplate(String message) {
        // Type 16 selects the searching template; any other value, including the default 15, falls
        // to the stopped template in this method.
        int templateType = prefs.getInt("fake_template_type", 15);
        if(templateType == 16) {
            View view = this.searchView.findViewById(R.id.fake_template_searching);
            // Three quarters of the shorter screen side, so the dialog fits in either orientation.
            view.getLayoutParams().width = (int) (this.minDimension * 0.75f);
            // The listener is replaced on every call; the message is not used for this template.
            this.searchView.findViewById(R.id.fake_template_search_ok).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every event goes to the shared detector before the pressed look is toggled;
                    // returning true keeps the rest of the gesture coming to this button.
                    gestureDetector.onTouchEvent(motionEvent);
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        LockScreenOverlay.this.searchView.findViewById(R.id.fake_template_search_ok).setSelected(true);
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        LockScreenOverlay.this.searchView.findViewById(R.id.fake_template_search_ok).setSelected(false);
                    }
                    return true;
                }
            });

        }
        else {
            this.closeView.findViewById(R.id.fake_template_close).getLayoutParams().width = (int) (this.minDimension * 0.75f);
            TextView fakeMessage = (TextView) closeView.findViewById(R.id.fake_message);
            // A non-empty message is formatted into the resource string; null or empty gives the
            // generic text.
            if (message != null && message.length() > 0) {
                fakeMessage.setText(String.format(context.getString(R.string.unfortunately_app_stopped), message));
            }
            else {
                fakeMessage.setText(context.getResources().getString(R.string.unfortunately_this_app_stopped));
            }
            this.closeView.findViewById(R.id.fake_template_close_ok).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gestureDetector.onTouchEvent(motionEvent);
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        LockScreenOverlay.this.closeView.findViewById(R.id.fake_template_close_ok).setSelected(true);
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        LockScreenOverlay.this.closeView.findViewById(R.id.fake_template_close_ok).setSelected(false);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * A tap opens a 1.2 second window, and the flag seen when it closes decides the outcome.
     * Example: tap, then press and hold so the long press registers at about 0.8 s; the flag is
     * set before the timer fires at 1.2 s, so onUnlocked runs. A tap alone hides the decoy and
     * goes home. A long press with no tap before it starts no timer and does nothing.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private CountDownTimer timer;
        private boolean longPressed;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Each tap clears the flag, so only a long press after the latest tap counts.
            longPressed = false;
            // While a timer is running, further taps do not restart or extend it.
            if (timer == null) {
                // The interval equals the total, so only onFinish carries any logic.
                timer = new CountDownTimer(1200, 1200) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        // Both buttons are cleared because the timer does not track which template
                        // is showing.
                        LockScreenOverlay.this.closeView.findViewById(R.id.fake_template_close_ok).setSelected(false);
                        LockScreenOverlay.this.searchView.findViewById(R.id.fake_template_search_ok).setSelected(false);
                        if (longPressed) {
                            onUnlocked();
                        } else {
                            LockScreenOverlay.this.hide();
                            LockUtils.goToHome(context);
                        }
                        // Cleared so the next tap can start a new window.
                        timer = null;
                    }
                };
                timer.start();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // Only sets the flag; the pending timer decides the result when it fires.
            longPressed = true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Posts the removal to the main looper after 10 ms. Type 15 removes the stopped view and any
     * other value removes the searching view. A view that is not attached makes removeView throw,
     * which is only logged.
     */
    private void removeOverlayDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(
            new Runnable() {
                public void run() {
                    try {
                        // The type is read when the removal runs, not when it was posted.
                        int templateType = prefs.getInt("fake_template_type", 15);
                        WindowManager winManager = LockUtils.getWindowManager(context);
                        if (templateType == 15) {
                            winManager.removeView(closeView);
                        } else {
                            winManager.removeView(searchView);
                        }
                    }
                    catch(Exception e) {
                        Log.d("KnockLock", e.toString());
                    }
                }
            },
            10);
    }

    public void hide() {
        // With fake templates turned off, no view is removed; the app is instead marked locked
        // with an empty message. With them on, removal waits 320 ms.
        if (this.prefs.getBoolean("is_fake_template_enable", false)) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            try {
                                int templateType = prefs.getInt("fake_template_type", 15);
                                WindowManager winManager = LockUtils.getWindowManager(context);
                                if (templateType == 15) {
                                    winManager.removeView(closeView);
                                } else {
                                    winManager.removeView(searchView);
                                }
                            } catch (Exception e) {
                                Log.d("KnockLock", e.toString());
                            }
                        }
                    },
                    320);
        } else {
            AppLockManager.getInstance(context).markLocked("");
        }
    }

    public void show(String message) {
        // Opaque and fullscreen. FLAG_NOT_FOCUSABLE is not set, so the window takes key focus,
        // which the key listener needs.
        WindowManager.LayoutParams transParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.OPAQUE);
        transParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        transParams.windowAnimations = android.R.style.Animation_Toast;
        // The template is refreshed before the view is added, so a new message also appears when
        // the view is already on screen.
        setupTemplate(message);
        int templateType = prefs.getInt("fake_template_type", 15);
        bindKeyListener(templateType);
        // Set on every show, so a re-show that falls into the update path unlocks the app it names.
        this.lastMessage = message;
        try {
            if (templateType == 15) {
                LockUtils.getWindowManager(this.context).addView(this.closeView, transParams);
            } else {
                LockUtils.getWindowManager(this.context).addView(this.searchView, transParams);
            }
        } catch (Exception e) {
            // the view is already attached, so only refresh its layout
            try {
                if (templateType == 15) {
                    LockUtils.getWindowManager(this.context).updateViewLayout(this.closeView, transParams);
                } else {
                    LockUtils.getWindowManager(this.context).updateViewLayout(this.searchView, transParams);
                }
            } catch (Exception ex) {
                Log.d("KnockLock", ex.toString());
                // no cover could be shown: the locked app is left for the home screen
                LockUtils.goToHome(this.context);
            }
        }
    }
}
