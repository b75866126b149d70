package unnamed;

import tech.brisavik.sdk.v5.TransactionData;

/**
 * Result of loading a transaction's binary data, with the download's progress.
 */
public interface BinaryDataCallback extends RequestCallback {
    void onSuccess(TransactionData transaction);

    void onError(PcError error, PCNetError netError);

    /**
     * The default ignores progress, so implementers need only the two results.
     */
    default void onProgress(int read, int total) {
    }
}
