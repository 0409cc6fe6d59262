// Stand-in for the Yandex Mobile Ads SDK: a rewarded ad loader that delivers a blank ad.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

public final class RewardedAdLoader {

    public RewardedAdLoader(Context context) {
    }

    /** Delivers a new blank ad from a main-thread post. */
    public void loadAd(AdRequest request, RewardedAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new RewardedAd()));
    }
}
