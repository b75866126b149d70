// Stand-in for androidx.work's ListenableWorker (androidx.work is not served here): called members only.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    /** The outcome of one run of the work. */
    public abstract static class Result {
        Result() {}

        public static Result success() {
            return new Success();
        }

        static final class Success extends Result {}
    }
}
