package unnamed;

/**
 * Receives errors as PCNetError and lists of names from the same source.
 */
public interface TransactionListCallback extends RequestCallback {
    void onError(PCNetError err);

    void onSuccess(String[] transactionIds);
}
