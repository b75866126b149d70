/*
 * Manages stored user records plus a few flags in one private SharedPreferences file named by
 * PREFS_NAME. The constructor registers itself as the static instance. It then runs init, which
 * does first-launch crypto cleanup and sets up the fingerprint version before it creates the
 * UserStorage that every record method delegates to. Additions are capped at maxRecords. Deleting
 * a record also detaches a matching AutoSigner and reports a KeyDeleted event.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import unnamed.ConfirmCallback;
import unnamed.PCNetError;
import unnamed.PcError;

class RecordStorage {
    /**
     * The field is public and mutable, so the cap can change at run time; storeRecord checks size
     * >= maxRecords, so with 64 stored records the next add is refused.
     */
    public static int maxRecords = 64;
    /**
     * Both names are chosen once, when the class loads, from SdkUtils.isLegacy(), so legacy builds
     * keep reading their old preferences file and first-launch key.
     */
    final static String PREFS_NAME = SdkUtils.isLegacy() ? "com.altatro.paycontrol.sdk" : "tech.brisavik.sdk.v5";
    final static String FIRST_LAUNCH_KEY = SdkUtils.isLegacy() ? "PayControlFirstLaunch" : "PCSDKFirstLaunch";
    static RecordStorage instance;


    private UserStorage storage;
    private final Context context;


    /**
     * The static instance is assigned before init runs, so each new RecordStorage replaces the one
     * getInstance returns, even if init throws.
     */
    RecordStorage(Context context) {
        instance = this;
        this.context = context;
        init();
    }

    /**
     * Loads all records only to count them; at the cap it returns 10 without touching storage,
     * otherwise it returns whatever UserStorage.addUser reports.
     */
    protected int storeRecord(final PcUser user, String keyName) {
        PCSDKLogger.info("PCStorageManager", "   --- storeRecord");
        if (getRecords().size() >= maxRecords)
            return 10;
        return storage.addUser(user, keyName);
    }

    void saveFingerprintVersion(int version) {
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putInt("fingerprint_version", version);
        editor.apply();
    }

    void setFirstLaunch(boolean firstLaunch) {
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putBoolean(FIRST_LAUNCH_KEY, firstLaunch);
        editor.apply();
    }

    protected boolean deleteRecord(String description) {
        PCSDKLogger.info("PCStorageManager", "   --- deleteRecord");
        if (description == null || description.isEmpty())
            return false;
        final PcUser user = readRecord(description);
        // A lookup miss and a failed delete both return false; the AutoSigner detach and the event
        // happen only after the delete succeeds.
        if (user != null && storage.deleteUser(user.description)) {
            final AutoSigner autoSigner = AutoSigner.getInstance();
            // User ids are compared ignoring case, and a match is detached by attaching null
            // values.
            if (autoSigner.getUserId() != null && autoSigner.getUserId().equalsIgnoreCase(user.getUserId()))
                autoSigner.attach(null, null);
            // The outcome of sending the event is only logged and does not change the true result;
            // on error the description comes from pcError, or from pcNetError when pcError is
            // null.
            PCInteractionManager.getInstance().sendEvent(user, new SecurityEvent(SecurityEvent.EventType.KeyDeleted, user.getPushToken()), new ConfirmCallback() {
                @Override
                public void onSuccess() {
                    PCSDKLogger.debug("PCStorageManager", "The event about key deletion is registered successfully");
                }

                @Override
                public void onError(PcError pcError, PCNetError pcNetError) {
                    PCSDKLogger.warn("PCStorageManager", "Could not send event about the user deletion " + user.userId +": " + (pcError == null ? pcNetError : pcError).getDescription());
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns 0 only when the description names an existing user and updateUser does not return
     * -1; a null description, a missing record or a -1 result all give 11.
     */
    protected int updateRecord(PcUser user) {
        PCSDKLogger.info("PCStorageManager", "   --- updateRecord");
        String storageId = user.getDescription();
        if (storageId == null) {
            PCSDKLogger.info("PCStorageManager", "Storage ID is null, nothing to update");
            return 11;
        }
        if (recordExists(user))
            return storage.updateUser(user) != -1 ? 0 : 11;
        PCSDKLogger.error("PCStorageManager", "Storage with id " + user.getDescription() + " was not found");
        return 11;
    }

    SharedPreferences.Editor getPrefsEditor() {
        return context.getSharedPreferences(PREFS_NAME, 0).edit();
    }

    /**
     * Names are matched ignoring case across all users, so Alice and ALICE match; an empty store
     * gives false.
     */
    protected boolean containsRecord(String name) {
        for (PcUser user : storage.loadAllUsers())
            if (user.getName().equalsIgnoreCase(name)) {
                return true;
            }
        return false;
    }

    protected PcUser readRecord(String description) {
        PCSDKLogger.info("PCStorageManager", "   --- readRecord");
        return storage.findUser(description);
    }

    /**
     * A null value is stored as an empty JSON object, the same text getAutoSign returns when
     * nothing was saved, so both cases read back alike.
     */
    void saveAutoSign(String autoSign) {
        if (autoSign == null)
            autoSign = "{}";
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putString("auto_sign", autoSign);
        editor.apply();
    }

    void init() {
        if (isFirstLaunch()) {
            CryptoFacade.clearStore(this.context);
            setFirstLaunch(false);
        }

        // A store with no fingerprint random and no saved version is marked version 3; because
        // getFingerprint returns the random only for version 2, such a store yields an empty
        // fingerprint.
        if (getFingerprintRandom().isEmpty() && getFingerprintVersion() == 0)
            saveFingerprintVersion(3);
        // Storage is created last, so the record methods can be used only once init has returned.
        storage = new UserStorage(context);
    }

    private boolean recordExists(PcUser user) {
        String storageId = user.description;
        return storageId != null && storage.findUser(storageId) != null;
    }

    protected static RecordStorage getInstance() {
        return instance;
    }

    String getFingerprint() {
        if (getFingerprintVersion() == 2)
            return getFingerprintRandom();
        return "";
    }

    String getFingerprintRandom(){
        return getPrefs().getString("fingerprint_random", "");

    }

    int getFingerprintVersion() {
        return getPrefs().getInt("fingerprint_version", 0);
    }

    SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, 0);
    }

    boolean isFirstLaunch() {
        return getPrefs().getBoolean(FIRST_LAUNCH_KEY, true);
    }

    protected List<PcUser> getRecords() {

        return storage.loadAllUsers();
    }

    String getAutoSign(){
        return getPrefs().getString("auto_sign", "{}");
    }

    /**
     * Each constant carries the name text returned by getValue; KEYS_TABLE_NAME carries keys, and
     * the others carry names such as _id and key_name.
     */
    enum KeyColumn
    {
        KEYS_TABLE_NAME("keys"),
        KEY_ID("_id"),
        KEY_NAME("key_name"),
        SUGGESTED_USER_NAME("suggested_user_name"),
        USER_ID("user_id"),
        KEY_VALUE("key_value"),
        KEY_HMAC("key_hmac"),
        KEY_AUTH("key_kauth"),
        KEY_TYPE_SYSTEM("key_type_system"),
        KEY_ID_SYSTEM("key_id_system"),
        KEY_NAME_SYSTEM("key_name_system"),
        KEY_FINGERPRINT("key_fingerprint"),
        KEY_FINGERPRINT_SET("key_fingerprint_set"),
        KEY_KEYS_FLAG("key_keys_flag"),
        KEY_DEVICETOKEN("key_devicetoken"),
        KEY_UUID("key_uuid"),
        KEY_CHECKSUM_KEY_VALUE("key_checksum_key_value"),
        KEY_CHECKSUM_PRIVATE_KEY("key_checksum_private_key"),
        KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY("key_checksum_private_autosign_key"),
        KEY_URL_ONLINE("key_url_online"),
        KEY_URL_IS("key_url_is"),
        DATE("date"),
        KEY_VERSION("key_version"),
        KEY_INDEX("key_index"),
        API_VERSION("api_version"),
        ENCRYPTING_ALGORITHM("encryptingAlgorithm"),
        EXT_AUTH_AVAILABLE_METHODS("ext_auth_available_methods"),
        WAS_AUTH_ENCRYPTED("was_auth_encrypted"),
        PUBLIC_KEY("public_key"),
        PRIVATE_KEY("private_key"),
        PUBLIC_AUTOSIGN_KEY("public_autosign_key"),
        PRIVATE_AUTOSIGN_KEY("private_autosign_key"),
        ECDSA_KEY_PAIR_ALIAS("ecdsa_key_pair_alias"),
        ECDSA_AUTOSIGN_KEY_PAIR_ALIAS("ecdsa_autosign_key_pair_alias"),
        KEY_EXTERNAL_ALIAS("key_external_alias"),
        KEY_AUTH_CODE_EXPIRATION_INTERVAL("key_auth_code_expiration_interval"),
        KEY_CONFIRM_CODE_EXPIRATION_INTERVAL("key_confirm_code_expiration_interval"),
        KEY_CREDENTIALS_SALT("key_credentials_salt"),
        IS_DELAYED("is_delayed"),
        TYPE("type");

        private final String value;

        KeyColumn(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
