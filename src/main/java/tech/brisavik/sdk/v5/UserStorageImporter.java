/*
 * Rebuilds a PcUser from one stored JSON record. It copies identity strings, flags, checksums and
 * timeouts from the columns named by RecordStorage.KeyColumn, and always marks the key and
 * activation states as ACTIVATED. The record's version picks the layout of the secret key fields:
 * hex strings below version 6, and objects of base64 data, iv and hmac from version 6 on. Public
 * keys missing from the record are fetched from the key store by their alias. A null or empty
 * input, or any exception along the way, returns null.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Import user from string
 */
class UserStorageImporter implements UserParser {

    UserStorageImporter() {
    }

    @Override
    public PcUser parseUser(String rawUser) {

        // the stored record holds key material, so its content is not logged
        PCSDKLogger.verbose("PCUserImportFromStorage", "Importing user from storage");

        // Null or empty input gives null without touching JSON.
        if (rawUser == null || rawUser.isEmpty()) {
            return null;
        }

        try {

            // Malformed JSON throws into the catch at the end, which returns null.
            JSONObject jsonUser = new JSONObject(rawUser);
            // create PCUser
            PcUser newUser = new PcUser();
            // Whether this lookup gives -1 decides at the keysFlag check below where flags come
            // from.
            int keysFlag = SdkUtils.optIntOrMinusOne(jsonUser,
                    RecordStorage.KeyColumn.KEY_KEYS_FLAG.getValue());

            // The version is read early because it chooses the key layout further down.
            int version = SdkUtils.optInt(jsonUser,
                    RecordStorage.KeyColumn.KEY_VERSION.getValue()
            );
            if (jsonUser.has(RecordStorage.KeyColumn.TYPE.getValue()) &&
                    !jsonUser.isNull(RecordStorage.KeyColumn.TYPE.getValue())) {
                // getInt throws if the column holds something that is not a number, and the import
                // then returns null. A missing or null column gives type 0.
                newUser.type = jsonUser.getInt(RecordStorage.KeyColumn.TYPE.getValue());
            } else {
                newUser.type = 0;
            }

            // Both states are set to ACTIVATED for every imported record, whatever the record
            // holds.
            newUser.keyState = PcUser.KeyState.ACTIVATED;
            newUser.activationState = PcUser.ActivationState.ACTIVATED;
            newUser.description = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_ID.getValue());
            newUser.expiryDate = TimeSyncHelper.parseDate(SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.DATE.getValue()));
            newUser.keyVersion = version;
            newUser.keyIndex = SdkUtils.optInt(jsonUser,
                    RecordStorage.KeyColumn.KEY_INDEX.getValue());
            newUser.userId = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.USER_ID.getValue());
            newUser.name = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_NAME.getValue());
            newUser.userName = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.SUGGESTED_USER_NAME.getValue());
            newUser.systemId = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_ID_SYSTEM.getValue());
            newUser.systemName = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_NAME_SYSTEM.getValue());
            // Only the integer 1 counts as set; a missing column reads as not set.
            newUser.fingerprintSet = SdkUtils.optInt(jsonUser,
                    RecordStorage.KeyColumn.KEY_FINGERPRINT_SET.getValue()) == 1;

            // With -1, only flag 1 is set or cleared on the user's existing flags, according to
            // whether the fingerprint column equals 1. Any other value replaces the flags
            // outright; a stored 5 gives flags 5.
            if (keysFlag == -1){
                int fingerprintsEnabled = SdkUtils.optInt(jsonUser,
                        RecordStorage.KeyColumn.KEY_FINGERPRINT.getValue());
                newUser.flags = BitFlags.withFlag1(
                        newUser.flags, fingerprintsEnabled == 1
                );
            } else{
                newUser.flags = keysFlag;
            }

            newUser.contactId = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_URL_IS.getValue());
            newUser.encryptingAlgorithm = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.ENCRYPTING_ALGORITHM.getValue());
            newUser.pushToken = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_DEVICETOKEN.getValue());
            newUser.handleSeed = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_UUID.getValue());
            newUser.externalAlias = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_EXTERNAL_ALIAS.getValue());

            // Public keys are stored as hex. If one decodes to null, the key store lookup near the
            // end may fill it in.
            newUser.publicKey = ByteUtils.fromHex(SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.PUBLIC_KEY.getValue()));
            newUser.autoSignPublicKey = ByteUtils.fromHex(SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.PUBLIC_AUTOSIGN_KEY.getValue()));
            // get aliases for public keys
            newUser.keyAlias = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.ECDSA_KEY_PAIR_ALIAS.getValue()
            );
            newUser.autoSignKeyAlias = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getValue()
            );

            // get checksums
            newUser.kHmacChecksum = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_CHECKSUM_KEY_VALUE.getValue()
            );
            newUser.ecdsaChecksum = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_CHECKSUM_PRIVATE_KEY.getValue()
            );
            newUser.autoSignChecksum = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getValue()
            );

            if (jsonUser.has(RecordStorage.KeyColumn.EXT_AUTH_AVAILABLE_METHODS.getValue()) &&
                    !jsonUser.isNull(RecordStorage.KeyColumn.EXT_AUTH_AVAILABLE_METHODS.getValue())) {
                JSONArray methods = jsonUser.getJSONArray(
                        RecordStorage.KeyColumn.EXT_AUTH_AVAILABLE_METHODS.getValue()
                );
                // The array has the JSON array's length, and a label that fromLabel does not
                // recognise leaves null at its index. With two labels where the second is unknown,
                // the result has length 2 and a null at index 1.
                PcUser.AuthMethod[] newMethods = new PcUser.AuthMethod[methods.length()];
                for (int i = 0; i < methods.length(); i++) {
                    PcUser.AuthMethod method = PcUser.AuthMethod.fromLabel(methods.getString(i));
                    if (method != null) {
                        newMethods[i] = method;
                    }
                }
                newUser.authMethods = newMethods;
            }

            // Records below version 6 keep the three secret values as hex strings in their
            // columns.
            if (version < 6) {
                newUser.kHmacData = ByteUtils.fromHex(SdkUtils.optNonNullString(jsonUser,
                        RecordStorage.KeyColumn.KEY_HMAC.getValue()
                ));
                newUser.signPrivateKeyData = ByteUtils.fromHex(SdkUtils.optNonNullString(jsonUser,
                        RecordStorage.KeyColumn.PRIVATE_KEY.getValue()
                ));
                newUser.autoSignPrivateKeyData = ByteUtils.fromHex(SdkUtils.optNonNullString(jsonUser,
                        RecordStorage.KeyColumn.PRIVATE_AUTOSIGN_KEY.getValue()
                ));
            } else {
                // From version 6 on, the HMAC column is required and must be an object with data,
                // iv and hmac; if it is missing, the import returns null. The two private key
                // objects are optional.
                JSONObject jsonHmac = jsonUser.getJSONObject(RecordStorage.KeyColumn.KEY_HMAC.getValue());
                newUser.kAuthPair.encryptedData = ByteUtils.decodeBase64(jsonHmac.getString("data"));
                newUser.kAuthPair.iv = ByteUtils.decodeBase64(jsonHmac.getString("iv"));
                newUser.kAuthPair.hmac = ByteUtils.decodeBase64(jsonHmac.getString("hmac"));
                if (jsonUser.has(RecordStorage.KeyColumn.PRIVATE_KEY.getValue()) &&
                        !jsonUser.isNull(RecordStorage.KeyColumn.PRIVATE_KEY.getValue())) {
                    JSONObject jsonKey = jsonUser.getJSONObject(RecordStorage.KeyColumn.PRIVATE_KEY.getValue());
                    newUser.ecdsaPair.encryptedData = ByteUtils.decodeBase64(jsonKey.getString("data"));
                    newUser.ecdsaPair.iv = ByteUtils.decodeBase64(jsonKey.getString("iv"));
                    newUser.ecdsaPair.hmac = ByteUtils.decodeBase64(jsonKey.getString("hmac"));
                }
                if (jsonUser.has(RecordStorage.KeyColumn.PRIVATE_AUTOSIGN_KEY.getValue()) &&
                        !jsonUser.isNull(RecordStorage.KeyColumn.PRIVATE_AUTOSIGN_KEY.getValue())) {
                    JSONObject jsonKey = jsonUser.getJSONObject(RecordStorage.KeyColumn.PRIVATE_AUTOSIGN_KEY.getValue());
                    newUser.autoSignPair.encryptedData = ByteUtils.decodeBase64(jsonKey.getString("data"));
                    newUser.autoSignPair.iv = ByteUtils.decodeBase64(jsonKey.getString("iv"));
                    newUser.autoSignPair.hmac = ByteUtils.decodeBase64(jsonKey.getString("hmac"));
                }
            }
            // kAuth is read as hex whatever the record's version.
            newUser.kAuth = ByteUtils.fromHex(SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_AUTH.getValue()
            ));
            newUser.keyChanged = SdkUtils.optBoolean(jsonUser,
                    RecordStorage.KeyColumn.WAS_AUTH_ENCRYPTED.getValue()
            );

            int codeExpiration = SdkUtils.optInt(jsonUser,
                    RecordStorage.KeyColumn.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getValue()
            );
            // Only a positive interval is stored, so a missing or zero column leaves no timeout
            // entry for that code type.
            if (codeExpiration > 0) {
                newUser.timeouts.put(PcUser.CodeType.PC_CODE_TYPE_AUTH, codeExpiration);
            }
            codeExpiration = SdkUtils.optInt(jsonUser,
                    RecordStorage.KeyColumn.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getValue()
            );
            if (codeExpiration > 0) {
                newUser.timeouts.put(PcUser.CodeType.PC_CODE_TYPE_SIGN, codeExpiration);
            }

            // When the API version is fixed, the last remembered version is kept in apiVersion so
            // later calls reuse it; otherwise it resets to 0.
            if (PCSDK.getInstance().apiVersionFixed) {
                int fixedApiVersion = SdkUtils.optInt(jsonUser,
                        RecordStorage.KeyColumn.API_VERSION.getValue());
                PCSDKLogger.info("PCUserImportFromStorage", "API version is fixed, last remembered API version = " + fixedApiVersion);
                newUser.apiVersion = fixedApiVersion;
            } else {
                newUser.apiVersion = 0;
            }

            // This runs after both the hex public key and its alias have been read. A key store
            // lookup happens only when the record had no usable public key but did name an alias.
            if (newUser.publicKey == null && newUser.keyAlias != null) {
                newUser.publicKey = newUser.getCryptoHelper().getPublicKey(newUser.keyAlias).data;
                PCSDKLogger.info("PCUserImportFromStorage", "Public key is extracted from KeyStore");
            }
            if (newUser.autoSignPublicKey == null && newUser.autoSignKeyAlias != null) {
                newUser.autoSignPublicKey = newUser.getCryptoHelper()
                        .getPublicKey(newUser.autoSignKeyAlias).data;
                PCSDKLogger.info("PCUserImportFromStorage", "AutoSign public key is extracted from KeyStore");
            }

            newUser.credentialsSalt = SdkUtils.optNonNullString(jsonUser,
                    RecordStorage.KeyColumn.KEY_CREDENTIALS_SALT.getValue());

            newUser.autoSignReady = SdkUtils.optBoolean(jsonUser,
                    RecordStorage.KeyColumn.IS_DELAYED.getValue());

            return newUser;

        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCUserImportFromStorage", "Caught exception while importing PCUser from storage", e);
            return null;
        }
    }
}
