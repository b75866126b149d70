/*
 * Keeps a byte array only in the form returned by CryptoFacade.encrypt, decrypting it again on
 * every getDecryptedData call, and stamps it with its creation time in milliseconds, which
 * setTimestamp can replace.
 */
package tech.brisavik.sdk.v5;

class TimestampedSecret {

    private long timestamp;
    private final byte[] encryptedData;

    public TimestampedSecret(byte[] data) {
        encryptedData = CryptoFacade.encrypt(data);
        setTimestamp(System.currentTimeMillis());
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getDecryptedData() {
        return CryptoFacade.decrypt(encryptedData);
    }

    public long getTimestamp() {
        return timestamp;
    }
}
