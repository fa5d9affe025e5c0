/*
 * Serializable so it can be kept inside a saved SettingsStore; BackgroundLoader reads it from id
 * 21.
 */
package common;

import java.io.Serializable;

/**
 * The lock screen's background: a picked image, or else one of the bundled backgrounds.
 */
public class ThemeSetting implements Serializable {
    public boolean useCustomImage;
    /**
     * Parsed as a Uri, and only read when useCustomImage is true.
     */
    public String imagePath;
    public int themeIndex;
}
