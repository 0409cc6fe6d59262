// Stand-in for the AppLovin MAX SDK: rewarded ad events, the common ones plus the reward.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
