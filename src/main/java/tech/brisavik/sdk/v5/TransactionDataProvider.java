/*
 * Supplies the bytes to be signed for one transaction as pieces pulled through SigningContext: the
 * caller repeats getData while hasMoreData is true. The first piece starts with a transaction-data
 * TLV whose declared length covers the confirmation text, the attached file and any decline
 * reason. Files over 2097152 bytes are then sent in separate chunks of at most that size, read
 * from a FileInputStream kept open between calls. The last piece carries the rest of the data,
 * then decline bytes, a snippet TLV, the user id TLV, a fingerprint TLV and the time TLV, each
 * only when present, after which finished is set.
 */
package tech.brisavik.sdk.v5;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.SigningContext;

class TransactionDataProvider extends SigningContext {
    // input data
    PcUser user;
    /**
     * user and transaction must be set before the first getData call; otherwise that call ends the
     * stream with null.
     */
    TransactionData transaction;
    /**
     * Divided by the user's sign code window to form the time TLV value.
     */
    long time;

    // intermediate state of provider
    FileInputStream inputStream;
    /**
     * When set, its UTF-8 bytes are counted in the text TLV's declared length and appended raw in
     * the last piece.
     */
    String declineReason;
    /**
     * Once set, later calls skip the text TLV and go straight to the binary data.
     */
    boolean textProvided = false;
    /**
     * True once the file is exhausted, absent, or failed to read.
     */
    boolean binaryDone = false;
    /**
     * Ends the stream; hasMoreData returns its negation.
     */
    boolean finished = false;

    public TransactionDataProvider() {}

    @Override
    public boolean hasMoreData() {
        return !finished;
    }

    @Override
    public byte[] getData() {
        final String LOG_TAG = "PCTransactionDataProvider";
        // Missing inputs end the stream at once, so a caller looping on hasMoreData stops.
        if ((user == null) || (transaction == null)) {
            PCSDKLogger.error(LOG_TAG, "No user or transaction available");
            finished = true;
            return null;
        }
        if (finished) {
            PCSDKLogger.warn(LOG_TAG, "Nothing to provide anymore");
            return null;
        }

        byte[] text = null;
        if (!textProvided) {
            PCSDKLogger.verbose(LOG_TAG, "Starting to provide transaction data");
            byte[] confirmationData = new byte[0];
            int textlen = 0;
            if (transaction.confirmationData != null) {
                try {
                    confirmationData = transaction.confirmationData.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    confirmationData = transaction.confirmationData.getBytes();
                }
                textlen += confirmationData.length;
                PCSDKLogger.verbose(LOG_TAG, "Transaction text of " + textlen + " bytes will be provided");
            }
            boolean hasBinary = false;
            if (transaction.binaryFile != null) {
                long binaryLength = transaction.binaryFile.length();
                textlen += binaryLength;
                // Only files strictly larger than one chunk are sent apart from the text; a file
                // of exactly 2097152 bytes still travels in one piece with it.
                hasBinary = binaryLength > 2097152L;
                PCSDKLogger.verbose(LOG_TAG, "Binary data of size " + binaryLength + " bytes is to be provided");
            }

            byte[] declineData = null;
            if (declineReason != null) {
                try {
                    declineData = declineReason.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    declineData = declineReason.getBytes();
                }
                textlen += declineData.length;
                PCSDKLogger.verbose(LOG_TAG, "Decline reason of " + declineData.length + " bytes will be provided");
            }

            // The declared length is the sum of all three parts, even though the binary and
            // decline bytes come later. For example, 10 bytes of text, a 3000000-byte file and a
            // 5-byte reason declare 3000015.
            text = TlvEncoder.buildTransactionData(textlen, confirmationData);
            textProvided = true;

            // With a large file, the first call returns this TLV alone and each later call returns
            // one chunk.
            if (hasBinary) {
                PCSDKLogger.debug(LOG_TAG, "Provided first part of TLV for transaction data (" + text.length + " bytes)");
                return text;
            }
        }

        byte[] binary = null;
        if (!binaryDone) {
            if (transaction.binaryFile != null) {
                PCSDKLogger.verbose(LOG_TAG, "Providing binary data");
                try {
                    boolean isFirstChunk = false;
                    if (inputStream == null) {
                        PCSDKLogger.verbose(LOG_TAG, "File with binary data is not opened yet, opening a new one");
                        inputStream = new FileInputStream(transaction.binaryFile);
                        isFirstChunk = true;
                    } else {
                        PCSDKLogger.verbose(LOG_TAG, "Continue to read opened file with binary data");
                    }
                    // binary stays null if reading the chunk fails
                    byte[] chunk = new byte[2097152];
                    // A read may return fewer bytes than requested; the chunk is then trimmed to
                    // numRead so no zero padding is sent.
                    int numRead = inputStream.read(chunk, 0,
                            2097152);
                    PCSDKLogger.verbose(LOG_TAG, numRead + " bytes read from " + transaction.binaryFile.getAbsolutePath());
                    if (numRead != 2097152) {
                        chunk = Arrays.copyOfRange(chunk, 0, numRead);
                    }
                    binary = chunk;

                    // available() returning 0 is taken as end of file. Trace with a 5242880-byte
                    // file: call one returns the text, calls two and three return 2097152-byte
                    // chunks, call four returns the remaining 1048576 bytes alone, and call five
                    // returns the trailer.
                    if ((numRead == 0) || (inputStream.available() == 0)) {
                        PCSDKLogger.verbose(LOG_TAG, "Finished to read binary data from file");
                        inputStream.close();
                        binaryDone = true;
                        // A file read whole on the first chunk falls through, so the text, the
                        // whole file and the trailer form one piece.
                        if (isFirstChunk) {
                            PCSDKLogger.verbose(LOG_TAG, "Full attachment was read at once");
                        } else {
                            PCSDKLogger.debug(LOG_TAG, "Provided " + binary.length + " bytes of binary data");
                            return binary;
                        }
                    } else {
                        binaryDone = false;
                        PCSDKLogger.debug(LOG_TAG, "Provided " + binary.length + " bytes of binary data");
                        return binary;
                    }
                } catch (Exception err) {
                    PCSDKLogger.errorWithThrowable(LOG_TAG, "Caught exception while retrieving next chunk of data", err);
                    // A failed read ends the binary part, and the trailer is still built on this
                    // same call.
                    binaryDone = true;
                }
            } else {
                binaryDone = true;
            }
        }

        PCSDKLogger.verbose(LOG_TAG, "Text and binary data have been provided");

        byte[] decline = null;
        if (declineReason != null) {
            try {
                decline = declineReason.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                decline = declineReason.getBytes();
            }
        }

        byte[] snippet = null;
        if (transaction.getSnippetBytes() != null) {
            snippet = TlvEncoder.encodeSnippetData(transaction.getSnippetBytes());
        }

        // The user id bytes use the platform default charset, while the text parts above are
        // encoded as UTF-8.
        byte[] userTlv = TlvEncoder.encodeUserId(this.user.userId.getBytes());

        String deviceFingerprint = null;
        // The fingerprint TLV is added only when the user's flag is set and the fingerprint is
        // non-empty.
        if (this.user.isFlagWithFingerPrint()) deviceFingerprint = PCUsersManager.deviceFingerprint();
        byte[] tlvFingerprint = null;
        if ((deviceFingerprint != null) && !deviceFingerprint.isEmpty()) {
            tlvFingerprint = TlvEncoder.encodeFingerPrint(deviceFingerprint.getBytes());
        }

        long timeWindow = this.user.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_SIGN);
        // time is divided by the sign code window. For example, 120000 with a window of 30000
        // gives 4. A window of 0 throws ArithmeticException.
        byte[] timeStamp = ByteUtils.longToBytes(this.time / timeWindow);
        byte[] timeTLV = TlvEncoder.encodeTimestamp(timeStamp);


        int totalLen = userTlv.length + timeTLV.length;
        if (text != null) totalLen += text.length;
        if (binary != null) totalLen += binary.length;
        if (decline != null) totalLen += decline.length;
        if (snippet != null) totalLen += snippet.length;

        // totalLen leaves out the fingerprint, so its length is added here when present.
        byte[] result = new byte[(tlvFingerprint == null) ? totalLen : totalLen + tlvFingerprint.length];
        int position = 0;
        // Order of the piece: text TLV, binary data, decline bytes, snippet TLV, user id TLV,
        // fingerprint TLV, then the time TLV, which always ends the last piece.
        if (text != null) {
            System.arraycopy(text, 0, result, position, text.length);
            position += text.length;
            PCSDKLogger.verbose(LOG_TAG, "Added text TLV: " + text.length + " bytes");
        }
        if (binary != null) {
            System.arraycopy(binary, 0, result, position, binary.length);
            position += binary.length;
            PCSDKLogger.verbose(LOG_TAG, "Added binary data: " + binary.length + " bytes");
        }
        if (decline != null) {
            System.arraycopy(decline, 0, result, position, decline.length);
            position += decline.length;
            PCSDKLogger.verbose(LOG_TAG, "Added decline reason: " + decline.length + " bytes");
        }
        if (snippet != null) {
            System.arraycopy(snippet, 0, result, position, snippet.length);
            position += snippet.length;
            PCSDKLogger.verbose(LOG_TAG, "Added snippet TLV: " + snippet.length + " bytes");
        }
        System.arraycopy(userTlv, 0, result, position,userTlv.length);
        position += userTlv.length;
        PCSDKLogger.verbose(LOG_TAG, "Added userId TLV: " + userTlv.length + " bytes");
        if (tlvFingerprint != null) {
            System.arraycopy(tlvFingerprint, 0, result, position, tlvFingerprint.length);
            position += tlvFingerprint.length;
            PCSDKLogger.verbose(LOG_TAG, "Added fingerprint TLV: " + tlvFingerprint.length + " bytes");
        }
        System.arraycopy(timeTLV, 0,result, position,timeTLV.length);
        PCSDKLogger.verbose(LOG_TAG, "Added t TLV: " + timeTLV.length + " bytes");

        // finished is set only here or on missing inputs, so the stream ends with this assembled
        // array unless the inputs were missing.
        finished = true;
        return result;
    }
}
