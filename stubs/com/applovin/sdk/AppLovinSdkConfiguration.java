// Stand-in for the AppLovin MAX SDK: the (empty) configuration handed to the initialisation listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
