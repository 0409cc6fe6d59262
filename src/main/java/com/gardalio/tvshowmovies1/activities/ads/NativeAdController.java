/*
 * Loads one native ad per page index from the ad network named by a remote setting, caches it, and
 * shows it in a bound container with a height-and-fade reveal. Public calls must run on the main
 * thread, and network callbacks hand their results back to it through mainHandler in onLoadSuccess
 * and onLoadFailed. Three page-keyed sparse arrays track ready, loading and failed pages.
 * loadToken stamps every request, so results that arrive after a provider switch or destroy are
 * thrown away. Each network has a load method and a view builder, and destroyLoadedAd releases
 * whatever SDK objects a cached LoadedNativeAd holds.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ironsource.mediationsdk.ads.nativead.LevelPlayMediaView;
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd;
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener;
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout;
import com.ironsource.mediationsdk.ads.nativead.interfaces.NativeAdDataInterface;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.gardalio.tvshowmovies1.R;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.NativeAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.Locale;

/**
 * The page arrays and the container are changed only from the main-thread entry points or from
 * runnables posted to mainHandler, so no locking is used.
 */
public final class NativeAdController {

    private static final String TAG = "NativeAdController";
    /**
     * Length in milliseconds of the reveal animation run by showContainerAnimated.
     */
    private static final long REVEAL_DURATION_MS = 180L;

    private final Context appContext;
    /**
     * Tied to the main looper, so load results posted here change the page arrays and views on the
     * same thread as the public entry points.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a page index to the ad loaded for it. An entry may also be the displayedAd, so code
     * that replaces an entry checks this before destroying it.
     */
    private final SparseArray<LoadedNativeAd> readyAds = new SparseArray<>();
    /**
     * Entries are set back to false rather than removed, so get(page, false) is the test for an
     * in-flight request.
     */
    private final SparseArray<Boolean> loadingPages = new SparseArray<>();
    /**
     * A failed page is not requested again until syncProvider or destroy clears this array.
     */
    private final SparseArray<Boolean> failedPages = new SparseArray<>();

    /**
     * Set by bind. It is null before bind and after destroy, and every view helper checks for
     * null.
     */
    private ViewGroup container;
    private VisibilityListener visibilityListener;
    /**
     * Stays -1 until showForPage runs, so no page matches and background loads are not displayed
     * on their own.
     */
    private int currentPage = -1;
    /**
     * Generation counter. Each load captures its value, and a callback whose captured token no
     * longer matches drops its result. It is incremented on a provider change and on destroy.
     */
    private int loadToken;
    private boolean destroyed;
    /**
     * The provider the caches were filled for. It is compared with resolveProvider() to detect a
     * remote switch.
     */
    private AppLAds.AdProvider activeProvider = AppLAds.AdProvider.NONE;
    /**
     * The ad attached to container right now. It may still be cached in readyAds under its page.
     */
    private LoadedNativeAd displayedAd;
    private ValueAnimator revealAnimator;

    public NativeAdController(Context context) {
        // Only the application context is kept; it is used for layout inflation, SDK
        // initialisation calls and ad loaders.
        this.appContext = context.getApplicationContext();
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * Attaches the container and hides it at once. showForPage ignores calls until this has
     * supplied a container.
     */
    public void bind(ViewGroup container) {
        ensureMainThread();
        this.container = container;
        hideContainerImmediate();
    }

    /**
     * Starts a background load for a page without changing currentPage. It does nothing for a
     * negative page, when no provider resolves, or when the page is already ready, loading or
     * marked failed. syncProvider runs first, so a provider switch empties the stale caches before
     * these checks are made.
     */
    public void preloadPage(int page) {
        ensureMainThread();
        if (destroyed || page < 0) {
            return;
        }

        AppLAds.AdProvider provider = resolveProvider();
        syncProvider(provider);
        if (provider == AppLAds.AdProvider.NONE
                || readyAds.get(page) != null
                || loadingPages.get(page, false)
                || failedPages.get(page, false)) {
            return;
        }

        loadForPage(page, provider, true);
    }

    /**
     * True only when a cached ad exists for the page. Pages that are still loading or have failed
     * report false.
     */
    public boolean isAdReady(int page) {
        ensureMainThread();
        return !destroyed && readyAds.get(page) != null;
    }

    /**
     * Makes the page current and either shows its cached ad or starts a foreground load, then
     * preloads page + 1. Example: page 3 has nothing cached and nothing is displayed. The
     * container is hidden, page 3 loads with preload false, and page 4 is preloaded. When page 3's
     * ad arrives, onLoadSuccess sees that page == currentPage and displays it.
     */
    public void showForPage(int page) {
        ensureMainThread();
        if (destroyed || container == null || page < 0) {
            return;
        }

        // Set before any load starts, so a result for this page is shown as soon as it arrives.
        currentPage = page;
        AppLAds.AdProvider provider = resolveProvider();
        syncProvider(provider);

        if (provider == AppLAds.AdProvider.NONE) {
            clearDisplayedAd();
            hideContainerImmediate();
            return;
        }

        LoadedNativeAd loadedAd = readyAds.get(page);
        if (loadedAd != null) {
            displayAd(loadedAd);
        } else {
            // A page that already failed is not retried here; the container is emptied and hidden
            // instead.
            if (failedPages.get(page, false)) {
                clearDisplayedAd();
                hideContainerImmediate();
            } else {
                // If an earlier page's ad is on screen, it stays visible until the new page's ad
                // replaces it or the load for this page fails.
                if (displayedAd == null) {
                    hideContainerImmediate();
                }
                loadForPage(page, provider, false);
            }
        }

        // Runs whenever a provider is active, including on a cache hit or a failed page, so the
        // next page starts loading ahead of time.
        preloadNext(page, provider);
    }

    /**
     * Makes the controller inert. The destroyed flag stops every entry point and posted callback,
     * and the token bump makes in-flight loads stale. The on-screen view is detached before the
     * cached ads are released.
     */
    public void destroy() {
        ensureMainThread();
        destroyed = true;
        loadToken++;

        if (revealAnimator != null) {
            revealAnimator.cancel();
            revealAnimator = null;
        }

        clearDisplayedAd();
        for (int i = 0; i < readyAds.size(); i++) {
            destroyLoadedAd(readyAds.valueAt(i));
        }
        readyAds.clear();
        loadingPages.clear();
        failedPages.clear();
        hideContainerImmediate();
        // Dropped last, after hideContainerImmediate has reset its height, alpha and visibility.
        container = null;
    }

    /**
     * Empties all page state when the resolved provider differs from the one the caches were
     * filled for, for example when the remote setting moves from ADMOB to YANDEX. The token bump
     * makes in-flight ADMOB loads stale, every cached ad is destroyed, and the loading and failed
     * flags are cleared so pages can be tried again on the new network.
     */
    private void syncProvider(AppLAds.AdProvider provider) {
        if (activeProvider == provider) {
            return;
        }

        loadToken++;
        clearDisplayedAd();
        for (int i = 0; i < readyAds.size(); i++) {
            destroyLoadedAd(readyAds.valueAt(i));
        }
        readyAds.clear();
        loadingPages.clear();
        failedPages.clear();
        activeProvider = provider;

        // Only the NONE case hides the container here; with a real provider the caller goes on to
        // load and display.
        if (provider == AppLAds.AdProvider.NONE) {
            hideContainerImmediate();
        }
    }

    /**
     * Uses the same guards as preloadPage, but for page + 1 and with the provider already resolved
     * and synced by showForPage.
     */
    private void preloadNext(int page, AppLAds.AdProvider provider) {
        int next = page + 1;
        if (provider == AppLAds.AdProvider.NONE
                || readyAds.get(next) != null
                || loadingPages.get(next, false)
                || failedPages.get(next, false)) {
            return;
        }
        loadForPage(next, provider, true);
    }

    /**
     * Marks the page as loading, takes a snapshot of the current token and dispatches to the
     * loader for the network. The loaders report back through onLoadSuccess or onLoadFailed, which
     * clear the loading flag.
     */
    private void loadForPage(int page, AppLAds.AdProvider provider, boolean preload) {
        // showForPage does not check loadingPages itself, so this stops a second request for a
        // page that is already in flight, such as one preloaded earlier.
        if (loadingPages.get(page, false)) {
            return;
        }

        loadingPages.put(page, true);
        // Captured now, so a provider switch or destroy before the callback fires makes this
        // result stale.
        int token = loadToken;
        if (provider == AppLAds.AdProvider.YANDEX) {
            loadYandexNative(page, token, preload);
        } else if (provider == AppLAds.AdProvider.ADMOB) {
            loadAdMobNative(page, token, preload);
        } else if (provider == AppLAds.AdProvider.APPLOVIN) {
            loadAppLovinNative(page, token, preload);
        } else if (provider == AppLAds.AdProvider.IRONSOURCE) {
            loadIronSourceNative(page, token, preload);
        } else {
            // A provider with no loader is recorded as a failed page through the same posted path.
            onLoadFailed(page, token, preload);
        }
    }

    /**
     * Checks the ad unit and calls AppLAds.INSTANCE.initializeAdMobSDK. In its callback it builds
     * an AdLoader whose native-ad callback builds the view and wraps the ad in a LoadedNativeAd
     * with only the AdMob slot filled.
     */
    private void loadAdMobNative(int page, int token, boolean preload) {
        String adUnitId = AppLAdUnit.INSTANCE.getAdMobNativeAdUnitId();
        // A missing unit is stored as a failure, so showForPage will not request this page again
        // until the provider changes.
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, "AdMob native ad unit is not configured");
            onLoadFailed(page, token, preload);
            return;
        }

        AppLAds.INSTANCE.initializeAdMobSDK(appContext, () -> {
            // Skips the request if destroy or a provider switch happened while waiting for the
            // initialisation callback.
            if (destroyed || token != loadToken) {
                return;
            }

            AdLoader adLoader = new AdLoader.Builder(appContext, adUnitId)
                    .forNativeAd(nativeAd -> {
                        // The ad already exists at this point, so a stale result is destroyed at
                        // once instead of being cached.
                        if (destroyed || token != loadToken || resolveProvider() != AppLAds.AdProvider.ADMOB) {
                            nativeAd.destroy();
                            return;
                        }

                        View nativeAdView = buildAdMobNativeView(nativeAd);
                        onLoadSuccess(page, token, preload, new LoadedNativeAd(
                                page,
                                AppLAds.AdProvider.ADMOB,
                                nativeAdView,
                                nativeAd,
                                null,
                                null,
                                null,
                                null
                        ));
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.e(TAG, "AdMob native failed: "
                                    + loadAdError.getCode() + " " + loadAdError.getMessage());
                            onLoadFailed(page, token, preload);
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                            .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * Follows the same flow for AppLovin MAX. The loader is stored in the LoadedNativeAd next to
     * the MaxAd, because destroyLoadedAd needs both to release the ad.
     */
    private void loadAppLovinNative(int page, int token, boolean preload) {
        String adUnitId = AppLAdUnit.INSTANCE.getAppLovinNativeAdUnitId();
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, "AppLovin native ad unit is not configured");
            onLoadFailed(page, token, preload);
            return;
        }

        AppLAds.INSTANCE.initializeAppLovinSDK(appContext, () -> {
            if (destroyed || token != loadToken || resolveProvider() != AppLAds.AdProvider.APPLOVIN) {
                return;
            }

            MaxNativeAdLoader adLoader = new MaxNativeAdLoader(adUnitId, appContext);
            adLoader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                    if (destroyed || token != loadToken || resolveProvider() != AppLAds.AdProvider.APPLOVIN) {
                        // A stale ad is passed back to the loader that produced it to be
                        // destroyed.
                        adLoader.destroy(ad);
                        return;
                    }

                    // displayAd attaches this view, so an ad that arrives without one is released
                    // and counted as a page failure.
                    if (nativeAdView == null) {
                        Log.w(TAG, "AppLovin native loaded without a native view");
                        adLoader.destroy(ad);
                        onLoadFailed(page, token, preload);
                        return;
                    }

                    onLoadSuccess(page, token, preload, new LoadedNativeAd(
                            page,
                            AppLAds.AdProvider.APPLOVIN,
                            nativeAdView,
                            null,
                            null,
                            ad,
                            adLoader,
                            null
                    ));
                }

                @Override
                public void onNativeAdLoadFailed(String failedAdUnitId, MaxError maxError) {
                    Log.e(TAG, "AppLovin native failed: "
                            + maxError.getCode() + " " + maxError.getMessage());
                    onLoadFailed(page, token, preload);
                    // The loader is released after the failure is posted, since a failed load
                    // leaves no ad to keep it for.
                    adLoader.destroy();
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {
                    Log.d(TAG, "AppLovin native ad clicked");
                }
            });
            adLoader.loadAd();
        });
    }

    /**
     * Follows the same flow for Yandex, with a new NativeAdLoader for each request. The view is
     * built and bound inside onAdLoaded.
     */
    private void loadYandexNative(int page, int token, boolean preload) {
        String adUnitId = AppLAdUnit.INSTANCE.getYandexNativeAdUnitId();
        if (!isAdUnitConfigured(adUnitId)) {
            Log.w(TAG, "Yandex native ad unit is not configured");
            onLoadFailed(page, token, preload);
            return;
        }

        AppLAds.INSTANCE.initializeYandexSDK(appContext, () -> {
            if (destroyed || token != loadToken || resolveProvider() != AppLAds.AdProvider.YANDEX) {
                return;
            }

            NativeAdLoader nativeAdLoader = new NativeAdLoader(appContext);
            nativeAdLoader.loadAd(new com.yandex.mobile.ads.common.AdRequest.Builder(adUnitId).build(),
                    new NativeAdLoadListener() {
                        @Override
                        public void onAdLoaded(com.yandex.mobile.ads.nativeads.NativeAd nativeAd) {
                            if (destroyed || token != loadToken
                                    || resolveProvider() != AppLAds.AdProvider.YANDEX) {
                                return;
                            }

                            // Any exception while building or binding the view turns this load
                            // into a page failure instead of escaping the callback.
                            try {
                                View nativeAdView = buildYandexNativeView(nativeAd);
                                onLoadSuccess(page, token, preload, new LoadedNativeAd(
                                        page,
                                        AppLAds.AdProvider.YANDEX,
                                        nativeAdView,
                                        null,
                                        nativeAd,
                                        null,
                                        null,
                                        null
                                ));
                            } catch (Exception e) {
                                Log.e(TAG, "Yandex native bind failed: " + e.getMessage());
                                onLoadFailed(page, token, preload);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(AdRequestError adRequestError) {
                            Log.e(TAG, "Yandex native failed: "
                                    + adRequestError.getCode() + " "
                                    + adRequestError.getDescription());
                            onLoadFailed(page, token, preload);
                        }
                    });
        });
    }

    /**
     * Follows the same flow for ironSource LevelPlay, keyed by a placement name. The configuration
     * check needs both the app key and the placement to pass isAdUnitConfigured.
     */
    private void loadIronSourceNative(int page, int token, boolean preload) {
        String placementName = AppLAdUnit.INSTANCE.getIronSourceNativeAdUnitId();
        if (!isIronSourceNativeConfigured()) {
            Log.w(TAG, "ironSource native ad unit is not configured");
            onLoadFailed(page, token, preload);
            return;
        }

        AppLAds.INSTANCE.initializeIronSourceSDK(appContext, () -> {
            if (destroyed || token != loadToken || resolveProvider() != AppLAds.AdProvider.IRONSOURCE) {
                return;
            }

            LevelPlayNativeAd nativeAd = new LevelPlayNativeAd.Builder()
                    .withPlacementName(placementName)
                    .withListener(new LevelPlayNativeAdListener() {
                        @Override
                        public void onAdLoaded(LevelPlayNativeAd loadedNativeAd, AdInfo adInfo) {
                            if (destroyed
                                    || token != loadToken
                                    || resolveProvider() != AppLAds.AdProvider.IRONSOURCE) {
                                // A stale ad is destroyed through destroyAd before returning.
                                loadedNativeAd.destroyAd();
                                return;
                            }

                            View nativeAdView = buildIronSourceNativeView(loadedNativeAd);
                            onLoadSuccess(page, token, preload, new LoadedNativeAd(
                                    page,
                                    AppLAds.AdProvider.IRONSOURCE,
                                    nativeAdView,
                                    null,
                                    null,
                                    null,
                                    null,
                                    loadedNativeAd
                            ));
                        }

                        @Override
                        public void onAdLoadFailed(LevelPlayNativeAd loadedNativeAd,
                                                   IronSourceError ironSourceError) {
                            Log.e(TAG, "ironSource native failed: "
                                    + ironSourceError.getErrorCode() + " "
                                    + ironSourceError.getErrorMessage());
                            onLoadFailed(page, token, preload);
                        }

                        @Override
                        public void onAdClicked(LevelPlayNativeAd loadedNativeAd, AdInfo adInfo) {
                            Log.d(TAG, "ironSource native ad clicked");
                        }

                        @Override
                        public void onAdImpression(LevelPlayNativeAd loadedNativeAd, AdInfo adInfo) {
                            Log.d(TAG, "ironSource native ad impression");
                        }
                    })
                    .build();
            nativeAd.loadAd();
        });
    }

    /**
     * Inflates the AdMob layout without attaching it to container, so the view has no parent until
     * displayAd adds it. It fills each asset view, hides optional assets that are empty, and
     * registers each view on the NativeAdView. setNativeAd comes last, after all asset views are
     * registered.
     */
    private View buildAdMobNativeView(NativeAd nativeAd) {
        NativeAdView adView = (NativeAdView) LayoutInflater.from(appContext)
                .inflate(R.layout.ad_native_admob, container, false);

        TextView headline = adView.findViewById(R.id.adHeadline);
        TextView body = adView.findViewById(R.id.adBody);
        TextView callToAction = adView.findViewById(R.id.adCallToAction);
        ImageView icon = adView.findViewById(R.id.adIcon);
        MediaView media = adView.findViewById(R.id.adMedia);
        AdChoicesView adChoicesView = adView.findViewById(R.id.adChoicesView);

        // The headline is set with no emptiness check, unlike the optional text assets below.
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);

        if (!TextUtils.isEmpty(nativeAd.getBody())) {
            body.setText(nativeAd.getBody());
            body.setVisibility(View.VISIBLE);
        } else {
            body.setVisibility(View.GONE);
        }
        adView.setBodyView(body);

        if (!TextUtils.isEmpty(nativeAd.getCallToAction())) {
            callToAction.setText(nativeAd.getCallToAction());
            callToAction.setVisibility(View.VISIBLE);
        } else {
            callToAction.setVisibility(View.GONE);
        }
        adView.setCallToActionView(callToAction);

        NativeAd.Image iconImage = nativeAd.getIcon();
        if (iconImage != null && iconImage.getDrawable() != null) {
            icon.setImageDrawable(iconImage.getDrawable());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        adView.setIconView(icon);

        MediaContent mediaContent = nativeAd.getMediaContent();
        // setMediaView is called only when media content exists; otherwise the media view stays
        // hidden and unregistered.
        if (mediaContent != null) {
            media.setMediaContent(mediaContent);
            media.setVisibility(View.VISIBLE);
            adView.setMediaView(media);
        } else {
            media.setVisibility(View.GONE);
        }

        adView.setAdChoicesView(adChoicesView);
        adView.setNativeAd(nativeAd);
        return adView;
    }

    /**
     * Inflates the Yandex layout and sets each view's text or visibility from the ad's assets. It
     * then passes every view to a NativeAdViewBinder, attaches the ad with bindNativeAd and calls
     * loadImages.
     */
    private View buildYandexNativeView(com.yandex.mobile.ads.nativeads.NativeAd nativeAd) {
        com.yandex.mobile.ads.nativeads.NativeAdView adView =
                (com.yandex.mobile.ads.nativeads.NativeAdView) LayoutInflater.from(appContext)
                        .inflate(R.layout.ad_native_yandex, container, false);

        TextView title = adView.findViewById(R.id.adTitle);
        TextView body = adView.findViewById(R.id.adBody);
        TextView callToAction = adView.findViewById(R.id.adCallToAction);
        TextView sponsored = adView.findViewById(R.id.adSponsored);
        TextView domain = adView.findViewById(R.id.adDomain);
        TextView warning = adView.findViewById(R.id.adWarning);
        ImageView icon = adView.findViewById(R.id.adIcon);
        ImageView feedback = adView.findViewById(R.id.adFeedback);
        com.yandex.mobile.ads.nativeads.MediaView media = adView.findViewById(R.id.adMedia);

        NativeAdAssets assets = nativeAd.getAdAssets();

        title.setText(assets.getTitle());
        body.setText(assets.getBody());
        body.setVisibility(TextUtils.isEmpty(assets.getBody()) ? View.GONE : View.VISIBLE);
        callToAction.setText(assets.getCallToAction());
        callToAction.setVisibility(TextUtils.isEmpty(assets.getCallToAction()) ? View.GONE : View.VISIBLE);

        // An empty sponsored value falls back to the native_ad_attribution string resource.
        String sponsoredText = assets.getSponsored();
        if (TextUtils.isEmpty(sponsoredText)) {
            sponsored.setText(R.string.native_ad_attribution);
        } else {
            sponsored.setText(sponsoredText);
        }

        if (!TextUtils.isEmpty(assets.getDomain())) {
            domain.setText(assets.getDomain());
            domain.setVisibility(View.VISIBLE);
        } else {
            domain.setVisibility(View.GONE);
        }

        // getWarning() can return null, so it is checked before its value is read.
        if (assets.getWarning() != null && !TextUtils.isEmpty(assets.getWarning().getValue())) {
            warning.setText(assets.getWarning().getValue());
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }

        // Icon, feedback and media get only a visibility setting here and no content; they are
        // passed to the binder below.
        icon.setVisibility(assets.getIcon() == null ? View.GONE : View.VISIBLE);
        feedback.setVisibility(assets.isFeedbackAvailable() ? View.VISIBLE : View.GONE);
        media.setVisibility(assets.getMedia() == null ? View.GONE : View.VISIBLE);

        NativeAdViewBinder binder = new NativeAdViewBinder.Builder(adView)
                .setTitleView(title)
                .setBodyView(body)
                .setCallToActionView(callToAction)
                .setSponsoredView(sponsored)
                .setIconView(icon)
                .setFeedbackView(feedback)
                .setMediaView(media)
                .setDomainView(domain)
                .setWarningView(warning)
                .build();

        nativeAd.bindNativeAd(binder);
        nativeAd.loadImages();
        nativeAd.setNativeAdEventListener(new NativeAdEventListener() {
            @Override
            public void onAdClicked() {
                Log.d(TAG, "Yandex native ad clicked");
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                Log.d(TAG, "Yandex native ad impression");
            }
        });
        return adView;
    }

    /**
     * Fills the title, advertiser, body, call-to-action and icon from the LevelPlay ad, hiding any
     * that are empty. It registers each view on the NativeAdLayout and then calls
     * registerNativeAdViews with the ad.
     */
    private View buildIronSourceNativeView(LevelPlayNativeAd nativeAd) {
        NativeAdLayout adView = (NativeAdLayout) LayoutInflater.from(appContext)
                .inflate(R.layout.ad_native_ironsource, container, false);

        TextView title = adView.findViewById(R.id.adTitle);
        TextView advertiser = adView.findViewById(R.id.adAdvertiser);
        TextView body = adView.findViewById(R.id.adBody);
        TextView callToAction = adView.findViewById(R.id.adCallToAction);
        ImageView icon = adView.findViewById(R.id.adIcon);
        LevelPlayMediaView media = adView.findViewById(R.id.adMedia);

        title.setText(nativeAd.getTitle());
        title.setVisibility(TextUtils.isEmpty(nativeAd.getTitle()) ? View.GONE : View.VISIBLE);

        advertiser.setText(nativeAd.getAdvertiser());
        advertiser.setVisibility(TextUtils.isEmpty(nativeAd.getAdvertiser()) ? View.GONE : View.VISIBLE);

        body.setText(nativeAd.getBody());
        body.setVisibility(TextUtils.isEmpty(nativeAd.getBody()) ? View.GONE : View.VISIBLE);

        callToAction.setText(nativeAd.getCallToAction());
        callToAction.setVisibility(TextUtils.isEmpty(nativeAd.getCallToAction()) ? View.GONE : View.VISIBLE);

        NativeAdDataInterface.Image iconImage = nativeAd.getIcon();
        if (iconImage != null && iconImage.getDrawable() != null) {
            icon.setImageDrawable(iconImage.getDrawable());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        adView.setTitleView(title);
        adView.setAdvertiserView(advertiser);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setIconView(icon);
        // The media view is registered without any content being set on it here.
        adView.setMediaView(media);
        adView.registerNativeAdViews(nativeAd);
        return adView;
    }

    /**
     * Runs on the main thread. It either discards the ad (after destroy, with a stale token, or
     * when the provider no longer matches) or caches it for its page and clears the failed flag.
     * If the page is current, the ad is shown at once.
     */
    private void onLoadSuccess(int page, int token, boolean preload, LoadedNativeAd loadedAd) {
        mainHandler.post(() -> {
            if (destroyed || token != loadToken) {
                destroyLoadedAd(loadedAd);
                return;
            }

            // Cleared after the token check, because a stale token means syncProvider or destroy
            // has already emptied loadingPages.
            loadingPages.put(page, false);
            // The remote provider can change with no token bump until the next syncProvider call,
            // so it is checked again here.
            if (loadedAd.provider != resolveProvider()) {
                destroyLoadedAd(loadedAd);
                return;
            }

            failedPages.put(page, false);
            LoadedNativeAd previous = readyAds.get(page);
            // An older ad for the same page is destroyed unless it is the one on screen. displayAd
            // destroys that one once it is replaced and no longer cached.
            if (previous != null && previous != displayedAd) {
                destroyLoadedAd(previous);
            }
            readyAds.put(page, loadedAd);
            Log.d(TAG, (preload ? "Preloaded" : "Loaded")
                    + " native ad for page " + page + " via " + loadedAd.provider);

            if (page == currentPage) {
                displayAd(loadedAd);
            }
        });
    }

    /**
     * Records a failure on the main thread and ignores stale results. If the page is current, the
     * container is emptied and hidden; otherwise whatever is on screen is left alone.
     */
    private void onLoadFailed(int page, int token, boolean preload) {
        mainHandler.post(() -> {
            if (destroyed || token != loadToken) {
                return;
            }
            loadingPages.put(page, false);
            failedPages.put(page, true);
            if (page == currentPage) {
                clearDisplayedAd();
                hideContainerImmediate();
            }
            Log.d(TAG, (preload ? "Preload" : "Load") + " failed for page " + page);
        });
    }

    /**
     * Attaches a cached ad to the container and reveals it. If the ad is already attached, it only
     * runs the reveal again. When switching ads, the previous view is detached and destroyed only
     * if readyAds no longer holds it under its page, so cached ads survive being swapped out.
     */
    private void displayAd(LoadedNativeAd loadedAd) {
        if (container == null || loadedAd == null || loadedAd.adView == null) {
            hideContainerImmediate();
            return;
        }
        // A cached ad from a provider that is no longer selected is destroyed and the container is
        // hidden.
        if (loadedAd.provider != resolveProvider()) {
            destroyLoadedAd(loadedAd);
            hideContainerImmediate();
            return;
        }
        // The child count covers a container that was emptied, for example by bind, while
        // displayedAd was kept.
        if (displayedAd == loadedAd && container.getChildCount() > 0) {
            showContainerAnimated();
            return;
        }

        LoadedNativeAd previousAd = displayedAd;
        if (previousAd != null && previousAd != loadedAd) {
            if (previousAd.adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) previousAd.adView.getParent()).removeView(previousAd.adView);
            }
            if (readyAds.get(previousAd.pageIndex) != previousAd) {
                destroyLoadedAd(previousAd);
            }
        }

        // Removes any leftover children so the container holds only this ad's view.
        container.removeAllViews();
        // Full width and natural height; showContainerAnimated measures that height to size the
        // reveal.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.addView(loadedAd.adView, params);

        displayedAd = loadedAd;
        showContainerAnimated();
    }

    /**
     * Detaches the on-screen view and forgets it without destroying it, because it may still be
     * cached in readyAds.
     */
    private void clearDisplayedAd() {
        if (container != null) {
            container.removeAllViews();
        }
        displayedAd = null;
    }

    /**
     * Reveals a hidden container by animating its height from 0 to its measured height while
     * fading alpha in step. If the container is already visible, it only notifies the listener
     * again. The listener hears true when the animation ends or when the container was already
     * visible.
     */
    private void showContainerAnimated() {
        if (container == null) {
            return;
        }
        if (container.getVisibility() == View.VISIBLE) {
            notifyVisibility(true);
            return;
        }

        container.setVisibility(View.VISIBLE);
        container.setAlpha(0f);

        // A container that has not been laid out reports width 0, so the parent's width and then
        // the display width are tried instead.
        int width = container.getWidth();
        if (width <= 0 && container.getParent() instanceof View) {
            width = ((View) container.getParent()).getWidth();
        }
        if (width <= 0) {
            width = appContext.getResources().getDisplayMetrics().widthPixels;
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        // An exact width with an unspecified height measures the ad's natural height. For example,
        // a 1080 px width might measure 300 px, which becomes the animation's end value.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(widthSpec, heightSpec);
        int targetHeight = container.getMeasuredHeight();

        ViewGroup.LayoutParams params = container.getLayoutParams();
        // Collapsed to 0 before animating, so the first frame does not appear at full size.
        params.height = 0;
        container.setLayoutParams(params);

        if (revealAnimator != null) {
            revealAnimator.cancel();
        }

        // Clamped to at least 1 px, so the animated range is never 0 to 0.
        revealAnimator = ValueAnimator.ofInt(0, Math.max(targetHeight, 1));
        revealAnimator.setDuration(REVEAL_DURATION_MS);
        revealAnimator.addUpdateListener(animation -> {
            if (container == null) {
                return;
            }
            ViewGroup.LayoutParams animatedParams = container.getLayoutParams();
            animatedParams.height = (Integer) animation.getAnimatedValue();
            container.setLayoutParams(animatedParams);
            // Alpha uses the same interpolated fraction as the height, so at height 150 of a 300
            // px target the alpha is 0.5.
            container.setAlpha(animation.getAnimatedFraction());
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (container == null) {
                    return;
                }
                ViewGroup.LayoutParams finalParams = container.getLayoutParams();
                // Put back to WRAP_CONTENT, so later content changes resize the container
                // normally.
                finalParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                container.setLayoutParams(finalParams);
                container.setAlpha(1f);
                notifyVisibility(true);
            }
        });
        revealAnimator.start();
    }

    /**
     * Collapses the container with no animation. It removes its views, resets the alpha and height
     * left by a reveal, sets GONE and notifies false. displayedAd is left unchanged.
     */
    private void hideContainerImmediate() {
        // Cancelling a running animator also fires its onAnimationEnd, which notifies true. The
        // false notification below comes after it, so the listener ends on false.
        if (revealAnimator != null) {
            revealAnimator.cancel();
            revealAnimator = null;
        }
        if (container == null) {
            return;
        }
        container.removeAllViews();
        container.setAlpha(1f);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(params);
        }
        container.setVisibility(View.GONE);
        notifyVisibility(false);
    }

    private void notifyVisibility(boolean visible) {
        if (visibilityListener != null) {
            visibilityListener.onNativeAdVisibilityChanged(visible);
        }
    }

    /**
     * Maps the remote native-provider string to a provider, reading it fresh on each call. The
     * value is trimmed, lower-cased and has hyphens turned into underscores, so " Iron-Source "
     * becomes "iron_source" and selects IRONSOURCE. A named network resolves to NONE when its unit
     * is not configured, except yandex, which is returned without that check. "auto" picks the
     * first configured network in the order AdMob, Yandex, AppLovin, ironSource. Null and unknown
     * values give NONE.
     */
    private AppLAds.AdProvider resolveProvider() {
        String rawProvider = AppLAdUnit.INSTANCE.getNativeProvider();
        if (rawProvider == null) {
            return AppLAds.AdProvider.NONE;
        }

        // Locale.ROOT keeps lower-casing independent of the device language.
        String normalized = rawProvider.trim().toLowerCase(Locale.ROOT).replace("-", "_");
        if ("none".equals(normalized)) {
            return AppLAds.AdProvider.NONE;
        }

        if ("yandex".equals(normalized)) {
            return AppLAds.AdProvider.YANDEX;
        }

        if ("admob".equals(normalized)) {
            return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAdMobNativeAdUnitId())
                    ? AppLAds.AdProvider.ADMOB
                    : AppLAds.AdProvider.NONE;
        }

        if ("applovin".equals(normalized) || "app_lovin".equals(normalized)) {
            return isAdUnitConfigured(AppLAdUnit.INSTANCE.getAppLovinNativeAdUnitId())
                    ? AppLAds.AdProvider.APPLOVIN
                    : AppLAds.AdProvider.NONE;
        }

        if ("ironsource".equals(normalized)
                || "iron_source".equals(normalized)
                || "levelplay".equals(normalized)
                || "level_play".equals(normalized)) {
            return isIronSourceNativeConfigured()
                    ? AppLAds.AdProvider.IRONSOURCE
                    : AppLAds.AdProvider.NONE;
        }

        if ("auto".equals(normalized)) {
            if (isAdUnitConfigured(AppLAdUnit.INSTANCE.getAdMobNativeAdUnitId())) {
                return AppLAds.AdProvider.ADMOB;
            }

            if (isAdUnitConfigured(AppLAdUnit.INSTANCE.getYandexNativeAdUnitId())) {
                return AppLAds.AdProvider.YANDEX;
            }

            if (isAdUnitConfigured(AppLAdUnit.INSTANCE.getAppLovinNativeAdUnitId())) {
                return AppLAds.AdProvider.APPLOVIN;
            }

            if (isIronSourceNativeConfigured()) {
                return AppLAds.AdProvider.IRONSOURCE;
            }

            return AppLAds.AdProvider.NONE;
        }

        Log.w(TAG, "Unsupported native provider '" + rawProvider + "'. Native ads disabled.");
        return AppLAds.AdProvider.NONE;
    }

    /**
     * Detaches the ad's view and releases the SDK objects the record holds. Only non-null slots
     * are acted on, so one method serves every provider.
     */
    private void destroyLoadedAd(LoadedNativeAd loadedAd) {
        if (loadedAd == null) {
            return;
        }
        if (loadedAd.adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadedAd.adView.getParent()).removeView(loadedAd.adView);
        }
        if (loadedAd.adMobNativeAd != null) {
            loadedAd.adMobNativeAd.destroy();
        }
        // The AdMob NativeAdView has its own destroy, which is called in addition to the ad's.
        if (loadedAd.adView instanceof NativeAdView) {
            ((NativeAdView) loadedAd.adView).destroy();
        }
        // Both the ad and its loader are released, the ad first.
        if (loadedAd.appLovinNativeAdLoader != null && loadedAd.appLovinNativeAd != null) {
            loadedAd.appLovinNativeAdLoader.destroy(loadedAd.appLovinNativeAd);
            loadedAd.appLovinNativeAdLoader.destroy();
        }
        if (loadedAd.ironSourceNativeAd != null) {
            loadedAd.ironSourceNativeAd.destroyAd();
        }
    }

    /**
     * Delegates to AppLAdUnit.isConfiguredAdId and passes the test-mode flag from RemoteAdConfig.
     */
    private static boolean isAdUnitConfigured(String adUnitId) {
        return AppLAdUnit.isConfiguredAdId(
                adUnitId,
                RemoteAdConfig.INSTANCE.isTestModeEnabled()
        );
    }

    private static boolean isIronSourceNativeConfigured() {
        return isAdUnitConfigured(AppLAdUnit.INSTANCE.getIronSourceAppKey())
                && isAdUnitConfigured(AppLAdUnit.INSTANCE.getIronSourceNativeAdUnitId());
    }

    /**
     * Throws IllegalStateException when called off the main looper. bind, preloadPage, isAdReady,
     * showForPage and destroy call it first.
     */
    private static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("NativeAdController must be used on the main thread");
        }
    }

    /**
     * Receives true when a reveal finishes or the container is already visible, and false whenever
     * it is hidden. Calls come from main-thread paths.
     */
    public interface VisibilityListener {
        void onNativeAdVisibilityChanged(boolean visible);
    }

    /**
     * One loaded ad for one page: the view to attach plus the SDK handle for its provider. The
     * other provider slots stay null.
     */
    private static final class LoadedNativeAd {
        final int pageIndex;
        final AppLAds.AdProvider provider;
        final View adView;
        final NativeAd adMobNativeAd;
        final com.yandex.mobile.ads.nativeads.NativeAd yandexNativeAd;
        final MaxAd appLovinNativeAd;
        /**
         * Kept because the MAX ad is released through the loader that produced it.
         */
        final MaxNativeAdLoader appLovinNativeAdLoader;
        final LevelPlayNativeAd ironSourceNativeAd;

        LoadedNativeAd(int pageIndex,
                       AppLAds.AdProvider provider,
                       View adView,
                       NativeAd adMobNativeAd,
                       com.yandex.mobile.ads.nativeads.NativeAd yandexNativeAd,
                       MaxAd appLovinNativeAd,
                       MaxNativeAdLoader appLovinNativeAdLoader,
                       LevelPlayNativeAd ironSourceNativeAd) {
            this.pageIndex = pageIndex;
            this.provider = provider;
            this.adView = adView;
            this.adMobNativeAd = adMobNativeAd;
            this.yandexNativeAd = yandexNativeAd;
            this.appLovinNativeAd = appLovinNativeAd;
            this.appLovinNativeAdLoader = appLovinNativeAdLoader;
            this.ironSourceNativeAd = ironSourceNativeAd;
        }
    }
}
