/*
 * Singleton that forwards string reads and writes straight to PersistentSettings, adding no
 * caching or key handling of its own, so callers get that store's behaviour for defaults and
 * missing keys.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.PersistentSettings;

public class EndlessNumbersDataPersister {
    private static EndlessNumbersDataPersister instance = new EndlessNumbersDataPersister();

    public static EndlessNumbersDataPersister getInstance() {
        return instance;
    }

    private EndlessNumbersDataPersister() {
    }

    public String getString(String key, String defaultValue)
    {
        return PersistentSettings.getInstance().getString(key, defaultValue);
    }

    public void setString(String key, String value)
    {
        PersistentSettings.getInstance().setString(key, value);
    }
}
