/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: its log switches (the stand-in logs
 * nothing, so they change nothing). */
package com.amazon.device.ads;

final class DtbLog {
    private DtbLog() {
    }

    /** Called by the project's test mode through reflection. */
    private static void enableCallerInfo(boolean enabled) {
    }
}
