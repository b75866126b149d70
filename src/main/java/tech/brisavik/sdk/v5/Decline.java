package tech.brisavik.sdk.v5;

/**
 * A transaction's decline: the full (hex) and short (decimal) decline codes, the reason they were
 * made over, and their time.
 */
public class Decline {
    private final String code;
    private final String decimalCode;
    private final String reason;
    private final long timestamp;

    /**
     * All fields are fixed at creation; unlike Confirmation, a decline has no signature to add
     * later.
     */
    Decline(String code, String decimalCode, String reason, long timestamp) {
        this.code = code;
        this.decimalCode = decimalCode;
        this.reason = reason;
        this.timestamp = timestamp;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getDecimalCode() {
        return decimalCode;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
