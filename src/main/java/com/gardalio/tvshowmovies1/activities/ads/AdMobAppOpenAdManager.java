/*
 * Loads and shows AdMob app-open ads, keeping at most one loaded ad, and checks the remote enable
 * flag before each load and show. initialize starts the first load. showAdIfAvailable shows the
 * cached ad if it is under four hours old; otherwise it discards the ad and starts a new load. The
 * loading flag prevents overlapping loads, and a failed load retries with exponential backoff up
 * to three times. After a show ends or fails, the ad is cleared and, while ads are still enabled,
 * the next load begins.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.gardalio.tvshowmovies1.utils.LifecycleUtils;

public final class AdMobAppOpenAdManager {
    private static final String TAG = "AdMobAppOpenAd";
    /**
     * Counts retries per failure streak, and only a successful load resets the counter. The fourth
     * straight failure schedules nothing more, and later failures stop at once until a load
     * succeeds.
     */
    private static final int MAX_LOAD_RETRY_ATTEMPTS = 3;
    /**
     * Four hours: 4 × 3,600,000 = 14,400,000 ms.
     */
    private static final long AD_EXPIRATION_MS = 4L * 3_600_000L;

    /**
     * Application context passed to AppOpenAd.load, so loading is not tied to any one activity.
     */
    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The loaded ad, or null when none is ready; loadTimeMs records when it loaded for the expiry
     * check.
     */
    private AppOpenAd appOpenAd;
    private boolean loading;
    /**
     * True from onAdShowedFullScreenContent until dismissal or failure, and blocks overlapping
     * shows while set.
     */
    private boolean showing;
    private int retryAttempt;
    private long loadTimeMs;

    public AdMobAppOpenAdManager(Application application) {
        this.application = application;
    }

    public void initialize() {
        loadAppOpenAd();
    }

    public boolean showAdIfAvailable(Activity activity) {
        return showAdIfAvailable(activity, null);
    }

    public boolean showAdIfAvailable(Activity activity, AppOpenAdShowCallback callback) {
        // Off the main thread, the call is reposted to the main looper and false is returned at
        // once, so the return value says nothing about whether the reposted call shows an ad.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showAdIfAvailable(activity, callback));
            return false;
        }
        if (showing || !LifecycleUtils.isActivityAlive(activity)) {
            return false;
        }
        if (!AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
            clearAppOpenAd();
            return false;
        }
        // A missing or expired ad is dropped and a fresh load starts, but this call still returns
        // false.
        if (!isAdAvailable()) {
            clearAppOpenAd();
            loadAppOpenAd();
            return false;
        }

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                showing = true;
                Log.d(TAG, "App open ad shown");
                if (callback != null) {
                    callback.onAdShown();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(TAG, "App open ad failed to show with code " + adError.getCode()
                        + ": " + adError.getMessage());
                showing = false;
                // Clearing must come before reloading because loadAppOpenAd returns early while
                // appOpenAd is non-null.
                clearAppOpenAd();
                if (AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
                    loadAppOpenAd();
                }
                if (callback != null) {
                    callback.onAdShowFailed();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "App open ad dismissed");
                showing = false;
                clearAppOpenAd();
                if (AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
                    loadAppOpenAd();
                }
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "App open ad clicked");
            }

            @Override
            public void onAdImpression() {
                Log.d(TAG, "App open ad impression");
            }
        });

        // True only means show was requested; whether the ad was shown or failed arrives later
        // through the callback.
        appOpenAd.show(activity);
        return true;
    }

    /**
     * Returns without loading when ads are disabled (clearing any cached ad), when an ad is
     * already cached, when a load is in flight, or when the unit id is not configured for the
     * current test mode.
     */
    private void loadAppOpenAd() {
        if (!AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
            clearAppOpenAd();
            return;
        }
        if (appOpenAd != null || loading) {
            return;
        }

        String unitId = AppLAdUnit.INSTANCE.getAdMobAppOpenAdUnitId();
        if (!AppLAdUnit.isConfiguredAdId(unitId,
                RemoteAdConfig.INSTANCE.isTestModeEnabled(AppLAdUnit.PROVIDER_ADMOB))) {
            Log.w(TAG, "Skipping AdMob app open load because the ad unit is not configured");
            return;
        }

        loading = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(application, unitId, request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd nextAd) {
                loading = false;
                // If ads were turned off during the load, the new ad is discarded instead of
                // cached; loading has already been reset.
                if (!AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
                    nextAd.setFullScreenContentCallback(null);
                    return;
                }
                retryAttempt = 0;
                appOpenAd = nextAd;
                loadTimeMs = System.currentTimeMillis();
                Log.d(TAG, "App open ad loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                loading = false;
                // When ads are disabled, no retry is scheduled and the counter is left unchanged.
                if (!AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
                    return;
                }
                retryAttempt++;
                Log.e(TAG, "App open ad failed to load with code " + loadAdError.getCode()
                        + ": " + loadAdError.getMessage());
                if (retryAttempt > MAX_LOAD_RETRY_ATTEMPTS) {
                    return;
                }

                // nextRetryDelay returns seconds, so the value is multiplied by 1000 for
                // postDelayed.
                long retryDelayMs = nextRetryDelay(retryAttempt) * 1_000L;
                mainHandler.postDelayed(AdMobAppOpenAdManager.this::loadAppOpenAd, retryDelayMs);
            }
        });
    }

    private boolean isAdAvailable() {
        return appOpenAd != null && System.currentTimeMillis() - loadTimeMs < AD_EXPIRATION_MS;
    }

    private void clearAppOpenAd() {
        if (appOpenAd != null) {
            appOpenAd.setFullScreenContentCallback(null);
            appOpenAd = null;
        }
    }

    /** Exponential backoff in seconds, capped at 64. */
    private int nextRetryDelay(int attempt) {
        // Attempts 1, 2 and 3 give 2, 4 and 8 seconds, the only values the retry limit allows; the
        // 64 cap would first apply at attempt 6.
        return Math.min(64, (int) Math.pow(2.0, attempt));
    }

}
