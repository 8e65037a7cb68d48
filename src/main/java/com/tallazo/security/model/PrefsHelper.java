/*
 * Gives every caller the same default shared preferences and clears them all at once.
 */
package com.tallazo.security.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the app's default shared preferences.
 */
public class PrefsHelper {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Removes every stored preference (logout).
     */
    public static void clear(Context context) {
        // Removes every key kept there, including userId and token from Account.saveTo and
        // "lastDevice".
        getPreferences(context).edit().clear().apply();
    }
}
