package tech.brisavik.sdk.v5;

import unnamed.BaseErrorCode;

/**
 * Base class holding a session and a configuration
 */
public abstract class SdkBase {
    protected BaseErrorCode session;
    protected TransactionData config;

    protected SdkBase() {
    }

    public BaseErrorCode getSession() {
        return this.session;
    }

    public TransactionData getConfig() {
        return this.config;
    }
}
