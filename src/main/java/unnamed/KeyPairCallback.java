package unnamed;

/**
 * Result of generating a key pair: its public key, or the error.
 */
public interface KeyPairCallback {
    void onSuccess(byte[] publicKey);

    void onError(BaseErrorCode error);
}
