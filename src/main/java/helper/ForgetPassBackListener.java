/*
 * Closes the recovery screen by removing its view from the WindowManager when Back is tapped.
 */
package helper;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * Back closes the recovery screen; the lock view stays.
 */
public class ForgetPassBackListener implements View.OnClickListener {
    private final ScreenLockService service;
    private final LinearLayout forgetScreen;

    public ForgetPassBackListener(ScreenLockService service, LinearLayout forgetScreen) {
        this.service = service;
        this.forgetScreen = forgetScreen;
    }

    /**
     * Only forgetScreen is removed; the lock state is not changed.
     */
    @Override
    public void onClick(View v) {
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(forgetScreen);
    }
}
