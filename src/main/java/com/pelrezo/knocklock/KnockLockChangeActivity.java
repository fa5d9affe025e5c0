/*
 * Collects a knock secret for the shared change flow in LockChangeActivity by turning taps on four
 * areas into letters. Each tap on an area appends that area's letter to the entry and shows the
 * growing string, while any other click goes to the base class to advance the flow. The entry is
 * cleared between steps, accepted when at least one knock was made, and written to both the
 * screen-lock and app-lock keys.
 */
package com.pelrezo.knocklock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Takes new knocks on the four areas A to D.
 */
public class KnockLockChangeActivity extends LockChangeActivity {
    /**
     * The index of an area in this array decides its letter in onClick, so the order here is the
     * order A to D.
     */
    private static final int[] AREAS = {R.id.knock_a, R.id.knock_b, R.id.knock_c, R.id.knock_d};
    private String knocks = "";
    private TextView enteredView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enteredView = (TextView) findViewById(R.id.entered);
        findViewById(R.id.knock_areas).setVisibility(View.VISIBLE);
        // The base class's onCreate has already set the layout, so these areas exist by the time
        // their listeners are set.
        for (int area : AREAS) {
            findViewById(area).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < AREAS.length; i++) {
            if (v.getId() == AREAS[i]) {
                // The area's index is added to 'A', so a tap on knock_a gives 'A' and one on
                // knock_c gives 'C'; taps on a, c, c give "ACC".
                knocks += (char) ('A' + i);
                enteredView.setText(knocks);
                return;
            }
        }
        // Reached only for views outside AREAS, such as the next button that the base class
        // listens to.
        super.onClick(v);
    }

    @Override
    protected int getPrompt() {
        return R.string.enter_new_knocks;
    }

    @Override
    protected String getEntry() {
        return knocks;
    }

    @Override
    protected void clearEntry() {
        knocks = "";
        enteredView.setText("");
    }

    @Override
    protected boolean isValid(String entry) {
        // Any non-empty knock string is accepted, so a single tap such as "B" is a valid secret.
        return entry.length() > 0;
    }

    @Override
    protected void saveSecret(SharedPreferences.Editor editor, String secret) {
        // The same string goes under both keys, so the screen lock and the app lock always share
        // the secret set here.
        editor.putString("knock_screelock_password", secret).putString("knock_app_lock_password", secret);
    }
}
