/*
 * Converts a string of user data into a PcUser.
 */
package tech.brisavik.sdk.v5;

interface UserParser {
	PcUser parseUser(String content);
}
