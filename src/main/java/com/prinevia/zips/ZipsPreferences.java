package com.prinevia.zips;

import android.content.Context;

import com.prinevia.logging.Logger;

/** Preferences for Zips that are shared across the app */
public class ZipsPreferences {

    /** Zips values reside in a single key-value file. */
    private static final String ZIPS_VALUES_NAME = "zips_values";

    /**
     * commit() writes synchronously, so the value is stored when this returns. Keys and values are
     * logged in full.
     */
    public static void setString(String key, String value) {
        log("setString: " + key + " value=" + value);
        ZipsApp.getInstance()
                .getSharedPreferences(ZIPS_VALUES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .commit();
    }

    /**
     * Same file and synchronous commit as setString.
     */
    public static void setBoolean(String key, boolean value) {
        ZipsApp.getInstance()
                .getSharedPreferences(ZIPS_VALUES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .commit();
    }

    /** @return the stored value, or true if none is stored */
    public static boolean getBoolean(String key) {
        return ZipsApp.getInstance()
                .getSharedPreferences(ZIPS_VALUES_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, true);
    }

    /**
     * Returns an empty string, never null, when the key is absent.
     */
    public static String getString(String key) {
        String value =
                ZipsApp.getInstance()
                        .getSharedPreferences(ZIPS_VALUES_NAME, Context.MODE_PRIVATE)
                        .getString(key, "");
        log("getString: " + key + "=" + value);
        return value;
    }

    /**
     * Logs.
     *
     * @param message the message
     * @param items the items
     */
    private static void log(final String message, final Object... items) {

        Logger.logInfo("ZipsPreferences: " + message, items);
    }
}
