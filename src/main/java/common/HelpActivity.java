/*
 * Shows the knock-lock help with a "show again" box that is read from and written to
 * "help_show_again" in "knock_lock_pref", which defaults to true.
 */
package common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.pelrezo.knocklockapps.R;

/**
 * How the knock lock works. Shown after each password check until the user turns it off.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        final CheckBox showAgain = (CheckBox) findViewById(R.id.help_show_again);
        showAgain.setChecked(getSharedPreferences("knock_lock_pref", MODE_PRIVATE).getBoolean("help_show_again", true));
        findViewById(R.id.help_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes at once, so the choice is stored before finish returns control to
                // the caller.
                getSharedPreferences("knock_lock_pref", MODE_PRIVATE).edit()
                        .putBoolean("help_show_again", showAgain.isChecked()).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
