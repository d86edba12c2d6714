/* Stand-in for the Google Mobile Ads (AdMob) SDK: the AdMob adapter class that network extras
 * bundles are keyed by. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
