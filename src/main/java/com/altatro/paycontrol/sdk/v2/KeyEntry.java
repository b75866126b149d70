package com.altatro.paycontrol.sdk.v2;

/**
 * One stored key as listed by PayControl.listKeys: its row id, user id, key name and expiry date.
 */
public class KeyEntry {

    private final String id;
    private final String userId;
    private final String keyName;
    private final String date;

    /**
     * Values are kept as given and none is checked, so the date stays text.
     */
    public KeyEntry(String id, String userId, String keyName, String date) {
        this.id = id;
        this.userId = userId;
        this.keyName = keyName;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getDate() {
        return date;
    }
}
