// Stand-in for the AppLovin MAX SDK: the ad view format the app asks for.
package com.applovin.mediation;

public enum MaxAdFormat {
    MREC
}
