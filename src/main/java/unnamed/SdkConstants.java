/*
 * Holds the SDK version as dotted text.
 */
package unnamed;

import java.util.Locale;

/**
 * Versions of the mediation SDK itself.
 */
public final class SdkConstants {
    /** The SDK version as dotted parts; PlayerData sends it as the number 2020091400. */
    public static final String SDK_CANONICAL_VERSION = canonical(2020091400);

    private SdkConstants() {
    }

    /**
     * A yyyyMMddNN version number as "yyyy.MM.dd.NN".
     */
    static String canonical(int version) {
        return String.format(Locale.ENGLISH, "%d.%02d.%02d.%02d",
                version / 1000000, version / 10000 % 100, version / 100 % 100, version % 100);
    }
}
