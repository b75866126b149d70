// Stand-in for androidx.work.Data (WorkManager's key-value payload of a work item).
package androidx.work;

public final class Data {}
