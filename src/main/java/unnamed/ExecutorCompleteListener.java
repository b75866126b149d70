/*
 * Hands successful task completions to an executor as an ExecutorRunnable, but only while a
 * pending result is still set. Unsuccessful tasks are dropped. The pending-result check runs under
 * the lock object, and the static getters expose that lock and the result to other classes in the
 * package.
 */
package unnamed;

import java.util.concurrent.Executor;

final class ExecutorCompleteListener implements OnCompleteListener {
    private final Executor executor;
    private final Object lock = new Object();
    private PendingResult pendingResult;
    public ExecutorCompleteListener(Executor executor, PendingResult pendingResult)
    {
    this.executor=executor;
        this.pendingResult=pendingResult;
    }
    @Override
    public final void onComplete(Task task) {
        if(!task.isSuccessful()){
            return;
        }
        synchronized (this.lock){
        if(this.pendingResult==null )
        {
            return;
            }
        }
        executor.execute(new ExecutorRunnable(this,task));
    }

    static PendingResult getPendingResult(ExecutorCompleteListener listener) {
        return listener.pendingResult;
    }

    static Object getLock(ExecutorCompleteListener listener) {
        return listener.lock;
    }

}
