/*
 * Reads a SettingsStore back from the private file named after it, and gives a new empty store
 * under that name when reading fails.
 */
package common;

import android.content.Context;

import java.io.ObjectInputStream;

/**
 * Loads a settings store; a store never saved starts empty.
 */
public class SettingsHelper {
    public static SettingsStore getSettings(Context context, String name) {
        try {
            // The file name is the store name, the same one SettingsStore.save writes to.
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
            SettingsStore store = (SettingsStore) in.readObject();
            in.close();
            return store;
        } catch (Exception e) {
            return new SettingsStore(name);
        }
    }
}
