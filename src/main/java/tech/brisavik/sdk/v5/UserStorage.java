/*
 * Stores all users as one JSON array string under a single SharedPreferences key; toJson writes
 * each element and UserStorageImporter reads it back. Every operation reads the whole array,
 * changes it in memory and writes the whole string back with apply(). A user's storage id is a
 * string kept in its description field and in the KEY_ID column. insertUser assigns it, and
 * findUser, updateUser and deleteUser look users up by it. Failures are logged and reported
 * through return values rather than thrown.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.RecordStorage.KeyColumn;

class UserStorage {
    /**
     * Preference key of the user array inside the RecordStorage.PREFS_NAME file.
     */
    private static final String PREFS_PC_KEYS_LIST_V5 = "PCSDKKeysListV5";

    private final SharedPreferences preferences;

    UserStorage(Context context) {
        this.preferences = context.getSharedPreferences(RecordStorage.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Add user to storage under the given key name.
     */
    public int addUser(PcUser u, String keyName) {
        // The key name is kept in the name field, and the algorithm tag is set before
        // insertion so both end up in the stored JSON.
        u.name = keyName;
        u.encryptingAlgorithm = "AES_ECB_SHA256";

        PCSDKLogger.info("PCSharedPCStorage", "KEY_NAME and encrypting algorithm have been prepared");
        // insertUser sets description itself and returns -1 on any failure, including a missing
        // encrypted HMAC key.
        long id = insertUser(u);
        PCSDKLogger.info("PCSharedPCStorage", "Database have been updated");
        // The -1 from insertUser becomes 6, and success becomes 0.
        if (id != -1) {
            u.description = "" + id;
            return 0;
        } else {
            return 6;
        }
    }

    /**
     * Each element is serialized again and parsed by a new importer, and elements that parse to
     * null are skipped. A missing key reads as "[]" and gives an empty list. An exception stops
     * the loop, but the users collected before it are still returned.
     */
    public List<PcUser> loadAllUsers() {
        List<PcUser> keys = new ArrayList<>();
        String json = preferences.getString(PREFS_PC_KEYS_LIST_V5, "[]");
        PCSDKLogger.verbose("PCSharedPCStorage", "Json from storage loaded");
        try {
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); ++i) {
                JSONObject data = list.getJSONObject(i);
                String userJson = data.toString();
                PCSDKLogger.verbose("PCSharedPCStorage", "User will be imported from json");
                UserStorageImporter importer = new UserStorageImporter();
                PcUser u = importer.parseUser(userJson);
                PCSDKLogger.verbose("PCSharedPCStorage", "Imported user: " + u);
                if (null != u) {
                    keys.add(u);
                }
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCSharedPCStorage",
                    "Caught exception while trying to extract all users from storage",
                    e);
        }

        return keys;
    }


    /**
     * Writes each field under its column name. Any exception is logged and swallowed, so the
     * returned object then lacks the column that failed and all later ones. For example, a null
     * expiry date makes getTime throw, and the key columns below are never written.
     */
    JSONObject toJson(PcUser u) {
        JSONObject json = new JSONObject();
        try {
            json.put(KeyColumn.KEY_ID.getValue(), u.getDescription());
            json.put(KeyColumn.KEY_NAME.getValue(), u.getName());
            json.put(KeyColumn.SUGGESTED_USER_NAME.getValue(), u.getSystemId());
            json.put(KeyColumn.USER_ID.getValue(), u.getUserId());
            json.put(KeyColumn.KEY_ID_SYSTEM.getValue(), u.getSystemId());
            json.put(KeyColumn.KEY_NAME_SYSTEM.getValue(), u.getSystemName());
            json.put(KeyColumn.KEY_KEYS_FLAG.getValue(), u.flags);
            // The boolean is stored as 1 or 0.
            json.put(KeyColumn.KEY_FINGERPRINT_SET.getValue(), u.fingerprintSet ? 1 : 0);
            json.put(KeyColumn.KEY_URL_IS.getValue(), u.getContactId());
            json.put(KeyColumn.DATE.getValue(), String.valueOf(u.getExpiryDate().getTime()));
            json.put(KeyColumn.ENCRYPTING_ALGORITHM.getValue(), u.encryptingAlgorithm);
            json.put(KeyColumn.KEY_DEVICETOKEN.getValue(), u.getPushToken());
            json.put(KeyColumn.KEY_UUID.getValue(), u.handleSeed);
            json.put(KeyColumn.KEY_AUTH.getValue(), ByteUtils.toHexString(u.kAuth));
            json.put(KeyColumn.KEY_CHECKSUM_KEY_VALUE.getValue(), u.kHmacChecksum);
            json.put(KeyColumn.KEY_CHECKSUM_PRIVATE_KEY.getValue(), u.ecdsaChecksum);
            json.put(KeyColumn.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getValue(), u.autoSignChecksum);
            json.put(KeyColumn.ECDSA_KEY_PAIR_ALIAS.getValue(), u.keyAlias);
            json.put(KeyColumn.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getValue(), u.autoSignKeyAlias);

            // Below keyVersion 6 the raw key bytes are stored as hex. From 6 on, the serialized
            // key pair objects are stored under the same columns.
            if (u.keyVersion < 6) {
                json.put(KeyColumn.KEY_HMAC.getValue(), ByteUtils.toHexString(u.kHmacData));
                json.put(KeyColumn.PRIVATE_KEY.getValue(), ByteUtils.toHexString(u.signPrivateKeyData));
                json.put(KeyColumn.PRIVATE_AUTOSIGN_KEY.getValue(), ByteUtils.toHexString(u.autoSignPrivateKeyData));
            } else {
                json.put(KeyColumn.KEY_HMAC.getValue(), u.kAuthPair.toJson());
                json.put(KeyColumn.PRIVATE_KEY.getValue(), u.ecdsaPair.toJson());
                json.put(KeyColumn.PRIVATE_AUTOSIGN_KEY.getValue(), u.autoSignPair.toJson());
            }

            json.put(KeyColumn.PUBLIC_KEY.getValue(), ByteUtils.toHexString(u.publicKey));
            json.put(KeyColumn.PUBLIC_AUTOSIGN_KEY.getValue(), ByteUtils.toHexString(u.autoSignPublicKey));
            // A random alias is generated and assigned to u when absent. Once written, later saves
            // reuse the same value.
            if (u.externalAlias == null) {
                u.externalAlias = UUID.randomUUID().toString();
            }
            json.put(KeyColumn.KEY_EXTERNAL_ALIAS.getValue(), u.externalAlias);
            // Each version column holds the field of its name (KEY_VERSION holds keyVersion,
            // API_VERSION holds apiVersion). The importer must read them with the same mapping.
            json.put(KeyColumn.KEY_VERSION.getValue(), u.keyVersion);
            json.put(KeyColumn.KEY_INDEX.getValue(), u.keyIndex);
            json.put(KeyColumn.API_VERSION.getValue(), u.apiVersion);
            json.put(KeyColumn.WAS_AUTH_ENCRYPTED.getValue(), u.keyChanged);
            json.put(KeyColumn.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getValue(), u.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_AUTH));
            json.put(KeyColumn.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getValue(), u.getCodeTimeout(PcUser.CodeType.PC_CODE_TYPE_SIGN));
            // The methods array and the salt are written only when present, so these columns may
            // be missing from stored entries.
            if (u.getAuthMethods() != null && u.getAuthMethods().length != 0) {
                JSONArray array = new JSONArray();
                PcUser.AuthMethod[] methods = u.getAuthMethods();
                for (PcUser.AuthMethod method : methods) {
                    array.put(method.getLabel());
                }
                json.put(KeyColumn.EXT_AUTH_AVAILABLE_METHODS.getValue(), array);
            }
            if (u.credentialsSalt != null) {
                json.put(RecordStorage.KeyColumn.KEY_CREDENTIALS_SALT.getValue(), u.credentialsSalt);
            }
            json.put(KeyColumn.IS_DELAYED.getValue(), u.autoSignReady);
            json.put(KeyColumn.TYPE.getValue(), u.type);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCSharedPCStorage",
                    "Caught exception while constructing JSON for PCUser",
                    e);
        }

        return json;
    }

    /**
     * Delete user from storage
     */
    public boolean deleteUser(String storageId) {
        // Removes only the first entry whose KEY_ID equals storageId. It returns false when no
        // entry matches or on any exception, such as an entry with no KEY_ID, for which getString
        // throws.
        boolean removed = false;
        try {
            int offset = -1;
            JSONArray list = new JSONArray(preferences.getString(PREFS_PC_KEYS_LIST_V5, "[]"));
            for (int i = 0; i < list.length(); ++i) {
                JSONObject data = list.getJSONObject(i);
                String id = data.getString(KeyColumn.KEY_ID.getValue());
                if (id.equals(storageId)) {
                    offset = i;
                    break;
                }
            }
            if (offset >= 0) {
                list.remove(offset);
                preferences.edit().putString(PREFS_PC_KEYS_LIST_V5, list.toString()).apply();
                removed = true;
            } else {
                PCSDKLogger.warn("PCSharedPCStorage",
                        "User with storage id " + storageId + " was not found");
            }
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while trying to delete user from storage", e);
        }

        return removed;
    }

    /**
     * Insert user into storage. Encrypted HMAC key must be set before insertion.
     *
     * @param u not null
     * @return new storage id if operation succeed, -1 if an error occurred.
     */
    protected long insertUser(PcUser u) {
        // Refuses to store a user whose encrypted HMAC key is null.
        if (u.getKHmac() == null) {
            PCSDKLogger.error("PCSharedPCStorage", "HMAC was not encrypted, cannot save key");
            return -1;
        }

        long id;
        try {
            String json = preferences.getString(PREFS_PC_KEYS_LIST_V5, "[]");
            PCSDKLogger.verbose("PCSharedPCStorage", "Json from storage loaded");
            JSONArray array = new JSONArray(json);
            // The new id is the largest existing id plus one: stored ids "1" and "4" give 5, and
            // an empty list gives 1. Deleting the highest id frees it for reuse, so deleting 5 and
            // then inserting yields 5 again.
            int newId = 0;
            for (int i = 0; i < array.length(); ++i) {
                JSONObject data = array.getJSONObject(i);
                int keyId = SdkUtils.parseIntSafe(data.getString(KeyColumn.KEY_ID.getValue()));
                if (keyId > newId) {
                    newId = keyId;
                }
            }
            newId += 1;
            id = newId;
            // description is set before toJson, so the stored KEY_ID equals the returned id.
            u.description = "" + id;
            array.put(toJson(u));
            preferences.edit().putString(PREFS_PC_KEYS_LIST_V5, array.toString()).apply();
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while trying to insert user ro storage", e);
            return -1;
        }

        return id;
    }

    /**
     * Find user with specified storage id in storage.
     *
     * @param storageId storage id
     * @return instance of PcUser, or null if storage contains no user with such storage id
     */
    public PcUser findUser(String storageId) {
        // Returns the importer's result for the first entry with a matching KEY_ID, which may
        // itself be null. It returns null when nothing matches or on an exception.
        try {
            String json = preferences.getString(PREFS_PC_KEYS_LIST_V5, "[]");
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); ++i) {
                JSONObject data = list.getJSONObject(i);
                if (data.getString(KeyColumn.KEY_ID.getValue()).equals(storageId)) {
                    UserStorageImporter importer = new UserStorageImporter();
                    json = data.toString();
                    return importer.parseUser(json);
                }
            }
            PCSDKLogger.error("PCSharedPCStorage", "Cannot find user with storage id " + storageId);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while trying to read user from storage", e);
        }

        return null;
    }

    /**
     * Update user. The user is looked up by its storage id (KeyColumn.KEY_ID).
     *
     * @param u key for update
     * @return 0 if update succeed, -1 otherwise
     */
    public int updateUser(PcUser u) {
        // Returns -1 without logging when the encrypted HMAC key is null.
        PCSDKLogger.debug("PCSharedPCStorage", "trying to update user");
        int res = -1;
        if (u.getKHmac() != null) {
            try {
                String json = preferences.getString(PREFS_PC_KEYS_LIST_V5, "[]");
                PCSDKLogger.verbose("PCSharedPCStorage", "Json from storage loaded");
                JSONArray list = new JSONArray(json);
                int offset = -1;
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject data = list.getJSONObject(i);
                    String id = data.getString(KeyColumn.KEY_ID.getValue());
                    // The entry is found by u.description; a user that was never inserted is not
                    // added here and gets -1.
                    if (id.equals(u.description)) {
                        offset = i;
                        break;
                    }
                }
                if (offset >= 0) {
                    // Replaces the entry in place, so the order of the array is kept.
                    list.put(offset, toJson(u));
                    preferences.edit().putString(PREFS_PC_KEYS_LIST_V5, list.toString()).apply();
                    res = 0;
                } else {
                    PCSDKLogger.error("PCSharedPCStorage", "Cannot find user to be updated in storage");
                }
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while updating user", e);
            }
        }

        return res;
    }
}
