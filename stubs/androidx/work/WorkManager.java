// Stand-in for androidx.work's WorkManager (androidx.work is not served here): keeps one periodic
// request per unique name and runs its Worker on the main looper, first at once, then every interval.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> uniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new WorkManager(app);
        }
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(
            String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        cancelUniqueWork(uniqueWorkName);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // doWork is called on the main thread and its Result is discarded, whereas real
                // WorkManager calls a Worker's doWork on a background executor and records the
                // result.
                runOnce(request);
                handler.postDelayed(this, request.intervalMillis);
            }
        };
        uniqueWork.put(uniqueWorkName, run);
        handler.post(run);
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        Runnable run = uniqueWork.remove(uniqueWorkName);
        if (run != null) {
            handler.removeCallbacks(run);
        }
    }

    private void runOnce(PeriodicWorkRequest request) {
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
            ((Worker) worker).doWork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create worker " + request.workerClass.getName(), e);
        }
    }
}
