/*
 * Turns a version 3 JSON transaction answer into a TransactionData marked Online. It first pulls
 * out an inner object through the keys answer and transaction_data. That object comes in one of
 * two layouts: one wraps the fields in a further transaction_data object, the other holds them
 * directly. Both layouts fill text and snippet with their render types, the check and autosign
 * flags, the transaction type, CMS attributes and extra app data. Only the wrapped layout carries
 * inline base64 binary data, and only the flat one carries a binary data URL. The data type is
 * derived last. Any uncaught failure returns null.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

import unnamed.RenderType;

class TransactionApiV3Parser implements TransactionParser {
    @Override
    public TransactionData parse(String rawTransaction) {

        if (rawTransaction == null || rawTransaction.isEmpty()) {
            return null;
        }

        try {
            TransactionData data = new TransactionData();
            data.mode = TransactionData.ConnectionMode.Online;

            JSONObject rawData = SdkUtils.extractJsonObject(rawTransaction, "answer", "transaction_data");
            PCSDKLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::result = " + rawData);
            // A code length at this level is overwritten if the wrapped transaction_data object
            // has its own.
            if (rawData.has("confirm_code_length") &&
                    !rawData.isNull("confirm_code_length")) {
                data.sequence = SdkUtils.parseIntSafe(
                        rawData.getString("confirm_code_length"));
            }
            // The presence of a non-null transaction_data key picks the wrapped layout; without it
            // the flat branch below reads the same object directly.
            if (rawData.has("transaction_data") && !rawData.isNull("transaction_data")) {
                JSONObject transactionData = rawData.getJSONObject("transaction_data");
                PCSDKLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::transaction:: = " + data);

                if (transactionData.has("confirm_code_length") && !transactionData.isNull("confirm_code_length")) {
                    data.sequence = SdkUtils.parseIntSafe(transactionData.getString("confirm_code_length"));
                }
                if (transactionData.has("extended_check") && !transactionData.isNull("extended_check")) {
                    data.finished = SdkUtils.parseBoolean(transactionData.getString("extended_check"));
                }
                if (transactionData.has("autosign_enabled") && !transactionData.isNull("autosign_enabled")) {
                    data.valid = SdkUtils.parseBoolean(transactionData.getString("autosign_enabled"));
                }
                if (transactionData.has("transaction_text") && !transactionData.isNull("transaction_text")) {
                    data.confirmationData = transactionData.getString("transaction_text");
                    if (transactionData.has("text_render_type") && !transactionData.isNull("text_render_type")) {
                        // In the wrapped layout, an unrecognised text render type is logged and
                        // falls back to raw instead of failing the parse.
                        try {
                            data.secondaryInfo = RenderType.valueOf(transactionData.getString("text_render_type"));
                        } catch (Exception e) {
                            PCSDKLogger.errorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of transaction text", e);
                            data.secondaryInfo = RenderType.raw;
                        }
                    } else {
                        // Text without a render type is treated as raw. The snippet below follows
                        // the same rule.
                        data.secondaryInfo = RenderType.raw;
                    }
                }
                if (transactionData.has("snippet_text") && !transactionData.isNull("snippet_text")) {
                    data.snippet = transactionData.getString("snippet_text");
                    if (transactionData.has("snippet_render_type") && !transactionData.isNull("snippet_render_type")) {
                        try {
                            data.primaryInfo = RenderType.valueOf(transactionData.getString("snippet_render_type"));
                        } catch (Exception e) {
                            PCSDKLogger.errorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of snippet", e);
                            data.primaryInfo = RenderType.raw;
                        }
                    } else {
                        data.primaryInfo = RenderType.raw;
                    }
                }

                if (transactionData.has("binary_data") && !transactionData.isNull("binary_data")) {
                    String binaryData = transactionData.getString("binary_data");
                    if (!binaryData.isEmpty()) {
                        // Invalid base64 here throws to the outer catch, so the parse returns
                        // null.
                        data.appendBinaryData(Base64.decode(binaryData, Base64.DEFAULT));
                    }
                }
                if (transactionData.has("type") && !transactionData.isNull("type")) {
                    // This valueOf has no local catch. An unknown type name throws
                    // IllegalArgumentException to the outer catch, and the whole parse returns
                    // null.
                    data.type = TransactionData.TransactionType.valueOf(transactionData.getString("type"));
                }
                if (transactionData.has("cms_authenticated_attributes") &&
                        !transactionData.isNull("cms_authenticated_attributes")) {
                    // The CMS attributes are kept as the decoded bytes, not as the base64 string.
                    data.rawData = Base64.decode(transactionData.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }
                if (transactionData.has("app_extra") && !transactionData.isNull("app_extra")) {
                    data.extraInfo = transactionData.getString("app_extra");
                }
            } else {
                // The flat layout reads its text from the key text, where the wrapped layout uses
                // transaction_text.
                if (rawData.has("text") && !rawData.isNull("text")) {
                    data.confirmationData = rawData.getString("text");
                    if (rawData.has("text_render_type") && !rawData.isNull("text_render_type")) {
                        // This valueOf has no local catch, so an unknown render type here makes
                        // the whole parse return null.
                        data.secondaryInfo = RenderType.valueOf(rawData.getString("text_render_type"));
                    } else {
                        data.secondaryInfo = RenderType.raw;
                    }
                }
                if (rawData.has("snippet_text") && !rawData.isNull("snippet_text")) {
                    data.snippet = rawData.getString("snippet_text");
                    if (rawData.has("snippet_render_type") && !rawData.isNull("snippet_render_type")) {
                        data.primaryInfo = RenderType.valueOf(rawData.getString("snippet_render_type"));
                    } else {
                        data.primaryInfo = RenderType.raw;
                    }
                }

                // Instead of inline binary data, the flat layout carries a URL, stored in
                // fallbackData.
                if (rawData.has("binary_data_url") && !rawData.isNull("binary_data_url")) {
                    data.fallbackData = rawData.getString("binary_data_url");
                }
                if (rawData.has("extended_check") && !rawData.isNull("extended_check")) {
                    data.finished = SdkUtils.parseBoolean(rawData.getString("extended_check"));
                }
                if (rawData.has("autosign_enabled") && !rawData.isNull("autosign_enabled")) {
                    data.valid = SdkUtils.parseBoolean(rawData.getString("autosign_enabled"));
                }
                if (rawData.has("type") && !rawData.isNull("type")) {
                    try {
                        // In the flat layout, an unknown type name becomes UNDEFINED with a
                        // warning, and parsing continues.
                        data.type = TransactionData.TransactionType.valueOf(rawData.getString("type"));
                    } catch (Exception e) {
                        data.type = TransactionData.TransactionType.UNDEFINED;
                        PCSDKLogger.warnWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown transaction type", e);
                    }
                }
                if (rawData.has("cms_authenticated_attributes") &&
                        !rawData.isNull("cms_authenticated_attributes")) {
                    data.rawData = Base64.decode(rawData.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }
                if (rawData.has("app_extra") && !rawData.isNull("app_extra")) {
                    data.extraInfo = rawData.getString("app_extra");
                }
            }
            // The classification uses fallbackData and confirmationData. The wrapped branch never
            // sets fallbackData, so there only the text is available to it.
            data.dataType = SdkUtils.getStringBodyType(data.fallbackData, data.confirmationData);
            return data;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCTransactionImportFromAPIv3Answer", "Caught exception while parsing transaction", e);
            return null;
        }
    }
}
