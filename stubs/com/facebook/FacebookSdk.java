/* Stand-in for the Facebook SDK (facebook-core): the advertiser id collection switch. The stand-in
 * collects no ids, so the switch changes nothing. */
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }
}
