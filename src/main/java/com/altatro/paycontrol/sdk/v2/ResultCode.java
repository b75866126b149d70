package com.altatro.paycontrol.sdk.v2;

/**
 * Error codes carried as plain ints; ERR_OK is 0 here, unlike the -1 success value CardSession
 * returns.
 */
enum ResultCode {
    /**
     * No error.
     */
    ERR_OK(0),
    /**
     * Unknown error
     */
    ERR_UNKNOWN(1),
    /**
     * Data size
     */
    ERR_DATASIZE(2),
    /**
     * No data
     */
    ERR_NO_DATA(3),
    /**
     * Data type
     */
    ERR_DATA_TYPE(4),
    /**
     * Data length
     */
    ERR_DATA_LENGTH(5);

    /**
     * This is the code identifier.
     */
    public final int code;

    private ResultCode(int code) {
	this.code = code;
    }
}
