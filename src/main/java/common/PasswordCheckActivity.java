/*
 * A pattern pad that compares the entry with "pattern" in "knock_lock_pref" and returns RESULT_OK
 * on a match.
 */
package common;

import android.os.Bundle;

import com.pelrezo.knocklockapps.R;

/**
 * Asks for the saved pattern before the settings open.
 */
public class PasswordCheckActivity extends PatternPadActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hintView.setText(R.string.pattern_check_hint);
    }

    @Override
    protected void onPattern(String pattern) {
        // With no saved pattern the stored value is null, so no entry matches.
        if (pattern.equals(prefs.getString("pattern", null))) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The screen stays open for another try, with no limit on attempts.
            hintView.setText(R.string.pattern_wrong);
        }
    }
}
