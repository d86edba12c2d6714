/* Stand-in for the AppLovin SDK: the ad sizes an ad can be loaded for. */
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize("BANNER", 320, 50);
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTER", 320, 480);

    private final String label;
    /** In dp. */
    public final int width;
    public final int height;

    private AppLovinAdSize(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return label;
    }
}
