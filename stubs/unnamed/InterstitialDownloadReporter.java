/*
 * Stand-in for the SayPromo SDK: its interstitial download reporter, named unqualified by
 * AdDownloadReporter and so in its package. It logs (tag SayPromo) each download's time or error.
 */
package unnamed;

import android.util.Log;

import com.saypromo.base.AdType;

public final class InterstitialDownloadReporter {

    public static void DownloadEnd(AdType type, long time) {
        Log.i("SayPromo", "Interstitial " + type + " downloaded in " + time + " ms");
    }

    public static void DownloadError(AdType type, String error) {
        Log.i("SayPromo", "Interstitial " + type + " download failed: " + error);
    }
}
