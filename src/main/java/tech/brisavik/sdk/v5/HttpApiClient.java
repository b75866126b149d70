/*
 * Sends SDK API requests over HttpURLConnection and turns the responses into ApiResult values that
 * reach callbacks on the main thread. send checks for a network, then wraps runRequest in a thread
 * registered with TasksManager. runRequest calls executeRequest, follows one redirect by calling
 * it again with the Location URL, and posts the result. executeRequest sends GETs itself through
 * sendGet and hands other methods to postAndParse, which builds the URL and JSON body, has
 * sendPost sign it through getAuthCode, and parses the body according to the API method. The value
 * of getInteractorVersion chooses the URL layout, the signature header name, the body envelope and
 * the extra body fields.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BinaryDataCallback;
import unnamed.BaseErrorCode;
import unnamed.PCNetError;
import unnamed.PcError;
import unnamed.ResultCallback;

abstract class HttpApiClient implements RequestService {
    private static final String TAG = "PCNetwork";
    /**
     * Static and shared by every instance. When set, send runs executeRequest on the calling
     * thread and calls no callback, and sendGet and postAndParse store the query string or JSON
     * body in lastTestParams and return null instead of connecting.
     */
    static boolean testMode = false;
    /**
     * Holds only the most recent test-mode query or body; each test-mode request overwrites it.
     */
    static String lastTestParams = null;

    /**
     * First URL tried by runRequest and by the test-mode path in send; a redirect replaces it only
     * for that single retry.
     */
    private final String baseUrl;
    /**
     * Used for the network check in send and for the cache directory in saveBinaryResponse; when
     * null, send returns without calling the callback.
     */
    private final Context context;

    /**
     * Optional download listener for saveBinaryResponse; it receives bytes read so far and the
     * Content-Length header value, which can be -1 when the server sends none.
     */
    BinaryDataCallback progressCallback;

    HttpApiClient(String baseUrl, Context context) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * Opens the connection, signs the body when both user and params are given, writes params as
     * the UTF-8 body and wraps the response in a DataSource. A DataSource built from an error
     * alone means signing failed and nothing was sent. Content-Type follows the first character of
     * params: "<a/>" gives application/xml, "{}" gives application/json, both with ";
     * charset=utf-8"; an empty body sets no Content-Type.
     */
    private DataSource sendPost(String u, HttpMethod method, String params, PcUser user, Bundle headers) throws IOException {
        HttpURLConnection httpURLConnection = openConnection(u, method.name(), headers);
        if (user == null || params == null) {
            if (params != null && !params.isEmpty()) {
                httpURLConnection.setRequestProperty("Content-Type", (params.charAt(0) == '<' ? "application/xml" : "application/json") + "; charset=utf-8");
            }
        } else {
            // The signature covers the exact params string that is later written, so params must
            // not change between signing and writing.
            CryptoHelper.CryptoResult authCodeResult = getAuthCode(user, params);
            if (authCodeResult.error != null) {
                return new DataSource(authCodeResult.error);
            }
            String authCode = ByteUtils.toHexString(authCodeResult.data);
            // Versions 3 and later use PC-Authorization and older ones use Authorization; the
            // value is the hex of the signed hash, two characters per byte.
            String headerName = getInteractorVersion() >= 3 ? "PC-Authorization" : "Authorization";
            PCSDKLogger.debug(TAG, "Set Authorization header: " + headerName);
            PCSDKLogger.debug(TAG, "API Version is " + getInteractorVersion() + ", Set Authorization header: " + headerName);
            httpURLConnection.setRequestProperty(headerName, authCode);
            if (params != null && !params.isEmpty()) {
                httpURLConnection.setRequestProperty("Content-Type", (params.charAt(0) == '<' ? "application/xml" : "application/json") + "; charset=utf-8");
            }
        }
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        // These headers are applied after Content-Type, Accept-Charset and the signature header,
        // so a header with the same name replaces those values.
        if (headers != null) {
            for (String hh : headers.keySet()) {
                httpURLConnection.setRequestProperty(hh, headers.getString(hh));
            }
        }
        // Request properties must be read before getOutputStream or getResponseCode connect,
        // because URLConnection refuses to list them once connected.
        logRequestHeaders(httpURLConnection);
        if (params != null && !params.isEmpty()) {
            httpURLConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(dataOutputStream, "UTF-8"));
            fileWriter.write(params);
            fileWriter.close();
            dataOutputStream.flush();
            dataOutputStream.close();
        }
        // 401 stays only when getResponseCode throws something other than a timeout or an
        // interruption; a timeout becomes 504 and an interruption is rethrown so the caller can
        // report a cancelled task.
        int respCode = 401; //Unauthorized if fails
        try {
            respCode = httpURLConnection.getResponseCode();
        } catch (SocketTimeoutException iioe) {
            PCSDKLogger.errorWithThrowable(TAG, "Reached socket timeout", iioe);
            respCode = 504;
        } catch (InterruptedIOException e) {
            PCSDKLogger.errorWithThrowable(TAG, "Task was interrupted", e);
            throw e;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Caught exception", e);
        }

        PCSDKLogger.info(TAG, "Sending 'POST' with URL : " + u);
        PCSDKLogger.debug(TAG, "Post parameters : " + params);
        PCSDKLogger.verbose(TAG, "Request headers:");
        PCSDKLogger.info(TAG, "Response Code : " + respCode);
        PCSDKLogger.info(TAG, "Response location : " + httpURLConnection.getHeaderField("location"));
        String contentType = httpURLConnection.getHeaderField("Content-Type");
        PCSDKLogger.info(TAG, "Response Content-Type : " + contentType);
        PCSDKLogger.info(TAG, "Response Content-length: " + httpURLConnection.getHeaderField("Content-Length"));
        // The match is on the whole header ignoring case, so "application/octet-stream; charset=x"
        // is read as text. Binary bodies go to a file only for the transaction binary data path
        // and otherwise stay in memory.
        if (contentType != null && contentType.equalsIgnoreCase("application/octet-stream")) {
            String binaryDataTemplate = ApiRequest.ApiMethod.METHOD_GET_BINARY_DATA_V3.getPathTemplate();
            if (u.startsWith(user.contactId) && u.endsWith(binaryDataTemplate.substring(binaryDataTemplate.lastIndexOf('/')+1))) {
                PCSDKLogger.debug(TAG, "Trying to save response in file as it seems that transaction binary data was requested");
                String parentPath = u.substring(0, u.lastIndexOf('/'));
                String transactionId = parentPath.substring(parentPath.lastIndexOf('/')+1);
                PCSDKLogger.debug(TAG, "Transaction id extracted from URL: " + transactionId);
                return new DataSource(saveBinaryResponse(httpURLConnection, respCode, transactionId), respCode, httpURLConnection.getHeaderField("location"));
            }
            return new DataSource(readBytes(httpURLConnection, respCode), respCode, httpURLConnection.getHeaderField("location"));
        } else {
            return new DataSource(readString(httpURLConnection, respCode), respCode, httpURLConnection.getHeaderField("location"));
        }
    }

    /**
     * Lists every request property at verbose level. Any exception is logged and swallowed, so
     * header logging never fails the request.
     */
    private static void logRequestHeaders(URLConnection urlConnection) {
        try {
            for (String h : urlConnection.getRequestProperties().keySet()) {
                PCSDKLogger.verbose(TAG, "    " + h + " = " + urlConnection.getRequestProperty(h));
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Failed to list request headers", e);
        }
    }

    /**
     * Recursively copies a Bundle into a JSONObject. Nested Bundles become objects, and String,
     * Long, Integer and Boolean values are copied as they are. String[] becomes an array of
     * strings. An ArrayList must hold JSON object text, so ["{\"a\":1}"] becomes [{"a":1}]. Values
     * of other types, such as Double, are dropped without notice. An exception stops the copy and
     * leaves only the keys added before it, in keySet iteration order.
     */
    private void bundleToJson(JSONObject json, Bundle bundle) {
        try {
            Set<String> keys = bundle.keySet();
            for (String k : keys) {
                Object o = bundle.get(k);
                if (o instanceof Bundle) {
                    JSONObject nested = new JSONObject();
                    bundleToJson(nested, (Bundle) o);
                    json.put(k, nested);
                } else if (o instanceof String) {
                    json.put(k, o);
                } else if (o instanceof Long) {
                    json.put(k, (long)o);
                } else if (o instanceof Integer) {
                    json.put(k, (int)o);
                } else if (o instanceof Boolean) {
                    json.put(k, (boolean)o);
                } else if (o instanceof String[]) {
                    JSONArray array = new JSONArray();
                    for (String i : (String[])o) {
                        array.put(i);
                    }
                    json.put(k, array);
                } else if (o instanceof ArrayList) {
                    JSONArray array = new JSONArray();
                    for (Object i : (ArrayList) o) {
                        array.put(new JSONObject((String)i));
                    }
                    json.put(k, array);
                }
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Error in conventing params from bundle to json", e);
        }
    }

    /**
     * Runs on the worker thread made in send. At most one redirect is followed; the second call
     * passes isRedirect true so the Location URL is used unchanged, and a second redirect result
     * is delivered as it is.
     */
    private void runRequest(ApiRequest request, HttpMethod method, Bundle params, DeviceInfo di, PcUser pcUser, ResponseCallback callback) {
        ApiResult r = executeRequest(baseUrl, request, method, params, di, pcUser, false);
        PCSDKLogger.info(TAG, "response type = " + r.getState());
        if (r.getState() == ApiResult.ResultStatus.Redirect) {
            r = executeRequest(r.getResult().toString(), request, method, params, di, pcUser, true);
        }

        // The task is keyed by the id of the running thread, so this method must run on the thread
        // registered in send; removal happens before the callback so the task is gone when the
        // caller hears the result.
        TasksManager.removeTaskById(Thread.currentThread().getId());
        // The lambda needs an effectively final variable, and r may have been reassigned for the
        // redirect.
        ApiResult finalR = r;
        PCSDK.runOnMainThread(() -> callback.onResult(finalR));
    }

    /**
     * Reads the whole body into memory in 4096-byte chunks. Codes 200 to 299 and the redirects
     * 301, 302, 303, 307 and 308 use the input stream; any other code, for example 304 or 404,
     * uses the error stream.
     */
    private byte[] readBytes(HttpURLConnection httpURLConnection, int respCode) throws IOException {
        ByteArrayOutputStream responseOutput = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        InputStream inputStream = null;
        if (respCode >= 200 && (respCode < 300 || respCode == 301 ||
                respCode == 302 || respCode == 303 || respCode == 307 || respCode == 308)) {
            inputStream = httpURLConnection.getInputStream();
        } else {
            inputStream = httpURLConnection.getErrorStream();
        }
        // A response without a body has no error stream.
        if (inputStream == null) {
            return null;
        }
        while (true) {
            int cnt = inputStream.read(buf);
            if (cnt == -1) {
                break;
            }
            responseOutput.write(buf, 0, cnt);
        }
        return responseOutput.toByteArray();
    }

    /**
     * Same stream choice as readBytes, decoded as UTF-8. 504 returns null at once, because the
     * senders set that code after a timeout, when there is no response to read.
     */
    private String readString(HttpURLConnection httpURLConnection, int respCode) throws IOException {
        if (respCode == 504) {
            return null;
        }
        ByteArrayOutputStream responseOutput = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        InputStream inputStream = null;
        if (respCode >= 200 && (respCode < 300 || respCode == 301 ||
                respCode == 302 || respCode == 303 || respCode == 307 || respCode == 308)) {
            inputStream = httpURLConnection.getInputStream();
        } else {
            inputStream = httpURLConnection.getErrorStream();
        }
        // A response without a body has no error stream.
        if (inputStream == null) {
            return null;
        }
        while (true) {
            int cnt = inputStream.read(buf);
            if (cnt == -1) {
                break;
            }
            responseOutput.write(buf, 0, cnt);
        }
        return responseOutput.toString("UTF-8");
    }

    /**
     * Builds the final URL, adds version-dependent fields to params, sends the body and maps the
     * response to an ApiResult. The response checks run in a fixed order: signing error, 404,
     * success or redirect range, then everything else. Returns null instead of a result in test
     * mode.
     */
    private ApiResult postAndParse(String url, ApiRequest request, HttpMethod method, Bundle params, DeviceInfo di, PcUser pcUser, boolean isRedirect) {
        ApiResult result = new ApiResult();
        SdkUtils.logParams(params);
        DataSource response = null;
        PCSDKLogger.info(TAG, "request = " + request + ", values = " + Arrays.toString(request.getPathArgs()));
        try {
            String requestUrl = url;
            // Only secured methods rebuild the URL; an unsecured method keeps the path that
            // executeRequest passed in. Versions up to 2 append the request name, and later
            // versions go through buildUserUrl.
            if (request.getMethod().isSecured()) {
                if (getInteractorVersion() <= 2) {
                    if (!isRedirect) {
                        requestUrl = SdkUtils.appendPath(url, getJsonRequestName());
                    }
                } else if (!isRedirect) {
                    // Key update and key activation go to the request name path with "/remote"
                    // appended. Redirect URLs are never rebuilt.
                    requestUrl = SdkUtils.buildUserUrl(url, getJsonRequestName() + (request.getMethod() == ApiRequest.ApiMethod.METHOD_KEY_UPDATE_V4 || request.getMethod() == ApiRequest.ApiMethod.METHOD_KEY_ACTIVATE_V6? "/remote" : ""), request, pcUser);
                }
            }

            // These puts change the caller's Bundle, so on a redirect retry the same keys are
            // already present and are simply replaced with fresh values.
            if (getInteractorVersion() >= 4 && request.getMethod().isAuthRequired() && pcUser != null) {
                long secondsLeft = pcUser.getSecondsLeft();
                params.putLong("time_interval", secondsLeft);
            }

            if (getInteractorVersion() >= 5 && request.getMethod().isAuthRequired() && pcUser != null) {
                // A key index of 0 is treated as absent and not sent.
                if (pcUser.keyIndex != 0) {
                    params.putLong("key_index", pcUser.keyIndex);
                }
                if (pcUser.isFlagWithFingerPrint()) {
                    params.putString("device_fingerprint", PCUsersManager.deviceFingerprint());
                }
            }

            //TEST ONLY
            if (testMode) {
                // In test mode, the body is stored and the method returns null instead of a
                // ApiResult.
                String jsonRequest = buildJsonBody(request, params, di, pcUser);
                lastTestParams = jsonRequest;
                PCSDKLogger.warn(TAG, "Saved JSON params for testing: " + jsonRequest);
                return null;
            }

            // The user is passed only when version 2 or later needs authentication; with null,
            // sendPost sends the body without a signature header.
            response = sendPost(requestUrl, method,
                    buildJsonBody(request, params, di, pcUser),
                    getInteractorVersion() >= 2 && request.getMethod().isAuthRequired() ? pcUser : null, null);

        } catch (SocketTimeoutException iioe) {
            // This timeout comes from connecting or writing the body; a timeout while waiting for
            // the response code is turned into status 504 inside sendPost and is not thrown.
            PCSDKLogger.errorWithThrowable(TAG, "Reached socket timeout", iioe);
            result.setState(ApiResult.ResultStatus.RequestFail);
            result.setResult(new PCNetError(2));
            return result;
        } catch (InterruptedIOException e) {
            PCSDKLogger.errorWithThrowable(TAG, "Task was interrupted, returning a corresponding type of error", e);
            result.setState(ApiResult.ResultStatus.TaskCancelled);
            return result;
        } catch (Exception e) {
            // Other failures leave response null, which falls through to the last branch and is
            // reported as status 404.
            PCSDKLogger.errorWithThrowable(TAG, "Error has occurred while POST request", e);
        }

        PCSDKLogger.info(TAG, "Result response = " + response + ", response code = " + (response == null ? 0 : response.getStatusCode()) + ", version = " + getInteractorVersion());
        // A non-null error means getAuthCode failed before anything was read. This check must
        // stay ahead of the status checks, because that DataSource carries no status code.
        if (response != null && response.getError() != null) {
            result.setState(ApiResult.ResultStatus.RequestFail);
            result.setResult(response.getError());
        } else if (response != null && response.getStatusCode() == 404) {
            result.setState(ApiResult.ResultStatus.RequestFail);
            result.setResult(SdkUtils.parseErrorResponse(request.getMethod(), response.getStatusCode(), null));
        } else if (response != null && response.getStatusCode() >= 200 && (response.getStatusCode() < 300 || response.getStatusCode() == 301 || response.getStatusCode() == 302 || response.getStatusCode() == 303 || response.getStatusCode() == 307 || response.getStatusCode() == 308)) {
            if (response.getStatusCode() == 301 || response.getStatusCode() == 302 || response.getStatusCode() == 303 || response.getStatusCode() == 307 || response.getStatusCode() == 308) {
                PCSDKLogger.info(TAG, "response json redirect");
                // For redirects, the location holds the value passed as the third DataSource
                // argument, which is the Location header. A redirect without a location is
                // reported as a failure parsed from the body.
                if (response.getLocation() != null && !response.getLocation().isEmpty()) {
                    result.setState(ApiResult.ResultStatus.Redirect);
                    result.setResult(response.getLocation());
                } else {
                    final String json = response.getText();
                    result.setState(ApiResult.ResultStatus.RequestFail);
                    result.setResult(SdkUtils.parseErrorResponse(request.getMethod(), response.getStatusCode(), json));
                }
                return result;
            }

            final String json = response.getText();
            PCSDKLogger.info(TAG, "Response json result (" + (json == null ? 0 : json.length()) + " bytes)");

            // Success is set before the switch; every case that cannot build its value resets the
            // state to RequestFail.
            result.setState(ApiResult.ResultStatus.RequestSuccess);
            try {
                switch (request.getMethod()) {
                    case METHOD_GET_TEMPLATES_V3:
                        JSONObject answer = SdkUtils.extractJsonObject(json, "answer");
                        result.setResult(answer.getString("auth_template"));
                        break;
                    case METHOD_GET_TRANSACTION_DATA:
                    case METHOD_GET_TRANSACTION_DATA_V3:
                        // A parsed transaction is tagged with the user's userId and systemId,
                        // taken from the caller and not from the response.
                        TransactionData t = TransactionsManager.parseTransaction(json);
                        if (t == null) {
                            PCSDKLogger.error(TAG, "Parsing of transaction data failed");
                            result.setState(ApiResult.ResultStatus.RequestFail);
                            result.setResult(SdkUtils.parseErrorResponse(request.getMethod(), response.getStatusCode(), response.getText()));
                            return result;
                        }

                        if (pcUser != null) {
                            t.label = pcUser.userId;
                            t.accountId = pcUser.systemId;
                        }
                        result.setResult(t);
                        break;
                    case METHOD_GET_SCORING_SETTINGS:
                        ScoringSettings scoringSettings = ScoringSettings.parse(SdkUtils.extractJsonObject(json, "answer", "scoring_settings"));
                        if (scoringSettings == null) {
                            PCSDKLogger.error(TAG, "Parsing of scoring settings failed");
                            result.setState(ApiResult.ResultStatus.RequestFail);
                            result.setResult(SdkUtils.parseErrorResponse(request.getMethod(), response.getStatusCode(), response.getText()));
                            return result;
                        }

                        result.setResult(scoringSettings);
                        break;
                    case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                        // Unlike most cases, this reads transactionId from the top level of the
                        // body, with no "answer" wrapper.
                        answer = SdkUtils.extractJsonObject(json);
                        result.setResult(answer.getString("transactionId"));
                        break;
                    case METHOD_GET_BINARY_DATA_V3:
                        // The file is null when the URL did not match the binary data path in
                        // sendPost, or when saveBinaryResponse failed and deleted its file.
                        if (response.getFile() == null) {
                            result.setState(ApiResult.ResultStatus.RequestFail);
                            result.setResult(new PCNetError(10));
                            return result;
                        }
                        result.setFile(response.getFile());
                        break;
                    case METHOD_GET_TRANSACTIONS:
                    case METHOD_GET_TRANSACTIONS_V3:
                    case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                        // An empty body, a missing list and a JSON null list all yield an empty
                        // array. {"answer":{"transaction_list":["a","b"]}} yields ["a","b"].
                        String[] transactions = new String[0];
                        if (json != null && !json.isEmpty()) {
                            answer = SdkUtils.extractJsonObject(json, "answer");
                            if (answer.has("transaction_list") && !answer.isNull("transaction_list")) {
                                JSONArray transaction_list = answer.getJSONArray("transaction_list");
                                transactions = new String[transaction_list.length()];
                                for (int i=0; i<transaction_list.length(); i++) {
                                    transactions[i] = transaction_list.getString(i);
                                    PCSDKLogger.debug(TAG, transactions[i]);
                                }
                            }
                        }
                        result.setResult(transactions);
                        break;

                    case METHOD_GET_OPERATIONS_V4:
                        // Same rules as the transaction list, read from operations_list: empty or
                        // missing data gives an empty array.
                        String[] operations = new String[0];
                        if (json != null && !json.isEmpty()) {
                            answer = SdkUtils.extractJsonObject(json, "answer");
                            if (answer.has("operations_list") && !answer.isNull("operations_list")) {
                                JSONArray operations_list = answer.getJSONArray("operations_list");
                                operations = new String[operations_list.length()];
                                for (int i=0; i<operations_list.length(); i++) {
                                    operations[i] = operations_list.getString(i);
                                    PCSDKLogger.debug(TAG, operations[i]);
                                }
                            }
                        }
                        result.setResult(operations);
                        break;

                    case METHOD_GET_OPERATION_DATA_V4:
                        PCOperation operation = OperationParser.parseOperation(json);
                        if (operation == null) {
                            PCSDKLogger.error(TAG, "Parsing of operation data failed");
                            result.setState(ApiResult.ResultStatus.RequestFail);
                            result.setResult(new PCNetError(9));
                            return result;
                        }
                        result.setResult(operation);
                        break;

                    case METHOD_PROCESS_OPERATION_V4:
                        answer = SdkUtils.extractJsonObject(json, "answer");
                        // The operation_processed array is handed back as a JSONArray without
                        // conversion.
                        result.setResult(answer.getJSONArray("operation_processed"));
                        break;

                    case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
                        CertificateInfo certificateInfo = CertificateInfo.parse(json);
                        if (certificateInfo == null) {
                            PCSDKLogger.error(TAG, "Cannot parse cert status from answer");
                            result.setState(ApiResult.ResultStatus.RequestFail);
                            result.setResult(SdkUtils.parseErrorResponse(request.getMethod(), response.getStatusCode(), response.getText()));
                            return result;
                        }
                        result.setResult(certificateInfo);
                        break;

                    case METHOD_KEY_RENEW_CHALLENGE_V4:
                        JSONObject jsonObject = SdkUtils.extractJsonObject(json, "answer", "renew_key_challenge");
                        AuthChallenge authChallenge = new AuthChallenge();
                        authChallenge.parse(jsonObject);
                        result.setResult(authChallenge);
                        break;

                    case METHOD_KEY_UPDATE_V4:
                    case METHOD_KEY_RENEW_RESPONSE_V4:
                        // Every backslash is removed from key_json before import, so the text
                        // "{\"k\":1}" becomes {"k":1}.
                        JSONObject answerObject = SdkUtils.extractJsonObject(json, "answer", "key_updated");
                        String importJson = answerObject.getString("key_json");
                        importJson = importJson.replace("\\", "");
                        result.setResult(PCUsersManager.importUser(importJson));
                        break;

                    case METHOD_KEY_ACTIVATE_V6:
                    case METHOD_KEY_CREDENTIALS_SET_V6:
                    case METHOD_KEY_CREDENTIALS_AUTH_V6:
                        // Activation and both credential calls all return credential_value from
                        // the answer's credentials object.
                        answerObject = SdkUtils.extractJsonObject(json, "answer", "credentials");
                        result.setResult(answerObject.getString("credential_value"));
                        break;

                    case METHOD_KEY_CREDENTIALS_GET_SALT_V6:
                        answerObject = SdkUtils.extractJsonObject(json, "answer", "credentials");
                        result.setResult(answerObject.getString("salt"));
                        break;


                    // Methods with no parser return the raw response text, which can be null for
                    // an empty or binary body.
                    default:
                        result.setResult(json);
                        break;
                }
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable(TAG, "Error parsing answer from server", e);
                result.setState(ApiResult.ResultStatus.RequestFail);
                // Without a byte body the text is parsed into a server error; with a byte body the
                // failure is reported as PCNetError(9).
                if (response.getBytes() == null) {
                    result.setResult(SdkUtils.parseErrorResponse(request.getMethod(), response.getStatusCode(), response.getText()));
                } else {
                    result.setResult(new PCNetError(9));
                }
            }
        } else {
            // Covers every other status, and a null response, which is passed to the parser as
            // 404.
            String json = response != null ? response.getText() : null;
            PCSDKLogger.info(TAG, "response result fail = " + json);
            result.setState(ApiResult.ResultStatus.RequestFail);
            result.setResult(SdkUtils.parseErrorResponse(request.getMethod(), response == null ? 404 : response.getStatusCode(), json));
        }
        return result;
    }

    /**
     * Streams a 200 response into "<transactionId>.tbd" in the cache directory, replacing any
     * earlier file with that name. Any other status throws inside the try, so the file is deleted
     * and null is returned. An interruption also deletes the partial file but is rethrown, so
     * postAndParse reports TaskCancelled instead of a missing file.
     */
    private File saveBinaryResponse(HttpURLConnection httpURLConnection, int respCode, String transactionId) throws IOException {
        File binaryData = null;
        try {
            PCSDKLogger.debug(TAG, " ---- getTransactionBinaryDataResponse");
            binaryData = new File(context.getCacheDir(), transactionId + ".tbd");
            // createNewFile returns false when the file exists; the stream below opens it with
            // append set to false, which truncates it either way.
            PCSDKLogger.debug(TAG, binaryData.createNewFile() ? "New file created" : "Overriding existing file");
            if (!binaryData.setWritable(true)) {
                throw new Exception("Cannot write to file " + binaryData.getAbsolutePath());
            }
            // Chunks are 256 KiB, so the progress callback fires at most once per chunk read.
            byte[] buf = new byte[256*1024];
            InputStream inputStream;
            if (respCode == 200) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                throw new Exception ("Response code is " + respCode + "(" + httpURLConnection.getResponseMessage() + "), transaction data will not be saved");
            }
            if (progressCallback != null) {
                // An initial call with 0 bytes lets the listener show the expected size before any
                // data arrives.
                progressCallback.onProgress(0, httpURLConnection.getContentLength());
            }

            int read = 0;
            try (FileOutputStream fileOutputStream = new FileOutputStream(binaryData, false)) {
                while (true) {
                    int cnt = inputStream.read(buf);
                    if (cnt == -1) {
                        break;
                    }
                    read += cnt;
                    fileOutputStream.write(buf, 0, cnt);

                    if (progressCallback != null) {
                        progressCallback.onProgress(read, httpURLConnection.getContentLength());
                    }
                }
            } catch(Exception e) {
                PCSDKLogger.errorWithThrowable(TAG, "Caught exception after read " + read + " bytes", e);
                throw e;
            }


            PCSDKLogger.debug(TAG, "Successfully saved " + binaryData.length() + " bytes of transaction binary data to " + binaryData.getAbsolutePath());
        } catch (InterruptedIOException e) {
            PCSDKLogger.errorWithThrowable(TAG, "Downloading binary data was interrupted", e);
            if (binaryData.exists()) {
                PCSDKLogger.error(TAG, "Error occurred while receiving transaction data but file was created (" + binaryData.getAbsolutePath() + ") - deleting it: " + binaryData.delete());
            }
            throw e;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Cannot save transaction binary data to file", e);
            if (binaryData != null && binaryData.exists()) {
                PCSDKLogger.error(TAG, "Error occurred while receiving transaction data but file was created (" + binaryData.getAbsolutePath() + ") - deleting it: " + binaryData.delete());
            }
            // Returning null is what makes METHOD_GET_BINARY_DATA_V3 report PCNetError(10) in
            // postAndParse.
            return null;
        }
        return binaryData;
    }

    /**
     * Generate json-request body for API
     *
     * @param request - API method
     * @param bundle - parameters to send
     * @param user - user (needed for auth)
     * @return String to send in body of request
     */
    @SuppressLint("DefaultLocale")
    private String buildJsonBody(ApiRequest request, Bundle bundle, DeviceInfo di, PcUser user) {
        // Copies params into a JSON object, optionally adds the device event, and wraps the result
        // in an envelope for versions up to 2. On any exception it returns "{}", which is still
        // sent and, when a user is given, signed.
        try {
            JSONObject json = new JSONObject();
            bundleToJson(json, bundle);
            // The event is added only for a secured method with a user, version above 1, flag 2
            // set in the user's flags and a non-null DeviceInfo.
            if (request.getMethod().isSecured() && user != null) {
                if (getInteractorVersion() > 1) {
                    if (BitFlags.hasFlag2(user.flags) && di != null) {
                        JSONObject event = di.createEvent(getApiVersion());
                        // With flag 4 also set, device_info goes at the top level of the body for
                        // version 2 and inside the event object for later versions.
                        if (BitFlags.hasFlag4(user.flags)) {
                            (getInteractorVersion() == 2 ? json : event).put("device_info", di.getDeviceInfo(user.flags));
                        }
                        json.put("event", event);
                    }
                }
            }

            // Versions up to 2 wrap the body. For version 2 the envelope has "$schema"
            // "pc-request-schema-v2.json", "request_version" 2, "request_type" set to the request
            // path with slashes stripped, and "request" set to the fields.
            if (getInteractorVersion() <= 2) {
                JSONObject jsonRequestObject = new JSONObject();
                jsonRequestObject.put("$schema", String.format("pc-request-schema-v%d.json", getInteractorVersion()));
                jsonRequestObject.put("request_version", getInteractorVersion());
                jsonRequestObject.put("request_type", ApiRequest.ApiMethod.stripSlashes(request.buildPath()));
                jsonRequestObject.put("request", json);
                return SdkUtils.toUtf8(jsonRequestObject.toString());
            } else {
                return SdkUtils.toUtf8(json.toString());
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Error while making json-body for request", e);
            return "{}";
        }
    }

    /**
     * Create connection to server with required parameters
     *
     * @param u - URL
     * @param method - method name
     * @param headers - headers
     * @return HttpURLConnection
     * @throws IOException
     */
    static HttpURLConnection openConnection(String u, String method, Bundle headers) throws IOException {
        // Only the scheme prefix decides TLS handling; for an https URL TLS 1.2 is forced through
        // SdkUtils before the connection is opened.
        boolean ssl = u.startsWith("https");
        HttpURLConnection httpURLConnection;
        URL url = new URL(u);

        if (ssl) {
            SdkUtils.forceTls12();
            httpURLConnection = (HttpsURLConnection) url.openConnection();
        } else {
            httpURLConnection = (HttpURLConnection) url.openConnection();
        }

        try {
            httpURLConnection.setRequestMethod(method);
        } catch (ProtocolException e) {
            try {
                HttpMethod.PATCH.name().equals(method);
            } catch (Exception ee) {
                PCSDKLogger.errorWithThrowable(TAG, "Caught exception trying to set request method", ee);
            }
        }

        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
        httpURLConnection.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");

        // Caller headers come after the fixed User-Agent and Accept-Language values, so they can
        // replace them.
        if (headers != null) {
            for (String hh : headers.keySet()) {
                httpURLConnection.setRequestProperty(hh, headers.getString(hh));
            }
        }
        // The SDK-wide map is applied last, so its entries replace any earlier header with the
        // same name on every connection made here.
        Map<String, String> h = PCSDK.getInstance().highRiskApps;
        if (h != null) {
            for (String k : h.keySet()) {
                httpURLConnection.setRequestProperty(k, h.get(k));
            }
        }

        // A read timeout surfaces from getResponseCode as SocketTimeoutException, which sendPost
        // and sendGet turn into status 504.
        httpURLConnection.setConnectTimeout(10000); //10 sec
        httpURLConnection.setReadTimeout(20000); //20 sec
        return httpURLConnection;
    }

    /**
     * Generate Authorization parameter for request header as sha256 by key
     *
     * @param user - user (key)
     * @param rawPost - request body
     * @return result holding the code or an error
     */
    private CryptoHelper.CryptoResult getAuthCode(PcUser user, String rawPost) {
        // Hashes the body bytes with the user's crypto helper and then signs that hash with
        // signRawData. A hashing error is returned before signing, and a signing error comes back
        // inside the returned result; sendPost checks the error field before using the data.
        PCSDKLogger.debug(TAG, "getReqAuthCode::json = " + rawPost);
        PCSDKLogger.debug(TAG, "getReqAuthCode::hex = " + ByteUtils.toHexString(rawPost.getBytes()) );
        CryptoHelper.CryptoResult r = user.getCryptoHelper().hash(rawPost.getBytes());
        if (r.error != null) {
            return r;
        }
        PCSDKLogger.debug(TAG, "getReqAuthCode::sha = " + ByteUtils.toHexString(r.data));

        r = PCUsersManager.signRawData(user, r.data);
        PCSDKLogger.info(TAG, "getReqAuthCode:: " + (r.data == null ? 0 : r.data.length) + " bytes");

        return r;
    }

    /**
     * Chooses the URL and the transport for one attempt. GET is sent and parsed here; every other
     * HTTP method goes through postAndParse.
     */
    private ApiResult executeRequest(String u, ApiRequest method, HttpMethod httpMethod, Bundle params, DeviceInfo di, PcUser pcUser, boolean isRedirect) {
        ApiResult result = new ApiResult();
        DataSource response;
        if (httpMethod == HttpMethod.GET) {
            response = null;
            try {
                // For a secured GET, the URL is chosen in this order. A redirect URL is used
                // unchanged. Templates under version 3 and later use the user URL with "/remote"
                // appended. Other methods under version 3 and later use buildRequestUrl. Versions
                // below 3 append the request name. An unsecured GET uses only the request's own
                // path.
                String requestUrl = method.getMethod().isSecured() ? isRedirect ? u : getInteractorVersion() >= 3 && method.getMethod() == ApiRequest.ApiMethod.METHOD_GET_TEMPLATES_V3 ? SdkUtils.buildUserUrl(u, getJsonRequestName() + "/remote", method, pcUser) : getInteractorVersion() >= 3 ? SdkUtils.buildRequestUrl(u, method) : SdkUtils.appendPath(u, getJsonRequestName()) : method.buildPath();
                response = sendGet(requestUrl, params, null);
            } catch (SocketTimeoutException iioe) {
                PCSDKLogger.errorWithThrowable(TAG, "Reached socket timeout", iioe);
                result.setState(ApiResult.ResultStatus.RequestFail);
                result.setResult(new PCNetError(2));
            } catch (InterruptedIOException e) {
                PCSDKLogger.errorWithThrowable(TAG, "Task was interrupted, returning a corresponding type of error", e);
                result.setState(ApiResult.ResultStatus.TaskCancelled);
                return result;
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable(TAG, "Error has occurred while GET request", e);
            }
            PCSDKLogger.info(TAG, method.getMethod().name() + ": response = " + response + "; response code = " + (response == null ? 0 : response.getStatusCode()) +
                    ", version = " + getInteractorVersion());
            // Failure is the default, so any status other than 200, 405 and 504, such as 500, ends
            // as RequestFail with no result object.
            result.setState(ApiResult.ResultStatus.RequestFail);
            if (response != null) {
                // A 405 counts as success with no result and result code 0, which
                // requestApiVersion turns into the current interactor version.
                if (response.getStatusCode() == 405) {
                    result.setState(ApiResult.ResultStatus.RequestSuccess);
                } else if (response.getStatusCode() == 504) {
                    // The 504 code is kept so requestApiVersion can report it as PCNetError(1).
                    result.setResultCode(response.getStatusCode());
                } else if (response.getStatusCode() == 200) {
                    switch (method.getMethod()) {
                        case METHOD_GET_TEMPLATES_V3:
                            try {
                                JSONObject answer = SdkUtils.extractJsonObject(response.getText(), "answer");
                                String s = answer.getString("auth_template");
                                result.setState(ApiResult.ResultStatus.RequestSuccess);
                                result.setResult(s);
                            } catch (Exception e) {
                                if (response.getBytes() == null) {
                                    result.setState(ApiResult.ResultStatus.RequestFail);
                                    result.setResult(SdkUtils.parseErrorResponse(method.getMethod(), response.getStatusCode(), response.getText()));
                                }
                            }
                            break;

                        case METHOD_HEALTH_CHECK:
                            try {
                                JSONObject answer = new JSONObject(response.getText());
                                // The version is returned through the result code rather than the
                                // result object; {"pc_api_version":5} gives code 5, and a body
                                // without that key leaves the request failed.
                                int pc_api_version = answer.getInt("pc_api_version");
                                result.setState(ApiResult.ResultStatus.RequestSuccess);
                                result.setResultCode(pc_api_version);
                            } catch (Exception e) {
                                //return unmodified - RequestFail. Do nothing there
                            }
                            break;
                        default:
                            result.setResult(response.getText());
                            result.setState(ApiResult.ResultStatus.RequestSuccess);
                            break;
                    }
                }
            }
        } else {
            // Each non-GET request gets a fresh event id before its body is built, including the
            // redirect retry.
            if (di != null) {
                di.generateEventId();
            }

            String requestUrl;
            // Unsecured methods ignore u, so a redirect Location is not used for them; secured
            // methods use u as the base or redirect URL.
            if (!method.getMethod().isSecured()) {
                requestUrl = method.buildPath();
            } else {
                requestUrl = u;
            }
            // An empty URL fails with PCNetError(4) without any network traffic.
            if (requestUrl == null || requestUrl.isEmpty()) {
                result.setState(ApiResult.ResultStatus.RequestFail);
                result.setResult(new PCNetError(4));
            } else {
                result = postAndParse(requestUrl, method, httpMethod, params, di, pcUser, isRedirect);
            }
        }
        return result;
    }

    /**
     * Send HTTP GET request
     *
     * @param u - Path without args in query
     * @param params - Params in query
     * @return Result
     * @throws IOException
     */
    private DataSource sendGet(String u, Bundle params, Bundle headers) throws IOException {
        //TEST ONLY
        if (testMode) {
            // In test mode the query string is recorded and null is returned, which executeRequest
            // treats as a failed request.
            lastTestParams = SdkUtils.bundleToQuery(params, false);
            return null;
        }
        // 400 stays only when getResponseCode throws something other than a timeout or an
        // interruption.
        int respCode = 400;
        // The query built from params is appended directly to u, so u must not already carry a
        // query string of its own.
        HttpURLConnection httpURLConnection = openConnection(u + SdkUtils.bundleToQuery(params, false), "GET", headers);
        try {
            respCode = httpURLConnection.getResponseCode();
        } catch (SocketTimeoutException iioe) {
            PCSDKLogger.errorWithThrowable(TAG, "Reached socket timeout", iioe);
            respCode = 504;
        } catch (InterruptedIOException e) {
            PCSDKLogger.errorWithThrowable(TAG, "Task was interrupted", e);
            throw e;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable(TAG, "Caught exception", e);
        }
        PCSDKLogger.info(TAG, "Sending 'GET' request to URL : " + u);
        PCSDKLogger.debug(TAG, "Get parameters : " + SdkUtils.bundleToQuery(params, true));
        PCSDKLogger.info(TAG, "Response Code : " + respCode);
        PCSDKLogger.info(TAG, "Response location : " + httpURLConnection.getHeaderField("location"));
        return new DataSource(readString(httpURLConnection, respCode), respCode, httpURLConnection.getHeaderField("location"));
    }

    /**
     * Sends METHOD_REGISTER as PATCH and updates the local user only after success. Both the
     * TaskCancelled and RequestFail paths may clear the new signature key pair before calling the
     * callback.
     */
    protected void registerUser(PcUser user, Bundle params, boolean fingerprintSent, boolean pushAddressSent, boolean withSecret, boolean keyPairSaved, ResultCallback callback) {
        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER);

        send(request, HttpMethod.PATCH, params, DeviceInfo.getInstance(), user, new ResponseCallback() {
            @Override
            public void onError(PCTask task) {
                // The ResponseCallback onError slot carries the started task, not an error; it is
                // passed on as onTaskStarted.
                PCSDK.runOnMainThread(() -> callback.onTaskStarted(task));
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                    // On cancel, the new signature key pair is cleared only when it was created
                    // here and is not saved on the user. On failure, it is cleared whenever
                    // withSecret is set.
                    if (withSecret && !keyPairSaved) {
                        user.clearKeyPair(PcUser.KeyPairType.SIGNATURE);
                    }
                    PCSDK.runOnMainThread(callback::onCancelled);
                    return;
                }
                if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                    if (withSecret) {
                        user.clearKeyPair(PcUser.KeyPairType.SIGNATURE);
                    }
                    // Cancellation is handled first, so a failed result here is expected to carry
                    // a BaseErrorCode.
                    PCSDK.runOnMainThread(() -> callback.onError((BaseErrorCode) result.getResult()));
                    return;
                }

                // Flag 1 and fingerprintSet are changed only after the server accepted the
                // registration.
                if (fingerprintSent) {
                    user.flags = BitFlags.withFlag1(user.flags, true);
                    user.fingerprintSet = true;
                }
                if (pushAddressSent) {
                    // This requires params to hold a push_address bundle whenever pushAddressSent is true.
                    user.pushToken = params.getBundle("push_address").getString("device_push_id", null);
                }

                try {
                    // A parse failure here is only logged. Registration still reports success, and
                    // appExtra is left unchanged.
                    JSONObject object = SdkUtils.extractJsonObject((String) result.getResult(), "answer", "app_extra");
                    user.appExtra = SdkUtils.optNonNullString(object,"app_extra");
                } catch (Exception e) {
                    Log.e(TAG, "Cannot parse result from server while register user", e);
                }

                // The stored record is updated only when the user has a description; other field
                // changes above stay only in memory.
                if (user.description != null) {
                    PCUsersManager.updateUserRecord(user);
                }
                PCSDK.runOnMainThread(callback::onSuccess);
            }
        });
    }

    /**
     * Creates the task and runs the query in a separate thread. Returns results to the caller's lambdas
     * @param request - API method
     * @param method - type of HTTP request
     * @param params - parameters to send
     * @param pcUser - user (task creator)
     * @param callback - callback object
     */
    public void send(ApiRequest request, HttpMethod method, Bundle params, DeviceInfo deviceInfo, PcUser pcUser, ResponseCallback callback) {
        if (context == null) {
            return;
        }

        //TEST ONLY
        if (testMode) {
            PCSDKLogger.warn(TAG, "SDK in test mode");
            executeRequest(baseUrl, request, method, params, deviceInfo, pcUser, false);
            return;
        }

        if (!SdkUtils.isNetworkAvailable(context)) {
            ApiResult result = new ApiResult();
            result.setState(ApiResult.ResultStatus.RequestFail);
            result.setResult(new PCNetError(1));
            PCSDK.runOnMainThread(() -> callback.onResult(result));
        } else {
            // The thread is created here and handed to TasksManager; runRequest then removes the
            // task by this thread's id when it finishes.
            Thread thread = new Thread(() -> this.runRequest(request, method, params, deviceInfo, pcUser, callback));
            PCTask task = TasksManager.createTask(thread, TasksManager.toTaskType(request.getMethod()));
            PCSDK.runOnMainThread(() -> callback.onError(task));
        }
    }

    @Override
    public String getJsonRequestName() {
        return RequestStubs.buildJsonRequestName(this);
    }

    @Override
    public void requestApiVersion(PCInteractionManager.VersionCallback callback) {
        //Send health check which must return API version number
        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_HEALTH_CHECK);
        DeviceInfo di = DeviceInfo.getInstance();
        Bundle params = new Bundle(); //just an empty bundle

        send(request, HttpMethod.GET, params, di, null,
            new ResponseCallback() {
                @Override
                public void onError(PCTask task) {
                    PCSDK.runOnMainThread(() -> callback.onTaskStarted(task));
                }

                @Override
                public void onResult(ApiResult result) {
                    if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                        PCSDK.runOnMainThread(callback::onCancelled);
                    } else if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                        // A failure with PCNetError(1) is passed on as code 1, any other PcError
                        // becomes code 3, a 504 result code becomes code 1, and the rest give
                        // null.
                        if (result.getResult() instanceof PCNetError && ((PCNetError) result.getResult()).getErrorCode()==1) {
                            PCSDK.runOnMainThread(() -> callback.onFailure(new PCNetError(1)));
                        } else {
                            if (result.getResult() instanceof PcError) {
                                PCSDK.runOnMainThread(() -> callback.onFailure(new PCNetError(3)));
                            } else {
                                PCSDK.runOnMainThread(() -> callback.onFailure(result.getResultCode() == 504 ? new PCNetError(1) : null));
                            }
                        }
                    } else {
                        // A result code of 0 means no version was read, for example after a 405,
                        // so the current interactor version is reported instead.
                        PCSDK.runOnMainThread(() -> callback.onVersion(result.getResultCode() == 0 ? getInteractorVersion() : result.getResultCode()));
                    }
                }
            });
    }

    /**
     * Both methods are called on the main thread by send or runRequest: onError once with the
     * created task, and onResult with the final ApiResult.
     */
    interface ResponseCallback {
        void onResult(ApiResult r);
        void onError(PCTask task);
    }
}
