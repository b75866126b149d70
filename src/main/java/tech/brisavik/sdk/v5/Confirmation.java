package tech.brisavik.sdk.v5;

/**
 * A transaction's confirmation: the full (hex) and short (decimal) confirmation codes, the time
 * they were made for, and the signature when one is made.
 */
public class Confirmation {
    /**
     * This field is not final, so the signature can be set after the codes are made.
     */
    String signature;
    private final String confirmCode;
    private final String decimalCode;
    private final long timestamp;

    Confirmation(String signature, String confirmCode, String decimalCode, long timestamp) {
        this.signature = signature;
        this.confirmCode = confirmCode;
        this.decimalCode = decimalCode;
        this.timestamp = timestamp;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Replaces only the signature. The codes and the time stay fixed.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDecimalCode() {
        return decimalCode;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
