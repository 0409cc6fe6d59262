// Stand-in for the AppLovin MAX SDK: a blank ad with no network behind it.
package com.applovin.mediation;

public class MaxAd {

    /**
     * Always null in this stub; the MAX SDK gives the network that served the ad.
     */
    public String getNetworkName() {
        return null;
    }
}
