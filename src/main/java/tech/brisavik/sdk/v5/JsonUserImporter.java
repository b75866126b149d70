/*
 * Builds a PcUser from a JSON document that describes a user and its key material. Identity
 * fields, flags, expiry, auth methods, per-code-type time windows, an optional credentials salt
 * and the auto-sign readiness flag are copied first. The key is then taken from the first of
 * key_content, encrypted_key or encrypted_key_content that is present. Malformed JSON, an
 * unsupported key type, a missing key and any other exception are logged and turned into a null
 * result instead of being thrown.
 */
package tech.brisavik.sdk.v5;

import android.os.Build;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonUserImporter implements UserParser {
	@Override
	public PcUser parseUser(String userData) {
		final String LOG_TAG = "PCUserImportFromJSONv3";
		// Null or empty input is rejected before any parsing.
		if ((userData == null) || (userData.isEmpty())) return null;
		try {
			PCSDKLogger.debug(LOG_TAG, "Importing user from json");
			JSONObject object = new JSONObject(userData);

			// The key version field feeds keyVersion, and "pc_api_version" below feeds apiVersion.
			int keyVersion = SdkUtils.optInt(object, "pc_key_version");
			int flags = SdkUtils.optInt(object, "key_flags");
			PcUser user = new PcUser();
			user.systemId = SdkUtils.optNonNullString(object, "system_id");
			user.systemName = SdkUtils.optNonNullString(object, "system_name");
			user.userName = SdkUtils.optNonNullString(object, "user_name");
			user.userId = SdkUtils.optNonNullString(object,"user_id");
			user.contactId = SdkUtils.optNonNullString(object, "pc_external_url");
			user.keyVersion = keyVersion;
			user.keyIndex = SdkUtils.optInt(object, "key_index");
			user.apiVersion = SdkUtils.optInt(object, "pc_api_version");
			user.flags = flags;
			user.expiryDate = TimeSyncHelper.parseDate(SdkUtils.optNonNullString(object,"expiration_timestamp"));

			if (object.has("ext_auth_available_methods") && !object.isNull("ext_auth_available_methods")) {
				JSONArray authMethodsArray = object.getJSONArray("ext_auth_available_methods");
				// The array keeps the JSON length. A label that fromLabel does not recognise
				// leaves a null slot at its index instead of shortening the array, so two labels
				// with the second unknown give a two-element array whose second entry is null.
				PcUser.AuthMethod[] authMethods = new PcUser.AuthMethod[authMethodsArray.length()];
				for (int i = 0; i < authMethodsArray.length(); i++) {
					PcUser.AuthMethod authMethod = PcUser.AuthMethod.fromLabel(authMethodsArray.getString(i));
					if (authMethod != null) {
						authMethods[i] = authMethod;
					}
				}
				user.authMethods = authMethods;
			}
			if (object.has("system_settings") && !object.isNull("system_settings")) {
				JSONObject settings = object.getJSONObject("system_settings");
				// Each interval is stored only when its key is present; a code type without one
				// keeps whatever the user's timeouts map held before.
				if (settings.has("auth_code_time_sampling_interval")) {
					user.timeouts.put(PcUser.CodeType.PC_CODE_TYPE_AUTH, settings.getInt("auth_code_time_sampling_interval"));
				}
				if (settings.has("confirm_code_time_sampling_interval")) {
					user.timeouts.put(PcUser.CodeType.PC_CODE_TYPE_SIGN, settings.getInt("confirm_code_time_sampling_interval"));
				}
			}
			// The salt is read only when this flag bit is set. A missing salt is accepted, but a
			// failure reading it rejects the whole import.
			if (BitFlags.hasFlag65536(flags)) {
				if (object.has("credentials_salt") && !object.isNull("credentials_salt")) {
					try {
						user.credentialsSalt = object.getString("credentials_salt");
					} catch (Exception err) {
						PCSDKLogger.errorWithThrowable(LOG_TAG, "Failed to parse credentials salt", err);
						return null;
					}
				} // else if no credentials_salt field then it is OK
			}

			// When is_delayed is absent or null, autoSignReady is left as PcUser set it.
			if (object.has("is_delayed") && !object.isNull("is_delayed")) {
				user.autoSignReady = object.getBoolean("is_delayed");
			}

			// A new random seed is made for each import, so importing the same JSON twice gives
			// users with different seeds.
			user.handleSeed = UUID.randomUUID().toString();

			// A missing type means 0. Type 1 is rejected below in every case, with a separate
			// message on API levels before N.
			if (object.has("type")) user.type = SdkUtils.optInt(object, "type");
			else user.type = 0;

			if (user.type == 1) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					PCSDKLogger.error(LOG_TAG, "Cannot use keys with GOST algorithms on old devices");
					return null;
				}
				PCSDKLogger.error(LOG_TAG, "This version of PCSDK does not support GOST algorithms");
				return null;
			}

			// If several key fields are present, only the first of key_content, encrypted_key and
			// encrypted_key_content in this order is used.
			if (object.has("key_content")) {
				// 1. Plain key content
				user.keyState = PcUser.KeyState.ACTIVATED;
				// Plain key material is trimmed before Base64 decoding and handed to
				// importRawKeys, and the user counts as activated.
				byte[] keys = ByteUtils.decodeBase64(SdkUtils.optNonNullString(object, "key_content").trim());
				user.importRawKeys(keys);
			} else
			if (object.has("encrypted_key")) {
				// 2. Encrypted key object with data, iv and hmac
				JSONObject encKey = object.getJSONObject("encrypted_key");

				user.keyState = PcUser.KeyState.NOT_ACTIVATED;
				byte[] keysHex = ByteUtils.decodeBase64(SdkUtils.optNonNullString(encKey, "data"));
				// The decoded data is split in two halves: the first becomes the HMAC key and the
				// rest kAuth. For 64 bytes that is bytes 0-31 and 32-63; for an odd length such as
				// 65 the second part gets the extra byte, giving 32 and 33 bytes.
				user.setKHmac(KeyCache.copyRange(keysHex, 0, keysHex.length/2));
				user.kAuth = KeyCache.copyRange(keysHex, keysHex.length/2, keysHex.length);
				user.iv = ByteUtils.decodeBase64(SdkUtils.optNonNullString(encKey, "iv"));
				user.hmac = ByteUtils.decodeBase64(SdkUtils.optNonNullString(encKey, "hmac"));

			} else
			if (object.has("encrypted_key_content")) {
				// 3. Encrypted key content
				user.keyState = PcUser.KeyState.NOT_ACTIVATED;
				// Same half split as the encrypted_key case, but without iv and hmac, so those
				// stay unset.
				byte[] keysHex = ByteUtils.decodeBase64(SdkUtils.optNonNullString(object,"encrypted_key_content"));
				user.setKHmac(KeyCache.copyRange(keysHex, 0, keysHex.length/2));
				user.kAuth = KeyCache.copyRange(keysHex, keysHex.length/2, keysHex.length);
			} else {
				// No keys
				PCSDKLogger.error(LOG_TAG,
						"Neither 'key_content', nor 'encrypted_key_content', nor 'encrypted_key'");
				return null;
			}
			return user;
		}
		catch (Exception err) {
			PCSDKLogger.errorWithThrowable(LOG_TAG, "Failed to import PCUser", err);
			return null;
		}
	}

}
