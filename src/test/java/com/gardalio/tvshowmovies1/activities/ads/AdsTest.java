/*
 * Exercises AppLAds end to end on a launched MainActivity: interstitial pacing, reward callbacks,
 * banner, MREC and native views for each provider, SDK start-up and provider-name parsing. Before
 * each test, AdConfigs installs a JSON config. AppLAds then reads it to choose a provider and its
 * rules, and the Robolectric looper, driven by flow.run, delivers loads, shows and closes.
 * AppLAds.INSTANCE outlives single tests, so setup reinstalls the sample config and clears pacing,
 * and teardown restores the sample. Callbacks append to one shared events list, so tests can check
 * how many fired and in what order.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.activities.MainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.services.banners.BannerView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 10 (ads through AppLAds, AppLAdUnit and NativeAdController) and AppLAds' rules. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The singleton keeps loaded ads and pacing counters between tests in one sandbox, so each
     * test must set the config it relies on rather than assume a fresh object.
     */
    private final AppLAds ads = AppLAds.INSTANCE;
    /**
     * Filled by the Runnables from event(name) in the order AppLAds calls them, and cleared by
     * tests that loop over providers.
     */
    private final List<String> events = new ArrayList<>();
    private AppFlow flow;
    private Activity main;
    private SharedPreferences pacing;

    @Before
    public void openMainScreen() throws Exception {
        // The main screen is launched first because the ad, preference and connectivity calls
        // below all take this activity as their context.
        flow = new AppFlow();
        main = flow.launch(MainActivity.class, new Intent());
        // Waits for the fetch AdConfigs has pending before installing the sample and clearing
        // pacing, so every test starts from the same rules and a zero action count.
        AdConfigs.awaitFetch();
        AdConfigs.use(AdConfigs.sample());
        AdConfigs.resetPacing();
        // The same preference file AppLAds keeps its pacing in; tests read actions_since_last_ad,
        // last_shown_at_ms and next_cooldown_ms from it directly.
        pacing = main.getSharedPreferences("interstitial_frequency", 0);
        // Robolectric's default network lacks the internet capability the Unity and LevelPlay paths ask for.
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // A shadow capabilities object starts with no capabilities; only the internet one is
        // added, and it is attached to the active network.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
    }

    @After
    public void restoreSample() throws Exception {
        AdConfigs.use(AdConfigs.sample());
    }

    /**
     * Returns a fresh Runnable each call, so one name can be handed to several callbacks and each
     * call still records once.
     */
    private Runnable event(String name) {
        return () -> events.add(name);
    }

    /**
     * True only when an ad is actually shown; when it is skipped, the "then" Runnable runs before
     * this returns, and when it is shown, it runs only after the ad closes on the looper.
     */
    private boolean interstitial(String trigger) {
        return ads.showInterstitialThen(event("then"), trigger);
    }

    /**
     * Trace with the sample's three actions: calls one and two are counted but skipped (events 1,
     * 2); call three shows, so events stays at 2 until flow.run closes the ad, and then reaches 3.
     */
    @Test
    public void interstitialShowsOncePacingAllowsAndThenContinues() {
        ads.preloadInterstitial();
        flow.run(300);
        assertTrue(ads.isInterstitialReady());

        // The sample wants three counted actions before an ad; skipped actions continue at once.
        assertFalse(interstitial(AppLAds.TRIGGER_OPEN_DETAILS));
        assertFalse(interstitial(AppLAds.TRIGGER_PLAY_NOW));
        assertEquals(2, events.size());
        assertTrue(interstitial(AppLAds.TRIGGER_TRAILER));
        assertEquals(2, events.size());
        flow.run(300);
        assertEquals(3, events.size());

        // A shown ad resets the counter to 0, stamps the time, and draws a new cooldown in
        // milliseconds from the sample's 30 to 45 s window.
        assertEquals(0, pacing.getInt("actions_since_last_ad", -1));
        assertTrue(pacing.getLong("last_shown_at_ms", 0) > 0);
        long cooldown = pacing.getLong("next_cooldown_ms", 0);
        assertTrue(cooldown >= 30_000 && cooldown <= 45_000);
        // Three more actions inside the cooldown still show nothing.
        for (int i = 0; i < 3; i++) {
            assertFalse(interstitial(AppLAds.TRIGGER_OPEN_DETAILS));
        }
        assertEquals(6, events.size());
    }

    @Test
    public void rewardAdReportsEarnedAndDismissedPerProviderAndFailsWhenOff() throws Exception {
        // The same preload, show and close cycle runs on the singleton once per provider, so
        // events is cleared before each show to check only that show's callbacks.
        for (String provider : new String[]{"applovin", "yandex", "admob", "unity", "levelplay"}) {
            AdConfigs.use(AdConfigs.sampleWith("ads.providers.reward", provider));
            ads.preloadRewardAd();
            flow.run(300);
            assertTrue(provider, ads.isRewardAdReady());
            events.clear();
            assertTrue(ads.showRewardAd(event("earned"), event("failed"), event("dismissed")));
            flow.run(300);
            // Earned comes before dismissed, and failed is never called when an ad was ready.
            assertEquals(provider, Arrays.asList("earned", "dismissed"), events);
        }
        AdConfigs.use(AdConfigs.sampleWith("ads.providers.reward", "none"));
        events.clear();
        // With the provider off, showRewardAd returns false and calls the failure callback before
        // returning; no looper run is needed to see it.
        assertFalse(ads.showRewardAd(event("earned"), event("failed"), event("dismissed")));
        assertEquals(Arrays.asList("failed"), events);
    }

    @Test
    public void adMobRewardRetryWithNoScreenLeftLoadsNothing() throws Exception {
        AdConfigs.use(AdConfigs.sampleWith("ads.providers.reward", "none"));
        ads.preloadRewardAd(); // drops an AdMob reward ad an earlier test left loaded
        AdConfigs.use(AdConfigs.sampleWith("ads.providers.reward", "admob"));
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // A fresh shadow capabilities object has no internet capability, so from here the device
        // counts as offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        ads.preloadRewardAd();
        flow.run(300); // the load fails offline; its retry comes 2 s later
        // The screen is cleared after the first failure but before its 2 s retry; flow.run(2500)
        // then passes the retry time, which finds no activity and loads nothing.
        ads.clearCurrentActivity(main);
        flow.run(2500);
        assertFalse(ads.isRewardAdReady());
    }

    @Test
    public void bannerAndMrecContainersGetTheProvidersView() throws Exception {
        // Each row pairs a provider name with the view class expected in both containers; under
        // the sample, "auto" yields the Yandex banner, and "none" leaves the containers empty.
        Object[][] cases = {
                {"levelplay", LevelPlayBannerAdView.class}, {"unity", BannerView.class},
                {"admob", AdView.class}, {"yandex", BannerAdView.class}, {"applovin", MaxAdView.class},
                {"auto", BannerAdView.class}, {"none", null}};
        float density = main.getResources().getDisplayMetrics().density;
        for (Object[] c : cases) {
            AdConfigs.use(AdConfigs.sampleWith("ads.providers.banner", c[0], "ads.providers.mrec", c[0]));
            ViewGroup banner = (ViewGroup) ads.createBannerAd(main);
            ViewGroup mrec = (ViewGroup) ads.createMRECAd(main);
            flow.run(200);
            for (ViewGroup slot : new ViewGroup[]{banner, mrec}) {
                View ad = slot.getChildAt(0);
                // c[0] + "" turns the Object into the String message; the class must be the same
                // one, so a subclass would fail.
                assertSame(c[0] + "", c[1], ad == null ? null : ad.getClass());
            }
            // Heights are 50 and 250 dp turned into pixels and cut to int; at a density of 2 that
            // is 100 and 500 px. They hold even for "none", so the layout keeps its space.
            assertEquals((int) (50 * density), banner.getLayoutParams().height);
            assertEquals((int) (250 * density), mrec.getLayoutParams().height);
            ads.destroyAdView(mrec);
            // destroyAdView takes the provider's view out of the container, leaving it empty.
            assertEquals(0, mrec.getChildCount());
        }
    }

    @Test
    public void nativeAdShowsPerPageWithRevealAndDestroy() {
        // The slot is attached to the content view so it has layout parameters and a parent, like
        // a real ad slot.
        FrameLayout slot = new FrameLayout(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(slot);
        NativeAdController controller = ads.createNativeAdController(main);
        List<Boolean> visible = new ArrayList<>();
        controller.setVisibilityListener(visible::add);
        controller.bind(slot);
        // bind alone hides the slot; it becomes visible only once an ad is in place.
        assertEquals(View.GONE, slot.getVisibility());

        controller.showForPage(0);
        flow.run(400);
        View first = slot.getChildAt(0);
        assertTrue(first instanceof NativeAdView);
        assertEquals(View.VISIBLE, slot.getVisibility());
        // Alpha 1 and a WRAP_CONTENT height after 400 ms show that the reveal has finished and the
        // slot has taken the ad's height.
        assertEquals(1f, slot.getAlpha(), 0f);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, slot.getLayoutParams().height);
        assertEquals(Boolean.TRUE, visible.get(visible.size() - 1));
        // Showing page 0 has already loaded an ad for page 1.
        assertTrue(controller.isAdReady(1));

        controller.showForPage(1);
        flow.run(100);
        // Page 1 shows a different view from page 0, and afterwards an ad for page 0 is ready
        // again.
        assertNotSame(first, slot.getChildAt(0));
        assertTrue(controller.isAdReady(0));

        // destroy empties the slot, hides it, reports false to the listener and drops the ads
        // loaded ahead, so isAdReady(1) goes back to false.
        controller.destroy();
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(Boolean.FALSE, visible.get(visible.size() - 1));
        assertFalse(controller.isAdReady(1));
    }

    @Test
    public void everyNetworkSdkInitialises() {
        // One Runnable is shared by all five starts; exactly five events show each network
        // reported ready once, neither skipped nor repeated.
        Runnable done = event("ready");
        ads.initializeYandexSDK(main, done);
        ads.initializeAdMobSDK(main, done);
        ads.initializeUnitySDK(main, done);
        ads.initializeIronSourceSDK(main, done);
        ads.initializeAppLovinSDK(main, done);
        flow.run(200);
        assertEquals(5, events.size());
    }

    @Test
    public void nativeProvidersBuildTheirOwnLayouts() throws Exception {
        Object[][] cases = {{"yandex", com.yandex.mobile.ads.nativeads.NativeAdView.class},
                {"applovin", MaxNativeAdView.class}, {"levelplay", NativeAdLayout.class}, {"none", null}};
        // Every case uses a new slot and controller, and destroys the controller at the end, so no
        // ad from one provider stays for the next.
        for (Object[] c : cases) {
            AdConfigs.use(AdConfigs.sampleWith("ads.providers.native", c[0]));
            FrameLayout slot = new FrameLayout(main);
            ((ViewGroup) main.findViewById(android.R.id.content)).addView(slot);
            NativeAdController controller = ads.createNativeAdController(main);
            controller.bind(slot);
            controller.showForPage(0);
            flow.run(300);
            View ad = slot.getChildAt(0);
            assertSame(c[0] + "", c[1], ad == null ? null : ad.getClass());
            controller.destroy();
        }
    }

    @Test
    public void everyInterstitialProviderShowsAndContinues() throws Exception {
        for (String provider : new String[]{"yandex", "applovin", "admob", "unity", "levelplay"}) {
            // With smart cooldown off, even search_tab, which the sample switches off, shows an ad
            // on the first call.
            AdConfigs.use(AdConfigs.sampleWith("ads.providers.interstitial", provider,
                    "ads.placements.interstitial.smartCooldownEnabled", false));
            ads.preloadInterstitial();
            flow.run(300);
            events.clear();
            assertTrue(provider, interstitial(AppLAds.TRIGGER_SEARCH_TAB));
            flow.run(300);
            // Exactly one event per provider: the continuation runs once, after the ad closes.
            assertEquals(provider, 1, events.size());
        }
    }

    @Test
    public void providerNamesIgnoreCaseSpacesAndSeparators() throws Exception {
        // Names are trimmed, compared without case, and stripped of underscores and hyphens;
        // "auto" resolves to AdMob while the sample has an AdMob app-open unit, and an unknown
        // name enables neither provider.
        String[][] cases = {{" Ad_Mob ", "admob"}, {"YANDEX", "yandex"}, {"auto", "admob"}, {"bogus", ""}};
        for (String[] c : cases) {
            AdConfigs.use(AdConfigs.sampleWith("ads.providers.appOpen", c[0]));
            assertEquals(c[0], c[1], (ads.isAdMobAppOpenEnabled() ? "admob" : "")
                    + (ads.isYandexAppOpenEnabled() ? "yandex" : ""));
        }
        // Under auto, Yandex serves app-open ads only while AdMob has no unit.
        AdConfigs.use(AdConfigs.sampleWith("ads.providers.appOpen", "auto", "ads.admob.appOpen", ""));
        assertTrue(ads.isYandexAppOpenEnabled());
        // The hyphen and capitals are ignored here as well, and the banner path builds a LevelPlay
        // view.
        AdConfigs.use(AdConfigs.sampleWith("ads.providers.banner", "Level-Play"));
        ViewGroup banner = (ViewGroup) ads.createBannerAd(main);
        flow.run(200);
        assertTrue(banner.getChildAt(0) instanceof LevelPlayBannerAdView);
    }

    @Test
    public void pacingCountsEnabledTriggersAndKeepsTheCooldownInPreferences() {
        ads.preloadInterstitial();
        flow.run(300);
        // Triggers switched off in the sample, and unknown ones, neither show nor count.
        assertFalse(interstitial(AppLAds.TRIGGER_SELECT_PROVIDER));
        assertFalse(interstitial(AppLAds.TRIGGER_SEARCH_TAB));
        assertFalse(interstitial("share"));
        assertFalse(interstitial(AppLAds.TRIGGER_PLAY_NOW));
        // Only play_now counted, so the counter is 1; all four calls continued at once, giving 4
        // events.
        assertEquals(1, pacing.getInt("actions_since_last_ad", 0));
        assertEquals(4, events.size());

        // A 20 s cooldown saved before a restart holds instead of the config's 30 to 45 s.
        long now = System.currentTimeMillis();
        // commit writes at once, and resetPacing then makes AppLAds read these values back, like a
        // restart; with 10 s gone of a 20 s cooldown, five actions still show nothing.
        pacing.edit().putLong("last_shown_at_ms", now - 10_000)
                .putLong("next_cooldown_ms", 20_000).putInt("actions_since_last_ad", 5).commit();
        AdConfigs.resetPacing();
        assertFalse(interstitial(AppLAds.TRIGGER_OPEN_DETAILS));
        // At 21 s the saved 20 s cooldown has passed and the ad shows; under the config's 30 to 45
        // s, it would still be blocked.
        pacing.edit().putLong("last_shown_at_ms", now - 21_000).commit();
        AdConfigs.resetPacing();
        assertTrue(interstitial(AppLAds.TRIGGER_OPEN_DETAILS));
    }
}
