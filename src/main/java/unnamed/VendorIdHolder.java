/*
 * Derives a per-device ID as the lowercase hex MD5 digest of the platform's ANDROID_ID, and caches
 * the first successful result. A failure is logged and returns null, and the next call tries
 * again.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

final class VendorIdHolder {
    private final ErrorLogger logger;
    private String cachedIdfv;

    VendorIdHolder(ErrorLogger logger) {
        this.logger = logger;
    }

    String getIdfv(Context context) {
        if (cachedIdfv == null && context != null)
            cachedIdfv = computeIdfv(context);
        return cachedIdfv;
    }

    private String computeIdfv(Context context) {
        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return bytesToHex(MessageDigest.getInstance("MD5").digest(androidId.getBytes()));
        } catch (Exception exception) {
            logger.logException(ErrorCodes.SYSTEM_ERROR, exception, "IdfvHolder.calcIdfv");
        }
        return null;
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Writes two characters per byte, high nibble first. Masking with 0xFF stops negative bytes
     * from sign-extending, so byte -1 becomes 255 and maps to "ff", and 0x0A maps to "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            final int v = bytes[i] & 0xFF;
            result[i * 2] = HEX_DIGITS[v >>> 4];
            result[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(result);
    }
}
