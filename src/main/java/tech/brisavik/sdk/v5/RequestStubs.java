/*
 * Each reject helper ignores the service and the request arguments and posts PCNetError code 7 to
 * the callback through PCSDK.runOnMainThread. So a caller always gets the same error, later on the
 * main thread rather than inside the call. buildJsonRequestName is the one helper that reads the
 * service, and it uses only the service's API version.
 */
package tech.brisavik.sdk.v5;

import java.util.Locale;

import unnamed.BinaryDataCallback;
import unnamed.PCNetError;
import unnamed.ResultCallback;
import unnamed.StatusCallback;

/**
 * Stub implementations of {@link RequestService} methods that
 * report a network error to the given callback.
 */
public final class RequestStubs {
    public static void rejectCredentialsSet(RequestService service, PcUser user, String password, StatusCallback callback) {
        PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(7)));
    }

    public static void rejectKeyActivation(RequestService service, PcUser user, String activationCode, StatusCallback callback) {
        PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(7)));
    }

    public static void rejectCredentialsCheck(RequestService service, PcUser user, String password, StatusCallback callback) {
        PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(7)));
    }

    public static void rejectSaltRequest(RequestService service, PcUser user, StatusCallback callback) {
        PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(7)));
    }

    public static void rejectBinaryDataRequest(RequestService service, PcUser user, TransactionData transaction, BinaryDataCallback callback) {
        // BinaryDataCallback.onError takes two arguments; the first is null and only the network
        // error is set.
        PCSDK.runOnMainThread(() -> callback.onError(null, new PCNetError(7)));
    }

    public static void rejectAutoSignKeyRegistration(RequestService service, PcUser user, ResultCallback callback) {
        PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(7)));
    }

    /**
     * The US locale keeps the digits ASCII whatever the device's language.
     */
    public static String buildJsonRequestName(RequestService service) {
        // For example, API version 3 gives "jsonrequest_v3", with ASCII digits whatever the
        // device's locale.
        return String.format(Locale.US, "jsonrequest_v%d", service.getApiVersion());
    }
}
