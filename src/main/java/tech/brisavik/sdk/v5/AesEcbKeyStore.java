/*
 * Encrypts and decrypts byte arrays with an AES key held in the Android keystore under the alias
 * in hardwareKeyName, using AES/ECB/NoPadding. Every encrypt or decrypt call first takes
 * cryptoLock. It then runs isAvailable, which reopens the keystore, makes a fresh cipher and
 * creates the key if the alias is absent. Next it runs initCipher for the wanted mode and only
 * then calls doFinal on the shared cipher field. Plaintext goes through CryptoHelper.padToBlock
 * before encryption and CryptoHelper.unpad after decryption. Failures are logged and returned as
 * false or null instead of being thrown.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TargetApi(23)
class AesEcbKeyStore extends CryptoStore {
    /**
     * Single shared instance, created by getInstance on its first call and returned on every later
     * call.
     */
    private static AesEcbKeyStore instance;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Replaced by createCipher on each isAvailable call and then initialised by initCipher;
     * encrypt and decrypt touch it only while holding cryptoLock.
     */
    private Cipher cipher;

    private boolean initCipher(int mode) {
        try {
            // Reloads the keystore before the key lookup; any exception here, in the lookup or in
            // cipher.init makes initCipher log and return false.
            keyStore.load(null);
            switch (mode) {
                case Cipher.DECRYPT_MODE:
                    initCipherForDecrypt(mode);
                    break;
                case Cipher.ENCRYPT_MODE:
                    initCipherForEncrypt(mode);
                    break;
                // Any mode other than decrypt or encrypt is refused without touching the cipher.
                default:
                    return false;
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Caught exception while initializing cipher", e);
            return false;
        }
        return true;
    }

    private void initCipherForDecrypt(int mode) throws Exception {
        try {
            // The Android keystore needs no password, hence null; if the entry is absent getKey
            // returns null and cipher.init throws, which initCipher turns into false.
            SecretKey key = (SecretKey) keyStore.getKey(hardwareKeyName, null);
            cipher.init(mode, key);
        } catch (ClassCastException e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Cannot cast key", e);
            cipher.init(mode, keyStore.getKey(hardwareKeyName, null));
        }
    }

    /**
     * Same lookup and fallback as initCipherForDecrypt; only the mode it is called with differs.
     */
    private void initCipherForEncrypt(int mode) throws Exception {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(hardwareKeyName, null);
            cipher.init(mode, key);
        } catch (ClassCastException e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Cannot cast key", e);
            cipher.init(mode, keyStore.getKey(hardwareKeyName, null));
        }
    }

    /**
     * Creates the AES key under hardwareKeyName and returns false, after logging, if no
     * keystore-backed KeyGenerator can be had or the spec is rejected.
     */
    private boolean generateKey() {
        if (!createKeyGenerator()) {
            PCSDKLogger.error("CryptoStoreAESWithECB", "Cannot get KeyGenerator");
            return false;
        }
        try {
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(hardwareKeyName,
                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT);

            // A 256-bit key limited to ECB with no padding; randomized encryption has to be
            // switched off for the keystore to allow ECB encryption with this key, and padding is
            // done by CryptoHelper instead.
            builder = builder.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setRandomizedEncryptionRequired(false)
                    .setKeySize(256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

            keyGenerator.init(builder.build());
            // The new key is stored in the keystore under the alias, so the returned SecretKey
            // need not be kept.
            keyGenerator.generateKey();
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Cannot generate AES key", e);
            return false;
        }
        return true;
    }

    /**
     * The lint check named GetInstance warns about ECB cipher requests; it is silenced here
     * because ECB is the mode this store is built on.
     */
    @SuppressLint("GetInstance")
    private boolean createCipher() {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Cannot get cipher for AES/ECB/NoPadding", e);
            return false;
        }
        return true;
    }

    public static AesEcbKeyStore getInstance() {
        if (instance == null)
            instance = new AesEcbKeyStore();
        return instance;
    }

    protected AesEcbKeyStore() {
    }

    @Override
    protected boolean isAvailable() {
        // Evaluated left to right and stops at the first false: with no open keystore no cipher is
        // made, and hasKey relies on the keystore loaded here.
        return openKeyStore() && createCipher() && hasKey();
    }

    private boolean hasKey() {
        try {
            // An existing alias is reused; otherwise a key is generated, and only a failed
            // generation makes the store unavailable.
            if (keyStore.containsAlias(hardwareKeyName) || generateKey()) {
                return true;
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Cannot get key", e);
            return false;
        }
        return false;
    }

    private boolean createKeyGenerator() {
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Cannot get KeyGenerator", e);
            return false;
        }
        return true;
    }

    private boolean openKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Cannot get KeyStore", e);
            return false;
        }
        return true;
    }

    @Override
    protected boolean clearKeys() {
        // Reopens the keystore here so keyStore is loaded even if isAvailable has never run.
        if (!openKeyStore()) {
            PCSDKLogger.error("CryptoStoreAESWithECB", "Cannot get KeyStore");
            return false;
        }
        try {
            keyStore.deleteEntry(hardwareKeyName);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Caught exception while deleting key", e);
            return false;
        }
        return true;
    }

    @Override
    protected byte[] decrypt(byte[] encrypted) {
        if (encrypted == null) {
            PCSDKLogger.error("CryptoStoreAESWithECB", "Encoded data is null, nothing to decode, returning null");
            return null;
        }
        // The lock is held across setup and doFinal, so no other encrypt or decrypt on this store
        // can re-create or re-initialise the shared cipher midway; finally releases it on every
        // path, early returns included.
        cryptoLock.acquireUninterruptibly();
        try {
            if (!isAvailable() || !initCipher(Cipher.DECRYPT_MODE)) {
                PCSDKLogger.error("CryptoStoreAESWithECB", "Cannot init cipher for decryption");
                return null;
            }
            // A doFinal failure, such as input whose length is not a multiple of the 16-byte AES
            // block, lands in the catch and gives null.
            return CryptoHelper.unpad(cipher.doFinal(encrypted));
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Caught exception while decoding data: ", e);
            return null;
        } finally {
            cryptoLock.release();
        }
    }

    @Override
    protected byte[] encrypt(byte[] data) {
        if (data == null) {
            PCSDKLogger.error("CryptoStoreAESWithECB", "Data is null, nothing to encode, returning null");
            return null;
        }
        cryptoLock.acquireUninterruptibly();
        try {
            if (!isAvailable() || !initCipher(Cipher.ENCRYPT_MODE)) {
                PCSDKLogger.error("CryptoStoreAESWithECB", "Cannot init cipher for encryption");
                return null;
            }
            // 32 bytes is two 16-byte AES blocks, so a length that is a multiple of 32 is accepted
            // by the NoPadding cipher.
            data = CryptoHelper.padToBlock(data, 32);
            return cipher.doFinal(data);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoStoreAESWithECB", "Caught exception while encoding data", e);
            return null;
        } finally {
            cryptoLock.release();
        }
    }
}
