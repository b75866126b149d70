package unnamed;

/**
 * Receives errors as PCNetError and lists of transaction ids from the same source.
 */
public interface TransactionListCallback extends RequestCallback {
    void onError(PCNetError err);

    void onSuccess(String[] transactionIds);
}
