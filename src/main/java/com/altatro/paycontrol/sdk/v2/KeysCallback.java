/*
 * Receives an array of stored key entries, or a PayError otherwise.
 */
package com.altatro.paycontrol.sdk.v2;

public interface KeysCallback {

    void onSuccess(KeyEntry[] keys);

    void onError(PayError error);
}
