/*
 * A static null-safe check whether an activity can still show UI.
 */
package com.gardalio.tvshowmovies1.utils;

import android.app.Activity;

public final class LifecycleUtils {

    /**
     * Private so the class is never instantiated; it holds only static helpers.
     */
    private LifecycleUtils() {
    }

    /**
     * True while the activity is neither finishing nor destroyed, so it can still show UI. A null
     * activity is never alive.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
