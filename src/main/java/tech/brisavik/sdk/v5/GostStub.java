/*
 * Makes every operation except getInstance fail at once, without reading its arguments. Methods
 * that return a result object set its error to PcError 15 wrapping an IllegalStateException with a
 * fixed message. changeKeyProtection returns that same error directly, deleteKey returns PcError
 * 15 with no cause, and createMac throws. One lazily created instance is shared through
 * getInstance.
 */
package tech.brisavik.sdk.v5;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import unnamed.PcError;
import unnamed.SigningContext;

public class GostStub extends CryptoHelper {

    private static GostStub instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GostStub getInstance() {
        if (null == instance) {
            instance = new GostStub();
        }
        return instance;
    }

    /**
     * The password, salt and iteration count are not read; the returned KeyResult carries only the
     * error.
     */
    @Override
    public KeyResult deriveKey(byte[] password, byte[] salt, int iterations) {
        KeyResult res = new KeyResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    /**
     * Unlike the other overrides, this one throws instead of putting the error in a result, so a
     * caller gets an exception rather than an error field to check.
     */
    @Override
    Mac createMac(byte[] keyValue) throws Exception {
        throw new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms");
    }

    @Override
    PcError deleteKey(String alias) {
        // Ignores the alias and always returns error 15.
        return new PcError(15);
    }

    @Override
    CryptoResult decryptKey(SecretKey kek, byte[] encryptedKey, byte[] iv, byte[] hmac) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    CryptoResult generateHmac(byte[] key, SigningContext context) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    CryptoResult encryptKey(SecretKey kek, byte[] rawKey, byte[] iv, byte[] hmac) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public CryptoResult hash(byte[] data) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public KeyPairResult generateKeyPair(byte[] seed) {
        KeyPairResult res = new KeyPairResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public CryptoResult sign(String alias, byte[] privateKey, byte[] password, SigningContext context) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public CryptoResult getPublicKey(String alias) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    /**
     * Returns the error object itself, with the same IllegalStateException cause that the
     * result-returning methods use.
     */
    public PcError changeKeyProtection(String alias, byte[] oldPassword, byte[] newPassword) {
        return new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
    }
}
