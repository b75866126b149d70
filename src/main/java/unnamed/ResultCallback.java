package unnamed;

/**
 * Result of a registration request.
 */
public interface ResultCallback extends Handler2 {
    void onSuccess();

    void onError(BaseErrorCode error);
}
