/*
 * Checks how RemoteAdConfig and AppLAdUnit resolve providers, test mode, unit ids, the access
 * screen, force update and interstitial pacing from JSON. Each test installs a config through
 * AdConfigs (the sample, the sample with dotted-path overrides, a resource file or a literal
 * string) and reads the values back through the singletons. One test instead launches the splash
 * screen and polls until the config the app fetched has arrived. Both singletons outlive a test,
 * so teardown reinstalls the sample.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.activities.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 9 (RemoteAdConfig) and the lookup rules of RemoteAdConfig and AppLAdUnit. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAdConfigTest {
    private final RemoteAdConfig config = RemoteAdConfig.INSTANCE;
    private final AppLAdUnit units = AppLAdUnit.INSTANCE;

    @Before
    public void awaitAppFetch() throws Exception {
        // Lets any pending fetch finish first, so the config a test installs is the one it reads.
        AdConfigs.awaitFetch();
    }

    @After
    public void restoreSample() throws Exception {
        AdConfigs.use(AdConfigs.sample());
    }

    @Test
    public void startedAppReadsTheServedConfig() {
        // Starts from an empty config so that a non-empty access code can only come from the
        // config the launched app fetches.
        AdConfigs.use("{}");
        AppFlow flow = new AppFlow();
        flow.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Polls in 100 ms steps for up to 20 s; if the fetch never lands, the assertions below
        // fail against the empty config.
        for (long end = System.currentTimeMillis() + 20_000;
                config.getAccessCode("").isEmpty() && System.currentTimeMillis() < end; ) {
            flow.run(100);
        }

        // The providers in order: app open, interstitial, reward, banner, MREC, native.
        assertEquals(Arrays.asList("admob", "yandex", "applovin", "levelplay", "unity", "admob"), Arrays.asList(
                units.getAppOpenProvider(), units.getInterstitialProvider(), units.getRewardProvider(),
                units.getBannerProvider(), units.getMrecProvider(), units.getNativeProvider()));
        assertTrue(config.isTestModeEnabled());
        assertEquals("ca-app-pub-3940256099942544/9257395921", units.getAdMobAppOpenAdUnitId());
        assertEquals("demo-interstitial-yandex", units.getYandexInterstitialAdUnitId());
        assertEquals("demo-applovin-rewarded", units.getRewardAdUnitId());
        assertEquals("demo-levelplay-banner", units.getIronSourceBannerAdUnitId());
        assertEquals("demo-unity-mrec", units.getUnityMrecAdUnitId());
        assertEquals("ca-app-pub-3940256099942544/2247696110", units.getAdMobNativeAdUnitId());
        // The defaults passed here and below are the opposite of the expected answer, or 0, so a
        // pass shows the value came from the config and not the fallback.
        assertTrue(config.isAccessScreenEnabled(false));
        assertEquals("NOVA2026", config.getAccessCode(""));
        assertEquals("Continue", config.getAccessButtonText(""));
        assertTrue(config.isPlayNowVisible(false));
        assertFalse(config.isForceUpdateEnabled());
        assertEquals("com.example.updated.app", config.getForceUpdatePackage());
        assertTrue(config.isInterstitialSmartCooldownEnabled(false));
        assertEquals(3, config.getInterstitialMinActionsBeforeAd(0));
        assertEquals(30, config.getInterstitialCooldownMinSeconds(0));
        assertEquals(45, config.getInterstitialCooldownMaxSeconds(0));
        String[] triggers = {"open_details", "play_now", "select_provider", "trailer", "search_tab"};
        boolean[] enabled = {true, true, false, true, false};
        for (int i = 0; i < triggers.length; i++) {
            // The default is the inverse of the expected flag, so each trigger must be decided by
            // the served config.
            assertEquals(triggers[i], enabled[i], config.isInterstitialTriggerEnabled(triggers[i], !enabled[i]));
        }
    }

    @Test
    public void testModeAndUnitIdsFollowProviderThenScopeThenRoot() throws Exception {
        AdConfigs.use(AdConfigs.resource("ids.json"));
        assertTrue(config.isTestModeEnabled());              // no scope flag: the root's
        assertFalse(config.isTestModeEnabled("unity"));      // the provider's own flag
        assertFalse(config.isTestModeEnabled("yandex"));     // ... also under its settings
        // Unit ids come from a placement, then the network's section, then the scope, as the three
        // AdMob lookups below show.
        assertEquals("ca-app-pub-1/placement", units.getAdMobBannerAdUnitId());
        assertEquals("ca-app-pub-1/network", units.getAdMobInterstitialAdUnitId());
        assertEquals("scope", units.getAdMobRewardAdUnitId());
        assertEquals("ca-app-pub-1/placement", units.getAdMobMrecAdUnitId()); // test mode: the banner's
        assertEquals("key-1", units.getIronSourceAppKey());  // other spellings of the network
        assertEquals("", units.getIronSourceBannerAdUnitId()); // placeholder id
        assertEquals("12345", units.getUnityGameId());
        assertFalse(units.isUnityTestMode());
        assertEquals("", units.getYandexBannerAdUnitId());   // test id without test mode
        assertEquals("demo-applovin-banner", units.getBannerAdUnitId());

        // Placement objects, on the scope or without an id under the network, are not unit ids.
        AdConfigs.use("{\"ads\": {\"banner\": {\"provider\": \"yandex\"},"
                + " \"yandex\": {\"native\": {\"provider\": \"yandex\", \"enabled\": false}}}}");
        // Both give "" because neither object carries an id of its own to return.
        assertEquals("", units.getYandexBannerAdUnitId());
        assertEquals("", units.getYandexNativeAdUnitId());

        AdConfigs.use(AdConfigs.sampleWith("testMode", false));
        // The sample sets ads.testMode, and that scope flag wins over the root being false.
        assertTrue(config.isTestModeEnabled());              // the scope's flag wins over the root's
        AdConfigs.use(AdConfigs.sampleWith("testMode", false, "ads.testMode", null));
        // With the scope flag removed, the root's false applies; the AdMob app-open id then
        // becomes "", as test ids are dropped outside test mode.
        assertFalse(config.isTestModeEnabled());
        assertEquals("", units.getAdMobAppOpenAdUnitId());
    }

    @Test
    public void providerComesFromPlacementThenProvidersThenScopeKeys() throws Exception {
        AdConfigs.use(AdConfigs.resource("providers.json"));
        // The second argument is the fallback; no lookup here returns it.
        assertEquals("unity", config.getProvider("banner", "x"));
        assertEquals("admob", config.getProvider("appOpen", "x"));
        assertEquals("applovin", config.getProvider("reward", "x"));
        assertEquals("ironsource", config.getProvider("mrec", "x"));
        assertEquals("none", config.getProvider("interstitial", "x"));
        assertEquals("none", config.getProvider("native", "x"));

        // adsEnabled false turns every placement off even though enabled is true.
        AdConfigs.use(AdConfigs.sampleWith("ads.adsEnabled", false, "ads.enabled", true));
        assertEquals("none", config.getProvider("banner", "x"));
        // AppLAdUnit's defaults: MREC chooses itself, the rest stay off.
        AdConfigs.use("{}");
        // With nothing configured, MREC resolves to "auto" and the other placements to "none".
        assertEquals("auto", units.getMrecProvider());
        assertEquals("none", units.getBannerProvider());
        assertEquals("none", units.getAppOpenProvider());
    }

    @Test
    public void accessPlayNowAndUpdateReadTheRootBeforeTheAdsScope() throws Exception {
        AdConfigs.use(AdConfigs.resource("access.json"));
        // A value the root has wins; a value only the ads scope holds comes from there.
        assertEquals("Root title", config.getAccessTitle("x"));
        assertEquals("SCOPE", config.getAccessCode("x"));
        assertEquals("Scope subtitle", config.getAccessSubtitle("x"));
        assertEquals("Go", config.getAccessButtonText("x"));
        assertTrue(config.isAccessScreenEnabled(false));
        assertTrue(config.isPlayNowVisible(false));
        assertTrue(config.isForceUpdateEnabled());
        assertEquals("root.package", config.getForceUpdatePackage());

        // A blank code turns the access screen off even with a true default, and getAccessCode
        // returns its fallback.
        AdConfigs.use(AdConfigs.sampleWith("access.code", " "));
        assertFalse(config.isAccessScreenEnabled(true));
        assertEquals("fallback", config.getAccessCode("fallback"));
        AdConfigs.use(AdConfigs.sampleWith("access.enabled", false));
        assertFalse(config.isAccessScreenEnabled(true));

        // The sample's root update block says off, so an ads-scope status of "on" changes nothing.
        AdConfigs.use(AdConfigs.sampleWith("ads.newAppStatus", "on"));
        assertFalse(config.isForceUpdateEnabled());          // the root's "off" decides
        // A status of "1" turns force update on and "2" turns it off; with no status, required
        // true turns it on.
        AdConfigs.use(AdConfigs.sampleWith("update.status", "1"));
        assertTrue(config.isForceUpdateEnabled());
        AdConfigs.use(AdConfigs.sampleWith("update.status", "2"));
        assertFalse(config.isForceUpdateEnabled());
        AdConfigs.use(AdConfigs.sampleWith("update.status", null, "update.required", true));
        assertTrue(config.isForceUpdateEnabled());
        // With the root update block removed, the ads scope's update object is read, and its
        // status "true" turns force update on.
        AdConfigs.use(AdConfigs.sampleWith("update", null, "ads.update", new JSONObject("{\"status\":\"true\"}")));
        assertTrue(config.isForceUpdateEnabled());
    }

    @Test
    public void interstitialPacingKeys() throws Exception {
        AdConfigs.use(AdConfigs.resource("pacing.json"));
        assertFalse(config.isInterstitialSmartCooldownEnabled(true));
        // In pacing.json a fixed cooldown sets both bounds to the same 20 s, overriding the
        // defaults of 60 and 90.
        assertEquals(20, config.getInterstitialCooldownMinSeconds(60)); // a fixed cooldown wins
        assertEquals(20, config.getInterstitialCooldownMaxSeconds(90));
        assertEquals(4, config.getInterstitialMinActionsBeforeAd(2));
        assertFalse(config.isInterstitialTriggerEnabled("openDetails", true));
        assertTrue(config.isInterstitialTriggerEnabled("selectProvider", false)); // as snake case
        assertTrue(config.isInterstitialTriggerEnabled("trailer", true));

        // A negative fixed cooldown is ignored, so the sample's 30 and 45 s apply instead of the
        // 60 and 90 defaults.
        AdConfigs.use(AdConfigs.sampleWith("ads.placements.interstitial.cooldownSeconds", -1));
        assertEquals(30, config.getInterstitialCooldownMinSeconds(60));
        assertEquals(45, config.getInterstitialCooldownMaxSeconds(90));
    }

    @Test
    public void adIdRules() {
        // Null, blank and these all-zero strings fail even when the second argument is true.
        for (String unusable : new String[]{null, " ", "00000", "0000000", "0000000000"}) {
            assertFalse(AppLAdUnit.isConfiguredAdId(unusable, true));
        }
        // "demo-unit" passes only when the second argument is true, while "000" passes without it.
        assertTrue(AppLAdUnit.isConfiguredAdId("000", false));
        assertFalse(AppLAdUnit.isConfiguredAdId("demo-unit", false));
        assertTrue(AppLAdUnit.isConfiguredAdId("demo-unit", true));
        // Case and surrounding spaces are ignored, and the test-publisher text counts anywhere in
        // the id, not only at the start.
        assertTrue(AppLAdUnit.isTestAdId(" CA-APP-PUB-3940256099942544/1 "));
        assertTrue(AppLAdUnit.isTestAdId("x/ca-app-pub-3940256099942544"));
        assertFalse(AppLAdUnit.isProductionAdId("DEMO-unit"));
        assertTrue(AppLAdUnit.isProductionAdId("ca-app-pub-1/2"));
    }
}
