/*
 * Receives a bare success signal carrying no value, or a PayError otherwise.
 */
package com.altatro.paycontrol.sdk.v2;

public interface VerifyCallback {

    void onSuccess();

    void onError(PayError error);
}
