package unnamed;

/**
 * Result of registering a user with the server.
 */
public interface RegisterCallback extends Handler2 {
    void onSuccess();

    void onError(PCNetError error);
}
