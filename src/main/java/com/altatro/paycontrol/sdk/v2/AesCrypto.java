/*
 * Encrypts and decrypts key material with AES using the given key bytes directly. encrypt takes a
 * hex fragment and produces Base64 ciphertext of the fragment's bytes followed by their SHA-256
 * digest. decrypt reverses this and accepts the result only when the embedded digest matches. The
 * key must have a length AES accepts (16, 24 or 32 bytes); verifyKey in PayControl passes a
 * SHA-256 of the PIN, which is 32 bytes. sha256, hexToBytes and bytesToHex are also used by other
 * classes in the package.
 */
package com.altatro.paycontrol.sdk.v2;

import android.util.Base64;

import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCrypto {

    /**
     * Returns the first 40 plaintext bytes as 80 lowercase hex characters. Returns null when the
     * cipher or padding fails or when bytes 40..71 are not the SHA-256 of the first 40. A
     * plaintext shorter than 72 bytes throws inside the copy loops; the catch turns that into null
     * as well.
     */
    public static String decrypt(byte[] key, String fragment) {
        Logger.logError("PCKey", ":decrypt star");
        byte[] newKey = new byte[key.length];
        Arrays.fill(newKey, (byte)0);
        for (int i = 0; i < key.length; i++) {
            newKey[i] = key[i];
        }
        Key secretKey = new SecretKeySpec(newKey, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedBytes = Base64.decode(fragment, Base64.NO_CLOSE);
            byte[] decrypted = cipher.doFinal(encryptedBytes);
            if (decrypted != null) {
                // 40 bytes of key material followed by its 32-byte SHA-256
                byte[] keyMaterial = new byte[40];
                byte[] keyHash = new byte[32];
                for (int i = 0; i < 40; i++) {
                    keyMaterial[i] = decrypted[i];
                }
                for (int i = 40; i < 72; i++) {
                    keyHash[i - 40] = decrypted[i];
                }
                String keyPart = new String(keyMaterial);
                // The digest goes through new String and getBytes in the platform default charset,
                // exactly as encrypt computes it, so both sides get the same digest for the same
                // bytes.
                byte[] hash = sha256(keyPart);
                if (Arrays.equals(hash, keyHash)) {
                    return bytesToHex(keyMaterial);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The plaintext is hexToBytes(fragment) followed by its 32-byte digest. For an 80-character
     * hex fragment that is 40 + 32 = 72 bytes, which PKCS7 pads to 80 bytes (five AES blocks)
     * before Base64 encoding. Returns null when the cipher throws.
     */
    public static String encrypt(byte[] key, String fragment) {
        Logger.logError("PCKey", ":encrypt started");
        byte[] iv = {0x1d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] newKey = new byte[key.length];
        Arrays.fill(newKey, (byte)0);
        for (int i = 0; i < key.length; i++) {
            newKey[i] = key[i];
        }
        byte[] fragmentBytes = hexToBytes(fragment);
        byte[] fragmentHash = sha256(new String(fragmentBytes));
        byte[] keyPart = new byte[fragmentBytes.length + fragmentHash.length];
        Arrays.fill(keyPart, (byte)0);
        for (int i = 0; i < fragmentBytes.length; i++) {
            keyPart[i] = fragmentBytes[i];
        }
        for (int i = fragmentBytes.length; i < fragmentBytes.length + fragmentHash.length; i++) {
            keyPart[i] = fragmentHash[i - fragmentBytes.length];
        }
        Key secretKey = new SecretKeySpec(newKey, "AES");
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(keyPart);
            if (encrypted != null) {
                return Base64.encodeToString(encrypted, Base64.NO_CLOSE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Digests the string's bytes in the platform default charset; the result is always 32 bytes.
     */
    public static byte[] sha256(String data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        return md.digest(data.getBytes());
    }

    // Convert the hex string to bytes
    public static byte[] hexToBytes(String hex) {
        // Each pair of characters becomes one byte, high nibble first, so "1f" gives 0x1F. With an
        // odd length, the final charAt(i+1) throws.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        return data;
    }

    // Convert the byte data to hex string
    public static String bytesToHex(byte[] buffer) {
        // Pads to two characters per byte so leading zero bytes survive: {0x00, 0x0A} formats as
        // "000a", not "a". Signum 1 makes BigInteger read the bytes as unsigned.
        return String.format("%0" + (buffer.length * 2) + "X", new BigInteger(1, buffer)).toLowerCase();
    }
}
