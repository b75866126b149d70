package tech.brisavik.sdk.v5;

/**
 * @see Decline
 */
public class InteractionBase extends SdkBase {
	/**
	 * The decline, shared with subclasses.
	 */
	protected Decline decline;
}
