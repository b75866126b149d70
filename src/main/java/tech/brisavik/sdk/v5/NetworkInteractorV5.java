/*
 * Network interactor that reports interactor version 5 and keeps API version 3; everything else is
 * inherited from NetworkInteractorV4.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;

class NetworkInteractorV5 extends NetworkInteractorV4 {

    NetworkInteractorV5(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getInteractorVersion() {
        return 5;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }
}
