// Stand-in for the Google Mobile Ads SDK: the reward listener passed to a rewarded ad's show.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
