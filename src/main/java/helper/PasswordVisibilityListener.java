/*
 * A check box toggles masking of the recovery answer. Checked removes the transformation so the
 * text reads plainly, and unchecked puts the password dots back.
 */
package helper;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelrezo.knocklockapps.service.ScreenLockService;

/**
 * The check box shows or hides the recovery answer.
 */
public class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    private final EditText answer;

    public PasswordVisibilityListener(ScreenLockService service, EditText answer) {
        this.answer = answer;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        answer.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
        // Keeps the cursor after the last character, so typing continues at the end.
        answer.setSelection(answer.getText().length());
    }
}
