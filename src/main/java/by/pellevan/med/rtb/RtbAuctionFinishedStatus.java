/*
 * Two auction outcomes, each with a fixed code from getCode that starts at 1, not at the ordinal.
 */
package by.pellevan.med.rtb;

/**
 * How an RTB auction ended, as the code sent to app/rtb/notify.
 */
public enum RtbAuctionFinishedStatus {
    Completed(1),
    NoAdsLoaded(2);

    private final int code;

    RtbAuctionFinishedStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
