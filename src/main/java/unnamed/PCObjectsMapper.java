/*
 * Turns SDK confirmation, decline, transaction and user objects into org.json JSONObjects with
 * fixed key names. Each static method builds a new object and returns it. If a JSONException
 * occurs, the method logs it with the input's string form and returns the object filled up to that
 * point. Several keys differ from their getter names, such as userId, which comes from getLabel in
 * transactions.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.Confirmation;
import tech.brisavik.sdk.v5.Decline;
import tech.brisavik.sdk.v5.PcUser;
import tech.brisavik.sdk.v5.TransactionData;

public class PCObjectsMapper {
    private static final String LOG_TAG = "PCObjectsMapper";

    /**
     * Converts a {@link Confirmation} confirmation to JSON
     * @param confirmation object to convert
     * @return conversion result
     */
    static JSONObject toConfirmationJson(Confirmation confirmation) {
        // The object is created before the try so it can still be returned when a put fails. Since
        // every key is a non-null literal, Android's put throws only for NaN or infinite numbers.
        JSONObject json = new JSONObject();

        try {
            json.put("confirmationCode", confirmation.getConfirmCode());
            json.put("shortConfirmationCode", confirmation.getDecimalCode());
            json.put("signature", confirmation.getSignature());
            json.put("timestamp", confirmation.getTimestamp());
        } catch (JSONException ex) {
            // The method does not rethrow after logging; it returns the partly filled object.
            Log.e(LOG_TAG, "Failed to map " + confirmation + " to JSON", ex);
        }

        return json;
    }

    /**
     * Converts a {@link Decline} decline to JSON
     * @param decline object to convert
     * @return conversion result
     */
    static JSONObject toDeclineJson(Decline decline) {
        JSONObject json = new JSONObject();

        try {
            json.put("declineCode", decline.getCode());
            json.put("shortDeclineCode", decline.getDecimalCode());
            json.put("declineReason", decline.getReason());
            json.put("timestamp", decline.getTimestamp());
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Failed to map " + decline + " to JSON", ex);
        }

        return json;
    }

    /**
     * Converts a {@link TransactionData} transaction to JSON
     * @param transaction object to convert
     * @return conversion result
     */
    static JSONObject toTransactionJson(TransactionData transaction) {
        JSONObject json = new JSONObject();

        try {
            json.put("transactionId", transaction.getTransactionId());
            // The label is written as userId, the account id as systemId and the sequence as
            // confirmationCodeLength. Renaming a key changes the output format consumers read.
            json.put("userId", transaction.getLabel());
            json.put("systemId", transaction.getAccountId());
            // Enum names are written as strings. If getType() or getMode() returns null, name()
            // throws a NullPointerException, which escapes the JSONException catch.
            json.put("transactionType", transaction.getType().name());
            json.put("confirmationType", transaction.getMode().name());
            json.put("hasBinaryData", transaction.hasData());
            json.put("confirmationCodeLength", transaction.getSequence());

            // transactionContent is added only when confirmation data exists, so consumers must
            // treat that key as optional. Inside it, getSecondaryInfo() must be non-null.
            if (transaction.getConfirmationData() != null) {
                JSONObject transactionContent = new JSONObject();

                transactionContent.put("text", transaction.getConfirmationData());
                transactionContent.put("renderType", transaction.getSecondaryInfo().name());

                json.put("transactionContent", transactionContent);
            }

            // Snippet content follows the same rule and pairs the snippet text with the primary
            // info's render type.
            if (transaction.getSnippet() != null) {
                JSONObject snippetContent = new JSONObject();

                snippetContent.put("text", transaction.getSnippet());
                snippetContent.put("renderType", transaction.getPrimaryInfo().name());

                json.put("snippetContent", snippetContent);
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Failed to map " + transaction + " to JSON", ex);
        }

        return json;
    }

    /**
     * Converts a {@link PcUser} system info to JSON
     * @param systemInfo object to convert
     * @return conversion result
     */
    static JSONObject toSystemInfoJson(PcUser systemInfo) {
        JSONObject json = new JSONObject();

        try {
            // When a getter returns null, put removes the key instead of storing a JSON null, so
            // an absent value shows up as a missing key.
            json.put("userId", systemInfo.getUserId());
            json.put("systemId", systemInfo.getSystemId());
            json.put("name", systemInfo.getName());
            json.put("passwordPolicy", systemInfo.getTypeCode());
            json.put("externalUrl", systemInfo.getContactId());
            json.put("publicKey", systemInfo.getPublicKey());
            json.put("systemName", systemInfo.getSystemName());
            json.put("registeredPushToken", systemInfo.getPushToken());
            json.put("apiVersion", systemInfo.getApiVersion());
            // If getExpiryDate() returns null, a NullPointerException leaves the method, so no
            // object is returned.
            json.put("expirationTimestamp", systemInfo.getExpiryDate().getTime());

            // The flags go into a nested object attached under flags. Their key names differ from
            // the getters, for example isCollectSIMInfo for isFlagCollectSimInfo.
            JSONObject flags = new JSONObject();
            flags.put("isCollectDeviceInfo", systemInfo.isFlagCollectDeviceInfo());
            flags.put("isCollectEvents", systemInfo.isFlagCollectEvents());
            flags.put("isCollectLocation", systemInfo.isFlagCollectLocation());
            flags.put("isCollectSIMInfo", systemInfo.isFlagCollectSimInfo());
            flags.put("isDenyRenewPubKey", systemInfo.isFlagDenyRenewPublicKey());
            flags.put("isDenyStoreWithOSProtection", systemInfo.isFlagDenyStoreWithOsProtection());
            flags.put("isRemoteUpdateEnabled", systemInfo.isFlagRemoteUpdateEnabled());
            flags.put("isAutosignEnabled", systemInfo.isFlagAutoSignEnabled());
            flags.put("isScoringEnabled", systemInfo.isFlagScoringEnabled());
            flags.put("isWithFingerPrint", systemInfo.isFlagWithFingerPrint());

            json.put("flags", flags);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Failed to map " + systemInfo + " to JSON", ex);
        }

        return json;
    }
}
