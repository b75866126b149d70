package tech.brisavik.sdk.v5;

import unnamed.BaseErrorCode;
import unnamed.StatusCallback;
import unnamed.StoreUserCallback;

/**
 * The first step of setting a password online. It stores the received salt in user.credentialsSalt,
 * then asks the server to verify the password.
 */
class SaltCallback implements StatusCallback {
    final PcUser user;
    final String password;
    final String keyName;
    final StoreUserCallback callback;

    @Override
    public void onSuccess(String salt) {
        PCSDKLogger.debug("PCUsersManager", "Got salt: " + salt);
        user.credentialsSalt = salt;
        // The salt must be set before setCredentials, since the online credentials are derived from it.
        PCInteractionManager.getInstance().setCredentials(user, password, new CredentialsCallback(this));
    }

    SaltCallback(PcUser user, String password, String keyName, StoreUserCallback callback) {
        this.user = user;
        this.password = password;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public void onError(BaseErrorCode result) {
        PCSDK.runOnMainThread(() -> reportFailure(callback, result));
    }

    private void reportFailure(StoreUserCallback target, BaseErrorCode result) {
        target.onError(result);
    }
}
