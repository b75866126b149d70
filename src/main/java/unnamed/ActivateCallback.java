package unnamed;

/**
 * Result of activating a user.
 */
public interface ActivateCallback extends Handler2 {
    void onSuccess();

    void onError(BaseErrorCode error);
}
