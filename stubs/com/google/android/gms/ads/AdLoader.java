// Stand-in for the Google Mobile Ads SDK: a native ad loader that delivers a blank native ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener) {
        this.nativeAdLoadedListener = nativeAdLoadedListener;
    }

    /** Delivers a new blank native ad from a main-thread post. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(
                () -> nativeAdLoadedListener.onNativeAdLoaded(new NativeAd()));
    }

    public static final class Builder {

        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdLoadedListener = listener;
            return this;
        }

        /** Loads never fail here, so the listener is not called. */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        /**
         * This stub drops the options, AdChoices corner included, whereas the Google Mobile Ads
         * SDK applies them to loaded ads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdLoadedListener);
        }
    }
}
