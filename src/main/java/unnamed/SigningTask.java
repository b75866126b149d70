package unnamed;

import java.util.List;

import tech.brisavik.sdk.v5.AbstractOperation;
import tech.brisavik.sdk.v5.PcUser;
import tech.brisavik.sdk.v5.ScoringSettings;
import tech.brisavik.sdk.v5.TransactionData;
import tech.brisavik.sdk.v5.TransactionsManager;

/**
 * Signs transactions on the thread that runs it.
 */
public class SigningTask implements Runnable {
    private final KeysProcessor generator;
    private final PcUser user;
    private final List<TransactionData> transactions;
    private final ConfirmTransactionsCallback callback;
    private final AbstractOperation operation;
    private final ScoringSettings settings;

    public SigningTask(KeysProcessor generator, PcUser user, List<TransactionData> transactions,
                       ConfirmTransactionsCallback callback, AbstractOperation operation, ScoringSettings settings) {
        this.generator = generator;
        this.user = user;
        this.transactions = transactions;
        this.callback = callback;
        this.operation = operation;
        this.settings = settings;
    }

    @Override
    public void run() {
        TransactionsManager.startSigning(generator, user, transactions, callback, operation, settings);
    }
}
