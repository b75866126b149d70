package unnamed;

import tech.brisavik.sdk.v5.InteractionBase;
import tech.brisavik.sdk.v5.SessionHolder;

/**
 * Result of processing transactions: each confirmed or declined one, or an error for the whole batch.
 */
public interface TransactionCallback {
    void onConfirmed(SessionHolder result);

    void onDeclined(InteractionBase result);

    void onError(BaseErrorCode error);
}
