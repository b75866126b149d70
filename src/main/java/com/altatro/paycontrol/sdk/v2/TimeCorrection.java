/*
 * Supplies a clock offset in seconds, read from the default shared preferences and cached under a
 * lock; getCorrectedTimeMillis adds it to system time. The constructor registers the object as a
 * change listener, so edits made elsewhere clear the cache, and setTimeCorrectionSeconds commits
 * and then clears it, so the next read reloads the stored value.
 */
package com.altatro.paycontrol.sdk.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class TimeCorrection
    implements SharedPreferences.OnSharedPreferenceChangeListener
{

    public TimeCorrection(Context context) {
	this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	this.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public int getTimeCorrectionSeconds() {
	synchronized (lock) {
	    if (null == cachedSeconds) {
		try {
		    cachedSeconds = prefs.getInt("timeCorrectionSeconds", 0);
		} catch (ClassCastException ce) {
		    // older versions stored the value as a string
		    cachedSeconds = Integer.valueOf(prefs.getString("timeCorrectionSeconds", "0"));
		}
	    }
	    return cachedSeconds;
	}
    }

    public void setTimeCorrectionSeconds(int value) {
	synchronized (lock) {
	    prefs.edit().putInt("timeCorrectionSeconds", value).commit();
	    cachedSeconds = null;
	}
    }
    private final Object lock = new Object();
    private Integer cachedSeconds;
    private Integer cachedMinutes;
    private final SharedPreferences prefs;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
	if ("timeCorrectionMinutes".equals(key)) {
	    cachedMinutes = null;
	}
	if ("timeCorrectionSeconds".equals(key)) {
	    cachedSeconds = null;
	}
    }

    public long getCorrectedTimeMillis() {
	// 1000L makes the product a long; an offset of -90 gives the current time minus 90000 ms.
	return System.currentTimeMillis() + getTimeCorrectionSeconds() * 1000L;
    }
}
