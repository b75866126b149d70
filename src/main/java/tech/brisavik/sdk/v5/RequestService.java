/*
 * Declares the requests a server client offers for one API version: version lookup, transaction
 * list, data, confirmation and decline, event reports, registration, credentials and activation.
 * Every void method reports through the callback it is given. Only getApiVersion,
 * getJsonRequestName and getInteractorVersion return values directly.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;

import unnamed.BinaryDataCallback;
import unnamed.ConfirmCallback;
import unnamed.TransactionListCallback;
import unnamed.GetTransactionCallback;
import unnamed.KeysProcessor;
import unnamed.ResultCallback;
import unnamed.StatusCallback;

/**
 * An internal interface for a service that sends requests to the server
 * in the scope of a given API version.
 */
interface RequestService {
    void requestApiVersion(PCInteractionManager.VersionCallback callback);

    /**
     * RequestStubs.buildJsonRequestName derives the request path name from this value.
     */
    int getApiVersion();

    void getTransactionData(PcUser user, String transactionId, GetTransactionCallback callback);

    void getTransactionBinaryData(PcUser user, TransactionData transaction, BinaryDataCallback callback);

    void registerAutoSignPublicKey(PcUser user, ResultCallback callback);

    void declineTransaction(PcUser user, String transactionId, Decline decline, ConfirmCallback callback);

    void requestEventReport(PcUser user, SecurityEvent event, ConfirmCallback callback);

    void requestRegistration(PcUser user, String pushToken, PushProvider pushProvider, KeysProcessor ecdsaKeyGenerator, ResultCallback callback);

    /**
     * Implementations that do not support this request can delegate to
     * RequestStubs.rejectCredentialsSet.
     */
    void setCredentials(PcUser user, String password, StatusCallback callback);

    void getCredentialsSalt(PcUser user, StatusCallback callback);

    /**
     * Returns the name of the JSON request path, such as "jsonrequest_v3"
     */
    @SuppressLint("DefaultLocale")
    String getJsonRequestName();

    void activateKey(PcUser user, String activationCode, StatusCallback callback);

    void checkCredentials(PcUser user, String password, StatusCallback callback);

    void getTransactionList(PcUser user, TransactionListCallback eventHandler);

    void confirmTransaction(PcUser user, String transactionId, Confirmation confirmation, String scoringSessionId, ConfirmCallback callback);

    /**
     * The HTTP verbs a service can use for its requests: GET, POST and PATCH.
     */
    enum HttpMethod {
        GET,
        POST,
        PATCH
    }

    int getInteractorVersion();
}
