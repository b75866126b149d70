package tech.brisavik.sdk.v5;

/**
 * Holds the confirmation for the SDK.
 */
public final class SessionHolder extends SdkBase {

    protected Confirmation confirmation;
}
