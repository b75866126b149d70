package tech.brisavik.sdk.v5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import unnamed.BinarySigningContext;
import unnamed.SigningContext;
import unnamed.RenderType;

/**
 * The class representing a transaction to be confirmed
 */
public class TransactionData implements Serializable {

    /**
     * Type of the represented transaction
     */
    public enum TransactionType {
        /**
         * Type of the transaction is not defined
         */
        UNDEFINED,

        /**
         * Login request.
         */
        LOGIN,

        /**
         * Payment request.
         */
        PAYMENT,

        /**
         * Document signing request.
         */
        SIGN_DOCUMENT,

        /**
         * Operation request.
         */
        OPERATION,

        /**
         * Certificate Signing Request (CSR) signing.
         * {@link TransactionData#getDataStream(PcUser, long)} provides the contents of the binary file in this case.
         */
        CSR,

        /**
         * CMS data.
         * {@link TransactionData#getDataStream(PcUser, long)} provides the raw data in this case.
         */
        CMS,

        /**
         * PDF document to be signed.
         * {@link TransactionData#getDataStream(PcUser, long)} provides the raw data in this case.
         */
        PDF,

        /**
         * Transaction to be checked with the back-end.
         */
        WITH_BACKEND_CHECK
    }

    /**
     * The transaction data connection modes.
     */
    public enum ConnectionMode{
        /**
         * The offline mode. Used when no mode is set.
         */
        Offline,

        /**
         * The online mode.
         */
        Online
    }

    /**
     * Current type of transaction data.
     */
    public enum DataType{
        /**
         * Textual transaction data.
         */
        Text,
        /**
         * Binary transaction data.
         */
        Binary,
        /**
         * Textual and binary transaction data.
         */
        Combined
    }

    int sequence;
    DataType dataType;
    TransactionType type = TransactionType.UNDEFINED;
    RenderType primaryInfo, secondaryInfo;
    File binaryFile;
    String transactionId, accountId, label, extraInfo, confirmationData, fallbackData, note;
    ConnectionMode mode;
    byte[] rawData;
    String snippet;
    boolean valid, finished;


    /**
     * Builds the same provider as a confirmation and only adds the decline reason, so both paths
     * carry the same transaction reference.
     */
    protected TransactionDataProvider getDataForDecline(String declineReason) {
        TransactionDataProvider provider = getDataForConfirmation();
        provider.declineReason = declineReason;
        return provider;
    }

    /**
     * Deletes the file with transaction binary data.
     */
    protected void deleteBinaryFile() {
        // The File reference is kept after deletion. Its length then reads as 0, so hasData()
        // depends on fallbackData alone.
        if (binaryFile!=null) PCSDKLogger.debug("PCTransaction", "File with binary data deleted: " + binaryFile.delete());
    }

    /**
     * Appends one chunk to the transaction's binary file, creating the file on the first call.
     * Chunks land in call order. Any failure is only logged, so the caller cannot tell a chunk was
     * lost.
     */
    protected void appendBinaryData(byte[] bytes) {
        try {
            if (binaryFile == null) {
                PCSDKLogger.debug("PCTransaction", "File with binary data does not exist yet, creating one...");
                // The file lives in the app cache dir and is named after the transaction ID, or
                // after a random UUID when there is no ID yet, e.g. "<transactionId>.tbd".
                binaryFile = new File(PCSDK.getInstance().getContext().getCacheDir(), (transactionId!=null ? transactionId : UUID.randomUUID().toString())+".tbd");
                // A leftover file with the same name is removed first, so the appends below never
                // extend stale content.
                if (binaryFile.exists()) {
                    PCSDKLogger.debug("PCTransaction", "Some previous file exists, deleting: "+binaryFile.delete());
                }
                if (!binaryFile.createNewFile()) {
                    throw new Exception("Cannot write to "+binaryFile.getAbsolutePath());
                }
            }
            PCSDKLogger.debug("PCTransaction", "Size of "+binaryFile.getAbsolutePath()+" before appending data: "+binaryFile.length());
            // Opened in append mode so each chunk goes after the previous ones.
            FileOutputStream fos = new FileOutputStream(binaryFile, true);
            fos.write(bytes);
            fos.close();
            PCSDKLogger.debug("PCTransaction", "Size of "+binaryFile.getAbsolutePath()+" after appending data: "+binaryFile.length());
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCTransaction", "An exception occurred while appending binary data", e);
         }
    }

    protected TransactionDataProvider getDataForConfirmation() {
        // Logs only the binary file size, not its contents.
        PCSDKLogger.info("Transaction", "getDataForConfirmation: " + confirmationData + ", snippet: " + snippet + ", binary: " + (binaryFile == null ? 0 : binaryFile.length()) + " bytes");
        TransactionDataProvider provider = new TransactionDataProvider();
        // The provider refers to this transaction rather than to copies of its fields.
        provider.transaction = this;
        return provider;
    }

    /**
     * Returns null for a null or empty snippet, never an empty array.
     */
    protected byte[] getSnippetBytes() {
        if (snippet!=null && !snippet.isEmpty()) {
            byte[] result = null;
            try {
                result = snippet.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                result = snippet.getBytes();
            }
            return result;
        }
        return null;
    }

    /**
     * Reads transaction binary data into memory.
     *
     * @return transaction binary data packed into a byte array, <b>null</b> if there is no binary file or it cannot be read.
     */
    @Deprecated
    public byte[] readBinaryData() {
        // Returns null both when no file exists and when reading fails.
        byte[] result = null;
        try {
            if (binaryFile == null || !binaryFile.exists()) {
                PCSDKLogger.warn("PCTransaction", "No binary data available. Was it downloaded from server?");
            } else {
                FileInputStream fis = new FileInputStream(binaryFile);
                // The whole file is loaded into one array sized from the file length.
                result = new byte[(int) binaryFile.length()];
                int read = fis.read(result);
                PCSDKLogger.debug("PCTransaction", "Read "+read+" bytes from file");
                fis.close();
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCTransaction", "Cannot access transaction binary data", e);
            result = null;
        }
        return result;
    }

    /**
     * Returns the transaction {@link ConnectionMode}.
     * @return the transaction data connection mode, {@link ConnectionMode#Offline} if none is set.
     */
    public ConnectionMode getMode(){
        // The default is stored in the field, so later reads return Offline without this check.
        if (mode == null) mode = ConnectionMode.Offline;
        return mode;
    }

    /**
     * Method returns a data stream ({@link SigningContext}) to be used for signing the transaction:
     * the raw data for PDF and CMS transactions, the contents of the binary file for CSR transactions
     * and a {@link TransactionDataProvider} for all other types.
     *
     * @return {@link SigningContext} object
     */
    public SigningContext getDataStream(PcUser user, long timestamp) {
        SigningContext result = null;
        // type starts as UNDEFINED, so a transaction whose type was never set takes the default
        // branch.
        switch (this.type) {
            case PDF:
            case CMS:
                // the first byte of the raw data is replaced with '1' (0x31, the SET OF tag that CMS
                // signs the authenticated attributes under) before signing
                rawData[0] = '1';
                // rawData must hold at least one byte for PDF and CMS transactions.
                result = new BinarySigningContext(rawData);
                break;
            case CSR:
                // readBinaryData() yields null when the file is missing or unreadable, and that
                // null is passed on as is.
                result = new BinarySigningContext(readBinaryData());
                break;
            default:
                // Every other type signs through a provider that carries the user and timestamp
                // given here.
                TransactionDataProvider provider = getDataForConfirmation();
                provider.user = user;
                provider.time = timestamp;
                result = provider;
        }
        return result;
    }

    /**
     * Returns message sequence
     * @return message sequence
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Returns transaction snippet
     * @return transaction snippet
     */
    public String getSnippet() {
        return snippet;
    }

    /**
     * Returns primary transaction info
     * @return primary transaction info
     */
    public RenderType getPrimaryInfo() {
        return primaryInfo;
    }

    /**
     * Returns the file with transaction binary data.
     * @see tech.brisavik.sdk.v5.TransactionData#getDataStream(PcUser, long)
     * @return {@link File} object with transaction binary data, null if no file has been created.
     */
    public File getBinaryFile() {
        return binaryFile;
    }

    /**
     * Returns account ID
     * @return account ID
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Returns transaction secondary info
     * @return transaction secondary info
     */
    public RenderType getSecondaryInfo() {
        return secondaryInfo;
    }

    /**
     * Returns transaction ID
     * @return transaction ID
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns transaction confirmation data
     * @return transaction confirmation data
     */
    public String getConfirmationData() {
        return confirmationData;
    }

    /**
     * Returns transaction type
     * @return transaction type
     */
    public TransactionType getType() {
        return type;
    }

    /**
     * Returns transaction label
     * @return transaction label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns flag indicating whether there is transaction data process-able or not
     * @return flag indicating whether there is transaction data process-able or not
     */
    public boolean hasData() {
        // True when the binary file has content or fallbackData is non-empty. The snippet and
        // rawData are not considered.
        return (binaryFile != null && binaryFile.length() > 0) || (fallbackData!=null && !fallbackData.isEmpty());
    }

    @Override
    public String toString() {
        // Shows only id, type and data type.
        return "PCTransaction{ id = "+this.transactionId+"; type = "+this.type+"; data type = "+this.dataType+"}";
    }
}
