package tech.brisavik.sdk.v5;

/**
 * @see Decline
 */
public class InteractionBase extends SdkBase {
	/**
	 * Shared Decline helper for subclasses.
	 */
	protected Decline helper;
}
