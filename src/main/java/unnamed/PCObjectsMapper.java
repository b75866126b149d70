package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.m;
import tech.brisavik.sdk.v5.m1;
import tech.brisavik.sdk.v5.o;
import tech.brisavik.sdk.v5.z0;

/**
 * Maps SDK objects to JSON; a JSONException is logged and the partially filled object is still
 * returned.
 */
public class PCObjectsMapper {
    private static final String LOG_TAG = "PCObjectsMapper";

    /**
     * Converts a {@link m} confirmation to JSON
     * @param confirmation object to convert
     * @return conversion result
     */
    static JSONObject toConfirmationJson(m confirmation) {
        JSONObject json = new JSONObject();

        // Keys put before a failing put stay in the returned JSON.
        try {
            json.put("confirmationCode", confirmation.a());
            json.put("shortConfirmationCode", confirmation.b());
            json.put("signature", confirmation.c());
            json.put("timestamp", confirmation.d());
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Failed to map " + confirmation + " to JSON", ex);
        }

        return json;
    }

    /**
     * Converts a {@link o} decline to JSON
     * @param decline object to convert
     * @return conversion result
     */
    static JSONObject toDeclineJson(o decline) {
        JSONObject json = new JSONObject();

        try {
            json.put("declineCode", decline.a());
            json.put("shortDeclineCode", decline.c());
            json.put("declineReason", decline.b());
            json.put("timestamp", decline.d());
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Failed to map " + decline + " to JSON", ex);
        }

        return json;
    }

    /**
     * Converts a {@link z0} transaction to JSON
     * @param transaction object to convert
     * @return conversion result
     */
    static JSONObject toTransactionJson(z0 transaction) {
        JSONObject json = new JSONObject();

        try {
            json.put("transactionId", transaction.m());
            json.put("userId", transaction.q());
            json.put("systemId", transaction.k());
            // Calls name() on the enums, so a null transaction or confirmation type throws
            // NullPointerException rather than JSONException.
            json.put("transactionType", transaction.o().name());
            json.put("confirmationType", transaction.p().name());
            json.put("hasBinaryData", transaction.r());
            json.put("confirmationCodeLength", transaction.f());

            // Content is optional; the nested object is added only when text exists, and then its
            // render type must be non-null.
            if (transaction.n() != null) {
                JSONObject transactionContent = new JSONObject();

                transactionContent.put("text", transaction.n());
                transactionContent.put("renderType", transaction.l().name());

                json.put("transactionContent", transactionContent);
            }

            // Snippet follows the same rule as content: omitted entirely when its text is null.
            if (transaction.h() != null) {
                JSONObject snippetContent = new JSONObject();

                snippetContent.put("text", transaction.h());
                snippetContent.put("renderType", transaction.i().name());

                json.put("snippetContent", snippetContent);
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Failed to map " + transaction + " to JSON", ex);
        }

        return json;
    }

    /**
     * Converts a {@link m1} system info to JSON
     * @param systemInfo object to convert
     * @return conversion result
     */
    static JSONObject toSystemInfoJson(m1 systemInfo) {
        JSONObject json = new JSONObject();

        try {
            json.put("userId", systemInfo.P());
            json.put("systemId", systemInfo.N());
            json.put("name", systemInfo.G());
            json.put("passwordPolicy", systemInfo.I());
            json.put("externalUrl", systemInfo.H());
            json.put("publicKey", systemInfo.J());
            json.put("systemName", systemInfo.O());
            json.put("registeredPushToken", systemInfo.K());
            json.put("apiVersion", systemInfo.B());
            // Stored as epoch milliseconds; a null expiration date throws NullPointerException,
            // which the JSONException handler does not catch.
            json.put("expirationTimestamp", systemInfo.E().getTime());

            // All boolean flags are grouped under one nested "flags" object rather than placed at
            // top level.
            JSONObject flags = new JSONObject();
            flags.put("isCollectDeviceInfo", systemInfo.U());
            flags.put("isCollectEvents", systemInfo.V());
            flags.put("isCollectLocation", systemInfo.W());
            flags.put("isCollectSIMInfo", systemInfo.X());
            flags.put("isDenyRenewPubKey", systemInfo.Y());
            flags.put("isDenyStoreWithOSProtection", systemInfo.Z());
            flags.put("isRemoteUpdateEnabled", systemInfo.b0());
            flags.put("isAutosignEnabled", systemInfo.T());
            flags.put("isScoringEnabled", systemInfo.c0());
            flags.put("isWithFingerPrint", systemInfo.d0());

            json.put("flags", flags);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Failed to map " + systemInfo + " to JSON", ex);
        }

        return json;
    }
}
