package tech.brisavik.sdk.v5;

import android.content.Context;

class SessionTypeFive extends SessionTypeFour {

    SessionTypeFive(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getOperationType() {
        return 5;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }
}
