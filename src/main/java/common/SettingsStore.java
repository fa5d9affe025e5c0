/*
 * Maps integer ids to setting objects and serialises the whole store into a private file named
 * after it; SettingsHelper.getSettings reads it back. Changes made with put last only in memory
 * until save runs.
 */
package common;

import android.content.Context;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A named set of settings, each under its number, kept in a private file.
 */
public class SettingsStore implements Serializable {
    /**
     * Also used as the file name by save and by SettingsHelper.
     */
    final String name;
    /**
     * Values must be Serializable for save to succeed; otherwise writeObject fails and save throws
     * SettingsSaveException.
     */
    private final HashMap<Integer, Object> settings = new HashMap<>();

    SettingsStore(String name) {
        this.name = name;
    }

    public Object get(int id) {
        return settings.get(id);
    }

    public void put(int id, Object setting) {
        settings.put(id, setting);
    }

    /**
     * Replaces the whole file with this store; any error is rethrown as SettingsSaveException.
     */
    public void save(Context context) throws SettingsSaveException {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
            out.writeObject(this);
            out.close();
        } catch (Exception e) {
            throw new SettingsSaveException(e);
        }
    }
}
