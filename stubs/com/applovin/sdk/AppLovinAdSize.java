/* Stand-in for the AppLovin SDK: the ad sizes an ad can be loaded for. */
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize(320, 50);
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize(320, 480);

    /** In dp. */
    public final int width;
    public final int height;

    private AppLovinAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
