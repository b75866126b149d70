/*
 * Holds one enrolled user's profile, flags and key material, and runs the key lifecycle: importing
 * or activating symmetric keys, generating signature key pairs, producing HMACs and signatures,
 * re-protecting keys under a new password and releasing cached secrets. Secrets carry two layers:
 * an inner layer from a key-encryption key derived from a password held in KeyCache under a hashed
 * handle, applied by encryptKey and removed by decryptKey, and an outer layer from the store
 * returned by getHardwareHelper. keyVersion selects both helpers and where ciphertext is kept:
 * flat byte fields below 6, EncryptedKeyPair objects (iv, data, hmac) from 6 on. Signing, HMAC
 * over kHmac and export of the signature key read the password cached under the credentials
 * handle, which importEncryptedKeys, importRawKeys and reprotectKeys place there and which
 * isReadyToSign checks.
 */
package tech.brisavik.sdk.v5;

import android.os.Build;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PcError;
import unnamed.SigningContext;

public class PcUser implements Serializable{

    /**
     * Each constant carries a lowercase text label, and lookup goes through that label rather than
     * the constant name.
     */
    public enum AuthMethod {
        PC_CODEWORD("codeword"),
        PC_OZ_BIOMETRY("oz_biometry");

        private final String text;

        AuthMethod(String label) {
            this.text = label;
        }

        /**
         * Scans the constants in order and compares labels ignoring case, so "CODEWORD" gives
         * PC_CODEWORD; an unknown label such as "pin", or null, gives null, which callers must
         * handle.
         */
        protected static AuthMethod fromLabel(String label) {
            for (AuthMethod bp : AuthMethod.values()) {
                if (bp.getLabel().equalsIgnoreCase(label))
                    return bp;
            }
            return null;
        }

        protected String getLabel() {
            return text;
        }
    }

    /**
     * Used only as the key of the timeouts map.
     */
    public enum CodeType {
        PC_CODE_TYPE_SIGN,
        PC_CODE_TYPE_AUTH
    }

    /**
     * Static, so a single fair permit is shared by every PcUser in the process; being static it is
     * not part of the serialized state.
     */
    protected static final Semaphore sessionLock = new Semaphore(1, true);

    /**
     * Sets both code types to 180, the same value getCodeTimeout falls back to when a type is
     * absent.
     */
    private void initDefaults() {
        this.setCodeTimeout(CodeType.PC_CODE_TYPE_AUTH, 180);
        this.setCodeTimeout(CodeType.PC_CODE_TYPE_SIGN, 180);
    }

    /**
     * userId's bytes serve as the second argument of every KEK derivation below, so it must be set
     * before any key operation; getBytes() uses the platform default charset.
     */
    protected String userId;
    protected String contactId;
    protected String name;
    protected String appExtra;
    protected Date expiryDate;
    protected boolean fingerprintSet;
    protected String description;
    protected int keyVersion;
    protected int apiVersion;
    protected int mode;
    protected int type;
    protected String systemName;
    protected String userName;
    protected int keyIndex;
    protected String credentialsSalt;
    protected String systemId;
    protected byte[] publicKey;
    protected String pushToken;
    protected byte[] autoSignPublicKey;
    protected AuthMethod[] authMethods;
    /**
     * Seed for both cache handles: handleSeed + "4" for the password handle and handleSeed + "5"
     * for the credentials handle.
     */
    protected String handleSeed;
    protected int flags;
    protected String serialNumber;
    protected String details;
    /**
     * Zero means the handle has not been computed yet; both calculate methods fill it lazily and
     * resetFree zeroes it again.
     */
    protected long passwordHandle;
    protected long credentialsHandle;

    /**
     * Used only by activate and importEncryptedKeysWithPassword to decrypt the combined key blob,
     * unlike the per-key iv and hmac held in the EncryptedKeyPair objects.
     */
    protected byte[] iv;
    protected byte[] hmac;
    /**
     * Base64 hashes of the password-layer ciphertext, compared by verifyChecksum after the
     * hardware layer is removed; null or empty skips that check.
     */
    protected String ecdsaChecksum;
    protected String kHmacChecksum;
    protected String autoSignChecksum;
    /**
     * Flat storage used when keyVersion is below 6; from 6 on the matching EncryptedKeyPair fields
     * hold the data.
     */
    protected byte[] kHmacData;
    protected byte[] signPrivateKeyData;
    protected byte[] autoSignPrivateKeyData;

    /**
     * Set by setKAuth when an activated user receives a different kAuth.
     */
    protected boolean keyChanged;


    protected boolean autoSignReady;
    protected String keyAlias;
    protected String autoSignKeyAlias;
    /**
     * Held hardware-wrapped after exportKeys; generateHmac with type 2 and reprotectKeys remove
     * that layer before use.
     */
    protected byte[] kAuth;

    protected String encryptingAlgorithm;

    protected ActivationState activationState;
    protected String externalAlias;

    /**
     * Only ACTIVATED lets generateKeyPair proceed, through isActivated.
     */
    protected KeyState keyState = KeyState.NOT_INITIALIZED;
    /**
     * Serialized with the user, so custom timeouts survive along with the key material.
     */
    protected HashMap<CodeType, Integer> timeouts = new HashMap<>();

    /**
     * Under keyVersion 6 and above, kAuthPair stores kHmac (see getKHmac); encryptKey replaces a
     * whole pair rather than editing it.
     */
    EncryptedKeyPair kAuthPair;
    EncryptedKeyPair ecdsaPair;
    EncryptedKeyPair autoSignPair;

    /**
     * The pairs start empty instead of null, so the keyVersion 6 getters return null data rather
     * than failing on a missing pair.
     */
    public PcUser() {
        initDefaults();

        kAuthPair = new EncryptedKeyPair();
        ecdsaPair = new EncryptedKeyPair();
        autoSignPair = new EncryptedKeyPair();
    }

    public enum KeyState {
        NOT_INITIALIZED, NOT_ACTIVATED, ACTIVATED
    }

    /**
     * The containsKey check avoids unboxing a null Integer; an absent type yields 180.
     */
    public int getCodeTimeout(CodeType handlerType) {
        return this.timeouts.containsKey(handlerType) ? this.timeouts.get(handlerType) : 180;
    }

    /**
     * Below keyVersion 6 this returns the flat auto-sign private key ciphertext, not an hmac;
     * generateKeyPair relies only on whether the result is non-null to decide that an auto-sign
     * key exists.
     */
    public byte[] getAutoSignHmac() {

        if (keyVersion < 6)
            return autoSignPrivateKeyData;

        return autoSignPair == null ? null : autoSignPair.hmac;
    }

    /**
     * Returns the signature private key ciphertext at whatever layer it currently has:
     * password-only between encryptKey and clearPasswordKeys, password plus hardware afterwards.
     */
    byte[] getSignData() {

        if (keyVersion < 6) {
            return signPrivateKeyData;
        } else {
            return ecdsaPair == null ? null : ecdsaPair.encryptedData;
        }
    }

    /**
     * Adds the hardware layer over the password-encrypted auto-sign key; it must run once per
     * fresh encryption, since a second call wraps again and one hardware decryption would no
     * longer yield the password layer.
     */
    void rewrapAutoSignKey() {
        if (keyVersion < 6) {
            autoSignPrivateKeyData = getHardwareHelper().encrypt(autoSignPrivateKeyData);

        } else if (autoSignPair != null) {
            autoSignPair.encryptedData = getHardwareHelper().encrypt(autoSignPair.encryptedData);
        }
    }

    /**
     * Hashes handleSeed + "5", renders the digest as hex and takes String.hashCode, so the handle
     * lies in int range and may be negative; a null handleSeed hashes the text "null5". On hash
     * failure 0 is returned and nothing is cached.
     */
    protected long calculateCredentialsHandle() {
        PCSDKLogger.debug("PCUser", "Calculating handle for credentials value");

        if (credentialsHandle == 0) {
            CryptoHelper.CryptoResult r = getCryptoHelper().hashString(handleSeed + "5");
            if (r.error != null) {
                PCSDKLogger.error("PCUser", "Failed to calculate handle: " + r.error);
                return 0;
            }
            credentialsHandle = ByteUtils.toHexString(r.data).hashCode();
        }
        if (PCSDKLogger.traceEnabled)
            PCSDKLogger.debug("PCUser", "  -- handle: " + credentialsHandle);
        return credentialsHandle;
    }

    public boolean isReadyToSign() {
        // While the SDK is paused, expired cache entries are purged first, so a timed-out password
        // no longer counts as ready.
        if (PCSDK.getInstance().isPaused()) KeyCache.removeExpired(System.currentTimeMillis());
        if (credentialsHandle == 0) calculateCredentialsHandle();
        // Ready means a handle could be computed and the cache still holds a password under it.
        return credentialsHandle != 0 && KeyCache.getKey(credentialsHandle) != null;
    }

    /**
     * Protects the auto-sign key with a KEK from PasswordPolicy.defaultPin rather than the user's
     * cached password, so this path works without the credentials entry. Order is password
     * encryption, checksum, then hardware wrap.
     */
    protected PcError exportAutoSignKey(byte[] decryptedKey) {

        PCSDKLogger.verbose("PCUser", "   --- exportAutoSignKey");

        PCSDKLogger.verbose("PCUser", "   --- exportECDSAKey");

        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8), userId.getBytes());
        SecretKey kek = keyResult.key;
        if (kek == null) {
            PCSDKLogger.error("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        // Type 7 stores the result in autoSignPair for pair-based helpers or in
        // autoSignPrivateKeyData for WesternCryptoHelper2.
        PcError encryptError = encryptKey(kek, decryptedKey, 7);

        if (encryptError != null) {

            // Cleared so a checksum from an earlier key is not later checked against data that was
            // never replaced.
            autoSignChecksum = null;
            PCSDKLogger.error("PCUser", "Failed to encrypt AutoSign private key");
            return encryptError;
        }

        PCSDKLogger.verbose("PCUser", "AutoSign private key encrypted with password");

        // The checksum is taken after the password encryption and before rewrapAutoSignKey,
        // mirroring exportEcdsaKey. Under keyVersion 6 and above this hashes the pair's hmac
        // rather than the data.
        CryptoHelper.CryptoResult r = getCryptoHelper().hash(getAutoSignHmac());
        if (r.error != null) {
            return r.error;
        }

        autoSignChecksum = ByteUtils.encodeBase64(r.data);

        rewrapAutoSignKey();

        PCSDKLogger.verbose("PCUser", "Password-encrypted AutoSign private key encrypted with hardware layer");

        return null;
    }

    /**
     * The password arrives Base64-encoded; its decoded bytes go through deriveKey with 2000 rather
     * than deriveKek, and the blob is opened with the user-level iv and hmac before importRawKeys
     * splits it.
     */
    protected PcError activate(byte[] encryptedKeys, String password) {

        PCSDKLogger.verbose("PCUser", "Activating user");

        byte[] decode = ByteUtils.decodeBase64(password);
        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKey(decode, userId.getBytes(), 2000);
        if (keyResult.key == null) {
            PCSDKLogger.error("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }
        CryptoHelper.CryptoResult cryptoResult = getCryptoHelper().decryptKey(keyResult.key, encryptedKeys, iv, hmac);
        if (cryptoResult.error != null) return cryptoResult.error;
        return importRawKeys(cryptoResult.data);
    }

    /**
     * Opens an encrypted kHmac blob with the type 1 iv and hmac from kAuthPair, using a KEK
     * derived from the given password bytes; on success that password becomes the cached
     * credentials.
     */
    protected PcError importEncryptedKeys(byte[] encryptedKHmac, byte[] password) {

        PCSDKLogger.verbose("PCUser", "   --- importEncryptedKeys");

        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(password, userId.getBytes());
        SecretKey kek = keyResult.key;
        if (kek == null) {
            return keyResult.error;
        }

        CryptoHelper.CryptoResult cryptoResult = decryptKey(kek, encryptedKHmac, 1);
        if (cryptoResult.error != null) {
            return cryptoResult.error;
        }

        // The password is cached under the credentials handle before the key split, so
        // isReadyToSign becomes true even if kAuth is not replaced.
        KeyCache.putKey(calculateCredentialsHandle(), password);

        byte[] decryptedKeys = cryptoResult.data;

        // Only a 64-byte result is split: bytes 32..63 become kAuth. Any other length, such as 32,
        // leaves kAuth untouched.
        if (decryptedKeys.length == 64) {

            byte[] newKAuth = Arrays.copyOfRange(decryptedKeys, decryptedKeys.length / 2, decryptedKeys.length);

            setKAuth(newKAuth);
        }

        return null;

    }

    /**
     * Type 2 signs with kAuth after removing its hardware layer. Type 1 removes the hardware layer
     * from kHmac, then the password layer with a KEK from the cached password. Other types give
     * error 7, and a user not ready to sign gives null instead of a result, so callers must check
     * for null.
     */
    protected CryptoHelper.CryptoResult generateHmac(int passwordType, SigningContext context) {

        PCSDKLogger.verbose("PCUser", "   --- generateHMAC");

        if (passwordType == 2)
            return getCryptoHelper().generateHmac(getHardwareHelper().decrypt(kAuth), context);
        else {

            if (passwordType != 1) {
                PCSDKLogger.error("PCUser", "Unknown key type " + passwordType);
                CryptoHelper.CryptoResult cryptoResult = new CryptoHelper.CryptoResult();
                cryptoResult.error = new PcError(7, new IllegalStateException("Undefined key type " + passwordType));
                return cryptoResult;
            }

            if (!isReadyToSign()) {
                PCSDKLogger.error("PCUser", "User is not ready to sign");

                return null;
            }

            CryptoHelper.CryptoResult cryptoResult = new CryptoHelper.CryptoResult();

            // Despite its name, this variable holds kHmac after hardware decryption, still
            // carrying the password layer; null here is reported as error 47.
            byte[] hardwareEncrypted = getHardwareHelper().decrypt(getKHmac());

            if (hardwareEncrypted == null) {
                cryptoResult.error = new PcError(47);
                return cryptoResult;
            }

            CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(KeyCache.getKey(credentialsHandle), userId.getBytes());

            SecretKey kek = keyResult.key;
            if (kek == null) {
                PCSDKLogger.error("PCUser", "Failed to generate KEK");
                cryptoResult.error = keyResult.error;
                return cryptoResult;
            }

            CryptoHelper.CryptoResult secondaryResult = decryptKey(kek, hardwareEncrypted, 1);
            if (secondaryResult.error != null) {
                PCSDKLogger.error("PCUser", "Failed to decrypt key with generated KEK");
                return secondaryResult;
            }

            return getCryptoHelper().generateHmac(secondaryResult.data, context);
        }
    }

    /**
     * Adds the hardware layer over the password-encrypted signature key; exportEcdsaKey calls it
     * only after taking the checksum of the inner layer.
     */
    void clearPasswordKeys() {

        if (keyVersion < 6) {
            this.signPrivateKeyData = getHardwareHelper().encrypt(this.signPrivateKeyData);
        } else if (ecdsaPair != null) {
            this.ecdsaPair.encryptedData = getHardwareHelper().encrypt(this.ecdsaPair.encryptedData);
        }
    }

    /**
     * Pair-based helpers need the iv and hmac stored with the key of the given type (1 kAuthPair,
     * 6 ecdsaPair, 7 autoSignPair); WesternCryptoHelper2 takes neither. Any exception, including
     * an unknown type or helper, is logged and returned as error 7 in the result.
     */
    CryptoHelper.CryptoResult decryptKey(SecretKey kek, byte[] data, int passwordType) {

        CryptoHelper helper = getCryptoHelper();
        CryptoHelper.CryptoResult r;
        try {
            // The iv and hmac come from the current pair, so data must be decrypted with the same
            // type it was encrypted with, before that pair is replaced.
            if (helper instanceof WesternCryptoHelper || helper instanceof GostStub) {

                byte[] iv, hmac;
                switch (passwordType) {
                    case 6:
                        iv = ecdsaPair.iv;
                        hmac = ecdsaPair.hmac;
                        break;
                    case 1:
                        iv = kAuthPair.iv;
                        hmac = kAuthPair.hmac;
                        break;
                    case 7:
                        iv = autoSignPair.iv;
                        hmac = autoSignPair.hmac;
                        break;
                    default:
                        throw new IllegalStateException("Undefined key type " + passwordType);
                }
                r = helper.decryptKey(kek, data, iv, hmac);

            } else if (helper instanceof WesternCryptoHelper2) {
                r = helper.decryptKey(kek, data, null, null);
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " + (helper == null ? "null" : helper.getClass().getName()));
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCUser", "Caught exception while decrypting key", e);
            r = new CryptoHelper.CryptoResult();
            r.error = new PcError(7, e);
        }
        return r;
    }

    /**
     * Checks readiness first (error 13), builds the signing context, then chooses a key source in
     * order: caller key, keystore alias, stored ciphertext; with none of them it returns error 39.
     */
    protected CryptoHelper.CryptoResult signData(TransactionData transaction, long actualTimestamp, byte[] key) {

        CryptoHelper.CryptoResult cryptoResult = new CryptoHelper.CryptoResult();

        if (!isReadyToSign()) {
            PCSDKLogger.error("PCUser", "User is not ready to sign");
            cryptoResult.error = new PcError(13);
            return cryptoResult;
        }

        SigningContext signingContext = transaction.getDataStream(this, actualTimestamp);

        byte[] credentials = KeyCache.getKey(credentialsHandle);

        // A caller-supplied raw key bypasses all stored key material and the KEK.
        if (key != null)
            return getCryptoHelper().sign(null, key, null, signingContext);

        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(credentials, userId.getBytes());
        if (keyResult.key == null) {
            PCSDKLogger.error("PCUser", "Failed to generate KEK");
            cryptoResult.error = keyResult.error;
            return cryptoResult;
        }

        // A keystore-backed key is used by alias with the cached password; the derived KEK is not
        // used on this path, but a derivation failure still stops it.
        if (keyAlias != null)
            return getCryptoHelper().sign(keyAlias, null, credentials, signingContext);

        else if (getSignData() != null) {

            // Removes the hardware layer; null gives error 16 before the password layer is tried
            // with type 6.
            byte[] decryptable = getHardwareHelper().decrypt(getSignData());

            if (decryptable == null) {
                cryptoResult.error = new PcError(16);
                return cryptoResult;
            }

            CryptoHelper.CryptoResult r = decryptKey(keyResult.key, decryptable, 6);

            if (r.data != null)
                return getCryptoHelper().sign(null, r.data, null, signingContext);
            else {
                PCSDKLogger.error("PCUser", "Private key cannot be decrypted");
                return r;
            }

        } else {
            PCSDKLogger.warn("PCUser", "No private key available");
            cryptoResult.error = new PcError(39);
            return cryptoResult;
        }
    }

    /**
     * Drops this user's cache entries and zeroes both handles so they are recomputed next time;
     * always returns 0.
     */
    public int resetFree() {
        PCSDKLogger.verbose("PCUser", "   --- free");
        KeyCache.removeKeysOf(this);
        passwordHandle = 0;
        credentialsHandle = 0;
        return 0;
    }

    /**
     * The ciphertext, pair and public key are cleared at once, but an alias is cleared only when
     * deleteKey reports no error, so a failed deletion keeps the alias.
     */
    protected void clearKeyPair(KeyPairType keyPairType) {

        PCSDKLogger.verbose("PCUser", "   --- clearKeyPair");

        if (keyPairType == KeyPairType.SIGNATURE) {

            signPrivateKeyData = null;
            ecdsaPair = new EncryptedKeyPair();
            publicKey = null;
            if (keyAlias != null && getCryptoHelper().deleteKey(keyAlias) == null) {
                keyAlias = null;
            }

        } else if (keyPairType == KeyPairType.AUTO_SIGNATURE) {

            autoSignPrivateKeyData = null;
            autoSignPair = new EncryptedKeyPair();
            autoSignPublicKey = null;
            if (autoSignKeyAlias != null && getCryptoHelper().deleteKey(autoSignKeyAlias) == null) {
                autoSignKeyAlias = null;
            }
        }
    }

    /**
     * A missing checksum passes, a hash failure fails, and otherwise the decoded Base64 value must
     * equal the fresh hash byte for byte.
     */
    protected boolean verifyChecksum(String checksum, byte[] keyData) {

        if (checksum == null || checksum.isEmpty())
            return true;

        CryptoHelper.CryptoResult r;

        r = getCryptoHelper().hash(keyData);
        if (r.error != null) {
            PCSDKLogger.error("PCUser", "Failed to verify checksum: " + r.error);
            return false;
        }
        byte[] right = r.data;


        byte[] left = ByteUtils.decodeBase64(checksum);

        PCSDKLogger.verbose("PCUser", " ---         Saved checksum: " + ByteUtils.toHexString(left));
        PCSDKLogger.verbose("PCUser", " ---    Calculated checksum: " + ByteUtils.toHexString(right));

        return Arrays.equals(left, right);
    }

    /**
     * Same scheme as calculateCredentialsHandle with suffix "4", giving a separate cache slot;
     * importRawKeys is the only method shown that fills it.
     */
    protected long calculatePasswordHandle() {
        PCSDKLogger.debug("PCUser", "Calculating handle for password");


        if (passwordHandle == 0) {
            CryptoHelper.CryptoResult r = getCryptoHelper().hashString(handleSeed + "4");
            if (r.error != null) {
                PCSDKLogger.error("PCUser", "Failed to calculate handle: " + r.error);
                return 0;
            }
            passwordHandle = ByteUtils.toHexString(r.data).hashCode();
        }
        if (PCSDKLogger.traceEnabled)
            PCSDKLogger.debug("PCUser", "  -- handle: " + passwordHandle);
        return passwordHandle;
    }

    /**
     * For pair-based helpers, builds a new pair with a random 16-byte iv and a 32-byte hmac array
     * that is passed to helper.encryptKey and kept in the pair; the old pair is replaced only
     * after encryption succeeds. For WesternCryptoHelper2 the result goes into the flat field.
     * Exceptions become error 7.
     */
    PcError encryptKey(SecretKey kek, byte[] key, int passwordType) {
        try {
            CryptoHelper helper = getCryptoHelper();
            if (helper instanceof WesternCryptoHelper || helper instanceof GostStub) {
                EncryptedKeyPair pair = new EncryptedKeyPair();

                // A fresh iv per call means re-encrypting the same key gives new ciphertext, so
                // checksums must be recomputed after every export.
                pair.iv = new byte[16];
                SecureRandom rand = new SecureRandom();
                rand.nextBytes(pair.iv);

                pair.hmac = new byte[32];

                CryptoHelper.CryptoResult result = helper.encryptKey(kek, key, pair.iv, pair.hmac);
                if (result.error != null) return result.error;

                pair.encryptedData = result.data;
                switch (passwordType) {
                    case 1: {
                        this.kAuthPair = pair;
                        break;
                    }
                    case 6: {
                        this.ecdsaPair = pair;
                        break;
                    }
                    case 7: {
                        this.autoSignPair = pair;
                        break;
                    }
                    default:
                        throw new IllegalStateException("Undefined key type " + passwordType);
                }

                return null;
            } else if (helper instanceof WesternCryptoHelper2) {

                CryptoHelper.CryptoResult result = helper.encryptKey(kek, key, null, null);
                if (result.error != null) return result.error;

                switch (passwordType) {
                    case 1: {
                        this.kHmacData = result.data;
                        break;
                    }
                    case 6: {
                        this.signPrivateKeyData = result.data;
                        break;
                    }
                    case 7: {
                        this.autoSignPrivateKeyData = result.data;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Undefined key type " + passwordType);
                }

                return null;
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " + (helper == null ? "null" : helper.getClass().getName()));
            }
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("PCUser", "Caught exception while encrypting key", ex);
            return new PcError(7, ex);
        }
    }

    /**
     * Returns 14 when a pair exists, 13 when a signature pair is requested while not ready, 20
     * when not activated, 15 for an unknown type and 45 on an exception. A returned private key is
     * exported in software; otherwise the key stays behind an alias.
     */
    protected PcError generateKeyPair(KeyPairType keyPairType) {

        try {

            PCSDKLogger.verbose("PCUser", "   --- generateKeyPair with type " + keyPairType);

            switch (keyPairType) {
                case AUTO_SIGNATURE:
                    // A pair counts as existing only with a public key plus either an alias or
                    // ciphertext, so a lone public key allows regeneration.
                    if (autoSignPublicKey != null && (autoSignKeyAlias != null || getAutoSignHmac() != null)) {
                        PCSDKLogger.error("PCUser", "    keypair exists, return with error");
                        return new PcError(14);
                    }
                    break;
                case SIGNATURE:
                    if (publicKey != null && (keyAlias != null || getSignData() != null)) {
                        PCSDKLogger.error("PCUser", "    keypair exists, return with error");
                        return new PcError(14);
                    }
                    if (!isReadyToSign()) {
                        PCSDKLogger.error("PCUser", "    handle not valid, return with error");
                        return new PcError(13);
                    }
                    break;
                default:
                    return new PcError(15, new IllegalStateException("Undefined key pair type " + keyPairType));
            }

            // Checked after the per-type checks, so an existing pair reports 14 even for a user
            // who is not activated.
            if (!isActivated()) {
                PCSDKLogger.error("PCUser", "    key not completed, return with error");
                return new PcError(20);
            }

            // The signature key is bound to the cached user password, the auto-sign key to the
            // default pin, matching the KEKs the export methods derive.
            byte[] kPass;
            if (keyPairType == KeyPairType.SIGNATURE)
                kPass = KeyCache.getKey(credentialsHandle);
            else
                kPass = PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8);

            CryptoHelper.KeyPairResult keyPairResult = getCryptoHelper().generateKeyPair(kPass);
            if (keyPairResult.error != null)
                return keyPairResult.error;
            switch (keyPairType) {

                case AUTO_SIGNATURE:

                    autoSignPublicKey = keyPairResult.publicKey;

                    byte[] autoSignData = keyPairResult.privateKey;
                    if (autoSignData != null) {

                        autoSignKeyAlias = null;
                        return exportAutoSignKey(autoSignData);
                    } else {

                        autoSignKeyAlias = keyPairResult.alias;
                        autoSignPrivateKeyData = null;
                    }
                    break;
                case SIGNATURE:

                    publicKey = keyPairResult.publicKey;

                    byte[] ecdsaData = keyPairResult.privateKey;
                    if (ecdsaData != null) {
                        keyAlias = null;
                        return exportEcdsaKey(ecdsaData);
                    } else {
                        keyAlias = keyPairResult.alias;
                        signPrivateKeyData = null;
                    }
                    break;
                default:
                    return new PcError(15, new IllegalStateException("Undefined key pair type " + keyPairType));
            }

        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("PCUser", "Caught exception while generating key pair", ex);
            return new PcError(45, ex);
        }

        return null;
    }

    /**
     * Mirrors exportAutoSignKey, but the KEK comes from the password cached under the credentials
     * handle, which must be present; the checksum covers the password layer that reprotectKeys
     * later verifies.
     */
    protected PcError exportEcdsaKey(byte[] decryptedKey) {

        PCSDKLogger.verbose("PCUser", "   --- exportECDSAKey");

        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(KeyCache.getKey(credentialsHandle), userId.getBytes());
        SecretKey kek = keyResult.key;
        if (kek == null) {
            PCSDKLogger.error("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        PcError encryptError = encryptKey(kek, decryptedKey, 6);
        if (encryptError != null) {

            ecdsaChecksum = null;
            PCSDKLogger.error("PCUser", "Failed to encrypt ECDSA private key");
            return encryptError;
        }

        PCSDKLogger.verbose("PCUser", "ECDSA private key encrypted with password");

        CryptoHelper.CryptoResult r = getCryptoHelper().hash(getSignData());
        if (r.error != null)
            return r.error;
        ecdsaChecksum = ByteUtils.encodeBase64(r.data);

        this.clearPasswordKeys();

        PCSDKLogger.verbose("PCUser", "Password-encrypted ECDSA key encrypted with hardware layer");

        return null;
    }

    /**
     * Same flow as activate, but the password's UTF-8 bytes go through deriveKek instead of being
     * Base64-decoded and passed to deriveKey.
     */
    protected PcError importEncryptedKeysWithPassword(byte[] encryptedKeys, String password) {

        PCSDKLogger.verbose("PCUser", "   --- importEncryptedKeys");

        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(password.getBytes(StandardCharsets.UTF_8), userId.getBytes());

        if (keyResult.key == null) {
            PCSDKLogger.error("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        CryptoHelper.CryptoResult r = getCryptoHelper().decryptKey(keyResult.key, encryptedKeys, iv, hmac);
        if (r.error != null) return r.error;

        return importRawKeys(r.data);
    }

    /**
     * Password-encrypts kHmac as type 1, hashes that ciphertext followed by the raw kAuth into
     * kHmacChecksum, then hardware-wraps both; reprotectKeys checks the same concatenation after
     * removing the hardware layer.
     */
    protected PcError exportKeys(byte[] decryptedKHmac, byte[] decryptedKAuth) {

        PCSDKLogger.verbose("PCUser", "   --- exportKeys");

        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(KeyCache.getKey(credentialsHandle), userId.getBytes());
        SecretKey kek = keyResult.key;
        if (kek == null) {
            PCSDKLogger.error("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        PcError encryptError = encryptKey(kek, decryptedKHmac, 1);
        if (encryptError != null) {
            PCSDKLogger.error("PCUser", "Cannot encrypt kHmac with password");
            return encryptError;
        }

        PCSDKLogger.verbose("PCUser", "kHmac encrypted with password");

        // After encryptKey succeeds, getKHmac returns the new password-encrypted kHmac.
        byte[] encryptedKHmac = getKHmac();
        byte[] concatenated = concatBytes(encryptedKHmac, decryptedKAuth);

        CryptoHelper.CryptoResult r = getCryptoHelper().hash(concatenated);
        if (r.error != null)
            return r.error;
        kHmacChecksum = ByteUtils.encodeBase64(r.data);

        // Hardware-encrypt kHmac and kAuth
        setKHmac(getHardwareHelper().encrypt(encryptedKHmac));
        setKAuth(getHardwareHelper().encrypt(decryptedKAuth));
        PCSDKLogger.verbose("PCUser", "Password-encrypted kHmac encrypted with hardware layer");

        return null;
    }

    /**
     * Decrypts kHmac, kAuth and any stored signature key with the old cached password, checking
     * each checksum, then re-exports them under newPassword. Error 13 means no cached password, 37
     * no kHmac and 16 a failed hardware decryption or checksum.
     */
    protected PcError reprotectKeys(byte[] newPassword) {

        byte[] oldPassword = KeyCache.getKey(credentialsHandle);
        if (oldPassword == null)
            return new PcError(13);

        CryptoHelper.KeyResult keyResult = getCryptoHelper().deriveKek(oldPassword, userId.getBytes());
        SecretKey kek = keyResult.key;
        if (kek == null) {
            PCSDKLogger.error("PCUser", "No previous KEK available to decrypt keys, password must be submitted");
            return keyResult.error;
        }

        byte[] encryptedKHmac = getKHmac();

        if (encryptedKHmac == null) {
            PCSDKLogger.error("PCUser", "No encrypted HMAC key available");
            return new PcError(37, new IllegalStateException("No encrypted HMAC available"));
        }

        byte[] decryptedKHmac = null;
        byte[] decryptedKAuth = null;
        byte[] decryptedKey = null;

        byte[] hardwareDecryptedKHmac = getHardwareHelper().decrypt(encryptedKHmac);
        // kAuth carries only the hardware layer, so after this step it is already raw.
        byte[] hardwareDecryptedKAuth = getHardwareHelper().decrypt(kAuth);

        if (hardwareDecryptedKAuth == null)
            return new PcError(16, new IllegalStateException("Hardware-decrypted KAuth is null"));

        boolean check = verifyChecksum(kHmacChecksum, concatBytes(hardwareDecryptedKHmac, hardwareDecryptedKAuth));

        if (!check) {
            PCSDKLogger.error("PCUser", "kAuth and kHMAC cannot be decrypted with a hardware level");
            return new PcError(16, new IllegalStateException("Checksums do not match for hardware-decrypted KAuth is null"));
        }

        CryptoHelper.CryptoResult r = decryptKey(kek, hardwareDecryptedKHmac, 1);
        if (r.error != null) {
            PCSDKLogger.error("PCUser", "kHmac cannot be decrypted with last submitted password");
            return r.error;
        }
        decryptedKHmac = r.data;
        decryptedKAuth = hardwareDecryptedKAuth;

        // Optional: alias-backed or absent signature keys have no ciphertext and skip this block.
        byte[] encryptedKey = getSignData();
        if (encryptedKey != null) {
            byte[] hardwareDecryptedKey = getHardwareHelper().decrypt(encryptedKey);
            if (hardwareDecryptedKey == null)
                return new PcError(16, new IllegalStateException("Hardware-decrypted private key is null"));
            check = verifyChecksum(ecdsaChecksum, hardwareDecryptedKey);
            if (!check) {
                PCSDKLogger.error("PCUser", "ECDSA cannot be decrypted with a hardware level");
                return new PcError(16, new IllegalStateException("Checksums do not match for hardware-decrypted key"));
            }
            r = decryptKey(kek, hardwareDecryptedKey, 6);
            if (r.error != null) {
                PCSDKLogger.error("PCUser", "ECDSA private key cannot be decrypted with last submitted password");
                return r.error;
            }
            decryptedKey = r.data;
        }

        // The new password must be cached before exportKeys and exportEcdsaKey run, because both
        // derive their KEK from the credentials-handle entry. Everything above was decrypted with
        // the old password, which has been held in oldPassword.
        KeyCache.putKey(calculateCredentialsHandle(), newPassword);
        PcError exportError = exportKeys(decryptedKHmac, decryptedKAuth);
        if (exportError != null) {
            PCSDKLogger.error("PCUser", "Cannot export symmetric with a new password");
            return exportError;
        }
        if (decryptedKey != null) {
            exportError = exportEcdsaKey(decryptedKey);
            if (exportError != null) {
                PCSDKLogger.error("PCUser", "Cannot export ECDSA private key on a new password");
                return exportError;
            }
        }

        // For a keystore-backed GOST key only the keystore protection is changed, from the old
        // password to the new one. Keys exported above have no alias.
        CryptoHelper helper = getCryptoHelper();
        if (keyAlias != null && helper instanceof GostStub) {
            PCSDKLogger.verbose("PCUser", "Changing protection in key store");
            return ((GostStub) helper).changeKeyProtection(keyAlias, oldPassword, newPassword);
        }

        return null;
    }

    /**
     * Returns null if either input is null; 32 and 32 bytes give 64, with the second array
     * starting at offset 32.
     */
    protected byte[] concatBytes(byte[] array1, byte[] array2) {
        if (array1 == null || array2 == null)
            return null;

        byte[] array3 = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, array3, 0, array1.length);
        System.arraycopy(array2, 0, array3, array1.length, array2.length);
        return array3;
    }

    /**
     * Null input gives error 7. Both handles are given the default pin, so the user becomes ready
     * to sign and exportKeys derives its KEK from the default pin.
     */
    protected PcError importRawKeys(byte[] rawKeys) {

        PCSDKLogger.verbose("PCUser", "   --- importRawKeys");

        if (rawKeys == null) {
            PCSDKLogger.error("PCUser", "Nothing to import");
            return new PcError(7, new IllegalArgumentException("Raw keys are null"));
        }

        // The upper half is passed as kAuth (the second exportKeys argument) and the lower half as
        // kHmac, which matches the layout used by setKeys.
        byte[] rawKAuth = Arrays.copyOfRange(rawKeys, rawKeys.length / 2, rawKeys.length);
        byte[] rawKHmac = Arrays.copyOfRange(rawKeys, 0, rawKeys.length / 2);

        long passwordHandle = calculatePasswordHandle();

        KeyCache.putKey(passwordHandle, PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8));
        KeyCache.putKey(calculateCredentialsHandle(), PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8));

        return exportKeys(rawKHmac, rawKAuth);
    }

    /**
     * Calls isReadyToSign, so printing a user can compute its handle and purge expired cache
     * entries while paused.
     */
    @Override
    public String toString() {
        return "PCUser { id = " + userId +
                "; name = " + name +
                "; flags = " + flags +
                "; type = " + type +
                "; public key is set = " + (publicKey != null) +
                "; ready to sign = " + isReadyToSign() +
                "}";
    }

    /**
     * Returns singletons chosen on every call, so changing keyVersion or type after keys are
     * stored changes the helper that reads them.
     */
    CryptoHelper getCryptoHelper() {

        // keyVersion 6 and above uses EncryptedKeyPair storage and AES hardware wrapping. Lower
        // versions use the flat byte fields. type 1 selects GOST.
        if (keyVersion >= 6) {
            if (type == 1)
                return GostStub.getInstance();

            return WesternCryptoHelper.getInstance();
        } else {
            return WesternCryptoHelper2.getInstance();
        }
    }

    /**
     * Below keyVersion 6 the store depends on the running OS level: AesEcbKeyStore from API 23,
     * RsaKeyCipher before it.
     */
    CryptoStore getHardwareHelper() {
        if (keyVersion >= 6)
            return AesCryptoStore.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return AesEcbKeyStore.getInstance();

        return RsaKeyCipher.getInstance();
    }

    /**
     * Stores whatever bytes it is given; exportKeys passes hardware-wrapped ciphertext despite the
     * parameter name. Under keyVersion 6 and above the bytes go into kAuthPair.encryptedData.
     */
    void setKHmac(byte[] decryptedKHmac) {

        if (keyVersion < 6)
            this.kHmacData = decryptedKHmac;

        else
            this.kAuthPair.encryptedData = decryptedKHmac;
    }

    protected void setKeys(byte[] keys) {
        // The keys are split at the midpoint: the first half becomes kHmac and the second half
        // becomes kAuth. For 64 bytes that is bytes 0..31 and 32..63. With an odd length the
        // extra byte goes to kAuth.
        setKHmac(KeyCache.copyRange(keys, 0, keys.length / 2));
        setKAuth(KeyCache.copyRange(keys, keys.length / 2, keys.length));
    }

    byte[] getKHmac() {

        if (keyVersion < 6)
            return this.kHmacData;

        return kAuthPair == null ? null : kAuthPair.encryptedData;
    }

    /**
     * keyChanged is computed before the state update, so it is true only when a previous kAuth
     * existed, the state was already ACTIVATED and the bytes differ. Any replacement of an
     * existing kAuth sets ACTIVATED; the first assignment leaves the state unchanged.
     */
    protected void setKAuth(byte[] decryptedKAuth) {

        keyChanged = kAuth != null && activationState == ActivationState.ACTIVATED && !Arrays.equals(kAuth, decryptedKAuth);

        if (kAuth != null)
            activationState = ActivationState.ACTIVATED;

        kAuth = decryptedKAuth;
    }

    /**
     * Null when either part is missing, because concatBytes returns null.
     */
    protected byte[] getKHmacAndKAuth() {
        return concatBytes(getKHmac(), kAuth);
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public PcUser.AuthMethod[] getAuthMethods() {
        return authMethods;
    }

    public String getName() {
        return name;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Derived from flags, not from the type field that selects the crypto helper.
     */
    public int getTypeCode() {
        return UserFlags.getType(flags);
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getDescription() {
        return description;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getCredentialsSalt() {
        return credentialsSalt;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isActivated() {
        return keyState == PcUser.KeyState.ACTIVATED;
    }

    public boolean isFlagAutoSignEnabled() {
        return UserFlags.isAutoSignEnabled(flags);
    }

    public boolean isFlagCollectDeviceInfo() {
        return UserFlags.isCollectDeviceInfo(flags);
    }

    public boolean isFlagCollectEvents() {
        return UserFlags.isCollectEvents(flags);
    }

    public boolean isFlagCollectLocation() {
        return UserFlags.isCollectLocation(flags);
    }

    public boolean isFlagCollectSimInfo() {
        return UserFlags.isCollectSimInfo(flags);
    }

    public boolean isFlagDenyRenewPublicKey() {
        return UserFlags.isDenyRenewPublicKey(flags);
    }

    public boolean isFlagDenyStoreWithOsProtection() {
        return UserFlags.isDenyStoreWithOsProtection(flags);
    }

    public boolean isFlagRemoteUpdateEnabled() {
        return UserFlags.isRemoteUpdateEnabled(flags);
    }

    public boolean isFlagScoringEnabled() {
        return UserFlags.isScoringEnabled(flags);
    }

    public boolean isFlagWithFingerPrint() {
        return UserFlags.isWithFingerPrint(flags);
    }

    public void setCodeTimeout(CodeType handlerType, int timeout) {
        timeouts.put(handlerType, timeout);
    }

    public boolean isFlagOnlineCredentialsRequired() {
        return UserFlags.isOnlineCredentialsRequired(flags);
    }

    /**
     * Integer division of corrected time by the auth timeout: 1,800 seconds with the default 180
     * gives 10.
     */
    protected long getSecondsLeft() {
        return TimeSyncHelper.timeSource.getCorrectedTimeSeconds() / getCodeTimeout(CodeType.PC_CODE_TYPE_AUTH);
    }

    /**
     * Value equality over the three arrays; hashCode combines the same arrays so equal pairs hash
     * alike.
     */
    static class EncryptedKeyPair implements Serializable {
        byte[] iv, encryptedData, hmac; // Keep iv, data & hmac in one box

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof EncryptedKeyPair)) return false;

            EncryptedKeyPair that = (EncryptedKeyPair) o;
            return Arrays.equals(encryptedData, that.encryptedData) &&
                    Arrays.equals(iv, that.iv) &&
                    Arrays.equals(hmac, that.hmac);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(encryptedData);
            result = 31 * result + Arrays.hashCode(iv);
            result = 31 * result + Arrays.hashCode(hmac);
            return result;
        }

        /**
         * Returns null if any of data, hmac or iv is missing or JSON building fails; otherwise
         * each is Base64-encoded under "data", "hmac" and "iv".
         */
        JSONObject toJson() {
            if (encryptedData == null || hmac == null || iv == null) return null;

            JSONObject encoded = null;
            try {
                encoded = new JSONObject();
                encoded.put("data", ByteUtils.encodeBase64(encryptedData));
                encoded.put("hmac", ByteUtils.encodeBase64(hmac));
                encoded.put("iv", ByteUtils.encodeBase64(iv));
            } catch (JSONException ex) {
                PCSDKLogger.errorWithThrowable("PCUser", "Failed to construct json for encrypted key", ex);
                return null;
            }
            return encoded;
        }
    }

    enum KeyPairType {SIGNATURE, AUTO_SIGNATURE}

    /**
     * Separate from KeyState: setKAuth drives this state, while isActivated reads only keyState.
     */
    enum ActivationState {
        NOT_ACTIVATED,
        ACTIVATED
    }
}
