/*
 * Keeps the one user that automatic signing is bound to, both in memory and in RecordStorage. The
 * constructor makes itself the static instance and restores the bound user from the stored JSON
 * record. attach either clears the binding, or checks the user's scoring and auto-sign flags, asks
 * PCUsersManager to register the auto-sign public key, and only on success saves and adopts the
 * user. Every result that reaches the caller's callback is delivered through
 * PCSDK.runOnMainThread.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AutoSignCallback;
import unnamed.BaseErrorCode;
import unnamed.PCNetError;
import unnamed.PcError;
import unnamed.ResultCallback;

public class AutoSigner {
    /**
     * Bound user; null when nothing is attached, when the stored id has no record, or when the
     * stored data could not be parsed.
     */
    private PcUser user;
    /**
     * Set by each constructor call, so the most recently created AutoSigner is the one getInstance
     * returns.
     */
    static AutoSigner instance;

    AutoSigner() {
        instance = this;
        try {
            // The stored value is read as a JSON object with a user_id field; malformed text
            // throws JSONException, and the catch below leaves the signer unattached.
            JSONObject json = new JSONObject(RecordStorage.getInstance().getAutoSign());
            String autoSignUserId = SdkUtils.optNonNullString(json, "user_id");
            if (autoSignUserId == null) {
                PCSDKLogger.info("PCAutoSigner", "AutoSigner is not attached to anyone");
                user = null;
            } else {
                // The stored id is resolved to a full PcUser through the same storage; a missing
                // record yields null, which is only logged.
                user = RecordStorage.getInstance().readRecord(autoSignUserId);
                if (user == null) {
                    PCSDKLogger.warn("PCAutoSigner", "AutoSigner is attached to non-existing user");
                }
            }
        } catch (JSONException err) {
            PCSDKLogger.errorWithThrowable("PCAutoSigner",
                    "Caught exception while reading AutoSigner info", err);
            user = null;
        }
    }

    private static void notifyScoringDisabled(AutoSignCallback callback) {
        callback.onError(new PcError(22), null);
    }

    private static void notifyAutoSignerDisabled(AutoSignCallback callback) {
        callback.onError(new PcError(23), null);
    }

    /**
     * Binds or unbinds the auto-signer. With a non-null user nothing happens unless a callback is
     * given, and the user is adopted only after key registration succeeds, so any failed attach
     * keeps the previous binding.
     */
    public void attach(PcUser newUser, AutoSignCallback callback) {
        PCSDKLogger.info("PCAutoSigner",
                "Attaching AutoSigner to " + (newUser == null ? " nothing " : newUser.userId));
        // A null user means detach: storage and the in-memory user are cleared, and the callback,
        // when given, is told.
        if (newUser == null) {
            RecordStorage.getInstance().saveAutoSign(null);
            user = null;
            PCSDKLogger.info("PCAutoSigner", "AutoSigner detached");
            if (callback != null) {
                PCSDK.runOnMainThread(() -> callback.onSuccess());
            }
            return;
        }
        // Without a callback no registration result could be reported, so the request is dropped
        // before any flag check or registration call.
        if (callback == null) {
            PCSDKLogger.error("PCAutoSigner", "No callback given to handle results, cancelling");
            return;
        }
        // Error code 22 is sent when isFlagScoringEnabled is false.
        if (!newUser.isFlagScoringEnabled()) {
            PCSDKLogger.error("PCAutoSigner", "Scoring is disabled for user " + newUser.userId);
            PCSDK.runOnMainThread(() -> notifyScoringDisabled(callback));
            return;
        }
        // Error code 23 is sent when isFlagAutoSignEnabled is false.
        if (!newUser.isFlagAutoSignEnabled()) {
            PCSDKLogger.error("PCAutoSigner", "AutoSigner is disabled for user " + newUser.userId);
            PCSDK.runOnMainThread(() -> notifyAutoSignerDisabled(callback));
            return;
        }
        // Real work is here, other code just checks conditions
        PCSDKLogger.debug("PCAutoSigner",
                "Scoring & AutoSigner enabled for user " + newUser.userId
                                 + ", trying to register keys");
        // The ResultCallback below decides what is saved and in which form an error reaches the
        // caller.
        PCUsersManager.registerAutoSignPublicKey(newUser, new ResultCallback() {
            @Override
            public void onSuccess() {
                PCSDKLogger.info("PCAutoSigner", "AutoSigner public key registered successfully");
                try {
                    JSONObject json = new JSONObject();
                    // The stored user_id comes from getDescription, and the constructor later
                    // passes that value to readRecord to restore the binding.
                    json.put("user_id", newUser.getDescription());
                    // Storage is written before the in-memory user changes, so if saving throws,
                    // the previous binding stays in place and error code 6 is reported instead.
                    RecordStorage.getInstance().saveAutoSign(json.toString());
                    user = newUser;
                    PCSDK.runOnMainThread(callback::onSuccess);
                } catch (Exception err) {
                    PCSDKLogger.errorWithThrowable("PCAutoSigner", "save() caught exception", err);
                    PCSDK.runOnMainThread(() -> reportInternalError(callback));
                }
            }

            private static void reportInternalError(AutoSignCallback callback) {
                callback.onError(new PcError(6), null);
            }

            @Override
            public void onError(BaseErrorCode error) {
                PCSDKLogger.error("PCAutoSigner", "Failed to register AutoSigner public key");
                // The error is mapped onto the two-argument AutoSignCallback.onError: a PCNetError
                // goes in the second slot with null first, a PcError in the first slot with null
                // second, and an error of any other type is not forwarded.
                if (error instanceof PCNetError) {
                    PCSDK.runOnMainThread(() -> reportNetError(callback, error));
                } else if (error instanceof PcError) {
                    PCSDK.runOnMainThread(() -> reportPcError(callback, error));
                }
            }

            private static void reportNetError(AutoSignCallback callback, BaseErrorCode error) {
                callback.onError(null, (PCNetError) error);
            }

            private static void reportPcError(AutoSignCallback callback, BaseErrorCode error) {
                callback.onError((PcError) error, null);
            }
        });
    }

    /** Returns AutoSigner instance, or null if none has been created yet */
    public static AutoSigner getInstance() {
        return instance;
    }

    /** Returns user ID of attached user, or null if no user attached */
    public String getUserId() {
        return user == null ? null : user.userId;
    }
}
