/* Stand-in for the AppLovin SDK: why a banner view could not display its ad. */
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
    UNSPECIFIED
}
