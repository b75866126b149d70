// Stand-in for androidx.work's WorkerParameters (androidx.work is not served here): no member is called.
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() {}
}
