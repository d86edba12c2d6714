/*
 * Each network carries the fixed networkId getValue returns, and valueOf(int) maps an id back by a
 * linear scan.
 */
package unnamed;

/**
 * The ad networks the SDK mediates, with the numeric networkId the server uses for each.
 */
public enum AdNetwork {
    /** The network of a nil line item. */
    Unknown(0),
    AdMob(1),
    AppLovin(2),
    APS(3),
    Facebook(4),
    Fyber(5),
    InMobi(6),
    IronSource(7),
    SayPromo(8),
    UnityAds(9),
    Vungle(10);

    private final int value;

    AdNetwork(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an id no network has.
     */
    public static AdNetwork valueOf(int value) {
        for (AdNetwork network : values()) {
            if (network.value == value) {
                return network;
            }
        }
        // An unmatched id such as 11 gives null, not Unknown, so callers must check for null.
        return null;
    }
}
