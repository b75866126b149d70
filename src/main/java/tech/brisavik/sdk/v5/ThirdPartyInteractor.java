package tech.brisavik.sdk.v5;

import android.content.Context;

/**
 * Uses the V6 network behaviour and changes only the interactor version.
 */
class ThirdPartyInteractor extends NetworkInteractorV6 {

    ThirdPartyInteractor(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getInteractorVersion() {
        return 7;
    }
}
