// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: what the advertising id
// client throws on a device without Play services.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
