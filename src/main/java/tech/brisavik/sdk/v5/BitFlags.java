/*
 * Static helpers that read and rewrite an int of flags without mutating anything: has tests bits,
 * with sets or clears them, and each numbered wrapper fixes the bit argument. setMode swaps the
 * two-bit password policy in place and keeps every other bit.
 */
package tech.brisavik.sdk.v5;

/**
 * The bits of a user's key flags: 1 withFingerPrint, 2 collectEvent, 4 collectDeviceInfo,
 * 8 collectDeviceSIMInfo, 16 collectDeviceLocation, 128 denyStoreWithOSProtection,
 * 256 denyRenewPublicKey, 65536 online credentials; the password policy (0 to 3) is the mode in
 * bits 32 and 64.
 */
final class BitFlags {
    static final int MODE_SHIFT = 5;
    /**
     * Equals 96, covering bits 32 and 64, where the mode is held.
     */
    static final int MODE_MASK = 3 << MODE_SHIFT;

    private BitFlags() {
    }

    static boolean has(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /**
     * True ORs the bit in, and false ANDs its complement; with(5, 4, false) gives 1.
     */
    static int with(int flags, int bit, boolean value) {
        return value ? flags | bit : flags & ~bit;
    }

    static boolean hasFlag2(int flags) {
        return has(flags, 2);
    }

    static boolean hasFlag4(int flags) {
        return has(flags, 4);
    }

    static boolean hasFlag8(int flags) {
        return has(flags, 8);
    }

    static boolean hasFlag16(int flags) {
        return has(flags, 16);
    }

    static boolean hasFlag65536(int flags) {
        return has(flags, 65536);
    }

    static int withFlag1(int flags, boolean value) {
        return with(flags, 1, value);
    }

    static int withFlag2(int flags, boolean value) {
        return with(flags, 2, value);
    }

    static int withFlag4(int flags, boolean value) {
        return with(flags, 4, value);
    }

    static int withFlag8(int flags, boolean value) {
        return with(flags, 8, value);
    }

    static int withFlag16(int flags, boolean value) {
        return with(flags, 16, value);
    }

    static int withFlag128(int flags, boolean value) {
        return with(flags, 128, value);
    }

    static int withFlag256(int flags, boolean value) {
        return with(flags, 256, value);
    }

    /**
     * Clears the old mode, then masks the shifted value, so only its low two bits survive:
     * setMode(0, 5) gives 160 & 96 = 32, which is mode 1.
     */
    static int setMode(int flags, int mode) {
        return (flags & ~MODE_MASK) | ((mode << MODE_SHIFT) & MODE_MASK);
    }
}
