/*
 * Overrides key activation, credential check, credential setup and salt retrieval on top of
 * NetworkInteractorV5, and reports interactor version 6 and API version 3. The first three methods
 * derive a value from a secret string and user.credentialsSalt, which must already hold Base64,
 * and bind it to the corrected clock. They then post it with the timestamp through the inherited
 * send to their key endpoints. Local failures are posted to the main thread and end the call
 * before anything is sent; server outcomes come back through an anonymous ResponseCallback that
 * maps them onto the caller's StatusCallback.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import unnamed.BaseErrorCode;
import unnamed.BinarySigningContext;
import unnamed.PCNetError;
import unnamed.PcError;
import unnamed.StatusCallback;

/**
 * Online key activation and credential checks for interactor version 6, using a two-stage HMAC bound
 * to the current timestamp.
 */
class NetworkInteractorV6 extends NetworkInteractorV5 {

    @Override
    public void activateKey(PcUser user, String activationCode, final StatusCallback callback) {

        // Filled only after both hashes succeed; an early return discards it without sending
        // anything.
        Bundle params = new Bundle();

        try {
            // First stage: HMAC over activation code bytes followed by the decoded credentials salt;
            // second stage: HMAC over that result followed by the 8-byte timestamp.
            byte[] activationCodeBytes = activationCode.getBytes(StandardCharsets.UTF_8);
            byte[] credentialsSaltBytes = ByteUtils.decodeBase64(user.credentialsSalt);
            CryptoHelper.CryptoResult firstHmacResult = user.getCryptoHelper().hash(SdkUtils.concatBytes(activationCodeBytes, credentialsSaltBytes));
            if (firstHmacResult.error != null) {
                // The lambda captures the effectively final result so its error can be delivered
                // on the main thread, and the return keeps the second stage from running on
                // missing data.
                PCSDK.runOnMainThread(() -> failActivationFirst(callback, firstHmacResult));
                return;
            }
            byte[] firstHmacData = firstHmacResult.data;
            // ts is read once and used both in the hashed challenge and in the timestamp
            // parameter, so the two always agree. Reading the clock twice could let them differ
            // across a second boundary.
            long ts = TimeSyncHelper.timeSource.getCorrectedTimeSeconds();
            byte[] challenge = ByteUtils.longToBytes(ts);
            byte[] challengeHmacData = SdkUtils.concatBytes(firstHmacData, challenge);
            CryptoHelper.CryptoResult challengeHmacResult = user.getCryptoHelper().hash(challengeHmacData);
            if (challengeHmacResult.error != null) {
                PCSDK.runOnMainThread(() -> failActivationResult(callback, challengeHmacResult));
                return;
            }

            // Only the second-stage hash is sent, Base64 encoded; the first-stage hash and the raw
            // activation code are not put into params.
            params.putString("activation", ByteUtils.encodeBase64(challengeHmacResult.data));
            params.putLong("timestamp", ts);
            params.putBoolean("is_delayed", user.autoSignReady);

            // Built with the single-argument constructor, so the path is the literal template
            // "key/activate". No device info is attached here, unlike in the credential requests.
            send(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_ACTIVATE_V6), RequestService.HttpMethod.POST, params, null, user, new HttpApiClient.ResponseCallback() {

                @Override
                public void onResult(ApiResult result) {
                    // Only cancellation is posted to the main thread; failure and success are
                    // delivered on whichever thread send invokes this callback on. The result
                    // object is cast according to its state: PCNetError on failure and String on
                    // success.
                    if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                        PCSDK.runOnMainThread(callback::onCancelled);
                    } else if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                        callback.onError((PCNetError) result.getResult());
                    } else {
                        callback.onSuccess((String) result.getResult());
                    }
                }

                @Override
                public void onError(PCTask task) {
                    // The PCTask received here is passed on unchanged through onTaskStarted.
                    callback.onTaskStarted(task);
                }
            });
        } catch (Exception e) {
            // Any exception, including a bad Base64 credentials salt or a null activationCode, is reported as
            // PcError(7).
            PCSDKLogger.errorWithThrowable("PCNetworkInteractorV6", "Failed to perform online activation", e);
            PCSDK.runOnMainThread(() -> failActivationGeneric(callback));
        }

    }

    /**
     * Each fail helper only forwards one error, which keeps every main-thread lambda to a single
     * call.
     */
    private static void failActivationResult(StatusCallback callback, CryptoHelper.CryptoResult challengeHmacResult) {
        callback.onError(challengeHmacResult.error);
    }

    private static void failActivationFirst(StatusCallback callback, CryptoHelper.CryptoResult firstHmacResult) {
        callback.onError(firstHmacResult.error);
    }

    private static void failActivationGeneric(StatusCallback callback) {
        callback.onError(new PcError(7));
    }

    /**
     * Same HMAC chain as activation, but over the password, and the request also carries device
     * info.
     */
    @Override
    public void checkCredentials(PcUser user, String password, final StatusCallback callback) {

        Bundle params = new Bundle();

        try {
            // Unlike activateKey, this method decodes the salt before reading the password bytes.
            // A failure in either step falls into the catch and becomes the generic error.
            byte[] credentialsSaltBytes = ByteUtils.decodeBase64(user.credentialsSalt);
            byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);

            CryptoHelper.CryptoResult firstHmacResult = user.getCryptoHelper().hash(SdkUtils.concatBytes(passwordBytes, credentialsSaltBytes));
            if (firstHmacResult.error != null) {
                PCSDK.runOnMainThread(() -> failCredentialsCheckFirst(callback, firstHmacResult));
                return;
            }
            // As in activateKey, ts is read once so the hash input and the timestamp parameter
            // share one value; changing either side alone would make them disagree.
            long ts = TimeSyncHelper.timeSource.getCorrectedTimeSeconds();
            byte[] challenge = ByteUtils.longToBytes(ts);
            CryptoHelper.CryptoResult challengeHmacResult = user.getCryptoHelper().hash(SdkUtils.concatBytes(firstHmacResult.data, challenge));
            if (challengeHmacResult.error != null) {
                PCSDK.runOnMainThread(() -> failCredentialsCheckResult(callback, challengeHmacResult));
                return;
            }

            // The timestamp-bound hash is sent as auth_value in place of the password; the
            // first-stage hash is not sent.
            params.putLong("timestamp", ts);
            params.putString("auth_value", ByteUtils.encodeBase64(challengeHmacResult.data));

            // Passes DeviceInfo.getInstance() as the extra send argument, where activateKey passes
            // null.
            send(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_AUTH_V6), RequestService.HttpMethod.POST, params, DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                        PCSDK.runOnMainThread(callback::onCancelled);
                    } else if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                        // Failure results are cast to BaseErrorCode here rather than to
                        // PCNetError.
                        callback.onError((BaseErrorCode) result.getResult());
                    } else {
                        callback.onSuccess((String) result.getResult());
                    }
                }

                @Override
                public void onError(PCTask task) {
                    callback.onTaskStarted(task);
                }
            });
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCNetworkInteractorV6", "Failed to perform online credentials check", e);
            PCSDK.runOnMainThread(() -> failCredentialsCheckGeneric(callback));
        }
    }

    private static void failCredentialsCheckGeneric(StatusCallback callback) {
        callback.onError(new PcError(7));
    }

    private static void failCredentialsCheckFirst(StatusCallback callback, CryptoHelper.CryptoResult firstHmacResult) {
        callback.onError(firstHmacResult.error);
    }

    private static void failCredentialsCheckResult(StatusCallback callback, CryptoHelper.CryptoResult challengeHmacResult) {
        callback.onError(challengeHmacResult.error);
    }

    /**
     * Sends two values instead of one. check_value is the first-stage hash of authCode and salt,
     * and confirm_code is an HMAC over that hash plus the timestamp. confirm_code is made by
     * user.generateHmac instead of the crypto helper's hash. The stored kHMAC must be unwrapped
     * first, which adds three failure points between the stages.
     */
    @Override
    public void setCredentials(PcUser user, String authCode, final StatusCallback callback) {

        Bundle params = new Bundle();

        try {
            byte[] credentialsSaltBytes = ByteUtils.decodeBase64(user.credentialsSalt);
            byte[] authCodeBytes = authCode.getBytes(StandardCharsets.UTF_8);

            CryptoHelper.CryptoResult firstHmacResult = user.getCryptoHelper().hash(SdkUtils.concatBytes(authCodeBytes, credentialsSaltBytes));
            if (firstHmacResult.error != null) {
                PCSDK.runOnMainThread(() -> failCredentialsSetFirst(callback, firstHmacResult));
                return;
            }
            byte[] firstHmacData = firstHmacResult.data;
            long ts = TimeSyncHelper.timeSource.getCorrectedTimeSeconds();
            byte[] challenge = ByteUtils.longToBytes(ts);
            byte[] challengeHmacData = SdkUtils.concatBytes(firstHmacData, challenge);

            // The hardware helper decrypts the stored kHMAC blob first. A null result is reported
            // as PcError(16) before the KEK step runs.
            byte[] decodedHmac = user.getHardwareHelper().decrypt(user.getKHmac());
            if (null == decodedHmac) {
                PCSDK.runOnMainThread(() -> failCredentialsSetNoHmac(callback));
                return;
            }
            // The KEK comes from the key cached under credentialsHandle and the userId bytes, the
            // same derivation that RegularKeysProcessor uses before transactions. getBytes() here
            // uses the platform default charset.
            CryptoHelper.KeyResult kekResult = user.getCryptoHelper().deriveKek(KeyCache.getKey(user.credentialsHandle), user.userId.getBytes());
            if (kekResult.error != null) {
                PCSDK.runOnMainThread(() -> failCredentialsSetKek(callback, kekResult));
                return;
            }
            // An error here stops the call before any HMAC is generated.
            CryptoHelper.CryptoResult decodeResult = user.decryptKey(kekResult.key, decodedHmac, 1);
            if (decodeResult.error != null) {
                PCSDK.runOnMainThread(() -> failCredentialsSetHmac(callback, decodeResult));
                return;
            }

            // Generate hmac
            CryptoHelper.CryptoResult challengeHmacResult = user.generateHmac(1, new BinarySigningContext(challengeHmacData));

            // This failure is logged before the error is posted; the other crypto failures in this
            // file post without logging.
            if (challengeHmacResult.error != null) {
                PCSDKLogger.error("PCNetworkInteractorV6", "Generated HMAC is null");
                PCSDK.runOnMainThread(() -> failCredentialsSetKey(callback, challengeHmacResult));
                return;
            }

            // check_value carries the untimed first-stage hash and confirm_code carries the
            // timestamp-bound HMAC; both are Base64 encoded.
            params.putLong("timestamp", ts);
            params.putString("check_value", ByteUtils.encodeBase64(firstHmacData));
            params.putString("confirm_code", ByteUtils.encodeBase64(challengeHmacResult.data));

            send(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_SET_V6), RequestService.HttpMethod.POST, params, DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                        PCSDK.runOnMainThread(callback::onCancelled);
                    } else if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                        callback.onError((BaseErrorCode) result.getResult());
                    } else {
                        callback.onSuccess((String) result.getResult());
                    }
                }

                @Override
                public void onError(PCTask task) {
                    callback.onTaskStarted(task);
                }
            });
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCNetworkInteractorV6", "Failed to perform online credentials setup", e);
            PCSDK.runOnMainThread(() -> failCredentialsSetGeneric(callback));
        }
    }

    private static void failCredentialsSetGeneric(StatusCallback callback) {
        callback.onError(new PcError(7));
    }

    private static void failCredentialsSetFirst(StatusCallback callback, CryptoHelper.CryptoResult firstHmacResult) {
        callback.onError(firstHmacResult.error);
    }

    private static void failCredentialsSetHmac(StatusCallback callback, CryptoHelper.CryptoResult decodeResult) {
        callback.onError(decodeResult.error);
    }

    private static void failCredentialsSetNoHmac(StatusCallback callback) {
        callback.onError(new PcError(16));
    }

    private static void failCredentialsSetKey(StatusCallback callback, CryptoHelper.CryptoResult challengeHmacResult) {
        callback.onError(challengeHmacResult.error);
    }

    private static void failCredentialsSetKek(StatusCallback callback, CryptoHelper.KeyResult kekResult) {
        callback.onError(kekResult.error);
    }

    /**
     * Posts an empty parameter set with device info. With no secret to hash there is no try block
     * and no local failure path. Unlike the other three methods, every outcome, including the task
     * handoff, is posted to the main thread.
     */
    @Override
    public void getCredentialsSalt(PcUser user, final StatusCallback callback) {

        Bundle params = new Bundle();

        send(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_GET_SALT_V6), RequestService.HttpMethod.POST, params, DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                    PCSDK.runOnMainThread(callback::onCancelled);
                } else if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                    PCSDK.runOnMainThread(() -> notifyRequestFail(callback, result));
                } else {
                    PCSDK.runOnMainThread(() -> notifySuccess(callback, result));
                }
            }

            private static void notifyError(StatusCallback callback, PCTask task) {
                callback.onTaskStarted(task);
            }

            private void notifyRequestFail(StatusCallback callback, ApiResult result) {
                // The failure result is cast to PCNetError, and the success result to String,
                // before the callback sees them.
                callback.onError((PCNetError) result.getResult());
            }

            private void notifySuccess(StatusCallback callback, ApiResult result) {
                callback.onSuccess((String) result.getResult());
            }

            @Override
            public void onError(PCTask task) {
                PCSDK.runOnMainThread(() -> notifyError(callback, task));
            }
        });
    }

    /**
     * Passes uriValue and ctx straight to NetworkInteractorV5.
     */
    NetworkInteractorV6(String uriValue, Context ctx) {
        super(uriValue, ctx);
    }

    @Override
    public int getInteractorVersion() {
        return 6;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }
}
