package unnamed;

/**
 * Result of storing a user under a password.
 */
public interface StoreUserCallback {
    void onSuccess();

    void onError(BaseErrorCode error);
}
