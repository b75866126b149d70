package tech.brisavik.sdk.v5;

/**
 * Holds the session2 confirmation for the SDK.
 */
public final class SessionHolder extends SdkBase {

    protected Confirmation session2;
}
