// Stand-in for the AppLovin MAX SDK: an interstitial that loads and shows blank ads locally.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Delivers a blank ad on the main thread; the ad is ready from then on.
     */
    public void loadAd() {
        mainHandler.post(() -> {
            ready = true;
            listener.onAdLoaded(new MaxAd());
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The ad stops being ready at once, then is reported displayed and hidden on the main thread.
     */
    public void showAd() {
        ready = false;
        MaxAd ad = new MaxAd();
        // Nothing is drawn here, and hidden follows displayed at once; the MAX SDK waits until the
        // user closes the ad.
        mainHandler.post(() -> {
            listener.onAdDisplayed(ad);
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
    }
}
