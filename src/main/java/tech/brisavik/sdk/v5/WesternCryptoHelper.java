/*
 * Wraps and unwraps a key under a key-encryption key. encryptKey encrypts the raw key with AES in
 * CBC mode with PKCS5 padding and writes an HMAC-SHA256 of the plaintext key, made with the same
 * KEK, into a caller-supplied 32-byte buffer. decryptKey decrypts, recomputes that HMAC over the
 * result and accepts the key only on a match. The caller must keep the IV and HMAC with the
 * ciphertext and pass them back. Both methods return a CryptoResult holding the key bytes or a
 * PcError, and getInstance shares one instance.
 */
package tech.brisavik.sdk.v5;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import unnamed.PcError;

public final class WesternCryptoHelper extends WesternCryptoHelper2 {

    private static WesternCryptoHelper instance;

    /**
     * Created on first call and reused afterwards.
     */
    public static WesternCryptoHelper getInstance() {
        if (instance == null)
            instance = new WesternCryptoHelper();

        return instance;
    }

    @Override
    CryptoResult decryptKey(SecretKey kek, byte[] encryptedKey, byte[] iv, byte[] originalHmac) {
        CryptoResult result = new CryptoResult();

        try {
            // Argument checks run before any crypto, and both report error 51.
            if (originalHmac == null || originalHmac.length == 0) {
                PCSDKLogger.error("WesternCryptoHelperV6", "No hmac value passed to be checked");
                result.error = new PcError(51,
                        new IllegalArgumentException("HMAC for key decryption is null"));
                return result;
            }

            if (iv == null || iv.length == 0) {
                PCSDKLogger.error("WesternCryptoHelperV6", "IV must be set");
                result.error = new PcError(51,
                        new IllegalArgumentException("IV for key decryption is null"));
                return result;
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, kek, new IvParameterSpec(iv));
            // A non-empty IV that is not 16 bytes passes the check above but makes cipher.init
            // throw, which ends as error 47 in the generic catch.
            byte[] decryptedKey = cipher.doFinal(encryptedKey);

            if (decryptedKey == null) {
                PCSDKLogger.error("WesternCryptoHelperV6", "Decrypted key is null");
                result.error = new PcError(47,
                        new IllegalStateException("Decrypted key is null"));
                return result;
            }

            // The HMAC is taken over the decrypted plaintext, matching what encryptKey stored, so
            // a stored HMAC of another length also fails Arrays.equals.
            Mac hashAlgorithm = Mac.getInstance("HmacSHA256");
            hashAlgorithm.init(kek);
            byte[] generatedMessage = hashAlgorithm.doFinal(decryptedKey);

            if (generatedMessage == null) {
                PCSDKLogger.error("WesternCryptoHelperV6", "Calculated hmac is null");
                result.error = new PcError(47,
                        new IllegalStateException("Calculated HMAC of decrypted key is null"));
                return result;
            }

            if (PCSDKLogger.traceEnabled) {
                PCSDKLogger.verbose("WesternCryptoHelperV6", "Original HMAC: " + ByteUtils.toHexString(originalHmac));
                PCSDKLogger.verbose("WesternCryptoHelperV6", "Calculated HMAC: " + ByteUtils.toHexString(generatedMessage));
            }

            // A mismatch reports error 5, the same code as a padding failure below, so a wrong KEK
            // gets the same error whichever check catches it.
            if (!Arrays.equals(originalHmac, generatedMessage)) {
                PCSDKLogger.error("WesternCryptoHelperV6", "HMACs do not match");
                result.error = new PcError(5);
                return result;
            }

            result.data = decryptedKey;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);
        } catch (BadPaddingException e) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelperV6", "Bad padding, probably the decryption key is wrong", e);
            result.error = new PcError(5);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelperV6", "Failed to decrypt key", e);
            result.error = new PcError(47, e);
        }

        return result;
    }

    @Override
    CryptoResult encryptKey(SecretKey kek, byte[] rawKey, byte[] iv, byte[] hmacToBeSaved) {
        CryptoResult result = new CryptoResult();

        try {
            // The buffer must be exactly 32 bytes because HmacSHA256 output is 32 bytes and is
            // copied into it whole.
            if (hmacToBeSaved == null || hmacToBeSaved.length != 32) {
                PCSDKLogger.error("WesternCryptoHelperV6", "No array passed for hmac value to be saved");
                result.error = new PcError(51,
                        new IllegalArgumentException("HMAC buffer's length for key encryption is not 32 bytes"));
                return result;
            }

            if (iv == null || iv.length == 0) {
                PCSDKLogger.error("WesternCryptoHelperV6", "IV must be set");
                result.error = new PcError(51,
                        new IllegalArgumentException("IV for key encryption is null"));
                return result;
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, kek, new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes, so a 32-byte raw key encrypts to 48 bytes;
            // a null rawKey throws here and ends as error 46.
            byte[] encryptedKey = cipher.doFinal(rawKey);

            if (encryptedKey == null) {
                PCSDKLogger.error("WesternCryptoHelperV6", "Encrypted key is null");
                result.error = new PcError(46,
                        new IllegalStateException("Encrypted key is null"));
                return result;
            }

            Mac hashAlgorithm = Mac.getInstance("HmacSHA256");
            hashAlgorithm.init(kek);
            // The HMAC covers the raw key, not the ciphertext, so decryptKey can check it only
            // after decrypting.
            byte[] hmac = hashAlgorithm.doFinal(rawKey);

            if (hmac == null) {
                PCSDKLogger.error("WesternCryptoHelperV6", "Calculated hmac is null");
                result.error = new PcError(46,
                        new IllegalStateException("Calculated HMAC to be saved is null"));
                return result;
            }

            if (PCSDKLogger.traceEnabled) {
                PCSDKLogger.verbose("WesternCryptoHelperV6", "Calculated HMAC: " + ByteUtils.toHexString(hmac));
            }

            // The caller's buffer is written only here, after both steps succeeded, so on any
            // error it keeps its previous contents.
            System.arraycopy(hmac, 0, hmacToBeSaved, 0, 32);
            result.data = encryptedKey;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("WesternCryptoHelperV6", "Failed to encrypt key", e);
            result.error = new PcError(46, e);
        }

        return result;
    }
}
