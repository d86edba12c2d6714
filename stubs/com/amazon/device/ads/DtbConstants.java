/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: its version. */
package com.amazon.device.ads;

public final class DtbConstants {
    public static final String SDK_VERSION = "aps-android-8.4.3";

    private DtbConstants() {
    }
}
