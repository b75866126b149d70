/*
 * Builds a PcUser from XML text with a pull parser, copying the text of each recognised element
 * into a user field or into a bit of user.flags. Before parsing, the input is stripped of all
 * spaces and line breaks. The new user is marked NOT_ACTIVATED and given a fresh random
 * handleSeed, and any parse exception yields null after logging.
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser for user data in XML form
 *
 * @see PcUser
 */
class XmlUserParser implements UserParser {

	/**
	 * Parse user from XML source
	 */
	@Override
	public PcUser parseUser(String content) {
		// Holds the name of the most recently opened element. It is not cleared at an end tag, so
		// each text event is matched against the last start tag seen.
		String tagName = "";
		// Null or empty input returns null without logging, the same result a parse failure gives.
		if (content == null || content.isEmpty()) return null;
		try {
			// Every space, newline and carriage return is removed from the whole string, inside
			// values too: a systemId written as "a b" is read as "ab". Tabs are left in place.
			XmlPullParser xpp = SdkUtils.createXmlParser(
					content.trim()
							.replaceAll(" ", "")
							.replaceAll("\n", "")
							.replaceAll("\r", "")
			);
			PcUser user = new PcUser();
			user.type = 0;
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
					case XmlPullParser.START_TAG:
						tagName = xpp.getName();
						break;
					case XmlPullParser.TEXT:
						// Names are compared ignoring case, so userId and USERID fill the same
						// field. Unknown elements are ignored, and a repeated element overwrites
						// the earlier value.
						if (tagName.equalsIgnoreCase("userId")) {
							user.userId = xpp.getText();
						} else if (tagName.equalsIgnoreCase("expDate")) {
							user.expiryDate = TimeSyncHelper.parseDate(xpp.getText());
						} else if (tagName.equalsIgnoreCase("encryptedKey")) {
							user.setKeys(ByteUtils.decodeBase64(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("systemId")) {
							user.systemId = xpp.getText();
						} else if (tagName.equalsIgnoreCase("withFingerPrint")) {
							// withFingerPrint sets both the fingerprintSet field and flag 1 from the same
							// value.
							user.fingerprintSet = SdkUtils.parseBoolean(xpp.getText());
							user.flags = BitFlags.withFlag1(user.flags, user.fingerprintSet);
						} else if (tagName.equalsIgnoreCase("collectDeviceInfo")) {
							user.flags = BitFlags.withFlag4(user.flags, SdkUtils.parseBoolean(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("collectEvent")) {
							user.flags = BitFlags.withFlag2(user.flags, SdkUtils.parseBoolean(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("collectDeviceSIMInfo")) {
							user.flags = BitFlags.withFlag8(user.flags, SdkUtils.parseBoolean(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("collectDeviceLocation")) {
							user.flags = BitFlags.withFlag16(user.flags, SdkUtils.parseBoolean(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("denyRenewPublicKey")) {
							user.flags = BitFlags.withFlag256(user.flags, SdkUtils.parseBoolean(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("passPolicy")) {
							// passPolicy goes through parseIntSafe and setMode rather than a
							// single flag bit.
							user.flags = BitFlags.setMode(user.flags, SdkUtils.parseIntSafe(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("denyStoreWithOSProtection")) {
							user.flags = BitFlags.withFlag128(user.flags, SdkUtils.parseBoolean(xpp.getText()));
						} else if (tagName.equalsIgnoreCase("interactionExternalURL")) {
							// interactionExternalURL fills contactId, the field that
							// PCInteractionManager requires to be non-empty before any request.
							user.contactId = xpp.getText();
						}
				}
				xpp.next();
			}
			// Applied after parsing, so every parsed user starts NOT_ACTIVATED and gets a new
			// handleSeed, even when the same XML is parsed twice.
			user.keyState = PcUser.KeyState.NOT_ACTIVATED;
			user.handleSeed = UUID.randomUUID().toString();
			return user;
		} catch (Exception e) {
			PCSDKLogger.errorWithThrowable(logTag, "Cannot parse PCUser from XML", e);
			return null;
		}
	}
	private static final String logTag = "g0";
}
