/*
 * Digests text as UTF-8 with MD5; DownLoader uses it to name files after their URL.
 */
package com.fenvirix.appunion.sdk;

import java.security.MessageDigest;

public class Md5Utils {

    /**
     * 字符串的md5值，32位小写十六进制
     */
    public static String encode(String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x zero-pads, e.g. byte 0x0a prints as 0a, keeping the digest 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
