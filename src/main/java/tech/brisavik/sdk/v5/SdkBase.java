package tech.brisavik.sdk.v5;

import unnamed.BaseErrorCode;

/**
 * Base class holding a result's error and its transaction
 */
public abstract class SdkBase {
    protected BaseErrorCode error;
    protected TransactionData transaction;

    protected SdkBase() {
    }

    public BaseErrorCode getError() {
        return this.error;
    }

    public TransactionData getTransaction() {
        return this.transaction;
    }
}
