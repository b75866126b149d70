// Stand-in for androidx.work's ExistingPeriodicWorkPolicy (androidx.work is not served here): called members only.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    /** The new request replaces the one already kept under the unique name. */
    UPDATE
}
