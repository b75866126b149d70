package tech.brisavik.sdk.v5;

import java.util.concurrent.Semaphore;

/**
 * A store that keeps its key in the device's key store and encrypts and decrypts with it. One
 * lock is shared by every store, so only one cipher runs at a time.
 */
abstract class CryptoStore {
    /**
     * One name is shared by every store. Keys stored under another name would not be found.
     */
    protected static final String hardwareKeyName = "PCSDKHardwareKey";
    protected static final Semaphore cryptoLock = new Semaphore(1);

    protected abstract boolean isAvailable();

    protected abstract boolean clearKeys();

    protected abstract byte[] encrypt(byte[] data);

    protected abstract byte[] decrypt(byte[] data);
}
