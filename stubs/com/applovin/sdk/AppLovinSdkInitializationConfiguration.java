// Stand-in for the AppLovin MAX SDK: the initialisation settings, built and passed on unread.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkInitializationConfiguration {

    public static Builder builder(String sdkKey, Context context) {
        // The key and context are dropped here, unlike in the MAX SDK.
        return new Builder();
    }

    public static class Builder {

        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration();
        }
    }
}
