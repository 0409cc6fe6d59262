/*
 * Routes banner, MREC, native, interstitial and rewarded ads to one of five ad SDKs, with native
 * ads served only through AppLovin. Each placement's network comes from AppLAdUnit settings, and
 * AUTO takes the first network whose unit passes the configuration check. Views are returned
 * inside fixed-height containers, and their loads wait on lazy SDK initialization through queued
 * callbacks that re-check the network is still selected. Full-screen ads are preloaded into
 * per-network fields guarded by loading flags and retry counters, then shown from the weakly held
 * current activity. Interstitials are also gated by an action counter and a randomized cooldown
 * kept in SharedPreferences.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.gardalio.tvshowmovies1.utils.LifecycleUtils;
import com.gardalio.tvshowmovies1.utils.NetworkUtils;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.YandexAds;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * One shared instance holds all SDK state, so every screen sees the same preloaded ads and pending
 * callbacks. The fields are plain and unsynchronized. The interstitial show and preload paths
 * repost themselves onto the main looper. Unity's callbacks and the AdMob and ironSource init
 * results are posted back through mainHandler before they change any field.
 */
public final class AppLAds {

    private static final String TAG = "AppLAds";
    /**
     * A failed interstitial load is rescheduled only while its network's counter is at most this
     * value. With 3, failures one to three schedule retries and the fourth stops the chain, until
     * showInterstitialThen finds the counter above the limit and resets it to 0.
     */
    private static final int MAX_YANDEX_INTERSTITIAL_LOAD_RETRY_ATTEMPTS = 3;
    /**
     * All five reward networks share this limit for rescheduling failed loads. A reward counter
     * returns to 0 only when a load succeeds for its network.
     */
    private static final int MAX_REWARD_LOAD_RETRY_ATTEMPTS = 3;
    private static final int MAX_ADMOB_INTERSTITIAL_LOAD_RETRY_ATTEMPTS = 3;
    private static final int MAX_APPLOVIN_INTERSTITIAL_LOAD_RETRY_ATTEMPTS = 3;
    private static final int MAX_UNITY_INTERSTITIAL_LOAD_RETRY_ATTEMPTS = 3;
    private static final int MAX_IRONSOURCE_INTERSTITIAL_LOAD_RETRY_ATTEMPTS = 3;
    /**
     * Name of the private SharedPreferences file that holds the interstitial frequency state. The
     * three keys below are read together by ensureInterstitialFrequencyStateLoaded and written
     * together by persistInterstitialFrequencyState.
     */
    private static final String INTERSTITIAL_FREQ_PREFS = "interstitial_frequency";
    private static final String KEY_ACTIONS_SINCE_LAST_AD = "actions_since_last_ad";
    private static final String KEY_LAST_SHOWN_AT_MS = "last_shown_at_ms";
    private static final String KEY_NEXT_COOLDOWN_MS = "next_cooldown_ms";

    /**
     * Trigger names callers pass to showInterstitial. open_details, play_now and select_provider
     * are handed to RemoteAdConfig as enabled-by-default, while trailer and search_tab are handed
     * over as disabled-by-default.
     */
    public static final String TRIGGER_PLAY_NOW = "play_now";
    public static final String TRIGGER_TRAILER = "trailer";
    public static final String TRIGGER_SELECT_PROVIDER = "select_provider";
    public static final String TRIGGER_SEARCH_TAB = "search_tab";
    public static final String TRIGGER_OPEN_DETAILS = "open_details";

    /**
     * Eagerly created singleton. The constructor is private, so this is the only instance and all
     * ad state lives in it.
     */
    public static final AppLAds INSTANCE = new AppLAds();

    /**
     * Bound to the main looper. It runs init bookkeeping, delayed retries and reposted calls, so
     * most field changes happen on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks that wait for an SDK to finish initializing, one list per SDK. They are drained in
     * insertion order once init succeeds. The Unity and ironSource lists are discarded when init
     * fails, and the AdMob list is discarded when the manifest lacks an app id.
     */
    private final List<Runnable> pendingYandexInitCallbacks = new ArrayList<>();
    private final List<Runnable> pendingUnityInitCallbacks = new ArrayList<>();
    private final List<Runnable> pendingAdMobInitCallbacks = new ArrayList<>();
    private final List<Runnable> pendingIronSourceInitCallbacks = new ArrayList<>();
    /**
     * Used only by resolveConfiguredCooldownMs to pick a cooldown length between the configured
     * minimum and maximum seconds.
     */
    private final Random interstitialCooldownRandom = new Random();

    private MaxInterstitialAd appLovinInterstitialAd;
    private com.yandex.mobile.ads.interstitial.InterstitialAd yandexInterstitialAd;
    private RewardedAd adMobRewardedAd;
    private RewardedAdLoader yandexRewardedAdLoader;
    private com.yandex.mobile.ads.rewarded.RewardedAd yandexRewardedAd;
    /**
     * Each SDK has an initialized/initializing pair. initializing stops a second init request from
     * starting while one is in flight. initialized makes later requests run their callback
     * straight away instead of queueing it.
     */
    private boolean yandexInitialized;
    private boolean yandexInitializing;
    private boolean adMobInitialized;
    private boolean adMobInitializing;
    private boolean unityInitialized;
    private boolean unityInitializing;
    private boolean ironSourceInitialized;
    private boolean ironSourceInitializing;
    /**
     * True from the moment loadAd is called until the load or display listener reports back. It
     * keeps loadAppLovinInterstitialAd from issuing overlapping loads.
     */
    private boolean appLovinInterstitialLoading;
    private InterstitialAdLoader yandexInterstitialAdLoader;
    private InterstitialAd adMobInterstitialAd;
    private MaxRewardedAd appLovinRewardedAd;
    private MaxNativeAdLoader appLovinNativeAdLoader;
    /**
     * Caller callbacks for the reward ad currently being shown, stored by showRewardAd. The earned
     * callback is run without being cleared. The failed and dismissed paths run their own callback
     * and then null all three.
     */
    private Runnable pendingRewardEarned;
    private Runnable pendingRewardFailed;
    private Runnable pendingRewardDismissed;
    /**
     * Consecutive failed-load counts per network and ad type. Each feeds nextRetryDelay and is set
     * back to 0 by a successful load.
     */
    private int appLovinRewardRetryAttempt;
    private int yandexRewardRetryAttempt;
    private int adMobRewardRetryAttempt;
    private int unityRewardRetryAttempt;
    private int ironSourceRewardRetryAttempt;
    private int appLovinInterstitialRetryAttempt;
    private int adMobInterstitialRetryAttempt;
    private int unityInterstitialRetryAttempt;
    private int ironSourceInterstitialRetryAttempt;
    private LevelPlayInterstitialAd ironSourceInterstitialAd;
    private LevelPlayRewardedAd ironSourceRewardedAd;
    private boolean ironSourceInterstitialLoading;
    private boolean ironSourceRewardLoading;
    /**
     * Weak so this singleton does not keep a finished activity alive. getCurrentActivity can
     * therefore return null even without a clearCurrentActivity call.
     */
    private WeakReference<Activity> currentActivityReference;
    private boolean yandexInterstitialLoading;
    private boolean yandexRewardLoading;
    private boolean adMobInterstitialLoading;
    private boolean adMobRewardLoading;
    /**
     * Unity ads are addressed by placement id with no ad object, so readiness is tracked here.
     * loaded means a placement finished loading, loading means a request is out, and showing means
     * an ad is on screen; preload is refused while it is set.
     */
    private boolean unityInterstitialLoaded;
    private boolean unityInterstitialLoading;
    private boolean unityInterstitialShowing;
    private boolean unityRewardLoaded;
    private boolean unityRewardLoading;
    private boolean unityRewardShowing;
    private int yandexInterstitialRetryAttempt;
    /**
     * Frequency state mirrored in SharedPreferences. The action count grows with each counted
     * trigger. The last-shown time and the next cooldown are set when an interstitial is actually
     * displayed.
     */
    private int meaningfulActionsSinceLastAd;
    private long lastInterstitialShownAtMs;
    private long nextInterstitialCooldownMs;
    /**
     * Set once the stored values have been read, so later calls do not overwrite the in-memory
     * counters with older persisted values.
     */
    private boolean interstitialFrequencyStateLoaded;
    /**
     * Completion callback for the interstitial now on screen. It is stored just before a show call
     * and consumed exactly once by runPendingInterstitialCompletion.
     */
    private Runnable pendingInterstitialCompleted;

    private AppLAds() {
    }

    /**
     * Work is posted to the main thread, so even when the SDK is already initialized the callback
     * runs on a later loop pass, never inside this call. The listener has only a success path, so
     * callbacks queued while initializing wait until Yandex reports completion.
     */
    public void initializeYandexSDK(Context context, Runnable callback) {
        mainHandler.post(() -> {
            if (yandexInitialized) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }

            // The callback is queued before the in-progress check, so a caller arriving during
            // initialization still runs when the first request finishes.
            if (callback != null) {
                pendingYandexInitCallbacks.add(callback);
            }

            if (yandexInitializing) {
                return;
            }

            yandexInitializing = true;
            Log.d(TAG, "Initializing Yandex Mobile Ads SDK...");
            // The application context is passed so the SDK is never handed an activity that may
            // later be destroyed.
            YandexAds.initialize(context.getApplicationContext(), new InitializationListener() {
                @Override
                public void onInitializationCompleted() {
                    yandexInitialized = true;
                    yandexInitializing = false;
                    Log.d(TAG, "Yandex Mobile Ads SDK initialized successfully");
                    runPendingYandexInitCallbacks();
                }
            });
        });
    }

    /**
     * Follows the same three-way pattern as the Yandex initializer: run the callback at once,
     * queue it behind an init in progress, or start init. It adds a manifest check before
     * starting.
     */
    public void initializeAdMobSDK(Context context, Runnable callback) {
        mainHandler.post(() -> {
            if (adMobInitialized) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }

            if (callback != null) {
                pendingAdMobInitCallbacks.add(callback);
            }

            if (adMobInitializing) {
                return;
            }

            // Without a configured manifest app id, init never starts, and every queued callback
            // is dropped, including the one just added. Each later call repeats this check and
            // drops its callback again.
            if (!isAdMobApplicationIdConfigured(context)) {
                Log.w(TAG, "Skipping Google Mobile Ads SDK initialization because ADMOB_APPLICATION_ID is not configured");
                clearPendingAdMobInitCallbacks();
                return;
            }

            adMobInitializing = true;
            Context appContext = context.getApplicationContext();
            Log.d(TAG, "Initializing Google Mobile Ads SDK...");
            // MobileAds may report completion off the main thread. The result is reposted, so the
            // flags and the queue change only on the main thread.
            MobileAds.initialize(appContext, initializationStatus -> mainHandler.post(() -> {
                adMobInitialized = true;
                adMobInitializing = false;
                Log.d(TAG, "Google Mobile Ads SDK initialized successfully");
                runPendingAdMobInitCallbacks();
            }));
        });
    }

    /**
     * The configuration and network checks come before the initialized check. A call made while
     * offline returns without running or queueing its callback, even after a successful init.
     * loadUnityBannerAd reads unityInitialized directly, so it does not hit this case.
     */
    public void initializeUnitySDK(Context context, Runnable callback) {
        mainHandler.post(() -> {
            if (!isUnityAdsConfigured()) {
                Log.w(TAG, "Unity Ads is not configured. Set unity.gameId before enabling Unity ads.");
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(context)) {
                Log.w(TAG, "Skipping Unity Ads SDK initialization because Android reports no active network");
                return;
            }

            if (unityInitialized) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }

            if (callback != null) {
                pendingUnityInitCallbacks.add(callback);
            }

            if (unityInitializing) {
                return;
            }

            unityInitializing = true;
            Log.d(TAG, "Initializing Unity Ads SDK for package " + context.getPackageName()
                    + " with testMode=" + AppLAdUnit.INSTANCE.isUnityTestMode());
            // The game id and test-mode flag both come from AppLAdUnit, and the same flag is
            // logged just above so the log matches the request.
            UnityAds.initialize(context.getApplicationContext(), AppLAdUnit.INSTANCE.getUnityGameId(), AppLAdUnit.INSTANCE.isUnityTestMode(), new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    mainHandler.post(() -> {
                        unityInitialized = true;
                        unityInitializing = false;
                        Log.d(TAG, "Unity Ads SDK initialized successfully");
                        runPendingUnityInitCallbacks();
                    });
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    // On failure the flags are reset so the next call starts a fresh init.
                    // Callbacks queued for this attempt are discarded and never run.
                    mainHandler.post(() -> {
                        unityInitialized = false;
                        unityInitializing = false;
                        clearPendingUnityInitCallbacks();
                        Log.e(TAG, "Unity Ads SDK initialization failed with error " + error + ": " + message);
                    });
                }
            });
        });
    }

    /**
     * Uses the same gate as Unity: configuration, then network, then initialized or in progress. A
     * LevelPlay failure resets the flags and discards the queued callbacks, so the next call
     * starts over.
     */
    public void initializeIronSourceSDK(Context context, Runnable callback) {
        mainHandler.post(() -> {
            if (!isIronSourceConfigured()) {
                Log.w(TAG, "ironSource/LevelPlay is not configured. Set ironsource.appKey before enabling ironSource ads.");
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(context)) {
                Log.w(TAG, "Skipping ironSource/LevelPlay initialization because Android reports no active network");
                return;
            }

            if (ironSourceInitialized) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }

            if (callback != null) {
                pendingIronSourceInitCallbacks.add(callback);
            }

            if (ironSourceInitializing) {
                return;
            }

            ironSourceInitializing = true;
            Context appContext = context.getApplicationContext();
            Log.d(TAG, "Initializing ironSource/LevelPlay SDK...");
            // The request is built from the ironSource app key only. Success and failure are both
            // reposted to the main thread before the shared flags change.
            LevelPlay.init(appContext, new LevelPlayInitRequest.Builder(AppLAdUnit.INSTANCE.getIronSourceAppKey()).build(), new LevelPlayInitListener() {
                @Override
                public void onInitSuccess(@NonNull LevelPlayConfiguration configuration) {
                    mainHandler.post(() -> {
                        ironSourceInitialized = true;
                        ironSourceInitializing = false;
                        Log.d(TAG, "ironSource/LevelPlay SDK initialized successfully");
                        runPendingIronSourceInitCallbacks();
                    });
                }

                @Override
                public void onInitFailed(@NonNull LevelPlayInitError error) {
                    mainHandler.post(() -> {
                        ironSourceInitialized = false;
                        ironSourceInitializing = false;
                        clearPendingIronSourceInitCallbacks();
                        Log.e(TAG, "ironSource/LevelPlay SDK initialization failed with code "
                                + error.getErrorCode() + ": " + error.getErrorMessage());
                    });
                }
            });
        });
    }

    /**
     * Unlike the other initializers, this runs on the caller's thread and keeps no queue. It asks
     * the AppLovin SDK whether it is initialized. If not, each call passes its own listener, which
     * runs that call's callback when the SDK reports ready.
     */
    public void initializeAppLovinSDK(Context context, Runnable callback) {
        Log.d(TAG, "Initializing AppLovin SDK...");
        Context appContext = context.getApplicationContext();
        AppLovinSdk sdk = AppLovinSdk.getInstance(appContext);

        if (sdk.isInitialized()) {
            Log.d(TAG, "AppLovin SDK already initialized");
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // The configuration names "max" as the mediation provider and uses the API key from
        // AppLAdUnit with the application context.
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(
                        AppLAdUnit.INSTANCE.getApiKey(), appContext)
                .setMediationProvider("max")
                .build();

        sdk.initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                Log.d(TAG, "AppLovin SDK initialized successfully: " + configuration);
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * The activity is registered first because preloadInterstitial reads it through
     * getCurrentActivity rather than taking a parameter. The reward preload receives it directly.
     */
    public void initializeAds(Activity activity) {
        Log.d(TAG, "Initializing ads...");
        setCurrentActivity(activity);
        Log.d(TAG, "Ad providers: banner=" + getBannerProvider()
                + ", mrec=" + getMrecProvider()
                + ", interstitial=" + getInterstitialProvider()
                + ", appOpen=" + getAppOpenProvider()
                + ", native=" + getNativeProvider()
                + ", reward=" + getRewardProvider());
        preloadInterstitial();
        preloadRewardAd(activity);
    }

    /**
     * Replaces any earlier reference. The previous activity is not compared or cleared.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivityReference = new WeakReference<>(activity);
    }

    /**
     * The reference is cleared only when it still points at this activity. An older activity
     * tearing down after a newer one registered leaves the newer reference in place.
     */
    public void clearCurrentActivity(Activity activity) {
        if (getCurrentActivity() == activity) {
            if (currentActivityReference != null) {
                currentActivityReference.clear();
                currentActivityReference = null;
            }
        }
    }

    /**
     * Every path returns a container sized for a 50dp banner, so the layout keeps its space even
     * when no ad loads. NONE returns that container empty. AUTO, the only value left after the
     * explicit checks, picks a network in createAutoBannerContainer.
     */
    public View createBannerAd(Context context) {
        AdProvider provider = getBannerProvider();
        if (provider == AdProvider.NONE) {
            return createSizedAdContainer(context, 50);
        }
        if (provider == AdProvider.UNITY) {
            return createUnityBannerContainer(context, AppLAdUnit.INSTANCE.getUnityBannerAdUnitId(), 320, 50, "Banner", false);
        }
        if (provider == AdProvider.YANDEX) {
            return createYandexBannerContainer(context);
        }
        if (provider == AdProvider.ADMOB) {
            return createAdMobBannerContainer(context);
        }
        if (provider == AdProvider.APPLOVIN) {
            return createAppLovinBannerContainer(context);
        }
        if (provider == AdProvider.IRONSOURCE) {
            return createIronSourceBannerContainer(context);
        }
        return createAutoBannerContainer(context);
    }

    /**
     * Same dispatch as createBannerAd, but 250dp high and using each network's MREC unit. Unity
     * MREC is requested at 300 by 250dp with the mrec flag set, so its deferred load checks the
     * MREC provider.
     */
    public View createMRECAd(Context context) {
        AdProvider provider = getMrecProvider();
        if (provider == AdProvider.NONE) {
            return createSizedAdContainer(context, 250);
        }
        if (provider == AdProvider.UNITY) {
            return createUnityBannerContainer(context, AppLAdUnit.INSTANCE.getUnityMrecAdUnitId(), 300, 250, "MREC", true);
        }
        if (provider == AdProvider.YANDEX) {
            return createYandexMrecContainer(context);
        }
        if (provider == AdProvider.ADMOB) {
            return createAdMobMrecContainer(context);
        }
        if (provider == AdProvider.APPLOVIN) {
            return createAppLovinMrecContainer(context);
        }
        if (provider == AdProvider.IRONSOURCE) {
            return createIronSourceMrecContainer(context);
        }
        return createAutoMrecContainer(context);
    }

    /**
     * Returns a new controller on each call; nothing about it is cached in this class.
     */
    public NativeAdController createNativeAdController(Context context) {
        return new NativeAdController(context);
    }

    /**
     * The raw parsed value, not resolved through AUTO. AUTO therefore stays AUTO here, and
     * loadNativeAd treats it as a reason to skip.
     */
    private AdProvider getNativeProvider() {
        return parseProvider(AppLAdUnit.INSTANCE.getNativeProvider());
    }

    private View createAdMobBannerContainer(Context context) {
        return createAdMobAdViewContainer(
                context,
                AppLAdUnit.INSTANCE.getAdMobBannerAdUnitId(),
                AdSize.BANNER,
                50,
                "AdMob banner");
    }

    private View createAdMobMrecContainer(Context context) {
        return createAdMobAdViewContainer(
                context,
                AppLAdUnit.INSTANCE.getAdMobMrecAdUnitId(),
                AdSize.MEDIUM_RECTANGLE,
                250,
                "AdMob MREC");
    }

    /**
     * The container is returned at once. The AdView is attached now, but its load waits for AdMob
     * init. An unconfigured unit leaves the container empty. Without a manifest app id, init drops
     * the callback, so the attached view never loads.
     */
    private View createAdMobAdViewContainer(Context context,
                                            String adUnitId,
                                            AdSize adSize,
                                            int heightDp,
                                            String label) {
        FrameLayout container = createSizedAdContainer(context, heightDp);
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, label + " is not configured");
            return container;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        adView.setAdListener(new LoggingAdMobAdListener(label));
        adView.setBackgroundColor(Color.TRANSPARENT);
        addCenteredAdView(container, adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The lambda keeps this AdView, so each container loads its own view once the SDK is
        // ready, even when several are created before init finishes.
        initializeAdMobSDK(context, () -> adView.loadAd(new AdRequest.Builder().build()));
        return container;
    }

    /**
     * Only logs lifecycle events under the given label. It does not retry, reload or change any
     * field.
     */
    private static final class LoggingAdMobAdListener extends AdListener {

        private final String label;

        LoggingAdMobAdListener(String label) {
            this.label = label;
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, label + " ad loaded");
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError error) {
            Log.e(TAG, label + " ad failed to load with code " + error.getCode() + ": " + error.getMessage());
        }

        @Override
        public void onAdOpened() {
            Log.d(TAG, label + " ad opened");
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, label + " ad closed");
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, label + " ad clicked");
        }

        @Override
        public void onAdImpression() {
            Log.d(TAG, label + " ad impression");
        }
    }

    private View createYandexBannerContainer(Context context) {
        return createYandexBannerViewContainer(
                context,
                AppLAdUnit.INSTANCE.getYandexBannerAdUnitId(),
                320,
                50,
                "Yandex banner");
    }

    private View createYandexMrecContainer(Context context) {
        return createYandexBannerViewContainer(
                context,
                AppLAdUnit.INSTANCE.getYandexMrecAdUnitId(),
                300,
                250,
                "Yandex MREC");
    }

    /**
     * Same structure as the AdMob container: a sized FrameLayout, a transparent view added at
     * once, and a load deferred until Yandex init completes.
     */
    private View createYandexBannerViewContainer(Context context,
                                                 String adUnitId,
                                                 int widthDp,
                                                 int heightDp,
                                                 String label) {
        FrameLayout container = createSizedAdContainer(context, heightDp);
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, label + " is not configured");
            return container;
        }

        BannerAdView adView = new BannerAdView(context);
        // The fixed size takes width and height in dp, for example 320 by 50 for the banner and
        // 300 by 250 for the MREC.
        adView.setAdSize(BannerAdSize.fixed(context, widthDp, heightDp));
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setBannerAdEventListener(new LoggingYandexBannerAdListener(label));
        addCenteredAdView(container, adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The ad unit id travels in the Yandex AdRequest, not on the view, so the request is built
        // inside the deferred callback.
        initializeYandexSDK(context, () -> adView.loadAd(
                new com.yandex.mobile.ads.common.AdRequest.Builder(adUnitId).build()));
        return container;
    }

    /**
     * Only logs Yandex banner events under the given label; it keeps no state.
     */
    private static final class LoggingYandexBannerAdListener implements BannerAdEventListener {

        private final String label;

        LoggingYandexBannerAdListener(String label) {
            this.label = label;
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, label + " ad loaded");
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError error) {
            Log.e(TAG, label + " ad failed to load with code " + error.getCode() + ": " + error.getDescription());
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, label + " ad clicked");
        }

        @Override
        public void onImpression(@Nullable ImpressionData impressionData) {
            Log.d(TAG, label + " ad impression");
        }
    }

    /**
     * Checks networks in the same order as getAutoBannerProvider: Yandex, AdMob, AppLovin, Unity,
     * then ironSource. The Unity and ironSource loads later compare the network against
     * getResolvedBannerProvider, so if the two orders diverged those deferred loads would skip
     * themselves.
     */
    private View createAutoBannerContainer(Context context) {
        if (isYandexBannerConfigured()) {
            return createYandexBannerContainer(context);
        }
        if (isAdMobBannerConfigured()) {
            return createAdMobBannerContainer(context);
        }
        if (isAppLovinBannerConfigured()) {
            return createAppLovinBannerContainer(context);
        }
        if (isUnityBannerConfigured()) {
            return createUnityBannerContainer(context, AppLAdUnit.INSTANCE.getUnityBannerAdUnitId(), 320, 50, "Banner", false);
        }
        if (isIronSourceBannerConfigured()) {
            return createIronSourceBannerContainer(context);
        }
        // No network is configured, so an empty 50dp container keeps the layout's space.
        return createSizedAdContainer(context, 50);
    }

    /**
     * MREC counterpart of the banner fallback, in the same network order as getAutoMrecProvider
     * for the same reason.
     */
    private View createAutoMrecContainer(Context context) {
        if (isYandexMrecConfigured()) {
            return createYandexMrecContainer(context);
        }
        if (isAdMobMrecConfigured()) {
            return createAdMobMrecContainer(context);
        }
        if (isAppLovinMrecConfigured()) {
            return createAppLovinMrecContainer(context);
        }
        if (isUnityMrecConfigured()) {
            return createUnityBannerContainer(context, AppLAdUnit.INSTANCE.getUnityMrecAdUnitId(), 300, 250, "MREC", true);
        }
        if (isIronSourceMrecConfigured()) {
            return createIronSourceMrecContainer(context);
        }
        return createSizedAdContainer(context, 250);
    }

    /**
     * No SDK init call comes first here; the MaxAdView is created and loaded straight away. The
     * unit comes from getBannerAdUnitId, which isAppLovinBannerConfigured also reads. The view
     * spans the container's full width.
     */
    private View createAppLovinBannerContainer(Context context) {
        FrameLayout container = createSizedAdContainer(context, 50);
        String adUnitId = AppLAdUnit.INSTANCE.getBannerAdUnitId();
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, "AppLovin banner is not configured");
            return container;
        }

        MaxAdView adView = new MaxAdView(adUnitId, context);
        adView.setListener(new LoggingAdViewListener("Banner"));
        adView.setBackgroundColor(Color.TRANSPARENT);
        addCenteredAdView(container, adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.loadAd();
        return container;
    }

    /**
     * The MREC unit comes from getAppLovinMrecAdUnitId, the same getter isAppLovinMrecConfigured
     * checks, so the two must change together.
     */
    private View createAppLovinMrecContainer(Context context) {
        FrameLayout container = createSizedAdContainer(context, 250);
        String adUnitId = AppLAdUnit.INSTANCE.getAppLovinMrecAdUnitId();
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, "AppLovin MREC is not configured");
            return container;
        }

        MaxAdView adView = new MaxAdView(adUnitId, MaxAdFormat.MREC, context);
        adView.setListener(new LoggingAdViewListener("MREC"));
        addCenteredAdView(container, adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.loadAd();
        return container;
    }

    /**
     * The container is returned at once and filled later, since loadUnityBannerAd may wait for
     * Unity init.
     */
    private View createUnityBannerContainer(Context context,
                                            String adUnitId,
                                            int widthDp,
                                            int heightDp,
                                            String label,
                                            boolean mrec) {
        FrameLayout container = createSizedAdContainer(context, heightDp);
        loadUnityBannerAd(context, container, adUnitId, widthDp, heightDp, label, mrec);
        return container;
    }

    private View createIronSourceBannerContainer(Context context) {
        return createIronSourceBannerViewContainer(
                context,
                AppLAdUnit.INSTANCE.getIronSourceBannerAdUnitId(),
                LevelPlayAdSize.BANNER,
                50,
                "ironSource banner",
                false);
    }

    private View createIronSourceMrecContainer(Context context) {
        return createIronSourceBannerViewContainer(
                context,
                AppLAdUnit.INSTANCE.getIronSourceMrecAdUnitId(),
                LevelPlayAdSize.MEDIUM_RECTANGLE,
                250,
                "ironSource MREC",
                true);
    }

    /**
     * Unlike AdMob and Yandex, the LevelPlay view is created only inside the init callback. If
     * init never succeeds, the container stays empty rather than holding an unloaded view.
     */
    private View createIronSourceBannerViewContainer(Context context,
                                                     String adUnitId,
                                                     LevelPlayAdSize adSize,
                                                     int heightDp,
                                                     String label,
                                                     boolean mrec) {
        FrameLayout container = createSizedAdContainer(context, heightDp);
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, label + " is not configured");
            return container;
        }

        initializeIronSourceSDK(context, () -> {
            // Configuration may have switched this placement to another network while init ran,
            // and then nothing is added.
            if (!isBannerProviderStillSelected(AdProvider.IRONSOURCE, mrec)) {
                return;
            }

            LevelPlayBannerAdView.Config adViewConfig = new LevelPlayBannerAdView.Config.Builder()
                    .setAdSize(adSize)
                    .build();
            LevelPlayBannerAdView adView = new LevelPlayBannerAdView(context, adUnitId, adViewConfig);
            adView.setBannerListener(new LoggingIronSourceBannerListener(label));
            addCenteredAdView(
                    container,
                    adView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.loadAd();
        });
        return container;
    }

    /**
     * Releases SDK resources behind a view returned by the factory methods. Passing the container
     * works too, because the ViewGroup case recurses into its children.
     */
    public void destroyAdView(View adView) {
        if (adView == null) {
            return;
        }

        // The specific ad types are tested before the ViewGroup case, so an ad view that is also a
        // ViewGroup gets its own destroy instead of a walk over its children.
        if (adView instanceof MaxAdView) {
            ((MaxAdView) adView).destroy();
        } else if (adView instanceof AdView) {
            ((AdView) adView).destroy();
        } else if (adView instanceof BannerAdView) {
            ((BannerAdView) adView).destroy();
        } else if (adView instanceof BannerView) {
            ((BannerView) adView).destroy();
        } else if (adView instanceof LevelPlayBannerAdView) {
            ((LevelPlayBannerAdView) adView).destroy();
        } else if (adView instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) adView;
            // Children are visited from last to first, then all are removed, so the container ends
            // up empty after its ad views are destroyed.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                destroyAdView(container.getChildAt(i));
            }
            container.removeAllViews();
        }
    }

    /**
     * Height is fixed in pixels, which reserves the slot before and after any load. For example,
     * 50dp at a density of 2.75 gives 137px after dpToPx truncates.
     */
    private FrameLayout createSizedAdContainer(Context context, int heightDp) {
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, heightDp));
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);
        return container;
    }

    private void addCenteredAdView(FrameLayout container, View adView, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        container.addView(adView, params);
    }

    /**
     * Three early checks return with the container left empty: Unity configuration, the ad unit,
     * and network availability. They are repeated here because this path can skip
     * initializeUnitySDK.
     */
    private void loadUnityBannerAd(Context context,
                                   FrameLayout container,
                                   String adUnitId,
                                   int widthDp,
                                   int heightDp,
                                   String label,
                                   boolean mrec) {
        if (!isUnityAdsConfigured()) {
            Log.w(TAG, "Skipping Unity " + label + " load because Unity Ads is not configured");
            return;
        }

        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, "Skipping Unity " + label + " load because the ad unit is not configured");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Log.w(TAG, "Skipping Unity " + label + " load because Android reports no active network");
            return;
        }

        // Deferred until Unity is initialized, then it re-checks that Unity still owns this banner
        // or MREC slot before building a view.
        Runnable loadRunnable = () -> {
            if (!isBannerProviderStillSelected(AdProvider.UNITY, mrec)) {
                return;
            }

            BannerView bannerView = new BannerView(context, adUnitId, new UnityBannerSize(widthDp, heightDp));
            bannerView.setListener(new LoggingUnityBannerListener(label));
            // Clears any earlier banner in this container, so a second run does not stack two
            // views.
            container.removeAllViews();
            // Unity gets an exact pixel size converted from dp, while the other networks' views
            // wrap their content.
            addCenteredAdView(
                    container,
                    bannerView,
                    dpToPx(context, widthDp),
                    dpToPx(context, heightDp));
            bannerView.load();
        };

        // When Unity is already initialized, the banner loads synchronously here instead of
        // waiting on a posted runnable.
        if (unityInitialized) {
            loadRunnable.run();
            return;
        }

        initializeUnitySDK(context, loadRunnable);
    }

    /**
     * Logs Unity banner events. A load failure whose message mentions the network is logged as a
     * warning, and any other failure as an error.
     */
    private static final class LoggingUnityBannerListener implements BannerView.IListener {

        private final String label;

        LoggingUnityBannerListener(String label) {
            this.label = label;
        }

        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            Log.d(TAG, "Unity " + label + " ad loaded: " + bannerAdView.getPlacementId());
        }

        @Override
        public void onBannerShown(BannerView bannerAdView) {
            Log.d(TAG, "Unity " + label + " ad shown: " + bannerAdView.getPlacementId());
        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {
            Log.d(TAG, "Unity " + label + " ad clicked: " + bannerAdView.getPlacementId());
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            String message = "Unity " + label + " ad failed to load with code "
                    + errorInfo.errorCode + ": " + errorInfo.errorMessage;
            if (isUnityNetworkErrorMessage(errorInfo.errorMessage)) {
                Log.w(TAG, message);
            } else {
                Log.e(TAG, message);
            }
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            Log.d(TAG, "Unity " + label + " ad left application: " + bannerView.getPlacementId());
        }
    }

    /**
     * Only logs LevelPlay banner events under the given label; it keeps no state.
     */
    private static final class LoggingIronSourceBannerListener implements LevelPlayBannerAdViewListener {

        private final String label;

        LoggingIronSourceBannerListener(String label) {
            this.label = label;
        }

        @Override
        public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
            Log.d(TAG, label + " ad loaded from " + adInfo.getAdNetwork());
        }

        @Override
        public void onAdLoadFailed(LevelPlayAdError errorInfo) {
            Log.e(TAG, label + " ad failed to load with code "
                    + errorInfo.getErrorCode() + ": " + errorInfo.getErrorMessage());
        }

        @Override
        public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
            Log.d(TAG, label + " ad displayed");
        }

        @Override
        public void onAdDisplayFailed(@NonNull LevelPlayAdInfo adInfo, LevelPlayAdError errorInfo) {
            Log.e(TAG, label + " ad failed to display with code "
                    + errorInfo.getErrorCode() + ": " + errorInfo.getErrorMessage());
        }

        @Override
        public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {
            Log.d(TAG, label + " ad clicked");
        }

        @Override
        public void onAdExpanded(@NonNull LevelPlayAdInfo adInfo) {
            Log.d(TAG, label + " ad expanded");
        }

        @Override
        public void onAdCollapsed(@NonNull LevelPlayAdInfo adInfo) {
            Log.d(TAG, label + " ad collapsed");
        }

        @Override
        public void onAdLeftApplication(@NonNull LevelPlayAdInfo adInfo) {
            Log.d(TAG, label + " ad left application");
        }
    }

    /**
     * Logs MAX banner and MREC events under a label; it keeps no state.
     */
    private static final class LoggingAdViewListener implements MaxAdViewAdListener {

        private final String label;

        LoggingAdViewListener(String label) {
            this.label = label;
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.d(TAG, label + " ad loaded from " + ad.getNetworkName());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d(TAG, label + " ad displayed");
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d(TAG, label + " ad hidden");
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG, label + " ad clicked");
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.e(TAG, label + " ad failed to load with code "
                    + error.getCode() + ": " + error.getMessage());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Log.e(TAG, label + " ad failed to display with code "
                    + error.getCode() + ": " + error.getMessage());
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            Log.d(TAG, label + " ad expanded");
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            Log.d(TAG, label + " ad collapsed");
        }
    }

    /**
     * Runs only when the native provider is exactly APPLOVIN; AUTO and every other value return.
     * Each call destroys the previous loader and creates a new one that replaces the field. A
     * loaded view replaces whatever nativeLayout holds, while a null view leaves it untouched.
     */
    public void loadNativeAd(Context context, ViewGroup nativeLayout) {
        if (getNativeProvider() != AdProvider.APPLOVIN) {
            Log.d(TAG, "Skipping legacy AppLovin native load because provider is " + getNativeProvider());
            return;
        }

        String nativeAdUnitId = AppLAdUnit.INSTANCE.getAppLovinNativeAdUnitId();
        if (!isAdUnitConfigured(nativeAdUnitId)) {
            Log.w(TAG, "AppLovin native ad is not configured");
            return;
        }

        if (appLovinNativeAdLoader != null) {
            appLovinNativeAdLoader.destroy();
        }
        // Each call replaces the loader field, so only the latest request is tracked, and its
        // listener writes into the nativeLayout passed with it.
        appLovinNativeAdLoader = new MaxNativeAdLoader(nativeAdUnitId, context);
        appLovinNativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                Log.d(TAG, "Native ad loaded from " + ad.getNetworkName());
                if (nativeAdView != null) {
                    nativeLayout.removeAllViews();
                    nativeLayout.addView(nativeAdView);
                }
            }

            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                Log.e(TAG, "Native ad failed to load with code "
                        + error.getCode() + ": " + error.getMessage());
            }

            @Override
            public void onNativeAdClicked(MaxAd ad) {
                Log.d(TAG, "Native ad clicked");
            }
        });
        appLovinNativeAdLoader.loadAd();
    }

    /**
     * Overloads without a trigger use open_details, one of the default-enabled triggers.
     */
    public boolean showInterstitial() {
        return showInterstitialThen(null, TRIGGER_OPEN_DETAILS);
    }

    public boolean showInterstitial(String trigger) {
        return showInterstitialThen(null, trigger);
    }

    public boolean showInterstitialThen(Runnable onAdClosedOrUnavailable) {
        return showInterstitialThen(onAdClosedOrUnavailable, TRIGGER_OPEN_DETAILS);
    }

    /**
     * Returns true only when an SDK show call was made, and the callback then waits for the ad to
     * close or fail. A false return means the callback has already run. Off the main thread it is
     * false immediately, while the reposted call later decides and runs the callback.
     */
    public boolean showInterstitialThen(Runnable onAdClosedOrUnavailable, String trigger) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showInterstitialThen(onAdClosedOrUnavailable, trigger));
            return false;
        }

        Activity activity = getCurrentActivity();
        // Persisted counters are loaded before gating, so the first check after launch continues
        // the stored action count and cooldown. With no current activity the load is skipped and
        // defaults are used.
        ensureInterstitialFrequencyStateLoaded(activity);

        // When frequency rules block the ad, the caller's continuation runs synchronously, before
        // this method returns.
        if (!shouldAttemptInterstitial(trigger, activity)) {
            runInterstitialCompletion(onAdClosedOrUnavailable);
            return false;
        }

        AdProvider provider = getResolvedInterstitialProvider();
        if (provider == AdProvider.NONE) {
            Log.d(TAG, "Interstitial ads are disabled by provider config");
            runInterstitialCompletion(onAdClosedOrUnavailable);
            return false;
        }

        // Each branch stores the callback before calling show, because the show helper or its
        // listener consumes it through runPendingInterstitialCompletion.
        if (provider == AdProvider.YANDEX && yandexInterstitialAd != null && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing Yandex interstitial ad for trigger " + trigger);
            pendingInterstitialCompleted = onAdClosedOrUnavailable;
            showYandexInterstitial(activity);
            return true;
        }

        if (provider == AdProvider.UNITY && unityInterstitialLoaded && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing Unity interstitial ad for trigger " + trigger);
            pendingInterstitialCompleted = onAdClosedOrUnavailable;
            showUnityInterstitial(activity);
            return true;
        }

        // The AppLovin show takes no activity argument, since the MaxInterstitialAd was built with
        // one. The current activity is still required to be alive.
        if (provider == AdProvider.APPLOVIN
                && isAppLovinInterstitialReady()
                && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing AppLovin interstitial ad for trigger " + trigger);
            pendingInterstitialCompleted = onAdClosedOrUnavailable;
            showAppLovinInterstitial();
            return true;
        }

        if (provider == AdProvider.ADMOB
                && adMobInterstitialAd != null
                && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing AdMob interstitial ad for trigger " + trigger);
            pendingInterstitialCompleted = onAdClosedOrUnavailable;
            showAdMobInterstitial(activity);
            return true;
        }

        if (provider == AdProvider.IRONSOURCE && isIronSourceInterstitialReady()
                && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing ironSource interstitial ad for trigger " + trigger);
            pendingInterstitialCompleted = onAdClosedOrUnavailable;
            showIronSourceInterstitial(activity);
            return true;
        }

        Log.d(TAG, "Interstitial ad is not ready yet for provider " + provider);
        // Counters that exceeded their limit have stopped retrying. Resetting them to 0 lets the
        // preload below start a fresh chain of up to three rescheduled retries.
        if (yandexInterstitialRetryAttempt > MAX_YANDEX_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
            yandexInterstitialRetryAttempt = 0;
        }
        if (unityInterstitialRetryAttempt > MAX_UNITY_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
            unityInterstitialRetryAttempt = 0;
        }
        if (appLovinInterstitialRetryAttempt > MAX_APPLOVIN_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
            appLovinInterstitialRetryAttempt = 0;
        }
        if (adMobInterstitialRetryAttempt > MAX_ADMOB_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
            adMobInterstitialRetryAttempt = 0;
        }
        if (ironSourceInterstitialRetryAttempt > MAX_IRONSOURCE_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
            ironSourceInterstitialRetryAttempt = 0;
        }
        // Asks the resolved network to load for next time, then runs the callback at once, so
        // callers are never left waiting on a missing ad.
        preloadInterstitial();
        runInterstitialCompletion(onAdClosedOrUnavailable);
        return false;
    }

    /**
     * Applies the remote-config frequency rules. The action count only increases here and is reset
     * only when an ad is actually displayed. Example: with a minimum of 3 and no cooldown running,
     * the first two calls return false and the third returns true.
     */
    private boolean shouldAttemptInterstitial(String trigger, Context context) {
        RemoteAdConfig remoteConfig = RemoteAdConfig.INSTANCE;
        // With smart cooldown off, every call passes and the counter is not touched.
        if (!remoteConfig.isInterstitialSmartCooldownEnabled(AppLAdUnit.INTERSTITIAL_SMART_COOLDOWN_ENABLED)) {
            return true;
        }

        // A disabled trigger returns before counting, so it does not bring the next ad closer.
        if (!remoteConfig.isInterstitialTriggerEnabled(trigger, isDefaultMeaningfulTrigger(trigger))) {
            Log.d(TAG, "Skipping interstitial for disabled trigger: " + trigger);
            return false;
        }

        // The action is counted and saved before the threshold and cooldown tests, so it still
        // counts when those tests or a missing ad stop this attempt.
        meaningfulActionsSinceLastAd++;
        persistInterstitialFrequencyState(context);

        // Clamped to at least 1. A config value of 0 or less lets every counted action through to
        // the cooldown test.
        int minActionsBeforeAd = Math.max(1, remoteConfig.getInterstitialMinActionsBeforeAd(AppLAdUnit.INTERSTITIAL_MIN_ACTIONS_BEFORE_AD));
        if (meaningfulActionsSinceLastAd < minActionsBeforeAd) {
            Log.d(TAG, "Skipping interstitial: need " + minActionsBeforeAd
                    + " actions, have " + meaningfulActionsSinceLastAd
                    + " (trigger=" + trigger + ")");
            return false;
        }

        long cooldownMs = getActiveInterstitialCooldownMs();
        long now = System.currentTimeMillis();
        // A zero last-shown time means nothing has been shown yet, so no cooldown applies.
        // Remaining seconds round up: with a 45000ms cooldown and 20500ms elapsed, (24500 + 999) /
        // 1000 gives 25.
        if (lastInterstitialShownAtMs > 0L && now - lastInterstitialShownAtMs < cooldownMs) {
            long remainingSeconds = (cooldownMs - (now - lastInterstitialShownAtMs) + 999L) / 1000L;
            Log.d(TAG, "Skipping interstitial: cooldown active, "
                    + remainingSeconds + "s remaining (trigger=" + trigger + ")");
            return false;
        }

        return true;
    }

    /**
     * Only these three triggers are passed to RemoteAdConfig as enabled when it has no value of
     * its own.
     */
    private boolean isDefaultMeaningfulTrigger(String trigger) {
        return TRIGGER_OPEN_DETAILS.equals(trigger)
                || TRIGGER_PLAY_NOW.equals(trigger)
                || TRIGGER_SELECT_PROVIDER.equals(trigger);
    }

    /**
     * Prefers the cooldown drawn at the last display. When none is stored, a fresh random value is
     * drawn on each call.
     */
    private long getActiveInterstitialCooldownMs() {
        if (nextInterstitialCooldownMs > 0L) {
            return nextInterstitialCooldownMs;
        }
        return resolveConfiguredCooldownMs();
    }

    /**
     * Picks a whole number of seconds in the inclusive range from min to max. With min 30 and max
     * 90, nextInt(61) yields 0 to 60, so the result is 30000 to 90000ms. A negative min becomes 0,
     * and a max below min is raised to min, which makes the value fixed.
     */
    private long resolveConfiguredCooldownMs() {
        RemoteAdConfig remoteConfig = RemoteAdConfig.INSTANCE;
        int minSeconds = Math.max(0, remoteConfig.getInterstitialCooldownMinSeconds(AppLAdUnit.INTERSTITIAL_COOLDOWN_MIN_SECONDS));
        int maxSeconds = Math.max(minSeconds, remoteConfig.getInterstitialCooldownMaxSeconds(AppLAdUnit.INTERSTITIAL_COOLDOWN_MAX_SECONDS));
        int cooldownSeconds = minSeconds == maxSeconds
                ? minSeconds
                : minSeconds + interstitialCooldownRandom.nextInt(maxSeconds - minSeconds + 1);
        return cooldownSeconds * 1000L;
    }

    /**
     * Called from each network's displayed or shown event, not from the show request, so a show
     * that fails leaves the counter and cooldown untouched.
     */
    private void onInterstitialActuallyShown() {
        lastInterstitialShownAtMs = System.currentTimeMillis();
        meaningfulActionsSinceLastAd = 0;
        nextInterstitialCooldownMs = resolveConfiguredCooldownMs();
        persistInterstitialFrequencyState(getCurrentActivity());
        Log.d(TAG, "Interstitial shown; next cooldown=" + (nextInterstitialCooldownMs / 1000L) + "s");
    }

    /**
     * Reads the three stored values once per process. A null context leaves the flag false, so a
     * later call with an activity loads them and replaces whatever was counted in memory
     * meanwhile.
     */
    private void ensureInterstitialFrequencyStateLoaded(Context context) {
        if (interstitialFrequencyStateLoaded || context == null) {
            return;
        }
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(INTERSTITIAL_FREQ_PREFS, Context.MODE_PRIVATE);
        lastInterstitialShownAtMs = preferences.getLong(KEY_LAST_SHOWN_AT_MS, 0L);
        meaningfulActionsSinceLastAd = preferences.getInt(KEY_ACTIONS_SINCE_LAST_AD, 0);
        nextInterstitialCooldownMs = preferences.getLong(KEY_NEXT_COOLDOWN_MS, 0L);
        interstitialFrequencyStateLoaded = true;
    }

    /**
     * Writes all three fields through apply, an asynchronous commit. A null context skips the
     * write, so the in-memory values are not saved that time.
     */
    private void persistInterstitialFrequencyState(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(INTERSTITIAL_FREQ_PREFS, Context.MODE_PRIVATE);
        preferences.edit()
                .putLong(KEY_LAST_SHOWN_AT_MS, lastInterstitialShownAtMs)
                .putInt(KEY_ACTIONS_SINCE_LAST_AD, meaningfulActionsSinceLastAd)
                .putLong(KEY_NEXT_COOLDOWN_MS, nextInterstitialCooldownMs)
                .apply();
    }

    /**
     * Reports only whether the resolved network holds a loaded ad. It does not apply the frequency
     * rules or check the activity, so a true result does not guarantee showInterstitialThen will
     * show.
     */
    public boolean isInterstitialReady() {
        AdProvider provider = getResolvedInterstitialProvider();
        if (provider == AdProvider.NONE) {
            return false;
        }
        if (provider == AdProvider.YANDEX) {
            return yandexInterstitialAd != null;
        }
        if (provider == AdProvider.UNITY) {
            return unityInterstitialLoaded;
        }
        if (provider == AdProvider.APPLOVIN) {
            return isAppLovinInterstitialReady();
        }
        if (provider == AdProvider.ADMOB) {
            return adMobInterstitialAd != null;
        }
        if (provider == AdProvider.IRONSOURCE) {
            return isIronSourceInterstitialReady();
        }
        return false;
    }

    /**
     * Releases other networks' interstitial state first, so a configuration switch drops stale ads
     * and loading flags before the newly selected network loads. With NONE every network is
     * cleared and nothing loads.
     */
    public void preloadInterstitial() {
        AdProvider provider = getResolvedInterstitialProvider();
        clearInterstitialAdsExcept(provider);

        if (provider == AdProvider.YANDEX) {
            preloadYandexInterstitial();
        } else if (provider == AdProvider.UNITY) {
            preloadUnityInterstitial();
        } else if (provider == AdProvider.APPLOVIN) {
            preloadAppLovinInterstitial();
        } else if (provider == AdProvider.ADMOB) {
            preloadAdMobInterstitial();
        } else if (provider == AdProvider.IRONSOURCE) {
            preloadIronSourceInterstitial();
        }
    }

    /**
     * Reposts itself to the main thread, then either reloads through the existing loader or
     * initializes the SDK and creates the loader.
     */
    private void preloadYandexInterstitial() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::preloadYandexInterstitial);
            return;
        }

        if (!isActiveInterstitialProvider(AdProvider.YANDEX)) {
            return;
        }

        if (!isYandexInterstitialConfigured()) {
            Log.w(TAG, "Skipping Yandex interstitial preload because the ad unit is not configured");
            return;
        }

        // The loader is created only inside the Yandex init callback, so its presence means the
        // SDK is ready and the load can go ahead directly.
        if (yandexInterstitialAdLoader != null) {
            loadYandexInterstitialAd();
            return;
        }

        // Without a current activity nothing starts. A later preload, for example from
        // showInterstitialThen, will try again.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            initializeYandexSDK(activity, () -> {
                if (isActiveInterstitialProvider(AdProvider.YANDEX)) {
                    initializeYandexInterstitialAds(activity);
                }
            });
        }
    }

    /**
     * Diagnostic summary. provider shows the configured value, which can read AUTO, while isReady
     * uses the resolved network.
     */
    public String getInterstitialLoadState() {
        return "provider: " + getInterstitialProvider()
                + ", isReady: " + isInterstitialReady()
                + ", yandexReady: " + (yandexInterstitialAd != null)
                + ", yandexLoading: " + yandexInterstitialLoading
                + ", yandexRetryAttempt: " + yandexInterstitialRetryAttempt
                + ", unityReady: " + unityInterstitialLoaded
                + ", unityLoading: " + unityInterstitialLoading
                + ", unityRetryAttempt: " + unityInterstitialRetryAttempt
                + ", appLovinReady: " + isAppLovinInterstitialReady()
                + ", appLovinLoading: " + appLovinInterstitialLoading
                + ", appLovinRetryAttempt: " + appLovinInterstitialRetryAttempt
                + ", adMobReady: " + (adMobInterstitialAd != null)
                + ", adMobLoading: " + adMobInterstitialLoading
                + ", adMobRetryAttempt: " + adMobInterstitialRetryAttempt
                + ", ironSourceReady: " + isIronSourceInterstitialReady()
                + ", ironSourceLoading: " + ironSourceInterstitialLoading
                + ", ironSourceRetryAttempt: " + ironSourceInterstitialRetryAttempt;
    }

    public boolean showRewardAd() {
        return showRewardAd(null, null, null);
    }

    /**
     * Returns true when a show call was made, and the stored callbacks then run on reward, failure
     * or close. On NONE only onAdFailed runs. When no ad is ready, none of the callbacks run, a
     * preload starts, and the result is false.
     */
    public boolean showRewardAd(Runnable onRewardEarned, Runnable onAdFailed, Runnable onAdDismissedNoReward) {
        AdProvider provider = getResolvedRewardProvider();
        if (provider == AdProvider.NONE) {
            Log.d(TAG, "Reward ads are disabled or not configured for provider " + provider);
            if (onAdFailed != null) {
                onAdFailed.run();
            }
            return false;
        }

        // Stored before the readiness checks, because each show helper and listener reads these
        // fields rather than its parameters.
        pendingRewardEarned = onRewardEarned;
        pendingRewardFailed = onAdFailed;
        pendingRewardDismissed = onAdDismissedNoReward;
        Activity activity = getCurrentActivity();

        if (provider == AdProvider.YANDEX && yandexRewardedAd != null && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing Yandex reward ad");
            showYandexRewardAd(activity);
            return true;
        }

        if (provider == AdProvider.ADMOB && adMobRewardedAd != null && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing AdMob reward ad");
            showAdMobRewardAd(activity);
            return true;
        }

        // The AppLovin reward instance was created with an activity, so this branch checks only
        // its readiness and not the current activity.
        if (provider == AdProvider.APPLOVIN && appLovinRewardedAd != null && appLovinRewardedAd.isReady()) {
            Log.d(TAG, "Showing AppLovin reward ad");
            appLovinRewardedAd.showAd();
            return true;
        }

        if (provider == AdProvider.UNITY && unityRewardLoaded && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing Unity reward ad");
            showUnityRewardAd(activity);
            return true;
        }

        if (provider == AdProvider.IRONSOURCE && isIronSourceRewardReady()
                && LifecycleUtils.isActivityAlive(activity)) {
            Log.d(TAG, "Showing ironSource reward ad");
            showIronSourceRewardAd(activity);
            return true;
        }

        Log.d(TAG, "Reward ad is not ready yet");
        preloadRewardAd(activity);
        return false;
    }

    /**
     * Readiness for the resolved reward network only. AppLovin also requires its unit to be
     * configured, since a destroyed or unconfigured instance cannot show.
     */
    public boolean isRewardAdReady() {
        AdProvider provider = getResolvedRewardProvider();
        if (provider == AdProvider.YANDEX) {
            return yandexRewardedAd != null;
        }
        if (provider == AdProvider.ADMOB) {
            return adMobRewardedAd != null;
        }
        if (provider == AdProvider.APPLOVIN) {
            return isAppLovinRewardConfigured()
                    && appLovinRewardedAd != null
                    && appLovinRewardedAd.isReady();
        }
        if (provider == AdProvider.UNITY) {
            return unityRewardLoaded;
        }
        if (provider == AdProvider.IRONSOURCE) {
            return isIronSourceRewardReady();
        }
        return false;
    }

    public void preloadRewardAd() {
        preloadRewardAd(getCurrentActivity());
    }

    /**
     * Other networks are cleared even when the provider is NONE or no activity is given, so
     * switching to NONE releases any loaded reward ads.
     */
    private void preloadRewardAd(Activity activity) {
        AdProvider provider = getResolvedRewardProvider();
        clearRewardAdsExcept(provider);

        if (provider == AdProvider.NONE || activity == null) {
            return;
        }

        if (provider == AdProvider.YANDEX) {
            preloadYandexRewardAd(activity);
        } else if (provider == AdProvider.ADMOB) {
            preloadAdMobRewardAd(activity);
        } else if (provider == AdProvider.APPLOVIN) {
            preloadAppLovinRewardAd(activity);
        } else if (provider == AdProvider.UNITY) {
            preloadUnityRewardAd(activity);
        } else if (provider == AdProvider.IRONSOURCE) {
            preloadIronSourceRewardAd(activity);
        }
    }

    /**
     * Checks that Yandex is still the reward provider before and after SDK init, since
     * configuration can change while init runs.
     */
    private void preloadYandexRewardAd(Activity activity) {
        if (!isActiveRewardProvider(AdProvider.YANDEX)) {
            return;
        }
        if (!isYandexRewardConfigured()) {
            Log.w(TAG, "Skipping Yandex reward preload because the ad unit is not configured");
            return;
        }
        initializeYandexSDK(activity, () -> {
            if (isActiveRewardProvider(AdProvider.YANDEX)) {
                initializeYandexRewardAds(activity.getApplicationContext());
            }
        });
    }

    /**
     * The loader is created once with the application context and reused. The actual request is
     * made by loadYandexRewardAd.
     */
    private void initializeYandexRewardAds(Context context) {
        if (!isActiveRewardProvider(AdProvider.YANDEX)) {
            return;
        }
        if (yandexRewardedAdLoader == null) {
            yandexRewardedAdLoader = new RewardedAdLoader(context.getApplicationContext());
        }
        loadYandexRewardAd();
    }

    /**
     * Nothing happens without a loader, with an ad already held, or with a request already out, so
     * at most one Yandex reward load runs at a time.
     */
    private void loadYandexRewardAd() {
        if (!isActiveRewardProvider(AdProvider.YANDEX) || !isYandexRewardConfigured()) {
            return;
        }
        if (yandexRewardedAdLoader == null || yandexRewardedAd != null || yandexRewardLoading) {
            return;
        }

        yandexRewardLoading = true;
        yandexRewardedAdLoader.loadAd(
                new com.yandex.mobile.ads.common.AdRequest.Builder(AppLAdUnit.INSTANCE.getYandexRewardAdUnitId()).build(),
                new RewardedAdLoadListener() {
                    @Override
                    public void onAdLoaded(com.yandex.mobile.ads.rewarded.RewardedAd ad) {
                        yandexRewardLoading = false;
                        // If the provider changed while loading, the new ad is dropped without
                        // being stored, and its listener is cleared.
                        if (!isActiveRewardProvider(AdProvider.YANDEX)) {
                            ad.setAdEventListener(null);
                            return;
                        }
                        yandexRewardRetryAttempt = 0;
                        yandexRewardedAd = ad;
                        Log.d(TAG, "Yandex reward ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull AdRequestError error) {
                        yandexRewardLoading = false;
                        if (!isActiveRewardProvider(AdProvider.YANDEX)) {
                            return;
                        }
                        yandexRewardRetryAttempt++;
                        Log.e(TAG, "Yandex reward ad failed to load with code "
                                + error.getCode() + ": " + error.getDescription());

                        // Retries call the loader directly after 2, 4 and 8 seconds for failures
                        // one to three. A fourth failure ends the chain.
                        if (yandexRewardRetryAttempt <= MAX_REWARD_LOAD_RETRY_ATTEMPTS) {
                            int delaySeconds = nextRetryDelay(yandexRewardRetryAttempt);
                            mainHandler.postDelayed(AppLAds.this::loadYandexRewardAd, delaySeconds * 1000L);
                        }
                    }
                });
    }

    /**
     * The event listener is attached at show time so its callbacks reach the pending reward
     * Runnables stored by showRewardAd.
     */
    private void showYandexRewardAd(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity) || yandexRewardedAd == null) {
            runPendingRewardFailed();
            return;
        }

        yandexRewardedAd.setAdEventListener(new RewardedAdEventListener() {
            @Override
            public void onAdShown() {
                Log.d(TAG, "Yandex reward ad shown");
            }

            @Override
            public void onAdFailedToShow(@NonNull AdError error) {
                Log.e(TAG, "Yandex reward ad failed to show: " + error);
                // The ad is released before reloading, because loadYandexRewardAd returns while
                // yandexRewardedAd is still set.
                clearYandexRewardAd();
                runPendingRewardFailed();
                if (isActiveRewardProvider(AdProvider.YANDEX)) {
                    loadYandexRewardAd();
                }
            }

            @Override
            public void onAdDismissed() {
                Log.d(TAG, "Yandex reward ad dismissed");
                clearYandexRewardAd();
                runPendingRewardDismissed();
                if (isActiveRewardProvider(AdProvider.YANDEX)) {
                    loadYandexRewardAd();
                }
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "Yandex reward ad clicked");
            }

            @Override
            public void onAdImpression(@Nullable ImpressionData impressionData) {
                Log.d(TAG, "Yandex reward ad impression");
            }

            // Runs the earned callback without clearing. onAdDismissed runs the dismissed callback
            // afterwards, so a rewarded view triggers both.
            @Override
            public void onRewarded(@NonNull Reward reward) {
                Log.d(TAG, "Yandex reward received: " + reward.getAmount() + " " + reward.getType());
                runPendingRewardEarned();
            }
        });
        yandexRewardedAd.show(activity);
    }

    /**
     * Waits for AdMob init before loading. If the manifest app id is missing, init drops this
     * callback and no load happens.
     */
    private void preloadAdMobRewardAd(Activity activity) {
        if (activity == null || !isActiveRewardProvider(AdProvider.ADMOB)) {
            return;
        }
        if (!isAdMobRewardConfigured()) {
            Log.w(TAG, "Skipping AdMob reward preload because the ad unit is not configured");
            return;
        }
        initializeAdMobSDK(activity, () -> {
            if (isActiveRewardProvider(AdProvider.ADMOB)) {
                loadAdMobRewardAd(activity);
            }
        });
    }

    private void loadAdMobRewardAd(Context context) {
        if (!isActiveRewardProvider(AdProvider.ADMOB) || !isAdMobRewardConfigured()) {
            return;
        }
        // A held ad or a request in flight stops a new request, so only one AdMob reward load runs
        // at a time.
        if (adMobRewardedAd != null || adMobRewardLoading) {
            return;
        }

        adMobRewardLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(context, AppLAdUnit.INSTANCE.getAdMobRewardAdUnitId(), adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        adMobRewardLoading = false;
                        if (!isActiveRewardProvider(AdProvider.ADMOB)) {
                            ad.setFullScreenContentCallback(null);
                            return;
                        }
                        adMobRewardRetryAttempt = 0;
                        adMobRewardedAd = ad;
                        Log.d(TAG, "AdMob reward ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        // The field is cleared on failure as well, so the guard above allows the
                        // next attempt.
                        adMobRewardedAd = null;
                        adMobRewardLoading = false;
                        if (!isActiveRewardProvider(AdProvider.ADMOB)) {
                            return;
                        }
                        adMobRewardRetryAttempt++;
                        Log.e(TAG, "AdMob reward ad failed to load with code "
                                + error.getCode() + ": " + error.getMessage());

                        if (adMobRewardRetryAttempt <= MAX_REWARD_LOAD_RETRY_ATTEMPTS) {
                            int delaySeconds = nextRetryDelay(adMobRewardRetryAttempt);
                            // Retries go through preload with whichever activity is current at
                            // that time, not the one from the original request; with none, the
                            // retry loads nothing.
                            mainHandler.postDelayed(
                                    () -> preloadAdMobRewardAd(getCurrentActivity()),
                                    delaySeconds * 1000L);
                        }
                    }
                });
    }

    /**
     * The full-screen callback is attached just before show. Dismissal runs the dismissed callback
     * even after a reward was earned, since both are separate events.
     */
    private void showAdMobRewardAd(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity) || adMobRewardedAd == null) {
            runPendingRewardFailed();
            return;
        }

        adMobRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "AdMob reward ad shown");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError error) {
                Log.e(TAG, "AdMob reward ad failed to show with code "
                        + error.getCode() + ": " + error.getMessage());
                // Cleared before preloading, because loadAdMobRewardAd returns while
                // adMobRewardedAd is non-null.
                clearAdMobRewardAd();
                runPendingRewardFailed();
                if (isActiveRewardProvider(AdProvider.ADMOB)) {
                    preloadAdMobRewardAd(activity);
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "AdMob reward ad dismissed");
                clearAdMobRewardAd();
                runPendingRewardDismissed();
                if (isActiveRewardProvider(AdProvider.ADMOB)) {
                    preloadAdMobRewardAd(activity);
                }
            }
        });
        // The reward listener given to show runs the earned callback. Closing the ad later
        // triggers onAdDismissedFullScreenContent.
        adMobRewardedAd.show(activity, rewardItem -> {
            Log.d(TAG, "AdMob reward received: " + rewardItem.getAmount() + " " + rewardItem.getType());
            runPendingRewardEarned();
        });
    }

    /**
     * Skips while an AppLovin reward ad is ready or loading. Without an instance,
     * initializeAppLovinRewardAds creates one and starts its first load.
     */
    private void preloadAppLovinRewardAd(Activity activity) {
        if (!isActiveRewardProvider(AdProvider.APPLOVIN)
                || (appLovinRewardedAd != null && (appLovinRewardedAd.isReady() || appLovinRewardedAd.isLoading()))) {
            return;
        }
        if (appLovinRewardedAd == null) {
            initializeAppLovinRewardAds(activity);
            return;
        }
        appLovinRewardedAd.loadAd();
    }

    /**
     * Goes through initializeUnitySDK on every call, so an offline device skips the load here even
     * when Unity is already initialized.
     */
    private void preloadUnityRewardAd(Activity activity) {
        if (!isActiveRewardProvider(AdProvider.UNITY)) {
            return;
        }
        if (!isUnityRewardConfigured()) {
            Log.w(TAG, "Skipping Unity reward preload because the ad unit is not configured");
            return;
        }
        initializeUnitySDK(activity, () -> {
            if (isActiveRewardProvider(AdProvider.UNITY)) {
                loadUnityRewardAd();
            }
        });
    }

    /**
     * Refuses while a placement is loaded, loading or on screen. Unity has no ad object to
     * compare, so these flags are the only record of its state.
     */
    private void loadUnityRewardAd() {
        if (!isActiveRewardProvider(AdProvider.UNITY)
                || !isUnityRewardConfigured()
                || unityRewardLoaded
                || unityRewardLoading
                || unityRewardShowing) {
            return;
        }

        unityRewardLoading = true;
        UnityAds.load(AppLAdUnit.INSTANCE.getUnityRewardAdUnitId(), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // Unity may call back off the main thread, so state changes are reposted. If the
                // provider changed meanwhile, the placement is marked not loaded.
                mainHandler.post(() -> {
                    unityRewardLoading = false;
                    if (!isActiveRewardProvider(AdProvider.UNITY)) {
                        unityRewardLoaded = false;
                        return;
                    }
                    unityRewardRetryAttempt = 0;
                    unityRewardLoaded = true;
                    Log.d(TAG, "Unity reward ad loaded: " + placementId);
                });
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId,
                                               UnityAds.UnityAdsLoadError error,
                                               String message) {
                mainHandler.post(() -> {
                    unityRewardLoading = false;
                    unityRewardLoaded = false;
                    if (!isActiveRewardProvider(AdProvider.UNITY)) {
                        return;
                    }

                    unityRewardRetryAttempt++;
                    String logMessage = "Unity reward ad failed to load with error " + error + ": " + message;
                    if (isUnityNetworkErrorMessage(message)) {
                        Log.w(TAG, logMessage);
                    } else {
                        Log.e(TAG, logMessage);
                    }
                    if (unityRewardRetryAttempt <= MAX_REWARD_LOAD_RETRY_ATTEMPTS) {
                        int delaySeconds = nextRetryDelay(unityRewardRetryAttempt);
                        // Retries through preloadUnityRewardAd with whichever activity is current
                        // when the delay ends.
                        mainHandler.postDelayed(
                                () -> preloadUnityRewardAd(getCurrentActivity()),
                                delaySeconds * 1000L);
                    }
                });
            }
        });
    }

    /**
     * Marks the placement as consumed before showing, so a second call cannot show it twice, and
     * sets showing to block preloads until the ad finishes.
     */
    private void showUnityRewardAd(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity) || !unityRewardLoaded) {
            runPendingRewardFailed();
            return;
        }

        unityRewardLoaded = false;
        unityRewardShowing = true;
        UnityAds.show(activity, AppLAdUnit.INSTANCE.getUnityRewardAdUnitId(), new UnityAdsShowOptions(),
                new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId,
                                                      UnityAds.UnityAdsShowError error,
                                                      String message) {
                        mainHandler.post(() -> {
                            unityRewardShowing = false;
                            Log.e(TAG, "Unity reward ad failed to show with error " + error + ": " + message);
                            runPendingRewardFailed();
                            if (isActiveRewardProvider(AdProvider.UNITY)) {
                                preloadUnityRewardAd(activity);
                            }
                        });
                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {
                        Log.d(TAG, "Unity reward ad shown: " + placementId);
                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {
                        Log.d(TAG, "Unity reward ad clicked: " + placementId);
                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId,
                                                       UnityAds.UnityAdsShowCompletionState state) {
                        mainHandler.post(() -> {
                            unityRewardShowing = false;
                            Log.d(TAG, "Unity reward ad completed with state " + state + ": " + placementId);
                            // Only a COMPLETED state grants the reward. The dismissed callback
                            // runs on every completion, so a finished view runs earned first and
                            // then dismissed.
                            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                                runPendingRewardEarned();
                            }
                            runPendingRewardDismissed();
                            if (isActiveRewardProvider(AdProvider.UNITY)) {
                                preloadUnityRewardAd(activity);
                            }
                        });
                    }
                });
    }

    /**
     * Waits for LevelPlay init, then creates the rewarded instance or reuses it.
     */
    private void preloadIronSourceRewardAd(Activity activity) {
        if (!isActiveRewardProvider(AdProvider.IRONSOURCE)) {
            return;
        }
        if (!isIronSourceRewardConfigured()) {
            Log.w(TAG, "Skipping ironSource reward preload because the ad unit is not configured");
            return;
        }
        initializeIronSourceSDK(activity, () -> {
            if (isActiveRewardProvider(AdProvider.IRONSOURCE)) {
                initializeIronSourceRewardAds();
            }
        });
    }

    /**
     * One LevelPlayRewardedAd is created per unit and kept; its listener is attached once when it
     * is created. Each call then asks for a load.
     */
    private void initializeIronSourceRewardAds() {
        if (!isActiveRewardProvider(AdProvider.IRONSOURCE)) {
            return;
        }

        if (ironSourceRewardedAd == null) {
            ironSourceRewardedAd = new LevelPlayRewardedAd(AppLAdUnit.INSTANCE.getIronSourceRewardAdUnitId());
            ironSourceRewardedAd.setListener(new LevelPlayRewardedAdListener() {
                @Override
                public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
                    // Readiness is read from isAdReady, so this only clears the loading flag and
                    // resets the retry count.
                    ironSourceRewardLoading = false;
                    if (!isActiveRewardProvider(AdProvider.IRONSOURCE)) {
                        return;
                    }
                    ironSourceRewardRetryAttempt = 0;
                    Log.d(TAG, "ironSource reward ad loaded from " + adInfo.getAdNetwork());
                }

                @Override
                public void onAdLoadFailed(LevelPlayAdError errorInfo) {
                    ironSourceRewardLoading = false;
                    if (!isActiveRewardProvider(AdProvider.IRONSOURCE)) {
                        return;
                    }
                    ironSourceRewardRetryAttempt++;
                    Log.e(TAG, "ironSource reward ad failed to load with code "
                            + errorInfo.getErrorCode() + ": " + errorInfo.getErrorMessage());
                    if (ironSourceRewardRetryAttempt <= MAX_REWARD_LOAD_RETRY_ATTEMPTS) {
                        int delaySeconds = nextRetryDelay(ironSourceRewardRetryAttempt);
                        mainHandler.postDelayed(
                                () -> preloadIronSourceRewardAd(getCurrentActivity()),
                                delaySeconds * 1000L);
                    }
                }

                @Override
                public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "ironSource reward ad displayed");
                }

                @Override
                public void onAdRewarded(@NonNull LevelPlayReward levelPlayReward,
                                         @NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "ironSource reward received: "
                            + levelPlayReward.getAmount() + " " + levelPlayReward.getName());
                    runPendingRewardEarned();
                }

                @Override
                public void onAdDisplayFailed(LevelPlayAdError errorInfo,
                                              @NonNull LevelPlayAdInfo adInfo) {
                    // A display failure also clears the loading flag, so the reload just below is
                    // not blocked.
                    ironSourceRewardLoading = false;
                    Log.e(TAG, "ironSource reward ad failed to display with code "
                            + errorInfo.getErrorCode() + ": " + errorInfo.getErrorMessage());
                    runPendingRewardFailed();
                    if (isActiveRewardProvider(AdProvider.IRONSOURCE)) {
                        loadIronSourceRewardAd();
                    }
                }

                @Override
                public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "ironSource reward ad clicked");
                }

                @Override
                public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "ironSource reward ad closed");
                    runPendingRewardDismissed();
                    if (isActiveRewardProvider(AdProvider.IRONSOURCE)) {
                        loadIronSourceRewardAd();
                    }
                }
            });
        }

        loadIronSourceRewardAd();
    }

    /**
     * An ad that is already loaded, or a request in flight, stops a new load.
     */
    private void loadIronSourceRewardAd() {
        if (!isActiveRewardProvider(AdProvider.IRONSOURCE)
                || !isIronSourceRewardConfigured()
                || ironSourceRewardedAd == null
                || ironSourceRewardedAd.isAdReady()
                || ironSourceRewardLoading) {
            return;
        }

        ironSourceRewardLoading = true;
        ironSourceRewardedAd.loadAd();
    }

    private boolean isIronSourceRewardReady() {
        return ironSourceRewardedAd != null && ironSourceRewardedAd.isAdReady();
    }

    /**
     * Fails straight to the pending failed callback when the activity is gone or no ad is ready.
     * Otherwise the listener's display events drive the callbacks.
     */
    private void showIronSourceRewardAd(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity) || !isIronSourceRewardReady()) {
            runPendingRewardFailed();
            return;
        }
        ironSourceRewardedAd.showAd(activity);
    }

    /**
     * Creates the Yandex loader once with the application context and starts a load. It is reached
     * only from the SDK init callback in preloadYandexInterstitial.
     */
    private void initializeYandexInterstitialAds(Activity activity) {
        if (!isActiveInterstitialProvider(AdProvider.YANDEX)) {
            return;
        }

        if (!isYandexInterstitialConfigured()) {
            Log.w(TAG, "Skipping Yandex interstitial initialization because the ad unit is not configured");
            return;
        }

        if (yandexInterstitialAdLoader == null) {
            yandexInterstitialAdLoader = new InterstitialAdLoader(activity.getApplicationContext());
        }
        loadYandexInterstitialAd();
    }

    /**
     * The MaxInterstitialAd is created once, with the activity current at that time, and reused.
     * Its listener drives the completion callback, the frequency bookkeeping and reloads.
     */
    private void initializeAppLovinInterstitialAds(Activity activity) {
        if (!isActiveInterstitialProvider(AdProvider.APPLOVIN)) {
            return;
        }

        if (appLovinInterstitialAd == null) {
            appLovinInterstitialAd = new MaxInterstitialAd(
                    AppLAdUnit.INSTANCE.getInterstitialAdUnitId(),
                    activity);

            appLovinInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    appLovinInterstitialLoading = false;
                    if (!isActiveInterstitialProvider(AdProvider.APPLOVIN)) {
                        return;
                    }
                    appLovinInterstitialRetryAttempt = 0;
                    Log.d(TAG, "AppLovin interstitial ad loaded from " + ad.getNetworkName());
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    Log.d(TAG, "AppLovin interstitial ad displayed");
                    // The display event, not the show call, records the show time, resets the
                    // action count and draws the next cooldown.
                    onInterstitialActuallyShown();
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    Log.d(TAG, "AppLovin interstitial ad hidden");
                    runPendingInterstitialCompletion();
                    if (isActiveInterstitialProvider(AdProvider.APPLOVIN)) {
                        loadAppLovinInterstitialAd();
                    }
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    Log.d(TAG, "AppLovin interstitial ad clicked");
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    appLovinInterstitialLoading = false;
                    if (!isActiveInterstitialProvider(AdProvider.APPLOVIN)) {
                        return;
                    }
                    appLovinInterstitialRetryAttempt++;
                    Log.e(TAG, "AppLovin interstitial ad failed to load with code "
                            + error.getCode() + ": " + error.getMessage());
                    if (appLovinInterstitialRetryAttempt <= MAX_APPLOVIN_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
                        int delaySeconds = nextRetryDelay(appLovinInterstitialRetryAttempt);
                        // The retry goes through preloadAppLovinInterstitial, which re-checks the
                        // provider and configuration before loading.
                        mainHandler.postDelayed(AppLAds.this::preloadAppLovinInterstitial, delaySeconds * 1000L);
                    }
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    // A display failure also clears the loading flag, so the reload below is not
                    // blocked, and the caller's completion runs.
                    appLovinInterstitialLoading = false;
                    Log.e(TAG, "AppLovin interstitial ad failed to display with code "
                            + error.getCode() + ": " + error.getMessage());
                    runPendingInterstitialCompletion();
                    if (isActiveInterstitialProvider(AdProvider.APPLOVIN)) {
                        loadAppLovinInterstitialAd();
                    }
                }
            });
        }

        loadAppLovinInterstitialAd();
    }

    /**
     * Waits for AdMob init and then loads with the given activity, provided AdMob is still the
     * interstitial provider.
     */
    private void initializeAdMobInterstitialAds(Activity activity) {
        if (!isActiveInterstitialProvider(AdProvider.ADMOB)) {
            return;
        }

        initializeAdMobSDK(activity, () -> {
            if (isActiveInterstitialProvider(AdProvider.ADMOB)) {
                loadAdMobInterstitialAd(activity);
            }
        });
    }

    /**
     * Creates the AppLovin reward instance for the configured unit, sets its listener and starts
     * the first load. An unconfigured unit leaves appLovinRewardedAd null.
     */
    private void initializeAppLovinRewardAds(Activity activity) {
        if (!isActiveRewardProvider(AdProvider.APPLOVIN)) {
            return;
        }

        String rewardAdUnitId = AppLAdUnit.INSTANCE.getRewardAdUnitId();
        if (!isAdUnitConfigured(rewardAdUnitId)) {
            Log.w(TAG, "Skipping AppLovin reward initialization because the ad unit is not configured");
            appLovinRewardedAd = null;
            return;
        }

        appLovinRewardedAd = MaxRewardedAd.getInstance(rewardAdUnitId, activity);

        appLovinRewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                if (!isActiveRewardProvider(AdProvider.APPLOVIN)) {
                    return;
                }
                appLovinRewardRetryAttempt = 0;
                Log.d(TAG, "Reward ad loaded from " + ad.getNetworkName());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.d(TAG, "Reward ad displayed");
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Log.d(TAG, "Reward ad hidden");
                if (pendingRewardDismissed != null) {
                    pendingRewardDismissed.run();
                }
                clearRewardCallbacks();
                if (isActiveRewardProvider(AdProvider.APPLOVIN)) {
                    appLovinRewardedAd.loadAd();
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Log.d(TAG, "Reward ad clicked");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (!isActiveRewardProvider(AdProvider.APPLOVIN)) {
                    return;
                }
                appLovinRewardRetryAttempt++;
                int delaySeconds = nextRetryDelay(appLovinRewardRetryAttempt);
                Log.e(TAG, "Reward ad failed to load with code " + error.getCode()
                        + ": " + error.getMessage() + " - retrying in " + delaySeconds + "s");

                if (appLovinRewardRetryAttempt <= MAX_REWARD_LOAD_RETRY_ATTEMPTS) {
                    // appLovinRewardedAd is checked again because clearRewardAdsExcept may destroy it
                    // and set it to null during the delay.
                    mainHandler.postDelayed(() -> {
                        if (appLovinRewardedAd != null && isActiveRewardProvider(AdProvider.APPLOVIN)) {
                            appLovinRewardedAd.loadAd();
                        }
                    }, delaySeconds * 1000L);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.e(TAG, "Reward ad failed to display with code "
                        + error.getCode() + ": " + error.getMessage());
                if (pendingRewardFailed != null) {
                    pendingRewardFailed.run();
                }
                clearRewardCallbacks();
                if (isActiveRewardProvider(AdProvider.APPLOVIN)) {
                    appLovinRewardedAd.loadAd();
                }
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                Log.d(TAG, "Reward received: " + reward.getAmount() + " " + reward.getLabel());
                if (pendingRewardEarned != null) {
                    pendingRewardEarned.run();
                }
            }
        });

        appLovinRewardedAd.loadAd();
    }

    /**
     * Reposts to the main thread. It reuses the existing ad object, or builds one from the current
     * activity when none exists.
     */
    private void preloadAppLovinInterstitial() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::preloadAppLovinInterstitial);
            return;
        }

        if (!isActiveInterstitialProvider(AdProvider.APPLOVIN)) {
            return;
        }

        if (!isAppLovinInterstitialConfigured()) {
            Log.w(TAG, "Skipping AppLovin interstitial preload because INTERSTITIAL_AD_UNIT_ID is not configured");
            return;
        }

        if (appLovinInterstitialAd != null) {
            loadAppLovinInterstitialAd();
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity != null) {
            initializeAppLovinInterstitialAds(activity);
        }
    }

    /**
     * isReady counts as loaded, so a ready ad or a load in flight stops a new request.
     */
    private void loadAppLovinInterstitialAd() {
        if (!isActiveInterstitialProvider(AdProvider.APPLOVIN)
                || !isAppLovinInterstitialConfigured()
                || appLovinInterstitialAd == null
                || isAppLovinInterstitialReady()
                || appLovinInterstitialLoading) {
            return;
        }

        appLovinInterstitialLoading = true;
        appLovinInterstitialAd.loadAd();
    }

    private boolean isAppLovinInterstitialReady() {
        return appLovinInterstitialAd != null && appLovinInterstitialAd.isReady();
    }

    /**
     * When the ad is not ready, a load is started and the caller's completion runs at once instead
     * of waiting.
     */
    private void showAppLovinInterstitial() {
        if (!isAppLovinInterstitialReady()) {
            preloadAppLovinInterstitial();
            runPendingInterstitialCompletion();
            return;
        }
        appLovinInterstitialAd.showAd();
    }

    /**
     * Reposts to the main thread and loads through the AdMob init queue with the current activity.
     * Without an activity nothing starts.
     */
    private void preloadAdMobInterstitial() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::preloadAdMobInterstitial);
            return;
        }

        if (!isActiveInterstitialProvider(AdProvider.ADMOB)) {
            return;
        }

        if (!isAdMobInterstitialConfigured()) {
            Log.w(TAG, "Skipping AdMob interstitial preload because ADMOB_INTERSTITIAL_AD_UNIT_ID is not configured");
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity != null) {
            initializeAdMobSDK(activity, () -> {
                if (isActiveInterstitialProvider(AdProvider.ADMOB)) {
                    loadAdMobInterstitialAd(activity);
                }
            });
        }
    }

    /**
     * A held ad or a request in flight stops a new load. The loaded ad is kept only if AdMob is
     * still the provider when it arrives.
     */
    private void loadAdMobInterstitialAd(Context context) {
        if (!isActiveInterstitialProvider(AdProvider.ADMOB)
                || !isAdMobInterstitialConfigured()
                || adMobInterstitialAd != null
                || adMobInterstitialLoading) {
            return;
        }

        adMobInterstitialLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, AppLAdUnit.INSTANCE.getAdMobInterstitialAdUnitId(), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        adMobInterstitialLoading = false;
                        if (!isActiveInterstitialProvider(AdProvider.ADMOB)) {
                            return;
                        }
                        adMobInterstitialRetryAttempt = 0;
                        adMobInterstitialAd = ad;
                        Log.d(TAG, "AdMob interstitial ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        // The field is cleared on failure as well, so the guard above lets the
                        // retry through.
                        adMobInterstitialAd = null;
                        adMobInterstitialLoading = false;
                        if (!isActiveInterstitialProvider(AdProvider.ADMOB)) {
                            return;
                        }
                        adMobInterstitialRetryAttempt++;
                        Log.e(TAG, "AdMob interstitial ad failed to load with code "
                                + error.getCode() + ": " + error.getMessage());
                        if (adMobInterstitialRetryAttempt <= MAX_ADMOB_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
                            int delaySeconds = nextRetryDelay(adMobInterstitialRetryAttempt);
                            mainHandler.postDelayed(
                                    AppLAds.this::preloadAdMobInterstitial,
                                    delaySeconds * 1000L);
                        }
                    }
                });
    }

    /**
     * Each guard that fails still runs the pending completion, so the caller is never left
     * waiting.
     */
    private void showAdMobInterstitial(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity)) {
            runPendingInterstitialCompletion();
            return;
        }
        if (adMobInterstitialAd == null) {
            preloadAdMobInterstitial();
            runPendingInterstitialCompletion();
            return;
        }

        adMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "AdMob interstitial ad shown");
                onInterstitialActuallyShown();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError error) {
                Log.e(TAG, "AdMob interstitial ad failed to show with code "
                        + error.getCode() + ": " + error.getMessage());
                clearAdMobInterstitialAd();
                runPendingInterstitialCompletion();
                if (isActiveInterstitialProvider(AdProvider.ADMOB)) {
                    preloadAdMobInterstitial();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "AdMob interstitial ad dismissed");
                // The ad is cleared before preloading, because loadAdMobInterstitialAd returns
                // while adMobInterstitialAd is non-null.
                clearAdMobInterstitialAd();
                runPendingInterstitialCompletion();
                if (isActiveInterstitialProvider(AdProvider.ADMOB)) {
                    preloadAdMobInterstitial();
                }
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "AdMob interstitial ad clicked");
            }

            @Override
            public void onAdImpression() {
                Log.d(TAG, "AdMob interstitial ad impression");
            }
        });
        adMobInterstitialAd.show(activity);
    }

    /**
     * Reposts to the main thread and initializes LevelPlay with the current activity before
     * creating or reusing the interstitial instance.
     */
    private void preloadIronSourceInterstitial() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::preloadIronSourceInterstitial);
            return;
        }

        if (!isActiveInterstitialProvider(AdProvider.IRONSOURCE)) {
            return;
        }

        if (!isIronSourceInterstitialConfigured()) {
            Log.w(TAG, "Skipping ironSource interstitial preload because the ad unit is not configured");
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity != null) {
            initializeIronSourceSDK(activity, () -> {
                if (isActiveInterstitialProvider(AdProvider.IRONSOURCE)) {
                    initializeIronSourceInterstitialAds();
                }
            });
        }
    }

    /**
     * The LevelPlayInterstitialAd is created once per unit and kept. Its listener is attached only
     * when it is created.
     */
    private void initializeIronSourceInterstitialAds() {
        if (!isActiveInterstitialProvider(AdProvider.IRONSOURCE)) {
            return;
        }

        if (!isIronSourceInterstitialConfigured()) {
            Log.w(TAG, "Skipping ironSource interstitial initialization because the ad unit is not configured");
            return;
        }

        if (ironSourceInterstitialAd == null) {
            ironSourceInterstitialAd = new LevelPlayInterstitialAd(
                    AppLAdUnit.INSTANCE.getIronSourceInterstitialAdUnitId());
            ironSourceInterstitialAd.setListener(new LevelPlayInterstitialAdListener() {
                @Override
                public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
                    ironSourceInterstitialLoading = false;
                    if (!isActiveInterstitialProvider(AdProvider.IRONSOURCE)) {
                        return;
                    }
                    ironSourceInterstitialRetryAttempt = 0;
                    Log.d(TAG, "ironSource interstitial ad loaded from " + adInfo.getAdNetwork());
                }

                @Override
                public void onAdLoadFailed(LevelPlayAdError errorInfo) {
                    ironSourceInterstitialLoading = false;
                    if (!isActiveInterstitialProvider(AdProvider.IRONSOURCE)) {
                        return;
                    }
                    ironSourceInterstitialRetryAttempt++;
                    Log.e(TAG, "ironSource interstitial ad failed to load with code "
                            + errorInfo.getErrorCode() + ": " + errorInfo.getErrorMessage());
                    if (ironSourceInterstitialRetryAttempt <= MAX_IRONSOURCE_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
                        int delaySeconds = nextRetryDelay(ironSourceInterstitialRetryAttempt);
                        mainHandler.postDelayed(
                                AppLAds.this::preloadIronSourceInterstitial,
                                delaySeconds * 1000L);
                    }
                }

                @Override
                public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "ironSource interstitial ad displayed");
                    // Display, not the show request, starts the cooldown and resets the action
                    // count.
                    onInterstitialActuallyShown();
                }

                @Override
                public void onAdDisplayFailed(LevelPlayAdError errorInfo,
                                              @NonNull LevelPlayAdInfo adInfo) {
                    ironSourceInterstitialLoading = false;
                    Log.e(TAG, "ironSource interstitial ad failed to display with code "
                            + errorInfo.getErrorCode() + ": " + errorInfo.getErrorMessage());
                    runPendingInterstitialCompletion();
                    if (isActiveInterstitialProvider(AdProvider.IRONSOURCE)) {
                        loadIronSourceInterstitialAd();
                    }
                }

                @Override
                public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "ironSource interstitial ad clicked");
                }

                @Override
                public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "ironSource interstitial ad closed");
                    runPendingInterstitialCompletion();
                    if (isActiveInterstitialProvider(AdProvider.IRONSOURCE)) {
                        loadIronSourceInterstitialAd();
                    }
                }
            });
        }

        loadIronSourceInterstitialAd();
    }

    /**
     * Readiness comes from isAdReady, so an ad already loaded, or a request in flight, stops a new
     * load.
     */
    private void loadIronSourceInterstitialAd() {
        if (!isActiveInterstitialProvider(AdProvider.IRONSOURCE)
                || !isIronSourceInterstitialConfigured()
                || ironSourceInterstitialAd == null
                || ironSourceInterstitialAd.isAdReady()
                || ironSourceInterstitialLoading) {
            return;
        }

        ironSourceInterstitialLoading = true;
        ironSourceInterstitialAd.loadAd();
    }

    private boolean isIronSourceInterstitialReady() {
        return ironSourceInterstitialAd != null && ironSourceInterstitialAd.isAdReady();
    }

    /**
     * A dead activity or missing ad runs the completion at once. A not-ready ad also triggers a
     * preload for the next attempt.
     */
    private void showIronSourceInterstitial(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity)) {
            runPendingInterstitialCompletion();
            return;
        }
        if (!isIronSourceInterstitialReady()) {
            preloadIronSourceInterstitial();
            runPendingInterstitialCompletion();
            return;
        }
        ironSourceInterstitialAd.showAd(activity);
    }

    /**
     * Works in two phases: when the SDK is not ready, it initializes Unity with a callback that
     * re-enters this method, and once initialized it loads. It refuses while an ad is loaded,
     * loading or showing.
     */
    private void preloadUnityInterstitial() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::preloadUnityInterstitial);
            return;
        }

        if (!isActiveInterstitialProvider(AdProvider.UNITY)
                || !isUnityAdsConfigured()
                || unityInterstitialLoaded
                || unityInterstitialLoading
                || unityInterstitialShowing) {
            return;
        }

        if (!unityInitialized) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                // Checked here as well because initializeUnitySDK would otherwise return silently
                // and drop the re-entry callback while offline.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Log.w(TAG, "Skipping Unity interstitial preload because Android reports no active network");
                    return;
                }
                initializeUnitySDK(activity, () -> {
                    if (isActiveInterstitialProvider(AdProvider.UNITY)) {
                        preloadUnityInterstitial();
                    }
                });
            }
            return;
        }

        loadUnityInterstitialAd();
    }

    private void loadUnityInterstitialAd() {
        if (!isActiveInterstitialProvider(AdProvider.UNITY)
                || !isUnityAdsConfigured()
                || unityInterstitialLoaded
                || unityInterstitialLoading) {
            return;
        }

        // Loads are skipped when the network check fails for the current activity, and nothing is
        // rescheduled.
        if (!NetworkUtils.isNetworkAvailable(getCurrentActivity())) {
            Log.w(TAG, "Skipping Unity interstitial load because Android reports no active network");
            return;
        }

        unityInterstitialLoading = true;
        UnityAds.load(AppLAdUnit.INSTANCE.getUnityInterstitialAdUnitId(), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // Reposted to the main thread before the flags change. A placement that arrives
                // after a provider switch is marked not loaded.
                mainHandler.post(() -> {
                    unityInterstitialLoading = false;
                    if (!isActiveInterstitialProvider(AdProvider.UNITY)) {
                        unityInterstitialLoaded = false;
                        return;
                    }
                    unityInterstitialRetryAttempt = 0;
                    unityInterstitialLoaded = true;
                    Log.d(TAG, "Unity interstitial ad loaded: " + placementId);
                });
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId,
                                               UnityAds.UnityAdsLoadError error,
                                               String message) {
                mainHandler.post(() -> {
                    unityInterstitialLoading = false;
                    unityInterstitialLoaded = false;
                    if (!isActiveInterstitialProvider(AdProvider.UNITY)) {
                        return;
                    }

                    unityInterstitialRetryAttempt++;
                    String logMessage = "Unity interstitial ad failed to load with error "
                            + error + ": " + message;
                    if (isUnityNetworkErrorMessage(message)) {
                        Log.w(TAG, logMessage);
                    } else {
                        Log.e(TAG, logMessage);
                    }
                    if (unityInterstitialRetryAttempt <= MAX_UNITY_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
                        int delaySeconds = nextRetryDelay(unityInterstitialRetryAttempt);
                        mainHandler.postDelayed(
                                AppLAds.this::preloadUnityInterstitial,
                                delaySeconds * 1000L);
                    }
                });
            }
        });
    }

    /**
     * Loads only when a loader exists, no ad is held and no request is out. The unit is re-checked
     * here because a retry can arrive after the configuration changed.
     */
    private void loadYandexInterstitialAd() {
        if (!isActiveInterstitialProvider(AdProvider.YANDEX)) {
            return;
        }
        if (yandexInterstitialAdLoader == null || yandexInterstitialAd != null || yandexInterstitialLoading) {
            return;
        }

        String adUnitId = AppLAdUnit.INSTANCE.getYandexInterstitialAdUnitId();
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, "Skipping Yandex interstitial load because the ad unit is not configured");
            return;
        }

        yandexInterstitialLoading = true;
        com.yandex.mobile.ads.common.AdRequest adRequest =
                new com.yandex.mobile.ads.common.AdRequest.Builder(adUnitId).build();
        yandexInterstitialAdLoader.loadAd(adRequest, new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull com.yandex.mobile.ads.interstitial.InterstitialAd ad) {
                yandexInterstitialLoading = false;
                if (!isActiveInterstitialProvider(AdProvider.YANDEX)) {
                    ad.setAdEventListener(null);
                    return;
                }
                yandexInterstitialRetryAttempt = 0;
                yandexInterstitialAd = ad;
                Log.d(TAG, "Yandex interstitial ad loaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError error) {
                yandexInterstitialLoading = false;
                if (!isActiveInterstitialProvider(AdProvider.YANDEX)) {
                    return;
                }
                yandexInterstitialRetryAttempt++;
                Log.e(TAG, "Yandex interstitial ad failed to load with code "
                        + error.getCode() + ": " + error.getDescription());

                if (yandexInterstitialRetryAttempt <= MAX_YANDEX_INTERSTITIAL_LOAD_RETRY_ATTEMPTS) {
                    int delaySeconds = nextRetryDelay(yandexInterstitialRetryAttempt);
                    // Retries call this method directly, since the loader already exists, after 2,
                    // 4 and 8 seconds for failures one to three.
                    mainHandler.postDelayed(AppLAds.this::loadYandexInterstitialAd, delaySeconds * 1000L);
                }
            }
        });
    }

    /**
     * Each early exit still runs the pending completion. A missing ad also starts a load for the
     * next attempt.
     */
    private void showYandexInterstitial(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity)) {
            runPendingInterstitialCompletion();
            return;
        }
        if (yandexInterstitialAd == null) {
            loadYandexInterstitialAd();
            runPendingInterstitialCompletion();
            return;
        }

        yandexInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdShown() {
                Log.d(TAG, "Yandex interstitial ad shown");
                // Display of the ad, not the show request, updates the frequency state.
                onInterstitialActuallyShown();
            }

            @Override
            public void onAdFailedToShow(@NonNull AdError error) {
                Log.e(TAG, "Yandex interstitial ad failed to show: " + error);
                destroyYandexInterstitialAd();
                runPendingInterstitialCompletion();
                if (isActiveInterstitialProvider(AdProvider.YANDEX)) {
                    loadYandexInterstitialAd();
                }
            }

            @Override
            public void onAdDismissed() {
                Log.d(TAG, "Yandex interstitial ad dismissed");
                // Released before reloading because loadYandexInterstitialAd returns while
                // yandexInterstitialAd is non-null.
                destroyYandexInterstitialAd();
                runPendingInterstitialCompletion();
                if (isActiveInterstitialProvider(AdProvider.YANDEX)) {
                    loadYandexInterstitialAd();
                }
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "Yandex interstitial ad clicked");
            }

            @Override
            public void onAdImpression(@Nullable ImpressionData impressionData) {
                Log.d(TAG, "Yandex interstitial ad impression");
            }
        });
        yandexInterstitialAd.show(activity);
    }

    /**
     * Clears loaded and sets showing before the show, so the same placement cannot be shown twice
     * and preloads wait until it finishes.
     */
    private void showUnityInterstitial(Activity activity) {
        if (!LifecycleUtils.isActivityAlive(activity)) {
            runPendingInterstitialCompletion();
            return;
        }
        if (!unityInterstitialLoaded) {
            preloadUnityInterstitial();
            runPendingInterstitialCompletion();
            return;
        }

        unityInterstitialLoaded = false;
        unityInterstitialShowing = true;
        UnityAds.show(activity, AppLAdUnit.INSTANCE.getUnityInterstitialAdUnitId(), new UnityAdsShowOptions(),
                new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId,
                                                      UnityAds.UnityAdsShowError error,
                                                      String message) {
                        mainHandler.post(() -> {
                            unityInterstitialShowing = false;
                            Log.e(TAG, "Unity interstitial ad failed to show with error "
                                    + error + ": " + message);
                            runPendingInterstitialCompletion();
                            if (isActiveInterstitialProvider(AdProvider.UNITY)) {
                                preloadUnityInterstitial();
                            }
                        });
                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {
                        Log.d(TAG, "Unity interstitial ad shown: " + placementId);
                        // Unity reports the start of display here, so the cooldown begins when the
                        // ad appears rather than when it closes.
                        onInterstitialActuallyShown();
                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {
                        Log.d(TAG, "Unity interstitial ad clicked: " + placementId);
                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId,
                                                       UnityAds.UnityAdsShowCompletionState state) {
                        mainHandler.post(() -> {
                            unityInterstitialShowing = false;
                            Log.d(TAG, "Unity interstitial ad completed with state "
                                    + state + ": " + placementId);
                            // Completion runs for every finished state, skipped or watched, and
                            // then the next placement is preloaded.
                            runPendingInterstitialCompletion();
                            if (isActiveInterstitialProvider(AdProvider.UNITY)) {
                                preloadUnityInterstitial();
                            }
                        });
                    }
                });
    }

    /**
     * Detaches the listener before dropping the ad, so a released ad cannot fire callbacks into
     * the current pending state.
     */
    private void destroyYandexInterstitialAd() {
        if (yandexInterstitialAd != null) {
            yandexInterstitialAd.setAdEventListener(null);
            yandexInterstitialAd = null;
        }
    }

    private void clearAdMobInterstitialAd() {
        if (adMobInterstitialAd != null) {
            adMobInterstitialAd.setFullScreenContentCallback(null);
            adMobInterstitialAd = null;
        }
    }

    private void clearYandexRewardAd() {
        if (yandexRewardedAd != null) {
            yandexRewardedAd.setAdEventListener(null);
            yandexRewardedAd = null;
        }
    }

    private void clearAdMobRewardAd() {
        if (adMobRewardedAd != null) {
            adMobRewardedAd.setFullScreenContentCallback(null);
            adMobRewardedAd = null;
        }
    }

    /**
     * Null when no activity was registered, when clearCurrentActivity ran, or when the weakly held
     * activity has been collected.
     */
    private Activity getCurrentActivity() {
        return currentActivityReference == null ? null : currentActivityReference.get();
    }

    /**
     * Raw parsed settings; AUTO is returned as is. The getResolved variants below turn AUTO into a
     * concrete network.
     */
    private AdProvider getBannerProvider() {
        return parseProvider(AppLAdUnit.INSTANCE.getBannerProvider());
    }

    private AdProvider getMrecProvider() {
        return parseProvider(AppLAdUnit.INSTANCE.getMrecProvider());
    }

    private AdProvider getInterstitialProvider() {
        return parseProvider(AppLAdUnit.INSTANCE.getInterstitialProvider());
    }

    private AdProvider getAppOpenProvider() {
        return parseProvider(AppLAdUnit.INSTANCE.getAppOpenProvider());
    }

    private AdProvider getRewardProvider() {
        return parseProvider(AppLAdUnit.INSTANCE.getRewardProvider());
    }

    /**
     * Same comparison as isActiveInterstitialProvider, against the resolved interstitial network.
     */
    @SuppressWarnings("unused")
    private boolean isInterstitialProviderAllowed(AdProvider provider) {
        return getResolvedInterstitialProvider() == provider;
    }

    /**
     * Resolves AUTO through the configured-unit order. Other values, NONE included, pass through
     * unchanged.
     */
    private AdProvider getResolvedBannerProvider() {
        AdProvider provider = getBannerProvider();
        return provider == AdProvider.AUTO ? getAutoBannerProvider() : provider;
    }

    private AdProvider getResolvedMrecProvider() {
        AdProvider provider = getMrecProvider();
        return provider == AdProvider.AUTO ? getAutoMrecProvider() : provider;
    }

    private AdProvider getResolvedInterstitialProvider() {
        AdProvider provider = getInterstitialProvider();
        return provider == AdProvider.AUTO ? getAutoInterstitialProvider() : provider;
    }

    private AdProvider getResolvedRewardProvider() {
        AdProvider provider = getRewardProvider();
        return provider == AdProvider.AUTO ? getAutoRewardProvider() : provider;
    }

    /**
     * Returns the first network whose banner unit is configured: Yandex, AdMob, AppLovin, Unity,
     * then ironSource. Unity and ironSource also require their app-level id or key.
     */
    private AdProvider getAutoBannerProvider() {
        if (isYandexBannerConfigured()) {
            return AdProvider.YANDEX;
        }
        if (isAdMobBannerConfigured()) {
            return AdProvider.ADMOB;
        }
        if (isAppLovinBannerConfigured()) {
            return AdProvider.APPLOVIN;
        }
        if (isUnityBannerConfigured()) {
            return AdProvider.UNITY;
        }
        if (isIronSourceBannerConfigured()) {
            return AdProvider.IRONSOURCE;
        }
        return AdProvider.NONE;
    }

    private AdProvider getAutoMrecProvider() {
        if (isYandexMrecConfigured()) {
            return AdProvider.YANDEX;
        }
        if (isAdMobMrecConfigured()) {
            return AdProvider.ADMOB;
        }
        if (isAppLovinMrecConfigured()) {
            return AdProvider.APPLOVIN;
        }
        if (isUnityMrecConfigured()) {
            return AdProvider.UNITY;
        }
        if (isIronSourceMrecConfigured()) {
            return AdProvider.IRONSOURCE;
        }
        return AdProvider.NONE;
    }

    /**
     * The interstitial order differs from banners: AppLovin is tried before AdMob. With none
     * configured, NONE disables interstitials.
     */
    private AdProvider getAutoInterstitialProvider() {
        if (isYandexInterstitialConfigured()) {
            return AdProvider.YANDEX;
        }
        if (isAppLovinInterstitialConfigured()) {
            return AdProvider.APPLOVIN;
        }
        if (isAdMobInterstitialConfigured()) {
            return AdProvider.ADMOB;
        }
        if (isUnityInterstitialConfigured()) {
            return AdProvider.UNITY;
        }
        if (isIronSourceInterstitialConfigured()) {
            return AdProvider.IRONSOURCE;
        }
        return AdProvider.NONE;
    }

    /**
     * Rewarded ads put AppLovin first, then Yandex, AdMob, Unity and ironSource.
     */
    private AdProvider getAutoRewardProvider() {
        if (isAppLovinRewardConfigured()) {
            return AdProvider.APPLOVIN;
        }
        if (isYandexRewardConfigured()) {
            return AdProvider.YANDEX;
        }
        if (isAdMobRewardConfigured()) {
            return AdProvider.ADMOB;
        }
        if (isUnityRewardConfigured()) {
            return AdProvider.UNITY;
        }
        if (isIronSourceRewardConfigured()) {
            return AdProvider.IRONSOURCE;
        }
        return AdProvider.NONE;
    }

    /**
     * Used by deferred banner and MREC loads to skip themselves when configuration has since moved
     * the slot to another network.
     */
    private boolean isBannerProviderStillSelected(AdProvider expectedProvider, boolean mrec) {
        AdProvider selectedProvider = mrec ? getResolvedMrecProvider() : getResolvedBannerProvider();
        return selectedProvider == expectedProvider;
    }

    private boolean isActiveInterstitialProvider(AdProvider expectedProvider) {
        return getResolvedInterstitialProvider() == expectedProvider;
    }

    private boolean isActiveRewardProvider(AdProvider expectedProvider) {
        return getResolvedRewardProvider() == expectedProvider;
    }

    /**
     * Releases state for every network except the active one. Unity only has its flags reset,
     * since it has no ad object. The ironSource instance is dropped, so the next preload builds a
     * new one with a new listener.
     */
    private void clearInterstitialAdsExcept(AdProvider activeProvider) {
        if (activeProvider != AdProvider.YANDEX) {
            destroyYandexInterstitialAd();
            yandexInterstitialLoading = false;
        }
        if (activeProvider != AdProvider.UNITY) {
            unityInterstitialLoaded = false;
            unityInterstitialLoading = false;
            unityInterstitialShowing = false;
        }
        if (activeProvider != AdProvider.APPLOVIN) {
            if (appLovinInterstitialAd != null) {
                appLovinInterstitialAd.destroy();
                appLovinInterstitialAd = null;
            }
            appLovinInterstitialLoading = false;
        }
        if (activeProvider != AdProvider.ADMOB) {
            clearAdMobInterstitialAd();
            adMobInterstitialLoading = false;
        }
        if (activeProvider != AdProvider.IRONSOURCE) {
            ironSourceInterstitialAd = null;
            ironSourceInterstitialLoading = false;
        }
    }

    /**
     * Mirrors the interstitial cleanup for rewarded ads. Only AppLovin has its ad explicitly
     * destroyed before the field is nulled.
     */
    private void clearRewardAdsExcept(AdProvider activeProvider) {
        if (activeProvider != AdProvider.YANDEX) {
            clearYandexRewardAd();
            yandexRewardLoading = false;
        }
        if (activeProvider != AdProvider.ADMOB) {
            clearAdMobRewardAd();
            adMobRewardLoading = false;
        }
        if (activeProvider != AdProvider.APPLOVIN) {
            if (appLovinRewardedAd != null) {
                appLovinRewardedAd.destroy();
                appLovinRewardedAd = null;
            }
        }
        if (activeProvider != AdProvider.UNITY) {
            unityRewardLoaded = false;
            unityRewardLoading = false;
            unityRewardShowing = false;
        }
        if (activeProvider != AdProvider.IRONSOURCE) {
            ironSourceRewardedAd = null;
            ironSourceRewardLoading = false;
        }
    }

    /**
     * AdMob app-open ads run under an explicit ADMOB setting or under AUTO, and in both cases need
     * a configured app-open unit.
     */
    public boolean isAdMobAppOpenEnabled() {
        AdProvider provider = getAppOpenProvider();
        return (provider == AdProvider.AUTO || provider == AdProvider.ADMOB)
                && isAdMobAppOpenConfigured();
    }

    /**
     * Under AUTO, Yandex app-open runs only when AdMob's app-open unit is not configured, so AdMob
     * wins when both are set. An explicit ADMOB setting disables Yandex.
     */
    public boolean isYandexAppOpenEnabled() {
        AdProvider provider = getAppOpenProvider();
        if (provider == AdProvider.YANDEX) {
            return isYandexAppOpenConfigured();
        }
        return provider == AdProvider.AUTO
                && !isAdMobAppOpenConfigured()
                && isYandexAppOpenConfigured();
    }

    /**
     * A null value means AUTO. An unrecognized value becomes NONE with a warning, which turns the
     * placement off instead of guessing a network.
     */
    private AdProvider parseProvider(String value) {
        if (value == null) {
            return AdProvider.AUTO;
        }

        // Case, surrounding spaces, underscores and hyphens are ignored. For example, " Level-Play
        // " becomes "levelplay" and maps to IRONSOURCE, and "APP_LOVIN" becomes "applovin".
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        if ("yandex".equals(normalized)) {
            return AdProvider.YANDEX;
        }
        if ("unity".equals(normalized)) {
            return AdProvider.UNITY;
        }
        if ("applovin".equals(normalized)) {
            return AdProvider.APPLOVIN;
        }
        if ("admob".equals(normalized)) {
            return AdProvider.ADMOB;
        }
        if ("ironsource".equals(normalized) || "levelplay".equals(normalized)) {
            return AdProvider.IRONSOURCE;
        }
        if ("none".equals(normalized)) {
            return AdProvider.NONE;
        }
        if (!"auto".equals(normalized)) {
            Log.w(TAG, "Unknown ad provider '" + value + "'. Ads disabled for this placement.");
            return AdProvider.NONE;
        }
        return AdProvider.AUTO;
    }

    /**
     * Iterates a copy after clearing the shared list, so callbacks that queue more work do not
     * modify the list being walked.
     */
    private void runPendingYandexInitCallbacks() {
        List<Runnable> callbacks = new ArrayList<>(pendingYandexInitCallbacks);
        pendingYandexInitCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    private void runPendingUnityInitCallbacks() {
        List<Runnable> callbacks = new ArrayList<>(pendingUnityInitCallbacks);
        pendingUnityInitCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    private void clearPendingUnityInitCallbacks() {
        pendingUnityInitCallbacks.clear();
    }

    private void runPendingIronSourceInitCallbacks() {
        List<Runnable> callbacks = new ArrayList<>(pendingIronSourceInitCallbacks);
        pendingIronSourceInitCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    private void clearPendingIronSourceInitCallbacks() {
        pendingIronSourceInitCallbacks.clear();
    }

    private void runPendingAdMobInitCallbacks() {
        List<Runnable> callbacks = new ArrayList<>(pendingAdMobInitCallbacks);
        pendingAdMobInitCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    private void clearPendingAdMobInitCallbacks() {
        pendingAdMobInitCallbacks.clear();
    }

    /**
     * Reads the application id from the manifest meta-data under the Google Mobile Ads key and
     * validates it with AdMob's own test-mode flag. Missing meta-data or a package lookup failure
     * counts as not configured.
     */
    private boolean isAdMobApplicationIdConfigured(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return false;
            }
            String appId = metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
            return AppLAdUnit.isConfiguredAdId(
                    appId,
                    RemoteAdConfig.INSTANCE.isTestModeEnabled("admob"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to read AdMob application id from manifest: " + e.getMessage());
            return false;
        }
    }

    /**
     * Requires a non-blank game id that is not the all-zero literal listed here.
     */
    private boolean isUnityAdsConfigured() {
        String gameId = AppLAdUnit.INSTANCE.getUnityGameId();
        return gameId != null
                && !gameId.trim().isEmpty()
                && !"0000000".equals(gameId.trim());
    }

    /**
     * Rejects null, blank and the specific zero-filled literals listed in hasUsableConfigValue.
     */
    private boolean isIronSourceConfigured() {
        return hasUsableConfigValue(AppLAdUnit.INSTANCE.getIronSourceAppKey());
    }
    private boolean isAppLovinInterstitialConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getInterstitialAdUnitId());
    }

    private boolean isAppLovinBannerConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getBannerAdUnitId());
    }

    private boolean isAppLovinMrecConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAppLovinMrecAdUnitId());
    }

    private boolean isYandexBannerConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getYandexBannerAdUnitId());
    }

    private boolean isYandexMrecConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getYandexMrecAdUnitId());
    }

    private boolean isYandexInterstitialConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getYandexInterstitialAdUnitId());
    }

    private boolean isAppLovinRewardConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getRewardAdUnitId());
    }

    private boolean isYandexRewardConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getYandexRewardAdUnitId());
    }

    private boolean isAdMobBannerConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAdMobBannerAdUnitId());
    }

    private boolean isAdMobMrecConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAdMobMrecAdUnitId());
    }

    private boolean isAdMobInterstitialConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAdMobInterstitialAdUnitId());
    }

    private boolean isAdMobRewardConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAdMobRewardAdUnitId());
    }

    private boolean isAdMobAppOpenConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAdMobAppOpenAdUnitId());
    }

    private boolean isYandexAppOpenConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getYandexAppOpenAdUnitId());
    }

    private boolean isUnityBannerConfigured() {
        return isUnityAdsConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getUnityBannerAdUnitId());
    }

    private boolean isUnityMrecConfigured() {
        return isUnityAdsConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getUnityMrecAdUnitId());
    }

    private boolean isUnityInterstitialConfigured() {
        return isUnityAdsConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getUnityInterstitialAdUnitId());
    }

    private boolean isUnityRewardConfigured() {
        return isUnityAdsConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getUnityRewardAdUnitId());
    }

    private boolean isIronSourceBannerConfigured() {
        return isIronSourceConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getIronSourceBannerAdUnitId());
    }

    private boolean isIronSourceMrecConfigured() {
        return isIronSourceConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getIronSourceMrecAdUnitId());
    }

    private boolean isIronSourceInterstitialConfigured() {
        return isIronSourceConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getIronSourceInterstitialAdUnitId());
    }

    private boolean isIronSourceRewardConfigured() {
        return isIronSourceConfigured()
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getIronSourceRewardAdUnitId());
    }

    /**
     * Every unit check delegates to AppLAdUnit.isConfiguredAdId with the global test-mode flag
     * from RemoteAdConfig.
     */
    private boolean isAdUnitConfigured(String adUnitId) {
        return AppLAdUnit.isConfiguredAdId(
                adUnitId,
                RemoteAdConfig.INSTANCE.isTestModeEnabled());
    }

    /**
     * The value is trimmed before comparison, so surrounding spaces do not change the result.
     */
    private boolean hasUsableConfigValue(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return !trimmed.isEmpty()
                && !"00000".equals(trimmed)
                && !"0000000".equals(trimmed)
                && !"0000000000".equals(trimmed);
    }

    /**
     * Exponential backoff in seconds, capped at 64. Attempts 1, 2 and 3 give 2, 4 and 8 seconds,
     * and the cap is reached at attempt 6.
     */
    private int nextRetryDelay(int retryAttempt) {
        return (int) Math.min(64, Math.pow(2, retryAttempt));
    }

    /**
     * The cast truncates: 50dp at a density of 2.75 gives 137px, not 138.
     */
    private int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Any message containing "network", in any case, is treated as a connectivity failure and
     * logged as a warning instead of an error.
     */
    private static boolean isUnityNetworkErrorMessage(String message) {
        return message != null && message.toLowerCase().contains("network");
    }

    private void clearRewardCallbacks() {
        pendingRewardEarned = null;
        pendingRewardFailed = null;
        pendingRewardDismissed = null;
    }

    /**
     * Leaves the callbacks in place, because the dismissed callback still has to run when the ad
     * closes.
     */
    private void runPendingRewardEarned() {
        if (pendingRewardEarned != null) {
            pendingRewardEarned.run();
        }
    }

    /**
     * Runs the failure callback, then drops all three so later events from this ad cannot reach
     * them.
     */
    private void runPendingRewardFailed() {
        if (pendingRewardFailed != null) {
            pendingRewardFailed.run();
        }
        clearRewardCallbacks();
    }

    private void runPendingRewardDismissed() {
        if (pendingRewardDismissed != null) {
            pendingRewardDismissed.run();
        }
        clearRewardCallbacks();
    }

    /**
     * The field is nulled before the callback runs. A callback that starts another interstitial
     * keeps its newly stored completion, and the old one cannot run twice.
     */
    private void runPendingInterstitialCompletion() {
        Runnable callback = pendingInterstitialCompleted;
        pendingInterstitialCompleted = null;
        runInterstitialCompletion(callback);
    }

    private void runInterstitialCompletion(Runnable onAdClosedOrUnavailable) {
        if (onAdClosedOrUnavailable != null) {
            onAdClosedOrUnavailable.run();
        }
    }

    /**
     * AUTO is resolved to a concrete network by the getResolved methods. NONE disables a
     * placement, and unknown config strings also parse to NONE.
     */
    public enum AdProvider {
        AUTO,
        YANDEX,
        UNITY,
        APPLOVIN,
        ADMOB,
        IRONSOURCE,
        NONE
    }
}
