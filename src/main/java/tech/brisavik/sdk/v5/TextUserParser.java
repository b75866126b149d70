/*
 * Parses a line-based user export of six to nine lines into a PcUser. The first line is a
 * three-character code. A match with TimeSyncHelper.USER_REQUEST_CODE_A gives an activated user
 * whose raw keys go to importRawKeys. A match with USER_REQUEST_CODE_B gives a not-activated user
 * whose keys go to setKeys. In both cases applyFields copies the positional fields and the key is
 * read as hex from lines[4].
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

class TextUserParser implements UserParser {

	private void applyFields(PcUser user, String[] fields) {
		// Only positions 1, 2, 5, 6 and 8 are read, and the loop stops at the array length, so a
		// six-line input sets neither flags nor contact.
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 1:
				user.systemId = fields[i].trim();
				break;
			case 2:
				user.userId = fields[i].trim();
				break;
			case 5:
				user.expiryDate = TimeSyncHelper.parseDate(fields[i].trim());
				break;
			case 6:
				user.flags = SdkUtils.parseIntSafe(fields[i].trim());
				break;
			case 8:
				user.contactId = fields[i].trim();
				break;
			}
		}
		user.handleSeed = UUID.randomUUID().toString();
	}

	@Override
	public PcUser parseUser(String userData) {
		if ((userData == null) || (userData.isEmpty())) return null;
		// Both LF and CRLF line ends are accepted, and String.split drops trailing empty lines
		// before the count check.
		String[] lines = userData.split("\\r?\\n");
		if (lines.length < 6 || lines.length > 9) return null;
		if (lines[0].length() != 3) return null;
		PcUser newUser = new PcUser();
		newUser.type = 0;
		// A code that matches neither constant still returns a PcUser with only type set and no
		// fields or keys.
		if (Integer.valueOf(lines[0]).compareTo(Integer.valueOf(TimeSyncHelper.USER_REQUEST_CODE_A)) == 0) {
			newUser.keyState = PcUser.KeyState.ACTIVATED;
			applyFields(newUser, lines);

			byte[] keys = ByteUtils.fromHex(lines[4].trim().toUpperCase());
			newUser.importRawKeys(keys);
		}
		if (Integer.valueOf(lines[0]).compareTo(Integer.valueOf(TimeSyncHelper.USER_REQUEST_CODE_B)) == 0) {
			newUser.keyState = PcUser.KeyState.NOT_ACTIVATED;
			applyFields(newUser, lines);
			newUser.setKeys(ByteUtils.fromHex(lines[4].trim().toUpperCase()));
		}
		return newUser;
	}
}
