/*
 * Routes a download result to the interstitial or rewarded reporter, choosing the video or HTML ad
 * type from the tag string.
 */
package unnamed;

import com.saypromo.base.AdType;

public class AdDownloadReporter {
    /**
     * The tag picks both the reporter and the ad type; any tag other than the four listed cases is
     * ignored and nothing is reported.
     */
    public static void DownloadEvent(String tag, Boolean success, long time, String error) {
        // On success only the elapsed time is forwarded, and error is unused.
        if (success) {
            switch (tag){
                case "InterstitialVideo":
                    InterstitialDownloadReporter.DownloadEnd(AdType.AdVideoType, time);
                    break;
                case "InterstitialWeb.html":
                    InterstitialDownloadReporter.DownloadEnd(AdType.AdHtmlType, time);
                    break;
                case "RewardedVideo":
                    RewardedDownloadReporter.DownloadEnd(AdType.AdVideoType, time);
                    break;
                case "RewardedWeb.html":
                    RewardedDownloadReporter.DownloadEnd(AdType.AdHtmlType, time);
                    break;
            }
        }
        else{
            // On failure the error text is forwarded and time is unused; tags must match these
            // strings exactly, including case.
            switch (tag){
                case "InterstitialVideo":
                    InterstitialDownloadReporter.DownloadError(AdType.AdVideoType, error);
                    break;
                case "InterstitialWeb.html":
                    InterstitialDownloadReporter.DownloadError(AdType.AdHtmlType, error);
                    break;
                case "RewardedVideo":
                    RewardedDownloadReporter.DownloadError(AdType.AdVideoType, error);
                    break;
                case "RewardedWeb.html":
                    RewardedDownloadReporter.DownloadError(AdType.AdHtmlType, error);
                    break;
            }
        }
    }
}
