package tech.brisavik.sdk.v5;

import java.math.BigInteger;

/**
 * Turns code bytes into a decimal code of a given number of digits.
 */
final class CodeFormatter {
    private CodeFormatter() {
    }

    /**
     * The bytes are read as an unsigned number and reduced to its last digits; padded, the code
     * keeps its leading zeros.
     */
    static String format(byte[] data, int digits, boolean padded) {
        // Signum 1 reads the bytes as non-negative. For example, bytes 0x01 0x00 are 256, and 2
        // digits give "56".
        String code = new BigInteger(1, data).mod(BigInteger.TEN.pow(digits)).toString();
        StringBuilder sb = new StringBuilder();
        // Padded, a code of 5 with 3 digits becomes "005"; unpadded it stays "5".
        while (padded && sb.length() + code.length() < digits) {
            sb.append('0');
        }
        return sb.append(code).toString();
    }
}
