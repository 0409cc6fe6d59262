// Stand-in for the AppLovin MAX SDK: a native loader that delivers a blank ad in an empty view.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdLoader {

    private final Context context;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.context = context;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Delivers an empty native view with a blank ad, on the main thread.
     */
    public void loadAd() {
        // Never fails, and the view stays empty in this stub; the MAX SDK can fail or render
        // assets.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onNativeAdLoaded(new MaxNativeAdView(context), new MaxAd()));
    }

    public void destroy(MaxAd ad) {
    }

    public void destroy() {
    }
}
