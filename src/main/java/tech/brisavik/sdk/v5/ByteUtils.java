/*
 * Converts between byte arrays and their hex, Base64 and minimal big-endian forms; every method is
 * static and keeps no state, and the hex helpers share one digit table.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import java.nio.ByteBuffer;

public final class ByteUtils {

    protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Writes the value as 8 big-endian bytes and drops the leading zero bytes: 256 gives {0x01,
     * 0x00}, 0 gives an empty array, and a negative value keeps all 8 bytes because its top byte
     * is 0xFF.
     */
    protected static byte[] longToBytes(Long number) {
        byte[] bytes = ByteBuffer.allocate(8)
                .putLong(number)
                .array();

        return trimLeadingZeros(bytes);
    }

    private static byte[] trimLeadingZeros(byte[] bytes) {
        int idx = 0;

        for (int i = 0; i < bytes.length && bytes[i] == 0; ++i)
            ++idx;

        byte[] newBytes = new byte[bytes.length - idx];
        System.arraycopy(bytes, idx, newBytes, 0, newBytes.length);

        return newBytes;
    }

    public static String encodeBase64(byte[] data) {
        try {
            return new String(Base64.encode(data, Base64.NO_WRAP), "UTF8");
        } catch (Exception ignore) {
            return new String(Base64.encode(data, Base64.NO_WRAP));
        }
    }

    public static String toHex(byte[] input, boolean uppercase) {
        if (input == null)
            return null;

        char[] buf = new char[input.length * 2];
        int k;

        for (int i = 0; i < input.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255 before the nibble split, so
            // (byte) 0xA5 becomes 165 and yields 'a' then '5'.
            k = input[i] & 0xFF;
            buf[i * 2] = HEX_DIGITS[k >>> 4];
            buf[(i * 2) + 1] = HEX_DIGITS[k & 0x0F];
        }

        return new String(buf);
    }

    public static byte[] fromHex(String data) {
        // The pattern needs at least one hex digit, so null, empty or non-hex input returns null;
        // each two characters make one byte, as "0aFF" gives {0x0A, 0xFF}.
        if (data == null || !data.matches("[0-9a-fA-F]+"))
            return null;

        int len = data.length();
        byte[] output = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
            output[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i + 1), 16));

        return output;
    }

    public static byte[] decodeBase64(String source) {
        return Base64.decode(source, Base64.NO_WRAP);
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes, false);
    }
}
