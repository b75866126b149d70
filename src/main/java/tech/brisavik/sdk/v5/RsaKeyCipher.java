/*
 * Encrypts and decrypts byte arrays with a 2048-bit RSA key pair held in the AndroidKeyStore under
 * the inherited hardwareKeyName alias. Each encrypt or decrypt call takes the inherited cryptoLock
 * and runs isAvailable. That reloads the key store, creates a fresh cipher, and generates the pair
 * if the alias is missing. The cipher is then initialized with the certificate's public key to
 * encrypt, or the private key to decrypt. A failure at any step is logged and gives null, and the
 * lock is always released. clearKeys deletes the alias, so the next call generates a new pair.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * RsaKeyCipher encrypts and decrypts data with an RSA key pair kept in the Android KeyStore
 */

class RsaKeyCipher extends CryptoStore {
    
    private final Context context;
    /**
     * keyStore and cipher are replaced on each isAvailable call, and the cipher keeps the mode of
     * the last initCipher, so encrypt and decrypt use them only while holding cryptoLock.
     */
    private KeyStore keyStore;

    private KeyPairGenerator keyPairGenerator;
    private Cipher cipher;

    private final static String TAG = "c";
    private static RsaKeyCipher instance;

    protected RsaKeyCipher(Context context) {
        this.context = context;
    }

    /**
     * Initializes cipher for the encoding/decoding
     *
     * @param mode - Cipher.DECRYPT_MODE or Cipher.ENCRYPT_MODE
     * @return - true if successfully initialized, false otherwise
     */
    private boolean initCipher(int mode) {
        try {
            // The store is reloaded before the entry is read. A mode other than decrypt or encrypt
            // returns false. Any exception, such as a missing entry or one that is not a private
            // key entry, is logged and gives false.
            keyStore.load(null);
            switch (mode) {
                case Cipher.DECRYPT_MODE:
                    initPrivateKeyCipher(mode);
                    break;
                case Cipher.ENCRYPT_MODE:
                    initPublicKeyCipher(mode);
                    break;
                default:
                    return false;
            }

        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Caught exception while initializing cipher", e);
            return false;
        }
        return true;
    }


    private void initPrivateKeyCipher(int mode) throws Exception {
        // If the private key is not an RSAPrivateKey, the cast fails and the cipher is initialized
        // with the key as a plain PrivateKey, so a different key class alone does not stop
        // decryption.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(hardwareKeyName, null);
        try {
            final RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
            this.cipher.init(mode, privateKey);
        } catch (ClassCastException e) {
            PCSDKLogger.errorWithThrowable(TAG, "Cannot cast RSA private key", e);
            this.cipher.init(mode, privateKeyEntry.getPrivateKey());
        }
    }

    private void initPublicKeyCipher(int mode) throws Exception {
        // Encryption uses the public key taken from the certificate stored in the same entry, with
        // the same cast fallback as the private key path.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(hardwareKeyName, null);
        try {
            final RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            this.cipher.init(mode, publicKey);
        } catch (ClassCastException e) {
            PCSDKLogger.errorWithThrowable(TAG, "Cannot cast RSA public key", e);
            this.cipher.init(mode, privateKeyEntry.getCertificate().getPublicKey());
        }
    }

    /**
     * @return true on success of key generation
     */
    private boolean generateKeyPair() {
        if (createKeyPairGenerator()) {
            try {
                // The self-signed certificate is valid from now until 30 years later, with serial
                // number 1. Generating the pair stores it under hardwareKeyName, so the returned
                // KeyPair is not kept.
                final Calendar start = Calendar.getInstance();
                final Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(hardwareKeyName)
                        .setSubject(new X500Principal("CN=PCSDK, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .setKeySize(2048).build();

                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();
                PCSDKLogger.info(TAG, "new RSA key has been generated");
                return true;
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable(TAG, "Cannot generate RSA key pair", e);
                return false;
            }
        } else {
            PCSDKLogger.error(TAG, "Cannot get KeyPairGenerator");
            return false;
        }
    }


    @SuppressLint("GetInstance")
    private boolean createCipher() {
        try {
            // PKCS#1 v1.5 padding with the 2048-bit key handles one block: at most 245 input
            // bytes, and 256 bytes of output.
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Cannot get cipher for RSA/ECB/PKCS1Padding", e);
            return false;
        }
        return true;
    }

    /**
     * Created lazily from the PCSDK context on the first call; later calls return the same object.
     */
    public static RsaKeyCipher getInstance() {
        if (instance == null)
            instance = new RsaKeyCipher(PCSDK.getInstance().getContext());
        return instance;
    }

    private boolean checkKeyExists() {
        try {
            // A missing alias triggers key generation, so true means the key existed or was just
            // created; any keystore exception gives false.
            boolean exist = keyStore.containsAlias(hardwareKeyName);
            if (!exist)
                exist = generateKeyPair();

            PCSDKLogger.info(TAG, "getKey::exist = " + exist);
            return exist;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Cannot get key", e);
            return false;
        }
    }


    private boolean createKeyPairGenerator() {
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Cannot get KeyPairGenerator", e);
            return false;
        }
        return true;
    }

    private boolean createKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Cannot get KeyStore", e);
            return false;
        }
        return true;
    }

    /**
     * Deletes asymmetric key generated by cipher
     * @return true if key is deleted successfully, false otherwise
     */
    @Override
    protected boolean clearKeys() {
        PCSDKLogger.info(TAG, "deleteInvalidKey");
        if (createKeyStore())
            try {
                // After deletion the next isAvailable generates a new pair, so data encrypted with
                // the old key can no longer be decrypted here.
                keyStore.deleteEntry(hardwareKeyName);
            } catch (Exception ex) {
                PCSDKLogger.errorWithThrowable(TAG, "Caught exception while deleting key", ex);
                return false;
            }
        else {
            PCSDKLogger.error(TAG, "Cannot get KeyStore");
            return false;
        }
        return true;
    }


    /**
     * Decrypts data with asymmetric encryption
     * @param encoded - encoded data
     * @return - decoded data in byte array
     */

    @Override
    protected byte[] decrypt(byte[] encoded) {
        if (encoded == null) {
            PCSDKLogger.error(TAG, "Encoded data is null, nothing to decode, returning null");
            return null;
        }
        byte[] result;

        // The lock is released in finally, including on the null-returning paths inside the try.
        cryptoLock.acquireUninterruptibly();
        try {
            if (isAvailable() && initCipher(Cipher.DECRYPT_MODE)) {
                final CipherInputStream inputStream = new CipherInputStream(new ByteArrayInputStream(encoded), this.cipher);
                final ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = inputStream.read()) != -1) values.add((byte) nextByte);

                result = new byte[values.size()];
                int i = 0;
                for (Byte b : values) result[i++] = b;
                inputStream.close();
            } else {
                PCSDKLogger.error(TAG, "Cannot init cipher for decryption");
                return null;
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Caught exception while decoding data: ", e);
            return null;
        } finally {
            cryptoLock.release();
        }
        return result;
    }

    @Override
    protected byte[] encrypt(byte[] data) {
        if (data == null) {
            PCSDKLogger.error(TAG, "Data is null, nothing to encode, returning null");
            return null;
        }
        byte[] encoded;
        cryptoLock.acquireUninterruptibly();
        try {
            if (isAvailable() && initCipher(Cipher.ENCRYPT_MODE)) {
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                final CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, this.cipher);
                cipherOutputStream.write(data);
                // Closing the cipher stream finishes the cipher, so the encrypted block is
                // complete in outputStream only after close.
                cipherOutputStream.close();
                encoded = outputStream.toByteArray();
            } else {
                PCSDKLogger.error(TAG, "Cannot init cipher for encryption");
                return null;
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Caught exception while encoding data", e);
            return null;
        } finally {
            cryptoLock.release();
        }
        return encoded;
    }

    /**
     * Checks if RSA is available on the device and ready to use
     *
     * @return true if RSA is available, false otherwise
     */
    @Override
    protected boolean isAvailable() {
        // The checks short-circuit in order: without a key store no cipher is created, and without
        // a cipher no key is looked up or generated.
        return createKeyStore() && createCipher() && checkKeyExists();
    }

}
