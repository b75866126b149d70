/*
 * Holds one authentication challenge read from a JSON object. parse copies the user id, system id,
 * key flags, challenge text and expiration timestamp into the private fields, each through its
 * protected setter.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONObject;

class AuthChallenge {
    private int keyFlags;
    private String systemId;
    private String userId;
    private String challenge;
    private String expirationTimestamp;

    /**
     * The expiration timestamp is kept as the raw string and is not parsed into a time value;
     * key_flags is the only field read as a number.
     */
    protected void parse(JSONObject source) {
        setUserId(SdkUtils.optNonNullString(source, "user_id"));
        setSystemId(SdkUtils.optNonNullString(source, "system_id"));
        setKeyFlags(SdkUtils.optInt(source, "key_flags"));
        setChallenge(SdkUtils.optNonNullString(source, "challenge"));
        setExpirationTimestamp(SdkUtils.optNonNullString(source, "expiration_timestamp"));
    }
    
    protected void setKeyFlags(int keyFlags) {
        this.keyFlags = keyFlags;
    }

    protected void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    protected void setExpirationTimestamp(String expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }
}
