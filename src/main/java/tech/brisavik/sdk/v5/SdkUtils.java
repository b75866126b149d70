package tech.brisavik.sdk.v5;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Xml;

import org.json.JSONObject;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import unnamed.PCNetError;

/**
 * The SDK's helpers: request URLs and queries, JSON and XML reading, bytes and number parsing.
 */
final class SdkUtils {
    private static final String TAG = "PCSdkUtils";

    private SdkUtils() {
    }

    /** Joins a base URL and a path with exactly one slash. */
    static String appendPath(String base, String path) {
        // A null or empty path returns base as is, even with a trailing slash.
        if (path == null || path.isEmpty()) return base;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The URL of a user's request: the base URL, the given path, then the request's path. */
    static String buildUserUrl(String url, String path, ApiRequest request, PcUser user) {
        return appendPath(appendPath(url, path), request.buildPath());
    }

    /** The URL of a GET request: the base URL, then the request's path. */
    static String buildRequestUrl(String url, ApiRequest request) {
        return appendPath(url, request.buildPath());
    }

    static TransactionData.DataType getFileBodyType(File binary, String text) {
        // A file counts as binary only with content, and length() is 0 for a missing file.
        return bodyType(binary != null && binary.length() > 0, text);
    }

    static TransactionData.DataType getStringBodyType(String binaryUrl, String text) {
        return bodyType(binaryUrl != null && !binaryUrl.isEmpty(), text);
    }

    private static TransactionData.DataType bodyType(boolean binary, String text) {
        boolean hasText = text != null && !text.isEmpty();
        // Binary with text is Combined and binary alone is Binary. Without binary the type is
        // always Text, even with empty text.
        if (binary) return hasText ? TransactionData.DataType.Combined : TransactionData.DataType.Binary;
        return TransactionData.DataType.Text;
    }

    /** "?k=v&..." of the bundle's values, URL-encoded unless readable; "" for no values. */
    static String bundleToQuery(Bundle params, boolean readable) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                // String.valueOf turns a null value into "null".
                String value = String.valueOf(params.get(key));
                try {
                    // The readable form, as logParams uses it, leaves keys and values unencoded.
                    sb.append(sb.length() == 0 ? "?" : "&").append(readable ? key : URLEncoder.encode(key, "UTF-8"))
                            .append('=').append(readable ? value : URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform supports UTF-8, so this is not reached.
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }

    static void logParams(Bundle params) {
        PCSDKLogger.debug(TAG, "Request parameters: " + bundleToQuery(params, true));
    }

    static byte[] concatBytes(byte[] a, byte[] b) {
        // Neither array may be null.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    static XmlPullParser createXmlParser(String content) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content));
        return parser;
    }

    /** The object reached from the JSON text by the given keys in turn (the root for none). */
    static JSONObject extractJsonObject(String json, String... path) throws JSONException {
        JSONObject object = new JSONObject(json);
        for (String key : path) {
            // getJSONObject throws JSONException when a key is missing or its value is not an
            // object.
            object = object.getJSONObject(key);
        }
        return object;
    }

    static void forceTls12() {
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // The nulls select the default key managers, trust managers and random source.
            context.init(null, null, null);
            // Sets the default for every HttpsURLConnection made later in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            // On failure, the earlier default factory stays in place.
            PCSDKLogger.errorWithThrowable(TAG, "Cannot force TLS 1.2", e);
        }
    }

    /** The SDK keeps its own (not the older SDK's) preferences. */
    static boolean isLegacy() {
        return false;
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service counts as no network.
        return info != null && info.isConnected();
    }

    static long millisToSeconds(long millis) {
        // Truncates toward zero, so 1,999 ms gives 1 s and -1,500 ms gives -1 s.
        return millis / 1000;
    }

    static boolean optBoolean(JSONObject object, String key) {
        return object.optBoolean(key, false);
    }

    static int optInt(JSONObject object, String key) {
        return object.optInt(key, 0);
    }

    static int optIntOrMinusOne(JSONObject object, String key) {
        return object.optInt(key, -1);
    }

    /** The key's string, or null when the key is missing or null. */
    static String optNonNullString(JSONObject object, String key) {
        // isNull covers both a missing key and JSON null, so both give null.
        return object == null || object.isNull(key) ? null : object.optString(key, null);
    }

    static boolean parseBoolean(String value) {
        // Accepts "true" in any case, or "1", with spaces around. Everything else, null included,
        // is false.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    static int parseIntSafe(String value) {
        try {
            // Null, blank, non-numeric or out-of-range text gives 0, which cannot be told from a
            // real 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static long parseLongSafe(String value) {
        try {
            // Failure gives 0 here too, as in parseIntSafe.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String toUtf8(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * The error of a failed answer: its HTTP code, the server's code from {"error":{"code":N}}
     * (-1 when the body has none) and the body.
     */
    static PCNetError parseErrorResponse(ApiRequest.ApiMethod method, int httpCode, String body) {
        // Stays -1 when the body is not JSON or lacks error.code, so an error object is still
        // returned.
        int serverCode = -1;
        try {
            serverCode = new JSONObject(body).getJSONObject("error").getInt("code");
        } catch (Exception ignored) {
            // not a JSON error answer
        }
        return new PCNetError(httpCode, serverCode, body);
    }
}
