/*
 * Stand-in for the InMobi SDK: the status of a failed ad request.
 */
package com.inmobi.ads;

public final class InMobiAdRequestStatus {

    public enum StatusCode {
        NO_FILL, REQUEST_PENDING, AD_ACTIVE, CALLED_FROM_WRONG_THREAD, REQUEST_TIMED_OUT,
        NETWORK_UNREACHABLE
    }

    private final StatusCode statusCode;
    private final String message;

    private InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * InMobi placement ids are numbers, so the stand-in's no-fill rule reads the number: a
     * placement id below zero gets no fill. Null for a filled request.
     */
    static InMobiAdRequestStatus forPlacement(long placementId) {
        return placementId < 0 ? new InMobiAdRequestStatus(StatusCode.NO_FILL, "No ad for placement " + placementId) : null;
    }
}
