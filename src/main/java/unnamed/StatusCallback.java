package unnamed;

/**
 * Result of a credentials request: the value the server answered, or the error.
 */
public interface StatusCallback extends RequestCallback {
    void onSuccess(String value);

    void onError(BaseErrorCode error);
}
