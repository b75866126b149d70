package tech.brisavik.sdk.v5;

import android.content.Context;

/**
 * Uses the V6 network behaviour and changes only the interactor version.
 */
class NetworkInteractorV7 extends NetworkInteractorV6 {

    NetworkInteractorV7(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getInteractorVersion() {
        return 7;
    }
}
