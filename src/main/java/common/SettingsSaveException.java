/*
 * Checked exception that carries the cause of a failed SettingsStore.save.
 */
package common;

/**
 * A settings store could not be written.
 */
public class SettingsSaveException extends Exception {
    public SettingsSaveException(Throwable cause) {
        super(cause);
    }
}
