package tech.brisavik.sdk.v5;

import unnamed.RenderType;

/**
 * Parses a transaction's text QR code into offline TransactionData: line 0 the code 203, then the
 * system id, the user id, the transaction id, the confirm code length, the snippet, and the
 * transaction text (the rest); returns null when a line is missing.
 */
class QrTransactionParser implements TransactionParser {
    @Override
    public TransactionData parse(String rawData) {
        // CRLF becomes LF first. The limit of 7 keeps later newlines in the last piece, so the
        // transaction text may span lines.
        String[] lines = rawData.replaceAll("\r\n", "\n").split("\n", 7);
        // A non-numeric first line parses as 0 and fails this check.
        if (lines.length < 7 || SdkUtils.parseIntSafe(lines[0]) != TimeSyncHelper.TRANSACTION_REQUEST_CODE) {
            PCSDKLogger.error("PCTransactionImportFromQR", "Not a transaction QR code");
            return null;
        }
        TransactionData data = new TransactionData();
        data.mode = TransactionData.ConnectionMode.Offline;
        data.accountId = lines[1].trim();
        data.label = lines[2].trim();
        data.transactionId = lines[3].trim();
        data.sequence = SdkUtils.parseIntSafe(lines[4].trim());
        // An empty snippet line leaves snippet and primaryInfo at their defaults.
        if (!lines[5].trim().isEmpty()) {
            data.snippet = lines[5].trim();
            data.primaryInfo = RenderType.raw;
        }
        // This line is not trimmed, so the text keeps its spacing exactly.
        data.confirmationData = lines[6];
        data.secondaryInfo = RenderType.raw;
        data.dataType = TransactionData.DataType.Text;
        return data;
    }
}
