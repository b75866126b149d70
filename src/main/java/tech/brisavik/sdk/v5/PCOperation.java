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
    String token;

    RenderType status;

    List<TransactionData> transactions;

    String description;

    @Override
    public String toString() {
        // Throws NullPointerException if transactions has not been set.
        return "PCOperation { id = " + this.operationId
            + "; number of transactions = " + this.transactions.size() + " }";
    }
}
