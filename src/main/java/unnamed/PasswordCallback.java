package unnamed;

/**
 * Result of submitting a user's password.
 */
public interface PasswordCallback {
    void onSuccess();

    void onError(BaseErrorCode error);
}
