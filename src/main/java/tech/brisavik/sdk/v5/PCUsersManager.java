/*
 * Static entry points for locally stored users: listing and finding records, importing a user from
 * text, storing or updating a record with a password, submitting a password, activating with a
 * code, resetting a user and producing signatures. Password and activation work takes one of two
 * paths chosen by user.isFlagOnlineCredentialsRequired(). The local path runs synchronously and
 * yields an int code, with 0 for success. The online path goes through PCInteractionManager
 * requests and their callbacks. Results this class produces for callbacks are posted through
 * PCSDK.runOnMainThread, and key decryption during password checks is serialized by the shared
 * accessLock.
 */
package tech.brisavik.sdk.v5;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Semaphore;

import unnamed.ActivateCallback;
import unnamed.BaseErrorCode;
import unnamed.ConfirmCallback;
import unnamed.PCNetError;
import unnamed.PasswordCallback;
import unnamed.PcError;
import unnamed.RegisterCallback;
import unnamed.BinarySigningContext;
import unnamed.ResultCallback;
import unnamed.StatusCallback;
import unnamed.StoreUserCallback;

public class PCUsersManager {

    /**
     * A fair semaphore with one permit, used as a mutex. checkPasswordAndSave holds it while
     * decrypting and importing keys, so its calls run one at a time. Because the field is
     * protected, code elsewhere in the package can take it too.
     */
    protected static final Semaphore accessLock = new Semaphore(1, true);

    /**
     * Reads the records from the RecordStorage singleton on every call and keeps no list here, so
     * callers always get what storage currently returns.
     */
    public static List<PcUser> getAllUsers() {
        RecordStorage dbHelper = RecordStorage.getInstance();
        return dbHelper.getRecords();
    }

    /**
     * Picks a parser from the shape of the source text and returns that parser's result unchanged.
     * Returns null when detectSourceType recognizes no format, which includes null or empty input.
     */
    public static PcUser importUser(String source) {
        UserParser importer;
        UserSourceType sourceType = detectSourceType(source);
        PCSDKLogger.verbose("PCUsersManager", "source type defined as " + sourceType);
        // createImporter has a case for each of the four constants, so a non-null source type
        // always yields a parser here.
        if (sourceType != null)
            importer = sourceType.createImporter();
        else {
            PCSDKLogger.error("PCUsersManager", "importUser is going to return null");
            return null;
        }
        return importer.parseUser(source);
    }

    /**
     * Decides the format only from the outer characters and the first line. Text wrapped in braces
     * is JSON, text wrapped in angle brackets is XML, and otherwise a first line of exactly three
     * characters means a QR value. For example, "ABC\nmore" gives qrValue, while "ABCD\nmore" or
     * "[x]" gives null. Null or empty input also gives null.
     */
    protected static UserSourceType detectSourceType(String source) {
        PCSDKLogger.debug("PCUsersManager", "source user data: " + source);
        if (source != null && !source.isEmpty()) {
            if (source.startsWith("{") && source.endsWith("}")) {
                // stored records contain the key name field, other JSON sources don't
                return source.contains(RecordStorage.KeyColumn.KEY_NAME.getValue())
                        ? UserSourceType.storage
                        : UserSourceType.jsonV3;
            }
            // Only reached when the text is not wrapped in braces, since the JSON branch always
            // returns.
            if (source.startsWith("<") && source.endsWith(">")) {
                return UserSourceType.xml;
            }
            // The limit of 7 caps the split, but only the first line's length is tested, so the
            // limit does not change the outcome. Lines may end in LF or CRLF.
            String[] lines = source.split("\\r?\\n", 7);
            // For non-empty input a split with a positive limit returns at least one element, so
            // the length test always passes here and the three-character check alone decides.
            if (lines.length > 0 && lines[0].length() == 3) {
                return UserSourceType.qrValue;
            }
        }
        return null;
    }

    /**
     * The formats detectSourceType can report; createImporter maps each constant to its own
     * parser.
     */
    enum UserSourceType {
        qrValue,
        jsonV3,
        xml,
        storage;

        /**
         * Returns a new parser object on each call; the default branch is not reached by the
         * current constants.
         */
        public UserParser createImporter() {
            switch (this) {
                case qrValue:
                    return new TextUserParser();
                case jsonV3:
                    return new JsonUserImporter();
                case storage:
                    return new UserStorageImporter();
                case xml:
                    return new XmlUserParser();
                default:
                    return null;
            }
        }
    }

    /**
     * Builds a hex device fingerprint whose recipe depends on the fingerprint version kept in
     * storage. Version 3 hashes the app signing certificate digest followed by the Android ID. Any
     * other version hashes Build brand, device, model, serial and hardware joined by slashes, plus
     * a stored fingerprint string, then keeps only the last FingerprintConfig.legacyHashLength hex
     * characters. Returns an empty string when storage is missing or, for version 3, when the
     * context is missing.
     */
    public static String deviceFingerprint() {
        RecordStorage storage = RecordStorage.getInstance();
        if (storage == null)
            return "";

        String hash;
        // Zero means the whole hex hash is kept; only the legacy branch sets a length.
        int extractHashLength = 0;
        // version 3 fingerprints are built from the app signature and the Android ID
        if (storage.getFingerprintVersion() == 3) {
            PCSDK sdk = PCSDK.getInstance();
            if (sdk.getContext() == null) {
                return "";
            }

            // appSignatureFingerprint returns an empty string on any failure, in which case the
            // hash covers only the Android ID text.
            hash = appSignatureFingerprint()
                    + Settings.Secure.getString(sdk.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            extractHashLength = FingerprintConfig.legacyHashLength;
            // The stored fingerprint string follows the hardware field directly, with no slash
            // between them.
            hash = Build.BRAND + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.SERIAL + "/" + Build.HARDWARE
                    + ((RecordStorage.getInstance() != null) ? RecordStorage.getInstance().getFingerprint() : "");
        }
        // Both versions are passed through the same hash and hex-encoded, so only the input text
        // differs between them.
        hash = ByteUtils.toHexString(WesternCryptoHelper2.getInstance().hashString(hash).data);
        if (extractHashLength != 0) {
            // Keeps the tail of the hex string. For example, a 64-character hex hash with a legacy
            // length of 16 keeps characters 48 to 63.
            hash = hash.substring(hash.length() - extractHashLength);
        }

        PCSDKLogger.info("PCUsersManager", "   --- Device fingerprint value is " + hash);
        return hash;
    }



    /**
     * Returns the hex SHA digest of the first signing certificate of this app. Returns an empty
     * string when there are no signers or when any exception is thrown, for example a null context
     * or a missing package. The flag and the field read must match, because PackageInfo fills
     * signingInfo only for GET_SIGNING_CERTIFICATES and signatures only for GET_SIGNATURES.
     */
    private static String appSignatureFingerprint() {
        try {
            PackageManager pm = PCSDK.getInstance().getContext().getPackageManager();
            String packageName = PCSDK.getInstance().getContext().getPackageName();
            int apkFlags;
            // API 28 (P) and later report signers through SigningInfo; older releases only offer
            // the signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                apkFlags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                //noinspection deprecation
                apkFlags = PackageManager.GET_SIGNATURES;
            }
            PackageInfo packageInfo = pm.getPackageInfo(packageName, apkFlags);

            Signature[] signers;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signers = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                //noinspection deprecation
                signers = packageInfo.signatures;
            }

            // Only the first signer counts, so further signers in the array do not change the
            // fingerprint.
            if (signers.length > 0) {
                Signature sig = signers[0];
                // "SHA" is the standard Java name for SHA-1, so the digest is 20 bytes before hex
                // encoding.
                MessageDigest hashProvider = MessageDigest.getInstance("SHA");
                hashProvider.update(sig.toByteArray());
                byte[] hashBytes = hashProvider.digest();
                return ByteUtils.toHexString(hashBytes);
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCUsersManager", "Cannot generate fingerprint", e);
        }
        return "";
    }



    /**
     * Calls resetFree on each PcUser that getAllUsers returns; with no stored records it does
     * nothing.
     */
    protected static void releaseKeyHandles() {
        PCSDKLogger.info("PCUsersManager", "   --- freeAllKeysHandles");
        List<PcUser> users = PCUsersManager.getAllUsers();
        for (PcUser user : users) {
            user.resetFree();
        }
    }

    /**
     * Returns the int status of RecordStorage.updateRecord unchanged; storeUserRecord turns any
     * non-zero value into a PcError.
     */
    protected static int updateUserRecord(PcUser user) {
        PCSDKLogger.info("PCUsersManager", "   --- update");
        RecordStorage storage = RecordStorage.getInstance();
        return storage.updateRecord(user);
    }

    /**
     * Returns error, if failed, null otherwise.
     */
    static PcError storeUserRecord(PcUser user, String keyName, byte[] password) {
        PcError res = null;
        // A non-empty description marks a user that already has a stored record, so the method
        // updates it; a null or empty description takes the create path.
        boolean update = user.description != null && !user.description.isEmpty();
        if (!update) {
            PCSDKLogger.info("PCUsersManager", "   - create new record");
            // The create path checks in this order: a password must be present (else code 4), a
            // key name must be present (else code 3), and the key name must not be stored yet
            // (else code 8). Only then are the keys reprotected and the record written.
            if (password == null || password.length == 0) {
                res = new PcError(4);
            } else if (keyName == null || keyName.length() == 0) {
                res = new PcError(3);
            } else {
                RecordStorage dbHelper = RecordStorage.getInstance();
                // A duplicate name is rejected before reprotectKeys runs, so that failure leaves
                // the user's keys as they were.
                if (dbHelper.containsRecord(keyName)) {
                    res = new PcError(8);
                } else {
                    PCSDKLogger.info("PCUsersManager", "   Key to store has been checked successfully");
                    // The keys are reprotected in memory before the write, so the user object
                    // already carries them when storeRecord runs, whatever storeRecord then
                    // returns.
                    res = user.reprotectKeys(password);
                    if (res == null) {
                        PCSDKLogger.info("PCUsersManager", "   keys exported with a new password successfully");
                        int err = dbHelper.storeRecord(user, keyName);
                        PCSDKLogger.info("PCUsersManager", "   stored with result " + err);
                        // A non-zero storage status is wrapped as a PcError carrying the same
                        // code.
                        if (err != 0) {
                            res = new PcError(err);
                        }
                    }
                }
            }
        } else {
            PCSDKLogger.info("PCUsersManager", "   --- update");
            int error = 0;
            // Update path: a null or empty key name keeps the current name. A new name is refused
            // with code 8 only when it differs from the current name ignoring case and a record
            // with that name already exists. For example, renaming "main" to "MAIN" skips the
            // storage lookup.
            if (keyName != null && !keyName.isEmpty()) {
                if (!user.getName().equalsIgnoreCase(keyName) && RecordStorage.getInstance().containsRecord(keyName)) {
                    res = new PcError(8);
                    return res;
                }
                // The rename is made on the object here and reaches storage only through
                // updateUserRecord below.
                user.name = keyName;
            }
            // A null or empty password leaves the keys as they are and only updates the record. A
            // reprotect failure returns before the record is written or any event is sent. After a
            // successful reprotect, the PasswordChanged event is sent, and its outcome is only
            // logged.
            if (password != null && password.length > 0) {
                res = user.reprotectKeys(password);
                if (res != null)
                    return res;

                // here, the password change is reported to the server
                PCInteractionManager.getInstance().sendEvent(user, new SecurityEvent(SecurityEvent.EventType.PasswordChanged), new ConfirmCallback() {
                    @Override
                    public void onSuccess() {
                        PCSDKLogger.debug("PCUsersManager", "The event about password change is registered successfully");
                    }

                    @Override
                    public void onError(PcError result, PCNetError error) {
                        PCSDKLogger.error("PCUsersManager", "Cannot register event about password change: "
                                + ((result != null) ? result.getDescription() : "unknown reason"));
                    }
                });
            }
            // Runs for every update that got past the checks above, even when neither name nor
            // password changed; the event request above is not awaited.
            error = updateUserRecord(user);
            PCSDKLogger.info("PCUsersManager", "   updated with result: " + error);
            if (error != 0) {
                res = new PcError(error);
            }
        }
        return res;
    }

    /**
     * This helper posts to the main thread itself, and setPassword also wraps its call in
     * runOnMainThread, so onSuccess passes through runOnMainThread twice.
     */
    private static void notifySuccess(StoreUserCallback target) {
        PCSDK.runOnMainThread(target::onSuccess);
    }

    /**
     * Wraps the int status from storePassword. notifyPasswordNotSet, notifyPasswordInvalid and
     * notifyNoCredentials use fixed codes instead.
     */
    private static void notifyPasswordError(StoreUserCallback target, int code) {
        target.onError(new PcError(code));
    }

    private static void notifyPasswordNotSet(StoreUserCallback target) {
        target.onError(new PcError(13));
    }

    /**
     * Code 17 is the same value storePassword returns when PasswordPolicy.isStrongEnough fails, so
     * the online and local paths report a rejected password alike.
     */
    private static void notifyPasswordInvalid(StoreUserCallback target) {
        target.onError(new PcError(17));
    }

    private static void notifySubmitError(PasswordCallback target, int code) {
        target.onError(new PcError(code));
    }


    /**
     * Code 37 is also what activateWithCode returns, and what notifyNotActivated reports, for
     * users that require online credentials.
     */
    private static void notifyNoCredentials(PasswordCallback target) {
        target.onError(new PcError(37));
    }

    /**
     * Takes the online path only when the password is non-empty and the user requires online
     * credentials. There it checks readiness to sign, then the password policy, and then starts
     * the salt request. Every other case, including a null or empty password for an online user,
     * runs storePassword synchronously and reports its code.
     */
    public static void setPassword(PcUser user, String keyName, String password, StoreUserCallback callback) {
        if (password != null && !password.isEmpty() && user.isFlagOnlineCredentialsRequired()) {
            PCSDKLogger.info("PCUsersManager", "Setting a new password online");
            if (!user.isReadyToSign()) {
                PCSDK.runOnMainThread(() -> notifyPasswordNotSet(callback));
            } else if (!PasswordPolicy.isStrongEnough(password, user.getTypeCode())) {
                PCSDK.runOnMainThread(() -> notifyPasswordInvalid(callback));
            } else {
                // The flow continues in SaltCallback, which stores the salt and sets credentials,
                // and then in CredentialsCallback, which stores the record. This call returns
                // before any result is known.
                PCInteractionManager.getInstance().getCredentialsSalt(user, new SaltCallback(user, password, keyName, callback));
            }
        } else {
            // The lambdas below capture error, which works because it is assigned once and never
            // changed.
            int error = storePassword(user, keyName, password);
            if (error == 0) {
                PCSDK.runOnMainThread(() -> notifySuccess(callback));
            } else {
                PCSDK.runOnMainThread(() -> notifyPasswordError(callback, error));
            }
        }
    }

    /**
     * Returns 0 on success or a non-zero code: 17 when the password fails the policy, otherwise
     * the code from storeUserRecord. A null password skips the policy check and is passed on as
     * null. That makes a new record fail with code 4, while an update goes ahead without touching
     * the keys.
     */
    @Deprecated
    public static int storePassword(PcUser user, String keyName, String password) {
        PCSDKLogger.info("PCUsersManager", "   --- store: keyName = " + keyName);
        if (PCSDKLogger.traceEnabled) {PCSDKLogger.debug("PCUsersManager", "   password set: " + (password != null));}
        if (password != null && !PasswordPolicy.isStrongEnough(password, user.getTypeCode())) {
            return 17;
        }
        byte[] passwordValue = null;
        if (password != null) {
            passwordValue = password.getBytes(StandardCharsets.UTF_8);
        }
        PcError result = storeUserRecord(user, keyName, passwordValue);
        // The cache is written only after a successful store with a password, so a failure or a
        // null password leaves it unchanged.
        if (result == null && passwordValue != null) {
            KeyCache.putKey(user.calculatePasswordHandle(), passwordValue);
        }
        return result == null ? 0 : result.getErrorCode();
    }

    /**
     * Checks a password locally and returns 0 or an error code. A null or empty password returns 4
     * without decrypting keys or sending events. On success, the password's UTF-8 bytes are cached
     * under the user's password handle.
     */
    @Deprecated
    public static int submitPassword(PcUser user, String password) {
        PCSDKLogger.info("PCUsersManager", "   --- submitPassword");
        if (PCSDKLogger.traceEnabled) {
            PCSDKLogger.debug("PCUsersManager", "   password set: " + (password != null));
        }
        if (password != null && password.length() != 0) {
            byte[] passwordValue = password.getBytes(StandardCharsets.UTF_8);
            PcError result = checkPasswordAndSave(user, passwordValue);
            if (result == null) {
                KeyCache.putKey(user.calculatePasswordHandle(), passwordValue);
            }
            return result == null ? 0 : result.getErrorCode();
        } else {
            return 4;
        }
    }

    /**
     * Online users need the salt kept in credentialsSalt, which SaltCallback fills in. Without it the
     * call fails with code 37 before any network request.
     */
    public static void submitPasswordAsync(PcUser user, String password, PasswordCallback passwordCallback) {
        PCSDKLogger.info("PCUsersManager", "Submitting password for " + user.name + "; online credentials required? " + user.isFlagOnlineCredentialsRequired());
        // Users without the online flag fall back to the synchronous submitPassword, and its int
        // code is wrapped for the callback.
        if (!user.isFlagOnlineCredentialsRequired()) {
            int error = submitPassword(user, password);
            if (error == 0) {
                PCSDK.runOnMainThread(passwordCallback::onSuccess);
            } else {
                PCSDK.runOnMainThread(() -> notifySubmitError(passwordCallback, error));
            }
            return;
        }
        if (user.credentialsSalt == null) {
            PCSDKLogger.error("PCUsersManager", "Missing credentials salt for online password check");
            PCSDK.runOnMainThread(() ->  notifyNoCredentials(passwordCallback));
            return;
        }

        PCInteractionManager.getInstance().checkCredentials(user, password, new StatusCallback() {
            @Override
            public void onSuccess(String status) {
                PCSDKLogger.info("PCUsersManager", "Successfully checked credentials online");
                // The server's answer is decoded from Base64 and used as the secret that unlocks
                // the keys in place of the typed password.
                byte[] serverCheckedKey = ByteUtils.decodeBase64(status);
                PcError result = checkPasswordAndSave(user, serverCheckedKey);
                if (result == null) {
                    // The cache still receives the typed password's bytes, not the decoded server
                    // value.
                    KeyCache.putKey(user.calculatePasswordHandle(), password.getBytes(StandardCharsets.UTF_8));
                    PCSDK.runOnMainThread(passwordCallback::onSuccess);
                } else {
                    PCSDK.runOnMainThread(() -> reportPcError(passwordCallback, result));
                }
            }

            private void reportPcError(PasswordCallback target, PcError error) {
                target.onError(error);
            }

            @Override
            public void onError(BaseErrorCode result) {
                // Server and network errors are passed to the caller's callback unchanged.
                PCSDK.runOnMainThread(() -> reportErrorCode(passwordCallback, result));
            }

            private void reportErrorCode(PasswordCallback target, BaseErrorCode result) {
                target.onError(result);
            }
        });
    }

    /**
     * Decrypts kHmac and kAuth with the hardware helper, verifies their combined checksum, then
     * imports the encrypted keys with the given secret. Returns null on success, the import error
     * when the secret is wrong, or code 16 when the checksum does not match. A security event is
     * sent for a correct or wrong secret, but not for a checksum mismatch.
     */
    private static PcError checkPasswordAndSave(PcUser user, byte[] password) {
        PcError result;

        // Waits for the single permit even if the thread is interrupted. The finally block
        // releases the permit even when decryption throws, so a failure cannot keep later calls
        // waiting.
        accessLock.acquireUninterruptibly();
        try {
            byte[] khmac = user.getHardwareHelper().decrypt(user.getKHmac());
            byte[] kAuth = user.getHardwareHelper().decrypt(user.kAuth);
            // The checksum covers khmac followed by kAuth, so the concatenation order has to match
            // the one kHmacChecksum was computed over.
            if (user.verifyChecksum(user.kHmacChecksum, user.concatBytes(khmac, kAuth))) {
                // Only the decrypted khmac goes to the import together with the secret; kAuth
                // serves just the checksum here.
                result = user.importEncryptedKeys(khmac, password);
                if (result == null) {
                    PCSDKLogger.info("PCUsersManager", "Password is valid, saving to handles table");

                    // The event is sent without waiting: its result is only logged, and the method
                    // returns while the request may still be running.
                    PCInteractionManager.getInstance().sendEvent(user, new SecurityEvent(SecurityEvent.EventType.PasswordCorrect), new ConfirmCallback() {
                        @Override
                        public void onSuccess() {
                            PCSDKLogger.debug("PCUsersManager", "The event about submitting correct password is registered successfully");
                        }

                        @Override
                        public void onError(PcError result, PCNetError error) {
                            PCSDKLogger.error("PCUsersManager", "Cannot register event about submitting correct password: "
                                    + ((result != null) ? result.getDescription() : error.getDescription()));
                        }
                    });
                } else {
                    // A wrong secret still gets its own event, and the import error is what the
                    // method returns.
                    PCSDKLogger.info("PCUsersManager", "Password is invalid. Sending event to server");
                    PCInteractionManager.getInstance().sendEvent(user, new SecurityEvent(SecurityEvent.EventType.PasswordIncorrect), new ConfirmCallback() {
                        @Override
                        public void onSuccess() {
                            PCSDKLogger.debug("PCUsersManager", "The event about submitting wrong password is registered successfully");
                        }

                        @Override
                        public void onError(PcError result, PCNetError error) {
                            PCSDKLogger.error("PCUsersManager", "Cannot register event about submitting wrong password: "
                                    + ((result != null) ? result.getDescription() : error.getDescription()));
                        }
                    });
                }
            } else {
                PCSDKLogger.error("PCUsersManager", "Checksums do not match");
                result = new PcError(16);
            }
        } finally {
            accessLock.release();
        }
        return result;
    }

    /**
     * Register new user
     *
     * @param callback          A callback for results obtaining
     */
    public static void registerUser(PcUser user, String name, PushProvider registrationToken, RegisterCallback callback) {
        PCSDKLogger.info("PCUsersManager", "   --- register");

        // Without a network, the call fails at once with PCNetError 1, posted to the main thread.
        // Otherwise the request and its results are left to PCInteractionManager with the given
        // callback.
        if (!SdkUtils.isNetworkAvailable(PCInteractionManager.getInstance().getContext())) {
            PCSDK.runOnMainThread(() -> notifyRegistrationError(callback));
        } else {
            PCInteractionManager.getInstance().registerUser(user, name, registrationToken, callback);
        }
    }

    private static void notifyRegistrationError(RegisterCallback target) {
        target.onError(new PCNetError(1));
    }

    /** @deprecated use {@link #activate(PcUser, String, ActivateCallback) activate} instead */
    @Deprecated
    public static int activateWithCode(PcUser user, String activationCode) {
        PCSDKLogger.info("PCUsersManager", "Activating user with activation code");

        // Checks run in this order: an empty or null code returns 2. An already activated user
        // returns 0 without reimporting keys. A user that requires online credentials returns 37,
        // because only the callback-based activate handles that case.
        if (activationCode == null || activationCode.length() == 0) {
            return 2;
        } else if (user.isActivated()) {
            return 0;
        } else if (user.isFlagOnlineCredentialsRequired()) {
            PCSDKLogger.error("PCUsersManager", "Call activate(PCUser, String, PCActivateCallback) for activation");
            return 37;
        }
        byte[] encryptedKey = user.getKHmacAndKAuth();
        PCSDKLogger.info("PCUsersManager", "   encryptedKeyValue: " + (encryptedKey == null ? 0 : encryptedKey.length) + " bytes");
        // The activation code is passed as the password that unlocks the combined kHmac and kAuth
        // data.
        BaseErrorCode res = user.importEncryptedKeysWithPassword(encryptedKey, activationCode);
        if (res != null) {
            PCSDKLogger.error("PCUsersManager", "   activation code incorrect");
            // An import error of 5 is reported as 12, and any other import code is returned
            // unchanged.
            return (res.getErrorCode() == 5)
                    ? 12
                    : res.getErrorCode();
        }
        // The key state changes only on the object; nothing in this method writes the record to
        // storage.
        user.keyState = PcUser.KeyState.ACTIVATED;
        return 0;
    }

    /**
     * Activates the given user with given activation code, checking it
     * online when the user requires online credentials
     *
     * @param user The user to activate
     * @param activationCode The activation code to use for activation
     * @param callback A callback for results obtaining
     */
    public static void activate(PcUser user, String activationCode, ActivateCallback callback) {
        PCSDKLogger.info("PCUsersManager", "Activating user; with online check = " + user.isFlagOnlineCredentialsRequired());

        // An already activated user gets onSuccess at once, before the code or the online flag is
        // looked at, so even an empty code succeeds in that case.
        if (user.isActivated()) {
            PCSDKLogger.warn("PCUsersManager", "User has already been activated");
            PCSDK.runOnMainThread(callback::onSuccess);
            return;
        }
        if (!user.isFlagOnlineCredentialsRequired()) {
            // activateWithCode is only reached for users without the online flag here, and its int
            // result becomes a PcError for the callback.
            int res = activateWithCode(user, activationCode);
            if (res == 0)
                PCSDK.runOnMainThread(callback::onSuccess);
            else {
                PCSDK.runOnMainThread(() -> notifyActivationError(callback, res));
            }
        } else if (user.credentialsSalt == null) {
            // Online activation needs a stored salt; without one, code 37 is reported and no
            // request is sent.
            PCSDKLogger.error("PCUsersManager", "Missing credentials salt for online activation");
            PCSDK.runOnMainThread(() -> notifyNotActivated(callback));
        } else {
            // The server checks the activation code, and the string it returns is used as the salt
            // for user.activate.
            PCInteractionManager.getInstance().activateKey(user, activationCode, new StatusCallback() {
                @Override
                public void onSuccess(String salt) {
                    byte[] encryptedKey = user.getKHmacAndKAuth();
                    PCSDKLogger.info("PCUsersManager", "Encrypted key value: " + (encryptedKey == null ? 0 : encryptedKey.length) + " bytes");
                    // The salt returned by this request is used here, not user.credentialsSalt,
                    // which only had to be present before the request.
                    PcError res = user.activate(encryptedKey, salt);
                    if (res != null) {
                        PCSDKLogger.error("PCUsersManager", "Activation code incorrect");
                        PCSDK.runOnMainThread(() -> reportPcError(callback, res));
                        return;
                    }
                    user.keyState = PcUser.KeyState.ACTIVATED;
                    PCSDKLogger.info("PCUsersManager", "Successfully activated user");
                    PCSDK.runOnMainThread(callback::onSuccess);
                }

                private void reportPcError(ActivateCallback target, PcError result) {
                    target.onError(result);
                }

                // Cancellation and task-start notices are forwarded to the caller's callback on
                // the main thread as they arrive.
                @Override
                public void onCancelled() {
                    PCSDK.runOnMainThread(callback::onCancelled);
                }

                @Override
                public void onError(BaseErrorCode result) {
                    PCSDK.runOnMainThread(() -> reportErrorCode(callback, result));
                }

                private void reportErrorCode(ActivateCallback target, BaseErrorCode result) {
                    target.onError(result);
                }

                @Override
                public void onTaskStarted(PCTask result) {
                    PCSDK.runOnMainThread(() -> reportApiError(callback, result));
                }

                private void reportApiError(ActivateCallback target, PCTask result) {
                    target.onTaskStarted(result);
                }
            });
        }
    }

    private static void notifyNotActivated(ActivateCallback target) {
        target.onError(new PcError(37));
    }

    private static void notifyActivationError(ActivateCallback target, int res) {
        target.onError(new PcError(res));
    }


    /**
     * Delete user data from local storage
     *
     * @param user User to cleanup
     * @return An operation result
     */
    public static boolean resetUser(PcUser user) {
        // The API version entry is removed before the record is deleted, and the object's fields
        // are cleared whatever deleteRecord returns.
        PCInteractionManager.getInstance().removeApiVersion(user);
        // The record is deleted by the user's description, the same field storeUserRecord uses to
        // choose between update and create.
        boolean res = RecordStorage.getInstance().deleteRecord(user.getDescription());
        user.clearKeyPair(PcUser.KeyPairType.SIGNATURE);
        user.clearKeyPair(PcUser.KeyPairType.AUTO_SIGNATURE);

        user.resetFree();
        user.userId = null;
        user.systemId = null;
        user.systemName = null;
        user.expiryDate = null;
        user.serialNumber = null;
        user.contactId = null;
        user.flags = 0;
        // With the description cleared, a later storeUserRecord on this object takes the create
        // path again.
        user.description = null;
        user.keyVersion = 0;
        user.apiVersion = 0;
        user.activationState = null;
        user.keyChanged = false;
        user.name = null;
        user.userName = null;
        user.keyState = null;
        user.kHmacData = null;
        user.kAuth = null;
        user.encryptingAlgorithm = null;
        user.fingerprintSet = false;
        user.kHmacChecksum = null;
        user.ecdsaChecksum = null;
        user.autoSignChecksum = null;
        user.handleSeed = null;
        user.pushToken = null;
        user.authMethods = null;
        user.timeouts = null;
        user.credentialsSalt = null;
        // The result reflects only whether deleteRecord succeeded.
        return res;
    }

    /**
     * Compares the argument with each user's getUserId, ignoring case, and returns the first match
     * in storage order. Returns null for null input or when nothing matches.
     */
    public static PcUser findUserByName(String name) {
        if (name == null)
            return null;

        List<PcUser> allUsers = getAllUsers();
        for (PcUser curr : allUsers) {
            if (name.equalsIgnoreCase(curr.getUserId())) {
                return curr;
            }
        }
        return null;
    }

    /**
     * Registers the auto-sign public key of a given user.
     *
     * @param user User to register the auto-sign key for
     * @param callback Callback for handling result
     */
    protected static void registerAutoSignPublicKey(PcUser user, ResultCallback callback) {
        // Delegates straight to PCInteractionManager, with no check and no main-thread posting
        // here.
        PCSDKLogger.info("PCUsersManager", "   --- registerAutoSignPublicKey");
        PCInteractionManager.getInstance().registerAutoSignPublicKey(user, callback);
    }

    /**
     * Builds the confirmation data for the transaction and stamps it with the user and time. With
     * a null secret, the user signs it through generateHmac with argument 1; otherwise the crypto
     * helper signs it with the supplied secret.
     */
    protected static CryptoHelper.CryptoResult signTransaction(PcUser user, TransactionData transaction, long time, byte[] secret) {
        TransactionDataProvider data = transaction.getDataForConfirmation();
        // The provider from getDataForConfirmation is changed here, so user and time must be set
        // before it is signed.
        data.user = user;
        data.time = time;
        if (secret == null) {
            return user.generateHmac(1, data);
        }
        return user.getCryptoHelper().generateHmac(secret, data);
    }

    /**
     * Works like signTransaction, but signs the decline data for a single field.
     */
    protected static CryptoHelper.CryptoResult signTransactionField(PcUser user, TransactionData transaction, String field, long time, byte[] secret) {
        TransactionDataProvider data = transaction.getDataForDecline(field);
        data.user = user;
        data.time = time;
        return secret == null ? user.generateHmac(1, data) : user.getCryptoHelper().generateHmac(secret, data);
    }

    // the code methods below divide the time by the user's auth code period
    protected static CryptoHelper.CryptoResult signUserCode(PcUser user, String data, long time) {
        // The time is reduced to a count of auth-code periods, so all times within one period give
        // the same signature. For example, a period of 30 and a time of 95 give a counter of 3. A
        // period of 0 would throw ArithmeticException.
        return user.generateHmac(2, new BinarySigningContext(TlvEncoder.buildPublicKeyRequest(user, data, time / user.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_AUTH))));
    }

    /**
     * Signs the given bytes as they are, with no period counter and no TLV request.
     */
    protected static CryptoHelper.CryptoResult signRawData(PcUser user, byte[] data) {
        return user.generateHmac(2, new BinarySigningContext(data));
    }

    protected static CryptoHelper.CryptoResult signUserTextCode(PcUser user, String data, long time) {
        return user.generateHmac(2, new BinarySigningContext(TlvEncoder.buildStatusRequest(user, data, time / user.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_AUTH))));
    }

    protected static CryptoHelper.CryptoResult signDeviceCode(PcUser user, long time) {
        // deviceFingerprint is called on every signing, so the fingerprint is rebuilt from storage
        // and device data each time.
        return user.generateHmac(2, new BinarySigningContext(TlvEncoder.buildFingerprintRequest(user, deviceFingerprint(), time / user.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_AUTH))));
    }

    protected static CryptoHelper.CryptoResult signPlainCode(PcUser user, String data, long time) {
        // Unlike the other code methods, this request is built without the user, who only supplies
        // the key and the period.
        return user.generateHmac(2, new BinarySigningContext(TlvEncoder.buildTransactionIdRequest(data, time / user.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_AUTH))));
    }

    protected static CryptoHelper.CryptoResult signPushCode(PcUser user, PushProvider provider, String data, long time) {
        // The push provider goes into the request together with the data and the period counter.
        return user.generateHmac(2, new BinarySigningContext(TlvEncoder.buildDeviceRequest(user, provider, data, time / user.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_AUTH))));
    }
}
