/*
 * Shows the bundled backgrounds in a grid and saves the tapped one's index as a ThemeSetting under
 * id 21 of the "screen_lock" settings store, where BackgroundLoader reads it back. On a successful
 * save the caller gets RESULT_OK.
 */
package common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrezo.knocklockapps.R;

/**
 * Picks one of the bundled backgrounds for the lock screen.
 */
public class CustomThemeActivity extends Activity {
    /**
     * The saved themeIndex points into this array, so reordering it changes which image stored
     * settings show.
     */
    public static final int[] BACKGROUNDS = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3,
            R.drawable.bg4, R.drawable.bg5, R.drawable.bg6};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_theme);
        ViewGroup grid = (ViewGroup) findViewById(R.id.theme_grid);
        for (int i = 0; i < BACKGROUNDS.length; i++) {
            final int index = i;
            // theme_grid must have at least six ImageView children in order; child i shows and
            // saves background i.
            ImageView theme = (ImageView) grid.getChildAt(i);
            theme.setImageResource(BACKGROUNDS[i]);
            theme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsStore store = SettingsHelper.getSettings(CustomThemeActivity.this, "screen_lock");
                    // A new ThemeSetting leaves useCustomImage false, so picking a bundled
                    // background replaces any custom image.
                    ThemeSetting setting = new ThemeSetting();
                    setting.themeIndex = index;
                    store.put(21, setting);
                    try {
                        store.save(CustomThemeActivity.this);
                        setResult(RESULT_OK);
                    } catch (SettingsSaveException e) {
                        // If the save fails, no result is set and the caller sees the default
                        // RESULT_CANCELED; the activity still closes.
                        e.printStackTrace();
                    }
                    finish();
                }
            });
        }
    }
}
