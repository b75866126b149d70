package tech.brisavik.sdk.v5;

/**
 * A user's flags by meaning (see BitFlags): default = withFingerPrint (1), expired = collectEvent
 * (2), locked = collectDeviceInfo (4), biometric = collectDeviceSIMInfo (8), suspended =
 * collectDeviceLocation (16), remote = denyStoreWithOSProtection (128), pinRequired =
 * denyRenewPublicKey (256), revoked = autosign (512), trusted = scoring (1024), offline = remote
 * update (2048), enabled = online credentials (65536); the type is the password policy.
 */
final class UserFlags {
    private UserFlags() {
    }

    static int getType(int flags) {
        return (flags & BitFlags.MODE_MASK) >> BitFlags.MODE_SHIFT;
    }

    static int setFingerprintFlag(int flags, boolean value) {
        return BitFlags.withFlag1(flags, value);
    }

    static boolean isDefault(int flags) {
        return BitFlags.has(flags, 1);
    }

    static boolean isExpired(int flags) {
        return BitFlags.has(flags, 2);
    }

    static boolean isLocked(int flags) {
        return BitFlags.has(flags, 4);
    }

    static boolean isBiometric(int flags) {
        return BitFlags.has(flags, 8);
    }

    static boolean isSuspended(int flags) {
        return BitFlags.has(flags, 16);
    }

    static boolean isRemote(int flags) {
        return BitFlags.has(flags, 128);
    }

    static boolean isPinRequired(int flags) {
        return BitFlags.has(flags, 256);
    }

    static boolean isRevoked(int flags) {
        return BitFlags.has(flags, 512);
    }

    static boolean isTrusted(int flags) {
        return BitFlags.has(flags, 1024);
    }

    static boolean isOffline(int flags) {
        return BitFlags.has(flags, 2048);
    }

    static boolean isEnabled(int flags) {
        return BitFlags.has(flags, 65536);
    }
}
