/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: its log switches. */
package com.amazon.device.ads;

final class DtbLog {
    private static boolean callerInfo;

    private DtbLog() {
    }

    private static void enableCallerInfo(boolean enabled) {
        callerInfo = enabled;
    }
}
