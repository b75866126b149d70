/*
 * Builds binary request bodies as sequences of tag-length-value records. Each encode method wraps
 * one field with a fixed tag byte through wrapTlv and logs the result. Each build...Request method
 * joins such records in a fixed order, ending with the timestamp record. It joins them as hex text
 * through ByteUtils and converts the text back to bytes.
 */
package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;

/**
 * Operations for transaction data building and TLV encoding
 */

class TlvEncoder {

    /**
     * Logs the tag name, the record length including its 5-byte header, and the record as hex; a
     * null record is logged as an error.
     */
    private static void logTlv(String tag, byte[] data) {
        if (data != null) {
            PCSDKLogger.info("TLV", String.format("=== TLV for tag %s (%s): %s", tag, data.length, ByteUtils.toHex(data, true)));
        } else {
            PCSDKLogger.error("TLV", "byte array is null for " + tag);
        }
    }


    /**
     * A record is one tag byte, then the value length as a 4-byte big-endian int (ByteBuffer's
     * default order), then the value. For tag 0x12 and value abc this gives 12 00 00 00 03 61 62
     * 63. A null value gives null; an empty value gives only the 5-byte header.
     */
    private static byte[] wrapTlv(byte tag, byte[] bytes) {
        if (bytes == null) return null;
        byte[] res = new byte[bytes.length + 5];
        res[0] = tag;
        byte[] length = ByteBuffer.allocate(4).putInt(bytes.length).array();
        res[1] = length[0];
        res[2] = length[1];
        res[3] = length[2];
        res[4] = length[3];
        for (int i = 0; i < bytes.length; ++i)
            res[i + 5] = bytes[i];

        return res;
    }




    protected static byte[] buildTransactionData(int totalLength, byte[] text) {
        // Same layout as wrapTlv with fixed tag 0x11, but the 4 bytes hold the total length, not the
        // text length, so the receiver must know where the text ends.
        if (text == null) return null;
        byte[] ret = new byte[text.length+5];
        ret[0] = 0x11;
        byte[] lengthBytes = ByteBuffer.allocate(4).putInt(totalLength).array();
        ret[1] = lengthBytes[0];
        ret[2] = lengthBytes[1];
        ret[3] = lengthBytes[2];
        ret[4] = lengthBytes[3];
        // Empty text skips the copy and leaves only the header; for totalLength 300 and 10 text
        // bytes, the result is 15 bytes with length field 00 00 01 2C.
        if (text.length > 0)
            System.arraycopy(text, 0, ret, 5, text.length);
        logTlv("TransactionData", ret);
        return ret;
    }


    protected static byte[] buildTransactionIdRequest(String transactionId, long timestamp) {
        // getBytes uses the platform default charset, UTF-8 on Android, so a non-ASCII character
        // adds more than one byte to a record's length field.
        return ByteUtils.fromHex(ByteUtils.toHexString(encodeTransactionId(transactionId.getBytes()))
                + ByteUtils.toHexString(encodeTimestamp(ByteUtils.longToBytes(timestamp))));
    }

    protected static byte[] buildFingerprintRequest(PcUser user, String fingerprint, long timestamp) {
        // The field order is system id, user id, fingerprint, timestamp; a null id or a null
        // fingerprint throws NullPointerException.
        return ByteUtils.fromHex(ByteUtils.toHexString(encodeSystemId(user.getSystemId().getBytes()))
                + ByteUtils.toHexString(encodeUserId(user.getUserId().getBytes()))
                + ByteUtils.toHexString(encodeFingerPrint(fingerprint.getBytes()))
                + ByteUtils.toHexString(encodeTimestamp(ByteUtils.longToBytes(timestamp))));
    }

    protected static byte[] buildDeviceRequest(PcUser user, PushProvider provider, String deviceToken, long timestamp) {
        // A null provider falls back to the platform name of PushProvider.Firebase, which goes
        // into the DeviceType record ahead of the device token.
        String pushServiceName = (provider != null) ? provider.platformName : PushProvider.Firebase.platformName;
        return ByteUtils.fromHex(ByteUtils.toHexString(encodeSystemId(user.getSystemId().getBytes()))
                + ByteUtils.toHexString(encodeUserId(user.getUserId().getBytes()))
                + ByteUtils.toHexString(encodeDeviceType(pushServiceName.getBytes()))
                + ByteUtils.toHexString(encodeDeviceId(deviceToken.getBytes()))
                + ByteUtils.toHexString(encodeTimestamp(ByteUtils.longToBytes(timestamp))));
    }

    protected static byte[] encodeDeviceId(byte[] deviceId) {
        byte[] res = wrapTlv((byte) 0x18, deviceId);
        logTlv("DeviceId", res);
        return res;
    }

    protected static byte[] buildStatusRequest(PcUser user, String requestIds, long timestamp) {
        StringBuilder request = new StringBuilder();
        request.append(ByteUtils.toHexString(encodeUserId(user.getUserId().getBytes())));
        // Each comma-separated id becomes its own 0x19 record, with no trimming. For example,
        // r1,r2 gives the user id, two status records and the timestamp. A space after a comma
        // stays in the next id, and an empty string still gives one empty status record.
        String[] requestIdsArray = requestIds.split(",");
        for (int i = 0; i < requestIdsArray.length; i++) {
            request.append(ByteUtils.toHexString(encodeTransactionStatus(requestIdsArray[i].getBytes())));
        }
        request.append(ByteUtils.toHexString(encodeTimestamp(ByteUtils.longToBytes(timestamp))));
        return ByteUtils.fromHex(request.toString());
    }

    protected static byte[] encodeDeviceType(byte[] type) {
        byte[] res = wrapTlv((byte) 0x17, type);
        logTlv("DeviceType", res);
        return res;
    }

    protected static byte[] buildPublicKeyRequest(PcUser user, String publicKey, long timestamp) {
        return ByteUtils.fromHex(ByteUtils.toHexString(encodeSystemId(user.getSystemId().getBytes()))
                + ByteUtils.toHexString(encodeUserId(user.getUserId().getBytes()))
                + ByteUtils.toHexString(encodePublicKey(publicKey.getBytes()))
                + ByteUtils.toHexString(encodeTimestamp(ByteUtils.longToBytes(timestamp))));
    }


    protected static byte[] encodeFingerPrint(byte[] fingerprint) {
        byte[] res = wrapTlv((byte) 0x13, fingerprint);
        logTlv("FingerPrint", res);
        return res;
    }

    protected static byte[] encodePublicKey(byte[] publicKey) {
        byte[] res = wrapTlv((byte) 0x21, publicKey);
        logTlv("PublicKey", res);
        return res;
    }

    protected static byte[] encodeSystemId(byte[] systemId) {
        byte[] res = wrapTlv((byte) 0x16, systemId);
        logTlv("SystemId", res);
        return res;
    }

    protected static byte[] encodeTimestamp(byte[] timestamp) {
        byte[] res = wrapTlv((byte) 0x14, timestamp);
        logTlv("T", res);
        return res;
    }

    protected static byte[] encodeTransactionId(byte[] transactionId) {
        byte[] res = wrapTlv((byte) 0x15, transactionId);
        logTlv("TransactionId", res);
        return res;
    }

    protected static byte[] encodeSnippetData(byte[] snippetData) {
        byte[] res = wrapTlv((byte) 0x23, snippetData);
        logTlv("SnippetData", res);
        return res;
    }

    protected static byte[] encodeTransactionStatus(byte[] transactionStatus) {
        byte[] res = wrapTlv((byte) 0x19, transactionStatus);
        logTlv("TransactionStatus", res);
        return res;
    }

    protected static byte[] encodeUserId(byte[] userId) {
        byte[] res = wrapTlv((byte) 0x12, userId);
        logTlv("UserId", res);
        return res;
    }
}
