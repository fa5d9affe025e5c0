/*
 * Sets the lock view's background from setting 21 of the "screen_lock" store: a custom image
 * through Glide, otherwise a bundled background by index.
 */
package helper;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelrezo.knocklockapps.service.ScreenLockService;

import common.CustomThemeActivity;
import common.SettingsHelper;
import common.ThemeSetting;

/**
 * Puts the saved background (setting 21 of "screen_lock") behind the lock view.
 */
public class BackgroundLoader {
    public static void loadBackground(ScreenLockService service, ImageView background) {
        // A store never saved is empty, so this yields null.
        ThemeSetting theme = (ThemeSetting) SettingsHelper.getSettings(service, "screen_lock").get(21);
        if (theme != null && theme.useCustomImage) {
            // Glide loads the image in the background and crops it to fill the view.
            Glide.with(service).load(Uri.parse(theme.imagePath)).centerCrop().into(background);
        } else {
            // With no saved setting, the first bundled background is used.
            background.setImageResource(CustomThemeActivity.BACKGROUNDS[theme == null ? 0 : theme.themeIndex]);
        }
    }
}
