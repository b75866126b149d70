// Stand-in for androidx.work.impl.model.WorkSpec (WorkManager's stored work item) and its nested
// work-info record type.
package androidx.work.impl.model;

public final class WorkSpec {
    public static final class WorkInfoPojo {}
}
