package unnamed;

/**
 * Result of registering a user with the server.
 */
public interface RegisterCallback extends RequestCallback {
    void onSuccess();

    void onError(PCNetError error);
}
