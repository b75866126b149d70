package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;

/**
 * The SDK's own store for the secrets it keeps in memory: AES in the key store from Android 6, RSA
 * before.
 */
final class CryptoFacade {
    private static CryptoStore store;

    private CryptoFacade() {
    }

    private static CryptoStore storeFor(Context context) {
        // From API 23 (M) the shared AES store is used. Older devices get a new RSA cipher on each
        // call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AesEcbKeyStore.getInstance() : new RsaKeyCipher(context);
    }

    static void initStore(Context context) {
        // Until this runs, encrypt and decrypt return null.
        store = storeFor(context);
    }

    static boolean clearStore(Context context) {
        // Clears the store chosen for the current API level, whether or not initStore has run.
        return storeFor(context).clearKeys();
    }

    // The stores pad to whole blocks and strip the padding by rule, which alters secrets of odd
    // length; the secrets pass through them as hex text, so they come back exactly.
    static byte[] encrypt(byte[] data) {
        return store == null || data == null ? null : store.encrypt(ByteUtils.toHexString(data).getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] decrypt(byte[] data) {
        byte[] hex = store == null ? null : store.decrypt(data);
        return hex == null ? null : ByteUtils.fromHex(new String(hex, StandardCharsets.US_ASCII));
    }
}
