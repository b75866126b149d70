/*
 * Reads the object found under answer, then operation_data, copies the optional extended_check
 * flag and description, then builds one TransactionData per entry of its transactions array. An
 * entry without a transaction_id aborts the whole parse. Entries without transaction_data or
 * usable data are skipped, and at least one entry must survive. Each kept transaction is marked
 * Online and gets a data type derived from its text and binary URL.
 */
package tech.brisavik.sdk.v5;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RenderType;

/**
 * Turns the server answer into PCOperation, or returns null on any failure; every failure,
 * thrown here or by the JSON library, is logged in the catch block and never reaches the caller.
 */
public class OperationParser {
    public static PCOperation parseOperation(String operationJson) {

        try {
            if (null == operationJson || operationJson.isEmpty())
                throw new RuntimeException("The source operation json is null or empty");

            String[] path = {"answer", "operation_data"};
            JSONObject operationObject = SdkUtils.extractJsonObject(operationJson, path);

            PCSDKLogger.info("PCOperationsManager", "extracted operation json = " + operationObject.toString());

            PCOperation result = new PCOperation();
            // getBoolean throws for a value JSONObject cannot read as a boolean, and the parse
            // then ends with null.
            if(operationObject.has("extended_check"))
                result.online = operationObject.getBoolean("extended_check");

            // When description is present, both text and text_render_type are required, and the
            // render type must match a RenderType constant name exactly. Otherwise getString or
            // valueOf throws and the whole operation is dropped.
            if (operationObject.has("description")) {
                JSONObject descrObject = operationObject.getJSONObject("description");
                String text = descrObject.getString("text");
                RenderType textType = RenderType.valueOf(descrObject.getString("text_render_type"));

                result.descriptionText = text;
                result.descriptionRenderType = textType;
            }

            if (!operationObject.has("transactions")) {
                throw new RuntimeException("No transactions passed in operation data");
            }
            JSONArray txArray = operationObject.getJSONArray("transactions");
            if (0 == txArray.length()) {
                throw new RuntimeException("Operation data contains empty transaction set");
            }

            result.transactions = new ArrayList<>(txArray.length());
            for (int i = 0; i < txArray.length(); i++) {
                JSONObject txObject = txArray.getJSONObject(i);

                TransactionData tx = new TransactionData();
                // A missing or JSON-null transaction_id is fatal for the whole operation, not just
                // for this entry.
                if (txObject.has("transaction_id") && !txObject.isNull("transaction_id"))
                    tx.transactionId = txObject.getString("transaction_id");
                else {
                    throw new RuntimeException("Missing transaction id in transaction at position " + i);
                }
                // The snippet render type defaults to raw only when snippet text exists; without
                // text, both snippet fields keep their defaults.
                if (txObject.has("snippet") && !txObject.isNull("snippet")) {
                    JSONObject snippetObject = txObject.getJSONObject("snippet");
                    if (snippetObject.has("text") && !snippetObject.isNull("text")) {
                        tx.snippet = snippetObject.getString("text");
                        if (snippetObject.has("text_render_type") && !snippetObject.isNull("text_render_type"))
                            tx.primaryInfo = RenderType.valueOf(snippetObject.getString("text_render_type"));
                        else
                            tx.primaryInfo = RenderType.raw;
                    }
                }

                if (txObject.has("transaction_data") && !txObject.isNull("transaction_data")) {
                    JSONObject dataObject = txObject.getJSONObject("transaction_data");

                    if (dataObject.has("binary_data_url") && !dataObject.isNull("binary_data_url"))
                        tx.fallbackData = dataObject.getString("binary_data_url");
                    if (dataObject.has("text") && !dataObject.isNull("text"))
                        tx.confirmationData = dataObject.getString("text");
                    if (dataObject.has("text_render_type") && !dataObject.isNull("text_render_type"))
                        tx.secondaryInfo = RenderType.valueOf(dataObject.getString("text_render_type"));
                    else
                        tx.secondaryInfo = RenderType.raw;

                    // Used only for the null test: an entry is kept when it has text, a binary
                    // URL, or both. With text null and binary_data_url set the entry is kept; with
                    // both null it is dropped without a log line.
                    String data = tx.confirmationData != null ? tx.confirmationData : tx.fallbackData;
                    if (data != null) {
                        // getStringBodyType receives both raw values, not the chosen data string.
                        tx.dataType = SdkUtils.getStringBodyType(tx.fallbackData, tx.confirmationData);

                        tx.mode = TransactionData.ConnectionMode.Online;

                        result.transactions.add(tx);
                    }
                } else {
                    PCSDKLogger.error("PCOperationsManager", "Missing transaction data in transaction at position " + i);
                }
            }

            // Example: of three entries, one lacks transaction_data and one has neither text nor
            // URL, which leaves one transaction and the parse succeeds. If every entry is dropped,
            // this throws and the method returns null.
            if (result.transactions.size() == 0)
                throw new RuntimeException("Operation does not contain any valid transaction");

            // app_extra is optional; an explicit JSON null leaves extraInfo unset.
            if(operationObject.has("app_extra") && !operationObject.isNull("app_extra")) {
                result.extraInfo = operationObject.getString("app_extra");
            }

            return result;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCOperationsManager", "Exception caught while importing the operation", e);
            return null;
        }
    }
}
