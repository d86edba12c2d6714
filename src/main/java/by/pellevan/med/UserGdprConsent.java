/*
 * Pairs each consent state with a fixed integer code; getValue gives the code and valueOf(int)
 * maps a code back.
 */
package by.pellevan.med;

/**
 * The user's GDPR consent, with the code the server uses for it.
 */
public enum UserGdprConsent {
    Unknown(0),
    Granted(1),
    Denied(2),
    DoNotTrack(3);

    private final int value;

    UserGdprConsent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code gives Unknown.
     */
    public static UserGdprConsent valueOf(int value) {
        // Linear scan of the four constants, e.g. code 2 returns Denied and 7 returns Unknown.
        for (UserGdprConsent consent : values()) {
            if (consent.value == value) {
                return consent;
            }
        }
        return Unknown;
    }
}
