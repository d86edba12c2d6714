/*
 * Stand-in for the Vungle SDK: play options, and the banner sizes.
 */
package com.vungle.warren;

public class AdConfig {
    /**
     * The SDK's AdSize has more banner sizes; this stub has only BANNER.
     */
    public enum AdSize { BANNER }
}
