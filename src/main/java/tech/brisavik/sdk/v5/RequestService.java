package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;

import unnamed.BinaryDataCallback;
import unnamed.ConfirmCallback;
import unnamed.EventHandler;
import unnamed.GetTransactionCallback;
import unnamed.KeyPairGenerator2;
import unnamed.ResultCallback;
import unnamed.StatusCallback;

/**
 * An internal interface for a service that sends requests to the server
 * in the scope of a given API version.
 */
interface RequestService {
    void requestApiVersion(PCInteractionManager.VersionCallback callback);

    int getApiVersion();

    void checkRequest(PcUser user, String requestId, GetTransactionCallback callback);

    void sendRequest(PcUser user, TransactionData transaction, BinaryDataCallback callback);

    void requestAutoSignKey(PcUser user, ResultCallback callback);

    void requestPasswordUpdate(PcUser user, String password, Decline decline, ConfirmCallback callback);

    void requestEventReport(PcUser user, SecurityEvent event, ConfirmCallback callback);

    void requestRegistration(PcUser user, String pushToken, PushProvider pushProvider, KeyPairGenerator2 ecdsaKeyGenerator, ResultCallback callback);

    void requestAuthCode(PcUser user, String shortName, StatusCallback callback);

    void requestCredentials(PcUser user, StatusCallback callback);

    /**
     * Returns User-Agent header value
     */
    @SuppressLint("DefaultLocale")
    String getUserAgent();

    void requestKeyExchange(PcUser existingUser, String cipheredKey, StatusCallback callback);

    void requestUserLink(PcUser userToLink, String anonUserId, StatusCallback callback);

    void sendBlob(PcUser user, EventHandler eventHandler);

    void requestTransfer(PcUser user, String data, Confirmation confirmation, String field, ConfirmCallback callback);

    enum HttpMethod {
        GET,
        POST,
        PATCH
    }

    int getInteractorVersion();
}
