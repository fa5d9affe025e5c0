/*
 * Scrolls the recovery screen up by as much as the answer field reaches below the visible window
 * frame, and back to the top when it is fully visible.
 */
package helper;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * Keeps the answer field above the keyboard by scrolling the recovery screen up.
 */
public class ForgetPassLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final EditText answer;
    private final LinearLayout forgetScreen;

    public ForgetPassLayoutListener(ScreenLockService service, EditText answer, LinearLayout forgetScreen) {
        this.answer = answer;
        this.forgetScreen = forgetScreen;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        forgetScreen.getWindowVisibleDisplayFrame(visible);
        // A positive value is how far the field sits below the visible area; for example, bottom
        // 1500 with a frame bottom of 1100 scrolls 400 up.
        int hidden = answer.getBottom() - visible.bottom;
        // A field already in view, or a frame not yet measured (bottom 0), resets the scroll to 0.
        forgetScreen.scrollTo(0, hidden > 0 && visible.bottom > 0 ? hidden : 0);
    }
}
