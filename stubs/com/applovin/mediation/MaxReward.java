// Stand-in for the AppLovin MAX SDK: a blank reward.
package com.applovin.mediation;

public class MaxReward {

    public int getAmount() {
        return 0;
    }

    public String getLabel() {
        return null;
    }
}
