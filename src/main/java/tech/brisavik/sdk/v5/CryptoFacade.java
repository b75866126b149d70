package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Build;

/**
 * The SDK's own store for the secrets it keeps in memory: AES in the key store from Android 6, RSA
 * before.
 */
final class CryptoFacade {
    private static CryptoStore store;

    private CryptoFacade() {
    }

    private static CryptoStore storeFor(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AesEcbKeyStore.getInstance() : new RsaKeyCipher(context);
    }

    static void initStore(Context context) {
        store = storeFor(context);
    }

    static boolean clearStore(Context context) {
        return storeFor(context).clearKeys();
    }

    static byte[] encrypt(byte[] data) {
        return store == null ? null : store.encrypt(data);
    }

    static byte[] decrypt(byte[] data) {
        return store == null ? null : store.decrypt(data);
    }
}
