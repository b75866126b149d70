package unnamed;

import tech.brisavik.sdk.v5.InteractionBase;

/**
 * Result of declining transactions: one call per transaction, or an error for the whole batch.
 */
public interface DeclineTransactionsCallback {
    void onSuccess(InteractionBase result);

    void onError(BaseErrorCode error);
}
