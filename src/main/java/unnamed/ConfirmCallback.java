package unnamed;

/**
 * Result of a request that confirms, declines or reports: success, or a local or a network error.
 */
public interface ConfirmCallback extends RequestCallback {
    void onSuccess();

    void onError(PcError error, PCNetError netError);
}
