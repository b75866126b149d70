package unnamed;

import tech.brisavik.sdk.v5.TransactionData;

/**
 * Result of loading a transaction from the server.
 */
public interface GetTransactionCallback extends RequestCallback {
    void onSuccess(TransactionData transaction);

    void onError(PCNetError error);
}
