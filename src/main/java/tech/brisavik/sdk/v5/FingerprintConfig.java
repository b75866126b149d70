package tech.brisavik.sdk.v5;

/**
 * Settings of the device fingerprint: a legacy fingerprint keeps only this many hex characters.
 */
final class FingerprintConfig {
    /**
     * Sixteen hex characters are eight bytes of the hash.
     */
    static final int legacyHashLength = 16;

    private FingerprintConfig() {
    }
}
