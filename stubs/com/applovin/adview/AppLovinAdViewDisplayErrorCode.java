/* Stand-in for the AppLovin SDK: why a banner view could not display its ad (the stand-in view
 * always displays it, so no code is named). */
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
}
