package unnamed;

import java.util.List;

import tech.brisavik.sdk.v5.PcUser;
import tech.brisavik.sdk.v5.TransactionData;

/**
 * Confirms and declines transactions with a user's keys, and generates the user's key pairs.
 */
public interface KeysProcessor {
    void processTransactions(PcUser user, List<TransactionData> confirmations, List<TransactionData> declinations, TransactionCallback callback);

    void generateKeysAsync(PcUser user, KeyPairCallback callback);
}
