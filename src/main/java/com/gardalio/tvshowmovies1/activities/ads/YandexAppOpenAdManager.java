/*
 * Keeps at most one loaded Yandex app-open ad, shows it on an activity, and reloads it after a
 * dismissal or a failed show. initialize must run first, since loads return early while the loader
 * is null. The flags loading and showing stop overlapping loads and shows. Failed loads retry on
 * the main handler with a doubling delay, and no further retry is scheduled once the attempt count
 * passes three. Every path first checks AppLAds.isYandexAppOpenEnabled and drops the cached ad
 * when the feature is off.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardalio.tvshowmovies1.utils.LifecycleUtils;
import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public final class YandexAppOpenAdManager {

    private static final String TAG = "YandexAppOpenAd";
    /**
     * Once retryAttempt goes past this, no retry is scheduled; only a successful load resets the
     * counter.
     */
    private static final int MAX_LOAD_RETRY_ATTEMPTS = 3;

    private final Application application;
    /**
     * Main-thread handler, used both to reroute off-thread show calls and to schedule load
     * retries.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppOpenAdLoader appOpenAdLoader;
    private AppOpenAd appOpenAd;
    private boolean loading;
    private boolean showing;
    private int retryAttempt;

    public YandexAppOpenAdManager(Application application) {
        this.application = application;
    }

    /**
     * Creates the loader once, so repeated calls only trigger a load; that load is itself skipped
     * if an ad is held or one is in flight.
     */
    public void initialize() {
        if (appOpenAdLoader == null) {
            appOpenAdLoader = new AppOpenAdLoader(application);
        }

        loadAppOpenAd();
    }

    public boolean showAdIfAvailable(Activity activity) {
        return showAdIfAvailable(activity, null);
    }

    public boolean showAdIfAvailable(Activity activity, AppOpenAdShowCallback callback) {
        // A call from another thread is reposted to the main thread and returns false at once,
        // even though the reposted call may still show the ad and notify the callback.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showAdIfAvailable(activity, callback));
            return false;
        }

        if (showing) {
            return false;
        }

        // A disabled feature also discards any ad loaded earlier.
        if (!AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
            clearAppOpenAd();
            return false;
        }

        if (!LifecycleUtils.isActivityAlive(activity)) {
            return false;
        }

        // Without a ready ad, this starts a load so a later call can show one, and reports false
        // now.
        if (appOpenAd == null) {
            loadAppOpenAd();
            return false;
        }

        // A fresh listener is set for each show, so the callback of this call is the one notified.
        appOpenAd.setAdEventListener(new AppOpenAdEventListener() {
            @Override
            public void onAdShown() {
                showing = true;
                Log.d(TAG, "App open ad shown");
                if (callback != null) {
                    callback.onAdShown();
                }
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                Log.e(TAG, "App open ad failed to show: " + adError);
                // A failed show discards the ad and reloads if the feature is still enabled, then
                // tells the callback.
                showing = false;
                clearAppOpenAd();
                if (AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
                    loadAppOpenAd();
                }
                if (callback != null) {
                    callback.onAdShowFailed();
                }
            }

            @Override
            public void onAdDismissed() {
                Log.d(TAG, "App open ad dismissed");
                // Dismissal only clears the ad and reloads; the callback is notified on shown and
                // failure only.
                showing = false;
                clearAppOpenAd();
                if (AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
                    loadAppOpenAd();
                }
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "App open ad clicked");
            }

            @Override
            public void onAdImpression(ImpressionData impressionData) {
                Log.d(TAG, "App open ad impression");
            }
        });

        appOpenAd.show(activity);
        // True means the show was requested; the outcome arrives later through the listener.
        return true;
    }

    private void loadAppOpenAd() {
        if (!AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
            clearAppOpenAd();
            return;
        }

        // Skips the load when there is no loader yet, an ad is already held, or a load is in
        // flight.
        if (appOpenAdLoader == null || appOpenAd != null || loading) {
            return;
        }

        String adUnitId = AppLAdUnit.INSTANCE.getYandexAppOpenAdUnitId();
        // Test ids are accepted only while RemoteAdConfig reports test mode on for Yandex.
        if (!AppLAdUnit.isConfiguredAdId(
                adUnitId,
                RemoteAdConfig.INSTANCE.isTestModeEnabled(AppLAdUnit.PROVIDER_YANDEX))) {
            Log.w(TAG, "Skipping Yandex app open load because the ad unit is not configured");
            return;
        }

        // Set before the request so calls made while it is pending return early.
        loading = true;

        AdRequest adRequest = new AdRequest.Builder(adUnitId).build();
        appOpenAdLoader.loadAd(adRequest, new AppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(AppOpenAd loadedOpenAd) {
                loading = false;
                // If the feature was turned off during loading, the loaded ad is not kept.
                if (!AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
                    loadedOpenAd.setAdEventListener(null);
                    return;
                }
                retryAttempt = 0;
                appOpenAd = loadedOpenAd;
                Log.d(TAG, "App open ad loaded");
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                loading = false;
                if (!AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
                    return;
                }
                retryAttempt++;
                Log.e(TAG, "App open ad failed to load with code " + error.getCode() + ": " + error.getDescription());

                // Attempts 1, 2 and 3 wait 2, 4 and 8 seconds; the fourth failure schedules
                // nothing.
                if (retryAttempt <= MAX_LOAD_RETRY_ATTEMPTS) {
                    int delaySeconds = nextRetryDelay(retryAttempt);
                    mainHandler.postDelayed(() -> loadAppOpenAd(), delaySeconds * 1000L);
                }
            }
        });
    }

    /**
     * Detaches the listener before dropping the reference to the discarded ad.
     */
    private void clearAppOpenAd() {
        if (appOpenAd != null) {
            appOpenAd.setAdEventListener(null);
            appOpenAd = null;
        }
    }

    /**
     * Delay in seconds is 2 to the power of attempt, capped at 64, so attempt 3 gives 8.
     */
    private int nextRetryDelay(int attempt) {
        return Math.min(64, (int) Math.pow(2, attempt));
    }
}
