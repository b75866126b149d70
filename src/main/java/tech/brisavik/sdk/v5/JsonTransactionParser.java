package tech.brisavik.sdk.v5;

import org.json.JSONObject;

/**
 * Parses a transaction's QR code in JSON (transaction_id, system_id, user_id and the fields of a
 * server answer's transaction_data) into offline TransactionData; returns null on any error.
 */
class JsonTransactionParser implements TransactionParser {
    @Override
    public TransactionData parse(String rawData) {
        try {
            JSONObject qr = new JSONObject(rawData);
            // Wraps the QR object as {"answer":{"transaction_data":...}} so the server-answer
            // parser can read it unchanged.
            JSONObject answer = new JSONObject().put("answer", new JSONObject().put("transaction_data", qr));
            TransactionData data = new TransactionApiV3Parser().parse(answer.toString());
            if (data != null) {
                // Overrides what the answer parser set. QR data is offline, and its ids come from
                // the QR's top-level keys, where a missing key gives null.
                data.mode = TransactionData.ConnectionMode.Offline;
                data.transactionId = SdkUtils.optNonNullString(qr, "transaction_id");
                data.accountId = SdkUtils.optNonNullString(qr, "system_id");
                data.label = SdkUtils.optNonNullString(qr, "user_id");
            }
            return data;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCTransactionImportFromQR", "Caught exception while parsing transaction", e);
            return null;
        }
    }
}
