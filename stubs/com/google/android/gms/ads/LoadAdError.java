/* Stand-in for the Google Mobile Ads (AdMob) SDK: a failed load, e.g. AdRequest.ERROR_CODE_NO_FILL. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
