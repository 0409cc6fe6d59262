// Stand-in for the Google Mobile Ads SDK: a rewarded ad that loads blank (or fails with no internet)
// and shows by reporting its events and a reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {

    private FullScreenContentCallback fullScreenContentCallback;

    /**
     * Delivers a new blank ad from a main-thread post, or a network error when the active network
     * has no internet. A load needs a context.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        if (context == null) {
            throw new NullPointerException("A rewarded ad load needs a context");
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        boolean online = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) {
                callback.onAdLoaded(new RewardedAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError(2, "No internet"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Reports shown, impression, the reward and dismissed from a main-thread post. */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            // With no callback set, this stub also skips the reward, whereas the Google Mobile Ads
            // SDK grants it without one.
            if (callback == null) {
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            // The reward is fixed here; the Google Mobile Ads SDK takes amount and type from the
            // ad unit settings.
            rewardListener.onUserEarnedReward(new RewardItem(1, "reward"));
            callback.onAdDismissedFullScreenContent();
        });
    }
}
