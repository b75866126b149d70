package unnamed;

import tech.brisavik.sdk.v5.SessionHolder;

/**
 * Result of confirming transactions: one call per transaction, or an error for the whole batch.
 */
public interface ConfirmTransactionsCallback {
    void onSuccess(SessionHolder result);

    void onError(BaseErrorCode error);
}
