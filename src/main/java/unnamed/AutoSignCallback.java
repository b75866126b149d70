package unnamed;

/**
 * Result of attaching the auto-signer to a user.
 */
public interface AutoSignCallback {
    void onSuccess();

    /**
     * Carries the SDK error and, separately, the network error.
     */
    void onError(PcError error, PCNetError netError);
}
