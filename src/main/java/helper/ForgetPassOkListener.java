/*
 * Checks the recovery answer against "security_answer". A match removes the recovery screen,
 * unlocks through LockStateTracker and opens PatternSetupActivity so a new pattern can be set. A
 * wrong answer clears the field and shows a hint.
 */
package helper;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelrezo.knocklockapps.R;
import com.pelrezo.knocklockapps.service.ScreenLockService;

import common.PatternSetupActivity;

/**
 * The saved answer unlocks and opens pattern setup; a wrong one empties the field.
 */
public class ForgetPassOkListener implements View.OnClickListener {
    private final ScreenLockService service;
    private final LinearLayout forgetScreen;
    private final EditText answer;

    public ForgetPassOkListener(ScreenLockService service, LinearLayout forgetScreen, EditText answer) {
        this.service = service;
        this.forgetScreen = forgetScreen;
        this.answer = answer;
    }

    @Override
    public void onClick(View v) {
        String saved = ScreenLockService.getPrefs(service).getString("security_answer", "");
        // A missing saved answer always fails; otherwise the compare is trimmed and ignores case,
        // so "Rex " matches "rex".
        if (saved.length() == 0 || !saved.equalsIgnoreCase(answer.getText().toString().trim())) {
            answer.setText("");
            answer.setHint(R.string.answer_wrong);
            return;
        }
        // The service's passwordVerified flag is set before the screen is removed and the unlock
        // runs.
        service.passwordVerified = true;
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(forgetScreen);
        LockStateTracker.unlock(service);
        // NEW_TASK is required because the activity is started from a service context.
        service.startActivity(new Intent(service, PatternSetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
