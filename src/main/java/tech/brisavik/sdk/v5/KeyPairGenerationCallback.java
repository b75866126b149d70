/*
 * Receives the outcome of key-pair generation during registration. On error it logs and forwards
 * the error to the caller's callback on the main thread. On success it builds a public key
 * registration request, signs it, and sends it through the owning interactor. It attaches a
 * PublicKeyRegisterCallback that reads this object's fields to continue the flow.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import unnamed.BaseErrorCode;
import unnamed.KeyPairCallback;
import unnamed.ResultCallback;

class KeyPairGenerationCallback implements KeyPairCallback {

    @Override
    public void onError(final BaseErrorCode res) {
        PCSDKLogger.info("PCNetworkInteractorV1", "Done with result: " + res.getDescription());

        PCSDK.runOnMainThread(() -> resultCallback.onError(res));
    }

    @Override
    public void onSuccess(byte[] publicKey) {
        PCSDKLogger.info("PCNetworkInteractorV1", "    Sending request");

        Bundle data = new Bundle();
        // The hex key is read from the user's stored publicKey field; the same string is sent as
        // public_key and signed below.
        String hex = ByteUtils.toHexString(this.user.publicKey);
        data.putString("public_key", hex);
        data.putString("system_id", user.getSystemId());
        data.putString("user_id", user.getUserId());

        // The signature covers the hex key and the corrected server time in seconds; if signing
        // fails, the error goes to the caller and no request is sent.
        CryptoHelper.CryptoResult result = PCUsersManager.signUserCode(user, hex, TimeSyncHelper.timeSource.getCorrectedTimeSeconds());
        if (result.error != null) {
            PCSDK.runOnMainThread(() -> resultCallback.onError(result.error));
            return;
        }
        data.putString("auth_code", ByteUtils.toHexString(result.data));

        owner.send(
                new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_PUBLIC_KEY),
                RequestService.HttpMethod.POST,
                data,
                DeviceInfo.getInstance(),
                user,
                new PublicKeyRegisterCallback(this)
        );
    }

    /**
     * These fields are package-visible so PublicKeyRegisterCallback can reach the interactor,
     * user, caller callback and push settings when it goes on to registerDevice.
     */
    final NetworkInteractorV1 owner;
    final ResultCallback resultCallback;
    final PcUser user;
    final String pushToken;
    final PushProvider pushProvider;

    KeyPairGenerationCallback(NetworkInteractorV1 interactorV1, PcUser user, ResultCallback resultCallback, String pushToken, PushProvider pushProvider) {
        owner = interactorV1;
        this.user = user;
        this.resultCallback = resultCallback;
        this.pushToken = pushToken;
        this.pushProvider = pushProvider;
    }
}
