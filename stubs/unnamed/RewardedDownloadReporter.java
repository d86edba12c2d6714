/*
 * Stand-in for the SayPromo SDK: its rewarded download reporter, named unqualified by
 * AdDownloadReporter and so in its package. It logs (tag SayPromo) each download's time or error.
 */
package unnamed;

import android.util.Log;

import com.saypromo.base.AdType;

public final class RewardedDownloadReporter {

    public static void DownloadEnd(AdType type, long time) {
        Log.i("SayPromo", "Rewarded " + type + " downloaded in " + time + " ms");
    }

    public static void DownloadError(AdType type, String error) {
        Log.i("SayPromo", "Rewarded " + type + " download failed: " + error);
    }
}
