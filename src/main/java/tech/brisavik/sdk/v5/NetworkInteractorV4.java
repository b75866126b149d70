package tech.brisavik.sdk.v5;

import android.content.Context;

/**
 * Network session that reports interactor version 4 on API version 3.
 */
class NetworkInteractorV4 extends NetworkInteractorV3 {

    NetworkInteractorV4(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getInteractorVersion() {
        // The interactor version rises while the API version stays at 3.
        return 4;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }
}
