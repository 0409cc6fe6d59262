// Stand-in for the AppLovin MAX SDK: a rewarded ad that loads and shows blank ads locally.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private boolean loading;
    private boolean ready;

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        // This stub returns a new object on every call, whereas the MAX SDK returns one shared
        // instance per ad unit id.
        return new MaxRewardedAd();
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Loading until a blank ad is delivered on the main thread; ready from then on.
     */
    public void loadAd() {
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            ready = true;
            listener.onAdLoaded(new MaxAd());
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The ad stops being ready at once, then is reported displayed, rewarded and hidden on the
     * main thread.
     */
    public void showAd() {
        ready = false;
        MaxAd ad = new MaxAd();
        mainHandler.post(() -> {
            listener.onAdDisplayed(ad);
            listener.onUserRewarded(ad, new MaxReward());
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
    }
}
