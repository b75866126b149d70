package unnamed;

/**
 * Runs on the listener's executor: hands the task to the pending result if it is still set.
 */
final class ExecutorRunnable implements Runnable {
    private final ExecutorCompleteListener listener;
    private final Task task;

    ExecutorRunnable(ExecutorCompleteListener listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (ExecutorCompleteListener.getLock(listener)) {
            PendingResult pendingResult = ExecutorCompleteListener.getPendingResult(listener);
            if (pendingResult != null) {
                pendingResult.setResult(task);
            }
        }
    }
}
