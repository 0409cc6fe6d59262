/*
 * Stores the chosen live-TV country code in an app-private preferences file. A choice that was
 * never set or was cleared reads back as an empty string, never null.
 */
package com.gardalio.tvshowmovies1.livetv;

import android.content.Context;
import android.content.SharedPreferences;

public final class LiveTvPreferences {

    private static final String PREFS_NAME = "magis_tv_live_tv";
    private static final String KEY_SELECTED_COUNTRY = "selected_country";

    private LiveTvPreferences() {
    }

    public static String getSelectedCountryCode(Context context) {
        return getPrefs(context).getString(KEY_SELECTED_COUNTRY, "");
    }

    public static void setSelectedCountryCode(Context context, String countryCode) {
        getPrefs(context)
                .edit()
                .putString(KEY_SELECTED_COUNTRY, countryCode == null ? "" : countryCode)
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
