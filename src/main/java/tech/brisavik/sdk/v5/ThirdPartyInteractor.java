package tech.brisavik.sdk.v5;

import android.content.Context;

/**
 * Uses the V6 network behaviour and changes only the operation type.
 */
class ThirdPartyInteractor extends NetworkInteractorV6 {

    ThirdPartyInteractor(String interactorName, Context context) {
        super(interactorName, context);
    }

    @Override
    public int getOperationType() {
        return 7;
    }
}
