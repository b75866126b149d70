package com.altatro.paycontrol.sdk.v2;

/**
 * An error reported to a callback, carrying one of the SDK's numeric codes.
 */
public class PayError {

    private final int errorCode;

    /**
     * The code is kept as given and is not checked against any list.
     */
    public PayError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
