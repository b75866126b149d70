package unnamed;

/**
 * Result of a registration request.
 */
public interface ResultCallback extends RequestCallback {
    void onSuccess();

    void onError(BaseErrorCode error);
}
