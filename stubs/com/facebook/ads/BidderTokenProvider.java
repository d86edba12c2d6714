/* Stand-in for the Facebook Audience Network SDK: the bidder token sent with RTB requests, one per process. */
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public final class BidderTokenProvider {
    private static String token;

    private BidderTokenProvider() {
    }

    public static synchronized String getBidderToken(Context context) {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
