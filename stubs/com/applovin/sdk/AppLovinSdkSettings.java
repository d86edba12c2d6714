/* Stand-in for the AppLovin SDK: settings for an SDK instance made from an SDK key. */
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
