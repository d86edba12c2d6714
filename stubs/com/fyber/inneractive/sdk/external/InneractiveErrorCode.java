/* Stand-in for the Fyber Marketplace (Inneractive) SDK: why an ad request failed. */
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL,
    SPOT_DISABLED,
    INVALID_INPUT,
    UNKNOWN_APP_ID,
    ERROR_CONFIGURATION_MISMATCH,
    CONNECTION_ERROR,
    LOAD_TIMEOUT,
    CONNECTION_TIMEOUT,
    SDK_NOT_INITIALIZED
}
