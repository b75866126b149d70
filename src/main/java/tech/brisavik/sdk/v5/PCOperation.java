package tech.brisavik.sdk.v5;

import java.util.List;

import unnamed.RenderType;

/**
 * An operation that holds a list of transactions and their status.
 */
public class PCOperation {
    PCOperation() {
    }

    String operationId;

    boolean online;
    String descriptionText;

    RenderType descriptionRenderType;

    List<TransactionData> transactions;

    String extraInfo;

    @Override
    public String toString() {
        // An operation whose transactions are not set yet counts none.
        return "PCOperation { id = " + this.operationId
            + "; number of transactions = " + (this.transactions == null ? 0 : this.transactions.size()) + " }";
    }
}
