/*
 * Reports security events to the server for one user: requestEventReport turns a supported event
 * into a POST that carries the user and system ids plus device info, and routes the outcome back
 * to a ConfirmCallback. Every callback, including the reply for an unsupported type, goes through
 * PCSDK.runOnMainThread, so it runs on the main thread whenever the SDK is initialized. Both
 * version getters report 2.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import unnamed.ConfirmCallback;
import unnamed.PCNetError;
import unnamed.PcError;

class NetworkEventInteractor extends NetworkInteractorV1 {

    protected NetworkEventInteractor(String url, Context context) {
        super(url, context);
    }

    @Override
    public void requestEventReport(final PcUser user, SecurityEvent event, final ConfirmCallback callback) {
        Bundle data = new Bundle();
        data.putString("user_id", user.getUserId());
        data.putString("system_id", user.getSystemId());

        ApiRequest request;

        // Only PasswordIncorrect maps to an API method; any other type sends nothing, answers
        // onError with a PCNetError of code 7 and returns.
        switch (event.type) {
            case PasswordIncorrect:
                request = new ApiRequest(ApiRequest.ApiMethod.METHOD_INVALID_PASSWORD);
                break;
            default:
                PCSDKLogger.warn("PCNetworkInteractorV2", "Unsupported event type: " + event.type);
                PCSDK.runOnMainThread(() -> notifyUnsupported(callback));
                return;
        }

        send(request, RequestService.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new HttpApiClient.ResponseCallback() {
            @Override
            public void onResult(ApiResult result) {
                // Cancellation is checked first, then RequestFail is split by the runtime type of
                // the result object into a net error or a PcError, each passed in its own slot of
                // onError with the other null; any other state counts as success.
                if (result.getState() == ApiResult.ResultStatus.TaskCancelled) {
                    PCSDK.runOnMainThread(callback::onCancelled);
                } else {
                    if (result.getState() == ApiResult.ResultStatus.RequestFail) {
                        if (result.getResult() instanceof PCNetError) {
                            PCSDK.runOnMainThread(() -> notifyNetError(callback, result));
                        } else if (result.getResult() instanceof PcError) {
                            PCSDK.runOnMainThread(() -> notifyPcError(callback, result));
                        }
                    } else {
                        PCSDK.runOnMainThread(callback::onSuccess);
                    }
                }
            }

            @Override
            public void onError(PCTask task) {
                PCSDK.runOnMainThread(() -> notifyError(callback, task));
            }

            private static void notifyError(ConfirmCallback callback, PCTask task) {
                callback.onTaskStarted(task);
            }

            private static void notifyNetError(ConfirmCallback callback, ApiResult result) {
                callback.onError(null, (PCNetError) result.getResult());
            }

            private static void notifyPcError(ConfirmCallback callback, ApiResult result) {
                callback.onError((PcError) result.getResult(), null);
            }
        });
    }

    private static void notifyUnsupported(ConfirmCallback callback) {
        callback.onError(null, new PCNetError(7));
    }

    @Override
    public int getInteractorVersion() {
        return 2;
    }

    @Override
    public int getApiVersion() {
        return 2;
    }
}
