/* Stand-in for the Facebook SDK (facebook-core): the advertiser id collection switch. */
package com.facebook;

public final class FacebookSdk {
    private static boolean advertiserIdCollectionEnabled = true;

    private FacebookSdk() {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }
}
