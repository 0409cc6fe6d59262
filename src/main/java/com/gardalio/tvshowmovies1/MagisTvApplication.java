package com.gardalio.tvshowmovies1;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gardalio.tvshowmovies1.activities.DetailActivity;
import com.gardalio.tvshowmovies1.activities.MainActivity;
import com.gardalio.tvshowmovies1.activities.SplashActivity;
import com.gardalio.tvshowmovies1.activities.ads.AdMobAppOpenAdManager;
import com.gardalio.tvshowmovies1.activities.ads.AppLAds;
import com.gardalio.tvshowmovies1.activities.ads.AppOpenAdShowCallback;
import com.gardalio.tvshowmovies1.activities.ads.RemoteAdConfig;
import com.gardalio.tvshowmovies1.activities.ads.YandexAppOpenAdManager;
import com.gardalio.tvshowmovies1.onboarding.OnboardingActivity;
import com.gardalio.tvshowmovies1.utils.LifecycleUtils;

/**
 * Tracks how many activities are started to detect each new foreground, and shows at most one app
 * open ad per foreground with a bounded number of retries.
 */
public class MagisTvApplication extends Application {
    private static final String APP_ACTIVITY_PACKAGE = "com.gardalio.tvshowmovies1.";
    private static final long APP_OPEN_RETRY_DELAY_MS = 900L;
    private static final int MAX_APP_OPEN_RETRIES_PER_FOREGROUND = 6;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private YandexAppOpenAdManager yandexAppOpenAdManager;
    private AdMobAppOpenAdManager adMobAppOpenAdManager;
    private int startedActivityCount = 0;
    private boolean appOpenAttemptedInForeground = false;
    private int appOpenRetryCount = 0;
    private boolean activityChangingConfigurations = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Managers are set up now from the current flags, and again once remote config is ready,
        // so they match the remote values.
        RemoteAdConfig.INSTANCE.initialize(this, new Runnable() {
            @Override
            public void run() {
                initializeAppOpenAdManagers();
                AppLAds.INSTANCE.preloadInterstitial();
            }
        });
        initializeAppOpenAdManagers();
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());
    }

    /**
     * Safe to call repeatedly: an enabled manager is kept if it already exists, and a disabled one
     * is dropped.
     */
    private void initializeAppOpenAdManagers() {
        if (AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
            if (yandexAppOpenAdManager == null) {
                yandexAppOpenAdManager = new YandexAppOpenAdManager(this);
            }
        } else {
            yandexAppOpenAdManager = null;
        }

        if (AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
            if (adMobAppOpenAdManager == null) {
                adMobAppOpenAdManager = new AdMobAppOpenAdManager(this);
            }
        } else {
            adMobAppOpenAdManager = null;
        }

        // Captured so the SDK callback can tell whether a later call replaced or dropped this
        // manager before the SDK finished starting.
        final YandexAppOpenAdManager currentYandexAppOpenAdManager = yandexAppOpenAdManager;
        if (currentYandexAppOpenAdManager != null) {
            AppLAds.INSTANCE.initializeYandexSDK(this, new Runnable() {
                @Override
                public void run() {
                    if (yandexAppOpenAdManager == currentYandexAppOpenAdManager
                            && AppLAds.INSTANCE.isYandexAppOpenEnabled()) {
                        currentYandexAppOpenAdManager.initialize();
                    }
                }
            });
        }
        final AdMobAppOpenAdManager currentAdMobAppOpenAdManager = adMobAppOpenAdManager;
        if (currentAdMobAppOpenAdManager != null) {
            AppLAds.INSTANCE.initializeAdMobSDK(this, new Runnable() {
                @Override
                public void run() {
                    if (adMobAppOpenAdManager == currentAdMobAppOpenAdManager
                            && AppLAds.INSTANCE.isAdMobAppOpenEnabled()) {
                        currentAdMobAppOpenAdManager.initialize();
                    }
                }
            });
        }
    }

    private boolean isOwnActivity(Activity activity) {
        // Compared by class name prefix, so activities from other packages never become the
        // current activity.
        return activity.getClass().getName().startsWith(APP_ACTIVITY_PACKAGE);
    }

    private boolean shouldShowAppOpenAd(Activity activity) {
        return activity instanceof SplashActivity
                || activity instanceof OnboardingActivity
                || activity instanceof MainActivity
                || activity instanceof DetailActivity;
    }

    private void tryShowAppOpenAd(final Activity activity) {
        // Only the first successful show in a foreground counts; later resumes in the same
        // foreground are ignored.
        if (appOpenAttemptedInForeground || !shouldShowAppOpenAd(activity)) {
            return;
        }

        // Re-syncs the managers with the flags before each attempt, since remote config may have
        // changed them.
        initializeAppOpenAdManagers();

        AppOpenAdShowCallback callback = new AppOpenAdShowCallback() {
            @Override
            public void onAdShown() {
                // The flag is set only on a successful show; a failed show goes to the retry path
                // instead.
                appOpenAttemptedInForeground = true;
            }

            @Override
            public void onAdShowFailed() {
                scheduleAppOpenRetry(activity);
            }
        };

        boolean requested;
        // AdMob takes precedence when both networks are enabled.
        if (AppLAds.INSTANCE.isAdMobAppOpenEnabled() && adMobAppOpenAdManager != null) {
            requested = adMobAppOpenAdManager.showAdIfAvailable(activity, callback);
        } else if (AppLAds.INSTANCE.isYandexAppOpenEnabled() && yandexAppOpenAdManager != null) {
            requested = yandexAppOpenAdManager.showAdIfAvailable(activity, callback);
        } else {
            requested = false;
        }
        if (!requested) {
            scheduleAppOpenRetry(activity);
        }
    }

    private void scheduleAppOpenRetry(final Activity activity) {
        // With a cap of 6 and a 900 ms delay, retries span about 5.4 s after the first attempt
        // before giving up for this foreground.
        if (appOpenRetryCount >= MAX_APP_OPEN_RETRIES_PER_FOREGROUND) {
            return;
        }

        appOpenRetryCount++;
        // Posted with the activity as token, so that its pause can drop it.
        mainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Rechecked after the delay because an ad may have shown, or the activity may have
                // died, in the meantime.
                if (!appOpenAttemptedInForeground && LifecycleUtils.isActivityAlive(activity)) {
                    tryShowAppOpenAd(activity);
                }
            }
        }, activity, SystemClock.uptimeMillis() + APP_OPEN_RETRY_DELAY_MS);
    }

    private final class ForegroundCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A start while the count is zero marks a new foreground, so the attempt flag and
            // retry budget are reset; not when the last stop was an activity being recreated
            // for a configuration change, such as a rotation.
            if (startedActivityCount == 0 && !activityChangingConfigurations) {
                appOpenAttemptedInForeground = false;
                appOpenRetryCount = 0;
            }
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isOwnActivity(activity)) {
                AppLAds.INSTANCE.setCurrentActivity(activity);
            }
            // Called for every resumed activity; tryShowAppOpenAd filters out ineligible screens
            // itself.
            tryShowAppOpenAd(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A paused screen's pending retries are dropped, so none shows behind another screen;
            // its resume tries again.
            mainHandler.removeCallbacksAndMessages(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at zero so an unmatched stop cannot push the count negative and block the
            // reset in onActivityStarted.
            startedActivityCount = Math.max(0, startedActivityCount - 1);
            activityChangingConfigurations = activity.isChangingConfigurations();
            if (startedActivityCount == 0 && !activityChangingConfigurations) {
                // The app has left the foreground, so every pending retry on this handler is
                // dropped.
                mainHandler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (isOwnActivity(activity)) {
                AppLAds.INSTANCE.clearCurrentActivity(activity);
            }
        }
    }
}
