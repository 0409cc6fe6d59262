/*
 * Lets a show caller hear whether the app-open ad appeared or failed.
 */
package com.gardalio.tvshowmovies1.activities.ads;

public interface AppOpenAdShowCallback {
    void onAdShown();

    void onAdShowFailed();
}
