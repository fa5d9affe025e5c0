/*
 * Asks for a new knock pattern twice. Matching entries are stored as "pattern" with
 * "is_password_save" set to true, and the screen returns RESULT_OK. A mismatch starts over from
 * the first entry.
 */
package common;

import android.os.Bundle;

import com.pelrezo.knocklockapps.R;

/**
 * Takes a new knock pattern twice; success stores it and marks the password as saved.
 */
public class PatternSetupActivity extends PatternPadActivity {
    /**
     * Null while the first entry is awaited; it holds that entry until the second one is checked.
     */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hintView.setText(R.string.pattern_setup_hint);
    }

    @Override
    protected void onPattern(String pattern) {
        // An OK with no knocks is ignored and changes no state.
        if (pattern.length() == 0) {
            return;
        }
        if (firstPattern == null) {
            firstPattern = pattern;
            hintView.setText(R.string.pattern_confirm_hint);
        } else if (firstPattern.equals(pattern)) {
            prefs.edit().putString("pattern", pattern).putBoolean("is_password_save", true).commit();
            setResult(RESULT_OK);
            finish();
        } else {
            // Both entries must be given again after a mismatch; for example, "AB" then "BA"
            // resets to the first prompt.
            firstPattern = null;
            hintView.setText(R.string.pattern_mismatch);
        }
    }
}
