/*
 * Turns a version 1 JSON transaction answer into a TransactionData marked Online. It reads the
 * code length at the top level and then inside the transaction_data object, and takes the text,
 * extended check flag and base64 binary data from that object. Once the fields are filled it
 * derives the data type. An empty input, a malformed input, or any exception while parsing gives
 * null.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

import unnamed.RenderType;

class TransactionApiV1Parser implements TransactionParser {
    @Override
    public TransactionData parse(String rawTransaction) {

        // A null or empty input returns null before any JSON parsing happens.
        if (rawTransaction == null || rawTransaction.isEmpty()) {
            PCSDKLogger.error("PCTransactionImportFromAPIv1Answer", "No value passed");
            return null;
        }

        try {
            TransactionData data = new TransactionData();
            data.mode = TransactionData.ConnectionMode.Online;

            JSONObject answer = new JSONObject(rawTransaction);
            PCSDKLogger.info("PCTransactionImportFromAPIv1Answer", "getTransactionData::result = " + answer);

            if (answer.has("confirm_code_length") && !answer.isNull("confirm_code_length")) {
                data.sequence = SdkUtils.parseIntSafe(
                        answer.getString("confirm_code_length"));
            }

            if (answer.has("transaction_data") && !answer.isNull("transaction_data")) {
                JSONObject rawData = answer.getJSONObject("transaction_data");
                PCSDKLogger.info("PCTransactionImportFromAPIv1Answer", "getTransactionData::transaction:: = " + data);
                // The nested confirm_code_length replaces the top-level one. If the top level
                // holds "6" and the nested object holds "8", sequence ends up parsed from "8".
                if (rawData.has("confirm_code_length") && !rawData.isNull("confirm_code_length")) {
                    data.sequence = SdkUtils.parseIntSafe(
                            rawData.getString("confirm_code_length"));
                }
                if (rawData.has("extended_check") && !rawData.isNull("extended_check")) {
                    data.finished = SdkUtils.parseBoolean(rawData.getString("extended_check"));
                }
                if (rawData.has("transaction_text") && !rawData.isNull("transaction_text")) {
                    String confirmationData = rawData.getString("transaction_text");
                    // An empty transaction_text leaves both confirmationData and secondaryInfo
                    // unset. A non-empty one is always tagged as raw.
                    if (!confirmationData.isEmpty()) {
                        data.confirmationData = confirmationData;
                        data.secondaryInfo = RenderType.raw;
                    }
                }
                if (rawData.has("binary_data") && !rawData.isNull("binary_data")) {
                    String binaryData = rawData.getString("binary_data");
                    if (!binaryData.isEmpty()) {
                        // Invalid base64 makes Base64.decode throw, which reaches the outer catch
                        // and makes the whole parse return null.
                        data.appendBinaryData(Base64.decode(binaryData, Base64.DEFAULT));
                    }
                }
            }
            // This must run after every field is filled, because it classifies the result from
            // binaryFile and confirmationData.
            data.dataType = SdkUtils.getFileBodyType(data.binaryFile, data.confirmationData);
            return data;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCTransactionImportFromAPIv1Answer", "Caught exception while parsing transaction", e);
            return null;
        }
    }
}
