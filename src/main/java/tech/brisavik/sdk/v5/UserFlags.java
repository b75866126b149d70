/*
 * Named tests of a user's flag int, each passing one fixed bit to BitFlags.has. getType pulls out
 * the password policy, and setFingerprintFlag returns a new int with bit 1 changed.
 */
package tech.brisavik.sdk.v5;

/**
 * A user's flags by meaning (see BitFlags): withFingerPrint (1), collectEvent (2),
 * collectDeviceInfo (4), collectDeviceSIMInfo (8), collectDeviceLocation (16),
 * denyStoreWithOSProtection (128), denyRenewPublicKey (256), autosign (512), scoring (1024),
 * remote update (2048), online credentials (65536); the type is the password policy.
 */
final class UserFlags {
    private UserFlags() {
    }

    /**
     * Masks bits 32 and 64, then shifts right by five, so the result is always 0 to 3. For
     * example, flags 97 gives 96 >> 5 = 3, and the method reads back the low two bits that setMode
     * stored.
     */
    static int getType(int flags) {
        return (flags & BitFlags.MODE_MASK) >> BitFlags.MODE_SHIFT;
    }

    /**
     * Returns a new value, so the caller must keep it, because the int argument is passed by
     * value.
     */
    static int setFingerprintFlag(int flags, boolean value) {
        return BitFlags.withFlag1(flags, value);
    }

    static boolean isWithFingerPrint(int flags) {
        return BitFlags.has(flags, 1);
    }

    static boolean isCollectEvents(int flags) {
        return BitFlags.has(flags, 2);
    }

    static boolean isCollectDeviceInfo(int flags) {
        return BitFlags.has(flags, 4);
    }

    static boolean isCollectSimInfo(int flags) {
        return BitFlags.has(flags, 8);
    }

    static boolean isCollectLocation(int flags) {
        return BitFlags.has(flags, 16);
    }

    static boolean isDenyStoreWithOsProtection(int flags) {
        return BitFlags.has(flags, 128);
    }

    static boolean isDenyRenewPublicKey(int flags) {
        return BitFlags.has(flags, 256);
    }

    static boolean isAutoSignEnabled(int flags) {
        return BitFlags.has(flags, 512);
    }

    static boolean isScoringEnabled(int flags) {
        return BitFlags.has(flags, 1024);
    }

    static boolean isRemoteUpdateEnabled(int flags) {
        return BitFlags.has(flags, 2048);
    }

    static boolean isOnlineCredentialsRequired(int flags) {
        return BitFlags.has(flags, 65536);
    }
}
