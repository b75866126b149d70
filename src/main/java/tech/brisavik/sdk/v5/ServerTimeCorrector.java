/*
 * Keeps the clock offset in seconds between device and server in the app's default shared
 * preferences and adds it to the system clock. Reads are cached under a lock. The cache is cleared
 * when the value is set here or when the preference changes, because the object registers itself
 * as a change listener.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ServerTimeCorrector implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SharedPreferences preferences;
    private final Object lock = new Object();
    private Integer cachedMinutes = null;
    private Integer cachedSeconds = null;

    protected ServerTimeCorrector(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    protected void setTimeCorrectionSeconds(int seconds) {
        synchronized (lock) {
            preferences.edit().putInt("timeCorrectionSeconds", seconds).apply();
            // Clearing the cache makes the next read reload the value; apply updates the in-memory
            // preferences at once, so that reload already sees the new offset.
            cachedSeconds = null;
        }
    }

    protected int getTimeCorrectionSeconds() {
        synchronized (lock) {
            if (cachedSeconds == null) {
                try {
                    cachedSeconds = preferences.getInt("timeCorrectionSeconds", 0);
                } catch (ClassCastException e) {
                    cachedSeconds = Integer.valueOf(preferences.getString("timeCorrectionSeconds", "0"));
                }
            }
            return cachedSeconds;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Runs on the thread that changed preferences, and clears the cache under the lock, so
        // it cannot empty the cache between a read's fill and its return.
        synchronized (lock) {
            if ("timeCorrectionMinutes".equals(key))
                cachedMinutes = null;

            if ("timeCorrectionSeconds".equals(key))
                cachedSeconds = null;
        }
    }

    protected long getCorrectedTimeMillis() {
        // The 1000L factor makes the product a long; for example, an offset of -30 subtracts 30000
        // ms from the system time.
        return System.currentTimeMillis() + getTimeCorrectionSeconds() * 1000L;
    }

    protected long getCorrectedTimeSeconds() {
        return SdkUtils.millisToSeconds(getCorrectedTimeMillis());
    }
}
