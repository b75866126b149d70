/*
 * Handles the server reply to public key registration and decides whether registration goes on to
 * registerDevice. It reads the interactor, user, caller callback and push settings from the
 * KeyPairGenerationCallback that created it. Cancellation ends the flow. A failure clears the
 * user's signature key pair, then either continues or reports the error. Success first stores
 * cached key material, then continues.
 */
package tech.brisavik.sdk.v5;

import unnamed.BaseErrorCode;
import unnamed.PCNetError;
import unnamed.ResultCallback;

class PublicKeyRegisterCallback implements HttpApiClient.ResponseCallback {

    @Override
    public void onResult(ApiResult res) {
        if (res.getState() == ApiResult.ResultStatus.TaskCancelled) {
            PCSDK.runOnMainThread(parent.resultCallback::onCancelled);
        } else if (res.getState() == ApiResult.ResultStatus.RequestFail) {

            // The signature key pair is cleared on every failure, including failures where the
            // flow still goes on to device registration.
            parent.user.clearKeyPair(PcUser.KeyPairType.SIGNATURE);

            final BaseErrorCode result = (BaseErrorCode) res.getResult();

            if (result instanceof PCNetError) {
                // In the test below, && binds before ||. Code 404 with server code 12 continues,
                // 404 with server code 277 stops, and 503 stops. Any of these continues when
                // getErrorCode is 1.
                PCNetError pcNetError = (PCNetError) result;

                // Some errors still let the device registration go on
                if (pcNetError.getCode() < 500 && pcNetError.getServerCode() != 277 || pcNetError.getErrorCode() == 1) {
                    parent.owner.registerDevice(parent.user, parent.pushToken, parent.pushProvider, parent.resultCallback);
                } else {
                    ResultCallback resultCallback = parent.resultCallback;
                    PCSDK.runOnMainThread(() -> resultCallback.onError(pcNetError));
                }
            } else {
                // Errors other than PCNetError always stop the flow and are forwarded as they are.
                ResultCallback resultCallback = parent.resultCallback;
                PCSDK.runOnMainThread(() -> resultCallback.onError(result));
            }
        } else {
            // Cached key material is written back to the user record only when a system id is set and
            // the key id is cached.
            if (parent.user.systemId != null && KeyCache.hasKey(parent.user.credentialsHandle)) {
                PCUsersManager.storePassword(parent.user, null, new String(KeyCache.getKey(parent.user.credentialsHandle)));
            }
            parent.owner.registerDevice(parent.user, parent.pushToken, parent.pushProvider, parent.resultCallback);
        }
    }

    @Override
    public void onError(PCTask res) {
        ResultCallback resultCallback = parent.resultCallback;
        // The started task is forwarded to onTaskStarted rather than treated as a failure.
        PCSDK.runOnMainThread(() -> resultCallback.onTaskStarted(res));
    }

    final KeyPairGenerationCallback parent;

    PublicKeyRegisterCallback(KeyPairGenerationCallback keyPairGenerationCallback) {
        parent = keyPairGenerationCallback;
    }
}
