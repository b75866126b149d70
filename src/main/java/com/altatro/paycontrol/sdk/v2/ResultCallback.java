/*
 * Receives a string result on success, or a PayError with a code.
 */
package com.altatro.paycontrol.sdk.v2;

public interface ResultCallback {

    void onSuccess(String result);

    void onError(PayError error);
}
