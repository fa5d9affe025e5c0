/*
 * Collects the two-digit time secret for the shared change flow in LockChangeActivity by showing a
 * digits field, reading and clearing its text, accepting exactly two digits and storing them under
 * both time-lock keys.
 */
package com.pelrezo.knocklock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Takes the two digits that come before the clock's four in the time password.
 */
public class TimeLockChangeActivity extends LockChangeActivity {
    private EditText digits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets the layout first; the digits field lives in it and is hidden until
        // shown here.
        super.onCreate(savedInstanceState);
        digits = (EditText) findViewById(R.id.time_digits);
        digits.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getPrompt() {
        return R.string.enter_new_time_digits;
    }

    @Override
    protected String getEntry() {
        return digits.getText().toString();
    }

    @Override
    protected void clearEntry() {
        digits.setText("");
    }

    @Override
    protected boolean isValid(String entry) {
        // The whole text must be two characters from 0 to 9: "07" passes, while "7", "123" and
        // "ab" fail.
        return entry.matches("[0-9]{2}");
    }

    @Override
    protected void saveSecret(SharedPreferences.Editor editor, String secret) {
        // One value under both keys, so the time screen lock and time app lock share these digits.
        editor.putString("time_screenlock_password", secret).putString("time_applock_password", secret);
    }
}
