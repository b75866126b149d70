/*
 * Final step of setting a password online: it receives the server's credentials as Base64, decodes
 * them and stores the user record with them, using the user, key name and password carried by the
 * SaltCallback that created it. On success it caches the typed password's UTF-8 bytes under the
 * user's password handle, then reports success. On a storage or server error it forwards the error
 * instead. Both outcomes reach the StoreUserCallback through PCSDK.runOnMainThread.
 */
package tech.brisavik.sdk.v5;

import java.nio.charset.StandardCharsets;

import unnamed.BaseErrorCode;
import unnamed.PcError;
import unnamed.StatusCallback;
import unnamed.StoreUserCallback;

class CredentialsCallback implements StatusCallback {
    final SaltCallback saltCallback;

    CredentialsCallback(SaltCallback saltCallback) {
        this.saltCallback = saltCallback;
    }

    @Override
    public void onSuccess(String credentials) {
        PCSDKLogger.info("PCUsersManager", "Successfully set credentials online, exporting user with generated credentials");
        // The decoded server credentials, not the typed password, are passed as the password
        // argument, so storeUserRecord reprotects the keys with them.
        PcError error = PCUsersManager.storeUserRecord(saltCallback.user, saltCallback.keyName, ByteUtils.decodeBase64(credentials));
        if (error == null) {
            // The cache receives the typed password's bytes, not the decoded credentials, and only
            // after the record was stored without error.
            KeyCache.putKey(saltCallback.user.calculatePasswordHandle(),
                    saltCallback.password.getBytes(StandardCharsets.UTF_8));
            PCSDK.runOnMainThread(saltCallback.callback::onSuccess);
        } else {
            StoreUserCallback callback = saltCallback.callback;
            PCSDK.runOnMainThread(() -> reportResultFailure(callback, error));
        }
    }

    private void reportResultFailure(StoreUserCallback target, PcError result) {
        target.onError(result);
    }


    @Override
    public void onError(BaseErrorCode result) {
        StoreUserCallback callback = saltCallback.callback;
        PCSDK.runOnMainThread(() -> reportErrorToCallback(callback, result));
    }

    private void reportErrorToCallback(StoreUserCallback target, BaseErrorCode result) {
        target.onError(result);
    }
}
