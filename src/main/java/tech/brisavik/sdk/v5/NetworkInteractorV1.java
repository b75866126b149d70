/*
 * Sends POST requests through HttpApiClient.send for user registration, loading transaction lists
 * and data, and confirming or declining transactions, turning each ApiResult into caller
 * callbacks. Registration is a chain: requestRegistration checks the key processor,
 * registerFingerprint may register the fingerprint, startRegistration generates a key pair on a
 * new thread when the user has none, KeyPairGenerationCallback and PublicKeyRegisterCallback
 * register it, and registerDevice registers the push token last. All requests but confirm and
 * decline carry an auth_code, a hex signature over request data and the server-corrected time in
 * seconds. Handlers map TaskCancelled to onCancelled, RequestFail to onError, other states to
 * success.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import unnamed.BaseErrorCode;
import unnamed.BinaryDataCallback;
import unnamed.ConfirmCallback;
import unnamed.TransactionListCallback;
import unnamed.GetTransactionCallback;
import unnamed.KeysProcessor;
import unnamed.PCNetError;
import unnamed.PcError;
import unnamed.ResultCallback;
import unnamed.StatusCallback;

/**
 * Version 1 of the network protocol, reporting 1 for both interactor version and API version. Every
 * callback below is delivered on the main thread through PCSDK.runOnMainThread.
 */
public class NetworkInteractorV1 extends HttpApiClient {
    /**
     * Called on the thread created by startRegistration. The KeyPairGenerationCallback is given
     * this interactor, the push settings and the caller's callback, so its success path can send
     * the public key and then call registerDevice here.
     */
    private void generateKeyPair(final KeysProcessor keyPairGenerator, final PcUser user, final ResultCallback resultCallback, final String pushToken, final PushProvider pushProvider) {
        PCSDKLogger.info("PCNetworkInteractorV1", "    Generating keypair");

        keyPairGenerator.generateKeysAsync(user, new KeyPairGenerationCallback(this, user, resultCallback, pushToken, pushProvider));
    }

    /**
     * First registration step. The fingerprint request is sent only when the fingerprint flag is set
     * and fingerprintSet is false; otherwise the flow goes straight to startRegistration.
     */
    void registerFingerprint(final PcUser user, final String pushToken, final PushProvider pushProvider, final KeysProcessor keyPairGenerator, final ResultCallback resultCallback) {
        if (user.isFlagWithFingerPrint() && !user.fingerprintSet) {
            // The body names the user and the device fingerprint; auth_code is appended only after
            // signing succeeds.
            Bundle data = new Bundle();
            data.putString("system_id", user.getSystemId());
            data.putString("user_id", user.getUserId());
            data.putString("fingerprint", PCUsersManager.deviceFingerprint());

            // The device code is signed with the corrected server time in seconds; if signing
            // fails, the error goes to the caller on the main thread, no request is sent, and the
            // chain ends.
            CryptoHelper.CryptoResult result = PCUsersManager.signDeviceCode(user, TimeSyncHelper.timeSource.getCorrectedTimeSeconds());
            if (result.error != null) {
                PCSDK.runOnMainThread(() -> reportFingerprintError(resultCallback, result));
                return;
            }
            data.putString("auth_code", ByteUtils.toHexString(result.data));

            send(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_FINGERPRINT), RequestService.HttpMethod.POST,
                    data, DeviceInfo.getInstance(), user, new ResponseCallback() {
                        @Override
                        public void onResult(ApiResult res) {
                            // Cancelling the fingerprint request ends the whole chain with
                            // onCancelled; no key or device step runs.
                            if (res.getState() == ApiResult.ResultStatus.TaskCancelled) {
                                PCSDK.runOnMainThread(resultCallback::onCancelled);
                            } else if (res.getState() == ApiResult.ResultStatus.RequestFail) {
                                BaseErrorCode result = (BaseErrorCode) res.getResult();
                                if (result == null) {
                                    PCSDK.runOnMainThread(() -> startRegistration(user, pushToken, pushProvider, keyPairGenerator, resultCallback));
                                } else {
                                    // A failure that carries an error stops registration here,
                                    // before any key pair is made.
                                    PCSDK.runOnMainThread(() -> resultCallback.onError(result));
                                }
                            } else {
                                // On success the fingerprint flag and fingerprintSet are set and saved
                                // before continuing, so a later call skips this step. This branch
                                // calls startRegistration on the current thread instead of posting
                                // it to the main thread.
                                user.flags = UserFlags.setFingerprintFlag(user.flags, true);
                                user.fingerprintSet = true;
                                PCUsersManager.updateUserRecord(user);
                                startRegistration(user, pushToken, pushProvider, keyPairGenerator, resultCallback);
                            }
                        }

                        @Override
                        public void onError(final PCTask res) {
                            // ResponseCallback.onError carries the started PCTask rather than a
                            // failure, so it is forwarded to onTaskStarted instead of being
                            // reported as an error.
                            PCSDK.runOnMainThread(() -> resultCallback.onTaskStarted(res));
                        }
                    }
            );
        } else {
            // This shortcut calls startRegistration on the calling thread, with no main-thread
            // post.
            startRegistration(user, pushToken, pushProvider, keyPairGenerator, resultCallback);
        }
    }

    /**
     * Last registration step. A null or empty push token ends the flow with success, without any
     * request.
     */
    void registerDevice(final PcUser user, final String pushToken, final PushProvider pushProvider, final ResultCallback resultCallback) {

        if (pushToken == null || pushToken.isEmpty()) {
            PCSDK.runOnMainThread(resultCallback::onSuccess);
            return;
        }

        // Registering the same push token again, compared case-insensitively, fails with error 37
        // instead of sending a request.
        if (user.getPushToken() != null && user.getPushToken().equalsIgnoreCase(pushToken)) {
            // A matching token is reported as PcError 37 and nothing is sent; for example a stored
            // ABC and a new abc count as the same token.
            PCSDK.runOnMainThread(() -> reportPushTokenAlreadyRegistered(resultCallback));
            return;
        }

        // The device id is the push token and the app package name joined by "####".
        String token = pushToken + "####" + PCSDK.getInstance().getContext().getPackageName();

        Bundle data = new Bundle();
        data.putString("system_id", user.getSystemId());
        data.putString("user_id", user.getUserId());
        // With no provider given, the device type falls back to the Firebase platform name, while
        // signPushCode below still receives the null provider.
        data.putString("device_type", pushProvider == null ? PushProvider.Firebase.platformName : pushProvider.platformName);
        // For example, push token t1 in package p.q gives device id t1####p.q, which is both sent
        // and signed.
        data.putString("device_id", token);

        CryptoHelper.CryptoResult result = PCUsersManager.signPushCode(user, pushProvider, token, TimeSyncHelper.timeSource.getCorrectedTimeSeconds());
        // A signing error is reported through onError on the main thread and no request is sent.
        if (result.error != null) {
            PCSDK.runOnMainThread(() -> reportRegistrationError(resultCallback, result));
            return;
        }
        data.putString("auth_code", ByteUtils.toHexString(result.data));

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_DEVICE), RequestService.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new ResponseCallback() {
            @Override
            public void onResult(final ApiResult res) {
                if (res.getState() == ApiResult.ResultStatus.TaskCancelled) {
                    // Cancellation leaves the stored push token unchanged.
                    PCSDK.runOnMainThread(resultCallback::onCancelled);
                } else if (res.getState() == ApiResult.ResultStatus.RequestFail) {
                    BaseErrorCode result = (BaseErrorCode) res.getResult();
                    // A failure that carries no error object is reported as success, and the
                    // push token is then not saved.
                    if (result == null) {
                        PCSDK.runOnMainThread(resultCallback::onSuccess);
                    } else {
                        PCSDK.runOnMainThread(() -> resultCallback.onError(result));
                    }
                } else {
                    //success
                    user.pushToken = pushToken;
                    // The token is saved only after the server accepts it, so the duplicate check
                    // above rejects the same token on a later call, while a failed attempt can be
                    // retried with it.
                    PCUsersManager.updateUserRecord(user);
                    PCSDK.runOnMainThread(resultCallback::onSuccess);
                }
            }

            @Override
            public void onError(final PCTask res) {
                PCSDK.runOnMainThread(() -> resultCallback.onTaskStarted(res));
            }
        });
    }

    /**
     * Loads one transaction's data. The body holds only the transaction id and an auth_code signed
     * over that id with the corrected server time.
     */
    @Override
    public void getTransactionData(final PcUser user, final String transactionId, final GetTransactionCallback transactionCallback) {
        Bundle data = new Bundle();
        data.putString("transaction_id", transactionId);

        CryptoHelper.CryptoResult result = PCUsersManager.signPlainCode(user, transactionId, TimeSyncHelper.timeSource.getCorrectedTimeSeconds());
        // A signing failure is logged and reported as PCNetError 3, the same code used below when
        // the request was not performed, and nothing is sent.
        if (result.error != null) {
            PCSDKLogger.error("PCNetworkInteractorV1", "Failed to calculate HMAC: " + result.error.getDescription());
            PCSDK.runOnMainThread(() -> reportTransactionDataError(transactionCallback));
            return;
        }
        data.putString("auth_code", ByteUtils.toHexString(result.data));

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTION_DATA), RequestService.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new ResponseCallback() {

            @Override
            public void onResult(final ApiResult res) {
                if (res.getState() == ApiResult.ResultStatus.TaskCancelled) {
                    PCSDK.runOnMainThread(transactionCallback::onCancelled);
                } else if (res.getState() == ApiResult.ResultStatus.RequestFail) {
                    // A PCNetError result is passed through as it is; a plain PcError is logged
                    // and replaced by PCNetError 3.
                    if (res.getResult() instanceof PCNetError) {
                        PCSDK.runOnMainThread(() -> transactionCallback.onError((PCNetError) res.getResult()));
                    } else if (res.getResult() instanceof PcError) {
                        PCSDKLogger.error("PCNetworkInteractorV1", "Network request was not performed: " + ((PcError) res.getResult()).getDescription());
                        PCSDK.runOnMainThread(() -> transactionCallback.onError(new PCNetError(3)));
                    }
                } else {
                    // On success the result is cast to TransactionData and its transactionId is
                    // set to the requested id before delivery.
                    TransactionData transaction = (TransactionData) res.getResult();
                    transaction.transactionId = transactionId;
                    PCSDK.runOnMainThread(() -> transactionCallback.onSuccess(transaction));
                }
            }

            @Override
            public void onError(final PCTask res) {
                PCSDK.runOnMainThread(() -> transactionCallback.onTaskStarted(res));
            }
        });
    }

    /**
     * Generates a key pair only when the user has no public key, on a new thread so generation
     * does not block the caller; a user who has a key goes straight to registerDevice on the
     * calling thread.
     */
    @SuppressLint("DefaultLocale")
    void startRegistration(final PcUser user, final String pushToken, final PushProvider pushProvider, final KeysProcessor keyPairGenerator, final ResultCallback resultCallback) {
        if (user.publicKey == null) {
            Thread thread = new Thread(() -> generateKeyPair(keyPairGenerator, user, resultCallback, pushToken, pushProvider));
            thread.start();
        } else {
            registerDevice(user, pushToken, pushProvider, resultCallback);
        }
    }

    /**
     * Asks for the user's transactions in the statuses initialized, pushSent and dataSent. The
     * same text is sent split into a string array and signed whole as user text, so a change to
     * the status list must be made in both places.
     */
    @Override
    public void getTransactionList(final PcUser user, final TransactionListCallback eventHandler) {
        Bundle data = new Bundle();
        data.putString("user_id", user.getUserId());
        // The split gives the three-element array initialized, pushSent, dataSent.
        data.putStringArray("transaction_status", "initialized,pushSent,dataSent".split(","));

        CryptoHelper.CryptoResult result = PCUsersManager.signUserTextCode(user, "initialized,pushSent,dataSent", TimeSyncHelper.timeSource.getCorrectedTimeSeconds());
        if (result.error != null) {
            // A signing failure becomes PCNetError 3 on the main thread and no request is sent.
            PCSDKLogger.error("PCNetworkInteractorV1", "Failed to calculate confirmation code: " + result.error.getDescription());
            PCSDK.runOnMainThread(() -> reportTransactionsError(eventHandler));
            return;
        }
        data.putString("auth_code", ByteUtils.toHexString(result.data));

        send(
                new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTIONS),
                RequestService.HttpMethod.POST,
                data, DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onResult(ApiResult response) {
                        if (response.getState() == ApiResult.ResultStatus.TaskCancelled) {
                            PCSDK.runOnMainThread(eventHandler::onCancelled);
                        } else if (response.getState() == ApiResult.ResultStatus.RequestFail) {
                            // Error mapping matches getTransactionData: PCNetError passes through,
                            // and PcError is logged and turned into PCNetError 3.
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runOnMainThread(() -> eventHandler.onError((PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PcError) {
                                PCSDKLogger.error("PCNetworkInteractorV1", "Network request was not performed: " + ((PcError) response.getResult()).getDescription());
                                PCSDK.runOnMainThread(() -> eventHandler.onError(new PCNetError(3)));
                            }
                        } else {
                            // On success the result is cast to String[] and handed over as it is.
                            PCSDK.runOnMainThread(() -> eventHandler.onSuccess((String[]) response.getResult()));
                        }
                    }

                    @Override
                    public void onError(PCTask task) {
                        PCSDK.runOnMainThread(() -> eventHandler.onTaskStarted(task));
                    }
                });
    }

    /**
     * Sends the decline reason and code with no auth_code. Errors reach ConfirmCallback.onError
     * with one argument set and the other null: a PcError goes in the first slot, a PCNetError in
     * the second.
     */
    @Override
    public void declineTransaction(final PcUser user, final String transactionId, final Decline decline, final ConfirmCallback confirmCallback) {
        Bundle data = new Bundle();
        data.putString("transaction_id", transactionId);
        data.putString("decline_reason", decline.getReason());
        data.putString("decline_code", decline.getCode());

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_DECLINE_TRANSACTION), RequestService.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new ResponseCallback() {
            @Override
            public void onResult(final ApiResult res) {
                if (res.getState() == ApiResult.ResultStatus.TaskCancelled) {
                    PCSDK.runOnMainThread(confirmCallback::onCancelled);
                } else if (res.getState() == ApiResult.ResultStatus.RequestFail) {
                    if (res.getResult() instanceof PCNetError) {
                        PCSDK.runOnMainThread(() -> confirmCallback.onError(null, (PCNetError) res.getResult()));
                    } else if (res.getResult() instanceof PcError) {
                        PCSDK.runOnMainThread(() -> confirmCallback.onError((PcError) res.getResult(), null));
                    }
                } else {
                    PCSDK.runOnMainThread(confirmCallback::onSuccess);
                }
            }

            @Override
            public void onError(final PCTask res) {
                PCSDK.runOnMainThread(() -> confirmCallback.onTaskStarted(res));
            }
        });
    }

    /**
     * Entry point of registration. Only a RegularKeysProcessor is accepted; any other processor,
     * or null, gets PCNetError 7 on the main thread and nothing is sent.
     */
    @Override
    public void requestRegistration(final PcUser user, final String pushToken, final PushProvider pushProvider, final KeysProcessor keyPairGenerator, final ResultCallback resultCallback) {
        if (!(keyPairGenerator instanceof RegularKeysProcessor)) {
            PCSDK.runOnMainThread(() -> reportUnsupportedRequest(resultCallback));
        } else {
            registerFingerprint(user, pushToken, pushProvider, keyPairGenerator, resultCallback);
        }
    }

    /**
     * Sends the confirm code and signature taken from the Confirmation, without an auth_code;
     * results are mapped as in declineTransaction.
     */
    @Override
    public void confirmTransaction(final PcUser user, final String transactionId, final Confirmation confirmation, final String scoringSessionId, final ConfirmCallback confirmCallback) {
        Bundle data = new Bundle();
        data.putString("transaction_id", transactionId);
        data.putString("confirm_code", confirmation.getConfirmCode());
        data.putString("signature", confirmation.getSignature());

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_CONFIRM_TRANSACTION), RequestService.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new ResponseCallback() {
            @Override
            public void onResult(final ApiResult res) {
                if (res.getState() == ApiResult.ResultStatus.TaskCancelled) {
                    PCSDK.runOnMainThread(confirmCallback::onCancelled);
                } else if (res.getState() == ApiResult.ResultStatus.RequestFail) {
                    if (res.getResult() instanceof PCNetError) {
                        PCSDK.runOnMainThread(() -> confirmCallback.onError(null, (PCNetError) res.getResult()));
                    } else if (res.getResult() instanceof PcError) {
                        PCSDK.runOnMainThread(() -> confirmCallback.onError((PcError) res.getResult(), null));
                    }
                } else {
                    PCSDK.runOnMainThread(confirmCallback::onSuccess);
                }
            }

            @Override
            public void onError(final PCTask res) {
                PCSDK.runOnMainThread(() -> confirmCallback.onTaskStarted(res));
            }
        });
    }

    /**
     * The server url and context are passed to HttpApiClient unchanged.
     */
    protected NetworkInteractorV1(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getInteractorVersion() {
        return 1;
    }

    @Override
    public int getApiVersion() {
        return 1;
    }

    /**
     * The report helpers run inside runOnMainThread lambdas, so the callbacks they invoke run on
     * the main thread.
     */
    private static void reportTransactionDataError(GetTransactionCallback transactionCallback) {
        transactionCallback.onError(new PCNetError(3));
    }

    private static void reportTransactionsError(TransactionListCallback eventHandler) {
        eventHandler.onError(new PCNetError(3));
    }

    /**
     * Signing errors from the device and fingerprint steps reach the caller unchanged.
     */
    private static void reportRegistrationError(ResultCallback resultCallback, CryptoHelper.CryptoResult result) {
        resultCallback.onError(result.error);
    }

    private static void reportFingerprintError(ResultCallback resultCallback, CryptoHelper.CryptoResult result) {
        resultCallback.onError(result.error);
    }

    private static void reportUnsupportedRequest(ResultCallback resultCallback) {
        resultCallback.onError(new PCNetError(7));
    }

    /**
     * Error 37 is raised only by registerDevice, when the push token matches the stored one.
     */
    private static void reportPushTokenAlreadyRegistered(ResultCallback callback) {
        callback.onError(new PcError(37));
    }

    /**
     * Only requestEventReport uses this helper. The PcError argument is null and the network error
     * is code 7, as for an unsupported registration processor.
     */
    private static void reportUnsupportedEvent(ConfirmCallback callback) {
        callback.onError(null, new PCNetError(7));
    }

    /**
     * These operations are delegated to RequestStubs with this interactor and all their arguments;
     * this class sends no request for them itself.
     */
    @Override
    public void getTransactionBinaryData(PcUser user, TransactionData transaction, BinaryDataCallback callback) {
        RequestStubs.rejectBinaryDataRequest(this, user, transaction, callback);
    }

    @Override
    public void registerAutoSignPublicKey(PcUser user, ResultCallback callback) {
        RequestStubs.rejectAutoSignKeyRegistration(this, user, callback);
    }

    @Override
    public void setCredentials(PcUser user, String password, StatusCallback callback) {
        RequestStubs.rejectCredentialsSet(this, user, password, callback);
    }

    @Override
    public void activateKey(PcUser user, String activationCode, StatusCallback callback) {
        RequestStubs.rejectKeyActivation(this, user, activationCode, callback);
    }

    @Override
    public void checkCredentials(PcUser user, String password, StatusCallback callback) {
        RequestStubs.rejectCredentialsCheck(this, user, password, callback);
    }

    @Override
    public void getCredentialsSalt(PcUser user, StatusCallback callback) {
        RequestStubs.rejectSaltRequest(this, user, callback);
    }

    /**
     * Event reports send nothing and fail with PCNetError 7 on the main thread.
     */
    @Override
    public void requestEventReport(PcUser user, SecurityEvent event, ConfirmCallback callback) {
        PCSDK.runOnMainThread(() -> reportUnsupportedEvent(callback));
    }
}
