/*
 * Stand-in for the Vungle SDK: init settings, built by VungleSettings.Builder. The stand-in's
 * banners never refresh, so disabling refresh changes nothing and is not kept.
 */
package com.vungle.warren;

public final class VungleSettings {

    private VungleSettings() {
    }

    public static final class Builder {
        public Builder disableBannerRefresh() {
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings();
        }
    }
}
