/*
 * Holds a JSON configuration for ads and a few app screens, fetched over HTTP into a process-wide
 * singleton and cached in SharedPreferences. Callers run initialize or refreshForRouting. These
 * load the cached JSON once per process, then start a background GET whose body replaces the
 * in-memory object, is saved to the cache and triggers queued callbacks on the main thread. The
 * getters read the current object under the instance lock and try lists of camelCase and
 * snake_case key spellings in the root or in an optional "ads" sub-object. When nothing matches,
 * they return the caller's fallback. Every shared field is guarded by synchronizing on the
 * instance.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is reachable through INSTANCE, and the private constructor keeps it that way, so
 * the cached config and the pending callbacks are shared by every caller in the process.
 */
public final class RemoteAdConfig {
    private static final String TAG = "RemoteAdConfig";
    /**
     * Read from the JVM system property ads.config.url when set, otherwise the built-in default.
     * isConfigUrlReady decides from this text whether any fetch happens, and isTestModeEnabled
     * inspects it as a last resort.
     */
    private static final String CONFIG_URL =
            System.getProperty("ads.config.url", "https://ads-config.example/webiste/ads.json");
    private static final String PREFS_NAME = "remote_ad_config";
    /**
     * The raw response body is stored under this key, not a re-serialized object, and
     * loadCachedConfig parses it again on the next process start.
     */
    private static final String KEY_CONFIG_JSON = "config_json";

    public static final RemoteAdConfig INSTANCE = new RemoteAdConfig();

    /**
     * Callbacks are always posted here, so they run on the main thread whichever thread did the
     * fetch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * onLoaded callbacks waiting for the in-flight fetch; they run only if it succeeds and are
     * discarded if it fails.
     */
    private final List<Runnable> pendingUpdateCallbacks = new ArrayList<>();
    /**
     * onComplete callbacks waiting for the in-flight fetch; they run once it ends, whether it
     * succeeded or failed.
     */
    private final List<Runnable> pendingCompletionCallbacks = new ArrayList<>();
    /**
     * Parsed config, null until the cache or a fetch supplies one. The shown code only replaces it
     * as a whole, so a reference read under the lock can be used after the lock is released.
     */
    private JSONObject configJson;
    /**
     * True while a fetch runs, so concurrent refresh calls join that fetch instead of starting
     * another.
     */
    private boolean fetching;
    /**
     * Set on the first loadCachedConfig call, so the preferences are parsed at most once per
     * process even when that read finds nothing.
     */
    private boolean cacheLoaded;

    private RemoteAdConfig() {
    }

    public void initialize(Context context) {
        initialize(context, null);
    }

    /**
     * The cache is loaded first so getters have values before the network answers; onLoaded fires
     * only after a successful fetch.
     */
    public void initialize(Context context, Runnable onLoaded) {
        loadCachedConfig(context);
        refresh(context, onLoaded);
    }

    public void refresh(Context context, Runnable onLoaded) {
        refreshInternal(context, onLoaded, null);
    }

    /**
     * Unlike refresh, the callback here is a completion callback. It runs after the fetch ends
     * even on failure, and also when fetching is skipped, so routing code always gets to continue.
     */
    public void refreshForRouting(Context context, Runnable onComplete) {
        loadCachedConfig(context);
        refreshInternal(context, null, onComplete);
    }

    /**
     * Only checks the in-memory object after the one-time cache load; it does not wait for a fetch
     * in progress.
     */
    public boolean hasLoadedConfig(Context context) {
        loadCachedConfig(context);
        synchronized (this) {
            return configJson != null;
        }
    }

    /**
     * Queues the callbacks, then starts at most one fetch at a time. When the URL check fails,
     * onComplete is posted right away and onLoaded is never run.
     */
    private void refreshInternal(Context context, Runnable onLoaded, Runnable onComplete) {
        if (!isConfigUrlReady()) {
            postCallback(onComplete);
            return;
        }

        synchronized (this) {
            if (onLoaded != null) {
                pendingUpdateCallbacks.add(onLoaded);
            }
            if (onComplete != null) {
                pendingCompletionCallbacks.add(onComplete);
            }
            // A fetch is already running; the callbacks just added are drained when it ends.
            if (fetching) {
                return;
            }
            fetching = true;
        }

        // Only the application context is captured by the worker, so an Activity passed in is not
        // kept alive by the background task.
        Context appContext = context.getApplicationContext();
        // A new single-thread executor is made for each fetch and shut down in the finally block
        // once its one task has ended.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                boolean loaded = false;
                try {
                    connection = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Only status 200 counts; any other status is logged and leaves the current
                    // config in place.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String body = readResponse(connection);
                        // Parsing comes before saving, so a body that is not a JSON object throws
                        // here and reaches neither the cache nor configJson.
                        JSONObject json = new JSONObject(body);
                        // apply() writes asynchronously; the in-memory object is set right after,
                        // without waiting for the write.
                        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                .edit()
                                .putString(KEY_CONFIG_JSON, body)
                                .apply();
                        synchronized (RemoteAdConfig.this) {
                            configJson = json;
                        }
                        loaded = true;
                        Log.d(TAG, "Remote ad config loaded");
                    } else {
                        Log.w(TAG, "Remote ad config failed with HTTP " + connection.getResponseCode());
                    }
                } catch (Exception exception) {
                    // Network, I/O and JSON errors all end here. loaded stays false, so only
                    // completion callbacks will run.
                    Log.w(TAG, "Remote ad config load failed: " + exception.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // The callbacks are copied and both lists cleared under the lock, together
                    // with resetting fetching. Callbacks added after this point therefore start a
                    // new fetch instead of being lost.
                    List<Runnable> updateCallbacksToRun = new ArrayList<>();
                    List<Runnable> completionCallbacksToRun = new ArrayList<>();
                    synchronized (RemoteAdConfig.this) {
                        fetching = false;
                        if (loaded) {
                            updateCallbacksToRun.addAll(pendingUpdateCallbacks);
                        }
                        completionCallbacksToRun.addAll(pendingCompletionCallbacks);
                        pendingUpdateCallbacks.clear();
                        pendingCompletionCallbacks.clear();
                    }
                    executorService.shutdown();
                    // && binds tighter than ||, so a post happens when there are update callbacks
                    // from a successful fetch or there are any completion callbacks.
                    if (loaded && !updateCallbacksToRun.isEmpty() || !completionCallbacksToRun.isEmpty()) {
                        boolean configUpdated = loaded;
                        // Update callbacks run before completion callbacks, within one main-thread
                        // message, each list in the order it was queued.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (configUpdated) {
                                    for (Runnable callback : updateCallbacksToRun) {
                                        callback.run();
                                    }
                                }
                                for (Runnable callback : completionCallbacksToRun) {
                                    callback.run();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * With no config, ads default to on. adsEnabled takes precedence over enabled when present,
     * and a present value that is not a boolean reads as true because the optBoolean fallback is
     * true.
     */
    public boolean areAdsEnabled() {
        JSONObject scope = getConfigScope();
        if (scope == null) {
            return true;
        }
        if (scope.has("adsEnabled")) {
            return scope.optBoolean("adsEnabled", true);
        }
        return scope.optBoolean("enabled", true);
    }

    /**
     * A remote flag overrides fallbackEnabled. Even when the screen is enabled, it stays off if no
     * non-blank access code is configured, so it is never shown without a code to check.
     */
    public boolean isAccessScreenEnabled(boolean fallbackEnabled) {
        Boolean remoteEnabled = readAccessScreenEnabledFlag();
        boolean enabled = remoteEnabled == null ? fallbackEnabled : remoteEnabled;
        if (!enabled) {
            return false;
        }

        String code = getAccessCode("");
        if (isEmpty(code)) {
            Log.w(TAG, "Access screen is enabled but access_code is missing");
            return false;
        }
        return true;
    }

    /**
     * Lookup order is top-level keys on the root, grouped keys in the root's access-screen object,
     * then the same two steps on the ads scope. Blank values count as missing.
     */
    public String getAccessCode(String fallback) {
        String[] topLevelKeys = new String[]{"access_code", "accessCode"};
        String[] groupedKeys = new String[]{"code", "access_code", "accessCode"};
        String value = readAccessStringValue(topLevelKeys, groupedKeys);
        return isEmpty(value) ? fallback : value;
    }

    public String getAccessTitle(String fallback) {
        String[] topLevelKeys = new String[]{"access_title", "accessTitle"};
        String[] groupedKeys = new String[]{"title", "access_title", "accessTitle"};
        String value = readAccessStringValue(topLevelKeys, groupedKeys);
        return isEmpty(value) ? fallback : value;
    }

    public String getAccessSubtitle(String fallback) {
        String[] topLevelKeys = new String[]{"access_subtitle", "accessSubtitle"};
        String[] groupedKeys = new String[]{"subtitle", "access_subtitle", "accessSubtitle"};
        String value = readAccessStringValue(topLevelKeys, groupedKeys);
        return isEmpty(value) ? fallback : value;
    }

    /**
     * Grouped keys also accept cta and ctaText inside the access-screen object, but those are not
     * tried at the top level.
     */
    public String getAccessButtonText(String fallback) {
        String[] topLevelKeys = new String[]{"access_button_text", "accessButtonText"};
        String[] groupedKeys = new String[]{"button_text", "buttonText", "cta", "ctaText", "access_button_text", "accessButtonText"};
        String value = readAccessStringValue(topLevelKeys, groupedKeys);
        return isEmpty(value) ? fallback : value;
    }

    public boolean isTestModeEnabled() {
        return isTestModeEnabled(null);
    }

    /**
     * Order: the provider's own object in the scope, then the scope, then the root if it differs,
     * then the URL text. Example: "admob" looks for scope keys admob, admobAds and admob_ads, and
     * a testMode false there wins even if the root says true.
     */
    public boolean isTestModeEnabled(String providerName) {
        JSONObject scope = getConfigScope();
        if (!isEmpty(providerName)) {
            JSONObject providerConfig = firstObject(
                    scope,
                    providerName,
                    providerName + "Ads",
                    providerName + "_ads"
            );
            Boolean providerFlag = readTestModeFlag(providerConfig);
            if (providerFlag != null) {
                return providerFlag;
            }
        }

        Boolean scopeFlag = readTestModeFlag(scope);
        if (scopeFlag != null) {
            return scopeFlag;
        }

        JSONObject root = getRootConfig();
        // This is a reference comparison. Root and scope are the same object when there is no ads
        // sub-object, so the root is not read twice.
        if (root != scope) {
            Boolean rootFlag = readTestModeFlag(root);
            if (rootFlag != null) {
                return rootFlag;
            }
        }

        // With no flag anywhere, test mode depends only on how the config URL ends or what it
        // contains.
        return CONFIG_URL.endsWith("/test.json") || CONFIG_URL.contains("test_ads");
    }

    /**
     * Returns "none" when ads or this placement are off. Otherwise it checks the placement object,
     * then a providers map, then flat keys. Example: "appOpen" tries placement.provider, providers
     * appOpen/app_open/appopen, then scope keys appOpenProvider, app_openProvider and
     * app_open_provider.
     */
    public String getProvider(String adType, String fallback) {
        if (!areAdsEnabled() || !isPlacementEnabled(adType)) {
            return "none";
        }
        JSONObject scope = getConfigScope();
        // Only reached with no config at all, because areAdsEnabled and isPlacementEnabled both
        // return true in that case.
        if (scope == null) {
            return fallback;
        }
        String snake = toSnakeCase(adType);
        JSONObject placement = findPlacementObject(scope, adType);
        String provider = firstString(placement, "provider");
        JSONObject providers = firstObject(scope, "providers", "adProviders", "ad_providers");
        if (isEmpty(provider)) provider = firstString(providers, adType, snake, adType.toLowerCase());
        if (isEmpty(provider)) provider = firstString(scope, adType + "Provider", snake + "Provider", snake + "_provider");
        return isEmpty(provider) ? fallback : provider;
    }

    /**
     * A null placement skips the per-placement lookup, so only the listed keys on the network
     * object and on the scope are searched.
     */
    public String getAppLovinSdkKey(String fallback) {
        return getNetworkValue("applovin", null, fallback,
                "sdkKey", "sdk_key", "apiKey", "api_key", "appLovinSdkKey", "applovin_sdk_key");
    }

    public String getAppLovinBannerAdUnitId(String fallback) {
        return getNetworkValue("applovin", "banner", fallback,
                "bannerAdUnitId", "banner_ad_unit_id", "banner", "appLovinBannerAdUnitId", "applovin_banner_ad_unit_id");
    }

    public String getAppLovinInterstitialAdUnitId(String fallback) {
        return getNetworkValue("applovin", "interstitial", fallback,
                "interstitialAdUnitId", "interstitial_ad_unit_id", "interstitial", "appLovinInterstitialAdUnitId", "applovin_interstitial_ad_unit_id");
    }

    public String getAppLovinMrecAdUnitId(String fallback) {
        // nativeAdUnitId and native_ad_unit_id are accepted here too, so a native id serves as the
        // MREC id when no earlier MREC key holds a value.
        return getNetworkValue("applovin", "mrec", fallback,
                "mrecAdUnitId", "mrec_ad_unit_id", "mrec", "nativeAdUnitId", "native_ad_unit_id", "appLovinMrecAdUnitId", "applovin_mrec_ad_unit_id");
    }

    public String getAppLovinNativeAdUnitId(String fallback) {
        return getNetworkValue("applovin", "native", fallback,
                "nativeAdUnitId", "native_ad_unit_id", "native", "appLovinNativeAdUnitId", "applovin_native_ad_unit_id");
    }

    public String getAppLovinRewardAdUnitId(String fallback) {
        return getNetworkValue("applovin", "reward", fallback,
                "rewardAdUnitId", "reward_ad_unit_id", "reward", "rewarded", "appLovinRewardAdUnitId", "applovin_reward_ad_unit_id");
    }

    public String getYandexInterstitialAdUnitId(String fallback) {
        return getNetworkValue("yandex", "interstitial", fallback,
                "interstitialAdUnitId", "interstitial_ad_unit_id", "interstitial", "yandexInterstitialAdUnitId", "yandex_interstitial_ad_unit_id");
    }

    public String getYandexBannerAdUnitId(String fallback) {
        return getNetworkValue("yandex", "banner", fallback,
                "bannerAdUnitId", "banner_ad_unit_id", "banner", "yandexBannerAdUnitId", "yandex_banner_ad_unit_id");
    }

    public String getYandexMrecAdUnitId(String fallback) {
        return getNetworkValue("yandex", "mrec", fallback,
                "mrecAdUnitId", "mrec_ad_unit_id", "mrec", "yandexMrecAdUnitId", "yandex_mrec_ad_unit_id");
    }

    /**
     * The "appOpen" placement object is also found under app_open or appopen, through
     * findPlacementObject.
     */
    public String getYandexAppOpenAdUnitId(String fallback) {
        return getNetworkValue("yandex", "appOpen", fallback,
                "appOpenAdUnitId", "app_open_ad_unit_id", "appOpen", "app_open", "yandexAppOpenAdUnitId", "yandex_app_open_ad_unit_id");
    }

    public String getYandexRewardAdUnitId(String fallback) {
        return getNetworkValue("yandex", "reward", fallback,
                "rewardAdUnitId", "reward_ad_unit_id", "reward", "rewarded", "yandexRewardAdUnitId", "yandex_reward_ad_unit_id");
    }

    public String getAdMobAppId(String fallback) {
        return getNetworkValue("admob", null, fallback,
                "appId", "app_id", "adMobAppId", "admob_app_id");
    }

    public String getAdMobBannerAdUnitId(String fallback) {
        return getNetworkValue("admob", "banner", fallback,
                "bannerAdUnitId", "banner_ad_unit_id", "banner", "adMobBannerAdUnitId", "admob_banner_ad_unit_id");
    }

    /**
     * getNetworkValue already returns fallback when nothing usable is found. So the banner id is
     * only used when the fallback itself is blank and admob test mode is on.
     */
    public String getAdMobMrecAdUnitId(String fallback) {
        String mrecAdUnitId = getNetworkValue("admob", "mrec", fallback,
                "mrecAdUnitId", "mrec_ad_unit_id", "mrec", "adMobMrecAdUnitId", "admob_mrec_ad_unit_id");
        if (isEmpty(mrecAdUnitId) && isTestModeEnabled("admob")) {
            return getAdMobBannerAdUnitId(fallback);
        }
        return mrecAdUnitId;
    }

    public String getAdMobInterstitialAdUnitId(String fallback) {
        return getNetworkValue("admob", "interstitial", fallback,
                "interstitialAdUnitId", "interstitial_ad_unit_id", "interstitial", "adMobInterstitialAdUnitId", "admob_interstitial_ad_unit_id");
    }

    public String getAdMobAppOpenAdUnitId(String fallback) {
        return getNetworkValue("admob", "appOpen", fallback,
                "appOpenAdUnitId", "app_open_ad_unit_id", "appOpen", "app_open", "adMobAppOpenAdUnitId", "admob_app_open_ad_unit_id");
    }

    public String getAdMobNativeAdUnitId(String fallback) {
        return getNetworkValue("admob", "native", fallback,
                "nativeAdUnitId", "native_ad_unit_id", "native", "adMobNativeAdUnitId", "admob_native_ad_unit_id");
    }

    public String getAdMobRewardAdUnitId(String fallback) {
        return getNetworkValue("admob", "reward", fallback,
                "rewardAdUnitId", "reward_ad_unit_id", "reward", "rewarded", "adMobRewardAdUnitId", "admob_reward_ad_unit_id");
    }

    public String getYandexNativeAdUnitId(String fallback) {
        return getNetworkValue("yandex", "native", fallback,
                "nativeAdUnitId", "native_ad_unit_id", "native", "yandexNativeAdUnitId", "yandex_native_ad_unit_id");
    }

    public String getUnityGameId(String fallback) {
        return getNetworkValue("unity", null, fallback,
                "gameId", "game_id", "unityGameId", "unity_game_id");
    }

    public String getUnityBannerAdUnitId(String fallback) {
        return getNetworkValue("unity", "banner", fallback,
                "bannerAdUnitId", "banner_ad_unit_id", "banner", "unityBannerAdUnitId", "unity_banner_ad_unit_id");
    }

    public String getUnityMrecAdUnitId(String fallback) {
        return getNetworkValue("unity", "mrec", fallback,
                "mrecAdUnitId", "mrec_ad_unit_id", "mrec", "unityMrecAdUnitId", "unity_mrec_ad_unit_id");
    }

    public String getUnityInterstitialAdUnitId(String fallback) {
        return getNetworkValue("unity", "interstitial", fallback,
                "interstitialAdUnitId", "interstitial_ad_unit_id", "interstitial", "unityInterstitialAdUnitId", "unity_interstitial_ad_unit_id");
    }

    public String getUnityRewardAdUnitId(String fallback) {
        return getNetworkValue("unity", "reward", fallback,
                "rewardAdUnitId", "reward_ad_unit_id", "reward", "rewarded", "unityRewardAdUnitId", "unity_reward_ad_unit_id");
    }

    /**
     * Reads only testMode or test_mode on the unity object, then unityTestMode on the scope.
     * Unlike isTestModeEnabled, it never consults the root or the URL.
     */
    public boolean getUnityTestMode(boolean fallback) {
        JSONObject scope = getConfigScope();
        JSONObject unity = firstObject(scope, "unity", "unityAds", "unity_ads");
        if (unity != null && unity.has("testMode")) {
            return unity.optBoolean("testMode", fallback);
        }
        if (unity != null && unity.has("test_mode")) {
            return unity.optBoolean("test_mode", fallback);
        }
        if (scope == null) {
            return fallback;
        }
        return scope.optBoolean("unityTestMode", fallback);
    }

    /**
     * ironsource network lookups also match levelplay-named objects and keys, through
     * getNetworkObjectKeys and the listed fallback keys.
     */
    public String getIronSourceAppKey(String fallback) {
        return getNetworkValue("ironsource", null, fallback,
                "appKey", "app_key", "ironSourceAppKey", "ironsource_app_key", "levelPlayAppKey", "levelplay_app_key");
    }

    public String getIronSourceBannerAdUnitId(String fallback) {
        return getNetworkValue("ironsource", "banner", fallback,
                "bannerAdUnitId", "banner_ad_unit_id", "banner", "ironSourceBannerAdUnitId", "ironsource_banner_ad_unit_id",
                "levelPlayBannerAdUnitId", "levelplay_banner_ad_unit_id");
    }

    public String getIronSourceMrecAdUnitId(String fallback) {
        return getNetworkValue("ironsource", "mrec", fallback,
                "mrecAdUnitId", "mrec_ad_unit_id", "mrec", "ironSourceMrecAdUnitId", "ironsource_mrec_ad_unit_id",
                "levelPlayMrecAdUnitId", "levelplay_mrec_ad_unit_id");
    }

    public String getIronSourceInterstitialAdUnitId(String fallback) {
        return getNetworkValue("ironsource", "interstitial", fallback,
                "interstitialAdUnitId", "interstitial_ad_unit_id", "interstitial", "ironSourceInterstitialAdUnitId",
                "ironsource_interstitial_ad_unit_id", "levelPlayInterstitialAdUnitId", "levelplay_interstitial_ad_unit_id");
    }

    public String getIronSourceRewardAdUnitId(String fallback) {
        return getNetworkValue("ironsource", "reward", fallback,
                "rewardAdUnitId", "reward_ad_unit_id", "reward", "rewarded", "ironSourceRewardAdUnitId",
                "ironsource_reward_ad_unit_id", "levelPlayRewardAdUnitId", "levelplay_reward_ad_unit_id");
    }

    public String getIronSourceNativeAdUnitId(String fallback) {
        return getNetworkValue("ironsource", "native", fallback,
                "nativeAdUnitId", "native_ad_unit_id", "native", "ironSourceNativeAdUnitId", "ironsource_native_ad_unit_id",
                "levelPlayNativeAdUnitId", "levelplay_native_ad_unit_id");
    }

    /**
     * Only the interstitial placement object is read. With no config or no such object, the
     * fallback is returned.
     */
    public boolean isInterstitialSmartCooldownEnabled(boolean fallback) {
        JSONObject config = getInterstitialPlacementConfig();
        if (config != null) {
            if (config.has("smartCooldownEnabled")) {
                return config.optBoolean("smartCooldownEnabled", fallback);
            }
            if (config.has("smart_cooldown_enabled")) {
                return config.optBoolean("smart_cooldown_enabled", fallback);
            }
        }
        return fallback;
    }

    /**
     * A non-negative cooldownSeconds fixes both ends of the range: with cooldownSeconds 30, both
     * min and max return 30. A negative value is ignored, and the ranged keys are read instead.
     */
    public int getInterstitialCooldownMinSeconds(int fallback) {
        JSONObject config = getInterstitialPlacementConfig();
        int fixedCooldown = firstInt(config, -1, "cooldownSeconds", "cooldown_seconds");
        if (fixedCooldown >= 0) {
            return fixedCooldown;
        }
        return firstInt(config, fallback,
                "cooldownMinSeconds", "cooldown_min_seconds", "cooldownMin", "cooldown_min");
    }

    public int getInterstitialCooldownMaxSeconds(int fallback) {
        JSONObject config = getInterstitialPlacementConfig();
        int fixedCooldown = firstInt(config, -1, "cooldownSeconds", "cooldown_seconds");
        if (fixedCooldown >= 0) {
            return fixedCooldown;
        }
        return firstInt(config, fallback,
                "cooldownMaxSeconds", "cooldown_max_seconds", "cooldownMax", "cooldown_max");
    }

    public int getInterstitialMinActionsBeforeAd(int fallback) {
        return firstInt(getInterstitialPlacementConfig(), fallback,
                "minActionsBeforeAd", "min_actions_before_ad", "minActions", "min_actions");
    }

    /**
     * The trigger is looked up by its own name, then in snake_case, so "openItem" also matches
     * "open_item". Only the first of the listed container keys that holds an object is searched.
     */
    public boolean isInterstitialTriggerEnabled(String trigger, boolean fallback) {
        if (isEmpty(trigger)) {
            return fallback;
        }
        JSONObject config = getInterstitialPlacementConfig();
        if (config == null) {
            return fallback;
        }
        JSONObject triggers = firstObject(config, "triggers", "actions", "meaningfulActions", "meaningful_actions");
        if (triggers == null) {
            return fallback;
        }

        String snake = toSnakeCase(trigger);
        if (triggers.has(trigger)) {
            return triggers.optBoolean(trigger, fallback);
        }
        if (triggers.has(snake)) {
            return triggers.optBoolean(snake, fallback);
        }
        return fallback;
    }

    /**
     * Resolved through findPlacementObject, so the interstitial object can sit directly in the
     * scope or under placements, formats, adFormats or ad_formats.
     */
    private JSONObject getInterstitialPlacementConfig() {
        return findPlacementObject(getConfigScope(), "interstitial");
    }

    /**
     * Skips absent and JSON-null keys. The first present key decides, and if its value cannot be
     * read as an int, such as a non-numeric string, the fallback is returned without trying later
     * keys.
     */
    private int firstInt(JSONObject object, int fallback, String... keys) {
        if (object == null || keys == null) {
            return fallback;
        }
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.optInt(key, fallback);
            }
        }
        return fallback;
    }

    /**
     * cacheLoaded is set under the lock before the slow read, so concurrent callers return at
     * once. They may see configJson still null until this parse finishes.
     */
    private void loadCachedConfig(Context context) {
        synchronized (this) {
            if (cacheLoaded) {
                return;
            }
            cacheLoaded = true;
        }

        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cachedJson = preferences.getString(KEY_CONFIG_JSON, null);
        if (isEmpty(cachedJson)) {
            return;
        }

        try {
            synchronized (this) {
                configJson = new JSONObject(cachedJson);
            }
            Log.d(TAG, "Cached remote ad config loaded");
        } catch (Exception exception) {
            // An unparsable cache entry is removed so later starts do not retry it; configJson
            // keeps whatever it held.
            preferences.edit().remove(KEY_CONFIG_JSON).apply();
            Log.w(TAG, "Cached remote ad config was invalid");
        }
    }

    /**
     * The ads sub-object is the scope for ad settings when present; otherwise the root itself is
     * the scope.
     */
    private JSONObject getConfigScope() {
        JSONObject root = getRootConfig();
        if (root == null) {
            return null;
        }
        JSONObject ads = root.optJSONObject("ads");
        return ads == null ? root : ads;
    }

    private JSONObject getRootConfig() {
        synchronized (this) {
            return configJson;
        }
    }

    public boolean isPlayNowVisible(boolean fallbackVisible) {
        Boolean remoteVisible = readPlayNowVisibleFlag();
        return remoteVisible == null ? fallbackVisible : remoteVisible;
    }

    /**
     * The root is checked before the ads object, and at each level a status string beats the
     * boolean flags. on, true (any case) or 1 turn the update on; any other non-blank status, such
     * as off, turns it off without reading further keys.
     */
    public boolean isForceUpdateEnabled() {
        JSONObject root = getRootConfig();
        if (root == null) {
            return false;
        }

        String topStatus = readForceUpdateStatus(root);
        if (!isEmpty(topStatus)) {
            return "on".equalsIgnoreCase(topStatus)
                    || "true".equalsIgnoreCase(topStatus)
                    || "1".equals(topStatus);
        }

        // Reached only when the root has no status string.
        Boolean simpleRootFlag = firstBoolean(
                firstObject(root, "update", "forceUpdate", "force_update", "appUpdate", "app_update"),
                "enabled", "forceUpdate", "force_update", "required"
        );
        if (simpleRootFlag != null) {
            return simpleRootFlag;
        }

        Boolean rootFlag = firstBoolean(
                firstObject(root, "features", "ui", "settings", "app"),
                "forceUpdate", "force_update", "requireUpdate", "require_update"
        );
        if (rootFlag != null) {
            return rootFlag;
        }

        // The ads object is looked up directly here, so a root without one ends the search with
        // false.
        JSONObject scope = root.optJSONObject("ads");
        if (scope == null) {
            return false;
        }

        String scopeStatus = readForceUpdateStatus(scope);
        if (!isEmpty(scopeStatus)) {
            return "on".equalsIgnoreCase(scopeStatus)
                    || "true".equalsIgnoreCase(scopeStatus)
                    || "1".equals(scopeStatus);
        }

        Boolean scopeFlag = firstBoolean(
                firstObject(scope, "update", "forceUpdate", "force_update", "appUpdate", "app_update"),
                "enabled", "forceUpdate", "force_update", "required"
        );
        if (scopeFlag != null) {
            return scopeFlag;
        }

        Boolean scopeSettingFlag = firstBoolean(
                firstObject(scope, "features", "ui", "settings", "app"),
                "forceUpdate", "force_update", "requireUpdate", "require_update"
        );
        return scopeSettingFlag != null && scopeSettingFlag;
    }

    /**
     * Root first, then the ads object. Returns an empty string, never null, when nothing is found.
     */
    public String getForceUpdatePackage() {
        JSONObject root = getRootConfig();
        if (root == null) {
            return "";
        }

        String rootPackage = readForceUpdatePackage(root);
        if (!isEmpty(rootPackage)) {
            return rootPackage;
        }

        JSONObject scope = root.optJSONObject("ads");
        if (scope == null) {
            return "";
        }

        String scopePackage = readForceUpdatePackage(scope);
        return isEmpty(scopePackage) ? "" : scopePackage;
    }

    /**
     * Direct status keys come first, then status or state inside the first update-like object.
     */
    private String readForceUpdateStatus(JSONObject object) {
        if (object == null) {
            return "";
        }

        String direct = firstString(
                object,
                "newAppStatus",
                "new_app_status",
                "forceUpdateStatus",
                "force_update_status"
        );
        if (!isEmpty(direct)) {
            return direct;
        }

        return firstString(
                firstObject(object, "update", "forceUpdate", "force_update", "appUpdate", "app_update"),
                "newAppStatus",
                "new_app_status",
                "status",
                "state"
        );
    }

    /**
     * The nested update object also accepts package and id, which the direct and settings lookups
     * do not.
     */
    private String readForceUpdatePackage(JSONObject object) {
        if (object == null) {
            return "";
        }

        String direct = firstString(
                object,
                "appPackage",
                "app_package",
                "updatePackage",
                "update_package",
                "packageName",
                "package_name"
        );
        if (!isEmpty(direct)) {
            return direct;
        }

        String nested = firstString(
                firstObject(object, "update", "forceUpdate", "force_update", "appUpdate", "app_update"),
                "appPackage",
                "app_package",
                "packageName",
                "package_name",
                "package",
                "id"
        );
        if (!isEmpty(nested)) {
            return nested;
        }

        return firstString(
                firstObject(object, "features", "ui", "settings", "app"),
                "appPackage",
                "app_package",
                "updatePackage",
                "update_package",
                "packageName",
                "package_name"
        );
    }

    /**
     * The root is checked before the ads scope, so a root flag overrides one inside ads. null
     * means no flag exists anywhere and the caller's fallback applies.
     */
    private Boolean readPlayNowVisibleFlag() {
        JSONObject root = getRootConfig();
        JSONObject scope = getConfigScope();

        Boolean rootFlag = readPlayNowVisibleFrom(root);
        if (rootFlag != null) {
            return rootFlag;
        }

        if (scope != null && scope != root) {
            Boolean scopeFlag = readPlayNowVisibleFrom(scope);
            if (scopeFlag != null) {
                return scopeFlag;
            }
        }

        return null;
    }

    /**
     * Order: direct keys, then visible/enabled/show on a playNow object inside the first
     * settings-like object, then keys on that settings object.
     */
    private Boolean readPlayNowVisibleFrom(JSONObject object) {
        if (object == null) {
            return null;
        }

        Boolean directFlag = firstBoolean(
                object,
                "playNowVisible",
                "play_now_visible",
                "playNowEnabled",
                "play_now_enabled",
                "showPlayNow",
                "show_play_now"
        );
        if (directFlag != null) {
            return directFlag;
        }

        // Only the first of these keys holding an object is used; later ones are ignored even when
        // that first object lacks the flags.
        JSONObject settings = firstObject(object, "features", "ui", "settings", "app");
        // The playNow object is read first, since the "playNow" key below would take it for false.
        JSONObject playNow = firstObject(settings, "playNow", "play_now");
        Boolean playNowFlag = firstBoolean(playNow, "visible", "enabled", "show");
        if (playNowFlag != null) {
            return playNowFlag;
        }
        return firstBoolean(
                settings,
                "playNowVisible",
                "play_now_visible",
                "playNowEnabled",
                "play_now_enabled",
                "playNow",
                "play_now",
                "showPlayNow",
                "show_play_now"
        );
    }

    /**
     * Same root-then-scope order as the play-now lookup; null leaves the decision to
     * isAccessScreenEnabled's fallback.
     */
    private Boolean readAccessScreenEnabledFlag() {
        JSONObject root = getRootConfig();
        JSONObject scope = getConfigScope();

        Boolean rootFlag = readAccessScreenEnabledFrom(root);
        if (rootFlag != null) {
            return rootFlag;
        }

        if (scope != null && scope != root) {
            Boolean scopeFlag = readAccessScreenEnabledFrom(scope);
            if (scopeFlag != null) {
                return scopeFlag;
            }
        }

        return null;
    }

    /**
     * Direct flags come first, then enabled, visible or show inside the access-screen object.
     */
    private Boolean readAccessScreenEnabledFrom(JSONObject object) {
        if (object == null) {
            return null;
        }

        Boolean directFlag = firstBoolean(
                object,
                "access_screen_enabled",
                "accessScreenEnabled",
                "access_enabled",
                "accessEnabled",
                "showAccessScreen",
                "show_access_screen"
        );
        if (directFlag != null) {
            return directFlag;
        }

        JSONObject access = getAccessScreenObject(object);
        return firstBoolean(
                access,
                "enabled",
                "visible",
                "show",
                "access_screen_enabled",
                "accessScreenEnabled"
        );
    }

    /**
     * Blank strings count as missing at each level. An empty result lets each getter substitute
     * its fallback.
     */
    private String readAccessStringValue(String[] topLevelKeys, String[] groupedKeys) {
        JSONObject root = getRootConfig();
        JSONObject scope = getConfigScope();

        String rootValue = readAccessStringFrom(root, topLevelKeys, groupedKeys);
        if (!isEmpty(rootValue)) {
            return rootValue;
        }

        if (scope != null && scope != root) {
            String scopeValue = readAccessStringFrom(scope, topLevelKeys, groupedKeys);
            if (!isEmpty(scopeValue)) {
                return scopeValue;
            }
        }

        return "";
    }

    private String readAccessStringFrom(JSONObject object, String[] topLevelKeys, String[] groupedKeys) {
        if (object == null) {
            return "";
        }

        String directValue = firstString(object, topLevelKeys);
        if (!isEmpty(directValue)) {
            return directValue;
        }

        return firstString(getAccessScreenObject(object), groupedKeys);
    }

    /**
     * The first key holding an object wins; an access key holding a string or boolean is skipped.
     */
    private JSONObject getAccessScreenObject(JSONObject object) {
        return firstObject(
                object,
                "access",
                "accessScreen",
                "access_screen",
                "accessCodeScreen",
                "access_code_screen"
        );
    }

    /**
     * Returns null only when no key has a present, non-null value. A present value goes through
     * optBoolean, so booleans and the strings true or false (any case) are read, while anything
     * else, such as 1, becomes false and still ends the search.
     */
    private Boolean firstBoolean(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return null;
        }

        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.optBoolean(key);
            }
        }

        return null;
    }

    /**
     * Search order: adUnitId-style keys in the placement object inside the network object, then
     * fallbackKeys on the network object, then fallbackKeys on the scope. Example: for admob
     * banner, admob.banner.adUnitId beats admob.bannerAdUnitId, which beats a scope-level
     * bannerAdUnitId.
     */
    private String getNetworkValue(String networkName, String placement, String fallback, String... fallbackKeys) {
        JSONObject scope = getConfigScope();
        if (scope == null) {
            return fallback;
        }

        JSONObject networkConfig = firstObject(
                scope,
                getNetworkObjectKeys(networkName)
        );
        JSONObject placementConfig = placement == null ? null : findPlacementObject(networkConfig, placement);
        String value = firstString(
                placementConfig,
                "adUnitId", "ad_unit_id", "unitId", "unit_id", "id"
        );
        if (isEmpty(value)) {
            value = firstString(networkConfig, fallbackKeys);
        }
        if (isEmpty(value)) {
            value = firstString(scope, fallbackKeys);
        }
        if (isEmpty(value)) {
            return fallback;
        }
        // The chosen value is checked by AppLAdUnit.isConfiguredAdId together with this network's
        // test-mode state. If it is rejected, the caller's fallback is returned rather than the
        // next candidate key.
        if (!AppLAdUnit.isConfiguredAdId(value, isTestModeEnabled(networkName))) {
            Log.w(TAG, "Ignoring disabled test/non-production ad id for "
                    + networkName + (placement == null ? "" : "." + placement));
            return fallback;
        }
        return value;
    }

    /**
     * Known networks get extra spellings. Any other name, such as yandex or unity, uses name,
     * nameAds and name_ads.
     */
    private String[] getNetworkObjectKeys(String networkName) {
        if ("admob".equals(networkName)) {
            return new String[]{"admob", "adMob", "ad_mob", "admobAds", "adMobAds", "ad_mob_ads"};
        }
        if ("applovin".equals(networkName)) {
            return new String[]{"applovin", "appLovin", "app_lovin", "applovinAds", "appLovinAds", "app_lovin_ads"};
        }
        if ("ironsource".equals(networkName)) {
            return new String[]{
                    "ironsource",
                    "ironSource",
                    "iron_source",
                    "levelplay",
                    "levelPlay",
                    "ironsourceAds",
                    "ironSourceAds",
                    "iron_source_ads",
                    "levelplayAds",
                    "levelPlayAds",
                    "level_play_ads"
            };
        }
        return new String[]{networkName, networkName + "Ads", networkName + "_ads"};
    }

    /**
     * Direct keys come first, then the same keys in the first of settings, debug or features that
     * holds an object.
     */
    private Boolean readTestModeFlag(JSONObject object) {
        if (object == null) {
            return null;
        }

        Boolean directFlag = firstBoolean(
                object,
                "testMode",
                "test_mode",
                "testAds",
                "test_ads",
                "useTestAds",
                "use_test_ads",
                "enableTestAds",
                "enable_test_ads",
                "debugAds",
                "debug_ads"
        );
        if (directFlag != null) {
            return directFlag;
        }

        return firstBoolean(
                firstObject(object, "settings", "debug", "features"),
                "testMode",
                "test_mode",
                "testAds",
                "test_ads",
                "useTestAds",
                "use_test_ads",
                "enableTestAds",
                "enable_test_ads",
                "debugAds",
                "debug_ads"
        );
    }

    /**
     * Flat keys decide before the placement object, and each step defaults to enabled. Example:
     * "appOpen" checks appOpenEnabled, then app_open_enabled, then the enabled key on the appOpen
     * placement.
     */
    private boolean isPlacementEnabled(String adType) {
        JSONObject scope = getConfigScope();
        if (scope == null) {
            return true;
        }
        String snake = toSnakeCase(adType);
        if (scope.has(adType + "Enabled")) {
            return scope.optBoolean(adType + "Enabled", true);
        }
        if (scope.has(snake + "_enabled")) {
            return scope.optBoolean(snake + "_enabled", true);
        }
        JSONObject placement = findPlacementObject(scope, adType);
        return placement == null || placement.optBoolean("enabled", true);
    }

    /**
     * Direct keys in the scope win over a placements-style container. Example: "appOpen" tries
     * appOpen, app_open and appopen, then the same three inside placements, formats, adFormats or
     * ad_formats.
     */
    private JSONObject findPlacementObject(JSONObject scope, String adType) {
        if (scope == null || adType == null) {
            return null;
        }
        String snake = toSnakeCase(adType);
        JSONObject placement = firstObject(scope, adType, snake, adType.toLowerCase());
        if (placement != null) return placement;
        JSONObject placements = firstObject(scope, "placements", "formats", "adFormats", "ad_formats");
        return firstObject(placements, adType, snake, adType.toLowerCase());
    }

    /**
     * optJSONObject gives null for absent keys and for non-object values, so a string under an
     * earlier key does not stop the search.
     */
    private JSONObject firstObject(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            JSONObject value = object.optJSONObject(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Objects and arrays are skipped because optString would return their JSON text; numbers and
     * booleans come back as text. The first non-blank value is returned trimmed.
     */
    private String firstString(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            Object raw = object.opt(key);
            String value = raw instanceof JSONObject || raw instanceof JSONArray ? "" : object.optString(key, "");
            if (!isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Inserts an underscore only between a lowercase letter and an uppercase one, then lowercases
     * everything. "appOpen" gives "app_open" and "adMobAds" gives "ad_mob_ads"; digits and runs of
     * capitals are not split.
     */
    private String toSnakeCase(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
    }

    /**
     * Fetching is skipped unless the URL is non-blank, starts with http and contains neither of
     * the two listed fragments.
     */
    private boolean isConfigUrlReady() {
        return !isEmpty(CONFIG_URL)
                && CONFIG_URL.startsWith("http")
                && !CONFIG_URL.contains("your-user")
                && !CONFIG_URL.contains("your-repo");
    }

    /**
     * A null callback is accepted and ignored, so refresh can pass its absent completion callback
     * straight through.
     */
    private void postCallback(Runnable callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(callback);
    }

    /**
     * Lines are joined without their line breaks; for a JSON body, breaks outside strings are only
     * whitespace, so parsing is unaffected.
     */
    private String readResponse(HttpURLConnection connection) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line);
        }
        reader.close();
        return body.toString();
    }

    /**
     * Whitespace-only text counts as empty, so blank config values fall through to the next key or
     * the fallback.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
