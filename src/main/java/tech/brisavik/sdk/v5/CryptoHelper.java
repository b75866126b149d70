/*
 * Base for the SDK's crypto back ends: subclasses supply hashing, MAC creation, signing, key
 * generation, derivation and wrapping, and this class builds shared steps on top of them.
 * generateHmac streams a SigningContext through the subclass's Mac, calculateConfirmationCode
 * guards it against a null key, and the static formatCode folds a MAC into a few bytes that
 * CodeFormatter turns into the code. Results travel in small holder classes that carry an error or
 * data instead of throwing.
 */
package tech.brisavik.sdk.v5;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import unnamed.PcError;
import unnamed.SigningContext;

public abstract class CryptoHelper {

    public abstract CryptoResult getPublicKey(String alias);

    public abstract CryptoResult sign(String alias, byte[] privateKey, byte[] password, SigningContext context);

    abstract CryptoResult hash(byte[] data);

    public CryptoResult hashString(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }
    
    abstract Mac createMac(byte[] key) throws Exception;

    /**
     * Rounds the length up to the next multiple of blockSize and fills the added tail with 0x0B,
     * so 10 bytes with blockSize 16 give 16 bytes ending in six 0x0B; a length already on a
     * boundary is copied unchanged, and blockSize must be positive.
     */
    static byte[] padToBlock(byte[] src, int blockSize) {
        int srcLength = src.length;

        if (srcLength % blockSize != 0)
            srcLength += (blockSize - (srcLength % blockSize));

        byte[] result = new byte[srcLength];
        Arrays.fill(result, (byte) 0x0B);
        System.arraycopy(src, 0, result, 0, src.length);

        return result;
    }

    /**
     * Strips every trailing 0x0B byte, including any that belonged to the data, then keeps one
     * more byte if the kept length is odd: {01 02 03 0B 0B} strips to 3 bytes and returns {01 02
     * 03 0B}.
     */
    static byte[] unpad(byte[] src) {
        int lengthToSave = src.length;

        while (lengthToSave > 0) {
            if (src[lengthToSave - 1] != 0x0B) {
                break;
            }

            --lengthToSave;
        }

        if (lengthToSave % 2 == 1)
            ++lengthToSave;

        byte[] result = new byte[lengthToSave];
        System.arraycopy(src, 0, result, 0, result.length);

        return result;
    }

    public static String formatCode(byte[] hmac, int d) {
        PCSDKLogger.info("CryptoHelper", "Truncating confirmation code");
        PCSDKLogger.info("CryptoHelper", "D: " + d);

        if (hmac == null || d < 6 || d > 10)
            return null;

        // For the allowed d of 6..10, integer division gives dHex 4 for d 6 to 8 and 6 for d 9 or
        // 10; a 32-byte hmac with dHex 4 then gives bL 32 / 4 = 8.
        BigDecimal rawDhex = new BigDecimal((d / 3) * 2);
        int dHex = (int) rawDhex.setScale(0, RoundingMode.DOWN).longValue();

        if (dHex == 0)
            dHex = 1;

        PCSDKLogger.info("CryptoHelper", "Dhex: " + dHex);

        int hmacLength = hmac.length;
        PCSDKLogger.info("CryptoHelper", "L: " + hmacLength);
        BigDecimal rawBl = new BigDecimal(hmacLength / dHex);
        int bL = (int) rawBl.setScale(0, RoundingMode.UP).longValue();
        PCSDKLogger.info("CryptoHelper", "BL: " + bL);

        byte[] xorHmac = new byte[dHex];

        // Each output byte XORs one run of bL consecutive hmac bytes, so with dHex 4 and bL 8,
        // byte 0 folds bytes 0 to 7 and byte 3 folds bytes 24 to 31.
        for (int i = 0; i < dHex; ++i) {
            xorHmac[i] = hmac[i * bL];

            for (int b = 1; b < bL; ++b)
                xorHmac[i] = (byte) (xorHmac[i] ^ hmac[i * bL + b]);
        }

        return CodeFormatter.format(xorHmac, d, true);
    }

    abstract PcError deleteKey(String alias);

    /**
     * Reads the context until hasMoreData is false and feeds each non-empty chunk into the Mac in
     * that order. Provider and algorithm lookup failures map to errors 41 and 42, and anything
     * else maps to 48. The returned result holds either data or error.
     */
    CryptoResult generateHmac(byte[] key, SigningContext context) {
        CryptoResult result = new CryptoResult();
        PCSDKLogger.debug("CryptoHelper", "Generating HMAC message");

        try {
            Mac hashAlgorithm = createMac(key);

            while (context.hasMoreData()) {
                byte[] chunk = context.getData();

                if (chunk != null && chunk.length > 0) {
                    if (PCSDKLogger.verboseEnabled && chunk.length <= 1024) {
                        PCSDKLogger.verbose("CryptoHelper", "Adding data chuck: " + ByteUtils.toHexString(chunk));
                    }

                    hashAlgorithm.update(chunk);
                }
            }

            result.data = hashAlgorithm.doFinal();
        } catch (NoSuchProviderException ex) {
            result.error = new PcError(41, ex);
        } catch (NoSuchAlgorithmException ex) {
            result.error = new PcError(42, ex);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("CryptoHelper", "Caught exception while generating HMAC message", e);
            result.error = new PcError(48, e);
        }

        return result;
    }

    abstract CryptoResult encryptKey(SecretKey keyEncryptionKey, byte[] contents, byte[] iv, byte[] rawHmac);
    abstract CryptoResult decryptKey(SecretKey kek, byte[] encryptedKey, byte[] iv, byte[] hmac);

    public KeyResult deriveKek(byte[] password, byte[] salt) {
        PCSDKLogger.info("CryptoHelper", "   --- PBKDF2SHA256");

        KeyResult result = new KeyResult();

        // Null or empty password or salt returns error 4 without calling deriveKey; otherwise the
        // subclass derives the key with a fixed 2000 iterations.
        if (password == null || password.length == 0 || salt == null || salt.length == 0) {
            PCSDKLogger.error("CryptoHelper", "Password or salt is either null or empty, PBKDF2 will not be applied");
            result.error = new PcError(4);
            return result;
        }

        return deriveKey(password, salt, 2000);
    }

    public CryptoResult calculateConfirmationCode(byte[] key, SigningContext context) {
        PCSDKLogger.info("CryptoHelper", "Calculating confirmation code");
        // A null key returns null rather than a CryptoResult with an error, so callers must check
        // for null before reading error or data.
        if (key == null) {
            PCSDKLogger.error("CryptoHelper", "Key value for calculating HMAC is null, Confirmation code will be null");
            return null;
        }

        return generateHmac(key, context);
    }

    public abstract KeyPairResult generateKeyPair(byte[] seed);

    public abstract KeyResult deriveKey(byte[] password, byte[] salt, int iterations);

    public static class KeyResult {
        public PcError error;
        public SecretKey key;
    }

    public static class CryptoResult {
        public PcError error;
        public byte[] data;
    }

    public static class KeyPairResult {
        public PcError error;
        public byte[] privateKey;
        public byte[] publicKey;
        public String alias;
    }
}
