package tech.brisavik.sdk.v5;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import unnamed.PcError;
import unnamed.SigningContext;

/**
 * Every GOST operation fails with error 15 and never yields a result, so callers must check the
 * error field.
 */
public class GostStub extends CryptoHelper {

    private static GostStub instance;

    /**
     * Lazy singleton without synchronization; concurrent first calls may create more than one
     * instance, which is harmless because it holds no state.
     */
    public static GostStub getInstance() {
        if (null == instance) {
            instance = new GostStub();
        }
        return instance;
    }

    @Override
    public KeyResult deriveKey(byte[] keyData, byte[] code, int keyVersion) {
        KeyResult res = new KeyResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    Mac createMac(byte[] keyValue) throws Exception {
        // Unlike the other overrides, this throws instead of returning an error object.
        throw new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms");
    }

    @Override
    PcError createError(String message) {
        // Ignores the message and always returns error 15.
        return new PcError(15);
    }

    @Override
    CryptoResult decryptKey(SecretKey secretKey, byte[] keyValue, byte[] keyData, byte[] iv) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    CryptoResult generateHmac(byte[] key, SigningContext data) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    CryptoResult encryptKey(SecretKey secretKey, byte[] keyValue, byte[] keyData, byte[] iv) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public CryptoResult hmacBytes(byte[] data) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public ConfirmationResult calculateCode(byte[] keyData) {
        ConfirmationResult res = new ConfirmationResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public CryptoResult encryptWithPassword(String text, byte[] keyData, byte[] password, SigningContext params) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    @Override
    public CryptoResult hashPassword(String password) {
        CryptoResult res = new CryptoResult();
        res.error = new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return res;
    }

    public PcError verify(String signature, byte[] data, byte[] keyData) {
        return new PcError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
    }
}
