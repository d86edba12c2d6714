/*
 * Stand-in for the InMobi SDK: the init listener. The error is null on success.
 */
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
