/*
 * Persists a single one-way flag in app-private SharedPreferences. isCompleted reads false until
 * setCompleted writes true asynchronously via apply, and nothing here clears it.
 */
package com.gardalio.tvshowmovies1.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class StreamAccessPreferences {

    private static final String PREFS_NAME = "magis_tv_stream_access";
    private static final String KEY_COMPLETED = "stream_access_completed";

    private StreamAccessPreferences() {
    }

    public static boolean isCompleted(Context context) {
        return getPrefs(context).getBoolean(KEY_COMPLETED, false);
    }

    public static void setCompleted(Context context) {
        getPrefs(context).edit().putBoolean(KEY_COMPLETED, true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // The application context makes any passed Context resolve to the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
