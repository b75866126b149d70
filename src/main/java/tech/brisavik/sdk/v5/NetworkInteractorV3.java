/*
 * Builds request bodies for version 3 of the server API and turns each response into calls on a
 * caller-supplied callback. Each public method fills an Android Bundle and passes it to send along
 * with an ApiRequest, an HTTP method, DeviceInfo and the user. The HttpApiClient.ResponseCallback
 * maps a RequestFail result to onError, TaskCancelled to onCancelled and any other state to
 * success, while the client's onError with a PCTask becomes onTaskStarted. Every callback here is
 * delivered through PCSDK.runOnMainThread. Registration first makes sure the user has a public
 * key, generating one on a new thread before calling registerUser.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.GetTransactionCallback;
import unnamed.KeysProcessor;
import unnamed.TransactionListCallback;
import unnamed.ResultCallback;
import unnamed.BaseErrorCode;
import unnamed.PCNetError;
import unnamed.PcError;
import unnamed.ConfirmCallback;
import unnamed.KeyPairCallback;
import unnamed.BinaryDataCallback;

class NetworkInteractorV3 extends NetworkEventInteractor {
    /**
     * The interactor version and the API version both report 3, matching the _V3 API methods used
     * below.
     */
    @Override
    public int getInteractorVersion() {
        return 3;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }

    NetworkInteractorV3(String url, Context context) {
        super(url, context);
    }

    @Override
    public void requestRegistration(PcUser user, String pushId, PushProvider provider,
                                    KeysProcessor keyPairGenerator, ResultCallback callback) {
        Bundle body = new Bundle();
        // Only a processor other than RegularKeysProcessor has its generated public key written to
        // user.publicKey in generateKeyPairAndSend; the flag is also handed to registerUser.
        boolean shouldSaveKeyPair = !(keyPairGenerator instanceof RegularKeysProcessor);
        // These two flags record what was put into the body and are passed on to registerUser on
        // both paths.
        boolean fingerprintSent;
        boolean pushAddressSent;

        // The fingerprint is only sent for a fingerprint-flagged user without fingerprintSet.
        if (user.isFlagWithFingerPrint() && !user.fingerprintSet) {
            body.putString("device_fingerprint", PCUsersManager.deviceFingerprint());
            fingerprintSent = true;
        } else {
            fingerprintSent = false;
        }

        // The push address is only sent when it differs from the stored push token
        // (case-insensitive); with no provider given, Firebase is assumed.
        if (pushId != null && !pushId.isEmpty() &&
                (user.getPushToken() == null || !user.getPushToken().equalsIgnoreCase(pushId))) {
            Bundle pushAddressBundle = new Bundle();
            pushAddressBundle.putString("device_type",
                    provider == null ? PushProvider.Firebase.platformName : provider.platformName);
            pushAddressBundle.putString("device_push_id", pushId);
            pushAddressBundle.putString("app_id", PCSDK.getInstance().getContext().getPackageName());
            body.putBundle("push_address", pushAddressBundle);
            pushAddressSent = true;
        } else {
            pushAddressSent = false;
        }

        // With no public key yet, the key pair is generated on a newly started thread and
        // registration continues from its callback, so requestRegistration returns before the
        // request is sent.
        if (user.publicKey == null) {
            final boolean finalFingerprintSent = fingerprintSent;
            final boolean finalPushAddressSent = pushAddressSent;
            new Thread(() -> generateKeyPairAndSend(keyPairGenerator, user, body,
                    shouldSaveKeyPair, finalFingerprintSent, finalPushAddressSent, callback)).start();
        } else {
            PCSDKLogger.info("PCNetworkInteractorV3", "Public key has already been generated for this user");
            // The fifth argument is false here and true after fresh generation in
            // generateKeyPairAndSend, telling registerUser whether a key pair was just made.
            registerUser(user, body, fingerprintSent, pushAddressSent, false, shouldSaveKeyPair, callback);
        }
    }

    /**
     * Обработка событий
     */
    @Override
    public void requestEventReport(PcUser user, SecurityEvent event, ConfirmCallback callback) {
        Bundle body = new Bundle();
        // event_type is always sent; only KeyDeleted with data and HighRiskAppsDetected with
        // params add more, so every other event carries just the type.
        body.putString("event_type", event.type.getValue());

        // For KeyDeleted, the stored push token is reported with a fixed Android device type.
        if (event.type == SecurityEvent.EventType.KeyDeleted && event.data != null) {
            body.putString("device_type", "Android");
            // The push id comes from the user record, not from the event; event.data is only
            // checked for null.
            body.putString("device_push_id", user.getPushToken());
            body.putString("app_id", PCSDK.getInstance().getContext().getPackageName());

        } else if (event.type == SecurityEvent.EventType.HighRiskAppsDetected && event.params != null) {
            try {
                ArrayList<String> highRiskAppStrings = new ArrayList<>();

                // Each params entry maps a package name to an app name and becomes one JSON
                // string, e.g. the entry com.example.a to A gives
                // {"packageName":"com.example.a","appName":"A"}.
                for (String packageName: event.params.keySet()) {
                    String appName = event.params.get(packageName);
                    JSONObject highRiskAppData = new JSONObject();
                    highRiskAppData.put("packageName", packageName);
                    highRiskAppData.put("appName", appName);
                    highRiskAppStrings.add(highRiskAppData.toString());
                }

                Bundle apps = new Bundle();
                // The strings travel as a list under device.highRiskApps; if building them throws,
                // the error is logged and the event is still sent without the device bundle.
                apps.putStringArrayList("highRiskApps", highRiskAppStrings);
                body.putBundle("device", apps);
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("PCNetworkInteractorV3", "Caught unexpected exception", e);
            }
        }

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_EVENT_V3),
                RequestService.HttpMethod.POST, body, DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // A failed request carrying a PCNetError goes to onError as the second
                        // argument and a PcError as the first, with the other argument null.
                        if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                            if (result.getResult() instanceof PCNetError)
                                PCSDK.runOnMainThread(() -> callback.onError(null,
                                        (PCNetError) result.getResult()));
                            else if (result.getResult() instanceof PcError)
                                PCSDK.runOnMainThread(() -> callback.onError((PcError) result.getResult(), null));

                        }  else if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                            PCSDK.runOnMainThread(callback::onCancelled);
                        } else {
                            PCSDK.runOnMainThread(() -> PCSDK.runOnMainThread(callback::onSuccess));
                        }
                    }

                    // The client's onError carries a PCTask, which is passed on as onTaskStarted
                    // and not reported as a failure.
                    @Override
                    public void onError(PCTask apiError) {
                        PCSDK.runOnMainThread(() -> callback.onTaskStarted(apiError));
                    }
                });
    }

    @Override
    public void confirmTransaction(PcUser user, String transactionId, Confirmation confirmation,
                                String scoringSessionId, ConfirmCallback callback) {
        Bundle body = new Bundle();
        // Code and signature are copied from the Confirmation as they are; the transaction id goes
        // only to ApiRequest.
        body.putString("confirm_code", confirmation.getConfirmCode());
        body.putString("signature", confirmation.getSignature());

        // Scoring settings are attached only when a non-empty scoring session id is given.
        if (scoringSessionId != null && !scoringSessionId.isEmpty()) {
            // The session id ends up nested as scoring_settings.gib_sb.session_id; for session id
            // s1 the body gains scoring_settings holding gib_sb holding session_id = s1.
            Bundle scoringSettings = new Bundle();
            Bundle gibStorageSettings = new Bundle();
            gibStorageSettings.putString("session_id", scoringSessionId);

            scoringSettings.putBundle("gib_sb", gibStorageSettings);
            body.putBundle("scoring_settings", scoringSettings);
        }

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_CONFIRM_TRANSACTION_V3, transactionId),
                RequestService.HttpMethod.POST, body, DeviceInfo.getInstance(), user,
                new HttpApiClient.ResponseCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // Failure, cancellation and success are routed the same way as in
                        // requestEventReport, and nothing is stored on the user.
                        if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                            if (result.getResult() instanceof PCNetError)
                                PCSDK.runOnMainThread(() -> callback.onError(null,
                                        (PCNetError) result.getResult()));
                            else if (result.getResult() instanceof PcError)
                                PCSDK.runOnMainThread(() -> callback.onError((PcError) result.getResult(), null));

                        } else if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                            PCSDK.runOnMainThread(callback::onCancelled);
                        } else {
                            PCSDK.runOnMainThread(callback::onSuccess);
                        }
                    }

                    @Override
                    public void onError(PCTask apiError) {
                        PCSDK.runOnMainThread(() -> callback.onTaskStarted(apiError));
                    }
                });
    }

    /**
     * Runs on the thread started by requestRegistration; the body, flags and callback are carried
     * along so registration can finish once generateKeysAsync reports back.
     */
    private void generateKeyPairAndSend(KeysProcessor keyPairGenerator, PcUser user,
                                        Bundle body, boolean shouldSaveKeyPair,
                                        boolean fingerprintSent, boolean pushAddressSent,
                                        ResultCallback callback) {

        PCSDKLogger.info("PCNetworkInteractorV3", "Generating keypair");
        keyPairGenerator.generateKeysAsync(user, new KeyPairCallback() {
            @Override
            public void onSuccess(byte[] publicKey) {
                // The public key is put in the body as a hex string whether or not it is saved;
                // when it is saved to user.publicKey, a later requestRegistration skips generation
                // and registers directly.
                body.putString("public_key", ByteUtils.toHexString(publicKey));
                if (shouldSaveKeyPair)
                    user.publicKey = publicKey;

                // true marks that a key pair was generated for this very request.
                registerUser(user, body, fingerprintSent, pushAddressSent, true, shouldSaveKeyPair, callback);
            }

            @Override
            public void onError(BaseErrorCode error) {
                // On failure no registration request is sent; the error is logged and given to the
                // callback on the main thread.
                PCSDKLogger.error("PCNetworkInteractorV3", "Key pair generation is done with result "
                        + error.getDescription());
                PCSDK.runOnMainThread(() -> deliverKeyPairError(callback, error));
            }
        });
    }

    private static void deliverKeyPairError(ResultCallback callback, BaseErrorCode error) {
        callback.onError(error);
    }

    /**
     * Функция для регистрации ключа автоподписи
     */
    @Override
    public void registerAutoSignPublicKey(PcUser user, ResultCallback callback) {
        Bundle body = new Bundle();

        // A key pair is generated only when the user has no auto-sign public key, and generation
        // runs on the calling thread; if the user already has one, the PATCH goes out with an
        // empty body.
        if (user.autoSignPublicKey == null) {
            PCSDKLogger.info("PCNetworkInteractorV3", "    Generating keypair");
            PcError error = user.generateKeyPair(PcUser.KeyPairType.AUTO_SIGNATURE);
            PCSDKLogger.info("PCNetworkInteractorV3", "    Done with result " + error);
            // A generation error ends the call before any request is made.
            if (error != null) {
                PCSDK.runOnMainThread(() -> deliverAutoSignKeyError(callback, error));
                return;
            }
            body.putString("autosign_public_key", ByteUtils.toHexString(user.autoSignPublicKey));
        }

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY), RequestService.HttpMethod.PATCH, body,
                DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                        // On failure the auto-sign key pair is cleared so the next call generates
                        // a new one rather than resending it; the failure result is cast to
                        // BaseErrorCode for the callback.
                        user.clearKeyPair(PcUser.KeyPairType.AUTO_SIGNATURE);
                        PCSDK.runOnMainThread(() ->
                                callback.onError((BaseErrorCode) result.getResult()));
                    } else if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                        PCSDK.runOnMainThread(callback::onCancelled);
                    } else {
                        // The user record is stored only after the server accepts the key, with
                        // the other two arguments null.
                        PCUsersManager.storeUserRecord(user, null, null);
                        PCSDK.runOnMainThread(callback::onSuccess);
                    }
                }

                @Override
                public void onError(PCTask apiError) {
                    PCSDK.runOnMainThread(() -> callback.onTaskStarted(apiError));
                }
            });
    }

    private static void deliverAutoSignKeyError(ResultCallback callback, PcError error) {
        callback.onError(error);
    }

    /**
     * Функция для отправки отклонения платежа в формате v3
     */
    @Override
    public void declineTransaction(PcUser user, String id, Decline decline, ConfirmCallback callback) {
        Bundle body = new Bundle();
        // Reason and code come from the Decline object; the transaction id is passed only to
        // ApiRequest.
        body.putString("decline_reason", decline.getReason());
        body.putString("decline_code", decline.getCode());

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_DECLINE_TRANSACTION_V3, id),
                RequestService.HttpMethod.POST, body, DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                            if (result.getResult() instanceof PCNetError) {
                                PCSDK.runOnMainThread(() -> callback.onError(null,
                                        (PCNetError) result.getResult()));
                            } else if (result.getResult() instanceof PcError) {
                                PCSDK.runOnMainThread(() -> callback.onError((PcError) result.getResult(), null));
                            }

                        } else if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                            PCSDK.runOnMainThread(callback::onCancelled);
                        } else {
                            PCSDK.runOnMainThread(() ->
                                    PCSDK.runOnMainThread(callback::onSuccess));
                        }
                    }

                    @Override
                    public void onError(PCTask apiError) {
                        PCSDK.runOnMainThread(() -> callback.onTaskStarted(apiError));
                    }
                });
    }

    /**
     * Запрос данных транзакции v3
     */
    @Override
    public void getTransactionData(PcUser user, String transactionId, GetTransactionCallback callback) {

        // No body fields are set; the transaction id reaches the server only through ApiRequest.
        Bundle body = new Bundle();

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTION_DATA_V3, transactionId), RequestService.HttpMethod.POST,
                body, DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                            if (result.getResult() instanceof PCNetError)
                                PCSDK.runOnMainThread(() -> callback.onError((PCNetError) result.getResult()));
                            else if (result.getResult() instanceof BaseErrorCode) {
                                PCSDKLogger.error("PCNetworkInteractorV3", "Network request was not performed: "
                                        + ((BaseErrorCode) result.getResult()).getDescription());
                                PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(3)));
                            }

                        } else if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                            PCSDK.runOnMainThread(callback::onCancelled);

                        } else {
                            // The success result is cast to TransactionData, given the requested
                            // transactionId and a dataType derived from its fallbackData and
                            // confirmationData before being posted.
                            TransactionData tx = (TransactionData) result.getResult();
                            tx.transactionId = transactionId;
                            tx.dataType = SdkUtils.getStringBodyType(tx.fallbackData,
                                    tx.confirmationData);
                            PCSDK.runOnMainThread(() ->
                                    callback.onSuccess(tx));
                        }
                    }

                    @Override
                    public void onError(PCTask apiError) {
                        PCSDK.runOnMainThread(() -> callback.onTaskStarted(apiError));
                    }
                });
    }

    /**
     * Функция для отправки запроса на получение бинарных данных транзакции в формате v3
     */
    @Override
    public void getTransactionBinaryData(PcUser u, TransactionData tx, BinaryDataCallback listener) {
        Bundle body = new Bundle();
        // The listener is kept in a field until the request ends, and is cleared however it
        // ends.
        progressCallback = listener;
        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_BINARY_DATA_V3, tx.getTransactionId()),
                RequestService.HttpMethod.POST, body, DeviceInfo.getInstance(), u, new HttpApiClient.ResponseCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // Here cancellation is checked before failure; on cancel, failure and
                        // success alike progressCallback is set back to null before the listener
                        // is called.
                        if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                            progressCallback = null;
                            PCSDK.runOnMainThread(listener::onCancelled);

                        } else if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                            progressCallback = null;
                            if (result.getResult() instanceof PCNetError)
                                PCSDK.runOnMainThread(() -> listener.onError(null,
                                        (PCNetError) result.getResult()));
                            else if (result.getResult() instanceof PcError)
                                PCSDK.runOnMainThread(() -> listener.onError((PcError) result.getResult(), null));

                        } else {
                            // The downloaded file is attached to the caller's tx, and that same
                            // object is handed to onSuccess.
                            tx.binaryFile = result.getFile();
                            progressCallback = null;
                            PCSDK.runOnMainThread(() -> listener.onSuccess(tx));
                        }
                    }

                    @Override
                    public void onError(PCTask apiError) {
                        PCSDK.runOnMainThread(() -> listener.onTaskStarted(apiError));
                    }
                });
    }

    /**
     * Получение очереди транзакций пользователя в версии API v3
     */
    @Override
    public void getTransactionList(PcUser u, TransactionListCallback handler) {
        Bundle body = new Bundle();
        // The body is empty; the request is tied to the user only through the user and DeviceInfo
        // passed to send.
        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTIONS_V3),
                RequestService.HttpMethod.POST, body, DeviceInfo.getInstance(), u, new HttpApiClient.ResponseCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                            PCSDK.runOnMainThread(handler::onCancelled);

                        } else if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                            if (result.getResult() instanceof PCNetError)
                                PCSDK.runOnMainThread(() -> handler.onError((PCNetError) result.getResult()));
                            else if (result.getResult() instanceof BaseErrorCode) {
                                PCSDKLogger.error("PCNetworkInteractorV3", "Network request was not performed: "
                                        + ((BaseErrorCode) result.getResult()).getDescription());
                                PCSDK.runOnMainThread(() -> handler.onError(
                                        new PCNetError(3)));
                            }

                        } else {
                            // A successful result is cast to String[] and passed to onSuccess
                            // unchanged.
                            PCSDK.runOnMainThread(() ->
                                handler.onSuccess((String[]) result.getResult()));
                        }
                    }

                    @Override
                    public void onError(PCTask apiError) {
                        PCSDK.runOnMainThread(() -> handler.onTaskStarted(apiError));
                    }
                });
    }

}
