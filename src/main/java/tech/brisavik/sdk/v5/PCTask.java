/*
 * Wraps a thread and a TasksManager tag, starts the thread at most once and describes both in
 * toString.
 */
package tech.brisavik.sdk.v5;

public class PCTask {
    /**
     * UNDEFINED holds only for the no-argument constructor; the two-argument one overwrites it,
     * possibly with null.
     */
    TasksManager.TaskType tag = TasksManager.TaskType.UNDEFINED;
    Thread thread;

    PCTask() {
    }

    void start() {
        Thread current = this.thread;
        // Only a thread that was never started is started; a missing, running or finished one
        // is left as it is.
        if (current != null && current.getState() == Thread.State.NEW) {
            PCSDKLogger.verbose("PCTask", "Starting new PCTask with tag " + this.tag.name() + " with thread " + this.thread.getId());
            this.thread.start();
            return;
        }
        PCSDKLogger.verbose("PCTask", "PCTask with tag " + this.tag.name() + " with thread " + (current == null ? null : current.getId()) + " is already started");
    }

    @Override
    public String toString() {
        StringBuilder sb, sbTag;

        sbTag = new StringBuilder();
        sbTag.append("thread = ");
        // Produces text like "thread = 12/alive; tag = UNDEFINED", or "thread = null" when no
        // thread is set, because appending a null builder writes "null".
        if(thread == null)
            sb = null;
        else {
            sb = new StringBuilder();
            sb.append(thread.getId());
            sb.append("/");
            sb.append(thread.isAlive() ? "alive" : "dead");
        }
        sbTag.append(sb);
        sbTag.append("; tag = ");
        sbTag.append(tag != null ? tag.name() : null);

        return sbTag.toString();
    }

    PCTask(Thread thread, TasksManager.TaskType tag) {
        this.thread = thread;
        this.tag = tag;
    }
}
