package unnamed;

/**
 * Result of activating a user.
 */
public interface ActivateCallback extends RequestCallback {
    void onSuccess();

    /**
     * A failure carries the SDK's BaseErrorCode, not a network error.
     */
    void onError(BaseErrorCode error);
}
