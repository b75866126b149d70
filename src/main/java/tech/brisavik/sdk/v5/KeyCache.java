/*
 * Holds decrypted key material in a process-wide static map keyed by a long handle, with each
 * entry wrapped in a TimestampedSecret. putKey adds entries, and getKey and hasKey read them.
 * Entries are dropped one by one, per user, or in bulk by removeExpired once their timestamp falls
 * outside TimeSyncHelper.SYNC_TIMEOUT_MILLIS. saveKeys restamps every entry, so a later
 * removeExpired with a nearby time keeps them. copyRange is a byte helper that the user parsers
 * use to split key data.
 */
package tech.brisavik.sdk.v5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/** Cache of timestamped key data, stored by handle */
class KeyCache {

    /**
     * Shared by all callers for the life of the process; every accessor reaches it through
     * getKeys.
     */
    private static HashMap<Long, TimestampedSecret> keys = new HashMap<>();

    protected static HashMap<Long, TimestampedSecret> getKeys() {
        if (keys == null) keys = new HashMap<>();
        return keys;
    }

    /**
     * Removes each entry for which isFresh returns false. Handles are collected first so the map
     * is not modified while it is being iterated.
     */
    protected static void removeExpired(long nowTime) {
        try {
            Set<Long> handles = getKeys().keySet();
            ArrayList<Long> toErase = new ArrayList<>();
            for (Long handle : handles) {
                TimestampedSecret key = getKeys().get(handle);
                // isFresh is true while an entry is younger than SYNC_TIMEOUT_MILLIS, so entries
                // outside that window are the ones removed.
                if ((key != null) && !isFresh(key, nowTime)) {
                    toErase.add(handle);
                }
            }
            for (Long handle : toErase) {
                removeKey(handle);
            }
        } catch (Exception err) {
            PCSDKLogger.errorWithThrowable("HandleHelper",
                    "Caught exception while checking keys", err);
        }
    }

    protected static void removeKeysOf(PcUser user) {
        // Both of the user's handles are cleared; a handle with no entry is simply ignored by
        // HashMap.remove.
        getKeys().remove(user.passwordHandle);
        getKeys().remove(user.credentialsHandle);
    }

    protected static boolean hasKey(long handle) {
        TimestampedSecret data = getEntry(handle);
        // An entry whose decrypted data is null counts as absent here, while getEntry still
        // returns it.
        return ((data != null) && (data.getDecryptedData() != null));
    }

    /**
     * Restamps every entry to timeNow, restarting its freshness window. An exception stops the
     * loop and is only logged, so entries the loop had not reached keep their old stamps.
     */
    protected static void saveKeys(long timeNow) {
        try {
            for (Long handle : getKeys().keySet()) {
                getKeys().get(handle).setTimestamp(timeNow);
            }
        } catch (Exception err) {
            PCSDKLogger.errorWithThrowable("HandleHelper",
                    "Caught exception while saving keys", err);
        }
    }

    protected static void putKey(long handle, byte[] data) {
        getKeys().put(handle, new TimestampedSecret(data));
    }

    private static boolean isFresh(TimestampedSecret data, long timeNow) {
        // Worked case: a stamp of 1000 with timeNow equal to 1000 plus SYNC_TIMEOUT_MILLIS gives a
        // difference equal to the timeout, which is not less than it, so that entry is stale.
        return ((data != null) &&
                (timeNow - data.getTimestamp() < TimeSyncHelper.SYNC_TIMEOUT_MILLIS));
    }

    protected static byte[] copyRange(byte[] src, int offset, int finish) {
        // Arrays.copyOfRange pads with zeros when finish exceeds the source length and throws when
        // offset lies beyond it; only a null source gives null.
        return (src == null) ? null : Arrays.copyOfRange(src, offset, finish);
    }

    protected static byte[] getKey(long handle) {
        return (getKeys().containsKey(handle)) ? getKeys().get(handle).getDecryptedData() : null;
    }

    protected static TimestampedSecret getEntry(long handle) {
        return getKeys().get(handle);
    }

    protected static void removeKey(long handle) {
        getKeys().remove(handle);
    }
}
