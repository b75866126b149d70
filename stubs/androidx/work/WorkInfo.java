// Stand-in for androidx.work.WorkInfo: the type of a work item's state.
package androidx.work;

public final class WorkInfo {
    /**
     * No states are defined here, unlike androidx, whose State has ENQUEUED, RUNNING and others.
     */
    public enum State {}
}
