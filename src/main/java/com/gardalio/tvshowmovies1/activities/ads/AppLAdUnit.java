/*
 * Holds the built-in ad settings and resolves the live values through RemoteAdConfig. Each getter
 * on the shared INSTANCE passes one local constant to the matching RemoteAdConfig method and
 * returns whatever comes back. The provider getters do the same for each ad slot, adding a literal
 * slot key. The static helpers sort an id string into unusable, test, production or configured.
 * The Yandex app-open manager calls isConfiguredAdId on a resolved id before it starts a load.
 */
package com.gardalio.tvshowmovies1.activities.ads;

public final class AppLAdUnit {

    /**
     * Provider name values. "auto" and "none" sit beside the concrete network names, and the
     * per-slot provider constants below are set from this set.
     */
    public static final String PROVIDER_NONE = "none";
    public static final String PROVIDER_AUTO = "auto";
    public static final String PROVIDER_APPLOVIN = "applovin";
    public static final String PROVIDER_YANDEX = "yandex";
    public static final String PROVIDER_ADMOB = "admob";
    public static final String PROVIDER_UNITY = "unity";
    public static final String PROVIDER_IRONSOURCE = "ironsource";

    /**
     * Built-in provider for each ad slot: MREC starts at "auto" and every other slot at "none".
     * The matching getter below passes each one to getProvider.
     */
    public static final String BANNER_PROVIDER = PROVIDER_NONE;
    public static final String MREC_PROVIDER = PROVIDER_AUTO;
    public static final String INTERSTITIAL_PROVIDER = PROVIDER_NONE;
    public static final String APP_OPEN_PROVIDER = PROVIDER_NONE;
    public static final String REWARD_PROVIDER = PROVIDER_NONE;
    public static final String NATIVE_PROVIDER = PROVIDER_NONE;
    /**
     * Interstitial pacing values: two actions before an ad, plus a cooldown flag with bounds given
     * in seconds, 60 minimum and 90 maximum.
     */
    public static final int INTERSTITIAL_MIN_ACTIONS_BEFORE_AD = 2;
    public static final boolean INTERSTITIAL_SMART_COOLDOWN_ENABLED = true;
    public static final int INTERSTITIAL_COOLDOWN_MIN_SECONDS = 60;
    public static final int INTERSTITIAL_COOLDOWN_MAX_SECONDS = 90;
    /**
     * Per-network ids and keys. The getters below pass each of these to RemoteAdConfig, so a
     * caller that reads one of these constants directly bypasses RemoteAdConfig.
     */
    public static final String API_KEY = "";
    public static final String ADMOB_APP_ID = "";
    public static final String ADMOB_BANNER_AD_UNIT_ID = "";
    public static final String ADMOB_MREC_AD_UNIT_ID = "";
    public static final String ADMOB_INTERSTITIAL_AD_UNIT_ID = "";
    public static final String ADMOB_APP_OPEN_AD_UNIT_ID = "";
    public static final String ADMOB_NATIVE_AD_UNIT_ID = "";
    public static final String ADMOB_REWARD_AD_UNIT_ID = "";
    public static final String BANNER_AD_UNIT_ID = "";
    public static final String NATIVE_AD_UNIT_ID = "";
    public static final String INTERSTITIAL_AD_UNIT_ID = "";
    public static final String REWARD_AD_UNIT_ID = "";
    public static final String YANDEX_BANNER_AD_UNIT_ID = "";
    public static final String YANDEX_MREC_AD_UNIT_ID = "";
    public static final String YANDEX_INTERSTITIAL_AD_UNIT_ID = "";
    public static final String YANDEX_APP_OPEN_AD_UNIT_ID = "";
    public static final String YANDEX_REWARD_AD_UNIT_ID = "";
    public static final String YANDEX_NATIVE_AD_UNIT_ID = "";
    public static final String UNITY_GAME_ID = "";
    /**
     * Boolean setting, unlike the string ids around it; isUnityTestMode passes it to
     * RemoteAdConfig.getUnityTestMode.
     */
    public static final boolean UNITY_TEST_MODE = false;
    public static final String UNITY_BANNER_AD_UNIT_ID = "";
    public static final String UNITY_MREC_AD_UNIT_ID = "";
    public static final String UNITY_INTERSTITIAL_AD_UNIT_ID = "";
    public static final String UNITY_REWARD_AD_UNIT_ID = "";
    public static final String IRONSOURCE_APP_KEY = "";
    public static final String IRONSOURCE_BANNER_AD_UNIT_ID = "";
    public static final String IRONSOURCE_MREC_AD_UNIT_ID = "";
    public static final String IRONSOURCE_INTERSTITIAL_AD_UNIT_ID = "";
    public static final String IRONSOURCE_REWARD_AD_UNIT_ID = "";
    public static final String IRONSOURCE_NATIVE_AD_UNIT_ID = "";

    /**
     * Single shared instance. The private constructor blocks other instances from outside, so
     * callers reach the getters as AppLAdUnit.INSTANCE.
     */
    public static final AppLAdUnit INSTANCE = new AppLAdUnit();

    private AppLAdUnit() {
    }

    /**
     * Each id getter returns RemoteAdConfig's result for its id and passes the same-named constant
     * alongside. The returned value is not validated here; the Yandex app-open loader checks it
     * with isConfiguredAdId before loading.
     */
    public String getApiKey() {
        return RemoteAdConfig.INSTANCE.getAppLovinSdkKey(API_KEY);
    }

    public String getBannerAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAppLovinBannerAdUnitId(BANNER_AD_UNIT_ID);
    }

    public String getInterstitialAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAppLovinInterstitialAdUnitId(INTERSTITIAL_AD_UNIT_ID);
    }

    public String getAppLovinMrecAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAppLovinMrecAdUnitId(NATIVE_AD_UNIT_ID);
    }

    public String getAppLovinNativeAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAppLovinNativeAdUnitId(NATIVE_AD_UNIT_ID);
    }

    public String getRewardAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAppLovinRewardAdUnitId(REWARD_AD_UNIT_ID);
    }

    public String getYandexBannerAdUnitId() {
        return RemoteAdConfig.INSTANCE.getYandexBannerAdUnitId(YANDEX_BANNER_AD_UNIT_ID);
    }

    public String getYandexMrecAdUnitId() {
        return RemoteAdConfig.INSTANCE.getYandexMrecAdUnitId(YANDEX_MREC_AD_UNIT_ID);
    }

    public String getYandexInterstitialAdUnitId() {
        return RemoteAdConfig.INSTANCE.getYandexInterstitialAdUnitId(YANDEX_INTERSTITIAL_AD_UNIT_ID);
    }

    public String getYandexAppOpenAdUnitId() {
        return RemoteAdConfig.INSTANCE.getYandexAppOpenAdUnitId(YANDEX_APP_OPEN_AD_UNIT_ID);
    }

    public String getYandexRewardAdUnitId() {
        return RemoteAdConfig.INSTANCE.getYandexRewardAdUnitId(YANDEX_REWARD_AD_UNIT_ID);
    }

    public String getAdMobAppId() {
        return RemoteAdConfig.INSTANCE.getAdMobAppId(ADMOB_APP_ID);
    }

    public String getAdMobBannerAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAdMobBannerAdUnitId(ADMOB_BANNER_AD_UNIT_ID);
    }

    public String getAdMobMrecAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAdMobMrecAdUnitId(ADMOB_MREC_AD_UNIT_ID);
    }

    public String getAdMobInterstitialAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAdMobInterstitialAdUnitId(ADMOB_INTERSTITIAL_AD_UNIT_ID);
    }

    public String getAdMobAppOpenAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAdMobAppOpenAdUnitId(ADMOB_APP_OPEN_AD_UNIT_ID);
    }

    public String getAdMobNativeAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAdMobNativeAdUnitId(ADMOB_NATIVE_AD_UNIT_ID);
    }

    public String getAdMobRewardAdUnitId() {
        return RemoteAdConfig.INSTANCE.getAdMobRewardAdUnitId(ADMOB_REWARD_AD_UNIT_ID);
    }

    public String getYandexNativeAdUnitId() {
        return RemoteAdConfig.INSTANCE.getYandexNativeAdUnitId(YANDEX_NATIVE_AD_UNIT_ID);
    }

    public String getUnityGameId() {
        return RemoteAdConfig.INSTANCE.getUnityGameId(UNITY_GAME_ID);
    }

    public String getUnityBannerAdUnitId() {
        return RemoteAdConfig.INSTANCE.getUnityBannerAdUnitId(UNITY_BANNER_AD_UNIT_ID);
    }

    public String getUnityMrecAdUnitId() {
        return RemoteAdConfig.INSTANCE.getUnityMrecAdUnitId(UNITY_MREC_AD_UNIT_ID);
    }

    public String getUnityInterstitialAdUnitId() {
        return RemoteAdConfig.INSTANCE.getUnityInterstitialAdUnitId(UNITY_INTERSTITIAL_AD_UNIT_ID);
    }

    public String getUnityRewardAdUnitId() {
        return RemoteAdConfig.INSTANCE.getUnityRewardAdUnitId(UNITY_REWARD_AD_UNIT_ID);
    }

    /**
     * Boolean counterpart of the id getters: it passes UNITY_TEST_MODE to RemoteAdConfig and
     * returns the boolean result.
     */
    public boolean isUnityTestMode() {
        return RemoteAdConfig.INSTANCE.getUnityTestMode(UNITY_TEST_MODE);
    }

    public String getIronSourceAppKey() {
        return RemoteAdConfig.INSTANCE.getIronSourceAppKey(IRONSOURCE_APP_KEY);
    }

    public String getIronSourceBannerAdUnitId() {
        return RemoteAdConfig.INSTANCE.getIronSourceBannerAdUnitId(IRONSOURCE_BANNER_AD_UNIT_ID);
    }

    public String getIronSourceMrecAdUnitId() {
        return RemoteAdConfig.INSTANCE.getIronSourceMrecAdUnitId(IRONSOURCE_MREC_AD_UNIT_ID);
    }

    public String getIronSourceInterstitialAdUnitId() {
        return RemoteAdConfig.INSTANCE.getIronSourceInterstitialAdUnitId(IRONSOURCE_INTERSTITIAL_AD_UNIT_ID);
    }

    public String getIronSourceRewardAdUnitId() {
        return RemoteAdConfig.INSTANCE.getIronSourceRewardAdUnitId(IRONSOURCE_REWARD_AD_UNIT_ID);
    }

    public String getIronSourceNativeAdUnitId() {
        return RemoteAdConfig.INSTANCE.getIronSourceNativeAdUnitId(IRONSOURCE_NATIVE_AD_UNIT_ID);
    }

    /**
     * Provider getters pass a literal slot key ("banner", "mrec", "interstitial", "appOpen",
     * "reward" or "native") together with that slot's constant. The key is passed exactly as
     * spelled, including the camelCase "appOpen".
     */
    public String getBannerProvider() {
        return RemoteAdConfig.INSTANCE.getProvider("banner", BANNER_PROVIDER);
    }

    public String getMrecProvider() {
        return RemoteAdConfig.INSTANCE.getProvider("mrec", MREC_PROVIDER);
    }

    public String getInterstitialProvider() {
        return RemoteAdConfig.INSTANCE.getProvider("interstitial", INTERSTITIAL_PROVIDER);
    }

    public String getAppOpenProvider() {
        return RemoteAdConfig.INSTANCE.getProvider("appOpen", APP_OPEN_PROVIDER);
    }

    public String getRewardProvider() {
        return RemoteAdConfig.INSTANCE.getProvider("reward", REWARD_PROVIDER);
    }

    public String getNativeProvider() {
        return RemoteAdConfig.INSTANCE.getProvider("native", NATIVE_PROVIDER);
    }

    /**
     * An id counts as production when it is usable and matches no test marker. For example,
     * "abc-123" gives true, "demo-1" gives false, and null or "   " give false.
     */
    public static boolean isProductionAdId(String adId) {
        if (!hasUsableAdId(adId)) {
            return false;
        }

        return !isTestAdId(adId);
    }

    /**
     * Production ids are always accepted, and test ids only when testModeEnabled is set. Because
     * production already excludes test ids, the result is usable and (not test, or test mode on).
     * For example, "demo-7" gives false with test mode off and true with it on, while "   " gives
     * false either way.
     */
    public static boolean isConfiguredAdId(String adId, boolean testModeEnabled) {
        if (!hasUsableAdId(adId)) {
            return false;
        }

        return isProductionAdId(adId) || (testModeEnabled && isTestAdId(adId));
    }

    /**
     * The id is trimmed and lowercased, so matching ignores case and surrounding spaces. It then
     * counts as a test id if it starts with "demo-" or contains the fixed marker string anywhere,
     * so " DEMO-Banner " is a test id. Null returns false here and is rejected separately by
     * hasUsableAdId.
     */
    public static boolean isTestAdId(String adId) {
        if (adId == null) {
            return false;
        }

        String normalizedAdId = adId.trim().toLowerCase();
        return normalizedAdId.startsWith("demo-")
                || normalizedAdId.contains("ca-app-pub-3940256099942544");
    }

    /**
     * Rejects null, values that are blank after trimming, and exactly three all-zero strings of 5,
     * 7 and 10 digits. The comparison runs on the trimmed value, so " 00000 " is rejected. Only
     * trimming is applied here, not lowercasing.
     */
    private static boolean hasUsableAdId(String adId) {
        if (adId == null) {
            return false;
        }

        String normalizedAdId = adId.trim();
        return !normalizedAdId.isEmpty()
                && !"00000".equals(normalizedAdId)
                && !"0000000".equals(normalizedAdId)
                && !"0000000000".equals(normalizedAdId);
    }
}
