package tech.brisavik.sdk.v5;

/**
 * The AES key store used for users of key version 6 and later.
 */
class AesCryptoStore extends AesEcbKeyStore {
    private static AesCryptoStore instance;

    /**
     * One shared instance, made on the first call.
     */
    public static AesCryptoStore getInstance() {
        if (instance == null)
            instance = new AesCryptoStore();
        return instance;
    }
}
