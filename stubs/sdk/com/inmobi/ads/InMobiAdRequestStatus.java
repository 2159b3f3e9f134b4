// Stand-in for the InMobi SDK's load result: the codes the library and the stand-in name.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    public enum StatusCode {INTERNAL_ERROR, REQUEST_PENDING, EARLY_REFRESH_REQUEST}

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
