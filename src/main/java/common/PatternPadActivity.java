/*
 * Base screen for entering a knock pattern: each tap on an area appends its letter, and OK hands
 * the collected string to the subclass through onPattern. Subclasses set hintView's text and read
 * or write "knock_lock_pref" through prefs, both ready after super.onCreate.
 */
package common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.knocklockapps.R;

/**
 * A screen that takes a knock pattern on the four areas A to D; OK hands it on.
 */
public abstract class PatternPadActivity extends Activity implements View.OnClickListener {
    /**
     * Array order sets the letter, so index 0 gives 'A' and index 3 gives 'D'.
     */
    private static final int[] AREAS = {R.id.pad_a, R.id.pad_b, R.id.pad_c, R.id.pad_d};
    protected SharedPreferences prefs;
    protected TextView hintView;
    private TextView patternView;
    /**
     * Knocks entered since the last OK; empty at start and after each OK.
     */
    private String pattern = "";

    /** Called by OK with the knocks entered since the last OK. */
    protected abstract void onPattern(String pattern);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_pad);
        prefs = getSharedPreferences("knock_lock_pref", MODE_PRIVATE);
        hintView = (TextView) findViewById(R.id.pad_hint);
        patternView = (TextView) findViewById(R.id.pad_pattern);
        for (int area : AREAS) {
            findViewById(area).setOnClickListener(this);
        }
        findViewById(R.id.pad_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < AREAS.length; i++) {
            if (v.getId() == AREAS[i]) {
                // 'A' + i gives the letter: pad_c at index 2 adds 'C', so tapping A, C, C builds
                // "ACC".
                pattern += (char) ('A' + i);
                patternView.setText(pattern);
                return;
            }
        }
        // Only OK reaches this point among the registered views; the pad is cleared before
        // onPattern so a subclass that stays open starts from an empty entry.
        String entered = pattern;
        pattern = "";
        patternView.setText("");
        onPattern(entered);
    }
}
