/*
 * Provides the crypto operations of the CryptoHelper contract through JCA and the Android
 * Keystore: PBKDF2 with HMAC-SHA256 key derivation, wrapping and unwrapping key bytes with AES
 * plus an appended HMAC-SHA256 tag, SHA-256 hashing, P-256 key pair generation, ECDSA signing and
 * public key lookup by alias. On Android 6+ a key pair is first tried inside AndroidKeyStore under
 * a random alias, which sign and getPublicKey later resolve through the keystore. Otherwise the
 * private key is returned as PKCS#8 bytes that sign parses directly. Apart from createMac,
 * failures come back as a PcError in the returned result, or as false or null, rather than as
 * exceptions.
 */
package tech.brisavik.sdk.v5;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import unnamed.PcError;
import unnamed.SigningContext;

public class WesternCryptoHelper2 extends CryptoHelper {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static WesternCryptoHelper2 instance;
    /**
     * The first argument is the HMAC key and the second the message; pbkdf2Block always passes the
     * password as the key, and either the salt with the block index or the previous U value as the
     * message.
     */
    private byte[] hmac(byte[] data, byte[] salt) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data, "HmacSHA256"));
        return mac.doFinal(salt);
    }

    /**
     * Computes one PBKDF2 block: U1 = HMAC(P, S || index), each later Ui = HMAC(P, Ui-1), and the
     * result is U1 XOR U2 XOR ... XOR Uc. With c = 1, or any c below 2, the loop never runs and
     * the block is just U1.
     */
    private byte[] pbkdf2Block(byte[] P, byte[] S, int c, int ipb) throws Exception {
        // The block index is appended to the salt as a 4-byte big-endian integer, so ipb = 1 adds
        // the bytes 00 00 00 01.
        byte[] salt = new byte[S.length + 4];
        System.arraycopy(S, 0, salt, 0, S.length);
        salt[S.length]    = (byte)((ipb >> 24) & 0xFF);
        salt[S.length + 1] = (byte)((ipb >> 16) & 0xFF);
        salt[S.length + 2] = (byte)((ipb >> 8)  & 0xFF);
        salt[S.length + 3] = (byte)( ipb        & 0xFF);

        byte[] U_prev = hmac(P, salt);
        // T starts as the same array as U1, but U1 is never changed through it, because xorBytes
        // builds and returns a new array on each round.
        byte[] T = U_prev;

        for (int i = 2; i <= c; i++) {
            byte[] U = hmac(P, U_prev);
            T = xorBytes(T, U);
            U_prev = U;
        }
        return T;
    }

    /**
     * The result has the length of a, and b must be at least that long or the loop throws
     * ArrayIndexOutOfBoundsException; here both inputs are 32-byte HMAC-SHA256 outputs.
     */
    private byte[] xorBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte)(a[i] ^ b[i]);
        }
        return result;
    }


    public static WesternCryptoHelper2 getInstance() {
        if (instance == null) instance = new WesternCryptoHelper2();
        return instance;
    }

    /**
     * Produces a 32-byte AES key from the password, salt and iteration count by running the PBKDF2
     * blocks; failures leave key unset and fill error instead.
     */
    @Override
    public KeyResult deriveKey(byte[] password, byte[] salt, int iterations) {
        KeyResult result = new KeyResult();
        final int dkLen = 32;
        try {
            // The salt is written to the log only when tracing is enabled; the iteration count and
            // lengths are logged unconditionally at verbose level.
            if (PCSDKLogger.traceEnabled) {
                PCSDKLogger.verbose("WesternCryptoHelper", "S = " + ByteUtils.toHexString(salt));
            }
            PCSDKLogger.verbose("WesternCryptoHelper", "c = " + iterations + "; dkLen = " + dkLen);
            int hLen = 32; // SHA-256
            // With dkLen = 32 and hLen = 32, l = ceil(32 / 32) = 1 block and r = 32 - 0 * 32 = 32
            // bytes; r is only logged.
            int l = (int)Math.ceil((double)dkLen / hLen);
            int r = dkLen - (l - 1) * hLen;
            PCSDKLogger.verbose("WesternCryptoHelper", "l = " + l + "; r = " + r);

            byte[] DK = new byte[dkLen];

            // Each block is copied in full, hLen bytes, at offset (ipb - 1) * 32, so dkLen must
            // stay a multiple of 32 for the last copy to fit; with l = 1 the single block fills
            // DK[0..31].
            for (int ipb = 1; ipb <= l; ipb++) {
                byte[] T = pbkdf2Block(password, salt, iterations, ipb);
                int offset = (ipb - 1) * hLen;
                System.arraycopy(T, 0, DK, offset, hLen);
            }

            result.key = new SecretKeySpec(DK, "AES");
        } catch (NoSuchAlgorithmException ex) {
            result.error = new PcError(42, ex);
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Caught exception computing PBKDF2", ex);
            result.error = new PcError(44, ex);
        }
        return result;
    }

    /**
     * Removes the entry with this alias from AndroidKeyStore. An unknown alias is only logged, and
     * null is still returned, so null means no exception occurred, not that an entry was deleted.
     */
    @Override
    PcError deleteKey(String label) {
        PCSDKLogger.info("WesternCryptoHelper", "Trying to delete key from KeyStore with alias " + label);
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(label)) {
                ks.deleteEntry(label);
            } else {
                PCSDKLogger.warn("WesternCryptoHelper", "No key with alias " + label + " found in key store");
            }
            return null;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Got exception trying to delete key", e);
            return new PcError(39, e);
        }
    }

    /**
     * Unlike the other operations, this lets provider and key errors propagate to the caller; the
     * returned Mac is already initialised and ready for update or doFinal.
     */
    @Override
    Mac createMac(byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac;
    }

    /**
     * Expects encryptedData as laid out by encryptKey: AES ciphertext followed by a 32-byte
     * HMAC-SHA256 tag. The tag is checked against the decrypted padded plaintext before unpad
     * runs, and on any failure data stays null and error is set.
     */
    @Override
    CryptoResult decryptKey(SecretKey key, byte[] encryptedData, byte[] iv, byte[] hmac) {
        CryptoResult result = new CryptoResult();
        // 64 bytes is the smallest accepted input, 32 for the ciphertext and 32 for the tag.
        if (encryptedData.length < 64) {
            PCSDKLogger.error("WesternCryptoHelper", "Data to be decrypted is too short");
            result.error = new PcError(51, new IllegalArgumentException("Encrypted key length is less than 64 bytes which is weird"));
            return result;
        }
        // Everything except the last 32 bytes is ciphertext; a 96-byte input gives 64 ciphertext
        // bytes, with the tag at offsets 64 to 95.
        byte[] cipherText = new byte[encryptedData.length - 32];
        System.arraycopy(encryptedData, 0, cipherText, 0, encryptedData.length-32);
        try {
            // With NoPadding the ciphertext length must be a multiple of the 16-byte AES block,
            // otherwise doFinal throws and the generic catch reports the failure.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedKey = cipher.doFinal(cipherText);
            if (decryptedKey != null) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(key);
                // The tag is computed over the still-padded plaintext with the same key, matching
                // how encryptKey produced it, so unpad must come only after this comparison.
                byte[] hmacCalc = mac.doFinal(decryptedKey);
                if (hmacCalc != null) {
                    byte[] hmacGot = new byte[32];
                    System.arraycopy(encryptedData, encryptedData.length-32, hmacGot, 0, 32);
                    // Both arrays are 32 bytes; a mismatch sets an error and leaves data null, so
                    // unverified key bytes are never returned.
                    if (MessageDigest.isEqual(hmacGot, hmacCalc)) {
                        result.data = unpad(decryptedKey);
                    } else {
                        PCSDKLogger.error("WesternCryptoHelper", "HMACs do not match");
                        result.error = new PcError(5);
                    }
                } else {
                    PCSDKLogger.error("WesternCryptoHelper", "Calculated hmac is null");
                    result.error = new PcError(47, new IllegalStateException("Calculated HMAC for decrypted key is null"));
                }
            } else {
                PCSDKLogger.error("WesternCryptoHelper", "Decrypted data is null");
                result.error = new PcError(47, new IllegalStateException("Decrypted key is null"));
            }
        } catch (NoSuchAlgorithmException ex) {
            result.error = new PcError(42, ex);
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while decrypting key", ex);
            result.error = new PcError(47, ex);
        }
        return result;
    }

    /**
     * Pads the plaintext with padToBlock to a 32-byte boundary, because the cipher adds no padding
     * itself, then encrypts it under kek and appends HMAC-SHA256 of the padded plaintext keyed by
     * kek. For example, a padded plaintext of 32 bytes yields 32 ciphertext bytes plus the 32-byte
     * tag, 64 in total, the shortest input decryptKey accepts.
     */
    @Override
    CryptoResult encryptKey(SecretKey kek, byte[] keyDataPlain, byte[] iv, byte[] hmacToBeSaved) {
        CryptoResult result = new CryptoResult();
        byte[] paddedPlainData = padToBlock(keyDataPlain, 32);
        PCSDKLogger.debug("WesternCryptoHelper", "Data size: "+paddedPlainData.length);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, kek);
            byte[] encryptedKey = cipher.doFinal(paddedPlainData);
            PCSDKLogger.info("WesternCryptoHelper", "Ciphering done");
            if (encryptedKey != null) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(kek);
                byte[] hmac = mac.doFinal(paddedPlainData);
                if (hmac != null) {
                    if (PCSDKLogger.traceEnabled) {
                        PCSDKLogger.verbose("WesternCryptoHelper", "Generated HMAC = "+ ByteUtils.toHexString(hmac));
                    }
                    // The output layout is ciphertext then tag, the order decryptKey relies on
                    // when it splits off the last 32 bytes.
                    byte[] keyWithHmac = new byte[encryptedKey.length+hmac.length];
                    System.arraycopy(encryptedKey, 0, keyWithHmac, 0, encryptedKey.length);
                    System.arraycopy(hmac, 0, keyWithHmac, encryptedKey.length, hmac.length);
                    PCSDKLogger.debug("WesternCryptoHelper", "Hmac appended to encrypted data");
                    result.data = keyWithHmac;
                } else {
                    PCSDKLogger.error("WesternCryptoHelper", "Calculated hmac is null");
                    result.error = new PcError(46, new IllegalStateException("Calculated HMAC for key is null"));
                }
            } else {
                PCSDKLogger.error("WesternCryptoHelper", "Encrypted data is null");
                result.error = new PcError(46, new IllegalStateException("Encrypted key is null"));
            }
        } catch (NoSuchAlgorithmException ex) {
            result.error = new PcError(42, ex);
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while encrypting key", ex);
            result.error = new PcError(46, ex);
        }
        return result;
    }

    /**
     * Returns the 32-byte SHA-256 digest of data; null input produces an error result instead of
     * an exception.
     */
    @Override
    public CryptoResult hash(byte[] data) {
        CryptoResult result = new CryptoResult();
        try {
            if (data == null) {
                PCSDKLogger.warn("WesternCryptoHelper", "Given data to be hashed is null, returning null");
                result.error = new PcError(51, new IllegalArgumentException("Data for hashing is null"));
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(data);
                result.data = digest.digest();
            }
        } catch (NoSuchAlgorithmException ex) {
            result.error = new PcError(42, ex);
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Got exception generating hash", ex);
            result.error = new PcError(50, ex);
        }
        return result;
    }

    /**
     * On Android 6+ it first tries an EC P-256 signing key inside AndroidKeyStore under a random
     * UUID_millis alias. If that succeeds, only the encoded public key and the alias are returned
     * and privateKey stays null, because the private key remains in the keystore. Any failure
     * there, including a failed self-test, falls through to a software P-256 pair, returned as
     * PKCS#8 private bytes and X.509 public bytes with a null alias.
     */
    @Override
    public KeyPairResult generateKeyPair(byte[] seed) {
        KeyPairResult result = new KeyPairResult();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PCSDKLogger.info("WesternCryptoHelper", "Running on Android 6+, trying to use KeyStore for key pair generation");
            String label = UUID.randomUUID().toString()+"_"+System.currentTimeMillis();
            PCSDKLogger.info("WesternCryptoHelper", "Alias will be used to store a key: "+label);
            try {
                PCSDKLogger.info("WesternCryptoHelper", "get KeyPairGenerator instance");
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");
                PCSDKLogger.info("WesternCryptoHelper", "initialize");
                // The key is limited to sign and verify and permits SHA-256 and SHA-512 digests;
                // sign later uses SHA256withECDSA, which the first of these covers.
                AlgorithmParameterSpec kgSpec = new KeyGenParameterSpec.Builder(label, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1"))
                        .build();
                kpg.initialize(kgSpec);
                PCSDKLogger.info("WesternCryptoHelper", "generate");
                KeyPair kp = kpg.generateKeyPair();
                PCSDKLogger.info("WesternCryptoHelper", "extracting values");
                PublicKey pubKey = kp.getPublic();
                PrivateKey privKey = kp.getPrivate();
                PCSDKLogger.info("WesternCryptoHelper", "public key is " + ByteUtils.toHexString(pubKey.getEncoded()));
                // A sign-and-verify round trip confirms the keystore pair really works before its
                // alias is handed out.
                if (checkSignature(privKey, pubKey)) {
                    PCSDKLogger.info("WesternCryptoHelper", "The key is generated in KeyStore");
                    result.error = null;
                    result.privateKey = null;
                    result.publicKey = pubKey.getEncoded();
                    result.alias = label;
                    return result;
                } else {
                    PCSDKLogger.error("WesternCryptoHelper", "Generated key pair produces invalid signature, throwing exception");
                    // The rejected keystore entry is deleted before throwing, so no unusable alias
                    // is left behind; the throw is caught just below, which moves on to the
                    // software generator.
                    PCSDKLogger.info("WesternCryptoHelper", "Invalid key pair was removed: "+(deleteKey(label)==null));
                    throw new Exception("Generated key pair is invalid, trying to use default programmatic provider instead");
                }
            } catch (Exception ex) {
                PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Failed to generate KeyPair in Android Key store, programmatic implementation will be used", ex);
            }
        }
        try {
            PCSDKLogger.info("WesternCryptoHelper", "Building ECGenParameterSpec with prime256v1");
            ECGenParameterSpec params = new ECGenParameterSpec("prime256v1");
            PCSDKLogger.info("WesternCryptoHelper", "get KeyPairGenerator instance");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC);
            PCSDKLogger.info("WesternCryptoHelper", "initialize");
            kpg.initialize(params, new SecureRandom());
            PCSDKLogger.info("WesternCryptoHelper", "generate");
            KeyPair kp = kpg.genKeyPair();
            PCSDKLogger.info("WesternCryptoHelper", "extracting values");
            PublicKey pubKey = kp.getPublic();
            PrivateKey privKey = kp.getPrivate();
            PCSDKLogger.info("WesternCryptoHelper", "public key is " + ByteUtils.toHexString(pubKey.getEncoded()));

            // The PKCS#8 encoding is what sign later feeds back into PKCS8EncodedKeySpec when no
            // alias is given.
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privKey.getEncoded());

            // The check goes through the byte encodings, so it also confirms that both keys parse
            // back with the EC KeyFactory, as sign and later callers will need.
            if (verifyKeyPair(privateKeySpec.getEncoded(), pubKey.getEncoded())) {
                result.error = null;
                result.privateKey = privateKeySpec.getEncoded();
                result.publicKey = pubKey.getEncoded();
                result.alias = null;
            } else {
                PCSDKLogger.error("WesternCryptoHelper", "Generated key pair produces invalid signature");
                result.error = new PcError(15);
                result.privateKey = null;
                result.publicKey = null;
                result.alias = null;
            }
        } catch (NoSuchAlgorithmException ex) {
            result.error = new PcError(42, ex);
            result.privateKey = null;
            result.publicKey = null;
            result.alias = null;
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while generating key pair with SC", ex);
            result.error = new PcError(39, ex);
            result.privateKey = null;
            result.publicKey = null;
            result.alias = null;
        }
        return result;
    }

    /**
     * Uses the keystore key when alias is non-null, even if privateKeyData is also given;
     * otherwise it parses privateKeyData as a PKCS#8 EC key. It then streams every chunk from
     * context into a SHA256withECDSA signer until hasMoreData is false and returns the resulting
     * signature.
     */
    @Override
    public CryptoResult sign(String alias, byte[] privateKeyData, byte[] password, SigningContext context) {
        CryptoResult result = new CryptoResult();
        PCSDKLogger.info("WesternCryptoHelper", "Generating signature");
        if (alias == null && privateKeyData == null) {
            result.error = new PcError(51, new IllegalArgumentException("Both key alias and key value are null"));
            return result;
        }
        try {
            // keeps the NoSuchProviderException handler below valid for the compiler
            if (false) {
                throw (NoSuchProviderException) null;
            }
            PrivateKey key = null;
            if (alias != null) {
                PCSDKLogger.info("WesternCryptoHelper","Extracting key from KeyStore");
                // loadPrivateKey returns null rather than throwing when the alias cannot be read,
                // which leads to the "Private key is null" branch below.
                key = loadPrivateKey(alias);
            } else {
                PCSDKLogger.info("WesternCryptoHelper","Extracting key from RAM");
                KeyFactory kf = KeyFactory.getInstance("EC");
                PCSDKLogger.info("WesternCryptoHelper","Factory created for algorithm EC");
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyData);
                key = kf.generatePrivate(keySpec);
            }
            if (key != null) {
                PCSDKLogger.info("WesternCryptoHelper", "Private key imported");
                Signature signer = Signature.getInstance("SHA256withECDSA");
                PCSDKLogger.info("WesternCryptoHelper", "Signer created for algorithm SHA256withECDSA");
                signer.initSign(key);
                while (context.hasMoreData()) {
                    byte[] dataChunk = context.getData();
                    // Null or empty chunks are skipped, and only chunks of at most 1024 bytes are
                    // hex-logged, and only when verbose logging is on.
                    if (dataChunk != null && dataChunk.length > 0) {
                        if (PCSDKLogger.verboseEnabled && dataChunk.length <= 1024) {
                            PCSDKLogger.verbose("WesternCryptoHelper", "Adding data chuck: "+ByteUtils.toHexString(dataChunk));
                        }
                        signer.update(dataChunk);
                    }
                }
                byte[] signature = signer.sign();
                // An empty or null signature is reported as an error rather than returned as data.
                if (signature == null || signature.length == 0) {
                    result.error = new PcError(49, new IllegalStateException("Generated signature is null or empty"));
                } else {
                    PCSDKLogger.info("WesternCryptoHelper", "Signature generated: "+signature.length+" bytes");
                    result.data = signature;
                }
            } else {
                PCSDKLogger.error("WesternCryptoHelper", "Private key is null, cannot continue");
                result.error = new PcError(39);
            }
        } catch (NoSuchProviderException ex) {
            result.error = new PcError(41, ex);
        } catch (NoSuchAlgorithmException ex) {
            result.error = new PcError(42, ex);
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while generating signature", ex);
            result.error = new PcError(49, ex);
        }
        return result;
    }

    /**
     * Reads the certificate that AndroidKeyStore keeps for the alias and returns its encoded
     * public key. An unknown alias yields a null certificate, which is thrown into the catch and
     * reported as an error result.
     */
    @Override
    public CryptoResult getPublicKey(String label) {
        CryptoResult result = new CryptoResult();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate cert = ks.getCertificate(label);
            if (cert==null) throw new IllegalStateException("Certificate for alias "+label+" is null");
            PublicKey pub = cert.getPublicKey();
            if (pub ==null) throw new IllegalStateException("Public key for alias "+label+" is null");
            byte[] bytes = pub.getEncoded();
            if (bytes ==null || bytes.length==0) throw new IllegalStateException("Encoded public key for alias "+label+" is null or empty");
            result.data = bytes;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Cannot extract public key by alias "+label, e);
            result.error = new PcError(39, e);
            return result;
        }
        return result;
    }

    /**
     * Signs a fixed 32-byte ASCII message with the private key and verifies it with the public
     * key; a failed verification or any exception returns false.
     */
    boolean checkSignature(PrivateKey privKey, PublicKey pubKey) {
        try {
            Signature signOp = Signature.getInstance("SHA256withECDSA");
            signOp.initSign(privKey);
            signOp.update("12345678901234567890123456789012".getBytes());
            byte[] signature = signOp.sign();
            Signature verOp = Signature.getInstance("SHA256withECDSA");
            verOp.initVerify(pubKey);
            verOp.update("12345678901234567890123456789012".getBytes());
            if (verOp.verify(signature)) {
                return true;
            } else {
                PCSDKLogger.error("WesternCryptoHelper", "signCheck failed, verify result is negative");
                return false;
            }
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Exception caught while signCheck", ex);
            return false;
        }
    }

    /**
     * Reads the private key for the alias from AndroidKeyStore with a null password. It returns
     * null if getKey finds no entry, or if anything throws, including a failed cast when the entry
     * is not a private key.
     */
    PrivateKey loadPrivateKey(String label) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return (PrivateKey) ks.getKey(label, null);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Cannot extract key by alias "+label, e);
        }
        return null;
    }

    /**
     * Rebuilds both keys from their PKCS#8 and X.509 encodings and runs checkSignature on them; a
     * parse failure returns false.
     */
    boolean verifyKeyPair(byte[] privateKeyBytes, byte[] publicKeyBytes) {
        try {
            PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            return checkSignature(privateKey, publicKey);
        } catch (Exception ex) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelper", "Exception caught while getting keys from byte values", ex);
            return false;
        }
    }
}
